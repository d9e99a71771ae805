/*
 * Shows and edits one camera's alarm settings: motion and voice detection levels, alarm interval,
 * PIR, 433M, gas, alarm IO, warning tone, email, FTP, PTZ preset, OSD, push, a daily alarm time
 * window and high/low temperature limits. onCreate looks up the live CamDevice, initViews binds
 * the widgets and loads its config, and refreshUi fills them from camera.alarmSettings and keeps a
 * FieldComparer copy of those settings in alarmConfig. OK runs saveSettings, which checks the
 * inputs and sends them through camera.saveAlarmConfig. Back runs handleExit, which writes the
 * widget values into alarmSettings, compares them with the copy, and asks whether to discard or
 * save. The time window is stored as 96 quarter-hour bits per day: applyTimingSchedule encodes it
 * and parseSchedule decodes it.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataAlarmConfig;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.EsnTimePickerDialog;
import com.zenvonia.p2pComm.tools.FieldComparer;
import com.zenvonia.p2pComm.tools.KeyboardVisibilityListener;
import com.zenvonia.p2pComm.tools.StyleableToast.StyleableToast;

import java.util.Calendar;

import net.lemonsoft.lemonhello.LemonHelloAction;
import net.lemonsoft.lemonhello.LemonHelloInfo;
import net.lemonsoft.lemonhello.LemonHelloView;
import net.lemonsoft.lemonhello.adapter.LemonHelloEventDelegateAdapter;
import net.lemonsoft.lemonhello.interfaces.LemonHelloActionDelegate;

/**
 * Acts as the listener for its own buttons, spinners, radio group, check boxes, edit-text focus
 * and keyboard visibility, so each callback below tells its sources apart by comparing the view it
 * receives against the fields.
 */
public class CamCfgAlarmActivity extends Activity
            implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, EsnCheckBox.OnCheckChangeListener, KeyboardVisibilityListener.VisibilityCallback
{
    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null when no
     * alarm screen is alive.
     */
    static CamCfgAlarmActivity instance = null;
    private RadioGroup temperatureTypeGroup;
    private RadioButton celsiusButton;
    private RadioButton fahrenheitButton;
    private Spinner voiceSpinner;
    private Spinner pirLevelSpinner;
    /**
     * Each EsnCheckBox stands for one on/off alarm option. refreshUi sets them from the device,
     * and saveSettings and handleExit read them back.
     */
    private EsnCheckBox pirCheckBox;
    private EsnCheckBox alm433CheckBox;
    private EsnCheckBox gasCheckBox;
    private EsnCheckBox tempeCheckBox;
    private EsnCheckBox alarmOutCheckBox;
    private EsnCheckBox warnToneCheckBox;
    private EsnCheckBox emailCheckBox;
    private EsnCheckBox ftpCheckBox;
    private EsnCheckBox schCheckBox;
    private EsnCheckBox osdCheckBox;
    private EsnCheckBox pushCheckBox;

    /**
     * Level labels shared by two spinners. The voice adapter is built on the eight-entry array.
     * initViews may then swap in a four-entry array before building the motion-detection adapter,
     * and levelToIndex and getMoveDetLevel tell the two layouts apart by its length.
     */
    private String[] moveDetItems;
    private  SharedPreferences prefs;

    private RelativeLayout titleLayout;
    /**
     * Despite its name, this adapter backs moveDetSpinner, on whichever moveDetItems array is
     * current at that moment.
     */
    private ArrayAdapter tempeAdapter;
    private ArrayAdapter voiceAdapter;
    /**
     * In three-level PIR mode the spinner position is used directly as the PIR level: 0 is
     * disabled, then high, normal and low.
     */
    private String[] pirLevelItems;
    private ArrayAdapter pirLevelAdapter;
    private String[] inputItems;
    private ArrayAdapter inputAdapter;
    private String[] presetItems;
    private ArrayAdapter presetAdapter;
    private Button startTimingButton;
    private Button endTimingButton;
    /**
     * startHour/startMinute and endHour/endMinute hold the alarm window shown on the two timing
     * buttons. parseSchedule sets them from the device mask and the time picker overwrites them.
     */
    private int startHour;
    private int endHour;
    private int startMinute;
    private int endMinute;
    /**
     * Records which button opened the time picker, because the shared callback only receives the
     * chosen hour and minute.
     */
    private boolean settingStartTime;
    /**
     * The four orig* fields hold the first window ever shown. updateTimingButtons fills them once,
     * guarded by timingSaved, and handleExit compares them with the current window to detect a
     * schedule edit.
     */
    private int origStartHour;
    private int origStartMinute;
    private int origEndHour;
    private int origEndMinute;
    /**
     * Preset position at the moment the snapshot is taken. handleExit compares it separately
     * because the preset spinner is never written back into alarmSettings on exit.
     */
    private int originalPresetPosition;
    /**
     * True when the device mask decodes to one window (modCount 1 to 3), or once a time has been
     * picked. applyTimingSchedule refuses to encode while it is false.
     */
    protected boolean schValid;
    private LinearLayout timingAlmLayout;
    private LinearLayout emailLayout;
    private LinearLayout ftpLayout;
    private LinearLayout presetSectionLayout;

    /**
     * Last accepted threshold digits, without unit sign, in the current unit. commitTempe restores
     * the edits from these when input is rejected, and onCheckedChanged converts these, not the
     * edit contents. They are empty while temperature alarm is off.
     */
    private String aboveTempeText = "";
    private String belowTempeText = "";
    private Button okButton = null;
    private Button cancelButton = null;
    private LinearLayout moveDetLayout = null;
    private LinearLayout inputLayout = null;
    private LinearLayout voiceLayout = null;
    private LinearLayout pirLayout = null;
    private LinearLayout pirLev3Layout = null;
    private LinearLayout alm433Layout = null;
    private LinearLayout gasLayout = null;
    private LinearLayout outIoLayout = null;
    private LinearLayout presetLayout = null;
    private LinearLayout osdLayout = null;
    private LinearLayout recvMsgLayout = null;
    private FrameLayout tempeLayout = null;
    private LinearLayout tempeSettingsLayout = null;
    private Spinner moveDetSpinner = null;
    private Spinner inputSpinner = null;
    private Spinner presetSpinner = null;
    private EditText intervalEdit = null;
    private EditText aboveEdit = null;
    private EditText belowEdit = null;
    private LinearLayout highLowLayout = null;
    private BeanCam      cam = null;
    private CamDevice camera = null;
    /**
     * A single translucent view, created on first use. It is placed over tempeLayout to grey it
     * out when temperature alarm is off.
     */
    View overlayView = null;

    /**
     * Stays true until refreshUi has taken a snapshot, and while true handleExit finishes at once
     * without comparing anything.
     */
    private boolean unchanged = true;
    private FieldComparer alarmConfigHelper = null;
    /**
     * Copy of camera.alarmSettings made by refreshUi. handleExit compares the edited settings with
     * it, and "discard" copies it back so the live object loses the unsaved edits.
     */
    private P2PDataAlarmConfig alarmConfig = null;
    /**
     * Set after OK succeeds so a later back press finishes directly instead of running the change
     * check.
     */
    private boolean canFinish = false;

    /**
     * Guards the one-time capture of the orig* times in updateTimingButtons.
     */
    private boolean timingSaved = false;
    /**
     * Non-null while the saving dialog is up, and showProgress will not open a second one
     * meanwhile.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Reset in onStart. The first voice-spinner selection event after that only sets it, so the
     * tip dialog appears only for later selections.
     */
    private boolean voiceTipShown = false;
    /**
     * 0 means Celsius and 1 means Fahrenheit. It decides the unit sign, the limits in
     * checkTempeValue and the conversion in saveSettings. It is saved as "therm_type" in the
     * "CAM_CTRL" preferences.
     */
    public int thermType = 0;

    public static CamCfgAlarmActivity getInstance()
    {
        return instance;
    }

    /**
     * Expects a serialized BeanCam under "cam". An ID of 0 leaves camera null, and initViews then
     * loads nothing and hides the three-level PIR row. The label arrays must exist before
     * initViews because the adapters are built on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_alarm);

        cam = (BeanCam)getIntent().getSerializableExtra("cam");
        if ( cam.getID() != 0 )
            camera = CamManager.getInstance().findCamById(cam.getID());
        // Order matters: position equals the PIR level value sent in three-level mode.
        pirLevelItems = new String[] { getString(R.string.str_level_disabled), getString(R.string.str_level_high), getString(R.string.str_level_normal), getString(R.string.str_level_low) };
        // Position n-1 stands for device level n for levels 1 to 7, and the last position means
        // disabled. getMoveDetLevel and levelToIndex rely on this order.
        moveDetItems = new String[] { getString(R.string.str_level_highest) + " - 1", "2", "3", getString(R.string.str_level_normal) + " - 4", "5", "6", getString(R.string.str_level_lowest) + " - 7", getString(R.string.str_level_disabled) };
        inputItems = new String[] { this.getString(R.string.str_level_disabled), this.getString(R.string.str_normalopen), this.getString(R.string.str_normalclose) };
        presetItems = new String[] { this.getString(R.string.str_level_disabled), "1", "2", "3", "4", "5", "6" };
        initViews();
        this.instance = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        intervalEdit.clearFocus();
        voiceTipShown = false;
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so getInstance never hands out a destroyed screen.
        this.instance = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Order matters here. Every adapter and listener is attached before refreshUi selects
     * positions, and the ES90PIR swap must come after the voice adapter takes the eight-entry
     * array and before the motion-detection adapter is built.
     */
    void initViews()
    {
        titleLayout = (RelativeLayout) findViewById(R.id.layTitle);
        if( AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM )
        {
             titleLayout.setBackground( getResources().getDrawable(R.drawable.theme_topbar_p2plive));
        }

        okButton = (Button) findViewById(R.id.btnOK);
        cancelButton = (Button) findViewById(R.id.btnCancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        moveDetSpinner = (Spinner)findViewById(R.id.selSSID);
        moveDetLayout = (LinearLayout)findViewById(R.id.layMoveDet);
        pirLayout = (LinearLayout)findViewById(R.id.layAlmPIRCfg);
        pirLev3Layout = (LinearLayout)findViewById(R.id.layAlmPIRLev3);
        alm433Layout = (LinearLayout)findViewById(R.id.layAlm433M);
        inputLayout = (LinearLayout)findViewById(R.id.layAlmInput);
        voiceLayout = (LinearLayout)findViewById(R.id.layAlmVoice);
        outIoLayout = (LinearLayout)findViewById(R.id.layAlmOutIO);
        presetLayout = (LinearLayout)findViewById(R.id.layAlmPreset);
        recvMsgLayout = (LinearLayout) findViewById(R.id.layRecvAlmMsg);
        timingAlmLayout = (LinearLayout)findViewById(R.id.layTimingAlmShow);
        osdLayout = (LinearLayout)findViewById(R.id.layOSD);
        gasLayout = (LinearLayout)findViewById(R.id.layAlmGas);
        emailLayout = (LinearLayout)findViewById(R.id.layAlmEmail);
        ftpLayout = (LinearLayout)findViewById(R.id.layAlmFTP);
        presetSectionLayout = (LinearLayout)findViewById(R.id.layAlmPreset);
        highLowLayout = (LinearLayout)findViewById(R.id.llHighLowTempeSetting);
        highLowLayout.setOnClickListener(this);
        tempeSettingsLayout = (LinearLayout)findViewById(R.id.llTempeSettings);
        tempeLayout = (FrameLayout) findViewById(R.id.layAlmTempe);
        tempeLayout.setOnClickListener(this);

        inputSpinner = (Spinner)findViewById(R.id.selInpAlm);
        inputAdapter = new ArrayAdapter<String>(CamCfgAlarmActivity.this, android.R.layout.simple_spinner_item, inputItems);
        inputAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inputSpinner.setAdapter(inputAdapter);
        inputSpinner.setOnItemSelectedListener(this);

        voiceSpinner = (Spinner)findViewById(R.id.selAlmVoc);
        voiceAdapter = new ArrayAdapter<String>(CamCfgAlarmActivity.this, android.R.layout.simple_spinner_item, moveDetItems);
        voiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        voiceSpinner.setAdapter(voiceAdapter);
        voiceSpinner.setOnItemSelectedListener(this);

        pirLevelSpinner = (Spinner)findViewById(R.id.selPirLev3);
        pirLevelAdapter = new ArrayAdapter<String>(CamCfgAlarmActivity.this, android.R.layout.simple_spinner_item, pirLevelItems);
        pirLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pirLevelSpinner.setAdapter(pirLevelAdapter);
        pirLevelSpinner.setOnItemSelectedListener(this);

        pirCheckBox = (EsnCheckBox)findViewById(R.id.chkAlmPIR);
        alm433CheckBox = (EsnCheckBox)findViewById(R.id.chkAlm433M);
        gasCheckBox = (EsnCheckBox)findViewById(R.id.chkAlmGas);
        alarmOutCheckBox = (EsnCheckBox)findViewById(R.id.chkAlmOut);
        warnToneCheckBox = (EsnCheckBox)findViewById(R.id.chkAlmWarnTone);
        emailCheckBox = (EsnCheckBox)findViewById(R.id.chkAlmEMail);
        ftpCheckBox = (EsnCheckBox)findViewById(R.id.chkAlmFTP);
        schCheckBox = (EsnCheckBox)findViewById(R.id.chkAlmSch);

        startTimingButton = (Button)findViewById(R.id.startTiming);
        endTimingButton = (Button)findViewById(R.id.endTiming);
        startTimingButton.setOnClickListener(this);
        endTimingButton.setOnClickListener(this);

        presetSpinner = (Spinner)findViewById(R.id.selPreset);
        presetAdapter = new ArrayAdapter<String>(CamCfgAlarmActivity.this, android.R.layout.simple_spinner_item, presetItems);
        presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presetSpinner.setAdapter(presetAdapter);
        presetSpinner.setOnItemSelectedListener(this);

        intervalEdit = (EditText)findViewById(R.id.edAlmInterv);
        osdCheckBox = (EsnCheckBox)findViewById(R.id.chkOSD);
        pushCheckBox = (EsnCheckBox)findViewById(R.id.chkRecvAlmMsg);
        tempeCheckBox = (EsnCheckBox)findViewById(R.id.chkAlmTempe);
        // The temperature check box reports through onCheckChanged, which shades or unshades the
        // temperature block.
        tempeCheckBox.listener = this;

        temperatureTypeGroup = (RadioGroup) findViewById(R.id.rgTemperatureType);
        celsiusButton = (RadioButton) findViewById(R.id.rbCelsius);
        fahrenheitButton = (RadioButton) findViewById(R.id.rbFahrenheit);
        temperatureTypeGroup.setOnCheckedChangeListener(this);

        aboveEdit = (EditText)findViewById(R.id.etTempeAbove);
        belowEdit = (EditText)findViewById(R.id.etTempeBelow);
        aboveEdit.setOnFocusChangeListener(this);
        belowEdit.setOnFocusChangeListener(this);

        // For this device type the list becomes four entries: high, normal, low, disabled.
        // Every length check against 4 in levelToIndex and getMoveDetLevel keys off this
        // reassignment; the voice spinner keeps the eight entries.
        if ( camera != null && camera.devInfo.isDeviceES90PIR() )
            moveDetItems = new String[] { getString(R.string.str_level_high), getString(R.string.str_level_normal), getString(R.string.str_level_low), getString(R.string.str_level_disabled) };
        tempeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, moveDetItems);
        tempeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        moveDetSpinner.setAdapter(tempeAdapter);
        moveDetSpinner.setOnItemSelectedListener(this);

        // refreshUi reads camera.alarmSettings, so the alarm config and schedule are requested
        // first. A later device status report refreshes the screen again through onDeviceStatus
        // and the handler.
        if ( camera != null )
        {
            camera.loadAlarmConfig();
            camera.loadSchedule();

            refreshUi();
            if( !camera.supportsEmail() ) {
                emailLayout.setVisibility(View.GONE);
            }
            if( !camera.supportsFtp() ) {
                ftpLayout.setVisibility(View.GONE);
            }
            // The preset row is hidden when the camera has no PTZ, or when
            // AppCustomize.isNotProICamStrict returns false.
            if( !camera.supportsPTZ() || !AppCustomize.getInstance(this).isNotProICamStrict() ) {
                presetLayout.setVisibility(View.GONE);
            }
        }else {
            pirLev3Layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        if( v == okButton )
        {
            // saveSettings may already have called finish. canFinish makes a later back press
            // leave directly instead of showing the unsaved-changes dialog again. A refused save
            // stops here.
            if( !saveSettings() )
                return;
            canFinish = true;
            // Reached only when saveSettings returned true, after it has already called finish.
            // The settings are copied into the snapshot again and the widgets redrawn from them.
            if( alarmConfigHelper.copyFields(camera.alarmSettings, alarmConfig) ) {
                unchanged = false;
                refreshUi();
            }
        }
        else if( v == cancelButton )
        {
            finish();
        }
        else if( v == startTimingButton )
        {
            showTimePicker(true);
        }
        else if( v == endTimingButton )
        {
            showTimePicker(false);
        }
        else if (v == highLowLayout) {
            // High & Low tempe setting
            if( !tempeCheckBox.isChecked() ) {
                showToast(getString(R.string.str_TempeShade_hint));
            }
        }
    }

    /**
     * Opens a 24-hour picker preset to the current start or end time. Its callback stores the
     * picked pair and re-encodes the schedule through applyTimingSchedule.
     */
    private  void showTimePicker(boolean startTime)
    {
        int nHour, nMinute;

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        if( startTime ) {
            nHour = startHour;
            nMinute = startMinute;
        }
        else {
            nHour = endHour;
            nMinute = endMinute;
        }

        settingStartTime = startTime;
        EsnTimePickerDialog dpd = new EsnTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener(){
            @Override
            public void onTimeSet(TimePicker arg0, int arg1, int arg2) {
                if( settingStartTime ) {
                    startHour = arg1;
                    startMinute = arg2;
                }
                else {
                    endHour = arg1;
                    endMinute = arg2;
                }

                applyTimingSchedule();
                schValid = true;
            }
        }, nHour, nMinute, true);
        dpd.show();
    }

    /**
     * Encodes the window as 96 quarter-hour slots, where slot i covers minutes 15i to 15i+14 and
     * sits at bit i%32 of word i/32. A slot is set when its first minute lies in [start, end), or
     * outside [end, start) when the window wraps past midnight. The same three words are written
     * to all seven days. The times are then decoded again, so the buttons show the window as
     * stored.
     */
    protected boolean applyTimingSchedule()
    {
        int schData[];
        int fill;
        int start, end;

        // Returns false with a hint when no valid window is known yet, or when start equals end,
        // which would give either an empty or a full-day mask.
        if ( !schValid || startHour == endHour && startMinute == endMinute ) {
            showToast(getString(R.string.str_AlmTimingSch));
            return false;
        } else {
            start = startHour * 60 + startMinute;
            end = endHour * 60 + endMinute;
            schData = new int[]{0, 0, 0};
            fill = 0;
            // 96 bits, one per 15 minutes of the day
            for (int i = 0; i < 96; i++) {
                if ( start > end ) {
                    if( fill < end || fill >= start ) {
                        schData[i / 32] |= (1 << (i % 32));
                    }
                }
                else if( fill < end && fill >= start ) {
                    schData[i / 32] |= (1 << (i % 32));
                }
                fill += 15;
            }
            camera.alarmSettings.SchData0_0 = schData[0];
            camera.alarmSettings.SchData0_1 = schData[1];
            camera.alarmSettings.SchData0_2 = schData[2];

            camera.alarmSettings.SchData1_0 = schData[0];
            camera.alarmSettings.SchData1_1 = schData[1];
            camera.alarmSettings.SchData1_2 = schData[2];

            camera.alarmSettings.SchData2_0 = schData[0];
            camera.alarmSettings.SchData2_1 = schData[1];
            camera.alarmSettings.SchData2_2 = schData[2];

            camera.alarmSettings.SchData3_0 = schData[0];
            camera.alarmSettings.SchData3_1 = schData[1];
            camera.alarmSettings.SchData3_2 = schData[2];

            camera.alarmSettings.SchData4_0 = schData[0];
            camera.alarmSettings.SchData4_1 = schData[1];
            camera.alarmSettings.SchData4_2 = schData[2];

            camera.alarmSettings.SchData5_0 = schData[0];
            camera.alarmSettings.SchData5_1 = schData[1];
            camera.alarmSettings.SchData5_2 = schData[2];

            camera.alarmSettings.SchData6_0 = schData[0];
            camera.alarmSettings.SchData6_1 = schData[1];
            camera.alarmSettings.SchData6_2 = schData[2];

            // Decoding what was just stored rounds a start up to the next quarter hour. For
            // example, 08:10 gives start 490, so the first set slot is 33, which decodes to 08:15.
            parseSchedule();
            updateTimingButtons();
            return true;
        }
    }

    /**
     * Shows both times as HH:MM after their labels. The first call comes from refreshUi, so orig*
     * records the window the device had.
     */
    private void updateTimingButtons()
    {
        startTimingButton.setText(String.format("%s %02d:%02d", getString(R.string.str_StartTime), startHour, startMinute));
        endTimingButton.setText(String.format("%s %02d:%02d", getString(R.string.str_EndTime), endHour, endMinute));
        if ( !timingSaved ) {
            origStartHour = startHour;
            origStartMinute = startMinute;
            origEndHour = endHour;
            origEndMinute = endMinute;
            timingSaved = true;
        }
    }

    /**
     * Decodes day 0's mask back into one window. k is the 1-based slot number, so k*15-15 is the
     * slot's first minute. The start comes from the first 0-to-1 step after slot 0, and the end
     * from the first 1-to-0 step. modCount counts both kinds of step, and any count from 1 to 3 is
     * one window.
     */
    private void parseSchedule()
    {
        int getBytes[];
        int modCount;
        int k, p, w;
        boolean scheduleValid = true;

        startHour = 0;
        startMinute = 0;
        endHour = 0;
        endMinute = 0;
        getBytes = new int[]{camera.alarmSettings.SchData0_0, camera.alarmSettings.SchData0_1, camera.alarmSettings.SchData0_2};

        modCount = 0;
        k = 0;
        p = 0;
        w = 0;

        boolean started = false;
        boolean endFound = false;

        // Each bit stands for a 15 minute slot of the day
        for (int b = 0; b < 3; b++) {
            int v = getBytes[b];
            for (int i = 0; i < 32; ++i) {
                // Check if bit is set
                k++;
                if ((v & (1 << i)) != 0) {
                    if (!started) {
                        // A run that begins at slot 0 (k == 1) keeps start at 00:00. In a
                        // wrap-around mask this lets the later rising edge supply the start: for
                        // 22:00 to 06:00 the steps are rise at slot 0, fall at slot 24 (end 06:00)
                        // and rise at slot 88 (start 22:00), so modCount is 3.
                        if( w == 0 && k > 1 ) {
                            p = k * 15;
                            if (p > 0)
                                p -= 15;

                            startHour = p / 60;
                            startMinute = p % 60;
                            w = 1;
                        }

                        modCount++;
                    }
                    started = true;
                } else {
                    //clear bit
                    if (started) {
                        modCount++;
                        if ( !endFound ) {
                            p = k * 15;
                            if ( p > 0)
                                p -= 15;
                            endHour = p / 60;
                            endMinute = p % 60;
                            endFound = true;
                        }
                    }
                    started = false;
                }
            }
        }

        // A run still open at slot 95 with no falling edge reaches midnight, so the end is shown
        // as 23:59. A full-day mask gives 00:00 to 23:59 with modCount 1.
        if (endHour == 0 && endMinute == 0 && started) {
            if (!endFound) {
                endHour = 23;
                endMinute = 59;
            }
        }
        // An empty mask (0 steps) or two separate windows (4 or more) mark the schedule invalid,
        // and applyTimingSchedule then refuses until a time is picked.
        scheduleValid = modCount > 0 && modCount < 4;
        schValid = scheduleValid;
    }

    /**
     * Maps a device level (1..8, anything else meaning disabled) to a spinner position. In the
     * four-entry list, levels 1-2 map to high (0), 3-6 to normal (1), 7-8 to low (2), and others
     * to disabled (3). In the eight-entry list, level n maps to position n-1, level 8 maps to the
     * lowest level (6), and out-of-range values map to 7.
     */
    int levelToIndex(int level)
    {
        int pos;
        if( moveDetItems.length == 4 ) {
            if (level >= 1 && level <= 8) {
                if (level < 3)
                    pos = 0;
                else if (level >= 7)
                    pos = 2;
                else
                    pos = 1;
            }
            else
                pos = 3;
        }
        else {
            pos = (level >= 1 && level <= 8) ? Math.min(level - 1, 6) : 7;
        }
        return pos;
    }

    /**
     * Inverse of levelToIndex. In the four-entry list, positions 0, 1 and 2 send levels 1, 4 and
     * 7, and disabled sends 0. In the eight-entry list, position p sends p+1 up to 7, and the
     * disabled entry sends 0. Example: "normal" sends 4, which levelToIndex maps back to position
     * 1.
     */
    int getMoveDetLevel()
    {
        int nLevel = 0;
        int selPos = moveDetSpinner.getSelectedItemPosition() + 1;
        if( moveDetItems.length == 4 ) {
            if (selPos <= 3)
                nLevel = selPos == 3 ? 7 : (selPos == 2 ? 4 : 1);
        }
        else {
            if (selPos <= 7)
                nLevel = selPos;
        }
        return nLevel;
    }

    /**
     * Fills every widget from camera.alarmSettings and hides the rows the device does not support.
     * It then snapshots the settings into alarmConfig and decodes the schedule. It runs from
     * initViews, from onClick after a successful OK, and from handler message 1.
     */
    public void refreshUi()
    {
        if( camera != null )
        {
            moveDetSpinner.setSelection(levelToIndex(camera.alarmSettings.MoveDetLevel));
            // Raised to 30 in alarmSettings itself, the lowest interval saveSettings accepts, so
            // the snapshot already holds the raised value.
            if ( camera.alarmSettings.AlarmInterval < 30 )
                camera.alarmSettings.AlarmInterval = 30;
            intervalEdit.setText(String.format("%d", camera.alarmSettings.AlarmInterval));

            // tempe
            if( !camera.alarmSettings.isSupportTempAlm() ) {
                tempeLayout.setVisibility(View.GONE);
                tempeSettingsLayout.setVisibility(View.GONE);
            }
            else {
                tempeLayout.setVisibility(View.VISIBLE);
                tempeSettingsLayout.setVisibility(View.VISIBLE);
                // Preferences are opened only for devices with temperature alarm. prefs stays null
                // otherwise, and saveSettings then skips storing the unit.
                prefs = getSharedPreferences("CAM_CTRL", 0);
                loadTempeSettings();
            }

            // PIR
            if( camera.alarmSettings.isSupportPIR() ) {
                pirLayout.setVisibility(View.VISIBLE);
                pirCheckBox.setChecked(camera.alarmSettings.PIRAlmLevel > 0);
            }
            else {
                pirLayout.setVisibility(View.GONE);
                pirCheckBox.setChecked(false);
            }
            // Three-level PIR replaces the plain PIR switch with the level spinner. A stored level
            // outside 0 to 3 shows as position 2.
            if( camera.alarmSettings.isPIRAlmSupportLev3() ) {
                pirLayout.setVisibility(View.GONE);
                pirLev3Layout.setVisibility(View.VISIBLE);
                int pos = camera.alarmSettings.PIRAlmLevel;
                if( pos < 0 || pos > 3 )
                    pos = 2;
                pirLevelSpinner.setSelection(pos);
            }
            else
                pirLev3Layout.setVisibility(View.GONE);

            // 433M
            if( camera.alarmSettings.isSupport433M() ) {
                alm433Layout.setVisibility(View.VISIBLE);
                alm433CheckBox.setChecked(camera.alarmSettings.is433MAlmOpened());
            }
            else {
                alm433Layout.setVisibility(View.GONE);
                alm433CheckBox.setChecked(false);
            }

            // GAS
            if( camera.alarmSettings.isSupportGas() ) {
                gasLayout.setVisibility(View.VISIBLE);
                gasCheckBox.setChecked(camera.alarmSettings.isGasAlmOpened());
            }
            else {
                gasLayout.setVisibility(View.GONE);
                gasCheckBox.setChecked(false);
            }

            // Alarm IO
            if( camera.alarmSettings.isSupportIO() ) {
                inputLayout.setVisibility(View.VISIBLE);
                outIoLayout.setVisibility(View.VISIBLE);
                alarmOutCheckBox.setChecked(camera.alarmSettings.isAlarmOutChecked());
                inputSpinner.setSelection(camera.alarmSettings.GetAlarmIOInputSet());
            }
            else {
                inputLayout.setVisibility(View.GONE);
                outIoLayout.setVisibility(View.GONE);
                alarmOutCheckBox.setChecked(false);
                inputSpinner.setSelection(0);
            }

            // Voice level
            if( camera.alarmSettings.isSupportVOICE() ) {
                voiceLayout.setVisibility(View.VISIBLE);
                voiceSpinner.setSelection(camera.alarmSettings.GetVoiceAlarmDetLevel());
            }
            else {
                voiceLayout.setVisibility(View.GONE);
                // Without voice support, the last entry, "disabled", is selected.
                voiceSpinner.setSelection(voiceAdapter.getCount() - 1);
            }
            Boolean res = camera.alarmSettings.isWarnToneChecked();
            warnToneCheckBox.setChecked(camera.alarmSettings.isWarnToneChecked());

            // email
            emailCheckBox.setChecked(camera.alarmSettings.EmailAlarm > 0);

            // FTP
            ftpCheckBox.setChecked(camera.alarmSettings.FTPAlarm > 0);

            // preset
            presetSpinner.setSelection(camera.alarmSettings.GetAlarmPTZPresetCall());

            // OSD
            osdCheckBox.setChecked(camera.alarmSettings.isSupportOSD());

            // Push is read from the stored camera bean, not from alarmSettings, and saveSettings
            // saves it through DBCamStore.
            pushCheckBox.setChecked(camera.getCamBean().isDeviceEnablePush());

            // The listener is attached before setChecked, so the timing layout follows the box
            // from here on. updateTimingLayout below sets the layout's visibility explicitly as
            // well.
            schCheckBox.listener = this;
            schCheckBox.setChecked(camera.alarmSettings.AlarmSCH > 0);
            // Devices for which isMenuOnlyDevice is true lose most rows, even those shown by the
            // capability checks above.
            if ( camera.isMenuOnlyDevice() ) {
                moveDetLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.GONE);
                voiceLayout.setVisibility(View.GONE);
                outIoLayout.setVisibility(View.GONE);
                presetLayout.setVisibility(View.GONE);
                recvMsgLayout.setVisibility(View.GONE);
                osdLayout.setVisibility(View.GONE);
            }

            if( !camera.devInfo.isSupportCamFunPTZ() ) {
                presetLayout.setVisibility(View.GONE);
            }

            if( alarmConfig == null )
                alarmConfig = new P2PDataAlarmConfig();
            if( alarmConfigHelper == null )
                alarmConfigHelper = new FieldComparer();
            // The snapshot is taken only when copyFields returns true. handleExit compares against
            // it from then on.
            if( alarmConfigHelper.copyFields(camera.alarmSettings, alarmConfig) ) {
                unchanged = false;
                originalPresetPosition = presetSpinner.getSelectedItemPosition();
            }
            parseSchedule();
            updateTimingButtons();
            updateTimingLayout();
        }
    }

    private void enableTempeInputs() {
        enableGroup(temperatureTypeGroup);
        aboveEdit.setEnabled(true);
        belowEdit.setEnabled(true);
    }

    /**
     * Clearing the cached texts makes a later unit switch blank both edits, and updateTempeTexts
     * refills them when the box is checked again.
     */
    private void disableTempeInputs() {
        disableGroup(temperatureTypeGroup);
        aboveEdit.setEnabled(false);
        belowEdit.setEnabled(false);
        aboveTempeText = "";
        belowTempeText = "";
    }

    /**
     * Both device limits at zero mean temperature alarm is off. The unit comes from preferences.
     * Setting a radio button fires onCheckedChanged, so updateTempeTexts runs last to leave the
     * edits showing the device values.
     */
    private void loadTempeSettings() {
        if( camera != null ) {
            // From sharePrefernces
            thermType = prefs.getInt("therm_type", 0);
            if( thermType == 0 )
                celsiusButton.setChecked(true);
            else
                fahrenheitButton.setChecked(true);

            // From camera
            if( camera.alarmSettings.TampRngLow == 0 && camera.alarmSettings.TampRngHi == 0 ) {
                // shade tempe when it's not set
                setTempeOverlay(tempeLayout, true);
                tempeCheckBox.setChecked(false);
                disableTempeInputs();
            }
            else {
                // Light tempe when it's set
                setTempeOverlay(tempeLayout, false);
                tempeCheckBox.setChecked(true);
                enableTempeInputs();
            }

            updateTempeTexts();
        }
    }

    /**
     * Removing before adding keeps the overlay from being attached twice, since a view can have
     * only one parent. The view is created once and reused on every later shading.
     */
    private void setTempeOverlay(FrameLayout layout, boolean shade) {
        if( shade ) {
            // shade
            layout.removeView(overlayView);
            if( overlayView == null ) {
                overlayView = new View(CamCfgAlarmActivity.this);
                overlayView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                overlayView.setBackgroundColor(Color.parseColor("#44797979"));
            }
            layout.addView(overlayView);
        }
        else {
            // clear
            layout.removeView(overlayView);
        }
    }

    private void updateTimingLayout() {
        if( schCheckBox.isChecked() ) {
            timingAlmLayout.setVisibility(View.VISIBLE);
        }
        else {
            timingAlmLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a long StyleableToast in the app theme color, loading the bundled font from assets on
     * each call.
     */
    void showToast(String msg)
    {
        StyleableToast toast = new StyleableToast.Builder(this).length(Toast.LENGTH_LONG).text(msg).textColor(-1).typeface(Typeface.createFromAsset(this.getAssets(), "fonts/HanHei-SC-bold.otf")).backgroundColor(this.getResources().getColor(R.color.clr_AppTheme)).build();
        if (toast != null)
            toast.show();
    }

    /**
     * Back is always consumed here. After a successful OK the screen simply closes, otherwise
     * handleExit decides whether to ask about unsaved changes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(canFinish) {
                finish();
            }
            else {
                handleExit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes the current widget values into the live camera.alarmSettings so FieldComparer can
     * compare them with the snapshot. If anything differs, or push, the time window or the preset
     * changed, it shows the save/discard dialog over a dimmed window. Otherwise it finishes.
     */
    private void handleExit()
    {
        if( alarmConfig == null )
            alarmConfig = new P2PDataAlarmConfig();
        if( alarmConfigHelper == null )
            alarmConfigHelper = new FieldComparer();
        if( unchanged ) {
            finish();
            return;
        }

        camera.alarmSettings.MoveDetLevel = getMoveDetLevel();
        camera.alarmSettings.VoiceAlmLevel = voiceSpinner.getSelectedItemPosition();
        // The same PIR level saveSettings sends: the spinner position in three-level mode,
        // otherwise 0x78 when plain PIR is on.
        camera.alarmSettings.PIRAlmLevel = (byte)(camera.alarmSettings.isPIRAlmSupportLev3() ? Math.max(pirLevelSpinner.getSelectedItemPosition(), 0) : pirCheckBox.isChecked() ? 0x78 : 0);
        String sTemp = intervalEdit.getText().toString();
        // An empty interval leaves the stored value unchanged.
        if (sTemp.length() > 0)
            camera.alarmSettings.AlarmInterval = Integer.parseInt(sTemp);
        // Email and FTP are written only when their rows are visible, so a device that lacks them
        // keeps its own values in the comparison.
        if( emailLayout.getVisibility() == View.VISIBLE )
            camera.alarmSettings.EmailAlarm = emailCheckBox.isChecked() ? 1 : 0;
        if( ftpLayout.getVisibility() == View.VISIBLE )
            camera.alarmSettings.FTPAlarm = ftpCheckBox.isChecked() ? 1 : 0;
        if( schCheckBox.getVisibility() == View.VISIBLE )
            camera.alarmSettings.AlarmSCH = schCheckBox.isChecked() ? 1 : 0;
        boolean schAlmChanged = false;
        // Only the picked times are compared here. The encoded mask has already been written into
        // alarmSettings by applyTimingSchedule.
        if ( timingSaved ) {
            if ( origStartHour != startHour || origStartMinute != startMinute ||
                    origEndHour != endHour || origEndMinute != endMinute ) {
                schAlmChanged = true;

            }
        }

        camera.alarmSettings.setAlarmIOSet(inputSpinner.getSelectedItemPosition(), alarmOutCheckBox.isChecked());
        camera.alarmSettings.SetVoicelevelValue(warnToneCheckBox.isChecked(), voiceSpinner.getSelectedItemPosition());
        camera.alarmSettings.setOSDISChecked(osdCheckBox.isChecked());
        camera.alarmSettings.Set433MAlmOpened(alm433CheckBox.isChecked());
        camera.alarmSettings.SetGasAlmOpened(gasCheckBox.isChecked());

        if(    !alarmConfigHelper.fieldsEqual(alarmConfig, camera.alarmSettings)
            || camera.getCamBean().isDeviceEnablePush() != pushCheckBox.isChecked()
            || schAlmChanged
            || originalPresetPosition != presetSpinner.getSelectedItemPosition() ) {
            showExitDialog();
            setWindowAlpha(0.6f);
        }
        else
            finish();
    }

    /**
     * Changes the alpha of this activity's whole window. The exit dialog sets 0.6 and the save
     * path sets 1.0 again.
     */
    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    /**
     * The dialog cannot be cancelled by back, so one of its two buttons must be pressed. btnReject
     * discards by copying the snapshot back into alarmSettings, and btnSave runs the same path as
     * the OK button.
     */
    private void showExitDialog()
    {
        final Dialog commondialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        commondialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        commondialog.setContentView(R.layout.lay_alertdialog_green);
        commondialog.setCancelable(false);

        // This local okButton shadows the field. The save handler therefore names
        // CamCfgAlarmActivity.this.okButton so that onClick sees the screen's own OK button.
        Button okButton = (Button) commondialog.findViewById(R.id.btnReject);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                commondialog.dismiss();
                alarmConfigHelper.copyFields(alarmConfig, camera.alarmSettings);
                finish();
            }
        });

        Button cancelButton = (Button) commondialog.findViewById(R.id.btnSave);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commondialog.dismiss();
                CamCfgAlarmActivity.this.onClick(CamCfgAlarmActivity.this.okButton);
                setWindowAlpha(1.0f);
            }
        });

        commondialog.show();

        // The width is set after show. The dialog takes 60% of the display width in landscape and
        // 80% in portrait.
        WindowManager.LayoutParams params = commondialog.getWindow().getAttributes();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6);
        } else {
            params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);
        }
        commondialog.getWindow().setAttributes(params);
    }

    /**
     * Returns true only after the device accepted the config, and by then finish has been called.
     * The push flag and temperature unit are stored before any check, so they stay saved even when
     * a later check returns false.
     */
    boolean saveSettings()
    {
        if( camera == null )
            return false;
        if( camera.isOnline() == false ) {
            showToast(String.format("%s\n%s: %s", getResources().getString(R.string.str_SaveFail), getResources().getString(R.string.str_DevState), camera.getStatusText()));
            finish();
            return false;
        }

        // Save push config
        if( camera.getCamBean().isDeviceEnablePush() != pushCheckBox.isChecked() ) {
            camera.getCamBean().SetDevicePushEnabled(pushCheckBox.isChecked());
            DBCamStore.getInstance().saveCamera(camera.getCamBean());
            camera.setPushEnabled(camera.getCamBean().isDeviceEnablePush());
        }

        // Save temperature unit
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("therm_type", thermType);
            editor.commit();
        }

        // Save tempe value
        int tempLow = 0;
        int tempHigh = 0;
        // When turn tempe function off
        if ( !tempeCheckBox.isChecked() ) {
            // Set tempe low to zero, tempe high to zero
            tempLow = 0;
            tempHigh = 0;
        }
        // When turn tempe function on
        else {
            // Check above tempe value valid or not
            if( !commitTempe(true) )
                return false;

            // Check below tempe value valid or not
            if( !commitTempe(false) )
                return false;

            // Calculate above and below tempe value when both are valid
            if( checkTempeValue(aboveTempeText,true) && checkTempeValue(belowTempeText,false) ) {
                // The device stores tenths of a degree Celsius: 90℃ becomes 900 and -10℃ becomes
                // -100. Fahrenheit is first rounded to whole Celsius by convertTempe(0, ...). For
                // example, 194℉ becomes 90 and then 900, and 100℉ becomes 37.78, then 38, then
                // 380.
                if( thermType < 1 ) {
                    // Convert to 0.1 unit
                    tempHigh = Math.round((float) Integer.parseInt(aboveTempeText) * 10);
                    tempLow = Math.round((float) Integer.parseInt(belowTempeText) * 10);
                }
                else {
                    tempHigh = Math.round((convertTempe(0,aboveTempeText)) * 10);
                    tempLow = Math.round((convertTempe(0,belowTempeText)) * 10);
                }
            }
        }

        int level = getMoveDetLevel();
        int interval;
        try {
            String sTemp = intervalEdit.getText().toString();
            if ( sTemp.length() == 0 ) {
                showToast(getString(R.string.stralm_invalid_alarm_interval));
                return false;
            }
            interval = Integer.parseInt(sTemp);
            // The interval must be 30 to 240 inclusive. Empty or non-numeric text gets the same
            // hint.
            if (interval < 30 || interval > 240 ) {
                showToast(getString(R.string.stralm_invalid_alarm_interval));
                return false;
            }
        }
        catch (Exception e) {
            showToast(getString(R.string.stralm_invalid_alarm_interval));
            return false;
        }

        int pirLevel;
        // Three-level devices send the spinner position, clamped up to 0 when nothing is selected.
        // Others send 0x78 for on and 0 for off.
        if( camera.alarmSettings.isPIRAlmSupportLev3() ) {
            pirLevel = pirLevelSpinner.getSelectedItemPosition();
            if( pirLevel < 0 )
                pirLevel = 0;
        }
        else {
            pirLevel = pirCheckBox.isChecked() ? 0x78 : 0;
        }

        if( !camera.saveAlarmConfig(level, interval, (byte) pirLevel, inputSpinner.getSelectedItemPosition(), alarmOutCheckBox.isChecked(),
                voiceSpinner.getSelectedItemPosition(), warnToneCheckBox.isChecked(), emailCheckBox.isChecked(), ftpCheckBox.isChecked(),
                presetSpinner.getSelectedItemPosition(), osdCheckBox.isChecked(), alm433CheckBox.isChecked(), gasCheckBox.isChecked(),
                schCheckBox.isChecked(), tempLow, tempHigh) ) {
            // When the device refuses the config, showProgress shows a saving dialog and the
            // screen closes after one second.
            showProgress(getString(R.string.str_cfgalm_saving));
            return false;
        }

        showToast(getResources().getString(R.string.str_oper_ok));
        finish();
        return true;
    }

    /**
     * Does nothing if a dialog is already up or there is no camera. An offline camera gets the
     * failure toast and the screen closes at once. Otherwise a cancelable dialog is shown and
     * message 2 is posted for one second later, which dismisses it and finishes.
     */
    private void showProgress(String strInfo)
    {
        if( progressDialog != null || camera == null )
            return;
        if( camera.isOnline() == false ) {
            showToast(String.format("%s\n%s: %s", getResources().getString(R.string.str_SaveFail), getResources().getString(R.string.str_DevState), camera.getStatusText()));
            finish();
            return;
        }
        Message msg = Message.obtain();
        msg.what = 2;
        handler.sendMessageDelayed(msg, 1000);
        progressDialog = ProgressDialog.show(this, "", strInfo, true, true, cancelListener);
    }

    /**
     * Created on the thread that constructs the activity, so refreshUi and finish run there
     * whatever thread posts the message. Message 1 comes from onDeviceStatus and message 2 from
     * showProgress.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 1:
                    refreshUi();
                    break;
                case 2:
                    if( progressDialog != null ) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    finish();
                    break;
            }
        }
    };

    /**
     * Cancelling only dismisses the dialog. The delayed message 2 still finishes the screen.
     */
    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    };

    /**
     * Reacts only to status reports whose handle matches this screen's camera, and posts message 1
     * instead of touching the widgets directly.
     */
    public void onDeviceStatus(long pCamera)
    {
        if( camera != null && pCamera == camera.getHandle() ) {
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        if( parent == voiceSpinner ) {
            // Positions 0 to 6 are the enabled voice levels and position 7 is disabled, so the tip
            // appears whenever voice alarm is turned on or changed.
            if (voiceTipShown && voiceSpinner.getSelectedItemPosition() >= 0 && voiceSpinner.getSelectedItemPosition() < 7) {
                LemonHelloInfo info = new LemonHelloInfo();
                // The tip dialog is titled with the camera name and closes on its OK button or on
                // a touch outside it.
                info.setTitle(camera.getName()).setContent(getString(R.string.str_VoiceAlmTip));
                info.setTitleFontSize(18);
                info.setContentFontSize(16);
                info.setButtonFontSize(18);
                info.setActionLineHeight(60);
                info.addAction(new LemonHelloAction(this.getString(R.string.str_OK), new LemonHelloActionDelegate() {
                    @Override
                    public void onClick(LemonHelloView view, LemonHelloInfo info, LemonHelloAction action) {
                        view.hide();
                    }
                })).setEventDelegate(new LemonHelloEventDelegateAdapter() {
                    @Override
                    public void onMaskTouch(LemonHelloView view, LemonHelloInfo info) {
                        super.onMaskTouch(view, info);
                        view.hide();
                    }
                }).show(this);
            }
            voiceTipShown = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    @Override
    public boolean onCheckChanged(EsnCheckBox checkbox) {
        // Checking the schedule box also sets AlarmSCH in alarmSettings right away. Either state
        // shows or hides the time buttons.
        if( schCheckBox == checkbox ) {
            if( checkbox.isChecked() ) {
                camera.alarmSettings.AlarmSCH = 1;
                timingAlmLayout.setVisibility(View.VISIBLE);
            }
            else {
                timingAlmLayout.setVisibility(View.GONE);
            }
        }
        else if( tempeCheckBox == checkbox ) {
            // Turning temperature alarm on fills the edits from the device limits or the defaults.
            // Turning it off greys the block and clears the cached texts.
            if( tempeCheckBox.isChecked() ) {
                setTempeOverlay(tempeLayout, false);
                enableTempeInputs();
                updateTempeTexts();
            }
            else {
                setTempeOverlay(tempeLayout, true);
                disableTempeInputs();
            }
        }
        return false;
    }

    /**
     * The device limits are tenths of a degree Celsius. With both at zero, the edits show the
     * widest range checkTempeValue allows (90/-10℃ or 194/14℉). Each text is cached without its
     * unit and shown with it.
     */
    private void updateTempeTexts() {
        // Display tempe in device
        String aboveText;
        String belowText;
        if ((camera.alarmSettings.TampRngLow == 0 && camera.alarmSettings.TampRngHi == 0) ) {
            // Default
            if(  thermType < 1 ) {
                aboveTempeText = "90";
                belowTempeText = "-10";
                aboveText = aboveTempeText + "℃";
                belowText = belowTempeText + "℃";
                aboveEdit.setText(aboveText);
                belowEdit.setText(belowText);
            }
            else {
                aboveTempeText = "194";
                belowTempeText = "14";
                aboveText = aboveTempeText + "℉";
                belowText = belowTempeText + "℉";
                aboveEdit.setText(aboveText);
                belowEdit.setText(belowText);
            }
        } else {
            if( thermType < 1 ) {
                // Celsius truncates toward zero: 255 gives 25.5 and shows 25, and -105 gives -10.5
                // and shows -10.
                aboveTempeText = "" + (int) (camera.alarmSettings.TampRngHi * 0.1);
                belowTempeText = "" + (int) (camera.alarmSettings.TampRngLow * 0.1);
                aboveText = aboveTempeText + "℃";
                belowText = belowTempeText + "℃";
                aboveEdit.setText(aboveText);
                belowEdit.setText(belowText);
            }
            else {
                // Fahrenheit rounds after conversion: 255 gives 25.5℃, then 77.9℉, and shows 78.
                aboveTempeText = "" + Math.round(celsiusToFahrenheit((float) (camera.alarmSettings.TampRngHi * 0.1)));
                belowTempeText = "" + Math.round(celsiusToFahrenheit((float) (camera.alarmSettings.TampRngLow * 0.1)));
                aboveText = aboveTempeText + "℉";
                belowText = belowTempeText + "℉";
                aboveEdit.setText(aboveText);
                belowEdit.setText(belowText);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Update thermType and button text
        if (R.id.rbCelsius == checkedId) {
            thermType = 0;
        } else if (R.id.rbFahrenheit == checkedId) {
            thermType = 1;
        }
        if( !aboveTempeText.equals("") ) {
            Integer value = convertTempe(thermType,aboveTempeText);
            aboveTempeText = "" + value;
            if( thermType < 1 ) {
                aboveEdit.setText(aboveTempeText + "℃");
            }
            else {
                aboveEdit.setText(aboveTempeText + "℉");
            }
        }
        else {
            aboveEdit.setText("");
        }
        if( !belowTempeText.equals("")) {
            Integer value = convertTempe(thermType,belowTempeText);
            belowTempeText = "" + value;
            if( thermType < 1 ) {
                belowEdit.setText(belowTempeText + "℃");
            }
            else {
                belowEdit.setText(belowTempeText + "℉");
            }
        }
        else {
            belowEdit.setText("");
        }
    }

    /**
     * The thermType argument names the target unit. 0 converts Fahrenheit text to Celsius, and any
     * other value converts Celsius to Fahrenheit. The result is rounded to a whole degree, and
     * non-numeric text throws NumberFormatException.
     */
    private int convertTempe(int thermType, String text) {
        int value = 0;
        if( thermType < 1 ) {
            value = Integer.parseInt(text);
            value = Math.round((fahrenheitToCelsius(value)));
        }
        else {
            value = Integer.parseInt(text);
            value = Math.round((celsiusToFahrenheit((float) value)));
        }
        return value;
    }

    /**
     * Example: 25 gives 77, and -10 gives 14.
     */
    public float celsiusToFahrenheit(float celsius) {
        return (celsius * 9 / 5) + 32;
    }

    public float fahrenheitToCelsius(float fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    /**
     * Enables or disables each child of the group, so both unit buttons follow the temperature
     * switch.
     */
    public void disableGroup( RadioGroup radioGroup ){
        for( int i = 0; i < radioGroup.getChildCount(); i++ ){
            radioGroup.getChildAt(i).setEnabled(false);
        }
    }

    public void enableGroup( RadioGroup radioGroup ){
        for( int i = 0; i < radioGroup.getChildCount(); i++ ){
            radioGroup.getChildAt(i).setEnabled(true);
        }
    }

    /**
     * Strips the unit sign so Integer.parseInt can read the digits. Any other stray character
     * stays and makes checkTempeValue reject the value.
     */
    private String getAboveText() {
        String txt = aboveEdit.getText().toString();
        if( txt.contains("℃") )
            txt = txt.replace("℃","");
        if( txt.contains("℉") )
            txt = txt.replace("℉","");
        return txt;
    }

    private String getBelowText() {
        String txt = belowEdit.getText().toString();
        if( txt.contains("℃") )
            txt = txt.replace("℃","");
        if( txt.contains("℉") )
            txt = txt.replace("℉","");
        return txt;
    }

    /**
     * Returns false with no toast for empty or unparseable text. Otherwise the value must stay
     * within its limit, 90℃/194℉ for the upper value or -10℃/14℉ for the lower one, and must not
     * cross the other edit's current value. Equal values pass. The other edit is read as typed,
     * and if it does not parse the whole check fails.
     */
    private boolean checkTempeValue(String checkText, boolean above) {
        boolean tempValid = true;
        // Check empty or not
        boolean tempeStrEmpty = checkText.equals("");
        try {
            if( !tempeStrEmpty ) {
                int origTempe = 0;
                int useTempe = Integer.parseInt(checkText);

                if( above ) {
                    String belowText = getBelowText();
                    if( !belowText.equals("") )
                        origTempe = Integer.parseInt(belowText);

                    if( thermType < 1 ) {
                        // Check ceil tempe upper limit and above ceil lower tempe
                        if (useTempe <= 90) {
                            // Example in Celsius: above 20 with below showing 25 shows the limit
                            // hint and fails, while above 25 passes.
                            if (!belowText.equals("") && useTempe < origTempe) {
                                tempValid = false;
                                showToast(getString(R.string.str_TempeLimitHint));
                            }
                        }
                        else {
                            tempValid = false;
                            showToast(getString(R.string.str_LiveCeilpeAboveLimitHint) + "90℃");
                        }
                    }
                    else {
                        // Check fahr tempe upper limit and above fahr lower tempe
                        if (useTempe <= 194) {
                            if (!belowText.equals("") && useTempe < origTempe) {
                                tempValid = false;
                                showToast(getString(R.string.str_TempeLimitHint));
                            }
                        }
                        else {
                            tempValid = false;
                            showToast(getString(R.string.str_LiveFahrTempeAboveLimitHint) + "194℉");
                        }
                    }
                }
                else {
                    String aboveText = getAboveText();
                    if( !aboveText.equals("") )
                        origTempe = Integer.parseInt(aboveText);

                    if( thermType < 1 ) {
                        // Check ceil tempe lower limit and below ceil upper tempe
                        if (useTempe >= -10) {
                            if (!aboveText.equals("") && useTempe > origTempe) {
                                tempValid = false;
                                showToast(getString(R.string.str_TempeLimitHint));
                            }
                        }
                        else {
                            tempValid = false;
                            showToast(getString(R.string.str_LiveCeilTempeLowerLimitHint) + "-10℃");
                        }
                    }
                    else {
                        // Check fahr tempe lower limit and below fahr upper tempe
                        if (useTempe >= 14) {
                            if (!aboveText.equals("") && useTempe > origTempe) {
                                tempValid = false;
                                showToast(getString(R.string.str_TempeLimitHint));
                            }
                        }
                        else {
                            tempValid = false;
                            showToast(getString(R.string.str_LiveFahrTempeLowerLimitHint) + "14℉");
                        }
                    }
                }
            }
            else {
                tempValid = false;
            }
        }
        catch (Exception e){
            tempValid = false;
        }
        return tempValid;
    }

    /**
     * Validates one edit. On failure it puts back the last accepted text with its unit and returns
     * false. On success it re-appends the unit and caches the digits for saving and unit
     * conversion.
     */
    boolean commitTempe(boolean above) {
        if( above ) {
            String aboveStr = "" + getAboveText();
            if( !checkTempeValue(aboveStr, true) ) {
                // Set origin tempe string
                if (thermType < 1) {
                    aboveEdit.setText(aboveTempeText + "℃");
                }
                else {
                    aboveEdit.setText(aboveTempeText + "℉");
                }
                return false;
            }
            if (thermType < 1) {
                aboveEdit.setText(aboveStr + "℃");
            }
            else {
                aboveEdit.setText(aboveStr + "℉");
            }
            aboveTempeText = aboveStr;
        }
        else {
            String belowStr = "" + getBelowText();
            if( !checkTempeValue(belowStr, false) ) {
                // Set origin tempe string
                if (thermType < 1) {
                    belowEdit.setText(belowTempeText + "℃");
                }
                else {
                    belowEdit.setText(belowTempeText + "℉");
                }
                return false;
            }
            if (thermType < 1) {
                belowEdit.setText(belowStr + "℃");
            }
            else {
                belowEdit.setText(belowStr + "℉");
            }
            belowTempeText = belowStr;
        }
        return true;
    }

    @Override
    public void onVisibilityChanged( boolean bKeyboradShow, int heightDiff ) {
        if( !bKeyboradShow ) {
            boolean diffTextIsAbove = aboveEdit.isFocused();
            commitTempe(diffTextIsAbove);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if( hasFocus == false ) {
            boolean isAboveEdit = v == aboveEdit;
            commitTempe(isAboveEdit);
        }
    }
}
