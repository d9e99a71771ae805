/*
 * Drives the camera settings screens through their UI under Robolectric and checks what ends up in
 * the config held by ShadowNvcP2PComm. setUp stores two cameras, launches the app through AppHost
 * and waits until the first camera is online. Each test then opens a screen from the settings menu
 * (or opens the 433 MHz screen directly), edits fields, taps OK, and runs the host so the save
 * completes before reading the config back. Refused input is detected through the latest toast.
 * Schedules are checked as 32-bit words of 15-minute slots.
 */
package com.zenvonia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.AppCustomize;
import com.zenvonia.BaseESNApp.CamCfg433MActivity;
import com.zenvonia.BaseESNApp.CamCfgAlarmActivity;
import com.zenvonia.BaseESNApp.CamCfgAlarmActivity_HomeMinder;
import com.zenvonia.BaseESNApp.CamCfgIRLedActivity;
import com.zenvonia.BaseESNApp.CamCfgSDCardRecActivity;
import com.zenvonia.BaseESNApp.CamConfigFunActivity;
import com.zenvonia.BaseESNApp.TaggedValue;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PData433MSensor;
import com.zenvonia.p2pComm.P2PDataAlarmConfig;
import com.zenvonia.p2pComm.P2PDataIRLedConfig;
import com.zenvonia.p2pComm.P2PDataSDCardRecCfg;
import com.zenvonia.p2pComm.P2PDevMediaType;
import com.zenvonia.p2pComm.ShadowNvcP2PComm;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Alarm, 433 MHz sensors, SD-card recording and IR LED settings of a camera (jobs §1.8 ids 1, 3, 7, 13). */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest {
    /**
     * UID is the camera most tests use. LAMP is used where its alarm form differs, since it lists
     * only four motion levels.
     */
    static final String UID = "ZGCS_000201_ALM";
    static final String LAMP = "ZGCS_000202_PIR";

    Application app;
    AppHost host;
    CamDevice device;

    @Before
    public void setUp() {
        // System properties are global to the JVM, so tearDown clears this one to stop the file
        // applying to other test classes.
        System.setProperty("p2p.cameras", "src/test/resources/alarm-settings-cameras.properties");
        // ShadowNvcP2PComm is used through static calls, so it is reset before each test to drop
        // configs that an earlier test changed.
        ShadowNvcP2PComm.reset();
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        for (String uid : new String[]{UID, LAMP}) {
            // UID is stored under the name Hall and LAMP under the name Lamp.
            host.storeCamera(uid.equals(UID) ? "Hall" : "Lamp", uid, "admin");
        }
        host.launch();
        // Five seconds give the cameras time to connect. The assertion below stops the test early
        // if UID never came online.
        host.run(Duration.ofSeconds(5));
        device = CamManager.getInstance().findCamByUid(UID);
        assertTrue(device.isOnline());
    }

    @After
    public void tearDown() {
        System.clearProperty("p2p.cameras");
    }

    Activity openFromMenu(int label) {
        return openFromMenu(device, label);
    }

    /** Opens a camera's settings menu as the camera list does, then taps the item with this label. */
    Activity openFromMenu(CamDevice cam, int label) {
        // The menu reads the camera from the "cam" extra, and this is the bean that CamDevice
        // exposes.
        Intent intent = new Intent(app, CamConfigFunActivity.class);
        intent.putExtra("cam", cam.getCamBean());
        CamConfigFunActivity menu = host.start(intent);
        ListView list = menu.findViewById(R.id.lstFun);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched on their visible label, so the label resource decides which screen
            // opens. The cast assumes every adapter item is a TaggedValue.
            if (((TaggedValue) list.getAdapter().getItem(i)).label.equals(app.getString(label))) {
                // The row view is built from the adapter so the click carries a real view. After
                // one second of host time, the screen it started is the front activity.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.run(Duration.ofSeconds(1));
                return host.front();
            }
        }
        // fail always throws, so the return below only satisfies the compiler.
        fail("no menu item " + app.getString(label));
        return null;
    }

    /** Taps a time button and sets that time in the picker it opens. */
    void pickTime(Activity screen, int button, int hour, int minute) {
        screen.findViewById(button).performClick();
        // Assumes the button opened a TimePickerDialog and that it is the latest dialog; otherwise
        // the cast throws ClassCastException.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the callbacks posted by the positive button, so the time
        // button shows the new time when the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static int selected(Activity screen, int id) {
        return ((Spinner) screen.findViewById(id)).getSelectedItemPosition();
    }

    static void select(Activity screen, int id, int position) {
        ((Spinner) screen.findViewById(id)).setSelection(position);
        // Spinner selection callbacks are posted to the main looper, so the looper is idled before
        // the screen is checked or saved.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast was shown. Otherwise it assumes the toast's view is a single
        // TextView, which is what StyleableToast builds.
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    P2PDataAlarmConfig alarm() {
        // The returned object is the live held config. Tests also write its fields directly to
        // change what the screen loads.
        return ShadowNvcP2PComm.getConfig(UID, P2PDataAlarmConfig.class);
    }

    @Test
    public void alarmSettingsAreShownAndSaved() {
        Activity screen = openFromMenu(R.string.strfun_alarm);
        assertTrue(screen instanceof CamCfgAlarmActivity);
        // The loaded state is motion level at spinner position 3, an interval of 60, a 10 to 30 ℃
        // range, and an 08:00 to 18:00 schedule.
        assertEquals(3, selected(screen, R.id.selSSID));
        assertEquals("60", text(screen, R.id.edAlmInterv));
        assertEquals("30℃", text(screen, R.id.etTempeAbove));
        assertEquals("10℃", text(screen, R.id.etTempeBelow));
        assertTrue(text(screen, R.id.startTiming).endsWith("08:00"));
        assertTrue(text(screen, R.id.endTiming).endsWith("18:00"));

        // Spinner position 1 is saved below as MoveDetLevel 2.
        select(screen, R.id.selSSID, 1);
        select(screen, R.id.selAlmVoc, 2);
        ((EditText) screen.findViewById(R.id.edAlmInterv)).setText("120");
        ((EditText) screen.findViewById(R.id.etTempeAbove)).setText("35");
        // Each click flips one check box. The resulting flags, e-mail, FTP and push values are
        // checked after the save.
        for (int box : new int[]{R.id.chkAlmPIR, R.id.chkAlm433M, R.id.chkAlmGas, R.id.chkAlmEMail,
                R.id.chkAlmFTP, R.id.chkRecvAlmMsg})
            screen.findViewById(box).performClick();
        select(screen, R.id.selPreset, 2);
        pickTime(screen, R.id.startTiming, 7, 30);
        assertTrue(text(screen, R.id.startTiming).endsWith("07:30"));
        // OK saves the form, and one second of host time lets the save reach ShadowNvcP2PComm
        // before the config is read.
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(1));

        P2PDataAlarmConfig held = alarm();
        assertEquals(2, held.MoveDetLevel);
        assertEquals(2, held.VoiceAlmLevel);
        assertEquals(120, held.AlarmInterval);
        assertEquals(0x78, held.PIRAlmLevel);
        assertEquals(1 | 2 | 4, held.AlarmFlag);
        assertEquals(1, held.EmailAlarm);
        assertEquals(1, held.FTPAlarm);
        assertEquals(2, held.AlarmPTZCall);
        // Temperatures are held in tenths of a degree: 10 ℃ stays 100, and the 35 typed above
        // becomes 350.
        assertEquals(100, held.TampRngLow);
        assertEquals(350, held.TampRngHi);
        assertEquals(1, held.AlarmSCH);
        // 07:30-18:00: slots 30..71 of 15 minutes, every day
        assertEquals(0xC0000000, held.SchData0_0);
        assertEquals(-1, held.SchData0_1);
        assertEquals(0xFF, held.SchData0_2);
        // SchData6_0 matching SchData0_0 shows that day 6 gets the same slots as day 0.
        assertEquals(0xC0000000, held.SchData6_0);
        // The push setting is kept in the camera's row in DBCamStore rather than in the alarm
        // config, and after the clicks it is off.
        Cursor rows = DBCamStore.getInstance().queryCameras();
        rows.moveToFirst();
        assertFalse(BeanCam.ReadCamFromDB(rows).isDeviceEnablePush());
        rows.close();
        assertEquals(app.getString(R.string.str_oper_ok), lastToast());
        // isFinishing shows that the screen closed itself after a successful save.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void alarmScreenRefusesARangeOutOfOrderABadIntervalAndAScheduleEndingWhereItStarts() {
        Activity screen = openFromMenu(R.string.strfun_alarm);

        ((EditText) screen.findViewById(R.id.etTempeAbove)).setText("5");
        // A top limit of 5, which is below the 10 ℃ lower limit, is refused with a toast, and the
        // field is put back to 30℃.
        screen.findViewById(R.id.btnOK).performClick();
        assertEquals(app.getString(R.string.str_TempeLimitHint), lastToast());
        assertEquals("30℃", text(screen, R.id.etTempeAbove));

        ((EditText) screen.findViewById(R.id.edAlmInterv)).setText("20");
        // An interval of 20 is refused in the same way.
        screen.findViewById(R.id.btnOK).performClick();
        assertEquals(app.getString(R.string.stralm_invalid_alarm_interval), lastToast());

        // Picking 18:00 as the start, equal to the 18:00 end, is refused as soon as the picker
        // closes, with no OK needed.
        pickTime(screen, R.id.startTiming, 18, 0);
        assertEquals(app.getString(R.string.str_AlmTimingSch), lastToast());

        assertFalse(screen.isFinishing());
        P2PDataAlarmConfig held = alarm();
        assertEquals(300, held.TampRngHi);
        assertEquals(60, held.AlarmInterval);
        // Nothing was saved, so the loaded 08:00 to 18:00 schedule remains. 08:00 is slot 32, so
        // word 0 stays 0 and word 1, covering slots 32 to 63, is full.
        assertEquals(-1, held.SchData0_1);
        assertEquals(0, held.SchData0_0);
    }

    @Test
    public void leavingTheAlarmScreenWithChangesAsksToSaveThem() {
        Activity screen = openFromMenu(R.string.strfun_alarm);
        ((EditText) screen.findViewById(R.id.edAlmInterv)).setText("90");
        // Back with an unsaved edit shows a dialog instead of closing the screen. Its btnSave
        // saves the edit and then closes.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(screen.isFinishing());
        ask.findViewById(R.id.btnSave).performClick();
        host.run(Duration.ofSeconds(1));
        assertEquals(90, alarm().AlarmInterval);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void es90LampListsFourMotionLevelsAndKeepsItsVoiceAlarmOff() {
        // LAMP's screen is opened through the same menu, but with its own CamDevice.
        Activity screen = openFromMenu(CamManager.getInstance().findCamByUid(LAMP), R.string.strfun_alarm);
        Spinner levels = screen.findViewById(R.id.selSSID);
        assertEquals(4, levels.getCount());
        assertEquals(app.getString(R.string.str_level_low), levels.getSelectedItem());

        // Position 0 of the four levels is saved as MoveDetLevel 1, and VoiceAlmLevel is saved as
        // 7 even though no voice level was chosen.
        select(screen, R.id.selSSID, 0);
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(1));
        P2PDataAlarmConfig held = ShadowNvcP2PComm.getConfig(LAMP, P2PDataAlarmConfig.class);
        assertEquals(1, held.MoveDetLevel);
        assertEquals(7, held.VoiceAlmLevel);
    }

    @Test
    public void motionLevelEightShowsAsTheLowestLevelAndIsSavedWithDetectionOn() {
        // Writing the held config before the screen opens makes the screen load level 8.
        alarm().MoveDetLevel = 8;                                        // as the device reports it
        Activity screen = openFromMenu(R.string.strfun_alarm);
        assertEquals(8, ((Spinner) screen.findViewById(R.id.selSSID)).getCount());
        assertEquals(6, selected(screen, R.id.selSSID));                 // "lowest - 7", not "disabled"
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(1));
        // Saving without changes writes 7, so a loaded 8 is never written back.
        assertEquals(7, alarm().MoveDetLevel);
    }

    @Test
    public void homeMinderAlarmFormSetsTheIntervalFromItsList() {
        // Setting appType makes the menu open CamCfgAlarmActivity_HomeMinder instead of
        // CamCfgAlarmActivity.
        AppCustomize.appType = AppCustomize.CamType.ESNAPP_HOMEMINDER;
        Activity screen = openFromMenu(R.string.strfun_alarm);
        assertTrue(screen instanceof CamCfgAlarmActivity_HomeMinder);
        assertEquals(1, selected(screen, R.id.selAlmInterv));
        assertEquals(1, selected(screen, R.id.selSSID));

        // List position 4 is saved as an interval of 240, and motion position 2 as MoveDetLevel 7.
        select(screen, R.id.selAlmInterv, 4);
        select(screen, R.id.selSSID, 2);
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(2));

        assertEquals(240, alarm().AlarmInterval);
        assertEquals(7, alarm().MoveDetLevel);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void homeMinderAlarmFormAsksToSaveWhenOnlyTheTemperatureAlarmWasTurnedOff() {
        // appType is static, so its old value is kept and put back in finally for the tests that
        // follow.
        AppCustomize.CamType was = AppCustomize.appType;
        AppCustomize.appType = AppCustomize.CamType.ESNAPP_HOMEMINDER;
        try {
            Activity screen = openFromMenu(R.string.strfun_alarm);
            screen.findViewById(R.id.chkAlmTempe).performClick();        // 10..30 C alarm turned off
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertFalse(screen.isFinishing());
            Dialog ask = ShadowDialog.getLatestDialog();
            assertTrue(ask.isShowing());
            // Unchecking the temperature alarm alone counts as a change. Saving it writes 0 for
            // both range limits.
            ask.findViewById(R.id.btnSave).performClick();
            host.run(Duration.ofSeconds(2));
            assertEquals(0, alarm().TampRngLow);
            assertEquals(0, alarm().TampRngHi);
            assertTrue(screen.isFinishing());
        } finally {
            AppCustomize.appType = was;
        }
    }

    /** The 433 MHz screen, started with the extras the settings menu gives. */
    CamCfg433MActivity open433M() {
        // The screen is started directly with the "cam" extra rather than through the menu. One
        // second of host time lets it load the sensor list.
        Intent intent = new Intent(app, CamCfg433MActivity.class);
        intent.putExtra("cam", device.getCamBean());
        CamCfg433MActivity screen = host.start(intent);
        host.run(Duration.ofSeconds(1));
        return screen;
    }

    void learn(CamCfg433MActivity screen, String name) {
        // Taps Add, types the name into the dialog's EditText and confirms. One second of host
        // time lets the learned sensor appear in the list.
        screen.findViewById(R.id.btnAdd).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ofSeconds(1));
    }

    /** Taps a sensor row and picks an action of its menu: 0 edit, 1 delete. */
    void sensorAction(CamCfg433MActivity screen, int row, int action) {
        ListView list = screen.findViewById(R.id.lstSensors);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The row click opens an AlertDialog of actions, and clickOnItem picks one by index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        host.run(Duration.ofSeconds(1));
    }

    static String sensorRow(CamCfg433MActivity screen, int row) {
        ListView list = screen.findViewById(R.id.lstSensors);
        // The row view is built from the adapter rather than taken from the ListView's children,
        // so it does not depend on the list having been laid out.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.lbItemName)).getText().toString();
    }

    static int sensorRows(CamCfg433MActivity screen) {
        return ((ListView) screen.findViewById(R.id.lstSensors)).getAdapter().getCount();
    }

    P2PData433MSensor[] sensors() {
        // Returns the sensors held for UID; the array length is the number stored.
        return ShadowNvcP2PComm.getConfig(UID, P2PData433MSensor[].class);
    }

    @Test
    public void sensorsAreLearnedRenamedAndDeleted() {
        CamCfg433MActivity screen = open433M();
        assertEquals(0, sensorRows(screen));

        learn(screen, "Door");
        assertEquals(1, sensorRows(screen));
        assertEquals("Door", sensorRow(screen, 0));
        // After each step, both the shown name and the name held by ShadowNvcP2PComm are checked.
        assertEquals("Door", sensors()[0].Name);

        sensorAction(screen, 0, 0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Front door");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ofSeconds(1));
        assertEquals("Front door", sensorRow(screen, 0));
        assertEquals("Front door", sensors()[0].Name);

        // Delete takes effect straight from the action menu, with no confirmation dialog.
        sensorAction(screen, 0, 1);
        assertEquals(0, sensorRows(screen));
        assertEquals(0, sensors().length);
    }

    @Test
    public void noSensorIsLearnedPastTheMaximumAndABlankNameIsNotSent() {
        CamCfg433MActivity screen = open433M();
        learn(screen, "Door");
        learn(screen, "Window");
        assertEquals(2, sensorRows(screen));
        // With two sensors learned, Add is hidden, so no third sensor can be started.
        assertEquals(View.GONE, screen.findViewById(R.id.btnAdd).getVisibility());

        sensorAction(screen, 1, 0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("   ");
        // A name of only spaces is not sent, so both the held and the shown names stay Window.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ofSeconds(1));
        assertEquals("Window", sensors()[1].Name);
        assertEquals("Window", sensorRow(screen, 1));

        sensorAction(screen, 1, 1);
        assertEquals(1, sensors().length);
        // Deleting one of the two sensors brings Add back.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnAdd).getVisibility());
    }

    @Test
    public void sdCardRecordingIsShownSetToTimedAndTheCardFormatted() {
        Activity screen = openFromMenu(R.string.strfun_sdcardrec);
        assertTrue(screen instanceof CamCfgSDCardRecActivity);
        // The loaded state is record mode position 1, resolution position 0, 5-minute files, and a
        // 7580 MB card with 6210 MB free.
        assertEquals(1, selected(screen, R.id.selRecord));
        assertEquals(0, selected(screen, R.id.selReslution));
        assertEquals("5", text(screen, R.id.edFileLen));
        assertTrue(text(screen, R.id.lbSCardStatus).endsWith(":7580 MBytes"));
        assertTrue(text(screen, R.id.lbSDCardFree).endsWith(":6210 MBytes"));
        // 18 matches the used share of the card in percent: (7580 - 6210) * 100 / 7580 is about
        // 18.07.
        assertEquals(18, ((ProgressBar) screen.findViewById(R.id.prgSDCardSize)).getProgress());

        screen.findViewById(R.id.btnFormat).performClick();
        // After the format, free space equals the whole card, both in the held config and in the
        // label.
        host.run(Duration.ofSeconds(3));
        assertEquals(7580, ShadowNvcP2PComm.getConfig(UID, P2PDataSDCardRecCfg.class).SDCardFree);
        assertTrue(text(screen, R.id.lbSDCardFree).endsWith(":7580 MBytes"));

        // Record mode position 3 is saved as nRecMode 2, and resolution position 1 as a 640x480
        // frame.
        select(screen, R.id.selRecord, 3);
        select(screen, R.id.selReslution, 1);
        ((EditText) screen.findViewById(R.id.edFileLen)).setText("10");
        // A start later than the end makes the schedule wrap past midnight.
        pickTime(screen, R.id.startTiming, 22, 0);
        pickTime(screen, R.id.endTiming, 6, 0);
        assertTrue(text(screen, R.id.startTiming).endsWith("22:00"));
        assertTrue(text(screen, R.id.endTiming).endsWith("06:00"));
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(2));

        P2PDataSDCardRecCfg held = ShadowNvcP2PComm.getConfig(UID, P2PDataSDCardRecCfg.class);
        assertEquals(2, held.nRecMode);
        assertEquals(10, held.nRecLong);
        assertEquals(640, held.nRecFrameW);
        assertEquals(480, held.nRecFrameH);
        // 22:00-06:00: slots 88..95 and 0..23
        assertEquals(0x00FFFFFF, held.SchData0_0);
        assertEquals(0, held.SchData0_1);
        assertEquals(0xFF000000, held.SchData0_2);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sdCardScreenRefusesAFileLengthOutsideOneToSixtyMinutes() {
        Activity screen = openFromMenu(R.string.strfun_sdcardrec);
        // "0" and "61" fall outside 1 to 60, and "" holds no number. Each one must be refused with
        // the same toast.
        for (String length : new String[]{"0", "61", ""}) {
            ((EditText) screen.findViewById(R.id.edFileLen)).setText(length);
            // Clearing the toasts before each tap ensures the check sees this tap's toast and not
            // one left from the previous tap.
            ShadowToast.reset();
            screen.findViewById(R.id.btnOK).performClick();
            assertEquals(app.getString(R.string.stralm_invalid_filelen), lastToast());
        }
        // Running the host after the loop gives any pending save time to show up, so the unchanged
        // length of 5 proves nothing was saved.
        host.run(Duration.ofSeconds(2));
        assertFalse(screen.isFinishing());
        assertEquals(5, ShadowNvcP2PComm.getConfig(UID, P2PDataSDCardRecCfg.class).nRecLong);
    }

    @Test
    public void irLedIsSetToASchedule() {
        Activity screen = openFromMenu(R.string.strfun_irledcfg);
        assertTrue(screen instanceof CamCfgIRLedActivity);
        // The screen loads in auto mode with a level of 20.
        assertTrue(((RadioButton) screen.findViewById(R.id.rdAuto)).isChecked());
        assertEquals("20", text(screen, R.id.lbAlarmLevel));

        // Choosing the schedule mode shows laySch and its time buttons.
        screen.findViewById(R.id.rdSch).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.laySch).getVisibility());
        pickTime(screen, R.id.btnStartTime, 22, 10);
        pickTime(screen, R.id.btnEndTime, 6, 0);
        // the schedule keeps 15-minute slots: 22:10 starts at 22:15
        assertTrue(text(screen, R.id.btnStartTime).endsWith("22:15"));
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(1));

        P2PDataIRLedConfig held = ShadowNvcP2PComm.getConfig(UID, P2PDataIRLedConfig.class);
        // 2 is the schedule mode chosen here. The next test shows that auto mode is held as 1.
        assertEquals(2, held.IRLED_Config);
        // 22:15 is slot 89, so word 2 has bits 25 to 31 set (0xFE000000). 06:00 ends word 0 at bit
        // 23, as on the SD-card screen.
        assertEquals(0x00FFFFFF, held.IRLED_SCH_0);
        assertEquals(0, held.IRLED_SCH_1);
        assertEquals(0xFE000000, held.IRLED_SCH_2);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void irLedRefusesAnEmptyScheduleAndKeepsTheLevelAtLeastThree() {
        Activity screen = openFromMenu(R.string.strfun_irledcfg);
        screen.findViewById(R.id.rdSch).performClick();
        pickTime(screen, R.id.btnStartTime, 22, 0);
        // Equal start and end times give an empty schedule, which is refused on OK, and the held
        // mode stays 1.
        pickTime(screen, R.id.btnEndTime, 22, 0);
        screen.findViewById(R.id.btnOK).performClick();
        assertEquals(app.getString(R.string.str_AlmIRSchTime), lastToast());
        assertFalse(screen.isFinishing());
        assertEquals(1, ShadowNvcP2PComm.getConfig(UID, P2PDataIRLedConfig.class).IRLED_Config);

        screen.findViewById(R.id.rdAuto).performClick();
        ((SeekBar) screen.findViewById(R.id.sekLevel)).setProgress(1);
        // The label follows the slider down to 1, but the saved low level is 3 and the high level
        // is 13.
        assertEquals("1", text(screen, R.id.lbAlarmLevel));
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(1));
        P2PDataIRLedConfig held = ShadowNvcP2PComm.getConfig(UID, P2PDataIRLedConfig.class);
        assertEquals(1, held.IRLED_Config);
        assertEquals(3, held.IR_DetLow);
        assertEquals(13, held.IR_DetHigh);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefusedIntervalKeepsTheOtherEditsOfTheAlarmForm() {
        Activity screen = openFromMenu(R.string.strfun_alarm);
        select(screen, R.id.selSSID, 1);
        ((EditText) screen.findViewById(R.id.edAlmInterv)).setText("10");
        // The refused OK must not reset other fields. The motion choice made before it is still
        // saved as MoveDetLevel 2 once the interval is corrected.
        screen.findViewById(R.id.btnOK).performClick();
        assertEquals(app.getString(R.string.stralm_invalid_alarm_interval), lastToast());
        ((EditText) screen.findViewById(R.id.edAlmInterv)).setText("120");
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(1));
        assertEquals(2, alarm().MoveDetLevel);
        assertEquals(120, alarm().AlarmInterval);
    }

    @Test
    public void sdCardTopResolutionOfAPlainH264CameraKeepsItsFrame() {
        // The media type is changed in the held config, and refresh is called so that the screen
        // opened next sees the new type.
        ShadowNvcP2PComm.getConfig(UID, P2PDevMediaType.class).DevType = P2PDevMediaType.DEVTYPE_HDH264;
        device.refresh();
        Activity screen = openFromMenu(R.string.strfun_sdcardrec);
        assertEquals(0, selected(screen, R.id.selReslution));
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(2));
        P2PDataSDCardRecCfg held = ShadowNvcP2PComm.getConfig(UID, P2PDataSDCardRecCfg.class);
        // For this camera type, resolution position 0 saves a 1920x1080 frame.
        assertEquals(1920, held.nRecFrameW);
        assertEquals(1080, held.nRecFrameH);
    }
}
