/*
 * Android screen that shows one camera's alarm settings, lets the user edit them, and sends them
 * back to the device. onCreate finds the CamDevice for the BeanCam passed in the intent. initViews
 * builds the widgets and asks the device for its alarm config, and refreshConfigView copies
 * camDevice.alarmSettings into the widgets and takes a snapshot of it. The Back key writes the
 * widget values into the live settings and compares them with that snapshot, asking before it
 * saves. Temperature limits are held as unit-less text in the current unit and converted to tenths
 * of a degree Celsius only when saved. The daily alarm window is stored on the device as a 96-slot
 * bit mask.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataAlarmConfig;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.EsnTimePickerDialog;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.FieldComparer;
import com.zenvonia.p2pComm.tools.KeyboardVisibilityListener;
import com.zenvonia.p2pComm.tools.Logger;
import com.zenvonia.p2pComm.tools.StyleableToast.StyleableToast;

import java.util.Calendar;

/**
 * Implements each listener itself; the view being handled is told apart by comparing the callback
 * argument with the fields below, so those fields must be assigned before any callback can fire.
 */
public class CamCfgAlarmActivity_HomeMinder extends Activity implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, EsnCheckBox.OnCheckChangeListener, KeyboardVisibilityListener.VisibilityCallback {

    private LinearLayout moveDetLayout = null;
    private LinearLayout alarmInputLayout = null;
    private LinearLayout voiceLayout = null;
    private FrameLayout tempeLayout = null;
    private LinearLayout tempeSettingsLayout = null;
    private LinearLayout pirLayout = null;
    private LinearLayout alm433mLayout = null;
    private LinearLayout gasLayout = null;
    private LinearLayout alarmOutLayout = null;
    private LinearLayout presetLayout = null;
    private LinearLayout recvAlmMsgLayout = null;
    private Spinner moveDetSpinner = null;
    private Spinner inputSpinner = null;
    private Spinner voiceSpinner = null;
    private Spinner presetSpinner = null;
    private Spinner intervalSpinner = null;
    private EsnCheckBox pirCheckBox;
    private EsnCheckBox alm433mCheckBox;
    private EsnCheckBox gasCheckBox;
    private EsnCheckBox alarmOutCheckBox;
    private EsnCheckBox warnToneCheckBox;
    private EsnCheckBox ftpCheckBox;
    private EsnCheckBox tempeCheckBox;
    private EsnCheckBox schCheckBox;
    private String intervalNames[] = null;
    private ArrayAdapter intervalAdapter;
    private EditText tempeAboveEdit= null;
    private EditText tempeBelowEdit= null;
    private String highTempText = "";
    private String lowTempText = "";
    private RadioGroup temperatureTypeGroup;
    private RadioButton celsiusButton, fahrenheitButton;
    private Button startTimingButton, endTimingButton;
    /**
     *   Celsius == 0   ;     Fahrenheit == 1
     */
    public int thermType = 0;
    /**
     * Grey translucent view laid over the temperature row while that alarm is off. It is created
     * on first use and then reused.
     */
    View overlayView = null;
    /**
     * Reports keyboard show and hide events to onVisibilityChanged, where a typed temperature is
     * checked.
     */
    KeyboardVisibilityListener keyboardListener = null;
    private BeanCam cam = null;
    private CamDevice camDevice = null;
    private P2PDataAlarmConfig alarmConfig = null;
    private FieldComparer alarmHelper;
    /**
     * configReady and alarmConfig are separate things: alarmConfig is the snapshot of the device
     * settings taken by refreshConfigView, and applyConfigChanges compares against it.
     */
    private boolean configReady = false;
    private ProgressDialog progressDialog = null;
    private EsnCheckBox recvAlmMsgCheckBox;
    /**
     * Stays false until the voice spinner's first selection callback, so the tip toast is not
     * shown for the selection made when the screen fills.
     */
    private boolean voiceSpinnerInited = false;
    private StyleableToast toast;
    /**
     * Start and end of the daily alarm window in 24-hour time. The pickers change these values,
     * and loadScheduleTimes rewrites them from the device mask.
     */
    private int startHour;
    private int endHour;
    private int startMinute;
    private int endMinute;
    /**
     * Set once the first decoded window has been copied into the orig* fields; applyConfigChanges
     * compares the current times against those copies.
     */
    private boolean originalsSaved;
    private int origStartHour;
    private int origStartMinute;
    private int origEndHour;
    private int origEndMinute;
    /**
     * Tells the shared OnTimeSetListener whether the open picker edits the start or the end.
     */
    private boolean pickingStart;
    /**
     * Spinner positions recorded when the snapshot is taken. These choices are compared separately
     * when deciding whether anything changed.
     */
    private int savedPresetPos;
    private int savedMoveDetPos;
    private int savedVoicePos;
    /**
     * Stays null unless the device supports temperature alarms; the therm_type preference is
     * written only when it is set.
     */
    private SharedPreferences prefs;
    /**
     * Static handle to the live screen; it is set at the end of onCreate and cleared in onDestroy.
     */
    static CamCfgAlarmActivity_HomeMinder instance = null;
    /**
     * Main-thread handler. Message 1 reloads the widgets from the device settings. Message 2
     * closes the progress dialog and the screen; showProgress posts it one second after a save.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshConfigView();
                    break;
                case 2:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
    private String[] levelNames;
    private String[] presetNames;
    private String[] inputAlmNames;
    private ArrayAdapter moveDetAdapter;
    private ArrayAdapter voiceAdapter;
    private ArrayAdapter inputAlmAdapter;
    private ArrayAdapter presetAdapter;
    /**
     * True when the decoded window is one usable block of slots (see loadScheduleTimes).
     * applySchedule refuses to write a mask while it is false.
     */
    protected boolean timingValid;
    private LinearLayout timingAlmLayout;
    private LinearLayout warnToneLayout;
    private LinearLayout ftpLayout;
    private LinearLayout highLowTempeLayout = null;
    private LinearLayout presetContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_alarm_homeminder);
        // The intent must carry the cam extra, or the next line throws. An ID of 0 skips the
        // lookup, so camDevice stays null and the widgets keep their defaults.
        cam = (BeanCam) getIntent().getSerializableExtra("cam");
        if(cam.getID() !=0 ){
            camDevice = CamManager.getInstance().findCamById(cam.getID());
        }


        // The order matters: positions 0 to 3 are high, normal, low and disabled, and the
        // level-to-position converters and getLevelFromSpinner rely on exactly this order.
        levelNames = new String[]{
                getString(R.string.str_level_high),
                getString(R.string.str_level_normal),
                getString(R.string.str_level_low),
                getString(R.string.str_level_disabled)};
        // Position is sent as the alarm input mode: 0 disabled, 1 normally open, 2 normally
        // closed.
        inputAlmNames = new String[]{
                getString(R.string.str_level_disabled),
                getString(R.string.str_normalopen),
                getString(R.string.str_normalclose)};
        // Position equals the preset number sent to the device, with 0 meaning no preset call.
        presetNames = new String[]{
                getString(R.string.str_level_disabled),
                "1", "2", "3",
                "4", "5", "6"
        };

        // Positions 0 to 4 stand for intervals of 30, 60, 120, 180 and 240, as mapped in
        // refreshConfigView and getIntervalFromSpinner.
        this.intervalNames = new String[]{
                getString(R.string.str_AlmInterv30Secs),
                getString(R.string.str_AlmInterv1Min),
                getString(R.string.str_AlmInterv2Mins),
                getString(R.string.str_AlmInterv3Mins),
                getString(R.string.str_AlmInterv4Mins),
        };
        // Created before initViews so it can already watch the layout when the temperature fields
        // are set up.
        keyboardListener = new KeyboardVisibilityListener(this);
        keyboardListener.setCallback(this);
        // Must follow the camDevice lookup and the name arrays, because initViews builds adapters
        // from the arrays and loads the device config.
        initViews();
        instance = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("HomeMinder","CfgAlarm...onStart()");
    }

    private Button okButton = null;
    private Button cancelButton = null;
    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    void initViews() {
        okButton = (Button) findViewById(R.id.btnOK);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // The move-detection spinner reuses the four levelNames, so its positions follow the same
        // high-to-disabled order as the voice spinner.
        moveDetSpinner = (Spinner) findViewById(R.id.selSSID);
        moveDetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, levelNames);
        moveDetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        moveDetSpinner.setAdapter(moveDetAdapter);
        moveDetSpinner.setOnItemSelectedListener(this);
        moveDetLayout = (LinearLayout) findViewById(R.id.layMoveDet);
        pirLayout = (LinearLayout) findViewById(R.id.layAlmPIRCfg);
        alm433mLayout = (LinearLayout) findViewById(R.id.layAlm433M);
        alarmInputLayout = (LinearLayout) findViewById(R.id.layAlmInput);
        voiceLayout = (LinearLayout) findViewById(R.id.layAlmVoice);
        highLowTempeLayout = (LinearLayout) findViewById(R.id.llHighLowTempeSetting);
        highLowTempeLayout.setOnClickListener(this);
        tempeSettingsLayout = (LinearLayout) findViewById(R.id.llTempeSettings);
        tempeLayout = (FrameLayout) findViewById(R.id.layAlmTempe);
        tempeLayout.setOnClickListener(this);
        alarmOutLayout = (LinearLayout) findViewById(R.id.layAlmOutIO);
        presetLayout = (LinearLayout) findViewById(R.id.layAlmPreset);
        // The preset row starts hidden. presetContainer below refers to the same layout.
        presetLayout.setVisibility(View.GONE);
        recvAlmMsgLayout = (LinearLayout) findViewById(R.id.layRecvAlmMsg);
        timingAlmLayout = (LinearLayout) findViewById(R.id.layTimingAlmShow);
        gasLayout = (LinearLayout) findViewById(R.id.layAlmGas);
        this.warnToneLayout = (LinearLayout) findViewById(R.id.layAlmWarnTone);
        ftpLayout = (LinearLayout) findViewById(R.id.layAlmFTP);
        this.presetContainer = (LinearLayout) findViewById(R.id.layAlmPreset);
        inputSpinner = (Spinner) findViewById(R.id.selInpAlm);
        inputAlmAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, inputAlmNames);
        inputAlmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inputSpinner.setAdapter(inputAlmAdapter);
        inputSpinner.setOnItemSelectedListener(this);
        voiceSpinner = (Spinner) findViewById(R.id.selAlmVoc);
        voiceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, levelNames);
        voiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        voiceSpinner.setAdapter(voiceAdapter);
        voiceSpinner.setOnItemSelectedListener(this);
        pirCheckBox = (EsnCheckBox) findViewById(R.id.chkAlmPIR);
        alm433mCheckBox = (EsnCheckBox) findViewById(R.id.chkAlm433M);
        gasCheckBox = (EsnCheckBox) findViewById(R.id.chkAlmGas);
        gasCheckBox = (EsnCheckBox) findViewById(R.id.chkAlmGas);
        alarmOutCheckBox = (EsnCheckBox) findViewById(R.id.chkAlmOut);
        warnToneCheckBox = (EsnCheckBox) findViewById(R.id.chkAlmWarnTone);
        ftpCheckBox = (EsnCheckBox) findViewById(R.id.chkAlmFTP);
        schCheckBox = (EsnCheckBox) findViewById(R.id.chkAlmSch);
        tempeCheckBox = (EsnCheckBox) findViewById(R.id.chkAlmTempe);
        // EsnCheckBox reports its changes through this listener field rather than a setter. The
        // schedule box gets its listener in refreshConfigView.
        tempeCheckBox.listener = this;
        temperatureTypeGroup = (RadioGroup) findViewById(R.id.rgTemperatureType);
        celsiusButton = (RadioButton) findViewById(R.id.rbCelsius);
        fahrenheitButton = (RadioButton) findViewById(R.id.rbFahrenheit);
        temperatureTypeGroup.setOnCheckedChangeListener(this);
        this.startTimingButton = (Button)findViewById(R.id.startTiming);
        this.endTimingButton = (Button)findViewById(R.id.endTiming);
        this.startTimingButton.setOnClickListener(this);
        this.endTimingButton.setOnClickListener(this);
        intervalSpinner = (Spinner) findViewById(R.id.selAlmInterv);
        intervalAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, intervalNames);
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalSpinner.setAdapter(intervalAdapter);
        intervalSpinner.setOnItemSelectedListener(this);
        presetSpinner = (Spinner) findViewById(R.id.selPreset);
        presetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, presetNames);
        presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presetSpinner.setAdapter(presetAdapter);
        presetSpinner.setOnItemSelectedListener(this);
        tempeAboveEdit= (EditText) findViewById(R.id.etTempeAbove);
        tempeBelowEdit= (EditText) findViewById(R.id.etTempeBelow);
        tempeAboveEdit.setOnFocusChangeListener(this);
        tempeBelowEdit.setOnFocusChangeListener(this);
        recvAlmMsgCheckBox = (EsnCheckBox)findViewById(R.id.chkRecvAlmMsg);
        // The FTP and warning-tone rows start hidden, so applyConfigChanges, which checks the FTP
        // row's visibility, leaves FTPAlarm alone while the row is hidden.
        this.ftpLayout.setVisibility(View.GONE);
        this.warnToneLayout.setVisibility(View.GONE);
        // With no device, every widget keeps the default it got above. refreshConfigView fills the
        // widgets from whatever alarmSettings holds after loadAlarmConfig returns, and handler
        // message 1 can fill them again later.
        if (camDevice != null) {
            camDevice.loadAlarmConfig();
            refreshConfigView();
            if (!camDevice.supportsFtp()) {
                this.ftpLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancel closes without sending anything. Tapping the limits area while the temperature alarm
     * is off only shows a hint.
     */
    public void onClick(View v) {
        if (v == okButton) {
            saveConfig();
        } else if (v == cancelButton) {
            this.finish();
        } else if(v == this.startTimingButton) {
            showTimePicker(true);
        } else if(v == this.endTimingButton) {
            showTimePicker(false);
        }else if(v == highLowTempeLayout){
            if(!tempeCheckBox.isChecked())
                showToast(getString(R.string.str_TempeShade_hint));
        }
    }

    /**
     * Opens a 24-hour picker set to the stored start or end time, not to the current clock.
     */
    private void showTimePicker(boolean isStart) {
        // 取得系统时间。
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int hour = isStart ? this.startHour : this.endHour;
        int minute = isStart ? this.startMinute : this.endMinute;
        // Kept in a field because the listener below reads it when the picker closes.
        this.pickingStart = isStart;
        EsnTimePickerDialog tpd = new EsnTimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        if(pickingStart) {
                            startHour = hourOfDay;
                            startMinute = minute;
                        } else {
                            endHour = hourOfDay;
                            endMinute = minute;
                        }
                        // applySchedule runs with the timingValid value left by the last decode.
                        // timingValid is forced true after the call, which also overrides the
                        // value loadScheduleTimes just computed.
                        applySchedule();
                        timingValid = true;
                    }
                }, hour, minute, true);
        tpd.show();
    }

    /**
     * Turns the start/end window into one 96-bit mask of 15-minute slots and writes it to all
     * seven day groups. It returns false and shows a hint when the window is empty or timingValid
     * is false, and in that case the mask is left unchanged.
     */
    protected boolean applySchedule() {
        boolean result = false;
        if (this.timingValid &&
                (this.startHour != this.endHour ||
                this.startMinute != this.endMinute)) {
            // The window is held as minutes since midnight, e.g. 22:00 is 1320 and 06:00 is 360.
            int start = this.startHour*60+this.startMinute;
            int end = this.endHour*60+this.endMinute;
            int[] data = new int[]{0,0,0};
            int time = 0;
            // Slot i starts at minute i*15, and it is set when that start falls inside [start,
            // end). For 22:00–06:00 the wrap branch sets slots 0–23 and 88–95, and slot 88 lands
            // in data[2] at bit 24.
            for(int i= 0; i<96; i++) {
                boolean set = false;
                if (start > end) { // start > end 说明是隔天的时间
                    if (time < end || time >= start) {
                        set = true;
                    }
                } else {
                    if (time < end && time >= start) {
                        set = true;
                    }
                }
                if (set) {
                    data[i/32] |= (1 << i%32);
                }
                time+=15;
            }
            // The same mask is copied into each of the seven per-day groups, so the window applies
            // every day.
            camDevice.alarmSettings.SchData0_0 = data[0];
            camDevice.alarmSettings.SchData0_1 = data[1];
            camDevice.alarmSettings.SchData0_2 = data[2];
            camDevice.alarmSettings.SchData1_0 = data[0];
            camDevice.alarmSettings.SchData1_1 = data[1];
            camDevice.alarmSettings.SchData1_2 = data[2];
            camDevice.alarmSettings.SchData2_0 = data[0];
            camDevice.alarmSettings.SchData2_1 = data[1];
            camDevice.alarmSettings.SchData2_2 = data[2];
            camDevice.alarmSettings.SchData3_0 = data[0];
            camDevice.alarmSettings.SchData3_1 = data[1];
            camDevice.alarmSettings.SchData3_2 = data[2];
            camDevice.alarmSettings.SchData4_0 = data[0];
            camDevice.alarmSettings.SchData4_1 = data[1];
            camDevice.alarmSettings.SchData4_2 = data[2];
            camDevice.alarmSettings.SchData5_0 = data[0];
            camDevice.alarmSettings.SchData5_1 = data[1];
            camDevice.alarmSettings.SchData5_2 = data[2];
            camDevice.alarmSettings.SchData6_0 = data[0];
            camDevice.alarmSettings.SchData6_1 = data[1];
            camDevice.alarmSettings.SchData6_2 = data[2];
            // The window is decoded back from the mask so the labels show the slot boundaries. For
            // example a start of 08:10 sets slot 33 first and is shown as 08:15.
            loadScheduleTimes();
            updateTimeLabels();
            result = true;
        } else {
            this.showToast(this.getString(R.string.str_AlmTimingSch));
        }
        return result;
    }

    /**
     * On the first call it also records the times it shows as the originals. refreshConfigView
     * calls it first, so the originals are the times decoded from the device.
     */
    private void updateTimeLabels() {
        this.startTimingButton.setText(String.format("%s %02d:%02d", this.getString(R.string.str_StartTime),this.startHour,this.startMinute));
        this.endTimingButton.setText(String.format("%s %02d:%02d", this.getString(R.string.str_EndTime),this.endHour,this.endMinute));
        if(this.originalsSaved == false) {
            this.origStartHour = this.startHour;
            this.origStartMinute = this.startMinute;
            this.origEndHour = this.endHour;
            this.origEndMinute = this.endMinute;
            this.originalsSaved = true;
        }
    }

    /**
     * Decodes only the day-0 mask into startHour/startMinute and endHour/endMinute. It walks slots
     * in order with a 1-based index, and each slot's time is (index-1)*15 minutes.
     */
    private void loadScheduleTimes() {
        boolean started = false;
        boolean havEnd = false;
        int[] week = new int[3];
        this.startHour = 0;
        this.startMinute = 0;
        this.endHour = 0;
        this.endMinute = 0;
        // Counts set/clear transitions. One block inside the day gives 2, a block wrapping past
        // midnight gives 3, a block running to the end gives 1, and two separate blocks give 4 or
        // more, which marks the window invalid.
        int jump = 0;
        int index = 0;
        boolean active = false;
        week[0] = camDevice.alarmSettings.SchData0_0;
        week[1] = camDevice.alarmSettings.SchData0_1;
        week[2] = camDevice.alarmSettings.SchData0_2;
        for(int i=0; i<3; i++) {
            for(int j=0; j<32; j++) {
                index++;
                if (0 != (week[i] & (1 << j))) {
                    if (!active) {
                        // A start is taken only where a block begins after slot 0. A block that
                        // starts at midnight keeps 00:00, so the wrapped block's later start wins:
                        // for slots 0–23 and 88–95 the start becomes 22:00 at index 89.
                        if (!started && index > 1) {
                            started = true;
                            int time = index * 15;
                            if(time > 0) time -= 15;
                            this.startHour = time / 60;
                            this.startMinute = time % 60;
                        }
                        active = true;
                        jump++;
                    }
                } else {
                    if(active) {
                        jump++;
                        // The end is the first clear slot after the first block. In the wrap
                        // example, index 25 gives 24*15 = 360, which is 06:00.
                        if(havEnd == false) {
                            havEnd = true;
                            int time = index * 15;
                            if(time > 0) time -= 15;
                            this.endHour = time / 60;
                            this.endMinute = time % 60;
                        }
                    }
                    active = false;
                }
            }
        }
        // When a block runs to the last slot and no end was seen, e.g. 20:00 to midnight or an
        // all-set mask, the end is shown as 23:59.
        if(this.endHour == 0 && this.endMinute == 0 ) {
            if(active && !havEnd) {
                this.endHour = 23;
                this.endMinute = 59;
            }
        }
        // An all-clear mask gives 0 transitions, so timingValid becomes false and applySchedule
        // will refuse writes until a pick sets timingValid again.
        this.timingValid = (jump > 0 && jump < 4);
    }

    /**
     * Device level 1–3 maps to position 0 (high), 4 to 1 (normal), 5–8 to 2 (low), and 0 or
     * anything out of range to 3 (disabled). getLevelFromSpinner(true) sends back 1, 4, 7 or 0,
     * which map to the same positions again.
     */
    int moveDetLevelToPosition(int level) {
        return ((level < 1 || level > 8) ? 4 : (level >= 4 ? (level == 4 ? 2 : 3) : 1)) - 1;
    }

    /**
     * Voice level 0–2 maps to position 0, 3 to 1, 4–6 to 2, and negative or 7 and above to 3
     * (disabled). The reverse mapping sends 0, 3, 6 or 7, so a saved value reloads to the same
     * position.
     */
    int voiceLevelToPosition(int s) {
        return ((s < 0 || s >= 7) ? 4 : (s < 3 ? 1 : (s == 3 ? 2 : 3))) - 1;
    }

    /**
     * Converts the selected position back to a device level, for move detection when ml is true
     * and for voice otherwise.
     */
    int getLevelFromSpinner(boolean ml) {
        int level = 1;
        if (ml) {
            int n = this.moveDetSpinner.getSelectedItemPosition() + 1;
            level = (n == 2 ? 4 : (n == 3 ? 7 : (n == 4 ? 0 : 1)));
        } else {
            int n = this.voiceSpinner.getSelectedItemPosition();
            level = (n == 1 ? 3 : (n == 2 ? 6 : (n == 3 ? 7 : 0)));
        }
        return level;
    }

    /**
     * Must run on the main thread because it touches views. Each call re-takes the snapshot, so
     * edits already written into alarmSettings become the new baseline.
     */
    public void refreshConfigView() {
        if (camDevice != null) {
            moveDetSpinner.setSelection(moveDetLevelToPosition(camDevice.alarmSettings.MoveDetLevel));
            int position = 0;
            // Intervals below 30 are raised to 30 in the live settings before the snapshot, so the
            // snapshot holds 30 too. Values outside the five choices, e.g. 90, fall back to
            // position 0.
            if (camDevice.alarmSettings.AlarmInterval < 30) {
                camDevice.alarmSettings.AlarmInterval = 30;
            }
            switch(camDevice.alarmSettings.AlarmInterval) {
                case   30:
                    position = 0;
                    break;
                case   60:
                    position = 1;
                    break;
                case   120:
                    position = 2;
                    break;
                case   180:
                    position = 3;
                    break;
                case  240:
                    position = 4;
                    break;
            }
            this.intervalSpinner.setSelection(position);
            if (!camDevice.alarmSettings.isSupportTempAlm()) {
                tempeLayout.setVisibility(View.GONE);
                tempeSettingsLayout.setVisibility(View.GONE);
            }  else {
                tempeLayout.setVisibility(View.VISIBLE);
                tempeSettingsLayout.setVisibility(View.VISIBLE);
                // The preferences are loaded only when the device supports temperature alarms, and
                // initTempeView reads the saved unit from them.
                prefs = getSharedPreferences("CAM_CTRL",Context.MODE_PRIVATE);
                initTempeView();
            }
            if (camDevice.alarmSettings.isSupportPIR()) {
                pirLayout.setVisibility(View.VISIBLE);
                pirCheckBox.setChecked(camDevice.alarmSettings.PIRAlmLevel > 0);
            } else {
                pirLayout.setVisibility(View.GONE);
                pirCheckBox.setChecked(false);
            }
            if (camDevice.alarmSettings.isSupport433M()) {
                alm433mLayout.setVisibility(View.VISIBLE);
                alm433mCheckBox.setChecked(camDevice.alarmSettings.is433MAlmOpened());
            } else {
                alm433mLayout.setVisibility(View.GONE);
                alm433mCheckBox.setChecked(false);
            }
            if (camDevice.alarmSettings.isSupportGas()) {
                gasLayout.setVisibility(View.VISIBLE);
                gasCheckBox.setChecked(camDevice.alarmSettings.isGasAlmOpened());
            } else {
                gasLayout.setVisibility(View.GONE);
                gasCheckBox.setChecked(false);
            }
            if (camDevice.alarmSettings.isSupportIO()) {
                alarmInputLayout.setVisibility(View.VISIBLE);
                alarmOutLayout.setVisibility(View.VISIBLE);
                alarmOutCheckBox.setChecked(camDevice.alarmSettings.isAlarmOutChecked());
                inputSpinner.setSelection(camDevice.alarmSettings.GetAlarmIOInputSet());
            } else {
                alarmInputLayout.setVisibility(View.GONE);
                alarmOutLayout.setVisibility(View.GONE);
                alarmOutCheckBox.setChecked(false);
                inputSpinner.setSelection(0);
            }
            Log.i("HomeMinder","UpdateAlarmConfigShow...Voice det:"+camDevice.alarmSettings.GetVoiceAlarmDetLevel());
            if (camDevice.alarmSettings.isSupportVOICE()) {
                voiceLayout.setVisibility(View.VISIBLE);
                voiceSpinner.setSelection(voiceLevelToPosition(camDevice.alarmSettings.GetVoiceAlarmDetLevel()));
            } else {
                voiceLayout.setVisibility(View.GONE);
                // An unsupported voice alarm is shown as disabled, and that position saves as
                // level 7.
                voiceSpinner.setSelection(levelNames.length - 1);
            }
            warnToneCheckBox.setChecked(camDevice.alarmSettings.isWarnToneChecked());
            ftpCheckBox.setChecked(camDevice.alarmSettings.FTPAlarm > 0);
            presetSpinner.setSelection(camDevice.alarmSettings.GetAlarmPTZPresetCall());
            recvAlmMsgCheckBox.setChecked(camDevice.getCamBean().isDeviceEnablePush());
            schCheckBox.listener = this;
            schCheckBox.setChecked(camDevice.alarmSettings.AlarmSCH > 0);

            // Devices for which isMenuOnlyDevice is true hide these rows even when the checks
            // above showed them.
            if (camDevice.isMenuOnlyDevice()) {
                moveDetLayout.setVisibility(View.GONE);
                alarmInputLayout.setVisibility(View.GONE);
                voiceLayout.setVisibility(View.GONE);
                alarmOutLayout.setVisibility(View.GONE);
                presetLayout.setVisibility(View.GONE);
                recvAlmMsgLayout.setVisibility(View.GONE);
            }
            if (alarmConfig == null) {
                alarmConfig = new P2PDataAlarmConfig();
            }
            if (alarmHelper == null) {
                alarmHelper = new FieldComparer();
            }
            // The spinner positions are recorded only when copyFields reports success. The
            // snapshot object and comparer are created once and reused on later refreshes.
            if (alarmHelper.copyFields(camDevice.alarmSettings, alarmConfig)) {
                this.savedPresetPos = this.presetSpinner.getSelectedItemPosition();
                this.savedMoveDetPos = this.moveDetSpinner.getSelectedItemPosition();
                this.savedVoicePos = this.voiceSpinner.getSelectedItemPosition();
            }
            // The decode must come before the labels, so the first label update records the
            // device's times as the originals.
            this.loadScheduleTimes();
            this.updateTimeLabels();
            this.updateTimingVisibility();
        }
    }

    private void enableTempInputs() {
        enableGroup(temperatureTypeGroup);
        tempeAboveEdit.setEnabled(true);
        tempeBelowEdit.setEnabled(true);
    }

    /**
     * Clears the stored limit texts, so turning the alarm back on reloads them through
     * updateTempeTexts, and saveConfig sends 0 and 0 while the box is off.
     */
    private void disableTempInputs() {
        disableGroup(temperatureTypeGroup);
        tempeAboveEdit.setEnabled(false);
        tempeBelowEdit.setEnabled(false);
        highTempText = "";
        lowTempText = "";
    }

    /**
     * Checking a radio button can fire onCheckedChanged and convert the stored texts.
     * updateTempeTexts runs last and overwrites them from the device values in the chosen unit.
     */
    private void initTempeView() {
        if(camDevice != null) {
            thermType = prefs.getInt("therm_type",0);
            if (thermType == 0)
                celsiusButton.setChecked(true);
            else
                fahrenheitButton.setChecked(true);
            // Low and high both 0 means the temperature alarm is off on the device.
            if(camDevice.alarmSettings.TampRngLow == 0 && camDevice.alarmSettings.TampRngHi == 0) {
                setTempeOverlay(tempeLayout,true);
                tempeCheckBox.setChecked(false);
                disableTempInputs();
            }
            else {
                setTempeOverlay(tempeLayout, false);
                tempeCheckBox.setChecked(true);
                enableTempInputs();
            }
            updateTempeTexts();
        }
    }

    /**
     * The overlay is removed before it is added, because a view that already has a parent cannot
     * be added again.
     */
    private void setTempeOverlay(FrameLayout layout, boolean show) {
        if(show) {
            layout.removeView(overlayView);
            if(overlayView == null) {
                overlayView = new View(this);
                overlayView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                overlayView.setBackgroundColor(Color.parseColor("#44797979"));
            }
            layout.addView(overlayView);
        }
        else {
            layout.removeView(overlayView);
        }
    }

    private void updateTimingVisibility() {
        if(this.schCheckBox.isChecked())
            this.timingAlmLayout.setVisibility(View.VISIBLE);
        else
            this.timingAlmLayout.setVisibility(View.GONE);
    }

    void showToast(String text) {
        Toast toast = Toast.makeText(getApplicationContext(),
                text, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Temperatures go to the device in tenths of a degree Celsius. Example: 30°C is sent as 300.
     * 86°F is first turned into 30°C and also sent as 300. An unchecked box sends 0 and 0, which
     * turns the temperature alarm off; a failed check stops the save.
     */
    boolean saveConfig() {
        // With no device the method only returns false.
        boolean result = false;
        if(camDevice == null) {
        } else {
            // The push flag is stored in the local camera database and handed to the device only
            // when the checkbox differs from the stored value.
            if (camDevice.getCamBean().isDeviceEnablePush() != this.recvAlmMsgCheckBox.isChecked()) {
                this.camDevice.getCamBean().SetDevicePushEnabled(this.recvAlmMsgCheckBox.isChecked());
                DBCamStore.getInstance().saveCamera(camDevice.getCamBean());
                this.camDevice.setPushEnabled(this.camDevice.getCamBean().isDeviceEnablePush());
            }
            // The unit is sent and stored before the limits are checked, so it is kept even when
            // the check below stops the save.
            this.camDevice.setThermType(thermType);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("therm_type",thermType);
                editor.commit();
            }
            int min,max;
            min = max = 0;
            if (tempeCheckBox.isChecked()) {
                // The stored texts are checked, not the raw fields. Each check also compares
                // against the other field's current text.
                if (validateTemp(highTempText,true) && validateTemp(lowTempText,false)) {
                    if (thermType < 1) {
                        max = Math.round(Integer.parseInt(highTempText) * 10);
                        min = Math.round(Integer.parseInt(lowTempText) * 10);
                    }
                    else {
                        // convertTemp with type 0 turns Fahrenheit into whole degrees Celsius
                        // before scaling, e.g. 100°F becomes 37.78, then 38, then 380.
                        max = Math.round(convertTemp(0, highTempText) * 10);
                        min = Math.round(convertTemp(0, lowTempText) * 10);
                    }
                }
                else {
                    return false;
                }
            }
            int moveDetLevel = getLevelFromSpinner(true);
            int voiceLevel = getLevelFromSpinner(false);
            int alarmInterval = getIntervalFromSpinner();
            // PIR is sent as 120 when on and 0 when off, the same encoding applyConfigChanges
            // writes into the settings.
            result = this.camDevice.saveAlarmConfig(
                    moveDetLevel,
                    alarmInterval,
                    (byte) (pirCheckBox.isChecked() ? 120 : 0),
                    inputSpinner.getSelectedItemPosition(),
                    alarmOutCheckBox.isChecked(),
                    voiceLevel,
                    warnToneCheckBox.isChecked(),
                    false,
                    ftpCheckBox.isChecked(),
                    presetSpinner.getSelectedItemPosition(),
                    true,
                    alm433mCheckBox.isChecked(),
                    gasCheckBox.isChecked(),
                    schCheckBox.isChecked(),
                    min,max
            );
            // The screen closes only through the progress path. When saveAlarmConfig fails, or
            // when the device is offline and showProgress does nothing, the screen stays open.
            if (result) {
                showProgress(getString(R.string.str_cfgalm_saving));
            }
        }
        return result;
    }

    /**
     * Position 0, no selection (-1), and the unused index 5 all give 30.
     */
    private int getIntervalFromSpinner() {
        int interval = 30;
        int index = intervalSpinner.getSelectedItemPosition();
        if( index>=0 && index <=5 ) {
            switch(index) {
                case   1: interval = 60; break;
                case   2: interval = 120; break;
                case   3: interval = 180; break;
                case   4: interval = 240; break;
                case   0:
                default:interval = 30;break;
            }
        }
        return interval;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Key code 4 is the Back key. It is consumed here so the screen closes only through
        // applyConfigChanges or the save dialog.
        if (keyCode == 4) {
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("therm_type",thermType);
                editor.commit();
            }
            applyConfigChanges();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Writes the widget values straight into the live camDevice.alarmSettings and then compares
     * them with the snapshot. That is why Reject in the save dialog has to copy the snapshot back.
     */
    private void applyConfigChanges() {
        boolean timeChanged = false;
        if (camDevice == null) {
            finish();
            return;
        }
        if (alarmHelper == null) {
            alarmHelper = new FieldComparer();
        }
        camDevice.alarmSettings.MoveDetLevel = this.getLevelFromSpinner(true);
        camDevice.alarmSettings.SetVoicelevelValue(warnToneCheckBox.isChecked(),this.getLevelFromSpinner(false));
        camDevice.alarmSettings.PIRAlmLevel = (byte) (this.pirCheckBox.isChecked() ? 120 : 0);
        camDevice.alarmSettings.AlarmInterval = this.getIntervalFromSpinner();
        // FTP and schedule flags are written only when their controls are visible, so a hidden row
        // keeps the device value.
        if (this.ftpLayout.getVisibility() == View.VISIBLE) {
            camDevice.alarmSettings.FTPAlarm = this.ftpCheckBox.isChecked() ? 1 : 0;
        }
        if (this.schCheckBox.getVisibility() == View.VISIBLE) {
            camDevice.alarmSettings.AlarmSCH = this.schCheckBox.isChecked() ? 1 : 0;
        }

        // A changed window counts only after the originals exist. Picking the same times again
        // counts as unchanged.
        if (this.originalsSaved == true) {
            if (origStartHour != startHour ||
                    origStartMinute != startMinute ||
                    origEndHour != endHour ||
                    origEndMinute != endMinute) {
                timeChanged = true;
            }
        }

        camDevice.alarmSettings.setAlarmIOSet(inputSpinner.getSelectedItemPosition(), alarmOutCheckBox.isChecked());
        camDevice.alarmSettings.Set433MAlmOpened(alm433mCheckBox.isChecked());
        camDevice.alarmSettings.SetGasAlmOpened(gasCheckBox.isChecked());
        // leave directly only when nothing was changed, otherwise ask whether to save
        if (alarmHelper.fieldsEqual(alarmConfig, camDevice.alarmSettings)
                && camDevice.getCamBean().isDeviceEnablePush() == recvAlmMsgCheckBox.isChecked()
                && !timeChanged
                && !tempeChanged()
                && savedPresetPos == presetSpinner.getSelectedItemPosition()
                && savedMoveDetPos == moveDetSpinner.getSelectedItemPosition()
                && savedVoicePos == voiceSpinner.getSelectedItemPosition()) {
            finish();
        } else {
            showSaveDialog();
            // The screen is dimmed while the save dialog is open. Save restores full opacity, and
            // Reject closes the screen.
            setWindowAlpha(0.6f);
        }
    }

    /**
     * Reports whether the temperature controls differ from the device. Turning the alarm on or off
     * counts as a change, and otherwise the device limits are rendered the way updateTempeTexts
     * does and compared as text.
     */
    private boolean tempeChanged() {
        if (!camDevice.alarmSettings.isSupportTempAlm()) {
            return false;
        }
        boolean wasOn = !(camDevice.alarmSettings.TampRngLow == 0 && camDevice.alarmSettings.TampRngHi == 0);
        if (tempeCheckBox.isChecked() != wasOn) {
            return true;
        }
        if (!wasOn) {
            return false;
        }
        String high, low;
        if (thermType < 1) {
            // Tenths are cut toward zero, e.g. 305 becomes 30 in Celsius. In Fahrenheit 30.5°C
            // becomes 86.9 and is shown as 87.
            high = ((int)(camDevice.alarmSettings.TampRngHi*0.1)) + "";
            low = ((int)(camDevice.alarmSettings.TampRngLow*0.1)) + "";
        } else {
            high = Math.round(this.celsiusToFahrenheit((float) (camDevice.alarmSettings.TampRngHi*0.1))) + "";
            low = Math.round(this.celsiusToFahrenheit((float) (camDevice.alarmSettings.TampRngLow*0.1))) + "";
        }
        return !high.equals(highTempText) || !low.equals(lowTempText);
    }

    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.alpha = alpha;
        getWindow().setAttributes(wl);
    }

    private void showSaveDialog() {
        // Translucent full-screen dialog. It cannot be cancelled, so the user must choose Reject
        // or Save.
        final Dialog dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lay_alertdialog_green);
        dialog.setCancelable(false);
        Button btnReject = (Button) (dialog.findViewById(R.id.btnReject));
        Button btnSave = (Button) (dialog.findViewById(R.id.btnSave));
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Copies the snapshot back over the live settings that applyConfigChanges
                // overwrote, then closes without sending.
                alarmHelper.copyFields(alarmConfig, camDevice.alarmSettings);
                finish();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Save goes through the same path as the OK button. If validation fails the dialog
                // is gone and the screen stays open at full opacity.
                CamCfgAlarmActivity_HomeMinder.this.onClick(okButton);
                setWindowAlpha(1.0f);
            }
        });
        dialog.show();
        // The width can only be set after show(): 60% of the display in landscape and 80% in
        // portrait.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        if (getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
            lp.width = (int)(getWindowManager().getDefaultDisplay().getWidth() * 0.6);
        }else{
            lp.width = (int)(getWindowManager().getDefaultDisplay().getWidth() * 0.8);
        }
        dialog.getWindow().setAttributes(lp);
    }

    private void showProgress(String str) {
        // Only one progress dialog at a time, and only for an online device. The close message is
        // posted one second ahead and closes the screen whether or not the device has answered.
        if (this.progressDialog == null && this.camDevice != null && this.camDevice.isOnline()) {
            Message msg2 = Message.obtain();
            msg2.what = 2;
            handler.sendMessageDelayed(msg2, 1000);
            progressDialog = ProgressDialog.show(this, "", str, true, true, cancelListener);
        }
    }

    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        // Cancelling only dismisses the dialog. The field keeps its reference, and the pending
        // message 2 still closes the screen.
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    };

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // After the first selection, picking any voice level other than disabled (positions 0–2)
        // shows the tip.
        if(parent == voiceSpinner) {
            if(this.voiceSpinnerInited &&
                    this.voiceSpinner.getSelectedItemPosition() >= 0 &&
                    this.voiceSpinner.getSelectedItemPosition() < 3) {
                this.toast = new StyleableToast.Builder(this)
                        .length(Toast.LENGTH_LONG)
                        .text(getString(R.string.str_VoiceAlmTip))
                        .textColor(Color.WHITE)
                        .backgroundColor(Color.parseColor("#00A2EA"))
                        .build();
                if(this.toast != null){
                    this.toast.show();
                    this.toast = null;
                }
            }
            this.voiceSpinnerInited = true;
        } else if(parent == intervalSpinner) {

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Checking the schedule box sets AlarmSCH to 1 in the live settings at once. Unchecking only
     * hides the time row, and AlarmSCH is cleared later by applyConfigChanges or by the values
     * saveConfig sends. This handler always returns false.
     */
    @Override
    public boolean onCheckChanged(EsnCheckBox cb) {
        boolean ret = false;
        if(schCheckBox == cb) {
            if (cb.isChecked()) {
                this.camDevice.alarmSettings.AlarmSCH = 1;
                timingAlmLayout.setVisibility(View.VISIBLE);
            } else {
                timingAlmLayout.setVisibility(View.GONE);
            }
            ret = false;
        } else if(tempeCheckBox == cb) {
            // Turning the alarm back on reloads the limits from the device, or from the defaults
            // when the device has none.
            if(tempeCheckBox.isChecked()){
                setTempeOverlay(tempeLayout,false);
                enableTempInputs();
                updateTempeTexts();
            }
            else{
                setTempeOverlay(tempeLayout,true);
                disableTempInputs();
            }
        }
        return ret;
    }

    /**
     * Fills the stored texts and the fields in the current unit. The stored texts never include
     * the unit sign.
     */
    private void updateTempeTexts() {
        // With no limits on the device, the defaults are the widest values validateTemp accepts:
        // 100 and -50 in Celsius, 212 and -58 in Fahrenheit.
        if(camDevice.alarmSettings.TampRngLow == 0 && camDevice.alarmSettings.TampRngHi == 0) {
            if(thermType < 1) {
                highTempText = "100";
                lowTempText = "-50";
                tempeAboveEdit.setText(highTempText + "\u2103");
                tempeBelowEdit.setText(lowTempText + "\u2103");
            } else {
                highTempText = "212";
                lowTempText = "-58";
                tempeAboveEdit.setText(highTempText + "\u2109");
                tempeBelowEdit.setText(lowTempText + "\u2109");
            }
        } else {
            if(thermType<1) {
                // The device stores tenths of a degree Celsius. The cast cuts toward zero, so -55
                // is shown as -5.
                highTempText = ((int)(camDevice.alarmSettings.TampRngHi*0.1)) + "";
                lowTempText = ((int)(camDevice.alarmSettings.TampRngLow*0.1)) + "";
                tempeAboveEdit.setText(highTempText + "\u2103");
                tempeBelowEdit.setText(lowTempText + "\u2103");
            } else {
                highTempText = Math.round(this.celsiusToFahrenheit((float) (camDevice.alarmSettings.TampRngHi*0.1))) + "";
                lowTempText = Math.round(this.celsiusToFahrenheit((float) (camDevice.alarmSettings.TampRngLow*0.1))) + "";
                tempeAboveEdit.setText(Math.round(this.celsiusToFahrenheit((float) (camDevice.alarmSettings.TampRngHi*0.1))) + "\u2109");
                tempeBelowEdit.setText(Math.round(this.celsiusToFahrenheit((float) (camDevice.alarmSettings.TampRngLow*0.1))) + "\u2109");
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(R.id.rbCelsius == checkedId) {
            thermType = 0;
        } else if(R.id.rbFahrenheit == checkedId) {
            thermType = 1;
        }
        //修改UI显示， 进行单位转换
        if(!highTempText.equals("")) {
            // thermType is already the new unit here, so convertTemp converts into it. An empty
            // stored text, as when the alarm is off, just clears the field.
            int pro = this.convertTemp(thermType, highTempText);
            highTempText = pro + "";
            if(thermType < 1) {
                tempeAboveEdit.setText( pro + "\u2103");
            } else {
                tempeAboveEdit.setText( pro + "\u2109");
            }
        } else
            tempeAboveEdit.setText("");
        if(!lowTempText.equals("")) {
            int pro = this.convertTemp(thermType, lowTempText);
            lowTempText = pro + "";
            if(thermType < 1) {
                tempeBelowEdit.setText( pro + "\u2103");
            } else {
                tempeBelowEdit.setText( pro + "\u2109");
            }
        } else
            tempeBelowEdit.setText("");
    }

    /**
     * An inType below 1 converts Fahrenheit to Celsius, and anything else converts Celsius to
     * Fahrenheit; the result is rounded to a whole degree. Text that is not a whole number throws
     * NumberFormatException.
     */
    private int convertTemp(int inType, String text) {
        int cv = 0;
        int vlu = Integer.parseInt(text);
        if(inType < 1) {
            cv = Math.round(this.fahrenheitToCelsius((float)vlu));
        } else {
            cv = Math.round(this.celsiusToFahrenheit((float)vlu));
        }
        return cv;
    }

    /**
     * Float arithmetic, e.g. 37 becomes 98.6.
     */
    public float celsiusToFahrenheit(float temp) {
        return 9*temp/5 + 32;
    }

    public float fahrenheitToCelsius(float temp) {
        return (temp-32)*5/9;
    }

    /**
     * Only the children are disabled; the group itself keeps its enabled state.
     */
    public void disableGroup(RadioGroup rg) {
        for (int i = 0; i < rg.getChildCount(); i++) {
            rg.getChildAt(i).setEnabled(false);
        }
    }

    public void enableGroup(RadioGroup rg) {
        for (int i = 0; i < rg.getChildCount(); i++){
            rg.getChildAt(i).setEnabled(true);
        }
    }

    /**
     * Strips the Celsius or Fahrenheit sign so the number can be parsed.
     */
    private String getAboveText() {
        String vlu = tempeAboveEdit.getText().toString();
        if(vlu.contains("\u2103"))
            vlu = vlu.replace("\u2103","");
        if(vlu.contains("\u2109"))
            vlu = vlu.replace("\u2109","");
        return vlu;
    }

    private String getBelowText() {
        String vlu= tempeBelowEdit.getText().toString();
        if(vlu.contains("\u2103"))
            vlu = vlu.replace("\u2103","");
        if(vlu.contains("\u2109"))
            vlu = vlu.replace("\u2109","");
        return vlu;
    }

    /**
     * Returns false for empty text, text that is not a whole number, or a value out of range, and
     * shows a toast only for range failures. Above must be at most 100°C or 212°F and not below
     * the other field; below must be at least -50°C or -58°F and not above the other field.
     */
    private boolean validateTemp(String vlu,boolean above) {
        boolean isValidTemp = true;
        boolean isEmpty = vlu.equals("") ? true : false;
        try {
            if (!isEmpty) {
                int newVlu = Integer.parseInt(vlu);
                Logger.logInfo("CfgAlarm","vlu:"+newVlu);
                if(above) {
                    // The other limit is read from its field rather than its stored text, e.g.
                    // above "30" against a field showing "-5℃" passes as 30 ≥ -5. If that field
                    // holds non-numeric text, parsing throws and the value is rejected.
                    String belowVlu = getBelowText();
                    int belowInt = 0;
                    if(!belowVlu.equals(""))
                        belowInt = Integer.parseInt(belowVlu);

                    if(thermType < 1) {
                        if (newVlu <= 100) {
                            if (!belowVlu.equals("")) {
                                if (newVlu < belowInt) {
                                    isValidTemp = false;
                                    showToast(getString(R.string.str_TempeLimitHint));
                                }
                            }
                        } else {
                            isValidTemp = false;
                            showToast(getString(R.string.str_LiveCeilpeAboveLimitHint) + "\u2103");
                        }
                    } else {
                        if (newVlu <= 212) {
                            if (!belowVlu.equals("")) {
                                if (newVlu < belowInt) {
                                    isValidTemp = false;
                                    showToast(getString(R.string.str_TempeLimitHint));
                                }
                            }
                        } else {
                            isValidTemp = false;
                            showToast(getString(R.string.str_LiveFahrTempeAboveLimitHint) + "\u2109");
                        }
                    }

                } else {
                    String aboveVlu = getAboveText();
                    int aboveInt = 0;
                    if(!aboveVlu.equals(""))
                        aboveInt = Integer.parseInt(aboveVlu);

                    if(thermType < 1) {
                        if (newVlu >= -50) {
                            if (!aboveVlu.equals("")) {
                                if (newVlu > aboveInt) {
                                    isValidTemp = false;
                                    showToast(getString(R.string.str_TempeLimitHint));
                                }
                            }
                        } else {
                            isValidTemp = false;
                            showToast(getString(R.string.str_LiveCeilTempeLowerLimitHint) + "\u2103");
                        }
                    } else {
                        if (newVlu >= -58) {
                            if (!aboveVlu.equals("")) {
                                if (newVlu > aboveInt) {
                                    isValidTemp = false;
                                    showToast(getString(R.string.str_TempeLimitHint));
                                }
                            }
                        } else {
                            isValidTemp = false;
                            showToast(getString(R.string.str_LiveFahrTempeLowerLimitHint) + "\u2109");
                        }
                    }
                }
            }
            else
                isValidTemp = false;
        }catch (Exception e){
            isValidTemp = false;
        }
        return isValidTemp;
    }

    //实现键盘隐藏的接口回调
    @Override
    public void onVisibilityChanged(boolean visible, int height) {

        // When the keyboard closes, the focused above field or otherwise the below field is
        // checked. A valid value becomes the stored text, and an invalid one is replaced by the
        // last stored text.
        if(!visible) {
            //当键盘收起后，判断数值是否符合要求
            if(tempeAboveEdit.isFocused()) {
                String vlu= "" + getAboveText();
                boolean isValid = validateTemp(vlu,true);
                if(isValid) {
                    tempeAboveEdit.setText(thermType < 1 ? vlu + "\u2103" : vlu + "\u2109");
                    highTempText = vlu;
                } else {
                    tempeAboveEdit.setText(thermType < 1 ? highTempText + "\u2103" : highTempText + "\u2109");
                }
            }
            else {
                String vlu= "" + getBelowText();
                boolean isValid = validateTemp(vlu,false);
                if(isValid) {
                    tempeBelowEdit.setText(thermType < 1 ? vlu + "\u2103" : vlu + "\u2109");
                    lowTempText = vlu;
                } else {
                    tempeBelowEdit.setText(thermType < 1 ? lowTempText + "\u2103" : lowTempText + "\u2109");
                }
            }
        }
    }

    //视图失去焦点
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On losing focus the field is redrawn from the stored text, dropping any typing that
        // onVisibilityChanged did not accept. Only the two temperature fields use this listener,
        // so the else branch is the below field.
        if(!hasFocus) {
            if(v == tempeAboveEdit) {
                if(!highTempText.equals("")) {
                    tempeAboveEdit.setText(thermType < 1 ? highTempText + "\u2103" : highTempText + "\u2109");
                } else {
                    tempeAboveEdit.setText("");
                }
            } else {
                if(!lowTempText.equals("")) {
                    tempeBelowEdit.setText(thermType < 1 ? lowTempText + "\u2103" : lowTempText + "\u2109");
                } else {
                    tempeBelowEdit.setText("");
                }
            }
        }
    }
}
