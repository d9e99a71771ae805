/*
 * Creates or edits one schedule entry of a device. The entry kind comes from the "schType" extra,
 * and the device is looked up from the "cam" extra. An "idx" extra selects an existing entry, and
 * the screen works on a field copy of it. The radio buttons map to the item's SchType (timer,
 * one-time, daily, weekly, monthly), and the pickers and checkboxes write hour, minute, date and
 * mask into the copy. On OK, submit validates the choice for the selected kind, commitSchItem
 * writes the item to the device, and startOperation shows a progress dialog. It then polls every 3
 * s through the Handler until onOperationCompleted arrives, the device goes offline, the user
 * cancels or the retries run out. The static instance refers to the live screen from the end of
 * onCreate until onDestroy.
 */
package com.zenvonia.BaseESNApp;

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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataSchInfor;
import com.zenvonia.p2pComm.P2PDataSchItem;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.FieldComparer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DevSchItemActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, EsnCheckBox.OnCheckChangeListener {

    /**
     * Null whenever no screen is live; set only after views are initialised.
     */
    static DevSchItemActivity instance = null;

    public static DevSchItemActivity getInstance() {
        return instance;
    }

    private TextView titleText = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private RadioGroup scheduleTypeGroup = null;
    private RadioButton timerRadio = null;
    private RadioButton oneTimeRadio = null;
    private RadioButton dayRadio = null;
    private RadioButton weekRadio = null;
    private RadioButton monthRadio = null;

    private LinearLayout weekLayout;
    private CheckBox[] weekCheckBoxes;
    private int[] weekCheckBoxIds;

    private LinearLayout monthLayout;
    private CheckBox[] monthCheckBoxes;
    private int[] monthCheckBoxIds;

    private TextView plugOperText;
    private TextView rgbColorText;
    private EsnCheckBox plugOperCheckBox;
    private Button setTimeButton;
    private LinearLayout clockTimeLayout;
    private EditText edRingTime, edRingInterval, edRingRepeat;

    private RadioButton selectedRadio = null;

    private BeanCam cam = null;
    private CamDevice device = null;

    /**
     * Never null after onCreate: it is either a copy of the listed item or a new default item.
     */
    private P2PDataSchItem schItem = null;
    /**
     * -1 means a new item; otherwise it is the item's position in the device list for schType,
     * which commitSchItem overwrites.
     */
    private int schItemIndex = -1;
    /**
     * Overridden by the "rgbclr" extra, and when editing, by the item's own colour in
     * refreshViews.
     */
    private int ledColor = 0xffffff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dev_sch_item);

        // Falls back to the field initialiser value 0 when the extra is missing.
        schType = getIntent().getIntExtra("schType", schType);
        cam = (BeanCam) getIntent().getSerializableExtra("cam");

        // Each failed lookup breaks out of this single-pass loop and leaves schItem null, so the
        // default below builds a new item. For example, an idx of 3 with a 3-item list breaks and
        // creates a new entry.
        do {
            if (cam == null || cam.getID() == 0)
                break;
            device = CamManager.getInstance().findCamById(cam.getID());
            if (device == null)
                break;
            List<P2PDataSchItem> schItems = device.getSchItemList(schType);
            Integer idx = (Integer) getIntent().getSerializableExtra("idx");
            if (idx == null)
                idx = -1;
            if (idx < 0 || idx >= schItems.size())
                break;
            // Edits a copy: a cancelled or refused edit leaves the listed item as it was.
            schItem = new P2PDataSchItem();
            new FieldComparer().copyFields(schItems.get(idx), schItem);
            this.schItemIndex = idx;
        } while (false);

        Integer iColor = (Integer) getIntent().getSerializableExtra("rgbclr");
        if (iColor != null)
            ledColor = iColor;
        // A new item starts with SchVer 1 and SchOper 1, so the on/off checkbox starts checked.
        // Clock items are also seeded with 3, 1, 3 through the same setter submit uses for the
        // ring time, interval and repeat fields.
        if (schItem == null) {
            schItem = new P2PDataSchItem();
            schItem.SchVer = 1;
            schItem.SchOper = 1;
            if (schType == P2PDataSchInfor.P2PDEV_SCH_CLOCK)
                schItem.SetClockItemTimeValue(3, 1, 3);
        }
        // Box i stands for mask bit i in both arrays. Month box chkMon1 sits at index 0, so day 1
        // is bit 0 and day 31 is bit 30.
        weekCheckBoxes = new CheckBox[7];
        weekCheckBoxIds = new int[]{R.id.chkWeek0, R.id.chkWeek1, R.id.chkWeek2, R.id.chkWeek3,
                R.id.chkWeek4, R.id.chkWeek5, R.id.chkWeek6,
        };
        monthCheckBoxes = new CheckBox[31];
        monthCheckBoxIds = new int[]{
                R.id.chkMon1, R.id.chkMon2, R.id.chkMon3, R.id.chkMon4, R.id.chkMon5, R.id.chkMon6, R.id.chkMon7, R.id.chkMon8,
                R.id.chkMon9, R.id.chkMon10, R.id.chkMon11, R.id.chkMon12, R.id.chkMon13, R.id.chkMon14, R.id.chkMon15,
                R.id.chkMon16, R.id.chkMon17, R.id.chkMon18, R.id.chkMon19, R.id.chkMon20, R.id.chkMon21, R.id.chkMon22,
                R.id.chkMon23, R.id.chkMon24, R.id.chkMon25, R.id.chkMon26, R.id.chkMon27, R.id.chkMon28, R.id.chkMon29,
                R.id.chkMon30, R.id.chkMon31
        };
        // Must come after the id arrays are filled, because initViews resolves each checkbox
        // through them.
        initViews();
        instance = this;
    }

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
        titleText = (TextView) findViewById(R.id.lbTitle);

        scheduleTypeGroup = (RadioGroup) findViewById(R.id.rdgrpSch);
        timerRadio = (RadioButton) findViewById(R.id.rdTimer);
        oneTimeRadio = (RadioButton) findViewById(R.id.rdOneTime);
        dayRadio = (RadioButton) findViewById(R.id.rdDay);
        weekRadio = (RadioButton) findViewById(R.id.rdWeek);
        monthRadio = (RadioButton) findViewById(R.id.rdMonth);

        clockTimeLayout = (LinearLayout) findViewById(R.id.layClockTime);
        edRingTime = (EditText) findViewById(R.id.edRingTime);
        edRingInterval = (EditText) findViewById(R.id.edRingInterval);
        edRingRepeat = (EditText) findViewById(R.id.edRingRepeeat);

        // Only the default schedule type offers monthly and one-time entries.
        if (this.schType != P2PDataSchInfor.P2PDEV_SCH_DEF) {
            monthRadio.setVisibility(View.GONE);
            oneTimeRadio.setVisibility(View.GONE);
        }
        // Registered before refreshViews runs, so the first selection already goes through
        // onCheckedChanged.
        scheduleTypeGroup.setOnCheckedChangeListener(this);

        weekLayout = (LinearLayout) findViewById(R.id.layWeek);
        for (int i = 0; i < 7; i++) {
            weekCheckBoxes[i] = (CheckBox) findViewById(weekCheckBoxIds[i]);
        }

        monthLayout = (LinearLayout) findViewById(R.id.layMonth);
        for (int i = 0; i < 31; i++) {
            monthCheckBoxes[i] = (CheckBox) findViewById(monthCheckBoxIds[i]);
        }

        plugOperText = (TextView) findViewById(R.id.lbPlugOper);
        rgbColorText = (TextView) findViewById(R.id.lbRGBColor);
        plugOperCheckBox = (EsnCheckBox) findViewById(R.id.chkPlugOper);
        setTimeButton = (Button) findViewById(R.id.btnSetTime);
        plugOperCheckBox.listener = this;
        setTimeButton.setOnClickListener(this);

        if (schType == P2PDataSchInfor.P2PDEV_SCH_CLOCK) {
            titleText.setText(getString(R.string.str_fun_AlarmClock));
        } else
            clockTimeLayout.setVisibility(View.GONE);

        // Runs last, because it needs every view above to be resolved.
        refreshViews();
    }

    /**
     * When checking rd changes the group's selection, onCheckedChanged re-enters this method with
     * the same button and does the restyling. The outer call then finds selectedRadio already
     * equal to rd and returns early.
     */
    void setSelectedRadio(RadioButton rd) {
        if (rd != null)
            rd.setChecked(true);
        if (selectedRadio == rd)
            return;

        if (selectedRadio != null) {
            selectedRadio.setBackgroundResource(R.color.clr_NULL);
            selectedRadio.setTextColor(getResources().getColor(R.color.clr_tabtxt));
        }
        selectedRadio = rd;
        selectedRadio.setBackgroundResource(R.color.clr_livetool_bg);
        selectedRadio.setTextColor(getResources().getColor(R.color.clr_tabtxt_a));

        // The week and month panels are reloaded from schItem.SchMask each time they are shown.
        // Ticks not yet submitted are lost when switching kinds, because SchMask is only written
        // in submit.
        if (selectedRadio == timerRadio || selectedRadio == oneTimeRadio || selectedRadio == dayRadio) {
            monthLayout.setVisibility(View.GONE);
            weekLayout.setVisibility(View.GONE);
        } else if (selectedRadio == weekRadio) {
            monthLayout.setVisibility(View.GONE);
            weekLayout.setVisibility(View.VISIBLE);
            updateWeekChecks();
        } else if (selectedRadio == monthRadio) {
            monthLayout.setVisibility(View.VISIBLE);
            weekLayout.setVisibility(View.GONE);
            updateMonthChecks();
        }

        updateTimeButtonText();
        // Syncs the on/off box with the item each time the kind changes.
        plugOperCheckBox.setChecked(schItem.SchOper != 0);
        updatePlugOperText();
    }

    void updateTimeButtonText() {
        // Only one-time entries carry a date, so only they show it on the button.
        if (selectedRadio == oneTimeRadio) {
            setTimeButton.setText(String.format("%s : %s %s",
                    getString(R.string.str_TimeOper),
                    schItem.MakeSchOnetimeDateShow(),
                    schItem.MakeSchTimeStringShow()));
        } else {
            setTimeButton.setText(String.format("%s : %s",
                    getString(R.string.str_TimeOper),
                    schItem.MakeSchTimeStringShow()));
        }
    }

    int schType = 0;

    /**
     * True for any LED schedule. For other types it is true only when the type is not relay, a
     * device was found, and that device reports itself as a light device.
     */
    boolean isDeviceSchedule() {
        return (schType == P2PDataSchInfor.P2PDEV_SCH_LED || (schType != P2PDataSchInfor.P2PDEV_SCH_RELAY && device != null ? device.isLightDevice() : false));
    }

    void updatePlugOperText() {
        // Clock entries read as enabled/disabled, device (LED) schedules as LED on/off, and all
        // others as plug on/off. The colour swatch shows only for device schedules on non-ES90PIR
        // devices.
        if (schType == P2PDataSchInfor.P2PDEV_SCH_CLOCK) {
            rgbColorText.setVisibility(View.GONE);
            if (plugOperCheckBox.isChecked())
                plugOperText.setText(R.string.str_Enabled);
            else
                plugOperText.setText(R.string.str_Disabled);
        } else if (isDeviceSchedule()) {
            if (device.devInfo.isDeviceES90PIR())
                rgbColorText.setVisibility(View.GONE);
            else
                rgbColorText.setVisibility(View.VISIBLE);
            if (plugOperCheckBox.isChecked())
                plugOperText.setText(R.string.str_LEDOn);
            else
                plugOperText.setText(R.string.str_LEDOFF);
        } else {
            rgbColorText.setVisibility(View.GONE);
            if (plugOperCheckBox.isChecked())
                plugOperText.setText(R.string.str_PlugOn);
            else
                plugOperText.setText(R.string.str_PlugOFF);
        }
    }

    /**
     * Week and month boxes both read the same SchMask bits. A mask of 5 ticks week boxes 0 and 2,
     * or month days 1 and 3.
     */
    void updateWeekChecks() {
        for (int i = 0; i < 7; i++) {
            weekCheckBoxes[i].setChecked(schItem.isSchmaskSelected(i));
        }
    }

    void updateMonthChecks() {
        for (int i = 0; i < 31; i++) {
            monthCheckBoxes[i].setChecked(schItem.isSchmaskSelected(i));
        }
    }

    /**
     * Maps the stored SchType to a radio button, and any unknown value falls back to timer.
     */
    public void refreshViews() {
        switch (schItem.SchType) {
            case P2PDataSchItem.P2PDEVSCH_TIMER:
                setSelectedRadio(timerRadio);
                break;
            case P2PDataSchItem.P2PDEVSCH_ONE:
                setSelectedRadio(oneTimeRadio);
                break;
            case P2PDataSchItem.P2PDEVSCH_DAY:
                setSelectedRadio(dayRadio);
                break;
            case P2PDataSchItem.P2PDEVSCH_WEEK:
                setSelectedRadio(weekRadio);
                break;
            case P2PDataSchItem.P2PDEVSCH_MONTH:
                setSelectedRadio(monthRadio);
                break;
            default:
                setSelectedRadio(timerRadio);
                break;
        }
        // An existing item cannot be switched to timer, so the timer choice is hidden while
        // editing, and the swatch takes the item's stored colour.
        if (schItemIndex >= 0) {
            ledColor = schItem.GetRGBLedColor();
            rgbColorText.setBackgroundColor(ledColor);
            timerRadio.setVisibility(View.GONE);
        } else {
            rgbColorText.setBackgroundColor(ledColor);
            timerRadio.setVisibility(View.VISIBLE);
        }
        if (schType == P2PDataSchInfor.P2PDEV_SCH_CLOCK) {
            edRingTime.setText(String.format("%d", schItem.GetClockItemTimeAct()));
            edRingInterval.setText(String.format("%d", schItem.GetClockItemTimeDelay()));
            edRingRepeat.setText(String.format("%d", schItem.GetClockItemRepeat()));
        }
    }

    @Override
    public void onClick(View v) {
        // On success the screen stays open behind the progress dialog until polling finishes it,
        // so the return value needs no action here.
        if (v == okButton) {
            if (submit()) {
            }
        } else if (v == cancelButton) {
            finish();
        } else if (v == setTimeButton) {
            // One-time entries need a date as well as a time, so they get the combined dialog.
            if (oneTimeRadio.isChecked()) {
                showDateTimePicker();
            } else {
                showTimePicker();
            }
        }
    }

    @Override
    public boolean onCheckChanged(EsnCheckBox chkBox) {
        updatePlugOperText();
        return false;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Reads the group's current selection rather than checkedId; the value is -1 when the
        // group is cleared, which is skipped.
        int radioButtonId = group.getCheckedRadioButtonId();
        if (radioButtonId >= 0) {
            RadioButton rb = (RadioButton) findViewById(radioButtonId);
            if (rb != null) {
                setSelectedRadio(rb);
            }
        }
    }

    void showDateTimePicker() {
        View view = View.inflate(this, R.layout.dlg_datetime_sel, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.sel_date);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.sel_time);
        // A zero mask means no one-time date has been stored yet, so the pickers start at the
        // current date and time.
        if (schItem.SchMask == 0) {
            Calendar calendar = Calendar.getInstance();
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        } else {
            // The item stores months 1–12 while DatePicker uses 0–11, hence the -1 here and the +1
            // when saving; item month 3 is picker month 2.
            datePicker.init(schItem.GetSchMaskDateYear(), schItem.GetSchMaskDateMonth() - 1, schItem.GetSchMaskDateDay(), null);
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(schItem.SchHour);
            timePicker.setCurrentMinute(schItem.SchMinute);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle(R.string.str_TimeOper);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Values are stored even if validateDate then rejects them. The toast only warns,
                // and submit validates again.
                schItem.SetSchMaskDateValue(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
                schItem.SchHour = timePicker.getCurrentHour();
                schItem.SchMinute = timePicker.getCurrentMinute();
                schItem.SchSec = 0;
                updateTimeButtonText();
                validateDate();
            }
        });
        builder.show();
    }

    void showTimePicker() {
        // Seeded from the item's current hour and minute in 24-hour mode. Seconds are always reset
        // to 0.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                schItem.SchHour = hour;
                schItem.SchMinute = minute;
                schItem.SchSec = 0;
                updateTimeButtonText();
            }
        }, schItem.SchHour, schItem.SchMinute, true);
        timePickerDialog.show();
    }

    void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * The validate* helpers return true when the value is invalid. Valid ranges are hour 0–23 and
     * minute 0–59.
     */
    boolean validateTimeRange(boolean showMsg) {
        if (schItem.SchHour < 0 || schItem.SchMinute < 0 || schItem.SchHour > 23 || schItem.SchMinute > 59) {
            if (showMsg) {
                showToast(getString(R.string.stralm_invalid_time));
            }
            return true;
        }
        return false;
    }

    // Returns true when the one-time date is less than three minutes ahead of now
    boolean validateFutureTime(boolean showMsg) {
        // Builds a local time from the item's date (month -1) and time with zero seconds, then
        // rejects it if it falls before now plus 3 minutes. At 10:00 a time of 10:02 is rejected
        // and 10:03 is accepted. Any exception also counts as invalid.
        try {
            GregorianCalendar gc = new GregorianCalendar(schItem.GetSchMaskDateYear(),
                    schItem.GetSchMaskDateMonth() - 1, schItem.GetSchMaskDateDay(), schItem.SchHour, schItem.SchMinute, 0);
            Date sd = gc.getTime();
            Calendar cl = Calendar.getInstance();
            cl.setTime(new Date());
            cl.add(Calendar.MINUTE, 3);
            Date pd = cl.getTime();
            if (sd.before(pd)) {
                if (showMsg) {
                    showToast(getString(R.string.stralm_invalid_time));
                }
                return true;
            }
        } catch (Exception e) {
            if (showMsg) {
                showToast(getString(R.string.stralm_invalid_time));
            }
            return true;
        }
        return false;
    }

    /**
     * A timer of 00:00 is refused even though it is in range, while 00:05 passes.
     */
    boolean validateNonZeroTime(boolean showMsg) {
        if ((schItem.SchHour == 0 && schItem.SchMinute == 0)
                || validateTimeRange(false)) {
            if (showMsg) {
                showToast(getString(R.string.stralm_invalid_time));
            }
            return true;
        }
        return false;
    }

    /**
     * Checked boxes 0 and 2 give 1 | 4 = 5.
     */
    int getWeekMask() {
        int mask = 0;
        for (int i = 0; i < 7; i++) {
            if (weekCheckBoxes[i].isChecked())
                mask |= (1 << i);
        }
        return mask;
    }

    /**
     * The highest bit used is 1 << 30, for day 31, so the mask stays a positive int.
     */
    int getMonthMask() {
        int mask = 0;
        for (int i = 0; i < 31; i++) {
            if (monthCheckBoxes[i].isChecked())
                mask |= (1 << i);
        }
        return mask;
    }

    /**
     * Unlike the helpers, this returns true when the entry is valid. It checks date validity
     * first, then the time range, then the 3-minute lead, and shows one toast for the first
     * failure.
     */
    boolean validateDate() {
        if (!schItem.isSchMaskDateOK()) {
            showToast(getString(R.string.stralm_invalid_time));
            return false;
        }
        if (validateTimeRange(true))
            return false;
        if (validateFutureTime(true))
            return false;

        return true;
    }

    boolean submit() {
        // An offline device gets its status text shown. With no device found, the method fails
        // silently.
        if (device == null || !device.isOnline()) {
            if (device != null)
                showToast(device.getStatusText());
            return false;
        }
        if (schType != P2PDataSchInfor.P2PDEV_SCH_DEF)
            schItem.SchVer = 1;

        if (plugOperCheckBox.isChecked()) {
            schItem.SchOper = 1;
        } else
            schItem.SchOper = 0;

        // An empty field becomes 0, and each value must lie within 1–200. For example, "5", "0",
        // "3" fails on the interval.
        if (schType == P2PDataSchInfor.P2PDEV_SCH_CLOCK) {
            int nR, nI, nP;
            String s = edRingTime.getText().toString();
            if (s.length() > 0)
                nR = Integer.parseInt(s);
            else
                nR = 0;
            s = edRingInterval.getText().toString();
            if (s.length() > 0)
                nI = Integer.parseInt(s);
            else
                nI = 0;
            s = edRingRepeat.getText().toString();
            if (s.length() > 0)
                nP = Integer.parseInt(s);
            else
                nP = 0;
            if (nR < 1 || nR > 200 || nI < 1 || nI > 200 || nP < 1 || nP > 200) {
                showToast(getString(R.string.str_InvalidClockTimeSet));
                return false;
            }
            schItem.SetClockItemTimeValue(nR, nI, nP);
        }

        // Timer capacity is checked even when editing. The other kinds check list capacity only
        // for new items, since an edit replaces its slot.
        if (timerRadio.isChecked()) {
            if (validateNonZeroTime(true))
                return false;
            if (device.isTimerSchFull(schType)) {
                showToast(getString(R.string.stralm_schitem_full));
                return false;
            }
            schItem.SchType = P2PDataSchItem.P2PDEVSCH_TIMER;
        } else if (oneTimeRadio.isChecked()) {
            if (!validateDate())
                return false;
            if (schItemIndex < 0 && device.isSchListFull(schType)) {
                showToast(getString(R.string.stralm_schitem_full));
                return false;
            }
            schItem.SchType = P2PDataSchItem.P2PDEVSCH_ONE;
        } else if (dayRadio.isChecked()) {
            if (validateTimeRange(true))
                return false;
            if (schItemIndex < 0 && device.isSchListFull(schType)) {
                showToast(getString(R.string.stralm_schitem_full));
                return false;
            }
            // Daily entries carry no mask; one-time entries keep the date mask set by the picker.
            schItem.SchMask = 0;
            schItem.SchType = P2PDataSchItem.P2PDEVSCH_DAY;
        } else if (weekRadio.isChecked()) {
            if (validateTimeRange(true))
                return false;
            if (schItemIndex < 0 && device.isSchListFull(schType)) {
                showToast(getString(R.string.stralm_schitem_full));
                return false;
            }
            // The mask is taken from the ticked boxes, and an empty selection is refused.
            schItem.SchMask = getWeekMask();
            if (schItem.SchMask == 0) {
                showToast(getString(R.string.stralm_selrepeat_date));
                return false;
            }
            schItem.SchType = P2PDataSchItem.P2PDEVSCH_WEEK;
        } else if (monthRadio.isChecked()) {
            if (validateTimeRange(true))
                return false;
            if (schItemIndex < 0 && device.isSchListFull(schType)) {
                showToast(getString(R.string.stralm_schitem_full));
                return false;
            }
            schItem.SchMask = getMonthMask();
            if (schItem.SchMask == 0) {
                showToast(getString(R.string.stralm_selrepeat_date));
                return false;
            }
            schItem.SchType = P2PDataSchItem.P2PDEVSCH_MONTH;
        }

        // Reached only after every check for the selected kind has passed.
        startOperation();
        Log.d("SCHITM", "SchMsk:" + schItem.SchMask + ", SchOper:" + schItem.SchOper);
        return true;
    }

    /**
     * The colour is written into the item only for device schedules. Timer entries go to the
     * device through setTimerSchItem; the other kinds go into the device list and are then saved.
     * Returns false when the device call fails.
     */
    public boolean commitSchItem() {
        if (isDeviceSchedule()) {
            schItem.SetRGBLedColor(ledColor, schType);
            Log.d("SCHITM", String.format("SchItem SetRGBLedColor Color %08x:, Mask 0x%08x", ledColor, schItem.SchMask));
        }
        if (schItem.SchType == P2PDataSchItem.P2PDEVSCH_TIMER) {
            if (!device.setTimerSchItem(schItem, schType))
                return false;
        } else {
            // A new item is added only once; an edited copy takes the place of its item.
            if (schItemIndex == -1 && !device.getSchItemList(schType).contains(schItem))
                device.getSchItemList(schType).add(schItem);
            else if (schItemIndex >= 0)
                device.getSchItemList(schType).set(schItemIndex, schItem);
            if (!device.saveSchedules(schType))
                return false;
        }
        return true;
    }

    /**
     * MSG_UPDATE_APPLY is a polling tick and MSG_APPLY_END is completion; both are handled on the
     * thread that created the handler.
     */
    public static final int MSG_UPDATE_APPLY = 1;
    public static final int MSG_APPLY_END = 2;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_APPLY:
                    checkOperationProgress();
                    break;
                case MSG_APPLY_END:
                    finishWithSuccess();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * This state is shared by startOperation, checkOperationProgress and dismissProgress. A null
     * dlg_waitting means no operation is being watched.
     */
    private boolean operationFinished = false;
    private int retryCount = 0;
    private ProgressDialog dlg_waitting = null;

    /**
     * Posts through the handler, so a caller on another thread still finishes the screen on the
     * handler's thread.
     */
    public void onOperationCompleted() {
        operationFinished = true;
        Message message = Message.obtain();
        message.what = MSG_APPLY_END;
        handler.sendMessage(message);
    }

    public void finishWithSuccess() {
        operationFinished = true;
        dismissProgress();
        setResult(1);
        finish();
    }

    public void checkOperationProgress() {
        // A tick that arrives after the dialog was dismissed or cancelled does nothing, so stale
        // delayed messages stop the polling.
        if (dlg_waitting == null)
            return;
        if (operationFinished) {
            dismissProgress();
            setResult(1);
            finish();
        } else {
            if (!device.isOnline()) {
                dismissProgress();
                showToast(getString(R.string.str_oper_failed));
                return;
            }
            // Each tick commits the item again, then either schedules the next tick or gives up.
            // Starting from 5, ticks at 3, 6, 9, 12 and 15 s count down to 0, and the tick at 18 s
            // resets the operation and reports a timeout.
            commitSchItem();
            if (retryCount < 1) {
                device.resetSchOperation(schType);
                dismissProgress();
                showToast(getString(R.string.stralm_oper_timeout));
            } else {
                Message message = Message.obtain();
                message.what = MSG_UPDATE_APPLY;
                handler.sendMessageDelayed(message, 3000);
                retryCount--;
            }
        }
    }

    /**
     * The dialog is cancelable. Cancelling it tells the device to drop the pending operation, and
     * the cleared dialog stops later ticks.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dismissProgress();
            device.resetSchOperation(schType);
        }
    };

    /**
     * Setting retryCount to 0 and the dialog to null is what makes pending ticks stop.
     */
    void dismissProgress() {
        if (dlg_waitting != null) {
            retryCount = 0;
            dlg_waitting.dismiss();
            dlg_waitting = null;
        }
    }

    /**
     * Any earlier dialog is dismissed first. The item is committed before anything is shown, so a
     * failed commit only toasts and starts no polling.
     */
    void startOperation() {
        dismissProgress();
        if (dlg_waitting != null)
            return;
        if (device == null || !device.isOnline())
            return;
        if (!commitSchItem()) {
            showToast(getString(R.string.str_oper_failed));
            return;
        }
        operationFinished = false;
        // Allows five rescheduled ticks after the first, so about 18 s in total before a timeout.
        retryCount = 5;
        Message message = Message.obtain();
        message.what = MSG_UPDATE_APPLY;
        handler.sendMessageDelayed(message, 3000);
        // Shown after the first tick is queued; the tick runs 3 s later on this same thread, so
        // the dialog exists by then.
        dlg_waitting = ProgressDialog.show(this, "", "", true, true, cancelListener);
    }
}
