/*
 * Robolectric tests that drive the camera's service screens (mail, FTP, DDNS, users and cloud
 * keys) through their real views and then read back what the camera holds with
 * ShadowNvcP2PComm.getConfig. A test opens a screen with open(), which opens the camera's settings
 * the first time and taps the menu row with the given label. Each host.run call advances time so
 * that replies, toasts and finishing screens land before the next check. The shadow's static state
 * is reset before and after every test, so configs and reboot counts never carry over from one
 * test to the next.
 */
package com.zenvonia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.CamCfgCloudActivity;
import com.zenvonia.BaseESNApp.CamCfgDDNSActivity;
import com.zenvonia.BaseESNApp.CamCfgEMailActivity;
import com.zenvonia.BaseESNApp.CamCfgFTPActivity;
import com.zenvonia.BaseESNApp.CamCfgUserGrpActivity;
import com.zenvonia.BaseESNApp.CamCfgUserItemActivity;
import com.zenvonia.BaseESNApp.CamConfigFunActivity;
import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.BaseESNApp.CaptureActivity;
import com.zenvonia.BaseESNApp.TaggedValue;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataCloudDevCfg;
import com.zenvonia.p2pComm.P2PDataCloudInfor;
import com.zenvonia.p2pComm.P2PDataDDNSCfg;
import com.zenvonia.p2pComm.P2PDataEMailCfg;
import com.zenvonia.p2pComm.P2PDataFtpCfg;
import com.zenvonia.p2pComm.P2PDataUserItem;
import com.zenvonia.p2pComm.ShadowNvcP2PComm;
import com.zenvonia.p2pComm.TimeLine.TimeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenvonia.CamSettingsTest.clickItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera's network services (jobs §1.8 ids 9-12, 18): e-mail, FTP, DDNS, users, cloud storage. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsTest {
    /**
     * CAM is the camera most tests configure. FAILING is a camera whose mail and FTP tests are
     * answered with a login failure message instead of success.
     */
    static final String CAM = "BV000301AAAAAA", FAILING = "BV000303CCCCCC";
    /**
     * END is the cloud service end in seconds, since it is multiplied by 1000 before formatting.
     * DAY is 86400 seconds, so a 30-day key moves the end to END + 2592000.
     */
    static final long END = 2000000000L, DAY = 24 * 3600L;

    /**
     * Drives the app: stores cameras, launches, advances time with run and returns the activity in
     * front with front.
     */
    AppHost host;
    /**
     * Null until openSettings runs. open() opens CAM's settings only while this is null, so a test
     * that first calls openSettings(FAILING) makes its later open() calls target that camera.
     */
    CamConfigFunActivity settings;

    @Before
    public void setUp() {
        // Set before the shadow is reset and the host is built, so both see the test camera file.
        // tearDown clears it again so it cannot leak into other test classes.
        System.setProperty("p2p.cameras", "src/test/resources/service-settings-cameras.properties");
        ShadowNvcP2PComm.reset();
        host = new AppHost();
    }

    /** Stores the camera, starts the app and opens the camera's settings from the list's camera menu. */
    void openSettings(String uid) {
        host.storeCamera("Porch", uid, "admin");
        host.launch();
        // Five seconds lets the list fill before row 0 is read. getChildAt(0) relies on the stored
        // camera being the first row.
        host.run(Duration.ofSeconds(5));
        ListView list = CamListActivity.getInstance().findViewById(R.id.lstFun);
        list.getChildAt(0).findViewById(R.id.btnCamEdit).performClick();
        // clickItem picks the menu entry by its label text, so a renamed string resource breaks
        // here rather than tapping a wrong entry.
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), str(R.string.str_advance));
        host.run(Duration.ofSeconds(1));
        // The cast fails at once if the advanced entry opened anything other than the settings
        // screen.
        settings = (CamConfigFunActivity) host.front();
    }

    @After
    public void tearDown() {
        System.clearProperty("p2p.cameras");
        ShadowNvcP2PComm.reset();
    }

    /** Taps the settings menu row with this label (of CAM, unless settings are open) and returns the screen it opens. */
    <T extends Activity> T open(int label) {
        if (settings == null)
            openSettings(CAM);
        ListView list = settings.findViewById(R.id.lstFun);
        int pos = -1;
        // There is no break, so if two rows share a label the later one is tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((TaggedValue) list.getAdapter().getItem(i)).label.equals(str(label)))
                pos = i;
        // The label text is the assertion message, so a failure names the row that is missing.
        assertTrue(str(label), pos >= 0);
        // The row view is built fresh by the adapter, so the click needs no layout pass. The
        // position is passed as both the position and the id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        host.run(Duration.ofSeconds(1));
        @SuppressWarnings("unchecked")
        T screen = (T) host.front();
        return screen;
    }

    void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 100 ms lets the work posted by the positive button run before the caller checks its
        // effects.
        host.run(Duration.ofMillis(100));
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The text of the latest toast, a plain one or one with a view of its own (StyleableToast). */
    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null)
            return null;
        // A toast with its own TextView has no plain text for the shadow to report, so its text is
        // read from the view instead.
        return toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    static List<String> rows(ListView list, int textId) {
        List<String> rows = new ArrayList<>();
        // Each row comes from getView rather than from the list's children, so every adapter item
        // is counted, whether laid out or not.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        return rows;
    }

    static void clickRow(ListView list, int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    static List<String> users() {
        List<String> users = new ArrayList<>();
        for (P2PDataUserItem user : ShadowNvcP2PComm.getConfig(CAM, P2PDataUserItem[].class))
            if (user.User.length() > 0)
                users.add(user.User + "/" + user.Pwd + "/" + user.Group);
        return users;
    }

    @Test
    public void saveAlarmMailSettingsAndSendATestMail() {
        CamCfgEMailActivity screen = open(R.string.strfun_email_cfg);
        assertEquals("smtp.example.com", text(screen, R.id.edSMTPSev));
        assertEquals("25", text(screen, R.id.edSMTPPort));
        assertEquals("home@example.com", text(screen, R.id.edReceivers));

        type(screen, R.id.edSMTPSev, "mail.example.org");
        type(screen, R.id.edSMTPPort, "465");
        // The stored SSL flag is expected to be 1 after one click, so the screen must start with
        // SSL off.
        screen.findViewById(R.id.chkSSL).performClick();
        type(screen, R.id.edReceivers, "home@example.com;office@example.com");
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofMillis(500));
        // The success toast appears within 500 ms of OK, but the screen only finishes later, hence
        // the further two seconds before the held config and isFinishing are checked.
        assertEquals(str(R.string.str_oper_ok), lastToast());
        host.run(Duration.ofSeconds(2));

        P2PDataEMailCfg held = ShadowNvcP2PComm.getConfig(CAM, P2PDataEMailCfg.class);
        assertEquals("mail.example.org", held.SMTPServer);
        assertEquals(465, held.SMTPPort);
        assertEquals(1, held.SSLEnabled);
        assertEquals("home@example.com;office@example.com", held.Receivers);
        assertEquals(1, held.Tag);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void saveFtpSettingsAndTestTheServer() {
        CamCfgFTPActivity screen = open(R.string.strfun_ftp_cfg);
        assertEquals("ftp.example.com", text(screen, R.id.edFTPSev));
        assertEquals("/alarms", text(screen, R.id.edFTPDir));

        type(screen, R.id.edFTPSev, "files.example.org");
        type(screen, R.id.edFTPPort, "2121");
        type(screen, R.id.edFTPDir, "/cam/porch");
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofMillis(500));
        assertEquals(str(R.string.str_oper_ok), lastToast());
        host.run(Duration.ofSeconds(2));

        P2PDataFtpCfg held = ShadowNvcP2PComm.getConfig(CAM, P2PDataFtpCfg.class);
        assertEquals("files.example.org", held.FTPServer);
        assertEquals(2121, held.Port);
        assertEquals("/cam/porch", held.Dir);
        assertEquals(1, held.Tag);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedTestShowsTheCamerasMessage() {
        // Opening the failing camera's settings first makes both open() calls below use that
        // camera.
        openSettings(FAILING);
        CamCfgEMailActivity mail = open(R.string.strfun_email_cfg);
        mail.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(3));
        // The camera's failure text is shown both under the form and as a toast, and the screen
        // stays open so the values can be corrected.
        assertEquals("SMTP login failed", text(mail, R.id.lbTestRes));
        assertEquals("SMTP login failed", lastToast());
        assertFalse(mail.isFinishing());
        // Finishing and running brings the settings menu to the front again, so the next open()
        // taps its list rather than the closing mail screen.
        mail.finish();
        host.run(Duration.ofMillis(100));

        CamCfgFTPActivity ftp = open(R.string.strfun_ftp_cfg);
        ftp.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(3));
        assertEquals("FTP login failed", text(ftp, R.id.lbTestRes));
        assertEquals("FTP login failed", lastToast());
        assertFalse(ftp.isFinishing());
    }

    @Test
    public void setBuiltInAndThirdPartyDdns() {
        CamCfgDDNSActivity screen = open(R.string.strfun_ddns_cfg);
        assertEquals("bv000301.ddns.example.net", text(screen, R.id.lbURLDDNS));
        assertEquals("http://203.0.113.10:80", text(screen, R.id.lbURLIP));
        assertEquals("Online", text(screen, R.id.lbEnbDDNSStatus));
        EsnCheckBox builtIn = screen.findViewById(R.id.chkEnableDDNS);
        // The built-in DDNS switch starts off here, so the single click below is what turns it on.
        assertFalse(builtIn.isChecked());

        builtIn.performClick();
        ((Spinner) screen.findViewById(R.id.selDDNSPrd)).setSelection(4);
        type(screen, R.id.edDDNSAccount, "porchcam");
        type(screen, R.id.edDDNSPwd, "ddnspwd");
        type(screen, R.id.edDomain, "porch.no-ip.example");
        type(screen, R.id.edDDNSPort, "8080");
        screen.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(1));

        P2PDataDDNSCfg held = ShadowNvcP2PComm.getConfig(CAM, P2PDataDDNSCfg.class);
        assertTrue(held.isEmbDDNSEnabled());
        assertEquals("no-ip.com", held.OthDDNSType);
        assertEquals("porchcam", held.OthDDNSUser);
        assertEquals("porch.no-ip.example", held.OthDDNSDomain);
        assertEquals(8080, held.Port);
        // The new port 8080 differs from the held 80, and saving it restarts the camera exactly
        // once.
        assertEquals(1, ShadowNvcP2PComm.getRebootCount(CAM));    // a new port takes a restart
        assertEquals(str(R.string.str_oper_ok), lastToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void portsOutsideTheRangeAreRefused() {
        CamCfgEMailActivity mail = open(R.string.strfun_email_cfg);
        // 40000 is above the accepted port range, 0 is below it and "port" is not a number. All
        // three are refused synchronously: the toast is checked without running the host.
        type(mail, R.id.edSMTPPort, "40000");
        mail.findViewById(R.id.btnOK).performClick();
        assertEquals(str(R.string.str_port_error), lastToast());
        assertFalse(mail.isFinishing());
        mail.finish();
        host.run(Duration.ofMillis(100));

        CamCfgFTPActivity ftp = open(R.string.strfun_ftp_cfg);
        type(ftp, R.id.edFTPPort, "0");
        ftp.findViewById(R.id.btnOK).performClick();
        assertEquals(str(R.string.str_port_error), lastToast());
        assertFalse(ftp.isFinishing());
        ftp.finish();
        host.run(Duration.ofMillis(100));

        CamCfgDDNSActivity ddns = open(R.string.strfun_ddns_cfg);
        type(ddns, R.id.edDDNSPort, "port");
        ddns.findViewById(R.id.btnOK).performClick();
        assertEquals(str(R.string.str_port_error), lastToast());
        assertFalse(ddns.isFinishing());

        // The held ports remain the defaults 25, 21 and 80, so a refused value never reaches the
        // camera.
        assertEquals(25, ShadowNvcP2PComm.getConfig(CAM, P2PDataEMailCfg.class).SMTPPort);
        assertEquals(21, ShadowNvcP2PComm.getConfig(CAM, P2PDataFtpCfg.class).Port);
        assertEquals(80, ShadowNvcP2PComm.getConfig(CAM, P2PDataDDNSCfg.class).Port);
    }

    @Test
    public void aNewDdnsPortSavedOnLeavingRestartsTheCamera() {
        CamCfgDDNSActivity screen = open(R.string.strfun_ddns_cfg);
        type(screen, R.id.edDDNSPort, "8080");
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key does not leave at once while the port is changed. It shows a dialog whose
        // own layout holds the save button.
        assertFalse(screen.isFinishing());    // asks to save the change
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
        host.run(Duration.ofSeconds(1));

        assertEquals(8080, ShadowNvcP2PComm.getConfig(CAM, P2PDataDDNSCfg.class).Port);
        // Saving from the leave dialog takes the same path as OK, including the restart.
        assertEquals(1, ShadowNvcP2PComm.getRebootCount(CAM));    // as when saved with OK
        assertTrue(screen.isFinishing());
    }

    /**
     * The role is a spinner position. The held group is one more than it: position 1 is stored as
     * group 2 and position 2 as group 3, while admin is group 1.
     */
    CamCfgUserItemActivity addUser(CamCfgUserGrpActivity list, String name, String pwd, int role) {
        list.findViewById(R.id.btnAdd).performClick();
        host.run(Duration.ofMillis(100));
        CamCfgUserItemActivity item = (CamCfgUserItemActivity) host.front();
        type(item, R.id.edUser, name);
        type(item, R.id.edPwd, pwd);
        ((Spinner) item.findViewById(R.id.selGrp)).setSelection(role);
        item.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofMillis(100));
        return item;
    }

    @Test
    public void addEditAndDeleteUsers() {
        CamCfgUserGrpActivity screen = open(R.string.strfun_user_cfg);
        ListView list = screen.findViewById(R.id.lstUsers);
        // Each row reads the name, two spaces, then the role name in angle brackets.
        assertEquals(Arrays.asList("admin  <" + str(R.string.str_admin) + ">"), rows(list, R.id.lbItemName));

        addUser(screen, "maria", "m4ria", 1);
        addUser(screen, "tom", "t0m", 2);
        assertEquals(Arrays.asList("admin  <" + str(R.string.str_admin) + ">", "maria  <" + str(R.string.str_operator) + ">",
                "tom  <" + str(R.string.str_guest) + ">"), rows(list, R.id.lbItemName));

        // Row 2 is tom, the second user added. Row 1, deleted below, is maria.
        clickRow(list, 2);
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), str(R.string.str_edit));
        host.run(Duration.ofMillis(100));
        CamCfgUserItemActivity item = (CamCfgUserItemActivity) host.front();
        assertEquals("tom", text(item, R.id.edUser));
        type(item, R.id.edPwd, "t0mmy");
        item.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofMillis(100));

        clickRow(list, 1);
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), str(R.string.str_delete));
        // A delete takes the row out of the list at once, before anything is sent.
        assertEquals(2, list.getAdapter().getCount());
        // The held list is only checked after leaving, so the final assertion covers the save on
        // back: maria gone and tom's new password kept.
        screen.onBackPressed();
        host.run(Duration.ofSeconds(1));

        assertEquals(Arrays.asList("admin/admin/1", "tom/t0mmy/3"), users());
    }

    @Test
    public void aUserNameTakenIsRefused() {
        CamCfgUserGrpActivity screen = open(R.string.strfun_user_cfg);
        // "ADMIN" is refused against the existing "admin", so names are compared without regard to
        // case.
        CamCfgUserItemActivity item = addUser(screen, "ADMIN", "other", 1);

        assertEquals("ADMIN " + str(R.string.str_already_exists), lastToast());
        assertFalse(item.isFinishing());
        item.findViewById(R.id.btnCancel).performClick();
        host.run(Duration.ofMillis(100));
        // Cancel leaves the list with admin alone.
        assertEquals(1, ((ListView) screen.findViewById(R.id.lstUsers)).getAdapter().getCount());
        screen.onBackPressed();
        host.run(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("admin/admin/1"), users());
    }

    @Test
    public void cloudServiceSwitchesAndKeys() {
        CamCfgCloudActivity screen = open(R.string.str_fun_cloud);
        // this build shows no service time: the end date is shown when a key is registered
        assertEquals(View.GONE, screen.findViewById(R.id.layCloudServTime).getVisibility());
        // The end date field shows END formatted from milliseconds.
        assertEquals(TimeFormatter.format(END * 1000), text(screen, R.id.edEndTime));
        EsnCheckBox save = screen.findViewById(R.id.chkCloudEnb);
        EsnCheckBox voice = screen.findViewById(R.id.chkRecVoice);
        assertTrue(save.isChecked());
        assertFalse(voice.isChecked());
        ListView keys = screen.findViewById(R.id.lstKey);
        // The three keys are listed in the order bound, in use, expired. The registration tests
        // below rely on these positions.
        assertEquals(Arrays.asList(str(R.string.str_use_cloud_keybind), str(R.string.str_use_cloud_keyinuse),
                str(R.string.str_use_cloud_keyexp)), rows(keys, R.id.lbKeyStatus));
        // The first key's name shows the key only up to its '-', followed by four dots (its full
        // form is D7MXX0071234-0001).
        assertEquals(str(R.string.str_use_cloud_key_day7mv) + ", D7MXX0071234....", rows(keys, R.id.lbKeyName).get(0));

        voice.performClick();
        // Each switch writes through to the camera on the click itself, with no OK and no
        // host.run. Turning cloud saving off leaves the audio flag as it was.
        assertTrue(ShadowNvcP2PComm.getConfig(CAM, P2PDataCloudDevCfg.class).isEnabledAudioRec());
        save.performClick();
        assertFalse(ShadowNvcP2PComm.getConfig(CAM, P2PDataCloudDevCfg.class).isEnabledCloudSave());
        assertTrue(ShadowNvcP2PComm.getConfig(CAM, P2PDataCloudDevCfg.class).isEnabledAudioRec());
    }

    /** Confirms the registration the screen asks about: it names the key and the service end, now and after. */
    void confirmRegistration(String key, long days) {
        // The new end is END + days * DAY. For the 7-day key that is END + 604800, and both ends
        // must appear in the message.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(ask).getMessage().toString();
        assertTrue(message, message.contains(key));
        assertTrue(message, message.contains(TimeFormatter.format(END * 1000)));
        assertTrue(message, message.contains(TimeFormatter.format((END + days * DAY) * 1000)));
        clickOk(ask);
    }

    /** The stand-in for the cloud key server accepts no key: the screen says so and the service stays as it was. */
    void assertRefused(CamCfgCloudActivity screen) {
        // A refused key leaves the held end at END and the key list at its three rows.
        assertEquals(str(R.string.str_use_cloud_invalid_key), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(END, ShadowNvcP2PComm.getConfig(CAM, P2PDataCloudInfor.class).EndTmv);
        assertEquals(3, ((ListView) screen.findViewById(R.id.lstKey)).getAdapter().getCount());
    }

    void typeKey(CamCfgCloudActivity screen, String key) {
        screen.findViewById(R.id.btnInput).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(key);
        clickOk(input);
    }

    @Test
    public void registerATypedCloudKey() {
        CamCfgCloudActivity screen = open(R.string.str_fun_cloud);
        typeKey(screen, "d30axx0301234_5678");    // typed in lower case, '_' for '-'
        confirmRegistration("D30AXX0301234-5678", 30);
        assertRefused(screen);
    }

    @Test
    public void registerAScannedCloudKey() {
        // The media player needs info for its source before it can play under Robolectric. This
        // gives it 100 ms of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));   // the beep
        CamCfgCloudActivity screen = open(R.string.str_fun_cloud);
        screen.findViewById(R.id.btnScan).performClick();
        host.run(Duration.ofMillis(500));
        CaptureActivity capture = (CaptureActivity) host.front();
        // The decode result is handed straight to the capture screen, bypassing the camera
        // preview. The screen then closes, and the cloud screen asks for confirmation itself.
        capture.handleDecode(new Result("D30MXX0305555-0009", null, null, BarcodeFormat.QR_CODE), null);
        host.run(Duration.ofMillis(500));

        assertTrue(host.front() == screen);
        confirmRegistration("D30MXX0305555-0009", 30);
        assertRefused(screen);
    }

    @Test
    public void registerABoundKeyFromTheList() {
        CamCfgCloudActivity screen = open(R.string.str_fun_cloud);
        ListView keys = screen.findViewById(R.id.lstKey);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        clickRow(keys, 1);    // in use: nothing to register
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);

        // Only the bound row starts a registration. Its key registers for 7 days.
        clickRow(keys, 0);
        confirmRegistration("D7MXX0071234-0001", 7);
        assertRefused(screen);
        // After the refusal, the row keeps its bound status.
        assertEquals(str(R.string.str_use_cloud_keybind), rows(keys, R.id.lbKeyStatus).get(0));
    }

    @Test
    public void invalidOrUsedCloudKeysChangeNothing() {
        CamCfgCloudActivity screen = open(R.string.str_fun_cloud);
        typeKey(screen, "D30AXX03012345678");    // no '-': no days
        // A key without '-' is refused by the screen with a toast before any confirmation, so the
        // latest dialog is still the input dialog.
        assertEquals(str(R.string.str_use_cloud_invalid_key), lastToast());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);  // nothing to confirm

        typeKey(screen, "D30AXX0309999-0004");    // used on another camera
        confirmRegistration("D30AXX0309999-0004", 30);
        // For a key used elsewhere the camera reports when it was used, and the message is filled
        // in with that time. The held end and the key list stay unchanged.
        assertEquals(String.format(str(R.string.str_cfm_cloud_keybeenused), TimeFormatter.format(1990000000L * 1000)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(END, ShadowNvcP2PComm.getConfig(CAM, P2PDataCloudInfor.class).EndTmv);
        assertEquals(3, ((ListView) screen.findViewById(R.id.lstKey)).getAdapter().getCount());
    }

    @Test
    public void aRefusedRenameLeavesTheUserAsItWas() {
        CamCfgUserGrpActivity screen = open(R.string.strfun_user_cfg);
        // maria is added as row 1 with group 2. She is then renamed to admin, which is taken.
        addUser(screen, "maria", "m4ria", 1);
        clickRow((ListView) screen.findViewById(R.id.lstUsers), 1);
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), str(R.string.str_edit));
        host.run(Duration.ofMillis(100));
        CamCfgUserItemActivity item = (CamCfgUserItemActivity) host.front();
        type(item, R.id.edUser, "admin");
        item.findViewById(R.id.btnOK).performClick();
        // The refused rename keeps the item screen open, so Cancel, clicked right after OK, acts
        // on that same screen and drops the edit.
        item.findViewById(R.id.btnCancel).performClick();
        host.run(Duration.ofMillis(100));
        screen.onBackPressed();
        host.run(Duration.ofSeconds(1));
        // maria keeps her name, password and group, so a refused rename changes nothing that is
        // held.
        assertEquals(Arrays.asList("admin/admin/1", "maria/m4ria/2"), users());
    }
}
