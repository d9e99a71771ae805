/*
 * Lets the user view and change two settings of the camera passed in through the intent: a
 * work-LED mode and a power-line frequency. onCreate builds the spinner choices, and initViews
 * wires the views and fills them from the device. After that, updateFromCam re-reads device state
 * each time onCamEvent posts message 1 to the handler. For the BVCAM and FRCAM app types the LED
 * switch is sent to the device as soon as it is selected. For other types, WorkLed and PwrFrq are
 * written into devInfo and pushed by save. The static instance exposes the live screen between the
 * end of onCreate and onDestroy.
 */
package com.zenvonia.BaseESNApp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.StyleableToast.StyleableToast;

public class CamCfgMiscActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Set only after onCreate has built the views and cleared in onDestroy, so getInstance returns
     * null when no screen is live and callers must check for that.
     */
    static CamCfgMiscActivity instance = null;
    public static CamCfgMiscActivity getInstance() {
        return instance;
    }

    private RelativeLayout layTitle = null;
    private LinearLayout layWorkLed = null;
    private Spinner ledSpinner = null;
    private Spinner frqSpinner = null;
    private Button btnOk = null;
    private Button btnCancel = null;
    private Button btnHelp = null;
    private ImageView btnGoBack = null;
    private String[] ledNames;
    private ArrayAdapter ledAdapter;
    private String[] pwrFrqNames;
    private ArrayAdapter frqAdapter;

    private BeanCam cam = null;
    private CamDevice camDevice = null;
    private AppCustomize appCustomize;
    /**
     * LED spinner position as last loaded from the device; handleBack compares against it, so a
     * frequency change alone never prompts.
     */
    private int initialLedMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_misc);

        // 获取传入的设备
        cam = (BeanCam) getIntent().getSerializableExtra("cam");
        // An ID of 0 leaves camDevice null, so the screen shows defaults and save, updateFromCam
        // and onItemSelected do nothing.
        if (cam.getID() != 0) {
            camDevice = CamManager.getInstance().findCamById(cam.getID());
            if (camDevice != null)
                camDevice.refresh();
        }

        appCustomize = AppCustomize.getInstance(this);
        // These two types get only Off/On, matching the on/off LED switch; other types get
        // Off/On/Flash, whose positions 0..2 are the WorkLed values clampIndex passes through.
        if (appCustomize.getAppType() == AppCustomize.CamType.ESNAPP_BVCAM ||
                appCustomize.getAppType() == AppCustomize.CamType.ESNAPP_FRCAM)
            ledNames = new String[] {
                    getString(R.string.str_Off),
                    getString(R.string.str_On)     };
        else
            ledNames = new String[] {
                    getString(R.string.str_Off),
                    getString(R.string.str_On),
                    getString(R.string.str_Flash)     };
        ledAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, ledNames);

        // Positions 0, 1 and 2 are the PwrFrq values read by updateFromCam and written back by
        // save.
        pwrFrqNames = new String[] {
                getString(R.string.str_Frq_Disabled),
                getString(R.string.str_Frq_50HZ),
                getString(R.string.str_Frq_60HZ)     };
        frqAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, pwrFrqNames);

        // Needs both adapters already built, since initViews attaches them to the spinners.
        initViews();

        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    void initViews() {
        layTitle = (RelativeLayout) findViewById(R.id.layTitle);
        if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM)
            layTitle.setBackground(this.getResources().getDrawable(R.drawable.theme_topbar_p2plive));

        btnOk = (Button) findViewById(R.id.btnOK);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnHelp = (Button) findViewById(R.id.btnHelp);
        layWorkLed = (LinearLayout)findViewById(R.id.layWorkLed);
        // Hides the LED row when there is no device or it lacks the all-LED switch; updateFromCam
        // may set this again for BVCAM/FRCAM.
        if (camDevice != null && camDevice.videoParam.SupportLedAllSwitch())
            layWorkLed.setVisibility(View.VISIBLE);
        else
            layWorkLed.setVisibility(View.GONE);

        ledSpinner = (Spinner)findViewById(R.id.selWorkLed);
        frqSpinner = (Spinner)findViewById(R.id.selPwrFrq);

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // 隐藏帮助按钮
        btnHelp.setVisibility(View.GONE);
        btnGoBack = (ImageView) findViewById(R.id.btnGoBack);
        btnGoBack.setOnClickListener(this);

        ledAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ledSpinner.setAdapter(ledAdapter);
        // Only the LED spinner has a listener; the frequency spinner is read only when saving.
        ledSpinner.setOnItemSelectedListener(this);
        frqAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frqSpinner.setAdapter(frqAdapter);

        if (camDevice != null) {
            // The request runs asynchronously; the first updateFromCam shows whatever devInfo
            // already holds, and onCamEvent refreshes it later.
            camDevice.requestDevIPInfor();
            updateFromCam();
        }
    }

    /**
     * OK saves; Cancel and the back arrow close without asking, even with a changed LED choice.
     * Only the hardware back key goes through handleBack.
     */
    @Override
    public void onClick(View v) {
        if (v == btnOk) {
            save();
        }
        else if (v == btnCancel) {
            finish();
        }
        else if (v == btnGoBack) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bKeyHandled = false;
        // The back key is always consumed here, so the default back behaviour never runs; other
        // keys fall through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            handleBack();
            bKeyHandled = true;
        }
        if (!bKeyHandled)
            bKeyHandled = super.onKeyDown(keyCode, event);
        return bKeyHandled;
    }

    private void handleBack() {
        // Example: the device loaded position 1 and the user now has 0, so the confirm dialog
        // opens; with both at 1 the screen just closes.
        if (initialLedMode != ledSpinner.getSelectedItemPosition()) {
            showConfirmDialog();
            // Dims this activity's window to 60% opacity while the confirm dialog is up.
            setWindowAlpha(0.6f);
        }
        else
            finish();
    }

    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lay_alertdialog_green);
        // Not cancelable, so the user must press Reject or Save to leave the dialog.
        dialog.setCancelable(false);

        final Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
        final Button btnSave = (Button) dialog.findViewById(R.id.btnSave);

        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                finish();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Routes through onClick with btnOk, so Save behaves exactly like pressing OK.
                CamCfgMiscActivity.this.onClick(btnOk);
            }
        });

        dialog.show();

        // Width is set after show: 60% of the display width in landscape, 80% in portrait, e.g. a
        // 1080 px portrait display gives 864.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6); //设置宽度
        } else {
            lp.width = (int)(getWindowManager().getDefaultDisplay().getWidth() * 0.8); //设置宽度
        }
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Any value outside 0..2 maps to 2, the last item, not to the nearest bound: -1 gives 2, 5
     * gives 2, 1 gives 1.
     */
    int clampIndex(int i) {
        if (i < 0 || i > 2)
            return 2;
        return i;
    }

    // 界面数据更新
    public void updateFromCam() {
        // Runs at start-up and on the UI thread for message 1. Each run resets initialLedMode, so
        // device-side changes become the new baseline for the back-key check.
        if (camDevice != null) {
            if (appCustomize.getAppType() == AppCustomize.CamType.ESNAPP_BVCAM ||
                    appCustomize.getAppType() == AppCustomize.CamType.ESNAPP_FRCAM) {
                if (camDevice.videoParam.SupportLedAllSwitch()) {
                    layWorkLed.setVisibility(View.VISIBLE);
                    // 关闭 -> 0, 打开 -> 1
                    int index = (camDevice.videoParam.LEDAllSwitchIsClosed() ? 0 : 1);
                    ledSpinner.setSelection(index);
                }
                else
                    layWorkLed.setVisibility(View.GONE);
            }
            else {
                // Other app types use WorkLed directly as the spinner position.
                int index = clampIndex(camDevice.devInfo.WorkLed);
                ledSpinner.setSelection(index);
            }

            frqSpinner.setSelection(clampIndex(camDevice.devInfo.PwrFrq));
            // Setting a position can fire onItemSelected, which for BVCAM/FRCAM sends nothing when
            // the position already matches the device.
            initialLedMode = ledSpinner.getSelectedItemPosition();
        }
    }

    void showToast(String str) {
        // The typeface is loaded from the assets on every call.
        StyleableToast st = new StyleableToast.Builder(this).length(Toast.LENGTH_LONG)
                .text(str)
                .textColor(Color.WHITE)
                .typeface(Typeface.createFromAsset(getAssets(), "fonts/HanHei-SC-bold.otf"))
                .backgroundColor(getResources().getColor(R.color.clr_AppTheme))
                .build();
        if (st != null)
            st.show();
    }

    void save() {
        if (camDevice != null) {
            // An offline device gets a toast with the failure and the device status, and the
            // screen closes without writing anything.
            if (!camDevice.isOnline()) {
                showToast(String.format("%s\n%s: %s",
                        getResources().getString(R.string.str_SaveFail),
                        getResources().getString(R.string.str_DevState),
                        camDevice.getStatusText()));
                finish();
                return;
            }

            // Empty for BVCAM/FRCAM because onItemSelected has already sent their LED switch to
            // the device.
            if (appCustomize.getAppType() == AppCustomize.CamType.ESNAPP_BVCAM ||
                    appCustomize.getAppType() == AppCustomize.CamType.ESNAPP_FRCAM) {
            }
            else
                camDevice.devInfo.WorkLed = ledSpinner.getSelectedItemPosition();
            // The spinner position is stored directly as the frequency code.
            camDevice.devInfo.PwrFrq = frqSpinner.getSelectedItemPosition();
            // If saveDevIPInfor returns false, the screen is not closed right away. A progress dialog
            // is shown, and handler message 2 closes the screen one second later.
            if (camDevice.saveDevIPInfor())
                showToast(getResources().getString(R.string.str_oper_ok));
            else {
                String saveText = getString(R.string.str_cfgalm_saving);
                showSavingDialog(saveText);
                return;
            }
            // Reached only when saveDevIPInfor returns true; the other path returns earlier and
            // leaves closing to the handler.
            finish();
        }
    }

    /**
     * Non-null while a delayed close is pending; the guard in showSavingDialog stops a second
     * dialog and a second timer.
     */
    private ProgressDialog progressDialog = null;
    private void showSavingDialog(String savingText) {
        if (progressDialog != null || camDevice == null)
            return;

        // Repeats the online check, since this method can also be reached without going through
        // save.
        if (!camDevice.isOnline()) {
            showToast(String.format("%s\n%s: %s",
                    getResources().getString(R.string.str_SaveFail),
                    getResources().getString(R.string.str_DevState),
                    camDevice.getStatusText()));
            finish();
            return;
        }

        Message m = Message.obtain();
        m.what = 2;
        // Message 2 fires after 1000 ms whether or not the user has cancelled the dialog.
        handler.sendMessageDelayed(m, 1000);

        // Indeterminate and cancelable; cancelling only hides the dialog through cancelListener.
        progressDialog = ProgressDialog.show(this, "", savingText,
                true, true, cancelListener);
    }

    private void dismissSavingDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    /**
     * Cancelling just clears progressDialog, so the pending message 2 still closes the screen.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            dismissSavingDialog();
        }
    };

    /**
     * Created with the activity on the main thread, so both message codes run on the UI thread: 1
     * refreshes the views and 2 ends a save wait.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    updateFromCam();
                    break;
                case 2:
                {
                    dismissSavingDialog();
                    finish();
                    break;
                }
            }
        }
    };

    public void onCamEvent(long hDevice) {
        if (camDevice != null) {
            // Events for other device handles are ignored. Posting through the handler lets this
            // be called from any thread while views are only touched on the UI thread.
            if (hDevice == camDevice.getHandle()) {
                Message m = Message.obtain();
                m.what = 1;
                handler.sendMessage(m);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (appCustomize.getAppType() == AppCustomize.CamType.ESNAPP_BVCAM ||
                appCustomize.getAppType() == AppCustomize.CamType.ESNAPP_FRCAM) {
            // Only BVCAM/FRCAM send anything here. The argument is the inverse of the position:
            // Off (0) sends 1 and On (1) sends 0. Example: the device reports open (index 1) and
            // the user picks Off, so setLedAllSwitch(1) is called; picking the current state sends
            // nothing.
            if (camDevice != null && camDevice.videoParam.SupportLedAllSwitch()) {
                int index = camDevice.videoParam.LEDAllSwitchIsClosed() ? 0 : 1;
                if (position != index)
                    camDevice.setLedAllSwitch(position <= 0 ? 1 : 0);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
