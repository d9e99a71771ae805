/*
 * Drives the app under Robolectric to check how it switches, dims and colours plugs and lights and
 * how it edits their schedules and alarm-clock items. setUp stores five devices and launches the
 * app, so every test starts from the device list. The helper methods tap, drag and pick times on
 * real views, then let the host run for a while and return the activity in front, so each step
 * acts on the screen the previous one produced. Each result is checked two ways: against what
 * ShadowNvcP2PComm holds for a device UID (config records, LED colour, schedule lists by type) and
 * against what the views show.
 */
package com.zenvonia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.CAmCfgSetAccPwdActivity;
import com.zenvonia.BaseESNApp.CamCfgNTPActivity;
import com.zenvonia.BaseESNApp.CamConfigFunActivity;
import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.BaseESNApp.DevSchItemActivity;
import com.zenvonia.BaseESNApp.LampES90Activity;
import com.zenvonia.BaseESNApp.LightMainActivity;
import com.zenvonia.BaseESNApp.PlugMacinActivity;
import com.zenvonia.BaseESNApp.PulgSchActivity;
import com.zenvonia.BaseESNApp.TaggedValue;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataNTPCfg;
import com.zenvonia.p2pComm.P2PDataSchItem;
import com.zenvonia.p2pComm.P2PDataUserItem;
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
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Lights, plugs and their schedules (jobs §1.9, §1.8 id 17). */
@RunWith(RobolectricTestRunner.class)
public class LightsTest {
    /**
     * UIDs of the stored devices; row() finds a device in the list by comparing these with the
     * text of each row's lbRecFile view, so each must be distinct.
     */
    static final String PLUG = "PL2000301PLUGAA";
    static final String LIGHT = "LD2000302LIGHTB";
    static final String WARM = "LD2000303WARMCC";
    static final String LAMP = "BV000304LAMPDD";
    static final String CLOCK = "BV000305CLOCKE";

    /**
     * The Robolectric application, used for string resources and as the context of the camera
     * store.
     */
    Application app;
    /**
     * Launches and steps the app; run(Duration) is called after every interaction before
     * host.front() reads the screen in front.
     */
    AppHost host;

    @Before
    public void setUp() {
        // Set before the shadow is reset and the app is launched, and cleared again in tearDown so
        // the file path does not carry over into other test classes.
        System.setProperty("p2p.cameras", "src/test/resources/lights-cameras.properties");
        ShadowNvcP2PComm.reset();
        app = RuntimeEnvironment.getApplication();
        host = new AppHost();
        // The rows must be saved before host.launch(), so that the camera list shows all five
        // devices on its first load; LAMP and CLOCK are stored as cameras and reached through the
        // row's lamp button and the settings menu.
        store("Plug", PLUG, BeanCam.DEVTYPE_POWERSW);
        store("Light", LIGHT, BeanCam.DEVTYPE_LIGHT);
        store("Warm", WARM, BeanCam.DEVTYPE_LIGHT);
        store("Lamp", LAMP, BeanCam.DEVTYPE_CAMERA);
        store("Clock", CLOCK, BeanCam.DEVTYPE_CAMERA);
        host.launch();
        // Gives the launched list five seconds before any test looks up a row in it.
        host.run(Duration.ofSeconds(5));
    }

    @After
    public void tearDown() {
        // Undoes the property set in setUp.
        System.clearProperty("p2p.cameras");
    }

    /** A row as an earlier run of the app stored it: the app gives a plug or light its type when it is added. */
    void store(String name, String uid, int type) {
        // Every device gets the password "admin", which lightOpensItsTimeAndPasswordScreens types
        // as the old password.
        BeanCam cam = new BeanCam();
        cam.setName(name);
        cam.setUID(uid);
        cam.setPwd("admin");
        cam.setCamType(type);
        DBCamStore.getInstance(app).saveCamera(cam);
    }

    /**
     * Scans only the list's attached child views, so a device whose row is scrolled out of view is
     * reported as missing.
     */
    View row(String uid) {
        ListView list = CamListActivity.getInstance().findViewById(R.id.lstFun);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView uidView = list.getChildAt(i).findViewById(R.id.lbRecFile);
            if (uid.equals(uidView.getText().toString()))
                return list.getChildAt(i);
        }
        // fail throws an AssertionError, so the return below never runs; Java still needs it to
        // compile.
        fail("no row " + uid);
        return null;
    }

    /** Taps the device's row in the camera list. */
    Activity open(String uid) {
        ListView list = CamListActivity.getInstance().findViewById(R.id.lstFun);
        // getPositionForView turns the row view into its adapter position, which performItemClick
        // needs together with the item id at that position.
        int pos = list.getPositionForView(row(uid));
        list.performItemClick(row(uid), pos, list.getItemIdAtPosition(pos));
        host.run(Duration.ofSeconds(1));
        return host.front();
    }

    /**
     * Returns whatever is in front afterwards, which is a new screen if the click started one, or
     * the same screen if it did not.
     */
    Activity tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.run(Duration.ofSeconds(1));
        return host.front();
    }

    static int image(Activity screen, int id) {
        // Reads back the resource id the ImageView's drawable was created from, so the switch
        // icons can be compared with R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        // Searches the whole decor view, so ids inside the activity's layout are found from its
        // window.
        return text(screen.getWindow().getDecorView(), id);
    }

    static P2PDevMediaType held(String uid) {
        // The P2PDevMediaType record the shadow holds for the UID; the switch tests read
        // IRLED_Opened and LED_EXTCNT from it.
        return ShadowNvcP2PComm.getConfig(uid, P2PDevMediaType.class);
    }

    static void touch(View view, int action, long downTime, long eventTime, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        // The event is dispatched synchronously and then recycled back to the MotionEvent pool, so
        // it must not be used after this call.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger drags the bar's thumb from its start to this part of its length. */
    void drag(SeekBar bar, float part) {
        // All events share one down time t, with event times stepping 20 ms per move, like a real
        // gesture.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        float from = bar.getPaddingLeft();
        // Positions run from the left padding over the usable track width; for a bar 200 wide with
        // 10 padding each side and part 0.5, from is 10 and to is 10 + 0.5 × 180 = 100.
        float to = from + part * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, t, t, from, y);
        // Ten moves at tenths of the way: in the example above they land at 19, 28, …, 100, at
        // t+20 to t+200.
        for (int i = 1; i <= 10; i++)
            touch(bar, MotionEvent.ACTION_MOVE, t, t + 20 * i, from + (to - from) * i / 10, y);
        // The finger lifts 20 ms after the last move, and the host then runs 500 ms so that any
        // command the bar sends has been taken before the caller checks it.
        touch(bar, MotionEvent.ACTION_UP, t, t + 220, to, y);
        host.run(Duration.ofMillis(500));
    }

    // ---- schedules ----

    List<String> scheduleRows(Activity list) {
        // Joins each row's name and detail text with a space, giving strings such as a time
        // followed by the repeat and the operation.
        ListView rows = list.findViewById(R.id.lstSch);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++)
            texts.add(text(rows.getChildAt(i), R.id.lbItemName) + " " + text(rows.getChildAt(i), R.id.lbItemDet));
        return texts;
    }

    static List<P2PDataSchItem> heldSchedules(String uid, int type) {
        // Schedule lists are held per UID and per type; the tests use 1 for a plug, 2 for a light
        // and 3 for an alarm clock.
        return ShadowNvcP2PComm.getSchedules(uid, type);
    }

    /** Taps the time button of the item screen and sets this time in the picker it opens. */
    void pickTime(Activity item, int hour, int minute) {
        item.findViewById(R.id.btnSetTime).performClick();
        // The picker is taken as the latest dialog shown, so nothing else may open a dialog
        // between the click and this line.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the picker's callback, so the item screen shows the new time
        // before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Activity ok(Activity item) {
        item.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(1));
        return host.front();
    }

    /** The item screen for the first item, as the schedule list's edit entry opens it (no colour given). */
    Activity editFirstItem(Activity list, String uid, int schType) {
        // Carries the device bean, item index 0 and the schedule type but no colour extra, so the
        // item screen has to take the colour from the stored item itself.
        Intent intent = new Intent(list, DevSchItemActivity.class);
        intent.putExtra("cam", CamManager.getInstance().findCamByUid(uid).getCamBean());
        intent.putExtra("idx", 0);
        intent.putExtra("schType", schType);
        // Started for a result from the list, so finishing the item screen returns to that list,
        // as ok() then checks with assertSame.
        list.startActivityForResult(intent, 1);
        host.run(Duration.ofSeconds(1));
        return host.front();
    }

    // ---- jobs ----

    @Test
    public void plugSwitchesOnAndOff() {
        // The plug's row opens PlugMacinActivity, which starts with the plug off.
        Activity screen = open(PLUG);
        assertTrue(screen instanceof PlugMacinActivity);
        assertEquals(app.getString(R.string.str_Off), text(screen, R.id.lbPlugState));

        tap(screen, R.id.btn_plugsw);
        // Only non-zero is required for on, while off must be exactly 0.
        assertTrue(held(PLUG).IRLED_Opened != 0);
        assertEquals(app.getString(R.string.str_On), text(screen, R.id.lbPlugState));
        assertEquals(R.drawable.swh_on, image(screen, R.id.btn_plugsw));

        tap(screen, R.id.btn_plugsw);
        assertEquals(0, held(PLUG).IRLED_Opened);
        assertEquals(app.getString(R.string.str_Off), text(screen, R.id.lbPlugState));
        assertEquals(R.drawable.swh_off, image(screen, R.id.btn_plugsw));
    }

    @Test
    public void es90LampSwitchesDimsAndWarms() {
        // The lamp is reached through the btnCamLamp button in its row rather than by tapping the
        // row.
        row(LAMP).findViewById(R.id.btnCamLamp).performClick();
        host.run(Duration.ofSeconds(1));
        Activity screen = host.front();
        assertTrue(screen instanceof LampES90Activity);
        assertEquals(R.drawable.es90_close, image(screen, R.id.btn_lampsw));

        tap(screen, R.id.btn_lampsw);
        // Switching on sets the white level 80 in the upper byte (80 << 8 = 20480) with a warm
        // level of 0 in the lower byte.
        assertEquals(80 << 8, held(LAMP).LED_EXTCNT);
        assertEquals(R.drawable.es90_open, image(screen, R.id.btn_lampsw));

        drag((SeekBar) screen.findViewById(R.id.sekLedBrt), 0.5f);
        drag((SeekBar) screen.findViewById(R.id.sekLedBrtNuan), 0.3f);
        // Half of the white bar gives 50 and 0.3 of the warm bar gives 30, so the value is 50 ×
        // 256 + 30 = 12830.
        assertEquals(50 << 8 | 30, held(LAMP).LED_EXTCNT);

        tap(screen, R.id.btn_lampsw);
        // Switching off clears only the upper byte and keeps the warm level 30 in the lower one.
        assertEquals(30, held(LAMP).LED_EXTCNT);
        assertEquals(R.drawable.es90_close, image(screen, R.id.btn_lampsw));
    }

    @Test
    public void plugSchedulesAddEditDelete() {
        // The plug screen's schedule button opens PulgSchActivity, which starts with no rows.
        Activity list = tap(open(PLUG), R.id.btn_sch);
        assertTrue(list instanceof PulgSchActivity);
        assertTrue(scheduleRows(list).isEmpty());

        // add: every day at 07:30, switch on
        Activity item = tap(list, R.id.btnAdd);
        assertTrue(item instanceof DevSchItemActivity);
        item.findViewById(R.id.rdDay).performClick();
        pickTime(item, 7, 30);
        // OK on a valid item finishes the item screen and leaves the same list instance in front.
        assertSame(list, ok(item));
        assertEquals(1, heldSchedules(PLUG, 1).size());
        P2PDataSchItem held = heldSchedules(PLUG, 1).get(0);
        assertEquals(P2PDataSchItem.P2PDEVSCH_DAY, held.SchType);
        assertEquals(7, held.SchHour);
        assertEquals(30, held.SchMinute);
        // SchOper 1 is the plug's switch-on operation; the edit below turns it to 0 with
        // chkPlugOper.
        assertEquals(1, held.SchOper);
        assertEquals("07:30:00 " + app.getString(R.string.str_SchDay) + " [" + app.getString(R.string.str_PlugOn) + "]",
                scheduleRows(list).get(0));

        // a cancelled edit leaves the item as it was
        item = editFirstItem(list, PLUG, 1);
        pickTime(item, 9, 15);
        item.findViewById(R.id.btnCancel).performClick();
        host.run(Duration.ofSeconds(1));

        // edit: the item screen as the list's edit entry opens it, Mondays at 08:00, switch off
        item = editFirstItem(list, PLUG, 1);
        // The item screen opened for an edit shows the stored time and hides the timer option.
        assertTrue(text(item, R.id.btnSetTime).endsWith("07:30:00"));
        assertEquals(View.GONE, item.findViewById(R.id.rdTimer).getVisibility());
        item.findViewById(R.id.rdWeek).performClick();
        item.findViewById(R.id.chkWeek1).performClick();
        pickTime(item, 8, 0);
        item.findViewById(R.id.chkPlugOper).performClick();
        assertSame(list, ok(item));
        held = heldSchedules(PLUG, 1).get(0);
        assertEquals(P2PDataSchItem.P2PDEVSCH_WEEK, held.SchType);
        // chkWeek1 is Monday and sets bit 1 of the mask, giving 2.
        assertEquals(1 << 1, held.SchMask);
        assertEquals(8, held.SchHour);
        assertEquals(0, held.SchOper);
        assertEquals("08:00:00 " + app.getString(R.string.str_SchWeek) + ": " + app.getString(R.string.str_SchMonday)
                + " [" + app.getString(R.string.str_PlugOFF) + "]", scheduleRows(list).get(0));

        // delete
        ListView rows = list.findViewById(R.id.lstSch);
        // Tapping a row opens a menu dialog; item 0 of that menu deletes the schedule on the
        // device and in the list.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        host.run(Duration.ofSeconds(1));
        assertTrue(heldSchedules(PLUG, 1).isEmpty());
        assertTrue(scheduleRows(list).isEmpty());
    }

    @Test
    public void lightTakesPresetAndWheelColoursBrightnessAndSwitch() {
        // The first light is an RGBW light and opens LightMainActivity.
        Activity screen = open(LIGHT);
        assertTrue(screen instanceof LightMainActivity);
        assertEquals(View.GONE, screen.findViewById(R.id.btn_Pwd).getVisibility());   // an RGBW light has no time or password
        assertEquals(R.drawable.btn_light_off, image(screen, R.id.btn_Swh));

        tap(screen, R.id.imgClrRed);
        // The red preset sends 0xFFFF0000 and also switches the light on and tints the title red.
        assertEquals(0xFFFF0000, ShadowNvcP2PComm.getLedColor(LIGHT));
        assertEquals(R.drawable.btn_light_on, image(screen, R.id.btn_Swh));
        assertEquals(0xFFFF0000, ((TextView) screen.findViewById(R.id.lbTitle)).getCurrentTextColor());
        SeekBar brightness = screen.findViewById(R.id.sekLedBrt);
        drag(brightness, 0.5f);
        // At half brightness only the red channel remains, at 127 (0x007F0000), and the top byte
        // drops to 0.
        assertEquals(127 << 16, ShadowNvcP2PComm.getLedColor(LIGHT));    // red at half brightness, nothing else

        // a finger moves on the colour wheel: the light takes the colour under it
        View wheel = screen.findViewById(R.id.color_picker_view);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at the wheel's centre and moves to a third of its width at half its
        // height before lifting.
        touch(wheel, MotionEvent.ACTION_DOWN, t, t, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        touch(wheel, MotionEvent.ACTION_MOVE, t, t + 50, wheel.getWidth() / 3f, wheel.getHeight() / 2f);
        touch(wheel, MotionEvent.ACTION_UP, t, t + 100, wheel.getWidth() / 3f, wheel.getHeight() / 2f);
        host.run(Duration.ofSeconds(1));
        // The expected colour is read from the same drawable at the matching proportional spot, so
        // this holds only while the wheel maps view coordinates to the bitmap in proportion.
        Bitmap colours = BitmapFactory.decodeResource(app.getResources(), R.drawable.piccolor);
        int picked = colours.getPixel(colours.getWidth() / 3, colours.getHeight() / 2);
        assertEquals(picked, ShadowNvcP2PComm.getLedColor(LIGHT));

        // white: the bar sets the white level
        tap(screen, R.id.imgClrWht);
        drag(brightness, 0.5f);
        // In white mode the bar's progress itself is sent as LED_EXTCNT.
        assertEquals(brightness.getProgress(), held(LIGHT).LED_EXTCNT);

        tap(screen, R.id.btn_Swh);
        // Switching off sends 0, and switching on again restores the bar's current progress rather
        // than a fixed level.
        assertEquals(0, held(LIGHT).LED_EXTCNT);
        assertEquals(R.drawable.btn_light_off, image(screen, R.id.btn_Swh));
        tap(screen, R.id.btn_Swh);
        assertEquals(brightness.getProgress(), held(LIGHT).LED_EXTCNT);
        assertEquals(R.drawable.btn_light_on, image(screen, R.id.btn_Swh));
    }

    @Test
    public void warmLightSetsItsWhiteAndWarmLevels() {
        Activity screen = open(WARM);
        // The warm light shows an extra row of level bars, which an RGBW light does not.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layBrtWN).getVisibility());
        tap(screen, R.id.imgClrGreen);
        // The green preset on this light is sent without the top byte set (0x0000FF00), unlike the
        // red preset on LIGHT, which has 0xFF in it.
        assertEquals(0x0000FF00, ShadowNvcP2PComm.getLedColor(WARM));

        // a white level above 30 turns the colour off; each level takes a nibble of the top byte
        drag((SeekBar) screen.findViewById(R.id.sekLedBrtNuan), 1f);
        // A full warm level fills the lower nibble of the top byte (0x0F000000) and clears the
        // green.
        assertEquals(0x0F000000, ShadowNvcP2PComm.getLedColor(WARM));
        drag((SeekBar) screen.findViewById(R.id.sekLedBrt), 1f);
        // A full white level adds the upper nibble, giving 0xFF000000, and the switch icon shows
        // on.
        assertEquals(0xFF000000, ShadowNvcP2PComm.getLedColor(WARM));
        assertEquals(R.drawable.btn_light_on, image(screen, R.id.btn_Swh));
    }

    @Test
    public void lightOpensItsTimeAndPasswordScreens() {
        Activity screen = open(WARM);
        Activity time = tap(screen, R.id.btn_Setup);
        // btn_Setup on a light opens the time screen; a zone is chosen in the spinner and OK sends
        // it to the device and returns to the light.
        assertTrue(time instanceof CamCfgNTPActivity);
        ((Spinner) time.findViewById(R.id.selTimeZone)).setSelection(34);
        assertSame(screen, tap(time, R.id.btnOK));
        assertEquals("JST_009", ShadowNvcP2PComm.getConfig(WARM, P2PDataNTPCfg.class).TimeZone);

        Activity pwd = tap(screen, R.id.btn_Pwd);
        assertTrue(pwd instanceof CAmCfgSetAccPwdActivity);
        ((EditText) pwd.findViewById(R.id.edOldPwd)).setText("admin");
        ((EditText) pwd.findViewById(R.id.edNewPwd)).setText("light2");
        ((EditText) pwd.findViewById(R.id.edCfmPwd)).setText("light2");
        // OK with a matching old password sends the new one as the first user item and also
        // updates the stored bean, so later logins use "light2".
        assertSame(screen, tap(pwd, R.id.btnOK));
        assertEquals("light2", ShadowNvcP2PComm.getConfig(WARM, P2PDataUserItem[].class)[0].Pwd);
        assertEquals("light2", CamManager.getInstance().findCamByUid(WARM).getCamBean().getPwd());
    }

    @Test
    public void lightScheduleKeepsTheLightsColour() {
        Activity light = open(LIGHT);
        tap(light, R.id.imgClrRed);
        Activity list = tap(light, R.id.btn_sch);
        // The title is the schedule string followed by the device's stored name in brackets.
        assertEquals(app.getString(R.string.str_DevSch) + "[Light]", text(list, R.id.lbTitle));

        // a timer: light on in 45 minutes, red
        Activity item = tap(list, R.id.btnAdd);
        // A light's item screen shows the colour swatch and labels its operation as turning the
        // LED on.
        assertEquals(View.VISIBLE, item.findViewById(R.id.lbRGBColor).getVisibility());
        assertEquals(app.getString(R.string.str_LEDOn), text(item, R.id.lbPlugOper));
        pickTime(item, 0, 45);
        assertSame(list, ok(item));
        // A new item defaults to the timer type, so picking 0:45 gives a timer that fires 45
        // minutes on.
        P2PDataSchItem held = heldSchedules(LIGHT, 2).get(0);
        assertEquals(P2PDataSchItem.P2PDEVSCH_TIMER, held.SchType);
        assertEquals(45, held.SchMinute);
        // The item carries the red picked on the light screen before the list was opened, and the
        // row shows the same colour as its background.
        assertEquals(0xFFFF0000, held.GetRGBLedColor());
        ListView rows = list.findViewById(R.id.lstSch);
        assertEquals(0xFFFF0000, ((ColorDrawable) rows.getChildAt(0).findViewById(R.id.lbRGBClr).getBackground()).getColor());

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.run(Duration.ofSeconds(1));
        assertTrue(heldSchedules(LIGHT, 2).isEmpty());
        assertTrue(scheduleRows(list).isEmpty());
    }

    @Test
    public void editingAnItemOfAFullLightScheduleKeepsItsColour() {
        Activity light = open(LIGHT);
        tap(light, R.id.imgClrRed);
        Activity list = tap(light, R.id.btn_sch);
        // Ten daily items fill the light's schedule; each add has to return to the list before the
        // next one starts.
        for (int hour = 1; hour <= 10; hour++) {    // red every day at 1..10 o'clock: the light keeps no more
            Activity item = tap(list, R.id.btnAdd);
            item.findViewById(R.id.rdDay).performClick();
            pickTime(item, hour, 0);
            assertSame(list, ok(item));
        }
        assertEquals(10, heldSchedules(LIGHT, 2).size());

        // edit: the item screen as the list's edit entry opens it (no colour given), the first item to 08:30
        Activity item = editFirstItem(list, LIGHT, 2);
        // Although the edit intent has no colour, the item screen shows the red stored with item
        // 0.
        assertEquals(0xFFFF0000, ((ColorDrawable) item.findViewById(R.id.lbRGBColor).getBackground()).getColor());
        pickTime(item, 8, 30);
        assertSame(list, ok(item));    // saved, though the list is full
        P2PDataSchItem held = heldSchedules(LIGHT, 2).get(0);
        assertEquals(8, held.SchHour);
        assertEquals(30, held.SchMinute);
        assertEquals(0xFFFF0000, held.GetRGBLedColor());    // still the red it showed
        // Editing replaces item 0 in place, so the count stays at 10.
        assertEquals(10, heldSchedules(LIGHT, 2).size());
    }

    @Test
    public void alarmClockFromTheSettingsMenu() {
        View row = row(CLOCK);
        ListView list = CamListActivity.getInstance().findViewById(R.id.lstFun);
        int pos = list.getPositionForView(row);
        // The long-click listener is invoked directly, with the position also passed as the id, to
        // open the row's settings menu.
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, pos);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<String>();
        for (CharSequence label : shadowOf(menu).getItems())
            items.add(label.toString());
        // The settings entry is found by its label rather than by a fixed index, so a change in
        // menu order does not break the test.
        shadowOf(menu).clickOnItem(items.indexOf(app.getString(R.string.str_advance)));
        host.run(Duration.ofSeconds(1));
        CamConfigFunActivity settings = (CamConfigFunActivity) host.front();
        ListView funs = settings.findViewById(R.id.lstFun);
        Activity clocks = null;
        for (int i = 0; i < funs.getAdapter().getCount(); i++) {
            // Each entry in the settings list is a TaggedValue; the loop clicks the one whose
            // label is the alarm-clock string, leaving clocks null if none matches.
            if (((TaggedValue) funs.getAdapter().getItem(i)).label.equals(app.getString(R.string.str_fun_AlarmClock))) {
                funs.performItemClick(funs.getAdapter().getView(i, null, funs), i, i);
                host.run(Duration.ofSeconds(1));
                clocks = host.front();
                break;
            }
        }
        assertTrue(clocks instanceof PulgSchActivity);

        Activity item = tap(clocks, R.id.btnAdd);
        // A new alarm item starts with a ring time of 3.
        assertEquals("3", ((EditText) item.findViewById(R.id.edRingTime)).getText().toString());
        item.findViewById(R.id.rdDay).performClick();
        pickTime(item, 6, 45);
        ((EditText) item.findViewById(R.id.edRingTime)).setText("10");
        ((EditText) item.findViewById(R.id.edRingInterval)).setText("2");
        ((EditText) item.findViewById(R.id.edRingRepeeat)).setText("5");
        // Ring time 10, interval 2 and repeat 5 are stored in the item and shown in the row as
        // "10/2" and ":5".
        assertSame(clocks, ok(item));
        P2PDataSchItem held = heldSchedules(CLOCK, 3).get(0);
        assertEquals(P2PDataSchItem.P2PDEVSCH_DAY, held.SchType);
        assertEquals(6, held.SchHour);
        assertEquals(10, held.GetClockItemTimeAct());
        assertEquals(2, held.GetClockItemTimeDelay());
        assertEquals(5, held.GetClockItemRepeat());
        assertEquals("06:45:00 " + app.getString(R.string.str_SchDay) + " [" + app.getString(R.string.str_ClockRingTime)
                + ":10/2, " + app.getString(R.string.str_ClockRingRepeast) + ":5 ]", scheduleRows(clocks).get(0));
    }

    @Test
    public void scheduleFormRejectsBadEntries() {
        Activity list = tap(open(PLUG), R.id.btn_sch);
        Activity item = tap(list, R.id.btnAdd);
        // a timer of 00:00
        ShadowToast.reset();
        // A new item is a timer at 00:00, which is refused with a toast, and the item screen stays
        // in front.
        assertSame(item, ok(item));
        assertEquals(app.getString(R.string.stralm_invalid_time), ShadowToast.getTextOfLatestToast());
        // a weekly item without a day
        item.findViewById(R.id.rdWeek).performClick();
        pickTime(item, 9, 0);
        assertSame(item, ok(item));
        // A weekly item with no day ticked is refused, and nothing reaches the plug.
        assertEquals(app.getString(R.string.stralm_selrepeat_date), ShadowToast.getTextOfLatestToast());
        assertTrue(heldSchedules(PLUG, 1).isEmpty());

        // one timer a device: a second one is refused
        item.findViewById(R.id.rdTimer).performClick();
        // Switched back to a timer at 9:00, the same screen saves and returns to the list.
        assertSame(list, ok(item));
        item = tap(list, R.id.btnAdd);
        pickTime(item, 1, 0);
        // The plug already holds a timer, so a second one is refused as full and the count stays
        // at 1.
        assertSame(item, ok(item));
        assertEquals(app.getString(R.string.stralm_schitem_full), ShadowToast.getTextOfLatestToast());
        assertEquals(1, heldSchedules(PLUG, 1).size());

        // alarm clock: ring time, interval and repeat must be 1..200 (the settings menu's intent)
        Intent intent = new Intent(app, PulgSchActivity.class);
        intent.putExtra("cam", CamManager.getInstance().findCamByUid(CLOCK).getCamBean());
        intent.putExtra("schType", 3);
        // Started directly with schType 3, as the settings menu starts it, so the clock's item
        // screen has its ring fields.
        Activity clocks = host.start(intent);
        host.run(Duration.ofSeconds(1));
        item = tap(clocks, R.id.btnAdd);
        item.findViewById(R.id.rdDay).performClick();
        ((EditText) item.findViewById(R.id.edRingRepeeat)).setText("201");
        // A repeat of 201 is above the allowed 1..200 and is refused.
        assertSame(item, ok(item));
        assertEquals(app.getString(R.string.str_InvalidClockTimeSet), ShadowToast.getTextOfLatestToast());
        ((EditText) item.findViewById(R.id.edRingRepeeat)).setText("");
        // An empty repeat is refused with the same message as an out-of-range one.
        assertSame(item, ok(item));
        assertEquals(app.getString(R.string.str_InvalidClockTimeSet), ShadowToast.getTextOfLatestToast());
        assertTrue(heldSchedules(CLOCK, 3).isEmpty());
    }

    @Test
    public void plugThatDropsOffShowsItsStateAndTakesNoCommand() {
        Activity screen = open(PLUG);
        Activity list = tap(screen, R.id.btn_sch);
        Activity item = tap(list, R.id.btnAdd);
        pickTime(item, 0, 30);

        // the plug loses its link and logs in again while it is unplugged
        ShadowNvcP2PComm.setOnline(PLUG, false);
        // With the plug reported offline, reconnect makes the app log in again; the status text it
        // then gives is what the screens and toasts must show.
        CamManager.getInstance().findCamByUid(PLUG).reconnect();
        host.run(Duration.ofSeconds(1));
        String state = CamManager.getInstance().findCamByUid(PLUG).getStatusText();
        ShadowToast.reset();
        // OK on an offline plug shows the status as a toast, keeps the item screen and sends no
        // item.
        assertSame(item, ok(item));
        assertEquals(state, ShadowToast.getTextOfLatestToast());
        assertTrue(heldSchedules(PLUG, 1).isEmpty());

        item.findViewById(R.id.btnCancel).performClick();
        host.run(Duration.ofSeconds(1));
        list.onBackPressed();
        host.run(Duration.ofSeconds(1));
        assertSame(screen, host.front());
        // Back on the plug screen, the state label shows the same status and the switch shows the
        // offline icon.
        assertEquals(state, text(screen, R.id.lbPlugState));
        assertEquals(R.drawable.swh_offline, image(screen, R.id.btn_plugsw));
        ShadowToast.reset();
        tap(screen, R.id.btn_plugsw);
        // Tapping the switch only repeats the status toast and leaves IRLED_Opened at 0.
        assertEquals(state, ShadowToast.getTextOfLatestToast());
        assertEquals(0, held(PLUG).IRLED_Opened);
    }

    @Test
    public void aRetryBeforeTheAnswerSavesANewItemOnce() {
        Activity list = tap(open(PLUG), R.id.btn_sch);
        DevSchItemActivity item = (DevSchItemActivity) tap(list, R.id.btnAdd);
        item.findViewById(R.id.rdDay).performClick();
        pickTime(item, 7, 30);
        item.findViewById(R.id.btnOK).performClick();
        // The progress check is called by hand straight after OK, before the host runs, so it
        // comes before the plug has answered.
        item.checkOperationProgress();    // the 3 s poll comes before the plug answers
        host.run(Duration.ofSeconds(1));
        // The plug ends up with one item, not two, even though the add was checked again before
        // its answer arrived.
        assertEquals(1, heldSchedules(PLUG, 1).size());
    }
}
