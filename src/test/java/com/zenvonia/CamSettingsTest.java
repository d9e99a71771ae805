/*
 * Robolectric tests for the camera settings menu and its screens. Each test stores a camera in the
 * app's database, launches the app and advances its clock through the shared AppHost. It then goes
 * from the camera list menu to the settings list and on to one screen, where it drives the
 * widgets. Results are checked in three places: the config held by ShadowNvcP2PComm, the app's
 * CamManager model and the stored password. setUp and tearDown reset the shadow and the default
 * time zone, so the tests can run in any order.
 */
package com.zenvonia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.CAmCfgSetAccPwdActivity;
import com.zenvonia.BaseESNApp.CamCfgES90PirMode;
import com.zenvonia.BaseESNApp.CamCfgMiscActivity;
import com.zenvonia.BaseESNApp.CamCfgNTPActivity;
import com.zenvonia.BaseESNApp.CamCfgPTZActivity;
import com.zenvonia.BaseESNApp.CamCfgSleepModeActivity;
import com.zenvonia.BaseESNApp.CamConfigFunActivity;
import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.BaseESNApp.TaggedValue;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataAlarmConfig;
import com.zenvonia.p2pComm.P2PDataDevIPInfor;
import com.zenvonia.p2pComm.P2PDataNTPCfg;
import com.zenvonia.p2pComm.P2PDataSleepModeCfg;
import com.zenvonia.p2pComm.P2PDataUserItem;
import com.zenvonia.p2pComm.P2PDevMediaType;
import com.zenvonia.p2pComm.ShadowNvcP2PComm;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera settings (jobs §1.8): the settings menu of an online camera and its screens. */
@RunWith(RobolectricTestRunner.class)
public class CamSettingsTest {
    /**
     * Three camera UIDs. The tests show that CAM is online with the full settings list, PIR gets
     * the PIR mode row and no IR LED row, and OFFLINE gets no settings item in its menu.
     */
    static final String CAM = "BV000201AAAAAA", PIR = "BV000202EEEEEE", OFFLINE = "BV000203CCCCCC";

    /**
     * Replaced by a new AppHost in setPtzSpeed to model restarting the app, so helpers must read
     * this field each time rather than keep a copy.
     */
    AppHost host;
    /**
     * The default time zone at setUp, kept because syncTimeFromThePhone changes the JVM default,
     * which would otherwise leak into later tests.
     */
    TimeZone phoneZone;

    @Before
    public void setUp() {
        phoneZone = TimeZone.getDefault();
        // The system property is set before the shadow is reset and the AppHost is built, so both
        // are created while it names the settings fixture file.
        System.setProperty("p2p.cameras", "src/test/resources/settings-cameras.properties");
        ShadowNvcP2PComm.reset();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Restores the default zone even if a test failed halfway, since year() and the time
        // screen depend on it.
        TimeZone.setDefault(phoneZone);
        System.clearProperty("p2p.cameras");
        // Clearing the shadow again keeps held configs and reboot counts from one test from being
        // seen by the next.
        ShadowNvcP2PComm.reset();
    }

    /** Stores the camera (null: the one stored before), starts the app from the launcher and opens its menu in the list. */
    AlertDialog cameraMenu(String uid) {
        // With null nothing is stored, so the camera saved earlier in the same test is reused.
        // setPtzSpeed relies on this after rebuilding the host.
        if (uid != null)
            host.storeCamera("Porch", uid, "admin");
        host.launch();
        // Five seconds of app time let the list fill and the camera come online before row 0 is
        // used. Only the first row is clicked, so exactly one stored camera is assumed.
        host.run(Duration.ofSeconds(5));
        ListView list = CamListActivity.getInstance().findViewById(R.id.lstFun);
        list.getChildAt(0).findViewById(R.id.btnCamEdit).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The camera list's menu, item "Advanced settings". */
    CamConfigFunActivity openSettings(String uid) {
        AlertDialog menu = cameraMenu(uid);
        clickItem(menu, str(R.string.str_advance));
        host.run(Duration.ofSeconds(1));
        // The cast fails with ClassCastException if the front screen is not the settings list,
        // which surfaces a wrong navigation early.
        return (CamConfigFunActivity) host.front();
    }

    <T extends Activity> T openItem(String uid, int label) {
        return open(openSettings(uid), label);
    }

    <T extends Activity> T open(CamConfigFunActivity settings, int label) {
        clickRow(settings, str(label));
        host.run(Duration.ofSeconds(1));
        @SuppressWarnings("unchecked")
        T screen = (T) host.front();
        return screen;
    }

    /**
     * Labels come from the adapter's TaggedValue items rather than from child views, so rows that
     * are not laid out on screen are still counted.
     */
    static List<String> rows(CamConfigFunActivity settings) {
        ListView list = settings.findViewById(R.id.lstFun);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            labels.add(((TaggedValue) list.getAdapter().getItem(i)).label);
        return labels;
    }

    static void clickRow(CamConfigFunActivity settings, String label) {
        ListView list = settings.findViewById(R.id.lstFun);
        // indexOf finds the first row with this exact label. A missing label fails the assertion
        // with the label as its message instead of clicking position -1.
        int pos = rows(settings).indexOf(label);
        assertTrue(label, pos >= 0);
        // The row view is built fresh through getView with no convert view, and the position is
        // also passed as the id argument.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    static void clickItem(AlertDialog dialog, String item) {
        // Items are compared by their text, so the label must match the resource string exactly.
        // The first match is clicked.
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(item)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        // Reached only when no item matched, so a renamed or hidden menu entry fails loudly rather
        // than silently clicking nothing.
        throw new AssertionError("no item " + item);
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String lastToast() {
        // Assumes a toast was shown and that its view is a TextView. With no toast this fails on
        // null rather than returning an empty string.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /**
     * Sets the text directly, without key events, so only listeners that react to the text itself
     * will see the change.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Walks every stored camera and returns the password of the first row whose UID matches, or
     * null if none does.
     */
    static String storedPwd(String uid) {
        Cursor c = DBCamStore.getInstance().queryCameras();
        try {
            while (c.moveToNext())
                if (uid.equals(c.getString(c.getColumnIndex("cam_uid"))))
                    return c.getString(c.getColumnIndex("cam_pwd"));
            return null;
        } finally {
            // The finally block closes the cursor on both the match return and the not-found
            // return.
            c.close();
        }
    }

    static int year(int epochSeconds) {
        Calendar c = Calendar.getInstance();
        // Multiplying by 1000L makes the product a long. As an int, 1,500,000,000 seconds times
        // 1000 would overflow past 2,147,483,647. The year is read in the current default zone.
        c.setTimeInMillis(epochSeconds * 1000L);
        return c.get(Calendar.YEAR);
    }

    @Test
    public void settingsListTheCameraFunctions() {
        CamConfigFunActivity settings = openSettings(CAM);

        assertEquals(str(R.string.str_advance), ((TextView) settings.findViewById(R.id.lbTitle)).getText().toString());
        List<String> labels = rows(settings);
        for (int label : new int[]{R.string.strfun_ptzcfg, R.string.strfun_irledcfg, R.string.strfun_time_setting, R.string.str_fun_Misc,
                R.string.str_fun_Sleep, R.string.strfun_accpwd, R.string.strfun_rebootdev, R.string.str_ResetCamera})
            assertTrue(str(label), labels.contains(str(label)));
        // The PIR mode row must be absent for an ordinary camera.
        assertFalse(labels.contains(str(R.string.str_es90_pirmode)));
    }

    @Test
    public void offlineCameraOffersNoSettings() {
        AlertDialog menu = cameraMenu(OFFLINE);

        // The check is for a missing menu item rather than a disabled one, so an offline camera
        // cannot reach any settings screen.
        assertFalse(Arrays.asList(shadowOf(menu).getItems()).contains(str(R.string.str_advance)));
    }

    @Test
    public void changePassword() {
        CAmCfgSetAccPwdActivity screen = openItem(CAM, R.string.strfun_accpwd);
        type(screen, R.id.edOldPwd, "admin");
        type(screen, R.id.edNewPwd, "s3cret");
        type(screen, R.id.edCfmPwd, "s3cret");
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(5));

        assertTrue(screen.isFinishing());
        // The new password is checked three ways: on the camera's first user entry, in the local
        // store that the app reconnects with, and by the camera still being online afterward.
        assertEquals("s3cret", ShadowNvcP2PComm.getConfig(CAM, P2PDataUserItem[].class)[0].Pwd);
        assertEquals("s3cret", storedPwd(CAM));
        assertTrue(CamManager.getInstance().findCamByUid(CAM).isOnline());
    }

    @Test
    public void passwordMistakesAreShownAndChangeNothing() {
        CAmCfgSetAccPwdActivity screen = openItem(CAM, R.string.strfun_accpwd);
        type(screen, R.id.edOldPwd, "admin");
        type(screen, R.id.edNewPwd, "s3cret");
        // The confirmation differs by two swapped letters, so the mismatch error must come before
        // any old-password check.
        type(screen, R.id.edCfmPwd, "s3cert");
        screen.findViewById(R.id.btnOK).performClick();
        assertEquals(str(R.string.stralm_newpwd_err), lastToast());

        // The new password is still s3cret, so once the confirmation is corrected only the wrong
        // old password remains to be reported.
        type(screen, R.id.edOldPwd, "guess");
        type(screen, R.id.edCfmPwd, "s3cret");
        screen.findViewById(R.id.btnOK).performClick();
        assertEquals(str(R.string.stralm_oldpwd_err), lastToast());

        assertFalse(screen.isFinishing());
        // After both failures the screen stays open and the camera keeps its original password.
        assertEquals("admin", ShadowNvcP2PComm.getConfig(CAM, P2PDataUserItem[].class)[0].Pwd);
    }

    @Test
    public void rebootCamera() {
        CamConfigFunActivity settings = openSettings(CAM);
        clickRow(settings, str(R.string.strfun_rebootdev));
        // The row opens a confirmation dialog whose item repeats the reboot label, and only
        // choosing it sends the reboot.
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), str(R.string.strfun_rebootdev));
        host.run(Duration.ofSeconds(5));

        // Exactly one reboot is recorded, and the camera is online again within the five seconds
        // that were run.
        assertEquals(1, ShadowNvcP2PComm.getRebootCount(CAM));
        assertEquals(str(R.string.str_oper_ok), lastToast());
        assertTrue(settings.isFinishing());
        assertTrue(CamManager.getInstance().findCamByUid(CAM).isOnline());
    }

    @Test
    public void resetCameraToDefaults() {
        CamConfigFunActivity settings = openSettings(CAM);
        // The shadow's alarm config is changed directly to a non-default level, so reading 0
        // afterward proves the reset reached the camera.
        ShadowNvcP2PComm.getConfig(CAM, P2PDataAlarmConfig.class).MoveDetLevel = 3;
        clickRow(settings, str(R.string.str_ResetCamera));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.strask_ResetCamera), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ofSeconds(1));

        assertEquals(0, ShadowNvcP2PComm.getConfig(CAM, P2PDataAlarmConfig.class).MoveDetLevel);
        assertEquals(str(R.string.str_oper_ok), lastToast());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void setPtzSpeed() {
        CamCfgPTZActivity screen = openItem(CAM, R.string.strfun_ptzcfg);
        TextView level = screen.findViewById(R.id.lbAlarmLevel);
        assertEquals(str(R.string.str_level_highest), level.getText().toString());
        ((SeekBar) screen.findViewById(R.id.sekLevel)).setProgress(3);
        assertEquals(str(R.string.str_level_low), level.getText().toString());
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(1));

        assertEquals(3, ShadowNvcP2PComm.getPtzSpeed(CAM));
        assertTrue(screen.isFinishing());

        // the app started again shows the speed the camera holds
        host = new AppHost();
        screen = openItem(null, R.string.strfun_ptzcfg);
        assertEquals(str(R.string.str_level_low), ((TextView) screen.findViewById(R.id.lbAlarmLevel)).getText().toString());
    }

    @Test
    public void setTimeZoneServerDateFormatAndDst() {
        CamCfgNTPActivity screen = openItem(CAM, R.string.strfun_time_setting);
        Spinner zone = screen.findViewById(R.id.selTimeZone);
        Spinner server = screen.findViewById(R.id.selTimeSev);
        Spinner format = screen.findViewById(R.id.selTimeMode);
        assertEquals(str(R.string.strntp_pacific), zone.getSelectedItem());
        assertEquals("time.windows.com", server.getSelectedItem());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llTimeMode).getVisibility());
        assertEquals(str(R.string.strntp_timemode_dmy), format.getSelectedItem());
        // The camera's time shown before any change is in 2015.
        assertTrue(((TextView) screen.findViewById(R.id.edCurrentTime)).getText().toString().contains("2015"));

        // Spinner positions are used, not labels: zone 34 is expected to give JST_009, server 2
        // the third server entry, and date format 2 the stored format 2.
        zone.setSelection(34);
        server.setSelection(2);
        format.setSelection(2);
        // DST starts off, so one click must store DSTEnabled as 1.
        screen.findViewById(R.id.chkDST).performClick();
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(2));

        P2PDataNTPCfg held = ShadowNvcP2PComm.getConfig(CAM, P2PDataNTPCfg.class);
        assertEquals("JST_009", held.TimeZone);
        assertEquals("ntp0.broad.mit.edu", held.TimeSev);
        assertEquals(1, held.DSTEnabled);
        assertEquals(2, held.getDateShowFmt());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backWithAnUnsavedChangeAsksFirst() {
        CamConfigFunActivity settings = openSettings(CAM);
        CamCfgNTPActivity screen = open(settings, R.string.strfun_time_setting);
        // With nothing changed, Back finishes the screen at once without asking.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());

        screen = open(settings, R.string.strfun_time_setting);
        ((Spinner) screen.findViewById(R.id.selTimeZone)).setSelection(34);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
        // Choosing reject in the ask dialog discards the edit, so the zone stays PST_-08 both in
        // the app's model and on the camera.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnReject).performClick();
        host.run(Duration.ofSeconds(1));

        assertTrue(screen.isFinishing());
        assertEquals("PST_-08", CamManager.getInstance().findCamByUid(CAM).ntpCfg.TimeZone);
        assertEquals("PST_-08", ShadowNvcP2PComm.getConfig(CAM, P2PDataNTPCfg.class).TimeZone);
    }

    @Test
    public void syncTimeFromThePhone() {
        // The phone's zone is set before the screen opens so that syncing sends JST_009. tearDown
        // puts the original zone back.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        CamCfgNTPActivity screen = openItem(CAM, R.string.strfun_time_setting);
        screen.findViewById(R.id.btnTimeSync).performClick();
        host.run(Duration.ofSeconds(2));

        P2PDataNTPCfg held = ShadowNvcP2PComm.getConfig(CAM, P2PDataNTPCfg.class);
        assertEquals("JST_009", held.TimeZone);
        // Any year after the camera's 2015 time shows that the phone's clock was sent, not the
        // camera's old value.
        assertTrue(year(held.TimeV) > 2015);
    }

    @Test
    public void setStatusLedAndMainsFrequency() {
        CamCfgMiscActivity screen = openItem(CAM, R.string.str_fun_Misc);
        Spinner led = screen.findViewById(R.id.selWorkLed);
        Spinner frq = screen.findViewById(R.id.selPwrFrq);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layWorkLed).getVisibility());
        assertEquals(str(R.string.str_On), led.getSelectedItem());
        assertEquals(str(R.string.str_Frq_50HZ), frq.getSelectedItem());

        led.setSelection(0);
        frq.setSelection(2);
        // Running the clock between the selections and OK lets the spinners' selection callbacks,
        // which Android posts rather than calls directly, update the screen before it saves.
        host.run(Duration.ofSeconds(1));
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(1));

        assertTrue(ShadowNvcP2PComm.getConfig(CAM, P2PDevMediaType.class).LEDAllSwitchIsClosed());
        // Position 0 of the LED spinner turns all status LEDs off, and position 2 of the frequency
        // spinner stores the 60 Hz constant.
        assertEquals(P2PDataDevIPInfor.POWER_FRQ_60HZ, ShadowNvcP2PComm.getConfig(CAM, P2PDataDevIPInfor.class).PwrFrq);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void setEs90PirMode() {
        CamConfigFunActivity settings = openSettings(PIR);
        assertTrue(rows(settings).contains(str(R.string.str_es90_pirmode)));
        assertFalse(rows(settings).contains(str(R.string.strfun_irledcfg)));
        CamCfgES90PirMode screen = open(settings, R.string.str_es90_pirmode);
        // The second automatic mode is selected on opening. Picking D2D must then store mode 3.
        assertTrue(((RadioButton) screen.findViewById(R.id.rdPirAuto2)).isChecked());

        screen.findViewById(R.id.rdPirD2D).performClick();
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(3));

        assertEquals(3, ShadowNvcP2PComm.getConfig(PIR, P2PDataDevIPInfor.class).getES90PirWorkMode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void setSleepMode() {
        CamCfgSleepModeActivity screen = openItem(CAM, R.string.str_fun_Sleep);
        EsnCheckBox sleep = screen.findViewById(R.id.chkEnabledSleep);
        assertFalse(sleep.isChecked());
        // While sleep is off, the idle time row is hidden but the PIR wake row is shown, with the
        // idle length at 30 seconds.
        assertEquals(View.GONE, screen.findViewById(R.id.layIdleTime).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layPIRWakable).getVisibility());
        assertEquals(str(R.string.str_IdleSec30), ((TextView) screen.findViewById(R.id.lbTimeLength)).getText().toString());

        sleep.performClick();
        screen.findViewById(R.id.chkIdleSleep).performClick();
        screen.findViewById(R.id.layIdleTime).performClick();
        // Tapping the idle time row opens a list, and the three-minute item is stored as 180
        // seconds.
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), str(R.string.str_IdleMin3));
        screen.findViewById(R.id.chklbPIRWakable).performClick();
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(1));

        P2PDataSleepModeCfg held = ShadowNvcP2PComm.getConfig(CAM, P2PDataSleepModeCfg.class);
        assertTrue(held.ISOpenSleepMode());
        assertTrue(held.ISSleepWhenLinkIDLE());
        assertEquals(180, held.IDLEWkTime);
        assertTrue(held.ISOpenPIRWakeup());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backFromMiscSettingsWithNoEditClosesAtOnce() {
        CamCfgMiscActivity screen = openItem(CAM, R.string.str_fun_Misc);
        // With no edit, the Misc screen closes on Back without asking.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backAfterAPirModeChangeAsksAndDiscardKeepsTheMode() {
        CamCfgES90PirMode screen = openItem(PIR, R.string.str_es90_pirmode);
        screen.findViewById(R.id.rdPirD2D).performClick();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnReject).performClick();
        // Discard finishes the screen without running the clock, and the app's model keeps PIR
        // mode 1 rather than the D2D choice.
        assertTrue(screen.isFinishing());
        assertEquals(1, CamManager.getInstance().findCamByUid(PIR).devInfo.getES90PirWorkMode());
    }
}
