/*
 * Lets the user pick a camera's PTZ level from five named steps on a seek bar, reading the current
 * value from the device and writing it back with setPtzLevel. When the intent gives no usable
 * camera, the user must choose an online camera and pass a password prompt through
 * CameraDialogHelper. onAuthorized then loads the level, while cancelling or a wrong password
 * closes the screen. Backing out with a changed level asks whether to save first.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.StyleableToast.StyleableToast;

public class CamCfgPTZActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener,
        CameraDialogHelper.SelectionCallback{
    static CamCfgPTZActivity instance = null;
    private RelativeLayout titleLayout;

    protected Button helpButton = null;
    private Button okButton = null;
    private Button cancelButton = null;

    private SeekBar levelSeekBar = null;
    private TextView levelText = null;
    /**
     * Indexed by the seek bar progress, from 0 (highest) to 4 (lowest), so the progress must stay
     * within 0..4.
     */
    private String[] levelNames;

    /**
     * Level read at the last refresh; it stays 0 if no device was ever loaded. handleBackPress
     * compares the current progress against it.
     */
    private int initialLevel;



    private BeanCam cam = null;
    private CamDevice device = null;

    private CameraDialogHelper dialogHelper = new CameraDialogHelper();

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Only message code 1 is handled, and it reloads the level from the device.
            switch ( msg.what ) {
                case 1:
                    refreshFromDevice();
                    break;
            }
        }
    };


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        super.requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView(R.layout.activity_cam_cfg_ptz);

        cam = (BeanCam) getIntent().getSerializableExtra("cam");

        // device stays null when there is no extra, the ID is 0 or the manager finds no match. The
        // selector below covers that case.
        if ( cam != null && cam.getID() != 0 ) {
            device = CamManager.getInstance().findCamById(cam.getID());
        }

        levelNames =
            new String[]{ getString(R.string.str_level_highest), getString(R.string.str_level_high),
                        getString(R.string.str_level_normal),getString(R.string.str_level_low),
                        getString(R.string.str_level_lowest)};

        initViews();

        instance = this;

        if (device == null) {
            dialogHelper.showCameraSelector(
                    getResources().getString(R.string.str_Cam_online),
                    "", this, this, true);
        }
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * The level is loaded here only when a device is already known. Otherwise it is loaded after
     * authorization.
     */
    void initViews() {
        titleLayout = (RelativeLayout)findViewById(R.id.layTitle);
        if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM) {
            titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
        }
        okButton = (Button) findViewById(R.id.btnOK);
        cancelButton = (Button) findViewById(R.id.btnCancel);

        levelSeekBar = (SeekBar) findViewById( R.id.sekLevel );
        levelText = (TextView) findViewById( R.id.lbAlarmLevel );
        levelSeekBar.setOnSeekBarChangeListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        helpButton = (Button)findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(this);
        // The help button has a listener but is hidden, and onClick has no branch for it.
        helpButton.setVisibility(View.GONE);

        if ( device != null ) {
            refreshFromDevice();
        }
    }


    @Override
    public void onCameraSelected(int userID, String camName) {
        // Negative IDs are ignored. Otherwise the result of findCamById is used without a check,
        // and loading the level waits for onAuthorized.
        if (userID >= 0) {
            device = CamManager.getInstance().findCamById(userID);
            cam = device.getCamBean();
            dialogHelper.showPasswordPrompt(this, device, this);
        }
    }

    @Override
    public void onSelectionCancelled() {
        finish();
    }

    @Override
    public void onAuthorized() {
        refreshFromDevice();
    }


    @Override
    public void onDenied() {

        // Shows a toast for the wrong password, then closes the screen the same way a cancelled
        // selection does.
        Toast.makeText(getApplicationContext(), getString(R.string.stralm_PwdError), Toast.LENGTH_LONG).show();
        onSelectionCancelled();
    }

    @Override
    public void onClick(View v) {
        if ( v == okButton ){
            // When saveLevel returns false for an online device, the screen stays open. An offline
            // device has already been finished inside saveLevel.
            if ( saveLevel() ){
                showToast( getResources().getString(R.string.str_oper_ok) );
                finish();
            }
        } else if ( v == cancelButton ) {
            finish();
        }
    }

    void updateLevelText( )
    {
        int progress = levelSeekBar.getProgress();
        levelText.setText(levelNames[progress]);
    }

    /**
     * Sends a config request but reads getPtzLevel straight away, so it shows whatever value the
     * device object holds at that moment. updateLevelText is called directly because setProgress
     * with an unchanged value does not invoke onProgressChanged.
     */
    public void refreshFromDevice()
    {
        if (device != null ) {
            device.requestPtzConfig();
            levelSeekBar.setProgress(device.getPtzLevel());
            initialLevel = device.getPtzLevel();
            updateLevelText();
        }
    }

    void showToast( String text ) {
        StyleableToast st = new StyleableToast.Builder(this).length(Toast.LENGTH_LONG)
                .text(text)
                .textColor(Color.WHITE).typeface(Typeface.createFromAsset(getAssets(), "fonts/HanHei-SC-bold.otf"))
                .backgroundColor(getResources().getColor(R.color.clr_AppTheme))
                .build();
        if (st != null) {
            st.show();
        }
    }



    /**
     * Returns false without saving when there is no device. When the device is offline, it reports
     * the status and finishes.
     */
    boolean saveLevel() {
        boolean rlt = false;
        if ( device != null ) {
            if ( !device.isOnline() ) {
                showToast( String.format("%s\n%s: %s",
                        getResources().getString(R.string.str_SaveFail),
                        getResources().getString(R.string.str_DevState),
                        device.getStatusText()) );
                finish();
            }else {
                rlt = device.setPtzLevel(levelSeekBar.getProgress());
            }
        }

        return rlt;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rlt = true;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            handleBackPress();
        }
        else
            rlt = super.onKeyDown(keyCode, event);
        return rlt;
    }

    private void handleBackPress() {
        if (levelSeekBar.getProgress() != initialLevel) {
            showDiscardDialog();
            setWindowAlpha(0.6f);
        }
        else {
            finish();
        }
    }

    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Save is routed through onClick(okButton), so success shows a toast and finishes. A failed
     * save on an online device leaves the screen open, with the window alpha restored.
     */
    private void showDiscardDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lay_alertdialog_green);
        dialog.setCancelable(false);
        Button noBtn = (Button) dialog.findViewById(R.id.btnReject);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        Button yesBtn = (Button) dialog.findViewById(R.id.btnSave);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                CamCfgPTZActivity.this.onClick( okButton );
                setWindowAlpha(1.0f);
            }
        });

        dialog.show();
        WindowManager.LayoutParams dlp = dialog.getWindow().getAttributes();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6);
        } else {
            dlp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);
        }
        dialog.getWindow().setAttributes(dlp);
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for both user drags and programmatic setProgress calls, so the label always matches
        // the bar.
        updateLevelText();

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


}
