/*
 * Lets the user create or edit one schedule entry for a plug or RGB LED device, then pushes it to
 * the device and waits for confirmation. onCreate resolves the device from the "cam" extra and
 * either copies the listed entry at "idx" or starts a fresh one. initViews and selectRadioForType
 * then fill the controls from that entry. OK runs save, which validates per repeat type and writes
 * SchType, SchMask and SchOper into schItem. startOperation then commits and posts message 1 to
 * the handler every 3 seconds, and pollOperation recommits until operationDone is set or the retry
 * count runs out.
 */
package com.zenvonia.BVCAM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.EsnCheckBoxListener;
import com.zenvonia.p2pComm.P2PDataSchItem;
import com.zenvonia.p2pComm.P2PDevice;
import com.zenvonia.p2pComm.P2PDeviceManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.FieldComparer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DevSchItemActivity extends Activity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, EsnCheckBoxListener {

    /**
     * Set at the end of onCreate and cleared in onDestroy, so it holds the most recently created
     * live instance; public methods such as sendDoneMessage can be reached through
     * getCurrentInstance.
     */
    static DevSchItemActivity currentInstance = null;
    public static DevSchItemActivity getCurrentInstance(){ return currentInstance;}

    private TextView titleText = null;
    private Button okButton = null;
    private Button cancelButton = null;

    private RadioGroup repeatRadioGroup = null;
    private RadioButton timerRadio = null;
    private RadioButton oneTimeRadio = null;
    private RadioButton dayRadio = null;
    private RadioButton weekRadio = null;
    private RadioButton monthRadio = null;
    /**
     * Tracks the highlighted repeat option; selectRadio compares against it so that choosing the
     * same option again does no work.
     */
    private RadioButton selectedRadio = null;
    private TextView rgbColorText = null;

    private LinearLayout weekLayout;
    /**
     * Index i corresponds to bit i of the weekly mask; the array is allocated in onCreate before
     * initViews fills it.
     */
    private CheckBox [] weekCheckBoxes;
    private int [] weekCheckBoxIds;

    private LinearLayout monthLayout;
    /**
     * Index i is day i+1 (chkMon1 sits at index 0) and maps to bit i of the monthly mask.
     */
    private CheckBox [] monthCheckBoxes;
    private int [] monthCheckBoxIds;

    private TextView plugOperText;
    private EsnCheckBox plugCheckBox;
    private Button setTimeButton = null;

    private BeanCam cam = null;
    P2PDevice device = null;
    P2PDataSchItem schItem = null;
    /**
     * Is -1 for a new entry until it is appended; otherwise it holds the position in
     * device.schItemList being edited. commitSchItem appends only when this is -1.
     */
    private int schItemIndex = -1;
    /**
     * Replaced by the "rgbclr" extra when present; written into schItem on commit for RGB LED
     * devices and shown as the swatch colour for new entries.
     */
    private int rgbColor = 0x00ffffff;
    /**
     * Set by sendDoneMessage or onOperationSuccess; pollOperation finishes the activity on the
     * next poll once it is true.
     */
    private boolean operationDone = false;
    /**
     * Number of further polls allowed; startOperation sets it to 5 and dismissProgress zeroes it.
     */
    private int retryCountdown = 0;

    /**
     * Non-null only while an operation is in progress; pollOperation returns at once when it is
     * null, so dismissing or cancelling the dialog stops the polling loop.
     */
    private ProgressDialog progressDialog = null;

    void showToast(String msg) {
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * Needs the checkbox arrays allocated and schItem set first, because selectRadioForType at the
     * end reads schItem and touches every view found here.
     */
    void initViews() {
        okButton = (Button)findViewById(R.id.btnOK);
        cancelButton = (Button)findViewById(R.id.btnCancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        titleText = (TextView)findViewById(R.id.lbTitle);

        repeatRadioGroup = (RadioGroup)findViewById(R.id.rdgrpSch);
        timerRadio = (RadioButton) findViewById(R.id.rdTimer);
        oneTimeRadio = (RadioButton) findViewById(R.id.rdOneTime);
        dayRadio = (RadioButton) findViewById(R.id.rdDay);
        weekRadio = (RadioButton) findViewById(R.id.rdWeek);
        monthRadio = (RadioButton) findViewById(R.id.rdMonth);
        // The monthly option cannot be picked from the group, but a stored type 5 entry still
        // selects it through selectRadioForType.
        monthRadio.setVisibility(View.GONE);
        repeatRadioGroup.setOnCheckedChangeListener(this);

        weekLayout = (LinearLayout)findViewById(R.id.layWeek);
        for (int i = 0; i < 7; i++) {
            weekCheckBoxes[i] = (CheckBox)findViewById(weekCheckBoxIds[i]);
        }

        monthLayout = (LinearLayout)findViewById(R.id.layMonth);
        for (int i = 0; i < 31; i++) {
            monthCheckBoxes[i] = (CheckBox)findViewById(monthCheckBoxIds[i]);
        }

        plugOperText = (TextView)findViewById(R.id.lbPlugOper);
        rgbColorText = (TextView)findViewById(R.id.lbRGBColor);

        plugCheckBox = (EsnCheckBox)findViewById(R.id.chkPlugOper);
        setTimeButton = (Button)findViewById(R.id.btnSetTime);

        plugCheckBox.listener = this;
        setTimeButton.setOnClickListener(this);

        selectRadioForType();
    }

    // Timer setting is 0:0 or invalid
    boolean isZeroTimeOrInvalid(boolean disp)
    {
        boolean bRet = false;

        // Timer entries need a non-zero duration, so 0:00 is rejected along with out-of-range
        // values; isInvalidTime is called silently so at most one toast appears.
        if( (schItem.SchHour == 0 &&  schItem.SchMinute == 0) ||
            isInvalidTime(false) ) {
            if( disp )
                showToast(getString(R.string.stralm_invalid_time));
            bRet = true;
        }

        return bRet;
    }

    // Hour or minute out of range
    boolean isInvalidTime(boolean disp)
    {
        boolean bInvalid = false;
        // Accepts hours 0..23 and minutes 0..59; for example 24:00 or 12:60 is invalid.
        if( schItem.SchHour >= 0 && schItem.SchMinute >= 0 &&
                schItem.SchHour<=23 && schItem.SchMinute<=59) {
            bInvalid = false;
        }
        else {
            if( disp )
                showToast(getString(R.string.stralm_invalid_time));
            bInvalid = true;
        }
        return bInvalid;
    }

    // Sch time is past or less than 3 minutes ahead
    boolean isPastTime(boolean disp) {
        boolean bPastTime = false;
        try {
            // The stored month is 1-based while Calendar months are 0-based, hence the -1; seconds
            // are fixed at 0.
            Date dt_sch = new GregorianCalendar(
                    schItem.GetSchMaskDateYear(),
                    schItem.GetSchMaskDateMonth()-1,
                    schItem.GetSchMaskDateDay(),
                    schItem.SchHour,
                    schItem.SchMinute,
                    0 ).getTime();
            Date dt_now = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(dt_now);
            // Adds a 3-minute margin: with the clock at 10:00, an entry for 10:02 falls before
            // 10:03 and is rejected.
            cal.add(Calendar.MINUTE,3);
            dt_now = cal.getTime();
            if( dt_sch.before(dt_now) ) {
                if(disp)
                    showToast(getString(R.string.stralm_invalid_time));
                bPastTime = true;
            }
        } catch (Exception ex) {
            if(disp)
                showToast(getString(R.string.stralm_invalid_time));
            bPastTime = true;
        }

        return bPastTime;
    }

    void updateTimeText() {
        String strInfo = "";
        // One-time entries show their date plus time; every other type shows only the time.
        if( selectedRadio == oneTimeRadio) {
            strInfo = String.format("%s : %s %s",
                    getString(R.string.str_TimeOper),
                    schItem.MakeSchOnetimeDateShow(),
                    schItem.MakeSchTimeStringShow());
        }
        else {
            strInfo = String.format("%s : %s",
                    getString(R.string.str_TimeOper),
                    schItem.MakeSchTimeStringShow());
        }
        setTimeButton.setText(strInfo);
    }

    boolean validateDate() {
        boolean bRet = false;

        // The date stored in the mask must be valid before the time is checked.
        if( !schItem.isSchMaskDateOK() )
            showToast(getString(R.string.stralm_invalid_time));
        else {
            // Short-circuit evaluation means isPastTime runs only when the time is in range, so at
            // most one toast is shown.
            if( isInvalidTime(true) || isPastTime(true) ) {}
            else
                bRet = true;
        }

        return bRet;
    }

    void updatePlugStatus() {
        // RGB LED devices show the colour swatch and LED on/off wording; other devices hide the
        // swatch and use plug wording.
        if( device.isRGBLed() ) {
            rgbColorText.setVisibility(View.VISIBLE);
            if (plugCheckBox.isCheckOn())
                plugOperText.setText(R.string.str_LEDOn);
            else plugOperText.setText(R.string.str_LEDOFF);
        }
        else {
            rgbColorText.setVisibility(View.GONE);
            if (plugCheckBox.isCheckOn())
                plugOperText.setText(R.string.str_PlugOn);
            else plugOperText.setText(R.string.str_PlugOFF);
        }
    }

    void loadWeekChecks() {
        for (int i  = 0; i < 7; i++) {
            weekCheckBoxes[i].setChecked(schItem.isSchmaskSelected(i));
        }
    }

    /**
     * Sets bit i for each checked weekday box; for example, boxes 0 and 2 give 0b101 = 5.
     */
    int buildWeekMask() {
        int nMask = 0;
        for (int i  = 0; i < 7; i++)
            if( weekCheckBoxes[i].isChecked() )
                nMask |= (1 << i);
        return nMask;
    }

    void loadMonthChecks() {
        for (int i  = 0; i < 31; i++) {
            monthCheckBoxes[i].setChecked(schItem.isSchmaskSelected(i));
        }
    }

    /**
     * Day n sets bit n-1, so days 1 and 15 give 1 | (1 << 14) = 0x4001; day 31 uses bit 30, which
     * keeps the value positive.
     */
    int buildMonthMask() {
        int nMask = 0;
        for (int i  = 0; i < 31; i++)
            if( monthCheckBoxes[i].isChecked() )
                nMask |= (1 << i);
        return nMask;
    }

    void selectRadio(RadioButton rd) {
        // Acts only when the selection changes. It moves the highlight, shows the matching
        // checkbox panel, refreshes the time text and reloads the plug state.
        if( selectedRadio != rd ) {
            if( selectedRadio != null ) {
                selectedRadio.setBackgroundResource(R.color.clr_NULL);
                selectedRadio.setTextColor(getResources().getColor(R.color.clr_tabtxt));
            }
            selectedRadio = rd;
            selectedRadio.setBackgroundResource(R.color.clr_livetool_bg);
            selectedRadio.setTextColor(getResources().getColor(R.color.clr_tabtxt_a));

            // These types use no day mask, so both checkbox panels are hidden.
            if( selectedRadio == timerRadio || selectedRadio == oneTimeRadio || selectedRadio == dayRadio ) {
                monthLayout.setVisibility(View.GONE);
                weekLayout.setVisibility(View.GONE);
            }
            else if( selectedRadio == weekRadio) {
                monthLayout.setVisibility(View.GONE);
                weekLayout.setVisibility(View.VISIBLE);
                // Box states are reloaded from schItem's stored mask, not from ticks made earlier
                // in this screen; save writes the mask back.
                loadWeekChecks();
            }
            else if( selectedRadio == monthRadio) {
                monthLayout.setVisibility(View.VISIBLE);
                weekLayout.setVisibility(View.GONE);
                loadMonthChecks();
            }
            updateTimeText();
            // The on/off box is reset from the stored SchOper on every type change.
            plugCheckBox.setCheckOn( schItem.SchOper != 0 );
            updatePlugStatus();
        }
    }

    public void selectRadioForType() {
        // SchType 1..5 map to timer, one-time, daily, weekly and monthly; any other value falls
        // back to the timer option.
        switch (schItem.SchType) {
            case 1:
                selectRadio(timerRadio);
                break;
            case 2:
                selectRadio(oneTimeRadio);
                break;
            case 3:
                selectRadio(dayRadio);
                break;
            case 4:
                selectRadio(weekRadio);
                break;
            case 5:
                selectRadio(monthRadio);
                break;
            default:
                selectRadio(timerRadio);
                break;
        }

        // An edited entry (index 0 or more) cannot become a timer, so the timer option is hidden,
        // and its stored LED colour is shown; new entries show the colour passed in.
        if( schItemIndex >= 0 ) {
            rgbColorText.setBackgroundColor(schItem.GetRGBLedColor());
            timerRadio.setVisibility(View.GONE);
        }
        else {
            rgbColorText.setBackgroundColor(rgbColor);
            timerRadio.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Reads the group's current selection rather than the checkedId argument; -1 means nothing
        // is checked and is ignored.
        int id = group.getCheckedRadioButtonId();
        if (id >= 0) {
            RadioButton rdSel = (RadioButton)findViewById(id);
            if( rdSel != null )
                selectRadio(rdSel);
        }
    }

    @Override
    public boolean onCheckStateChanged(EsnCheckBox esnCheckBox) {
        updatePlugStatus();
        return false;
    }

    void showTimePicker() {
        // The picker uses 24-hour mode, and the chosen values go straight into schItem; save
        // validates them later.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        schItem.SchHour = hourOfDay;
                        schItem.SchMinute = minute;
                        updateTimeText();
                    }
                },
                schItem.SchHour, schItem.SchMinute, true);
        timePickerDialog.show();
    }

    void showDatePicker() {
        View view = View.inflate(this, R.layout.dlg_datetime_sel, null);
        final DatePicker datePicker = (DatePicker)view.findViewById(R.id.sel_date);
        final TimePicker timePicker = (TimePicker)view.findViewById(R.id.sel_time);

        // A mask of 0 means no date is stored yet, so the dialog opens on the current date and
        // time.
        if( schItem.SchMask == 0 ) {
            Calendar c = Calendar.getInstance();
            datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        }
        else {
            // Picker months are 0-based, so the stored 1-based month is reduced here and increased
            // again when it is read back.
            datePicker.init(schItem.GetSchMaskDateYear(), schItem.GetSchMaskDateMonth() - 1, schItem.GetSchMaskDateDay(), null);
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(schItem.SchHour);
            timePicker.setCurrentMinute(schItem.SchMinute);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle(R.string.str_TimeOper);
        builder.setPositiveButton(android.R.string.ok, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Only the OK button writes back; dismissing the dialog leaves schItem
                        // unchanged.
                        schItem.SetSchMaskDateYMD(datePicker.getYear(),
                                                datePicker.getMonth() + 1, datePicker.getDayOfMonth());
                        schItem.SchHour = timePicker.getCurrentHour();
                        schItem.SchMinute = timePicker.getCurrentMinute();
                        updateTimeText();
                    }
                });
        builder.show();
    }

    @Override
    public void onClick(View view) {
        if (view == okButton) {
            save();
        } else if (view == cancelButton) {
            finish();
        } else if (view == setTimeButton) {
            // One-time entries need a date as well as a time, so they get the combined dialog;
            // other types get only the time picker.
            if (oneTimeRadio.isChecked()) {
                showDatePicker();
            } else {
                showTimePicker();
            }
        }
    }

    /**
     * Returns true once validation passes and startOperation has been called, even if the first
     * commit then fails; it returns false when the device is missing or offline or a check fails.
     */
    boolean save() {
        boolean bRet = false;

        if (device != null) {
            if (!device.isOnline()) {
                showToast(device.getStatusString());
            } else {
                // SchOper is written before validation, so it keeps the box state even when the
                // entry is rejected.
                if( plugCheckBox.isCheckOn() ) schItem.SchOper = 1;
                else schItem.SchOper = 0;

                boolean bTips = true;
                if (timerRadio.isChecked()) {               // Timer
                    if (isZeroTimeOrInvalid(bTips))
                        return bRet;
                    // Timer entries are limited by the timer capacity, while all other types share
                    // the schedule list capacity.
                    if( device.isTimerSchFull() ) {
                        showToast(getString(R.string.stralm_schitem_full));
                        return bRet;
                    }
                    schItem.SchType = 1;
                } else if (oneTimeRadio.isChecked()) {      // Onetime
                    if (validateDate() == false)
                        return bRet;
                    if( device.isSchListFull() ) {
                        showToast(getString(R.string.stralm_schitem_full));
                        return bRet;
                    }
                    schItem.SchType = 2;
                } else if (dayRadio.isChecked()) {          // Day
                    if (isInvalidTime(bTips))
                        return bRet;
                    if( device.isSchListFull() ) {
                        showToast(getString(R.string.stralm_schitem_full));
                        return bRet;
                    }
                    // Daily entries carry no day mask.
                    schItem.SchMask = 0;
                    schItem.SchType = 3;
                } else if (weekRadio.isChecked()) {         // Week
                    if (isInvalidTime(bTips))
                        return bRet;
                    if( device.isSchListFull() ) {
                        showToast(getString(R.string.stralm_schitem_full));
                        return bRet;
                    }
                    // The mask is stored before the empty check, so with no weekday ticked SchMask
                    // is left at 0 and nothing is sent.
                    schItem.SchMask = buildWeekMask();
                    if (schItem.SchMask == 0) {
                        showToast(getString(R.string.stralm_selrepeat_date));
                        return bRet;
                    }
                    schItem.SchType = 4;
                } else if (monthRadio.isChecked()) {        // Month
                    if (isInvalidTime(bTips))
                        return bRet;
                    if( device.isSchListFull() ) {
                        showToast(getString(R.string.stralm_schitem_full));
                        return bRet;
                    }
                    schItem.SchMask = buildMonthMask();
                    if (schItem.SchMask == 0) {
                        showToast(getString(R.string.stralm_selrepeat_date));
                        return bRet;
                    }
                    schItem.SchType = 5;
                }
                // Commits and starts polling; the log line shows the mask and operation that were
                // just set.
                startOperation();
                Log.d("SCHITM", "SchMsk:"+schItem.SchMask+", SchOper:"+schItem.SchOper);
                bRet = true;
            }
        }

        return bRet;
    }

    public boolean commitSchItem() {
        boolean bRet = false;

        // RGB LED entries take the colour passed in (rgbColor) on every commit.
        if( device.isRGBLed() ) {
            schItem.SetRGBLedColor(rgbColor);
            Log.d("SCHITM", String.format("SchItem SetRGBLedColor Color %08x:, Mask 0x%08x", rgbColor,schItem.SchMask));
        }

        // Timer entries go through setTimerSchItem and never enter schItemList; all other types
        // are written into the list, and the whole list is uploaded.
        if( schItem.SchType == 1 ) {
            if (device.setTimerSchItem(schItem) == false)
                return bRet;
        }
        else {
            // pollOperation calls this again on each retry. After the first append the entry's
            // index is kept, so later calls upload the list without adding it again.
            if( schItemIndex == -1 ) {          // Insert
                device.schItemList.add(schItem);
                schItemIndex = device.schItemList.size() - 1;
            }
            else                                // the edited copy takes the entry's place
                device.schItemList.set(schItemIndex, schItem);

            if (device.uploadSchList() == false)
                return bRet;
        }

        return true;
    }

    public void onOperationSuccess() {
        // Marks the operation done, closes the progress dialog and finishes with result code 1.
        operationDone = true;
        dismissProgress();
        setResult(1);
        finish();
    }

    public void sendDoneMessage() {
        operationDone = true;
        // Posting message 2 runs onOperationSuccess on the handler's thread, which is the thread
        // that created the activity.
        Message msg = Message.obtain();
        msg.what = 2;
        handler.sendMessage(msg);
    }

    public void pollOperation() {
        // A null dialog means the operation was dismissed or cancelled, so leftover delayed
        // messages end here.
        if (progressDialog == null)
            return;

        if (operationDone) {
            dismissProgress();
            setResult(1);
            finish();
        } else if (device.isOnline() == false) {
            dismissProgress();
            showToast(getString(R.string.str_oper_failed));
        }
        else {
            // Recommits on every poll and ignores the result. Starting from 5, polls at 3, 6, 9,
            // 12 and 15 seconds each reschedule, and the poll at 18 seconds commits once more and
            // then times out.
            commitSchItem();
            if (retryCountdown < 1) {
                device.cancelOperation();
                dismissProgress();
                showToast(getString(R.string.stralm_oper_timeout));
            } else {
                Message msg = Message.obtain();
                msg.what = 1;
                handler.sendMessageDelayed(msg, 3000);
                retryCountdown--;
            }
        }
    }

    void dismissProgress() {
        if (progressDialog != null) {
            // Zeroing the countdown together with the dialog leaves no retries for a later
            // operation to inherit.
            retryCountdown = 0;
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    void startOperation() {
        // Clearing any earlier operation first means the null check below always passes.
        dismissProgress();

        if (progressDialog == null) {
            if (device != null) {
                if (device.isOnline()) {
                    if( commitSchItem() == false )
                        showToast(getString(R.string.str_oper_failed));
                    else {
                        operationDone = false;
                        retryCountdown = 5;
                        Message msg = Message.obtain();
                        msg.what = 1;
                        handler.sendMessageDelayed(msg, 3000);
                        // The dialog can be cancelled; cancelListener then nulls it, which stops
                        // the loop at the next poll. The first poll is posted before the dialog
                        // exists, but both run on the same thread, so the poll cannot run before
                        // the dialog is shown.
                        progressDialog = ProgressDialog.show(this, "", "", true, true, cancelListener);
                    }
                }
            }
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                pollOperation();
            } else if (msg.what == 2) {
                onOperationSuccess();
            }
        }
    };

    private DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Only the reference is cleared; retryCountdown keeps its value until the next
            // dismissProgress.
            progressDialog = null;
            operationDone = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dev_sch_item);

        Integer iIdx;

        cam = (BeanCam)getIntent().getSerializableExtra("cam");
        // The device is resolved only for a cam with a non-zero ID; otherwise device stays null
        // and save does nothing.
        if( cam != null && cam.getID() != 0 ) {
            device = P2PDeviceManager.getInstance().getDevice(cam.getID());
            // A missing "idx" means a new entry; an index outside the list is also treated as new.
            iIdx = (Integer)getIntent().getSerializableExtra("idx");
            if (iIdx == null )
                iIdx = -1;
            if( iIdx >= 0 && iIdx < device.schItemList.size() ) {
                // Edits a copy: a cancelled or refused edit leaves the listed entry as it was.
                schItem = new P2PDataSchItem();
                new FieldComparer().copyFields(device.schItemList.get(iIdx), schItem);
                schItemIndex = iIdx;
            }
        }

        // The same variable is reused for the optional colour extra.
        iIdx = (Integer)getIntent().getSerializableExtra("rgbclr");
        if (iIdx != null )
            rgbColor = iIdx;

        // Without a valid index, a blank entry is created and schItemIndex stays -1, so
        // commitSchItem will append it.
        if( schItem == null )
            schItem = new P2PDataSchItem();

        // Both checkbox arrays and their ID tables must exist before initViews, which fills the
        // arrays from these IDs.
        weekCheckBoxes = new CheckBox[7];
        weekCheckBoxIds = new int [] {
                R.id.chkWeek0, R.id.chkWeek1, R.id.chkWeek2, R.id.chkWeek3,
                R.id.chkWeek4, R.id.chkWeek5, R.id.chkWeek6
        };

        monthCheckBoxes = new CheckBox[31];
        monthCheckBoxIds = new int [] {
                R.id.chkMon1, R.id.chkMon2, R.id.chkMon3, R.id.chkMon4, R.id.chkMon5,
                R.id.chkMon6, R.id.chkMon7, R.id.chkMon8, R.id.chkMon9, R.id.chkMon10,
                R.id.chkMon11, R.id.chkMon12, R.id.chkMon13, R.id.chkMon14, R.id.chkMon15,
                R.id.chkMon16, R.id.chkMon17, R.id.chkMon18, R.id.chkMon19, R.id.chkMon20,
                R.id.chkMon21, R.id.chkMon22, R.id.chkMon23, R.id.chkMon24, R.id.chkMon25,
                R.id.chkMon26, R.id.chkMon27, R.id.chkMon28, R.id.chkMon29, R.id.chkMon30,
                R.id.chkMon31
        };

        initViews();

        // Published only after the views are ready.
        currentInstance = this;
    }
    @Override
    protected void onDestroy() {
        currentInstance = null;
        super.onDestroy();
    }
}
