/*
 * Lets the user pick one of four PIR work modes (codes 0 to 3) for a camera and send the choice to
 * the device. The camera comes from the serialized "cam" extra. Its device record holds the live
 * values in devInfo, while ipInfor keeps a snapshot retaken each time the radios are filled from
 * the device. Device replies reach onConfigData and are moved onto the handler's thread, which
 * redraws the radios. OK saves at once and closes two seconds later; Back writes the choice into
 * devInfo and, if it differs from the snapshot, asks whether to keep it.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataDevIPInfor;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.FieldComparer;

public class CamCfgES90PirMode extends Activity implements
        View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener{

    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null outside
     * that span; the discard button of the save dialog finishes the screen through it.
     */
    static CamCfgES90PirMode instance = null;

    public static CamCfgES90PirMode getInstance() { return instance; }

    private Button okButton = null;
    private Button cancelButton = null;
    private CamDevice camDevice = null;
    private BeanCam cam = null;
    private RelativeLayout titleLayout = null;
    private RadioGroup workModeGroup = null;
    private RadioButton testRadio = null;
    private RadioButton auto2Radio = null;
    private RadioButton auto6Radio = null;
    private RadioButton d2dRadio = null;
    /**
     * Snapshot of devInfo taken by sendConfig; the Back check compares against it and the discard
     * path copies it back into devInfo.
     */
    private P2PDataDevIPInfor ipInfor;
    FieldComparer cfgHelper = null;

    private boolean active = true;
    private ProgressDialog progressDialog = null;

    /**
     * Message 1 redraws the radios after a device reply. Message 3 is the delayed close queued by
     * showProgress; it dismisses any progress dialog before finishing.
     */
    private Handler messageHandler = new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what){
                case 1:
                    showWorkMode();
                    break;
                case 3:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    CamCfgES90PirMode.this.finish();
                    break;
            }
        }
    };

    /**
     * Cancelling only dismisses the dialog; a message 3 already queued by showProgress still
     * finishes the screen.
     */
    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_es90pir);
        cam = (BeanCam) getIntent().getSerializableExtra("cam");
        // A null extra or an ID of 0 leaves camDevice null, so the radios stay unset, OK does
        // nothing and Back just closes.
        if (cam != null && cam.getID() != 0) {
            camDevice = CamManager.getInstance().findCamById(cam.getID());
        }
        initViews();
        // Set last, so getInstance never hands out a screen whose views are not yet found.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    void initViews(){
        titleLayout = (RelativeLayout) findViewById(R.id.layTitle);
        if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM) {
            titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
        }

        okButton = (Button) findViewById(R.id.btnOK);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        workModeGroup = (RadioGroup)findViewById(R.id.radioGroup1);
        workModeGroup.setOnCheckedChangeListener(this);
        testRadio = (RadioButton) findViewById(R.id.rdPirTest);
        auto2Radio = (RadioButton) findViewById(R.id.rdPirAuto2);
        auto6Radio = (RadioButton) findViewById(R.id.rdPirAuto6);
        d2dRadio = (RadioButton) findViewById(R.id.rdPirD2D);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        if (camDevice != null) {
            // Asks the device for fresh data, then shows the cached values at once. The reply
            // comes back through onConfigData, which redraws.
            camDevice.requestDevIPInfor();
            showWorkMode();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            // The snapshot is brought up to date only when the device accepted the save, so a
            // later Back press finds no difference and closes without asking.
            if (saveConfig()) {
                cfgHelper.copyFields(camDevice.devInfo, ipInfor);
            }
        } else if (v == cancelButton) {
            finish();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Returning true stops the system from closing the screen; saveAndExit decides whether to
        // close or ask first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveAndExit();
            ret = true;
        } else
            ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    /**
     * The radio choice is written into devInfo before comparing, and the mode is also compared on
     * its own besides the field comparison. Example: the device reported mode 1 and the user
     * checked auto6Radio, so devInfo now holds 2 against 1 in the snapshot and the dialog opens
     * with the window dimmed to 0.6.
     */
    private void saveAndExit() {
        if (camDevice == null) {
            finish();
            return;
        }
        if (ipInfor == null) {
            ipInfor = new P2PDataDevIPInfor();
        }
        if (cfgHelper == null) {
            cfgHelper = new FieldComparer();
        }
        readWorkMode();

        if (!cfgHelper.fieldsEqual(ipInfor, camDevice.devInfo) || ipInfor.getES90PirWorkMode() != camDevice.devInfo.getES90PirWorkMode()) {
            showSaveFailDialog();
            setWindowAlpha(0.6f);
        } else
            finish();
    }

    private void setWindowAlpha(float v) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = v;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * The dialog cannot be cancelled, so one button must be chosen. Its width is 60% of the
     * display in landscape and 80% in portrait, e.g. 864 px on a 1080 px wide portrait screen.
     */
    private void showSaveFailDialog(){
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lay_alertdialog_green);
        dialog.setCancelable(false);
        ((Button)dialog.findViewById(R.id.btnReject)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cfgHelper.copyFields(ipInfor, camDevice.devInfo);
                instance.finish();
            }
        });
        ((Button)dialog.findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Reuses the OK path, then undoes the dimming set by saveAndExit.
                CamCfgES90PirMode.this.onClick(okButton);
                setWindowAlpha(1.0f);
            }
        });

        dialog.show();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        int oriention = getResources().getConfiguration().orientation;
        if (oriention == Configuration.ORIENTATION_LANDSCAPE)
            layoutParams.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6);
        else
            layoutParams.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Reloads devInfo and checks the radio for its mode: 0 testRadio, 1 auto2Radio, 2 auto6Radio,
     * 3 d2dRadio; other codes leave the radios unchanged. The snapshot is then retaken, so each
     * device reply overwrites an unsaved choice and resets the Back baseline.
     */
    public void showWorkMode() {
        if (camDevice != null) {
            camDevice.loadDevInfo();
            switch (camDevice.devInfo.getES90PirWorkMode()){
                case 0:
                    testRadio.setChecked(true);
                    break;
                case 1:
                    auto2Radio.setChecked(true);
                    break;
                case 2:
                    auto6Radio.setChecked(true);
                    break;
                case 3:
                    d2dRadio.setChecked(true);
                    break;
                default:
                    break;
            }
            sendConfig();
        }
    }

    /**
     * Copies devInfo into the ipInfor snapshot without contacting the device; Recv is cloned so
     * the snapshot does not share that object with devInfo.
     */
    private void sendConfig(){
        if (ipInfor == null)
            ipInfor = new P2PDataDevIPInfor();
        if (cfgHelper == null)
            cfgHelper = new FieldComparer();
        cfgHelper.copyFields(camDevice.devInfo, ipInfor);
        ipInfor.Recv = camDevice.devInfo.Recv.clone();
    }

    /**
     * With no radio checked, devInfo keeps whatever mode it already held.
     */
    void readWorkMode() {
        if (testRadio.isChecked()){
            camDevice.devInfo.setES90PirWorkMode(0);
        } else if (auto2Radio.isChecked()){
            camDevice.devInfo.setES90PirWorkMode(1);
        } else if (auto6Radio.isChecked()){
            camDevice.devInfo.setES90PirWorkMode(2);
        } else if (d2dRadio.isChecked()){
            camDevice.devInfo.setES90PirWorkMode(3);
        }
    }

    /**
     * True only when a device exists and saveDevIPInfor accepts the data; only then do the
     * progress dialog and the delayed close follow.
     */
    boolean saveConfig() {
        boolean ret = false;
        if (camDevice != null) {
            readWorkMode();
            if (camDevice.saveDevIPInfor()) {
                showProgress(getString(R.string.str_cfgalm_saving));
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Does nothing if a dialog is already shown or the device is offline, so an offline save shows
     * no progress and leaves the screen open. Otherwise it queues message 3 for 2000 ms later and
     * shows a cancelable wait dialog.
     */
    private void showProgress(String prompt){
        if (progressDialog == null){
            if (camDevice != null && camDevice.isOnline()) {
                Message msg = Message.obtain();
                msg.what = 3;
                messageHandler.sendMessageDelayed(msg, 2000);
                progressDialog = ProgressDialog.show(this, "", prompt, true, true, cancelListener);
            }
        }
    }

    /**
     * Replies for other device handles are ignored; the redraw goes through message 1 so
     * showWorkMode touches the views on the handler's thread.
     */
    public void onConfigData(long devHandle) {
        if (camDevice != null && devHandle == camDevice.getHandle()) {
            Message msg = Message.obtain();
            msg.what = 1;
            messageHandler.sendMessage(msg);
        }
    }
}
