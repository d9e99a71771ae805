/*
 * Edits a camera's SD card recording settings (record mode, resolution, file length, voice, loop
 * recording and a daily time window) and shows the card's size, free space and recording status.
 * onCreate finds the CamDevice from the "cam" extra and builds the spinner choices, and initViews
 * asks the device for its card settings. refreshView then copies device.sdRecCfg into the widgets
 * and keeps a snapshot in savedCfg. Device events for this camera go through the handler, which
 * re-runs refreshView and also drives format polling and the close after a save. confirmSave and
 * applySchedule write edits straight into device.sdRecCfg, and save sends them with
 * setSDCardRecCfg.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataSDCardRecCfg;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.EsnTimePickerDialog;
import com.zenvonia.p2pComm.tools.FieldComparer;
import com.zenvonia.p2pComm.tools.StyleableToast.StyleableToast;

import java.util.Calendar;

public class CamCfgSDCardRecActivity extends Activity implements  OnClickListener
{
    /**
     * Set at the end of onCreate and cleared in onDestroy, so getCurrent returns null before the
     * screen is built and after it is destroyed.
     */
    static  CamCfgSDCardRecActivity currentInstance = null;
	public  static CamCfgSDCardRecActivity getCurrent(){ return currentInstance;}
	
	private RelativeLayout  titleLayout;
    
    private Spinner  recordSpinner = null;
    private String[] recordOptions;
    private ArrayAdapter recordAdapter;
    
    private Spinner  resolutionSpinner = null;
    private String[] resolutionOptions;
    private ArrayAdapter resolutionAdapter;
    
    private EditText fileLengthInput = null;
    private EsnCheckBox recVoiceCheck = null;
    private EsnCheckBox loopCheck = null;
    
    private TextView  sdStatusLabel = null;
    private TextView sdFreeLabel = null;
    private ProgressBar  sdSizeBar = null;
    private TextView  recStatusLabel = null;
    
	private Button  formatButton = null;
    private Button  okButton = null;
    private Button  cancelButton = null;
    
    private LinearLayout  resolutionLayout = null;
    
    private BeanCam cam = null;
    private CamDevice   device = null;
    /**
     * Number of 2-second polls left while a format runs: startFormat sets it to 100, pollResult
     * counts it down and dismissProgress zeroes it. A non-zero value also tells refreshView that a
     * format's progress dialog may be closed.
     */
    private int          waitCount = 0;
    private ProgressDialog   progressDialog = null;

    private LinearLayout timingLayout = null;
    private Button startTimingButton = null;
    private Button endTimingButton = null;
    private int recFrameWidth;
    private int recFrameHeight;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    /**
     * Whether the start and end times form a usable single window. parseSchedule sets it from the
     * loaded schedule and each time pick sets it to true.
     */
    boolean timingValid;
    private LinearLayout voiceLayout = null;
    /**
     * Kept in a field because the picker's listener reads it only when the user confirms a time.
     */
    boolean selectingStart = true;
    
    /**
     * Snapshot of the settings as last loaded. confirmSave compares against it to detect edits,
     * and the reject button copies it back.
     */
    private P2PDataSDCardRecCfg savedCfg = null;
    private FieldComparer cfgHelper = null;
    /**
     * Set once the user picks Save in the confirm dialog, after which Back closes the screen
     * without asking again.
     */
    private boolean saveRequested = false;
    private AppCustomize customize = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_cam_cfg_sdcard_rec);
    	
        // The extra must be present. An ID of 0 skips the lookup, and then device stays null and
        // initViews leaves the settings unfilled.
        cam = (BeanCam)getIntent().getSerializableExtra("cam");
        if(cam.getID() != 0)
        {
            device =  CamManager.getInstance().findCamById(cam.getID());
            if(device != null)
                device.loadDevInfo();
        }
                
        // Spinner positions are 0 none, 1 alarm, 2 all day and 3 timing. Position 3 has no device
        // mode of its own: it is stored as mode 2 with schedule bits, while modes 0 to 2 are
        // stored with every schedule word set to -1.
        recordOptions = new String[] { getString(R.string.str_rec_none), getString(R.string.str_rec_alarm),
                getString(R.string.str_rec_allday), getString(R.string.str_rec_timing)};
        
        recordAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, recordOptions);
        recordAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        customize = AppCustomize.getInstance(this);
        // Must run after customize is set, which it reads, and before the adapter below, which
        // wraps the array it fills.
        updateResolutionOptions();
        
        resolutionAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, resolutionOptions);
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        initViews();
        
    	currentInstance = this;
    }

    /**
     * Every branch yields three labels. Their order matters because getResolutionIndex and
     * updateResolutionFrame map position 0, 1 and 2 to the largest, middle and smallest frame. For
     * example, a standard-family H.264 camera that is 16:9 and not VR gets {"1080p", "960p",
     * "640p"}.
     */
    private void updateResolutionOptions() {
        // A camera ID of 0 or an unknown ID leaves device null, which falls through to the
        // generic choices.
        if(device != null && AppCustomize.getInstance().isStandardCamFamily() && !device.devInfo.isDeviceSupportFullHDRemark()) {
            if(device.videoParam.isHD2k4kDevice() && customize.getAppType() != AppCustomize.CamType.ESNAPP_LIZACAM) {
                resolutionOptions = new String[]{"4K", "2K", "1080p"};

            } else if(device.videoParam.ISHDH264Device()) {
                String res2 = "720p";
                String res3 = "480p";
                if(device.videoParam.isCam16X9ResluCam()) {
                    res2 = "960p";
                    res3 = "640p";
                }

                if(device.videoParam.isVRCam())
                    resolutionOptions = new String[]{"1296p", res2, res3};
                else
                    resolutionOptions = new String[]{"1080p", res2, res3};

            } else {
                if(AppCustomize.getInstance().isRecorderFamily()) {
                    resolutionOptions = new String[]{"1080p", "640p", "480p"};
                } else
                    resolutionOptions = new String[]{"720p", "640p", "480p"};
            }

        } else if(device != null && device.videoParam.ISHDH264Device() && !AppCustomize.getInstance().isP2pOrKeekoon()) {
            if(device.videoParam.ISFullHDDevice() || device.devInfo.isDeviceSupportFullHDRemark()) {
                resolutionOptions = new String[]{getString(R.string.str_resu_FullHD), getString(R.string.str_resu_High),
                        getString(R.string.str_resu_Low)};
            } else
                resolutionOptions = new String[]{getString(R.string.str_resu_HD), getString(R.string.str_resu_High),
                        getString(R.string.str_resu_Low)};
        } else {
            resolutionOptions = new String[]{getString(R.string.str_resu_High), getString(R.string.str_resu_Middle), getString(R.string.str_resu_Low)};
        }
    }

    @Override
	protected void onDestroy()
	{
		currentInstance = null;
		super.onDestroy();
	}

	void initViews()
	{
		titleLayout = (RelativeLayout)findViewById(R.id.layTitle);
		if(AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM)
		{
			titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
		}

        formatButton = (Button)findViewById(R.id.btnFormat);
        okButton = (Button)findViewById(R.id.btnOK);
        cancelButton = (Button)findViewById(R.id.btnCancel);
        startTimingButton = (Button)findViewById(R.id.startTiming);
        endTimingButton = (Button)findViewById(R.id.endTiming);

        resolutionSpinner = (Spinner)findViewById(R.id.selReslution);

        recordSpinner = (Spinner)findViewById(R.id.selRecord);
        fileLengthInput = (EditText)findViewById(R.id.edFileLen);
        recVoiceCheck = (EsnCheckBox)findViewById(R.id.chkRecVoice);
        loopCheck =  (EsnCheckBox)findViewById(R.id.chkRecLoop);
        timingLayout = (LinearLayout)findViewById(R.id.timingRecLayShow);
        resolutionLayout = (LinearLayout)findViewById(R.id.layRecReslu);
        voiceLayout = (LinearLayout)findViewById(R.id.llRecVoice);
        // Hidden for recorder-compatible apps; refreshView also hides it when the device lacks
        // microphone support. Nothing in this class shows it again.
        if(customize.isRecorderCompatible()){
            voiceLayout.setVisibility(View.GONE);
        }
        sdStatusLabel = (TextView)findViewById(R.id.lbSCardStatus);
    	sdSizeBar = (ProgressBar)findViewById(R.id.prgSDCardSize);
    	sdFreeLabel = (TextView)findViewById(R.id.lbSDCardFree);
    	recStatusLabel = (TextView)findViewById(R.id.lbSDRecStu);
    	recStatusLabel.setText("");
    	
    	formatButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        startTimingButton.setOnClickListener(this);
        endTimingButton.setOnClickListener(this);

        recordSpinner.setAdapter(recordAdapter);
        recordAdapter.notifyDataSetChanged();

        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionAdapter.notifyDataSetChanged();

        // The timing row is visible only for position 3, including when refreshView sets the
        // selection from the loaded mode.
        recordSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 3) {
                    timingLayout.setVisibility(View.VISIBLE);
                } else {
                    timingLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    	// The device is asked for its card settings and info first; refreshView then fills the
    	// screen from what is held locally, and later device events re-run it.
    	if(device != null)
    	{
    		device.requestSDCardRecCfg();
            device.loadSDCardRecCfg();
            device.loadDevInfo();
            device.refresh();
    		
    		refreshView();
    		
    		// The resolution row appears only for HD H.264 devices.
    		if(!device.videoParam.ISHDH264Device())
    		    resolutionLayout.setVisibility(View.GONE);
    		else
    		    resolutionLayout.setVisibility(View.VISIBLE);
    	}
	}
    
    @Override
	public void onClick(View v)
	{
		if(v == okButton)
		{
			save();
		}
	    else if (v == cancelButton)
	    {
	        finish();
        }
        else if (v == formatButton)
        {
            // The format starts only when the camera is online and formatSDCard reports success.
            // startFormat then shows a progress dialog and begins polling.
            if (!device.isOnline()) {
                showToast(getString(R.string.stralm_CameraOffLine));
            } else if (device.formatSDCard()) {
                startFormat();
            }
        }
        else if(v == startTimingButton){
            showTimePicker(true);
        }
        else if(v == endTimingButton){
            showTimePicker(false);
        }
	}

    /**
     * Opens a 24-hour picker seeded with the current start or end time. The chosen value goes
     * through applySchedule, so the buttons show it snapped to a 15-minute slot.
     */
    private void showTimePicker(boolean start){
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        int hour;
        int minute;
        if(start){
            hour = startHour;
            minute = startMinute;
        }else{
            hour = endHour;
            minute = endMinute;
        }
        selectingStart = start;
        EsnTimePickerDialog timePickerDialog = new EsnTimePickerDialog(CamCfgSDCardRecActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if(selectingStart) {
                    startHour = hourOfDay;
                    startMinute = minute;
                }else{
                    endHour = hourOfDay;
                    endMinute = minute;
                }
                // applySchedule checks timingValid before the next line sets it, so it sees the
                // value left by parseSchedule or by an earlier pick.
                applySchedule();
                timingValid = true;
            }
        }, hour, minute, true);
        timePickerDialog.show();
    }

    /**
     * Back is always consumed. Once Save was chosen it closes the screen; otherwise confirmSave
     * decides whether to ask first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            ret = true;
            if(saveRequested){
                finish();
            }else{
                confirmSave();
            }
        }else{
            ret = super.onKeyDown(keyCode,event);
        }
        return ret;
    }

    /**
     * Writes the widgets into device.sdRecCfg the same way save does, then compares the result
     * with the snapshot. Unchanged settings close at once. A changed mode always asks. Changes
     * within mode 0 or 1 close without asking and without sending: for example, a snapshot in mode
     * 1 with only the file length edited from 5 to 10 just closes. Changes within mode 2 ask.
     */
    private void confirmSave(){
        if(savedCfg == null)
            savedCfg = new P2PDataSDCardRecCfg();
        if(cfgHelper == null)
            cfgHelper = new FieldComparer();

        // Timing keeps the schedule words built by applySchedule under mode 2. Every other choice
        // clears all 21 words to -1 and uses the position itself as the mode.
        if(recordSpinner.getSelectedItemPosition() == 3){
            device.sdRecCfg.nRecMode = 2;
        }else {
            device.sdRecCfg.SchData0_0 = -1;
            device.sdRecCfg.SchData0_1 = -1;
            device.sdRecCfg.SchData0_2 = -1;
            device.sdRecCfg.SchData1_0 = -1;
            device.sdRecCfg.SchData1_1 = -1;
            device.sdRecCfg.SchData1_2 = -1;
            device.sdRecCfg.SchData2_0 = -1;
            device.sdRecCfg.SchData2_1 = -1;
            device.sdRecCfg.SchData2_2 = -1;
            device.sdRecCfg.SchData3_0 = -1;
            device.sdRecCfg.SchData3_1 = -1;
            device.sdRecCfg.SchData3_2 = -1;
            device.sdRecCfg.SchData4_0 = -1;
            device.sdRecCfg.SchData4_1 = -1;
            device.sdRecCfg.SchData4_2 = -1;
            device.sdRecCfg.SchData5_0 = -1;
            device.sdRecCfg.SchData5_1 = -1;
            device.sdRecCfg.SchData5_2 = -1;
            device.sdRecCfg.SchData6_0 = -1;
            device.sdRecCfg.SchData6_1 = -1;
            device.sdRecCfg.SchData6_2 = -1;
            device.sdRecCfg.nRecMode = recordSpinner.getSelectedItemPosition();
        }

        updateResolutionFrame();
        device.sdRecCfg.nRecFrameW = recFrameWidth;
        device.sdRecCfg.nRecFrameH = recFrameHeight;
        // An empty or unparsable length leaves nRecLong as it was, so bad text alone does not
        // count as an edit here.
        String filelenText = fileLengthInput.getText().toString();
        if (filelenText.length() > 0) {
            try {
                device.sdRecCfg.nRecLong = Integer.parseInt(filelenText);
            } catch (NumberFormatException e) {
            }
        }
        // For this app type bRecVoice keeps its loaded value here, while save always sends 0.
        if (AppCustomize.appType != AppCustomize.CamType.ESNAPP_HHMINICAM)
            device.sdRecCfg.bRecVoice = recVoiceCheck.isChecked() ? 1 : 0;

        device.sdRecCfg.bRecLoop = loopCheck.isChecked() ? 1 : 0;

        if(device.sdRecCfg.nRecMode == savedCfg.nRecMode) {
            if (!cfgHelper.fieldsEqual(savedCfg, device.sdRecCfg)) {
                if (device.sdRecCfg.nRecMode == 0 || device.sdRecCfg.nRecMode == 1) {
                    finish();
                } else {
                    showConfirmDialog();
                    setWindowAlpha(0.6f);
                }
            } else
                finish();
        }else{
            showConfirmDialog();
            setWindowAlpha(0.6f);
        }
    }

    /**
     * A dialog that cannot be cancelled, so only its two buttons close it. Reject copies savedCfg
     * back over device.sdRecCfg, the reverse of refreshView's copyFields call, and closes the
     * screen. Save undims the window, sets saveRequested and calls save. If save rejects the file
     * length, the screen stays open and the next Back closes it.
     */
    private void showConfirmDialog(){
        final Dialog commondialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        commondialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        commondialog.setContentView(R.layout.lay_alertdialog_green);
        commondialog.setCancelable(false);

        Button rejectBth = (Button) commondialog.findViewById(R.id.btnReject);
        rejectBth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                commondialog.dismiss();
                cfgHelper.copyFields(savedCfg,device.sdRecCfg);
                finish();
            }

        });
        Button okbth = (Button) commondialog.findViewById(R.id.btnSave);
        okbth.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                commondialog.dismiss();
                setWindowAlpha(1.0f);
                saveRequested = true;
                save();
            }

        });

        commondialog.show();
        // Width is set after show, to 60% of the display width in landscape and 80% in portrait;
        // for example, a 1080-pixel-wide portrait display gives 864.
        WindowManager.LayoutParams lp = commondialog.getWindow().getAttributes();
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            lp.width = (int) (this.getWindowManager().getDefaultDisplay().getWidth() * 0.6);
        else {
            lp.width = (int) (this.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
        }
        commondialog.getWindow().setAttributes(lp);

    }

    /**
     * Dims or undims the whole activity window; confirmSave uses 0.6 while the dialog is up.
     */
    private void setWindowAlpha(float alpha){
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    // Each bit of the three schedule words marks one 15-minute slot of the day.
    protected boolean  applySchedule() {
        // The day has 96 slots: bits 0 to 31 of word 0 hold slots 0 to 31, word 1 holds 32 to 63
        // and word 2 holds 64 to 95. A slot is on when its start minute t satisfies start <= t <
        // end, or, when start is later than end, t < end or t >= start, which wraps past midnight.
        // For example, 22:00 to 06:00 gives start 1320 and end 360, so slots 0 to 23 and 88 to 95
        // are on: word 0 is 16777215, word 1 is 0 and word 2 is -16777216.
        boolean ret = true;

        // Equal start and end times, or a not-yet-valid window, are refused with a toast and
        // return false.
        if(timingValid == true && !(startHour == endHour && startMinute == endMinute)) {

            int startTime = startHour * 60 + startMinute;
            int endTime = endHour * 60 + endMinute;
            int[] timing = new int[]{0, 0, 0};
            int currentTime = 0;
            long timeInc = 15;

            int timingIndex;
            // The bound is 24 * 60 / 15 = 96. A start that is not on a slot boundary rounds up:
            // 08:10 (490) first turns on the slot at 495, which is 08:15.
            for (timingIndex = 0; timingIndex < 24 * 60 / timeInc; timingIndex++) {
                if (startTime > endTime) {
                    if (currentTime < endTime || currentTime >= startTime) {
                        int dataIndex = timingIndex / 32;
                        int bitIndex = timingIndex % 32;
                        timing[dataIndex] |= 1 << bitIndex;
                    }
                } else {
                    if (currentTime >= startTime && currentTime < endTime) {
                        int dataIndex = timingIndex / 32;
                        int bitIndex = timingIndex % 32;
                        timing[dataIndex] |= 1 << bitIndex;
                    }
                }
                currentTime += timeInc;
            }

            // The same pattern is copied to all seven day groups, 0 through 6, so every day
            // records in the same window.
            device.sdRecCfg.SchData0_0 = timing[0];
            device.sdRecCfg.SchData0_1 = timing[1];
            device.sdRecCfg.SchData0_2 = timing[2];

            device.sdRecCfg.SchData1_0 = timing[0];
            device.sdRecCfg.SchData1_1 = timing[1];
            device.sdRecCfg.SchData1_2 = timing[2];

            device.sdRecCfg.SchData2_0 = timing[0];
            device.sdRecCfg.SchData2_1 = timing[1];
            device.sdRecCfg.SchData2_2 = timing[2];

            device.sdRecCfg.SchData3_0 = timing[0];
            device.sdRecCfg.SchData3_1 = timing[1];
            device.sdRecCfg.SchData3_2 = timing[2];

            device.sdRecCfg.SchData4_0 = timing[0];
            device.sdRecCfg.SchData4_1 = timing[1];
            device.sdRecCfg.SchData4_2 = timing[2];

            device.sdRecCfg.SchData5_0 = timing[0];
            device.sdRecCfg.SchData5_1 = timing[1];
            device.sdRecCfg.SchData5_2 = timing[2];

            device.sdRecCfg.SchData6_0 = timing[0];
            device.sdRecCfg.SchData6_1 = timing[1];
            device.sdRecCfg.SchData6_2 = timing[2];

            // Reading the bits back makes the buttons show the slot-aligned times that were
            // actually stored.
            parseSchedule();
            updateTimingText();
        }
        else{
            showToast(getString(R.string.str_TimingRecord));
            ret = false;
        }

        return ret;
    }

    private void updateTimingText(){

        // Each time is shown as two-digit hours and minutes after its label, for example "08:15".
        startTimingButton.setText(String.format("%s %02d:%02d", getString(R.string.str_StartTime), startHour, startMinute));
        endTimingButton.setText(String.format("%s %02d:%02d", getString(R.string.str_EndTime), endHour, endMinute));
    }

    // Reads the first on/off transitions of the day-0 schedule back into start and end times.
    private void parseSchedule(){
        // currentTime is advanced before each bit is tested, so the slot being tested starts at
        // currentTime - 15. A start is taken only from an on-transition after slot 0, and the end
        // comes from the first off-transition. Tracing the 22:00 to 06:00 words: slot 0 turns on
        // but sets no start, slot 24 turns off and sets the end to 06:00, and slot 88 turns on and
        // sets the start to 22:00. That is 3 transitions, so the window is valid. Words that are
        // all -1 give one transition and a start of 00:00 with the end of 23:59 set below.
        startHour = 0;
        startMinute = 0;
        endHour = 0;
        endMinute = 0;
        long timeInc = 15;

        int[] timing = new int[]{device.sdRecCfg.SchData0_0, device.sdRecCfg.SchData0_1, device.sdRecCfg.SchData0_2};

        boolean hasStart = false;
        boolean hasEnd = false;
        boolean transition = false;
        int transNumber = 0;

        int currentTime = 0;
        // Bit 31 is the sign bit, but the & test still sees it because 1 << 31 is that same bit.
        for(int i = 0; i < 3; i++){
            for(int j = 0; j < 32; j++){
                currentTime += timeInc;
                if((timing[i] & (1 << j)) != 0){
                    if(transition == false){
                        transition = true;
                        transNumber++;
                        if(hasStart == false && currentTime > timeInc) {
                            hasStart = true;
                            int slotTime = (int) (currentTime - timeInc);
                            startHour = slotTime / 60;
                            startMinute = slotTime % 60;
                        }
                    }
                }else{
                    if(transition){
                        transition = false;
                        transNumber++;
                        if(hasEnd == false) {
                            hasEnd = true;
                            int slotTime = (int) (currentTime - timeInc);
                            endHour = slotTime / 60;
                            endMinute = slotTime % 60;
                        }
                    }
                }
            }
        }

        // A window that is still on at midnight with no off-transition ends at 23:59, which avoids
        // showing 00:00 to 00:00.
        if(endHour == 0 && endMinute == 0 && transition && hasEnd == false){
            endHour = 23;
            endMinute = 59;
        }

        // One to three transitions describe a single window, possibly wrapping past midnight. No
        // bits set, or several separate windows, leave the pickers invalid.
        timingValid = transNumber > 0 && transNumber < 4;
    }

	/**
	 * Maps a stored frame size back to a spinner position, matching updateResolutionFrame. For
	 * HD-type devices, a width of 1000 or more gives 0; a narrower width gives 1, or 2 when the
	 * height is 400 or less. So 1920x1080 gives 0, 960x540 and 640x480 give 1, and 640x360 and
	 * 320x240 give 2. Other devices go by width alone: 640 gives 0, 320 gives 1 and anything else,
	 * such as 160, gives 2.
	 */
	int  getResolutionIndex(int frameW, int frameH)
	{
		int   ret = 0;
		
		if(device.videoParam.isHD2k4kDevice() || device.videoParam.ISHDH264Device() || device.videoParam.ISHDDevice())
        {
		    if(frameW < 1000)
		    {
		        ret = 1;
		        if(frameH <= 400)
		        {
		            ret = 2;
		        }
		    }
		}
    	else
    	{
	        if(frameW == 640)
	        	ret = 0;
	        else if(frameW == 320)
	        	ret = 1;
	        else
	        	ret = 2;
    	}
		return ret;
	}

    public void refreshView() {
        if (device != null) {
            // Modes 4 and above leave the mode spinner where it is. Mode 2 with all three day-0
            // words at -1 shows as all day (2); any other schedule shows as timing (3).
            if (device.sdRecCfg.nRecMode < 4) {
                if (device.sdRecCfg.nRecMode == 2) {
                    boolean noTiming = false;
                    if (device.sdRecCfg.SchData0_0 == -1 && device.sdRecCfg.SchData0_1 == -1 && device.sdRecCfg.SchData0_2 == -1)
                        noTiming = true;

                    if (noTiming)
                        recordSpinner.setSelection(device.sdRecCfg.nRecMode);
                    else
                        recordSpinner.setSelection(3);
                } else
                    recordSpinner.setSelection(device.sdRecCfg.nRecMode);
            }
            resolutionSpinner.setSelection(getResolutionIndex(device.sdRecCfg.nRecFrameW, device.sdRecCfg.nRecFrameH));

            fileLengthInput.setText(String.format("%d", device.sdRecCfg.nRecLong));
            recVoiceCheck.setChecked(device.sdRecCfg.bRecVoice != 0);
            loopCheck.setChecked(device.sdRecCfg.bRecLoop != 0);

            // && binds tighter than ||, so formatting is allowed when the size code is -2, or when
            // the size is positive and nothing is recording.
            formatButton.setEnabled(device.sdRecCfg.SDCardSize == -2 || device.sdRecCfg.SDCardSize > 0 && device.sdRecCfg.nRecStatus == 0);

            if (!device.devInfo.isSupportCamFunMic())
                voiceLayout.setVisibility(View.GONE);

            // The size codes -1, -2 and -3 each zero the bar and show a status message instead of
            // sizes, and the free-space label is left as it was.
            if (device.sdRecCfg.SDCardSize == -1) {
                sdSizeBar.setProgress(0);
                sdStatusLabel.setText(R.string.str_SD_not);
            } else if (device.sdRecCfg.SDCardSize == -2) {
                sdSizeBar.setProgress(0);
                sdStatusLabel.setText(R.string.str_need_formatsdcard);
            } else if (device.sdRecCfg.SDCardSize == -3) {
                sdSizeBar.setProgress(0);
                sdStatusLabel.setText(R.string.str_Formating);
            } else {
                sdStatusLabel.setText(String.format("%s:%d MBytes", getString(R.string.str_SDTotal_Space), device.sdRecCfg.SDCardSize));
                sdFreeLabel.setText(String.format("%s:%d MBytes", getString(R.string.str_SDFree_Space), device.sdRecCfg.SDCardFree));
                if (device.sdRecCfg.SDCardSize == 0)
                    sdSizeBar.setProgress(0);
                else {
                    // Percent used: for example, a size of 32000 and 8000 free gives 24000 * 100 /
                    // 32000 = 75.
                    int nwUsed = device.sdRecCfg.SDCardSize - device.sdRecCfg.SDCardFree;
                    sdSizeBar.setProgress(nwUsed * 100 / device.sdRecCfg.SDCardSize);
                }
                if (device.sdRecCfg.nRecStatus != 0)
                    recStatusLabel.setText(R.string.str_Recording);
                else
                    recStatusLabel.setText(R.string.str_Record_Stoped);
            }

            // Closes a format's progress dialog once the card no longer reports -3 while polls are
            // counting; save's dialog leaves waitCount at 0 and is not closed here.
            if (device.sdRecCfg.SDCardSize != -3 && waitCount != 0)
                dismissProgress();

            if(savedCfg == null)
                savedCfg = new P2PDataSDCardRecCfg();
            if(cfgHelper == null)
                cfgHelper = new FieldComparer();
            // The snapshot is refreshed only when copyFields returns true. Its frame size is then
            // replaced with the size derived from the spinner position just set, so it matches
            // what confirmSave will write for an untouched spinner.
            if(cfgHelper.copyFields(device.sdRecCfg,savedCfg)) {
                updateResolutionFrame();
                savedCfg.nRecFrameW = recFrameWidth;
                savedCfg.nRecFrameH = recFrameHeight;
                Log.i("SDCard", "m_SdRecConfig.SchData0_0:" + savedCfg.SchData0_0);
            }

            parseSchedule();
            updateTimingText();
        }
    }

    /**
     * Turns the resolution spinner position into recFrameWidth and recFrameHeight. For HD-type
     * devices, position 1 gives 960x540 on 16:9 cameras or 640x480 otherwise, position 2 gives
     * 640x360 or 320x240, and position 0 gives the full HD size. Other devices get 640x480,
     * 320x240 or 160x120.
     */
    private void updateResolutionFrame(){
        if (device.videoParam.isHD2k4kDevice() || device.videoParam.ISHDH264Device() || device.videoParam.ISHDDevice()) {
            switch (resolutionSpinner.getSelectedItemPosition()) {
                case (1):
                    if (device.videoParam.isCam16X9ResluCam()) {
                        recFrameWidth = 960;
                        recFrameHeight = 540;

                    } else {
                        recFrameWidth = 640;
                        recFrameHeight = 480;
                    }
                    break;
                case (2):
                    if (device.videoParam.isCam16X9ResluCam()) {
                        recFrameWidth = 640;
                        recFrameHeight = 360;
                    } else {
                        recFrameWidth = 320;
                        recFrameHeight = 240;
                    }
                    break;
                default:
                    // For an HD H.264 type that is neither HD nor Full HD, the camera's own frame
                    // size is kept.
                    if (device.videoParam.ISHDDevice()) {
                        recFrameWidth = 1280;
                        recFrameHeight = 720;
                    } else if (device.videoParam.ISFullHDDevice()) {
                        recFrameWidth = 1920;
                        recFrameHeight = 1080;
                    } else {
                        recFrameWidth = device.sdRecCfg.nRecFrameW;
                        recFrameHeight = device.sdRecCfg.nRecFrameH;
                    }
            }
        }else {
            switch (resolutionSpinner.getSelectedItemPosition()) {
                case (1):
                    recFrameWidth = 320;
                    recFrameHeight = 240;
                    break;
                case (2):
                    recFrameWidth = 160;
                    recFrameHeight = 120;
                    break;
                default:
                    recFrameWidth = 640;
                    recFrameHeight = 480;
            }
        }
    }
	
	/**
	 * Zeroing waitCount and dropping the dialog also stops pollResult, which acts only while a
	 * dialog exists.
	 */
	void dismissProgress()
	{
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		waitCount = 0;
	}
	
	/**
	 * Events for other devices are ignored. A matching event posts message 1 so that refreshView
	 * runs on the handler's thread rather than the caller's.
	 */
	public void onDeviceEvent(long  pEventObj)
	{
		if(device != null)
		{
			if(pEventObj == device.getHandle())
			{
				Message message = Message.obtain(); 
		        message.what = 1;
		        handler.sendMessage(message);
			}
		}
	}
	
    /**
     * Created when the activity is built, so it runs on that thread's looper. Message 1 refreshes
     * the view, 2 runs a format poll, and 3 closes the screen after a save.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
             switch (msg.what)
             {
             case 1:
                  refreshView();
                  break;
             case 2:
                 pollResult();
                 break;
             case 3:
            	 dismissProgress();
            	 finish();
            	 break;
             default:
                 break;
             }
        }
    };
    
   /**
    * Both progress dialogs can be cancelled by the user; cancelling removes no queued messages, so
    * a pending close after a save still happens.
    */
   private DialogInterface.OnCancelListener  cancelListener = new DialogInterface.OnCancelListener()
   {
		@Override
		public void onCancel(DialogInterface dialog)
		{
			dismissProgress();
		}
   };
	
	void  showToast(String msg)
	{
		// The font is loaded from assets on every call.
		StyleableToast  toast = new StyleableToast.Builder(this).
				length(Toast.LENGTH_LONG).text(msg)
				.textColor(Color.WHITE)
				.typeface(Typeface.createFromAsset(getAssets(), "fonts/HanHei-SC-bold.otf"))
				.backgroundColor(getResources().getColor(R.color.clr_AppTheme)).build();
		if(toast != null)
			toast.show();
	}
	
	/**
	 * Returns true only when setSDCardRecCfg accepts the settings and the saving dialog has been
	 * requested. An offline camera shows its status and closes the screen. A file length that is
	 * empty, not a number, or outside 1 to 60 shows a toast and keeps the screen open.
	 */
	boolean  save()
	{
		boolean  ret = false;
		
		if (device != null)
		{
            if (!device.isOnline())
            {
                showToast(String.format("%s\n%s: %s", getResources().getString(R.string.str_SaveFail), getResources().getString(R.string.str_DevState), device.getStatusText()));
                finish();
            }else
            {
				int  recMode, nFrameW, nFrameH, nFileLen, intParam;
				
				if(device != null)
				{
					try
					{
						String  filelenText = fileLengthInput.getText().toString();
						if(filelenText.length() < 1)
						{
							showToast(getString(R.string.stralm_invalid_filelen));
							return ret;
						}
						nFileLen = Integer.parseInt(filelenText);
						if(nFileLen < 1 || nFileLen > 60)
						{
							showToast(getString(R.string.stralm_invalid_filelen));
							return ret;
						}
					}
					catch(Exception e)
					{
						showToast(getString(R.string.stralm_invalid_filelen));
						return ret;
					}
                    updateResolutionFrame();
                    recMode = recordSpinner.getSelectedItemPosition();

                    // Timing is sent as mode 2. The schedule words are not among setSDCardRecCfg's
                    // arguments; here they are only cleared in device.sdRecCfg when another mode
                    // is chosen.
                    if(recMode == 3){
                        recMode = 2;
                    }
                    else{
                        device.sdRecCfg.SchData0_0 = -1;
                        device.sdRecCfg.SchData0_1 = -1;
                        device.sdRecCfg.SchData0_2 = -1;
                        device.sdRecCfg.SchData1_0 = -1;
                        device.sdRecCfg.SchData1_1 = -1;
                        device.sdRecCfg.SchData1_2 = -1;
                        device.sdRecCfg.SchData2_0 = -1;
                        device.sdRecCfg.SchData2_1 = -1;
                        device.sdRecCfg.SchData2_2 = -1;
                        device.sdRecCfg.SchData3_0 = -1;
                        device.sdRecCfg.SchData3_1 = -1;
                        device.sdRecCfg.SchData3_2 = -1;
                        device.sdRecCfg.SchData4_0 = -1;
                        device.sdRecCfg.SchData4_1 = -1;
                        device.sdRecCfg.SchData4_2 = -1;
                        device.sdRecCfg.SchData5_0 = -1;
                        device.sdRecCfg.SchData5_1 = -1;
                        device.sdRecCfg.SchData5_2 = -1;
                        device.sdRecCfg.SchData6_0 = -1;
                        device.sdRecCfg.SchData6_1 = -1;
                        device.sdRecCfg.SchData6_2 = -1;
                    }

					nFrameW = recFrameWidth;
					nFrameH = recFrameHeight;

                    // This app type always sends 0 for voice recording, whatever the checkbox
                    // shows.
                    if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_HHMINICAM) {
                        intParam = 0;
                    } else {
                        intParam = recVoiceCheck.isChecked() ? 1 : 0;
                    }

                    // On success showProgress queues message 3, which closes the screen a second
                    // later.
                    if (device.setSDCardRecCfg(recMode, nFrameW, nFrameH, nFileLen, intParam, loopCheck.isChecked() ? 1 : 0)) {
                        showProgress(getString(R.string.str_cfgalm_saving));
                        ret = true;
                    }
				}
            }
		}
		
		return ret;
	}

	void  showProgress(String msg)
	{
		// Only one progress dialog exists at a time, and an offline camera closes the screen
		// instead.
		if((progressDialog == null) && (device != null))
		{
			if(!device.isOnline())
			{
				showToast(String.format("%s\n%s: %s", getResources().getString(R.string.str_SaveFail), getResources().getString(R.string.str_DevState), device.getStatusText()));
                finish();
			}else
			{
				Message message = Message.obtain();  
			    message.what = 3; 
			    handler.sendMessageDelayed(message, 1000);
		         
				progressDialog = ProgressDialog.show(this, "", msg, true, true, cancelListener);
			}
		}
	}

    /**
     * Each run asks the device for its card settings again and reschedules itself 2 seconds later,
     * using up one unit of waitCount. Starting from 100 this times out after about 200 seconds,
     * unless refreshView or a cancel closes the dialog first. An offline camera ends the wait and
     * shows a failure in the status label.
     */
    public void pollResult()
    {
        if(progressDialog != null)
        {
            if(!device.isOnline())
            {
            	dismissProgress();
            	sdStatusLabel.setText(R.string.str_oper_failed);
            }else
            {
            	device.requestSDCardRecCfg();
            	
                if(waitCount < 1)
                {
                	dismissProgress();
                	showToast(getString(R.string.stralm_oper_timeout));
                }else
                {
                	Message message = Message.obtain();  
    			    message.what = 2; 
    			    handler.sendMessageDelayed(message, 2000);
                 
                    waitCount--;
                }
            }
        }
    }
	
    void  startFormat()
    {
    	// Runs only when no dialog is already open and the camera is online. The first poll is
    	// queued before the dialog appears.
    	if(progressDialog == null && device != null && device.isOnline())
        { 
        	waitCount = 100;
            Message message = Message.obtain();  
		    message.what = 2; 
		    handler.sendMessageDelayed(message, 2000);
		         
			progressDialog = ProgressDialog.show(this, device.getName(), getString(R.string.str_Formating) + " ....", true, true, cancelListener);
        }
    }
}
