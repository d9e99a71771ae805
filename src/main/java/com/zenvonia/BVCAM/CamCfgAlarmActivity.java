/*
 * Lets the user view and edit a camera's alarm settings. onCreate finds the P2PCamDevice for the
 * BeanCam passed in the "cam" extra and builds the spinner labels. initViews then binds the
 * widgets, asks the device for its alarm config and fills the widgets through refreshUi;
 * onDeviceUpdate reposts later updates to the handler so refreshUi runs again. The schedule lives
 * in camDevice.alarmConfig as 96 quarter-hour bits: computeSchedule reads one start/end window out
 * of them and saveSchedule writes a window back. OK runs saveSettings, which checks the interval
 * and passes every widget state to saveAlarmConfig, and the screen closes only when that succeeds.
 */
package com.zenvonia.BVCAM;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenvonia.p2pComm.AppConfig;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.EsnCheckBoxListener;
import com.zenvonia.p2pComm.P2PCamDevice;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.CamDatabase;
import com.zenvonia.p2pComm.tools.TimePickDialog;

import java.util.Calendar;

public class CamCfgAlarmActivity extends Activity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, EsnCheckBoxListener {
    /**
     * Set at the end of onCreate and cleared in onDestroy, so it is non-null only while this
     * screen exists.
     */
    static CamCfgAlarmActivity instance = null;

    private Button okButton = null;
    private Button cancelButton = null;
    private LinearLayout moveDetLayout = null;
    private LinearLayout inputLayout = null;
    private LinearLayout voiceLayout = null;
    private LinearLayout pirLayout = null;
    private LinearLayout rf433Layout = null;
    private LinearLayout gasLayout = null;
    private LinearLayout outIoLayout = null;
    private LinearLayout presetLayout = null;
    private LinearLayout osdLayout = null;
    private LinearLayout timingShowLayout = null;
    private LinearLayout recvMsgLayout = null;

    private Spinner ssidSpinner = null;
    private ArrayAdapter levelAdapter;
    private String []levelNames;
    private Spinner inputSpinner = null;    //On-Off select
    private ArrayAdapter inputAlarmAdapter;
    private String []inputAlarmOptions;
    private Spinner presetSpinner = null;   //预置位
    private ArrayAdapter presetAdapter;
    private String []presetNames;

    private EditText intervalEdit = null;
    private Spinner vocSpinner = null;
    private ArrayAdapter vocLevelAdapter;
    private EsnCheckBox pirCheckBox = null;
    private EsnCheckBox rf433CheckBox = null;
    private EsnCheckBox gasCheckBox = null;
    private EsnCheckBox alarmOutCheckBox = null;
    private EsnCheckBox warnToneCheckBox = null;
    private EsnCheckBox emailCheckBox = null;
    private EsnCheckBox ftpCheckBox = null;
    private EsnCheckBox osdCheckBox = null;
    private EsnCheckBox scheduleCheckBox = null;
    private EsnCheckBox recvMsgCheckBox = null;

    private BeanCam camBean = null;
    private P2PCamDevice camDevice = null;

    private LinearLayout ftpLayout = null;
    private LinearLayout emailLayout = null;
    private Button startTimingButton = null;
    private Button endTimingButton = null;
    /**
     * Set by computeSchedule: true when the day-0 bitmask holds between one and three on/off
     * transitions.
     */
    protected boolean scheduleEnabled;
    /**
     * The schedule window in 24-hour time. computeSchedule loads it and the time picker changes
     * it; all four are 0 when no window is found.
     */
    int startHour;
    int endHour;
    int startMinute;
    int endMinute;

    /**
     * Created while the activity is constructed, so refreshUi runs on the main thread whichever
     * thread calls onDeviceUpdate. The message code is not checked.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            refreshUi();
        }
    };

    public static CamCfgAlarmActivity getInstance() {
        return instance;
    }

    /**
     * Opens the picker at the stored start or end time. The chosen value goes into that pair, and
     * saveSchedule then re-encodes it and normalizes it.
     */
    private void showTimePicker(boolean isStart)
    {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        int hour = isStart?startHour:endHour;
        int minute = isStart?startMinute:endMinute;
        selectingStart = isStart;

        TimePickDialog timePickerDialog = new TimePickDialog(this, new TimePickDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickDialog timePicker, int newHour, int newMinute) {
                if (selectingStart) {
                    startHour = newHour;
                    startMinute = newMinute;
                } else {
                    endHour = newHour;
                    endMinute = newMinute;
                }
                saveSchedule();
            }
        }, hour, minute, true);
        timePickerDialog.show();
    }

    /**
     * Which pair the most recently opened picker edits: true for start, false for end. The picker
     * callback reads it.
     */
    boolean selectingStart = false;

    private void updateTimeButtons()
    {
        // Each button shows its label followed by zero-padded HH:MM; for example, 8 and 5 become
        // 08:05.
        startTimingButton.setText(String.format("%s %02d:%02d",
                getString(R.string.str_StartTime), startHour, startMinute));
        endTimingButton.setText(String.format("%s %02d:%02d",
                getString(R.string.str_EndTime), endHour, endMinute));
    }

    /**
     * Decodes the first on-window of SchData0_0..0_2 into start and end times. Those words hold 96
     * slots, with slot k at bit k%32 of word k/32. type_cnt counts rises and falls. positon is the
     * 1-based slot number, so a slot begins at minute positon*15-15. Example, 08:00-18:00 with
     * bits 32..71 set: the rise at slot 32 (positon 33) gives 495-15 = 480, which is 08:00; the
     * first clear slot, 72 (positon 73), gives 1095-15 = 1080, which is 18:00.
     */
    private void computeSchedule()
    {
        //根据报警配置中的时段数据，计算出起止时间
        scheduleEnabled = false;
        startHour = startMinute = endHour = endMinute = 0;
        int type_cnt = 0;
        boolean bStartSet = false;
        boolean bChanged = false;
        int positon = 0;
        int []vals = {camDevice.alarmConfig.SchData0_0, camDevice.alarmConfig.SchData0_1, camDevice.alarmConfig.SchData0_2};
        boolean bStart = false;

        for (int k=0; k<vals.length; ++k) {
            int val = vals[k];
            for(int i=0; i<32; ++i)
            {
                positon++;
                if((val & (1<<i)) != 0) {
                    if(!bStart)
                    {
                        type_cnt++;
                        // A window starting at slot 0 leaves the start unset, so a later rise
                        // supplies it. For 22:00-06:00 (slots 0..23 and 88..95), the fall at slot
                        // 24 gives end 06:00 and the rise at slot 88 (positon 89) gives 1335-15 =
                        // 1320, which is 22:00.
                        if(!bStartSet && positon > 1)
                        {
                            bStartSet = true;
                            final int period = 15;
                            int ttmin = positon * period;
                            if(ttmin > 0){
                                ttmin = ttmin - period;
                            }
                            int h = ttmin / 60;
                            int m = ttmin % 60;
                            startHour = h;
                            startMinute = m;
                        }
                    }
                    bStart = true;
                } else {
                    if(bStart)
                    {
                        type_cnt++;
                        // Only the first fall sets the end time; later falls only add to type_cnt.
                        if(!bChanged)
                        {
                            bChanged = true;
                            final int period = 15;
                            int ttmin = positon*period;
                            if(ttmin > 0){
                                ttmin = ttmin - period;
                            }
                            int h=ttmin/60;
                            int m=ttmin%60;
                            endHour = h;
                            endMinute = m;
                        }
                    }
                    bStart = false;
                }
            }
        }
        // A window still on at slot 95 with no earlier fall has no fall to read, so its end is
        // shown as 23:59. Examples are 20:00 to midnight, or all bits set.
        if(endHour == 0 && endMinute == 0)
        {
            if(bStart && !bChanged)
            {
                endHour = 23;
                endMinute = 59;
            }
        }
        // A single window gives one to three transitions; three is the midnight-wrapping case.
        // More runs than that give four or more, and an empty mask gives zero; both leave this
        // false.
        scheduleEnabled = (type_cnt > 0 && type_cnt < 4);
    }

    private void updateTimingVisibility()
    {
        if (scheduleCheckBox.isChecked()) {
            timingShowLayout.setVisibility(View.VISIBLE);
        }
        else {
            timingShowLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a level of 1..8 to spinner position value-1, and anything else to 7, the last
     * levelNames entry (the disabled label). For example, 4 gives 3 and 0 gives 7.
     */
    int toSpinnerIndex(int value)
    {
        int index = 7;
        if(value >= 1 && value <= 8)
            index = value - 1;
        return index;
    }

    void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Checking the schedule box sets AlarmSCH to 1 and shows the time buttons. Unchecking only
     * hides them and leaves AlarmSCH as it is.
     */
    @Override
    public boolean onCheckBoxChanged(EsnCheckBox checkBox)
    {
        if (scheduleCheckBox == checkBox)
        {
            if (checkBox.isChecked())
            {
                camDevice.alarmConfig.AlarmSCH = 1;
                timingShowLayout.setVisibility(View.VISIBLE);
            }
            else {
                timingShowLayout.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * levelNames, inputAlarmOptions and presetNames must already exist, because the adapters are
     * built from them. The voice spinner reuses levelNames, so both spinners share one index
     * scheme.
     */
    void initViews()
    {
        okButton = (Button) findViewById(R.id.btnOK);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        startTimingButton = (Button) findViewById(R.id.startTiming);
        endTimingButton = (Button) findViewById(R.id.endTiming);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        startTimingButton.setOnClickListener(this);
        endTimingButton.setOnClickListener(this);
        ssidSpinner = (Spinner) findViewById(R.id.selSSID);

        levelAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, levelNames);
        levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ssidSpinner.setAdapter(levelAdapter);
        ssidSpinner.setOnItemSelectedListener(this);

        ftpLayout = (LinearLayout)findViewById(R.id.layAlmFTP);
        emailLayout = (LinearLayout)findViewById(R.id.layAlmEmail);
        moveDetLayout = (LinearLayout)findViewById(R.id.layMoveDet);
        pirLayout = (LinearLayout)findViewById(R.id.layAlmPIRCfg);
        rf433Layout = (LinearLayout)findViewById(R.id.layAlm433M);
        inputLayout = (LinearLayout)findViewById(R.id.layAlmInput);
        voiceLayout = (LinearLayout)findViewById(R.id.layAlmVoice);
        outIoLayout = (LinearLayout)findViewById(R.id.layAlmOutIO);
        presetLayout = (LinearLayout)findViewById(R.id.layAlmPreset);
        osdLayout = (LinearLayout)findViewById(R.id.layOSD);
        timingShowLayout = (LinearLayout)findViewById(R.id.layTimingAlmShow);
        recvMsgLayout = (LinearLayout)findViewById(R.id.layRecvAlmMsg);
        // Hidden from the start. refreshUi never makes it visible, and the checks below may hide
        // it again.
        presetLayout.setVisibility(View.GONE);
        gasLayout = (LinearLayout)findViewById(R.id.layAlmGas);

        //IO Alarm
        inputSpinner = (Spinner) findViewById(R.id.selInpAlm);
        inputAlarmAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, inputAlarmOptions);
        inputAlarmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inputSpinner.setAdapter(inputAlarmAdapter);
        inputSpinner.setOnItemSelectedListener(this);

        this.vocSpinner = (Spinner) findViewById(R.id.selAlmVoc);
        vocLevelAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, levelNames);
        vocLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vocSpinner.setAdapter(vocLevelAdapter);
        vocSpinner.setOnItemSelectedListener(this);

        pirCheckBox = (EsnCheckBox) findViewById(R.id.chkAlmPIR);
        rf433CheckBox = (EsnCheckBox) findViewById(R.id.chkAlm433M);
        gasCheckBox = (EsnCheckBox) findViewById(R.id.chkAlmGas);
        scheduleCheckBox = (EsnCheckBox) findViewById(R.id.chkAlmSch);
        recvMsgCheckBox = (EsnCheckBox) findViewById(R.id.chkRecvAlmMsg);
        alarmOutCheckBox = (EsnCheckBox) findViewById(R.id.chkAlmOut);
        warnToneCheckBox = (EsnCheckBox) findViewById(R.id.chkAlmWarnTone);
        emailCheckBox = (EsnCheckBox) findViewById(R.id.chkAlmEMail);
        ftpCheckBox = (EsnCheckBox) findViewById(R.id.chkAlmFTP);

        presetSpinner = (Spinner)findViewById(R.id.selPreset);
        presetAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, presetNames);
        presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presetSpinner.setAdapter(presetAdapter);
        presetSpinner.setOnItemSelectedListener(this);

        intervalEdit = (EditText) findViewById(R.id.edAlmInterv);

        osdCheckBox = (EsnCheckBox) findViewById(R.id.chkOSD);

        // With no device the widgets keep their defaults. refreshUi fills them from whatever
        // alarmConfig holds right after the request; onDeviceUpdate triggers a further refresh.
        if(camDevice != null)
        {
            camDevice.requestAlarmConfig();
            refreshUi();
            if(!camDevice.isSupportEmail())
                emailLayout.setVisibility(View.GONE);
            if(!camDevice.isSupportFTP())
                ftpLayout.setVisibility(View.GONE);

            if(!camDevice.isSupportFTP() || !AppConfig.enablePreset)
            {
                presetLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Updates for other device IDs are ignored. For this device a message is queued so refreshUi
     * runs on the handler's thread.
     */
    public void onDeviceUpdate(int deviceId) {
        if(camDevice != null)
        {
            if(deviceId == camDevice.getDeviceId()) {
                Message msg = Message.obtain();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Rejects the range while the schedule box is off, and when start equals end.
     */
    protected boolean saveSchedule()
    {
        // Applies while the schedule box is checked, so a first window can be created even when
        // the device config has none yet.
        if(scheduleCheckBox.isChecked() && (startHour != endHour || startMinute != endMinute))
        {
            // Times become minutes since midnight. A slot is set when its start minute positon
            // lies in [start, end); when start > end the window wraps past midnight, and slots at
            // or after start or before end are set.
            int start = startHour * 60 + startMinute;
            int end = endHour * 60 + endMinute;
            int vals[] = {0, 0, 0};
            int positon = 0;

            // 96 slots of 15 minutes per day, one bit each
            for (int i = 0; i < 24 * 4; ++i,positon+=15)
            {
                // Example: 22:00-06:00 gives start 1320 and end 360, which sets slots 0..23 and
                // 88..95.
                if (start > end)
                {
                    if (positon < end || positon >= start)
                    {
                        vals[i/32] |= (1 << (i % 32));
                    }
                } else
                {
                    // Example: 08:10-18:10 gives start 490 and end 1090, so slots 33..72 are set
                    // (positon 495 to 1080). Both ends move up to a quarter-hour boundary.
                    if (positon < end && positon >= start)
                    {
                        vals[i/32] |= (1 << (i % 32));
                    }
                }
            }

            // The same day mask is copied into all seven SchData groups, 0 through 6, so each
            // group carries the same window.
            camDevice.alarmConfig.SchData0_0 = vals[0];
            camDevice.alarmConfig.SchData0_1 = vals[1];
            camDevice.alarmConfig.SchData0_2 = vals[2];
            camDevice.alarmConfig.SchData1_0 = vals[0];
            camDevice.alarmConfig.SchData1_1 = vals[1];
            camDevice.alarmConfig.SchData1_2 = vals[2];
            camDevice.alarmConfig.SchData2_0 = vals[0];
            camDevice.alarmConfig.SchData2_1 = vals[1];
            camDevice.alarmConfig.SchData2_2 = vals[2];
            camDevice.alarmConfig.SchData3_0 = vals[0];
            camDevice.alarmConfig.SchData3_1 = vals[1];
            camDevice.alarmConfig.SchData3_2 = vals[2];
            camDevice.alarmConfig.SchData4_0 = vals[0];
            camDevice.alarmConfig.SchData4_1 = vals[1];
            camDevice.alarmConfig.SchData4_2 = vals[2];
            camDevice.alarmConfig.SchData5_0 = vals[0];
            camDevice.alarmConfig.SchData5_1 = vals[1];
            camDevice.alarmConfig.SchData5_2 = vals[2];
            camDevice.alarmConfig.SchData6_0 = vals[0];
            camDevice.alarmConfig.SchData6_1 = vals[1];
            camDevice.alarmConfig.SchData6_2 = vals[2];

            // Re-reading the bits normalizes the times on the buttons; in the 08:10-18:10 example
            // they then read 08:15 and 18:15.
            computeSchedule();
            updateTimeButtons();
            return true;
        }else {
            showToast(getString(R.string.str_AlmTimingSch));
            return false;
        }
    }

    /**
     * Inverts toSpinnerIndex for the first argument of saveAlarmConfig. Positions 0..6 give 1..7,
     * and the last position (7, the disabled label) gives 0 rather than 8.
     */
    int getSelectedChannel()
    {
        int channel = ssidSpinner.getSelectedItemPosition() + 1;
        if (channel > 7)
            channel = 0;
        return channel;
    }

    /**
     * Copies camDevice.alarmConfig into the widgets. An optional feature's layout is shown only
     * when the config reports support for it. Unsupported features are reset to off, so
     * saveSettings sends off values for them.
     */
    public void refreshUi()
    {
        if(camDevice != null)
        {
            ssidSpinner.setSelection(toSpinnerIndex(camDevice.alarmConfig.MoveDetLevel));
            // Raises a stored interval below 30 inside the config itself, matching the lower bound
            // that saveSettings enforces.
            if(camDevice.alarmConfig.AlarmInterval < 30)
                camDevice.alarmConfig.AlarmInterval = 30;
            intervalEdit.setText(String.format("%d", camDevice.alarmConfig.AlarmInterval));
            if(camDevice.alarmConfig.isSupportPIR())
            {
                pirLayout.setVisibility(View.VISIBLE);
                pirCheckBox.setChecked(camDevice.alarmConfig.PIRAlmLevel > 0);
            }
            else
            {
                pirLayout.setVisibility(View.GONE);
                pirCheckBox.setChecked(false);
            }

            if (camDevice.alarmConfig.isSupport433M())
            {
                rf433Layout.setVisibility(View.VISIBLE);
                rf433CheckBox.setChecked(camDevice.alarmConfig.is433MAlmOpened());
            }
            else
            {
                rf433Layout.setVisibility(View.GONE);
                rf433CheckBox.setChecked(false);
            }

            if (camDevice.alarmConfig.isSupportGas())
            {
                gasLayout.setVisibility(View.VISIBLE);
                gasCheckBox.setChecked(camDevice.alarmConfig.isGasAlmOpened());
            }
            else
            {
                gasLayout.setVisibility(View.GONE);
                gasCheckBox.setChecked(false);
            }

            if (camDevice.alarmConfig.isSupportIO())
            {
                inputLayout.setVisibility(View.VISIBLE);
                outIoLayout.setVisibility(View.VISIBLE);
                alarmOutCheckBox.setChecked(camDevice.alarmConfig.isAlarmOutChecked());
                inputSpinner.setSelection(camDevice.alarmConfig.GetAlarmIOInputSet());
            }
            else
            {
                inputLayout.setVisibility(View.GONE);
                outIoLayout.setVisibility(View.GONE);
                alarmOutCheckBox.setChecked(false);
                inputSpinner.setSelection(0);
            }

            if(camDevice.alarmConfig.isSupportVOICE())
            {
                voiceLayout.setVisibility(View.VISIBLE);
                vocSpinner.setSelection(camDevice.alarmConfig.GetVoiceAlarmDetLevel());
            }
            else
            {
                voiceLayout.setVisibility(View.GONE);
                // When voice alarm is unsupported, the spinner selects the last level, the
                // disabled label.
                vocSpinner.setSelection(levelNames.length - 1);
            }

            warnToneCheckBox.setChecked(camDevice.alarmConfig.isWarnToneChecked());
            emailCheckBox.setChecked(camDevice.alarmConfig.EmailAlarm > 0);
            ftpCheckBox.setChecked(camDevice.alarmConfig.FTPAlarm > 0);
            presetSpinner.setSelection(camDevice.alarmConfig.GetAlarmPTZPresetCall());
            osdCheckBox.setChecked(camDevice.alarmConfig.isSupportOSD());
            recvMsgCheckBox.setChecked(camDevice.camInfo.isDeviceEnablePush());

            scheduleCheckBox.listener = this;
            scheduleCheckBox.setChecked(camDevice.alarmConfig.AlarmSCH > 0);

            // Runs after the capability checks, so a sub-device's layouts stay hidden even when
            // the config reports support.
            if(camDevice.isSubDevice())
            {
                moveDetLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.GONE);
                voiceLayout.setVisibility(View.GONE);
                outIoLayout.setVisibility(View.GONE);
                presetLayout.setVisibility(View.GONE);
                osdLayout.setVisibility(View.GONE);
                recvMsgLayout.setVisibility(View.GONE);
            }

            // The schedule display is rebuilt last, after the box state is set, so
            // updateTimingVisibility sees the current check.
            computeSchedule();
            updateTimeButtons();
            updateTimingVisibility();
        }
    }

    /**
     * Returns false and shows a toast when the interval is empty, not a number, or outside
     * 30..250; do/while(false) lets each failure break out. Otherwise it returns saveAlarmConfig's
     * result. With no device it returns false.
     */
    boolean saveSettings() {
        boolean bRet = false;

        if(camDevice != null)
        {
            int channel = getSelectedChannel();
            int acttime = 0;

            do
            {
                try {
                    final String s_acttime = this.intervalEdit.getText().toString();
                    if (s_acttime.length() == 0) {
                        showToast(getString(R.string.stralm_invalid_alarm_interval));
                        bRet = false;
                        break;
                    }
                    acttime = Integer.parseInt(s_acttime);
                    if(acttime < 30 || acttime > 250) {
                        showToast(getString(R.string.stralm_invalid_alarm_interval));
                        bRet = false;
                        break;
                    }
                } catch (Exception ee) {
                    showToast(getString(R.string.stralm_invalid_alarm_interval));
                    bRet = false;
                    break;
                }

                // A changed push flag is written to the local camera database before the device
                // save, and stays written even if that save fails.
                if(camDevice.camInfo.isDeviceEnablePush() != recvMsgCheckBox.isChecked())
                {
                    camDevice.camInfo.SetDevicePushEnabled(recvMsgCheckBox.isChecked());
                    CamDatabase.getInstance().updateCam(camDevice.camInfo);
                }

                int ActTime = acttime;
                // PIR is sent as level 120 when checked and 0 otherwise. Spinner selections are
                // sent as their raw positions.
                bRet = camDevice.saveAlarmConfig(channel,
                        ActTime,
                        pirCheckBox.isChecked() ? (byte) 120 : 0,
                        inputSpinner.getSelectedItemPosition(),
                        alarmOutCheckBox.isChecked(),
                        vocSpinner.getSelectedItemPosition(),
                        warnToneCheckBox.isChecked(),
                        emailCheckBox.isChecked(),
                        ftpCheckBox.isChecked(),
                        presetSpinner.getSelectedItemPosition(),
                        osdCheckBox.isChecked(),
                        rf433CheckBox.isChecked(),
                        gasCheckBox.isChecked(),
                        scheduleCheckBox.isChecked());
            }while(false);

        }

        return bRet;
    }

    /**
     * OK closes the screen only after a successful save, so a validation toast leaves the user on
     * the form.
     */
    @Override
    public void onClick(View v) {
        if(v == okButton)
        {
            if(saveSettings())
            {
                this.finish();
            }
        }else
        if(v == cancelButton)
        {
            this.finish();
        }
        else if (v == startTimingButton)
        {
            showTimePicker(true);
        }
        else if (v == endTimingButton)
        {
            showTimePicker(false);
        }
    }

    /**
     * An ID of 0 in the "cam" extra leaves camDevice null; refreshUi then does nothing and
     * saveSettings returns false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题
        setContentView(R.layout.activity_cam_cfg_alarm);

        camBean = (BeanCam)this.getIntent().getSerializableExtra("cam");
        if(camBean.getID() != 0)
        {
            camDevice = P2PCamManager.getInstance().getCamDevice(camBean.getID());
        }

        // Eight entries: indexes 0..6 are levels 1..7 and index 7 is disabled. toSpinnerIndex and
        // getSelectedChannel rely on this order.
        levelNames = new String[]{getString(R.string.str_level_highest) + " - 1",
                "2",
                "3",
                getString(R.string.str_level_normal) + " - 4",
                "5",
                "6",
                getString(R.string.str_level_lowest) + " - 7",
                getString(R.string.str_level_disabled) };
        inputAlarmOptions = new String[]{getString(R.string.str_level_disabled),
                getString(R.string.str_normalopen),
                getString(R.string.str_normalclose) };

        presetNames = new String[]{
                getString(R.string.str_level_disabled),
                "1",
                "2",
                "3",
                "4",
                "5",
                "6" };
        // Must come after the label arrays, which the adapters in initViews use.
        initViews();

        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        intervalEdit.clearFocus();
    }
}
