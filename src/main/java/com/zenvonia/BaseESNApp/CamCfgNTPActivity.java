/*
 * Lets the user view and edit a camera's time settings (zone, NTP server, daylight-saving flag
 * and, where supported, date display format) and ask the camera to sync its clock. onCreate finds
 * the CamDevice for the "cam" intent extra and builds the spinner adapters. initViews wires the
 * widgets, and updateView fills them from device.ntpCfg and keeps a snapshot copy in ntpCfg.
 * Saving writes widget values back into device.ntpCfg, calls saveNtpConfig and shows a progress
 * dialog. A delayed handler message then closes the screen. onDeviceChanged posts to the same
 * handler, so view refreshes run on the handler's thread.
 */
package com.zenvonia.BaseESNApp;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataNTPCfg;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.FieldComparer;
import com.zenvonia.p2pComm.tools.StyleableToast.StyleableToast;

import java.util.TimeZone;

public class CamCfgNTPActivity extends Activity
        implements View.OnClickListener {
    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null whenever no
     * instance of this screen is alive.
     */
    static CamCfgNTPActivity instance = null;
    private RelativeLayout titleLayout;

    private LinearLayout timeSevLayout;

    private LinearLayout timeModeLayout;

    private Toast toast = null;

    private Spinner timeZoneSpinner = null;
    private Spinner timeSevSpinner = null;
    private Spinner timeModeSpinner = null;

    private EditText currentTimeEdit = null;

    private Button okButton = null;

    private Button cancelButton = null;

    private Button syncButton = null;

    private Button helpButton = null;

    private EsnCheckBox dstCheckBox = null;

    private LinearLayout dstLayout = null;

    private ProgressDialog progressDialog = null;

    private BeanCam cam = null;

    private CamDevice device = null;
    private boolean enabled = true;

    private ArrayAdapter zoneAdapter;
    private ArrayAdapter serverAdapter;

    private ArrayAdapter timeModeAdapter;

    private String[] zoneNames;

    private String[] timeModeNames;

    /**
     * UTC offsets in seconds, in ascending order, one per entry of zoneIds and zoneNames (41 each,
     * matched by index). findOffsetIndex depends on the ascending order. For example, index 27 is
     * 5*3600+1800 = 19800 s, which pairs with "UCT_5:30".
     */
    private int[] zoneOffsets =
            new int[]{ -11*3600, -10*3600, -9*3600, -8*3600,
                    -7*3600, -7*3600, -6*3600, -6*3600, -5*3600, -5*3600,
                    -4*3600, -4*3600, -3*3600, -3*3600, -2*3600, -1*3600,
                    0, 0, 1*3600, 1*3600, 1*3600, 2*3600, 2*3600, 3*3600,
                    3*3600, 4*3600, 5*3600, 5*3600 +1800, 6*3600, 7*3600,
                    8*3600, 8*3600, 8*3600, 8*3600,
                    9*3600, 9*3600, 10*3600, 10*3600, 11*3600,
                    12*3600, 12*3600
                    };

    /**
     * Strings written to and matched against device.ntpCfg.TimeZone. The spinner position i maps
     * to zoneIds[i] and zoneOffsets[i], so reordering one array means reordering all three.
     */
    private final String[] zoneIds =
            new String[]{"UCT_-11", "UCT_-10", "NAS_-09", "PST_-08",
                    "MST_-07", "MST_-07", "CST_-06", "UCT_-06", "UCT_-05", "EST_-05",
                    "AST_-04", "UCT_-04", "UCT_-03", "EBS_-03", "NOR_-02", "EUT_-01",
                    "UCT_000", "GMT_000", "MET_001", "MEZ_001",
                    "UCT_001", "EET_002", "SAS_002", "IST_003",
                    "MSK_003", "UCT_004", "UCT_005", "UCT_5:30",
                    "UCT_006", "UCT_007", "CST_008", "CCT_008", "SST_008",
                    "AWS_008", "JST_009", "KST_009",
                    "UCT_010", "AES_010", "UCT_011", "UCT_012", "NZS_012"
                    };

    /**
     * Choices for the server spinner. findServerIndex maps device.ntpCfg.TimeSev back to a
     * position in this list.
     */
    private final String[] ntpServers =
            new String[]{ "time.nist.gov",
                    "time.windows.com",
                    "ntp0.broad.mit.edu",
                    "time.stdtime.gov.tw"
            };

    /**
     * Date-format spinner position captured when the snapshot was taken. handleBackPress compares
     * it separately from the field comparison.
     */
    private int initialTimeMode;

    /**
     * Snapshot of device.ntpCfg taken in updateView. It is used to detect unsaved edits and is
     * copied back into device.ntpCfg when the user discards changes.
     */
    private P2PDataNTPCfg ntpCfg = null;
    private FieldComparer ntpHelper = null;


    private AppCustomize customize = null;

    public static CamCfgNTPActivity getInstance() {
        return instance;
    }
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        super.requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView(R.layout.activity_cam_cfg_ntp);

        // The intent must carry a BeanCam under "cam", because it is dereferenced on the next line
        // without a check.
        cam = (BeanCam) getIntent().getSerializableExtra("cam");

        // An ID of 0, or one the manager cannot find, leaves device null; initViews checks for
        // that before reading device.ntpCfg.
        if ( cam.getID() != 0 ) {
            device = CamManager.getInstance().findCamById(cam.getID());
            if ( device != null )
                device.requestNtpConfig();
        }

        // Positions 0, 1 and 2 are the values passed to SetDateShowFmt and read from
        // getDateShowFmt, so this order must not change.
        timeModeNames =
                new String[]{  getString(R.string.strntp_timemode_ymd),
                        getString(R.string.strntp_timemode_dmy),
                                getString(R.string.strntp_timemode_mdy)};

        // Must keep the same length and order as zoneIds and zoneOffsets, because the selected
        // position of the zone spinner indexes both of those arrays.
        zoneNames =
        new String[]{ getString(R.string.strntp_mid_island), getString(R.string.strntp_hawaii),
                getString(R.string.strntp_alaska), getString(R.string.strntp_pacific),
                getString(R.string.strntp_mountain), getString(R.string.strntp_arizona),
                getString(R.string.strntp_central), getString(R.string.strntp_mid_us),
                getString(R.string.strntp_indiana_east), getString(R.string.strntp_eastern),
                getString(R.string.strntp_atlantic), getString(R.string.strntp_bolivia),
                getString(R.string.strntp_guyana), getString(R.string.strntp_brazil_east),
                getString(R.string.strntp_mid_atlantic), getString(R.string.strntp_azores_islands),
                getString(R.string.strntp_gambia), getString(R.string.strntp_england),
                getString(R.string.strntp_czech_republic), getString(R.string.strntp_germany),
                getString(R.string.strntp_tunisia), getString(R.string.strntp_greece),
                getString(R.string.strntp_south_africa), getString(R.string.strntp_iraq),
                getString(R.string.strntp_moscow_winter), getString(R.string.strntp_armenia),
                getString(R.string.strntp_pakistan), getString(R.string.strntp_india),
                getString(R.string.strntp_bangladesh), getString(R.string.strntp_thailand),
                getString(R.string.strntp_chinacoast), getString(R.string.strntp_taipei),
                        getString(R.string.strntp_singapore), getString(R.string.strntp_australia_wa),
                getString(R.string.strntp_japan), getString(R.string.strntp_korean),
                getString(R.string.strntp_guam), getString(R.string.strntp_australia_qld),
                getString(R.string.strntp_solomon_islands), getString(R.string.strntp_fiji),
                getString(R.string.strntp_newzealand)};

        zoneAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, zoneNames);

        serverAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, ntpServers);

        timeModeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, timeModeNames);

        customize = AppCustomize.getInstance(this);

        initViews();

        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Binds the widgets and listeners, then shows or hides the optional sections according to what
     * the device reports. Finally it fills the widgets from whatever device.ntpCfg holds at this
     * moment. Fresher data arrives later through onDeviceChanged and updateView.
     */
    void initViews() {
        titleLayout = (RelativeLayout)findViewById(R.id.layTitle);
        if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM) {
            titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
        }
        currentTimeEdit = (EditText) findViewById(R.id.edCurrentTime);
        okButton = (Button) findViewById(R.id.btnOK);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        syncButton = (Button) findViewById(R.id.btnTimeSync);
        helpButton = (Button) findViewById(R.id.btnHelp);

        timeZoneSpinner = (Spinner) findViewById( R.id.selTimeZone );
        timeSevSpinner = (Spinner) findViewById( R.id.selTimeSev );
        timeModeSpinner = (Spinner) findViewById( R.id.selTimeMode );
        dstCheckBox = (EsnCheckBox) findViewById( R.id.chkDST );
        dstLayout = (LinearLayout) findViewById( R.id.llDST );

        if (customize.isIcraigcam())
            dstLayout.setVisibility(View.GONE);

        timeSevLayout = (LinearLayout) findViewById( R.id.layTimeSev);
        timeModeLayout = (LinearLayout) findViewById( R.id.llTimeMode);

        // Nothing in this file hides this section. It is only made visible here, so otherwise it
        // keeps the visibility set by the layout.
        if (device != null && device.ntpCfg.isSupportDateFmt()) {
            timeModeLayout.setVisibility(View.VISIBLE);
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        syncButton.setOnClickListener(this);
        // The help button is hidden and gets no click listener.
        helpButton.setVisibility(View.GONE);

        zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        timeZoneSpinner.setAdapter( zoneAdapter );
        timeSevSpinner.setAdapter(serverAdapter);
        timeModeSpinner.setAdapter(timeModeAdapter);

        // With no device, the spinners keep their default positions and no snapshot is taken.
        if ( device != null ) {
                if ( !device.isSupportTimeServer() ) {
                    timeSevLayout.setVisibility(View.GONE);
                } else {
                    timeSevLayout.setVisibility(View.VISIBLE);
                }

                device.requestNtpConfig();
                updateView();
            }
    }



    @Override
    public void onClick(View v) {
        if ( v == okButton ){
            saveConfig();
        } else if ( v == cancelButton ) {
            finish();
        } else if ( v == syncButton ) {
            // The && chain short-circuits: the sync request is sent only if the save succeeded.
            // After a successful save, showSavingProgress has already set progressDialog.
            // startTimeSync's guard then shows no sync dialog, and message 3 finishes the activity
            // about a second later.
            if ( device != null && saveConfig() && adjustTimeZone() ) {
                device.requestTimeSync();
                startTimeSync();
            }
        }
    }

    /**
     * Compares the phone's zone offset with the offset of the camera's stored zone. If they differ
     * by more than 1800 s, the camera is moved to a zone matching the phone and the config is
     * saved again. Example: phone at +8h (28800), camera "UCT_-05" (index 8, -18000); the
     * difference is 46800, so index 30 "CST_008" is chosen. A phone at +5:30 (19800) with camera
     * "UCT_005" (18000) differs by exactly 1800, so the camera's zone is kept. Always returns
     * true.
     */
    private boolean adjustTimeZone() {
        boolean rlt = true;
        // getRawOffset is in milliseconds and excludes daylight saving, so the result is the
        // standard offset in seconds.
        long curOffs = TimeZone.getDefault().getRawOffset() / 1000;
        String curZoneID = device.ntpCfg.TimeZone;

        // An ID that is not recognised yields index 0, so it is treated as -11h and will usually
        // trigger a switch.
        int index = findTimeZoneIndex( curZoneID );
        int znOffs = 0;
        if ( index < zoneOffsets.length )
            znOffs = zoneOffsets[index];

        // if the camera's zone is more than half an hour off the phone's offset,
        // switch to the zone matching the phone's offset.
        if ( Math.abs(znOffs-curOffs) > 1800 ) {
            index = findOffsetIndex(curOffs);
            if ( index >= 0 ) {
                device.ntpCfg.TimeZone = zoneIds[index];
                device.saveNtpConfig();
            }
        }

        return rlt;
    }

    /**
     * Linear scan over the ascending zoneOffsets. An exact match returns its first index.
     * Otherwise, once an entry above offs follows entries below it, the index of the last lower
     * entry is returned. Example: offs 34200 (+9:30) passes index 35 (32400) and stops at 36
     * (36000), returning 35, "KST_009". An offs below every entry (-12h) or above every entry
     * (+13h) returns -1.
     */
    private int findOffsetIndex(long offs) {
        int index = -1;
        boolean passedLower = false;
        for (int i = 0; i < zoneOffsets.length; ++i) {
            if ( zoneOffsets[i] == offs ) {
                index = i;
                break;
            }else if ( zoneOffsets[i] < offs )
                passedLower = true;
            else if ( passedLower ){
                index = i;
                if ( index > 0 )
                    --index;
                break;
            }
        }

        return index;
    }



    /**
     * Returns "" when the spinner has no selection (position -1), and that empty string is then
     * stored as the zone.
     */
    String getSelectedTimeZone()
    {
        String rlt = "";
        int index = timeZoneSpinner.getSelectedItemPosition();
        if ( index >=0 && index < zoneIds.length ) {
            rlt =  zoneIds[index];
        }

        return rlt;
    }

    /**
     * Case-insensitive lookup that falls back to 0 when nothing matches. zoneId must not be null,
     * because equalsIgnoreCase is called on it.
     */
    int findTimeZoneIndex( String zoneId ) {
        int rlt = 0;

        for ( int i = 0; i < zoneIds.length; ++i ) {
            if ( zoneId.equalsIgnoreCase(zoneIds[i]) ) {
                rlt = i;
                break;
            }
        }

        return rlt;
    }

    /**
     * A server name not in the list maps to position 0. Saving then writes that first entry back
     * as TimeSev.
     */
    int findServerIndex( String svrName ) {
        int rlt = 0;

        for ( int i = 0; i < ntpServers.length; ++i ) {
            if ( svrName.equalsIgnoreCase(ntpServers[i]) ) {
                rlt = i;
                break;
            }
        }

        return rlt;
    }

    /**
     * Closes any progress dialog, which also makes a pending sync timeout silent. It then fills
     * the widgets from device.ntpCfg and refreshes the snapshot. A stored date format outside 0..2
     * is shown as 0. initialTimeMode is updated only when copyFields returns true.
     */
    public void updateView()
    {
        dismissProgress();
        if (device != null ) {
            currentTimeEdit.setText(BeanAlamRec.TransCTimeIntToTimeStr(device.ntpCfg.TimeV,
                    true));

            timeZoneSpinner.setSelection( findTimeZoneIndex(device.ntpCfg.TimeZone) );
            timeSevSpinner.setSelection( findServerIndex(device.ntpCfg.TimeSev) );
            dstCheckBox.setChecked( device.ntpCfg.DSTEnabled > 0 );

            int curMode = device.ntpCfg.getDateShowFmt();
            if (curMode < 0 || curMode > 2)
                curMode = 0;
            timeModeSpinner.setSelection(curMode);

            if ( ntpCfg == null )
                ntpCfg = new P2PDataNTPCfg();

            if ( ntpHelper == null )
                ntpHelper = new FieldComparer();

            if (ntpHelper.copyFields(device.ntpCfg, ntpCfg))
                initialTimeMode = curMode;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rlt = true;
        // Consumes the back key so that pending edits can be checked before leaving. Other keys
        // get the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            handleBackPress();
        }
        else
            rlt = super.onKeyDown(keyCode, event);
        return rlt;
    }

    /**
     * Writes the current widget values into device.ntpCfg in memory only, with no save to the
     * camera. It then compares them with the snapshot; a changed date format also counts as an
     * edit. If anything differs, the user is asked whether to save, and the window is dimmed
     * meanwhile.
     */
    private void handleBackPress() {
        if ( ntpCfg == null )
            ntpCfg = new P2PDataNTPCfg();

        if ( ntpHelper == null )
            ntpHelper = new FieldComparer();

        device.ntpCfg.TimeZone = getSelectedTimeZone();
        device.ntpCfg.TimeSev = (String) timeSevSpinner.getSelectedItem ();
        device.ntpCfg.DSTEnabled = (dstCheckBox.isChecked()) ? 1 : 0;

        if (!ntpHelper.fieldsEqual(ntpCfg, device.ntpCfg) ||
                initialTimeMode != timeModeSpinner.getSelectedItemPosition())
        {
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
     * The dialog cannot be cancelled, so only its two buttons close it. Reject copies the snapshot
     * back over device.ntpCfg, undoing the in-memory edits made by handleBackPress, and finishes.
     * Save calls saveConfig; on success that schedules the activity to finish. Either way the
     * window alpha is restored.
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
                ntpHelper.copyFields(ntpCfg, device.ntpCfg);
                finish();
            }
        });
        Button yesBtn = (Button) dialog.findViewById(R.id.btnSave);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                saveConfig();
                setWindowAlpha(1.0f);
            }
        });

        dialog.show();
        WindowManager.LayoutParams dlp = dialog.getWindow().getAttributes();
        // The dialog takes 60% of the display width in landscape and 80% in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6);
        } else {
            dlp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);
        }
        dialog.getWindow().setAttributes(dlp);
    }

    /**
     * Safe to call repeatedly. Clearing the field lets the progressDialog == null guards show a
     * new dialog later.
     */
    void dismissProgress()
    {
        if ( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Cancelling a progress dialog only clears the field; delayed messages still arrive. Message 2
     * then does nothing because the dialog is gone, while message 3 still finishes the activity.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dismissProgress();
        }
    };

    void startTimeSync() {
        // Shows a cancelable sync dialog and schedules message 2 ten seconds later as the timeout.
        // If updateView runs first, it closes the dialog and the timeout passes without a toast.
        if ( progressDialog == null && device != null  && device.isOnline() ) {
            Message msg = Message.obtain();
            msg.what = 2;
            handler.sendMessageDelayed(msg, 10000);
            progressDialog =
                    ProgressDialog.show(this, device.getName(), getString(R.string.strntp_sync_app) + " ....",
                            true, true, cancelListener);

        }
    }

    public void onSyncTimeout()
    {
        // Shows the timeout toast only if the sync dialog is still open.
        if ( progressDialog != null ) {
            dismissProgress();
            showToast( getString(R.string.stralm_oper_timeout) );
        }
    }

    void showToast( String text ) {
        // Loads the typeface from assets on every call.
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
     * When the device is offline, this shows the status, finishes and returns false. When online,
     * it copies the widget values into device.ntpCfg and always sets NTPInterv to 24. TimeSev is
     * replaced only when a server is selected, and the date format only when the device supports
     * it. Returns the result of saveNtpConfig, and only on true shows the saving dialog that
     * closes the screen.
     */
    boolean saveConfig() {
        boolean rlt = false;
        if ( device != null ) {
            if ( !device.isOnline() ) {
                showToast( String.format("%s\n%s: %s",
                        getResources().getString(R.string.str_SaveFail),
                        getResources().getString(R.string.str_DevState),
                        device.getStatusText()) );
                finish();
            }else {
                device.ntpCfg.TimeZone = getSelectedTimeZone();
                int selPos = timeSevSpinner.getSelectedItemPosition();
                if ( selPos >= 0 )
                    device.ntpCfg.TimeSev = (String) timeSevSpinner.getSelectedItem ();
                device.ntpCfg.NTPInterv = 24;

                if ( dstCheckBox.isChecked() )
                    device.ntpCfg.DSTEnabled = 1;
                else
                    device.ntpCfg.DSTEnabled = 0;

                if (device.ntpCfg.isSupportDateFmt())
                    device.ntpCfg.SetDateShowFmt(timeModeSpinner.getSelectedItemPosition());

                rlt = device.saveNtpConfig();
            }
            if ( rlt )
                showSavingProgress(getString(R.string.str_cfgalm_saving));
        }

        return rlt;
    }

    /**
     * Checks again whether the device is online, then schedules message 3 one second ahead. That
     * message closes the dialog and finishes the activity no matter what the device reports.
     */
    private void showSavingProgress( String messages ) {
        if ( progressDialog == null
                && device != null ) {
            if ( !device.isOnline() ) {
                showToast( String.format("%s\n%s: %s",
                        getResources().getString(R.string.str_SaveFail),
                        getResources().getString(R.string.str_DevState),
                        device.getStatusText()) );
                finish();
            }else {
                Message msg = Message.obtain();
                msg.what = 3;
                handler.sendMessageDelayed(msg, 1000);
                progressDialog =
                        ProgressDialog.show(this, "",  messages,
                                true, true, cancelListener);
            }
        }
    }

    public void onDeviceChanged( long userData ) {
        // Ignores changes for any device other than the one shown here. Refreshes go through the
        // handler rather than calling updateView directly.
        if ( device == null
                || userData != device.getHandle() )
            return;

        Message msg = Message.obtain();
        msg.what = 1;
        handler.sendMessage(msg);
    }

    /**
     * Created with the no-argument constructor during construction, so it uses the looper of the
     * thread that creates the activity. Message 1 refreshes the view, message 2 is the sync
     * timeout and message 3 ends the save.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch ( msg.what ) {
                case 1:
                    updateView();
                    break;
                case 2:
                    onSyncTimeout();
                    break;
                case 3:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    finish();
                    break;
            }
        }
    };


}
