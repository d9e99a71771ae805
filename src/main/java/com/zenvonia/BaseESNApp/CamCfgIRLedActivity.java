/*
 * Lets the user view and change a camera's IR LED mode (off, automatic with a light-level
 * threshold, or a daily time schedule) and send it to the device. The device comes from the
 * launching intent, or from a camera selector followed by a password prompt. loadSettings fills
 * the widgets from device.irLedConfig and then copies that config into the irLedConfig snapshot.
 * save and applyAndExit write the edits back into device.irLedConfig. On the back key the edited
 * config is compared with the snapshot, and the user chooses to save or discard. The schedule is
 * kept as 96 quarter-hour bits spread over three ints, decoded by loadSchedule and encoded by
 * encodeSchedule and applySchedule.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataIRLedConfig;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.FieldComparer;
import com.zenvonia.p2pComm.tools.StyleableToast.StyleableToast;
import com.zenvonia.p2pComm.tools.EsnTimePickerDialog;

import java.util.Calendar;

/**
 * Serves as its own listener for buttons, radios, the slider and camera-selection callbacks, so
 * most handlers below tell their source apart by comparing the view or id.
 */
public class CamCfgIRLedActivity extends Activity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener , CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener
                    , SeekBar.OnSeekBarChangeListener, CameraDialogHelper.SelectionCallback {

    /**
     * Set at the end of onCreate and cleared in onDestroy; the discard button of the confirm
     * dialog finishes the screen through it.
     */
    static CamCfgIRLedActivity activeInstance = null;

    private Button okButton = null;
    private Button cancelButton = null;
    private SeekBar levelSeekBar = null;
    private TextView levelLabel = null;
    protected Button helpButton = null;
    private BeanCam cam = null;
    private CamDevice device = null;
    private RelativeLayout titleLayout;
    /**
     * Chosen in loadSettings from the stored low threshold; it selects which slider-to-threshold
     * mapping updateDetectionRange uses.
     */
    private boolean extendedRange = false;
    private CameraDialogHelper loginHelper = new CameraDialogHelper();

    private RadioGroup modeGroup;
    private RadioButton closeRadio = null;
    private RadioButton autoRadio = null;
    private RadioButton schRadio = null;
    private Button startTimeButton = null;
    private Button endTimeButton = null;
    private LinearLayout autoLayout = null;
    private LinearLayout schLayout = null;

    /**
     * Snapshot of the device config taken by writeConfig after loading; applyAndExit compares
     * against it and the discard button restores from it.
     */
    private P2PDataIRLedConfig irLedConfig;
    /**
     * Created lazily by writeConfig or applyAndExit; copyFields takes the source first and the
     * destination second.
     */
    FieldComparer irLedHelper = null;

    private boolean autoLoad = true;
    private  ProgressDialog savingDialog = null;

    /**
     * Set by the radio-group listener (0 off, 1 auto, 2 schedule) and written into the device
     * config by applyAndExit.
     */
    private int ledMode ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_irled);

        // An id of 0 is treated as no camera, which leaves device null and brings up the selector
        // below.
        cam = (BeanCam) getIntent().getSerializableExtra("cam");
        if( cam != null && cam.getID()!= 0 )
        {
            device = CamManager.getInstance().findCamById(cam.getID());
        }

        initViews();

        activeInstance = this;
        if( device == null )
        {
            // The selector's callbacks continue in onCameraSelected, which leads to a password
            // prompt and then onAuthorized, or in onSelectionCancelled, which closes the screen.
            loginHelper.showCameraSelector(
                    getResources().getString(R.string.str_Cam_online), "",
                    this, this, true);
        }
    }

    @Override
    protected void onDestroy() {
        activeInstance = null;
        super.onDestroy();
    }

    void initViews()
    {
        titleLayout = (RelativeLayout) findViewById(R.id.layTitle);
        // Only this app type gets a different title bar background.
        if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM)
        {
            this.titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
        }

        okButton = (Button) findViewById(R.id.btnOK);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        levelSeekBar = (SeekBar) findViewById(R.id.sekLevel);
        levelLabel = (TextView) findViewById(R.id.lbAlarmLevel);
        levelSeekBar.setOnSeekBarChangeListener(this);

        autoLayout = (LinearLayout) findViewById(R.id.layIRAuto);
        schLayout = (LinearLayout) findViewById(R.id.laySch);

        modeGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        modeGroup
                .setOnCheckedChangeListener
                        (
                                this);

        closeRadio = (RadioButton) findViewById(R.id.rdClose);
        autoRadio = (RadioButton) findViewById(R.id.rdAuto);
        schRadio = (RadioButton)findViewById(R.id.rdSch);
        startTimeButton = (Button)findViewById(R.id.btnStartTime);
        endTimeButton = (Button)findViewById(R.id.btnEndTime);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        autoRadio.setOnCheckedChangeListener(this);
        closeRadio.setOnCheckedChangeListener(this);

        schRadio.setOnCheckedChangeListener(this);
        startTimeButton.setOnClickListener(this);
        endTimeButton.setOnClickListener(this);

        helpButton = (Button) findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(this);
        // The help button gets a listener but is hidden, and onClick has no branch for it.
        helpButton.setVisibility(View.GONE);

        // Only true when onCreate already found the device: a config request is sent and the
        // widgets are filled at once from whatever device.irLedConfig holds; otherwise loading
        // waits for onAuthorized.
        if( device != null )
        {
            device.requestIRLedConfig();
            loadSettings();
        }
    }

    @Override
    public void onCameraSelected(int camId, String text)
    {
        // A negative id returns without loading anything and leaves the screen open.
        if ( camId >= 0)
        {
            device = CamManager.getInstance().findCamById(camId);
        }
        else
        {
            return ;
        }

        cam = device.getCamBean();
        // Passing this as callback makes the prompt's result arrive in onAuthorized or onDenied.
        loginHelper.showPasswordPrompt(this, device, this);
    }

    @Override
    public void onSelectionCancelled()
    {
        finish();
    }

    @Override
    public void onAuthorized() {
        loadSettings();
    }

    @Override
    public void onDenied()
    {
        Toast.makeText(getApplicationContext(), getString(R.string.stralm_PwdError), Toast.LENGTH_LONG).show();
        // A wrong password closes the screen the same way as cancelling the selection.
        onSelectionCancelled();
    }

    /**
     * The four time fields hold the schedule in hours and minutes: loadSchedule derives them from
     * the bit mask, the time picker edits them, and encodeSchedule turns them back into bits.
     */
    boolean scheduleValid;
    int startHour, startMinute, endHour, endMinute;

    void showTimePicker(boolean start)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        int hour, minute;

        if(start ==true)
        {
            hour = startHour;
            minute = startMinute;
        }
        else {
            hour = endHour;
            minute = endMinute;
        }

        // The listener below reads editingStart when the user confirms, so the choice is stored in
        // a field before the dialog opens.
        editingStart = start;

        EsnTimePickerDialog mTimePicker = new EsnTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute)
            {
                if(editingStart ==true)
                {
                    startHour = selectedHour;
                    startMinute = selectedMinute;
                }
                else
                {
                    endHour = selectedHour;
                    endMinute = selectedMinute;
                }

                // applySchedule runs before scheduleValid is set, so it tests the value left by
                // the last loadSchedule, and the result of its own loadSchedule call is then
                // overwritten with true.
                applySchedule();
                scheduleValid = true;
            }
        },hour,minute, true);
        mTimePicker.show();
    }

    @Override
    public void onClick(View v)
    {
        if (v == okButton)
        {
            save();
        }
        else if (v == cancelButton)
        {
            finish();
        }
        else if( v == startTimeButton )
        {
            showTimePicker(true);
        }
        else if(v == endTimeButton)
        {
            showTimePicker(false);
        }
    }

    void updateLevelLabel()
    {
        int i = levelSeekBar.getProgress();
        levelLabel.setText(String.format("%d", i));
    }

    /**
     * Decodes the three schedule words into one start time, one end time and a validity flag by
     * scanning all 96 slots in order and counting the edges where a slot's bit differs from the
     * previous one.
     */
    void loadSchedule()
    {
        // Resetting to 00:00 matters because a set bit at slot 0 never sets the start (the > 1
        // test below), so such a schedule keeps a start of 00:00.
        startHour = startMinute = endHour = endMinute = 0;

        boolean last = false;
        int times = 0;

        int the = 0;
        boolean start =false;
        boolean end = false;

        // The schedule is a 96-bit mask of 15-minute slots

        int diff [] = {
                device.irLedConfig.IRLED_SCH_0, device.irLedConfig.IRLED_SCH_1,
                device.irLedConfig.IRLED_SCH_2
        };

        // 96*15 = 1440-minute per day

        for (int i = 0; i < 3; i++)
        {
            // Bit j of word i is slot i*32+j, covering the quarter hour that begins at minute
            // (i*32+j)*15; `the` counts slots from 1, so (the-1)*15 is that first minute.
            for (int j = 0; j < 32; j++)
            {
                the++ ;
                int mask = 1;
                mask <<= j;

                if ((diff[i] & mask) !=0)
                {
                    if (last ==false)
                    {
                        // Only the first rising edge after slot 0 sets the start. For slots 0–23
                        // and 88–95 set, slot 88 (the = 89) gives 88*15 = 1320, that is 22:00.
                        if((start ==false) && the > 1)
                        {
                            start =true;
                            int min = the * 15;
                            if(min >0){
                                min -= 15;
                            }
                            startHour = min / 60;
                            startMinute = min % 60;
                        }
                        // Counts rising and falling edges alike.
                        times++;
                    }
                    last = true;
                }
                else
                {
                    if (last ==true)
                    {
                        times++;

                        // Only the first falling edge sets the end. For slots 32–71 set, slot 72
                        // (the = 73) is clear, giving 72*15 = 1080, that is 18:00.
                        if(end ==false) {
                            end =true;
                            int min = the * 15;
                            if(min >0){
                                min -= 15;
                            }
                            endHour = min / 60;
                            endMinute = min % 60;
                        }
                    }
                    last = false;
                }
            }
        }

        // A single block that runs through slot 95 has no falling edge, so its end is shown as
        // 23:59; slots 80–95 read as 20:00–23:59.
        if (end ==false && times == 1 && last ==true)
        {
            endHour = 23;
            endMinute = 59;
        }

        // One to three edges are accepted: a block running to midnight (1), a single block (2) or
        // a block wrapping past midnight (3). An empty mask (0) or more than one separate block is
        // invalid.
        if(times>0 && times <4){
            scheduleValid =true;
        }
        else{
            scheduleValid = false;
        }
    }

    void updateTimeButtons(){
        // %02d pads the times, so 8:05 is shown as 08:05.
        startTimeButton.setText(String.format("%s %02d:%02d", getString(R.string.str_StartTime), startHour,startMinute));
        endTimeButton.setText(String.format("%s %02d:%02d", getString(R.string.str_EndTime), endHour,endMinute));
    }

    void updateVisibility(){

        // When IR_Disabled is nonzero the off option and the threshold panel are hidden, and the
        // auto radio is relabelled with the manual string.
        if(device.irLedConfig.IR_Disabled ==0) {

            if (autoRadio.isChecked() == true) {
                autoLayout.setVisibility(View.VISIBLE);
            }
            else{
                autoLayout.setVisibility(View.GONE);

            }
        }
        else{
            closeRadio.setVisibility(View.GONE);
            autoLayout.setVisibility(View.GONE);
            autoRadio.setText(R.string.str_Manual);
        }

        if (schRadio.isChecked() == true) {
            schLayout.setVisibility(View.VISIBLE);
        }
        else{
            schLayout.setVisibility(View.GONE);

        }
    }

    @Override
    public boolean onKeyDown ( int keyCode, KeyEvent event ) {
        // The back key does not finish directly; applyAndExit first checks for unsaved edits.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            applyAndExit();
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    private void applyAndExit(){
        // Without a device there is no config to compare.
        if(device == null){
            finish();
            return;
        }
        if(irLedConfig == null){
            irLedConfig = new P2PDataIRLedConfig();
        }

        if(irLedHelper == null){
            irLedHelper = new FieldComparer();
        }

        // The mode, detection range and schedule are written into device.irLedConfig before comparing
        // with the snapshot, so any edit made on this screen counts as a change.
        device.irLedConfig.IRLED_Config = ledMode;
        updateDetectionRange();
        encodeSchedule();

        boolean ret = irLedHelper.fieldsEqual(irLedConfig,device.irLedConfig);

        if(ret ==false){
            showConfirmDialog();
            // Dims the screen behind the dialog; the Save button restores full opacity, and
            // discard finishes the screen instead.
            setWindowAlpha(0.6f);
        }
        else{
            finish();
        }
    }

    private void setWindowAlpha(float alpha){
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = alpha;
        getWindow().setAttributes(params);
    }

    private void showConfirmDialog(){
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lay_alertdialog_green);
        // Not cancelable, so the user must choose one of the two buttons.
        dialog.setCancelable(false);

        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Discarding restores device.irLedConfig from the snapshot, because applyAndExit has
                // already written the edits into it.
                irLedHelper.copyFields(irLedConfig,device.irLedConfig);
                CamCfgIRLedActivity.activeInstance.finish();
            }
        });

        Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Takes the same path as the OK button, so the validation and offline handling in
                // save() apply here too.
                CamCfgIRLedActivity.this.onClick(okButton);
                setWindowAlpha(1);

            }
        });
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The dialog uses 60% of the display width in landscape and 80% otherwise.
        if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            lp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6); //设置宽度
        }
        else
        {
            lp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8); //设置宽度
        }
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Turns the start and end times into the 96-slot mask and writes it into the device config; a
     * slot is set when its first minute lies in [start, end), or outside [end, start) when the
     * range wraps midnight.
     */
    private void encodeSchedule() {
        int startMin = startHour * 60 + startMinute;
        int endMin = endHour * 60 + endMinute;
        int diff[] = {0, 0, 0};

        int base = 0;

        // Example 22:00–06:00: startMin 1320 > endMin 360, so slots 0–23 and 88–95 are set. Times
        // between quarter hours round up: a start of 08:10 (490) first matches slot 33 at base
        // 495. Equal start and end set no slot.
        for (int i = 0; i < 96; i++) {
            if (startMin > endMin) {
                if (base < endMin || base >= startMin) {
                    diff[i / 32] |= (1 << i % 32);
                }
            } else if (base < endMin && base >= startMin) {
                diff[i / 32] |= (1 << i % 32);
            }
            base += 15;
        }

        device.irLedConfig.IRLED_SCH_0 = diff[0];
        device.irLedConfig.IRLED_SCH_1 = diff[1];
        device.irLedConfig.IRLED_SCH_2 = diff[2];
    }

    /**
     * Moves the low IR threshold to the slider position and keeps the previous gap to the high
     * threshold.
     */
    private void updateDetectionRange()
    {
        int range = device.irLedConfig.IR_DetHigh - device.irLedConfig.IR_DetLow;
        // The gap is at least 7: a stored low of 20 and high of 25 gives a gap of 7, not 5.
        if(range <7){
            range =7;
        }

        if(extendedRange ==true)
        {
            // Extended scale: progress 50 gives 250 and progress 99 gives 397; values are clamped
            // to 100..400.
            device.irLedConfig.IR_DetLow = levelSeekBar.getProgress() * 3 +100;
            if(device.irLedConfig.IR_DetLow < 100){
                device.irLedConfig.IR_DetLow =100;
            }
            else if(device.irLedConfig.IR_DetLow >400){
                device.irLedConfig.IR_DetLow = 400;
            }
        }
        else
        {
            // Normal scale uses the progress itself, with a minimum of 3.
            device.irLedConfig.IR_DetLow = levelSeekBar.getProgress();
            if(device.irLedConfig.IR_DetLow <3){
                device.irLedConfig.IR_DetLow =3;
            }
        }

        device.irLedConfig.IR_DetHigh = device.irLedConfig.IR_DetLow + range;
    }

    /**
     * Loads the device config, sets the radios, slider, schedule buttons and panels from it, then
     * snapshots it for the later change check.
     */
    public void loadSettings() {
        if (device != null) {
            device.loadIRLedConfig();

            // 0 means off, 2 means schedule, and any other value shows as auto.
            if (device.irLedConfig.IRLED_Config == 0) {
                closeRadio.setChecked(true);
            }
            else if (device.irLedConfig.IRLED_Config == 2) {
                schRadio.setChecked(true);
            }
            else {
                autoRadio.setChecked(true);
            }

            // The slider is only set from the config when IR is not disabled.
            if(device.irLedConfig.IR_Disabled ==0) {

                int range = device.irLedConfig.IR_DetLow;
                // A stored low threshold of 100 or more switches the slider to the extended scale.
                if(device.irLedConfig.IR_DetLow >= 100){
                    extendedRange =true;
                }
                else{
                    extendedRange =false;
                }

                if(extendedRange ==true){
                    // The inverse of the extended mapping: a low of 250 gives progress 50, and so
                    // does 251, because of integer division, so saving writes 250 back.
                    range = (device.irLedConfig.IR_DetLow -100 )/ 3;
                }
                else{
                    range = device.irLedConfig.IR_DetLow;
                }

                int l = range;
                // Clamped to 0..99 before it reaches the slider.
                if (l < 0) {
                    l = 0;
                } else if (l > 99) {
                    l = 99;
                }

                levelSeekBar.setProgress(l);
                updateLevelLabel();
            }

            loadSchedule();
            updateTimeButtons();
            updateVisibility();

            // Taken last, from device.irLedConfig, which the widget updates above do not change,
            // so the snapshot matches the loaded config.
            writeConfig();
        }
    }

    private void writeConfig(){
        if(irLedConfig == null){
            irLedConfig = new P2PDataIRLedConfig();
        }

        if(irLedHelper == null){
            irLedHelper = new FieldComparer();
        }

        // Copies the device config into the snapshot.
        irLedHelper.copyFields(device.irLedConfig,irLedConfig);
    }

    void showToast(String str){
        // Uses a font from the app's assets and the theme colour, with white text.
        StyleableToast st = new StyleableToast.Builder(this).length(Toast.LENGTH_LONG).text(str).textColor(Color.WHITE)
                .typeface(Typeface.createFromAsset(getAssets(), "fonts/HanHei-SC-bold.otf"))
                .backgroundColor(getResources().getColor(R.color.clr_AppTheme)).build();
        if(st!=null){
            st.show();
        }
    }

    /**
     * Called after each time-picker change: it checks the times, sets schedule mode, encodes the
     * mask as encodeSchedule does, and re-reads it so the buttons show the stored slot times.
     * Returns false after a toast if the schedule is invalid.
     */
    boolean applySchedule()
    {
        // Equal start and end are rejected because encoding them would set no slot.
        if(scheduleValid ==false || (startHour == endHour && startMinute == endMinute))
        {
            showToast(getString(R.string.str_AlmIRSchTime));
            return false;
        }
        device.irLedConfig.IRLED_Config =2;

        int startMin = startHour *60 + startMinute;
        int endMin = endHour * 60 + endMinute;
        int diff[] = { 0 ,0,0};

        int base =0;

        for(int i=0;i<96;i++){

            if(startMin > endMin) {
                if (base < endMin || base >= startMin) {
                    diff[i / 32] |= 1 << (i % 32);
                }
            }
            else{
                if (base < endMin && base>= startMin) {
                    diff[i/32] |= 1 << (i %32);
                }
            }

            base+=15;
        }

        device.irLedConfig.IRLED_SCH_0 =diff[0];
        device.irLedConfig.IRLED_SCH_1 =diff[1];
        device.irLedConfig.IRLED_SCH_2 =diff[2];
        // Decoding again snaps the shown times to slot boundaries, so 08:10 is shown as 08:15.
        loadSchedule();
        updateTimeButtons();

        return true;
    }

    /**
     * Writes the mode chosen by the checked radio, together with its threshold or schedule, into
     * the device config and sends it; it does nothing when there is no device.
     */
    void save()
    {
        if( device != null )
        {
            // When offline it shows the device state and closes without writing.
            if(device.isOnline() ==false)
            {
                showToast(String.format("%s\n%s: %s",
                        getResources().getString(R.string.str_SaveFail),
                        getResources().getString(R.string.str_DevState), device.getStatusText()));

                finish();
            }
            else {
                // The checked radios decide the mode here, not ledMode; if none is checked
                // IRLED_Config keeps its current value.
                if(closeRadio.isChecked() ==true){
                    device.irLedConfig.IRLED_Config = 0;
                }
                else if(autoRadio.isChecked() ==true) {
                    int range = device.irLedConfig.IR_DetHigh - device.irLedConfig.IR_DetLow;
                    if (range < 7) {
                    }
                    device.irLedConfig.IRLED_Config = 1;
                    updateDetectionRange();
                }
                else if(schRadio.isChecked() ==true){
                    // An invalid schedule returns with a toast and leaves the screen open.
                    if(scheduleValid ==false || (startHour ==endHour && startMinute ==endMinute))
                    {
                        showToast(getString(R.string.str_AlmIRSchTime));
                        return;
                    }
                    device.irLedConfig.IRLED_Config =2;
                    encodeSchedule();
                }

                if(device.saveIRLedConfig() == true)
                {
                    showToast(getResources().getString(R.string.str_oper_ok));
                    finish();
                }
                else{
                    // When saveIRLedConfig reports false the dialog shows, and after two seconds
                    // message 3 closes it and the screen.
                    showSavingDialog(getString(R.string.str_cfgalm_saving));
                }
            }
        }
    }

    /**
     * Cancelling only dismisses the dialog; the pending message 3 still closes the screen.
     */
    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            dialogInterface.dismiss();
        }
    };

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
        updateLevelLabel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Message 1 reloads the settings, and message 3 closes the saving dialog and the screen.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loadSettings();
                    break;
                case 3:
                    if(savingDialog != null)
                    {
                        savingDialog.dismiss();
                        // Cleared so showSavingDialog's null check can pass again.
                        savingDialog = null;
                    }
                    finish();
                    break;
            }
        }
    };

    private void showSavingDialog( String text )
    {
        // The null check stops a second dialog and a second delayed message from being created.
        if( savingDialog == null && device != null)
        {
            if(device.isOnline() ==false)
            {
                showToast(String.format("%s\n%s: %s",
                        getResources().getString(R.string.str_SaveFail),
                        getResources().getString(R.string.str_DevState), device.getStatusText()));

                finish();
            }
            else{
                Message msg;
                msg = Message.obtain();
                msg.what = 3;
                // Posts message 3, which closes the screen after 2000 ms.
                messageHandler.sendMessageDelayed(msg, 2000);
                // Indeterminate and cancelable, with cancelListener handling the cancel.
                savingDialog = ProgressDialog.show(this, "", text, true, true, cancelListener);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean chk) {
        // Every toggle of the three radios refreshes which panels are visible.
        updateVisibility();
    }

    @Override
    public void onCheckedChanged(RadioGroup arg0, int id) {
        // Ids other than the three radios leave ledMode unchanged.
        switch (id){
            case R.id.rdClose: ledMode =0; break;
            case R.id.rdAuto: ledMode =1; break;
            case R.id.rdSch: ledMode = 2; break;
        }
    }

    /**
     * Read by the time picker's listener; showTimePicker sets it before each dialog opens.
     */
    boolean editingStart =true;
}
