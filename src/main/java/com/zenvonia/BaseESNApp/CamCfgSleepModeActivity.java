/*
 * Edits a camera's sleep-mode settings: whether sleep is on, sleeping when the link is idle, the
 * idle length, and waking by LAN or PIR. The camera bean from the intent is matched to a live
 * CamDevice. That device's sleepModeConfig is loaded into the checkboxes and idle-time label, and
 * on OK the controls are written back into it. selectedTimeIndex is the state shared by the label,
 * the choice dialog and the seconds written on save. If the first save returns false while the
 * device is online, a second save is tried two seconds later behind a progress dialog, and the
 * screen then closes whatever that save returns.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.StyleableToast.StyleableToast;

public class CamCfgSleepModeActivity extends Activity implements View.OnClickListener, EsnCheckBox.OnCheckChangeListener {
    /**
     * Points at the live activity between onCreate and onDestroy, and is null otherwise; it is set
     * only after initViews has finished.
     */
    static CamCfgSleepModeActivity instance = null;

    private RelativeLayout titleLayout;

    private LinearLayout idleSleepLayout;
    private LinearLayout pirWakableLayout;

    private RelativeLayout idleTimeLayout;
    private TextView timeLengthLabel;
    /**
     * Index 0 to 5 into the six idle choices of showIdleTimeDialog. getIdleSeconds turns it back
     * into seconds on save, so formatIdleTime and the dialog must keep it in step with the label.
     */
    private int selectedTimeIndex;

    private LinearLayout lanWakableLayout;

    private Spinner spinner = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private Button helpButton = null;
    private ImageView goBackImage = null;

    private BeanCam cam = null;
    private CamDevice device = null;

    private EsnCheckBox enabledSleepCheckBox = null;
    private EsnCheckBox idleSleepCheckBox = null;
    private EsnCheckBox lanWakeupCheckBox = null;
    private EsnCheckBox pirWakeCheckBox = null;

    private ProgressDialog progressDialog = null;
    private Toast toast = null;

    /**
     * Runs on the thread that built the activity. Message 2 is the delayed retry posted by
     * saveWithProgress: it saves once more, ignores the result and closes through finishSave.
     * Message 1 reloads the controls from the device's config.
     */
    private Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 2:
                        device.saveSleepModeConfig();
                        finishSave();
                        break;
                    case 1:
                        loadSettings();
                        break;
                }
            }
        };
    /**
     * Only dismisses the progress dialog; the retry message already queued still fires and closes
     * the activity.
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
        setContentView(R.layout.activity_cam_cfg_sleep);
        // An ID of 0 leaves device null, and then loading, the idle dialog and saving all do
        // nothing.
        cam = (BeanCam)getIntent().getSerializableExtra("cam");
        if( cam.getID() != 0 ) {
            device = CamManager.getInstance().findCamById(cam.getID());
        }

        initViews();
        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    void initViews(){

        titleLayout = (RelativeLayout)findViewById(R.id.layTitle);
        if( AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM )
        {
            titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
        }

        idleSleepLayout = (LinearLayout)findViewById(R.id.layIdleSleep);
        pirWakableLayout = (LinearLayout)findViewById(R.id.layPIRWakable);
        lanWakableLayout = (LinearLayout)findViewById(R.id.layLANWakable);
        idleTimeLayout = (RelativeLayout) findViewById(R.id.layIdleTime);
        timeLengthLabel = (TextView)findViewById(R.id.lbTimeLength);

        okButton = (Button)findViewById(R.id.btnOK);
        cancelButton = (Button)findViewById(R.id.btnCancel);
        helpButton = (Button)findViewById(R.id.btnHelp);

        enabledSleepCheckBox = (EsnCheckBox) findViewById(R.id.chkEnabledSleep);
        idleSleepCheckBox = (EsnCheckBox) findViewById(R.id.chkIdleSleep);
        lanWakeupCheckBox = (EsnCheckBox) findViewById(R.id.chkEnabledLanWakeup);
        pirWakeCheckBox = (EsnCheckBox) findViewById(R.id.chklbPIRWakable);

        // Only the master switch reports changes, so onCheckChanged sees no other box.
        enabledSleepCheckBox.listener = this;

        idleTimeLayout.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        helpButton.setVisibility(View.GONE);

        goBackImage = (ImageView)findViewById(R.id.btnGoBack);
        goBackImage.setOnClickListener(this);

        // Asks the device for its sleep config, then fills the controls straight away from what
        // the device object holds.
        if( device != null ) {
            device.querySleepModeConfig();
            loadSettings();
        }

    }

    @Override
    public void onClick(View v) {
        if( v == okButton ) {
            saveSettings();
        } else if( v == cancelButton ) {
            finish();
        } else if( v == goBackImage ) {
            finish();
        } else if( v == idleTimeLayout ) {
            showIdleTimeDialog();
        }
    }

    /**
     * Offers six fixed idle lengths in the order getIdleSeconds maps to 3, 15, 30, 60, 180 and 300
     * seconds. Picking one sets the label and selectedTimeIndex, while Cancel leaves both as they
     * were.
     */
    private void showIdleTimeDialog() {

        if( device != null ) {

            final String[] items = new String[6];
            items[0] = getString(R.string.str_IdleSec3);
            items[1] = getString(R.string.str_IdleSec15);
            items[2] = getString(R.string.str_IdleSec30);
            items[3] = getString(R.string.str_IdleMin1);
            items[4] = getString(R.string.str_IdleMin3);
            items[5] = getString(R.string.str_IdleMin5);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(device.getName())
                    .setItems( items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setIdleTimeLabel(items[which], which);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.str_Cancel),null);
            Dialog dialog = builder.create();
            // Skips showing once the activity is finishing. The width is set after show so it
            // applies to the created window: on a 1080-pixel-wide display the dialog becomes 864
            // pixels wide.
            if (!isFinishing()) {
                dialog.show();
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.width = (int)( getWindowManager().getDefaultDisplay().getWidth() * 0.8 );
                dialog.getWindow().setAttributes(layoutParams);
            }
        }

    }

    private void setIdleTimeLabel(String txt, int index){
        timeLengthLabel.setText(txt);
        selectedTimeIndex = index;
    }

    /**
     * Reads sleepModeConfig after loadSleepModeConfig refreshes it. The PIR row is shown only when
     * the device supports PIR wakeup and is never hidden here, while the idle rows follow the
     * master switch.
     */
    public void loadSettings() {
        if( this.device != null ) {
            this.device.loadSleepModeConfig();

            enabledSleepCheckBox.setChecked(device.sleepModeConfig.ISOpenSleepMode());
            idleSleepCheckBox.setChecked(device.sleepModeConfig.ISSleepWhenLinkIDLE());
            lanWakeupCheckBox.setChecked(device.sleepModeConfig.CanWakeupByLanSeh());

            if( device.sleepModeConfig.ISSupportPIRWakeup() ) {
                pirWakableLayout.setVisibility(View.VISIBLE);
                pirWakeCheckBox.setChecked(device.sleepModeConfig.ISOpenPIRWakeup());
            }

            idleSleepLayout.setVisibility( (enabledSleepCheckBox.isChecked()) ? View.VISIBLE : View.GONE);
            idleTimeLayout.setVisibility( (!enabledSleepCheckBox.isChecked()) ? View.GONE : View.VISIBLE);
            // formatIdleTime also sets selectedTimeIndex, so an OK without opening the dialog
            // writes back the bucket's value: 45 seconds shows the 30-second label, gets index 2
            // and is saved as 30.
            timeLengthLabel.setText(formatIdleTime(device.sleepModeConfig.IDLEWkTime));
        }
    }

    /**
     * Rounds seconds down to the nearest of the six choices and records that choice's index as a
     * side effect. Values below 3 or above 300 fall back to index 0; 200 gives index 4 and the
     * 3-minute label; only exactly 300 reaches index 5.
     */
    private String formatIdleTime(int wsec){
        String label;
        if( wsec<3 || wsec>300 ) {
            selectedTimeIndex = 0;
            label = getString(R.string.str_IdleSec3);
        } else if ( wsec>=3 && wsec<15 ) {
            selectedTimeIndex = 0;
            label = getString(R.string.str_IdleSec3);
        } else if ( wsec>=15 && wsec<30 ) {
            selectedTimeIndex = 1;
            label = getString(R.string.str_IdleSec15);
        } else if ( wsec>=30 && wsec<60 ) {
            selectedTimeIndex = 2;
            label = getString(R.string.str_IdleSec30);
        } else if ( wsec>=60 && wsec<180 ) {
            selectedTimeIndex = 3;
            label = getString(R.string.str_IdleMin1);
        } else if ( wsec>=180 && wsec<300 ) {
            selectedTimeIndex = 4;
            label = getString(R.string.str_IdleMin3);
        } else if ( wsec==300 ) {
            selectedTimeIndex = 5;
            label = getString(R.string.str_IdleMin5);
        } else {
            selectedTimeIndex = 0;
            label = getString(R.string.str_IdleSec3);
        }
        return label;
    }

    /**
     * Inverse of the dialog order: index 3 gives 60 seconds, and index 0 or any index outside 0 to
     * 5 gives 3.
     */
    private int getIdleSeconds(){
        int wsec;
        if ( selectedTimeIndex<0 || selectedTimeIndex>5 ) {
            wsec = 3;
        } else {
            switch (selectedTimeIndex) {
                case 1:
                    wsec = 15;
                    break;
                case 2:
                    wsec = 30;
                    break;
                case 3:
                    wsec = 60;
                    break;
                case 4:
                    wsec = 180;
                    break;
                case 5:
                    wsec = 300;
                    break;
                default:
                    wsec = 3;
                    break;
            }
        }
        return wsec;
    }

    /**
     * An offline device makes the screen close with a failure toast, and nothing is written.
     * Otherwise every control is copied into sleepModeConfig before saving, including the PIR box
     * even when its row is hidden.
     */
    void saveSettings(){
        if( device != null ) {
            if( !device.isOnline() ) {
                showToast(String.format("%s\n%s: %s",
                        getResources().getString(R.string.str_SaveFail),
                        getResources().getString(R.string.str_DevState),
                        device.getStatusText()));
                finish();
                return;
            }

            device.sleepModeConfig.SetSleepModeOpen(enabledSleepCheckBox.isChecked());
            device.sleepModeConfig.SetSleepWhenLinkIDLE(idleSleepCheckBox.isChecked());
            device.sleepModeConfig.SetWakeupByLanSeh(lanWakeupCheckBox.isChecked());
            device.sleepModeConfig.setWakeupByPIR(pirWakeCheckBox.isChecked()?3:0);
            device.sleepModeConfig.IDLEWkTime = getIdleSeconds();

            // A true result closes the screen with a success toast; false hands over to the
            // delayed retry.
            if (device.saveSleepModeConfig()) {
                // 保存成功
                showToast(getResources().getString(R.string.str_oper_ok));
                finish();

            } else {
                //保存失败
                //显示等待进行提示
                saveWithProgress();
            }
        }
    }

    /**
     * A non-null progressDialog means a retry is already pending, so a second call schedules
     * nothing. The online check is repeated; if it passes, the retry message is queued for 2000 ms
     * and a cancelable progress dialog covers the wait.
     */
    private void saveWithProgress(){
        if( this.progressDialog != null ) { return; }
        if( this.device != null ) {
            if( !this.device.isOnline() ) {
                showToast(String.format("%s\n%s:  %s",
                        getResources().getString(R.string.str_SaveFail),
                        getResources().getString(R.string.str_DevState),
                        device.getStatusText()));
                finish();
            } else {
                Message msg = Message.obtain();
                msg.what = 2;
                handler.sendMessageDelayed(msg, 2000);
                progressDialog = ProgressDialog.show(this, "", getString(R.string.str_cfgalm_saving), true, true, cancelListener);
            }
        }
    }

    /**
     * Dismisses and clears the progress dialog if one is showing, then always closes the activity.
     */
    void finishSave(){
        if( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        this.finish();
    }

    /**
     * Builds a long white-text toast in the app theme color, loading the font from the assets
     * folder on every call.
     */
    void showToast(String text){
        StyleableToast st = new StyleableToast.Builder(this).length(Toast.LENGTH_LONG).text(text).textColor(Color.WHITE)
                .typeface(Typeface.createFromAsset(getAssets(), "fonts/HanHei-SC-bold.otf"))
                .backgroundColor(getResources().getColor(R.color.clr_AppTheme))
                .build();
        if(st!=null )
            st.show();
    }

    /**
     * Shows the idle-sleep and idle-time rows only while sleep mode is checked; loadSettings
     * applies the same rule on load.
     */
    @Override
    public boolean onCheckChanged(EsnCheckBox ck) {
        if( ck == enabledSleepCheckBox ) {
            if( ck.isChecked() ) {
                idleSleepLayout.setVisibility(View.VISIBLE);
                idleTimeLayout.setVisibility(View.VISIBLE);
            } else {
                idleSleepLayout.setVisibility(View.GONE);
                idleTimeLayout.setVisibility(View.GONE);
            }
        }
        return true;
    }

}
