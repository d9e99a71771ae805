/*
 * Drives the screens that put a camera onto a Wi-Fi network under Robolectric. ShadowNvcP2PComm
 * answers for the cameras, and shadowed Wi-Fi and connectivity services decide which network the
 * phone is on and what it can see. Each test launches through AppHost and clicks its way to a
 * setup screen with the helpers. It advances time with host.run so queued work and timers fire. It
 * then checks the UI text, the cameras stored in DBCamStore, the camera manager's online state and
 * the network and password ShadowNvcP2PComm recorded for the camera.
 */
package com.zenvonia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.AppCustomize;
import com.zenvonia.BaseESNApp.CamAPCnntTipActivity;
import com.zenvonia.BaseESNApp.CamAddTipsActivity;
import com.zenvonia.BaseESNApp.CamCfgDevWifiSetupActivity;
import com.zenvonia.BaseESNApp.CamConfigFunActivity;
import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.BaseESNApp.HelpActivity;
import com.zenvonia.BaseESNApp.TaggedValue;
import com.zenvonia.BaseESNApp.WIFISetupActivity;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.ShadowNvcP2PComm;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Putting a camera onto a Wi-Fi (jobs §1.2 Wi-Fi setup, AP mode, help, LizaCam wizard; §1.8 id 2). */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
    /**
     * Uids of the cameras used here: HOME is stored directly before launch, while the others are
     * powered on and go through a setup screen.
     */
    static final String NEW = "ZGCS_000301_NEW", LIZA = "ZGCS_000302_LIZ", HOME = "BV000303HHHHHH", AP = "ZGCS_000304_APH";

    /**
     * Both fields are rebuilt in setUp, so each test starts from a fresh AppHost.
     */
    Application app;
    AppHost host;

    @Before
    public void setUp() {
        // The cameras file is named before the shadow is reset;
        // readHelpWhenTheCameraHotspotIsNotFound repeats this same pair with another file.
        System.setProperty("p2p.cameras", "src/test/resources/wifi-cameras.properties");
        ShadowNvcP2PComm.reset();
        app = RuntimeEnvironment.getApplication();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Clearing the property and resetting again keeps these cameras and their recorded Wi-Fi
        // from carrying over into later tests.
        System.clearProperty("p2p.cameras");
        ShadowNvcP2PComm.reset();
    }

    /** The phone is joined to this Wi-Fi and sees these networks. */
    void phoneOn(String ssid, String... seen) {
        // Sets what the setup screens can read from the phone: the joined SSID, the scan list and
        // a connected Wi-Fi NetworkInfo.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        List<ScanResult> results = new ArrayList<>();
        // Every scanned network gets the same BSSID, WPA2 capabilities, signal of -50 and
        // frequency of 2412, so only the names tell them apart.
        for (String name : seen)
            results.add(ShadowScanResult.newInstance(name, "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412));
        shadowOf(wifi).setScanResults(results);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks TYPE_WIFI as connected, so connectivity checks see the phone online over Wi-Fi.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    CamListActivity launch() {
        // The list is taken from CamListActivity's singleton after five seconds, not from the
        // activity launch returns.
        host.launch();
        host.run(Duration.ofSeconds(5));
        return CamListActivity.getInstance();
    }

    /** From the launcher: the new camera is plugged in (uid; null: none), the list's add button, a row of the tip screen. */
    WIFISetupActivity openSetup(String uid, int row) {
        CamListActivity list = launch();
        // Powering on before Add means the camera already answers when setup starts; null leaves
        // every camera off.
        if (uid != null)
            ShadowNvcP2PComm.powerOn(uid);
        list.findViewById(R.id.btnAdd).performClick();
        host.run(Duration.ofSeconds(1));
        CamAddTipsActivity tips = (CamAddTipsActivity) host.front();
        // row is a view id on the tips screen, layAddSetupWifiDev or layAddApMode here, and it
        // picks which flow WIFISetupActivity opens in. The casts fail the test if another screen
        // is in front.
        tips.findViewById(row).performClick();
        host.run(Duration.ofSeconds(1));
        return (WIFISetupActivity) host.front();
    }

    /** On the camera's hotspot: OK on the first step, then the network and password of the second. */
    void fillStep2(WIFISetupActivity setup, String ssid, String pwd) {
        // btnCnntAPOK confirms the hotspot step; the two seconds give the screen time to fill the
        // SSID spinner that pick then searches.
        setup.findViewById(R.id.btnCnntAPOK).performClick();
        host.run(Duration.ofSeconds(2));
        pick((Spinner) setup.findViewById(R.id.edSSID), ssid);
        ((EditText) setup.findViewById(R.id.edPwd)).setText(pwd);
        setup.findViewById(R.id.btnSetupCamWIFI).performClick();
        // A zero-length run lets the click's queued work, such as showing the confirmation dialog,
        // happen without moving the clock.
        host.run(Duration.ZERO);
    }

    /** OK in the confirmation dialog (its click is posted). */
    void confirm() {
        // Takes the most recently shown AlertDialog, so this must directly follow the click that
        // opened it; the zero run then executes the posted click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ZERO);
    }

    /**
     * One overload looks up the id from an activity and the other from a sub-view. In
     * readHelpWhenTheCameraHotspotIsNotFound, lbTitle gives a different text inside layNoAPFound
     * than on the whole screen.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Compares each item's toString and selects the first equal entry. A name the adapter lacks,
     * such as an SSID not in the scan list, fails the test.
     */
    static void pick(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(item)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    /**
     * Walks only the child views currently laid out and uses the same index for adapter and child.
     * That holds while the list is scrolled to the top; a uid without a visible row fails.
     */
    static View row(String uid) {
        ListView list = CamListActivity.getInstance().findViewById(R.id.lstFun);
        for (int i = 0; i < list.getChildCount(); i++) {
            CamDevice cam = (CamDevice) list.getAdapter().getItem(i);
            if (cam.getUid().equals(uid))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + uid);
    }

    static List<String> storedUids() {
        List<String> uids = new ArrayList<>();
        // Collects the cam_uid column of every row the store returns, in cursor order.
        android.database.Cursor cursor = DBCamStore.getInstance().queryCameras();
        while (cursor.moveToNext())
            uids.add(cursor.getString(cursor.getColumnIndex("cam_uid")));
        cursor.close();
        return uids;
    }

    String str(int id) {
        return app.getString(id);
    }

    // ---- §1.2 put a new camera onto the home Wi-Fi ----

    @Test
    public void putNewCameraOntoHomeWifi() {
        // The phone reports NEW as its joined SSID and also sees it in the scan, as when it sits
        // on the camera's own hotspot.
        phoneOn(NEW, "HomeNet", "Office-2G", "Guest", NEW);
        WIFISetupActivity setup = openSetup(NEW, R.id.layAddSetupWifiDev);
        fillStep2(setup, "HomeNet", "home-secret");
        confirm();
        host.run(Duration.ofSeconds(3));
        // Three seconds after confirming, the progress label must read the start message formatted
        // with 177.
        assertEquals(String.format(str(R.string.stralm_WIFICfgStart), 177), text(setup, R.id.lbShowProg));
        // Ten more seconds let setup finish, after which the screen closes and MainActivity is in
        // front.
        host.run(Duration.ofSeconds(10));

        assertArrayEquals(new String[]{"HomeNet", "home-secret"}, ShadowNvcP2PComm.getWifi(NEW));
        assertEquals(str(R.string.str_WIFI_SetupOK), text(setup, R.id.lbShowProg));
        assertTrue(setup.isFinishing());
        assertTrue(host.front() instanceof com.zenvonia.BaseESNApp.MainActivity);
        assertTrue(storedUids().contains(NEW));
        assertTrue(CamManager.getInstance().findCamByUid(NEW).isOnline());
        assertEquals(str(R.string.str_Online), text(row(NEW), R.id.lbItemStatus));
    }

    @Test
    public void wifiSetupRefusesBadInputAndFailsWithAWrongPassword() {
        phoneOn(NEW, "HomeNet", "Office-2G", "Guest", NEW);
        WIFISetupActivity setup = openSetup(NEW, R.id.layAddSetupWifiDev);
        // Choosing the camera's own hotspot as the target network is refused with the invalid-SSID
        // toast.
        fillStep2(setup, NEW, "home-secret");
        confirm();
        assertEquals(str(R.string.stralm_invalid_ssid), ShadowToast.getTextOfLatestToast());
        ((EditText) setup.findViewById(R.id.edPwd)).setText("1234");
        pick((Spinner) setup.findViewById(R.id.edSSID), "HomeNet");
        setup.findViewById(R.id.btnSetupCamWIFI).performClick();
        confirm();
        assertEquals(str(R.string.stralm_WIFIPwdLenError), ShadowToast.getTextOfLatestToast());

        ((EditText) setup.findViewById(R.id.edPwd)).setText("wrong-secret");
        setup.findViewById(R.id.btnSetupCamWIFI).performClick();
        confirm();
        // 185 seconds is long enough for the wrong-password attempt to end in failure. The camera
        // then keeps no network, the button is enabled again and the screen stays open for another
        // try.
        host.run(Duration.ofSeconds(185));

        assertNull(ShadowNvcP2PComm.getWifi(NEW));
        assertEquals(str(R.string.str_WIFI_SetupError), text(setup, R.id.lbShowProg));
        assertTrue(setup.findViewById(R.id.btnSetupCamWIFI).isEnabled());
        assertFalse(setup.isFinishing());
        assertFalse(CamManager.getInstance().findCamByUid(NEW).isOnline());
    }

    // ---- §1.2 the AP-mode route ----

    @Test
    public void addCameraInApMode() {
        phoneOn(NEW, "HomeNet", "Office-2G", "Guest", NEW);
        WIFISetupActivity setup = openSetup(NEW, R.id.layAddApMode);
        assertEquals(str(R.string.str_AddDev_APMode), text(setup, R.id.lbTitle));
        // In AP mode, confirming the hotspot is the whole flow. No network or password is entered,
        // so getWifi stays null while the camera still shows online.
        setup.findViewById(R.id.btnCnntAPOK).performClick();
        host.run(Duration.ofSeconds(2));

        assertTrue(setup.isFinishing());
        assertTrue(host.front() instanceof com.zenvonia.BaseESNApp.MainActivity);
        assertTrue(storedUids().contains(NEW));
        assertEquals(str(R.string.str_Online), text(row(NEW), R.id.lbItemStatus));   // through its hotspot
        assertNull(ShadowNvcP2PComm.getWifi(NEW));
    }

    // ---- §1.2 help pages ----

    @Test
    public void readHelpWhenTheCameraHotspotIsNotFound() throws Exception {
        // This test swaps in its own cameras file and resets so the shadow uses it. With the phone
        // on HomeNet and no camera powered, the hotspot search cannot succeed.
        System.setProperty("p2p.cameras", "src/test/resources/wifi-noap-cameras.properties");
        ShadowNvcP2PComm.reset();
        phoneOn("HomeNet", "HomeNet", "Office-2G", "Guest");
        WIFISetupActivity setup = openSetup(null, R.id.layAddSetupWifiDev);
        setup.findViewById(R.id.btnCnntAPOK).performClick();
        // 17 seconds let the hotspot search give up and show the exception panel with its help
        // rows.
        host.run(Duration.ofSeconds(17));
        assertEquals("The camera's Wi-Fi is not in the list", text(setup.findViewById(R.id.layNoAPFound), R.id.lbTitle));
        assertEquals(str(R.string.str_WiFiSetup_ApCnnt_Exception), text(setup, R.id.lbTitle));
        assertTrue(setup.findViewById(R.id.layApException).isShown());

        // Each pair is a help row id and an index choosing the expected HTML file. For both, the
        // loop checks the WebView URL, that the asset exists and holds an h3, and that Back
        // returns to the setup screen.
        for (int[] page : new int[][]{{R.id.layNoAPFound, 0}, {R.id.layNoApChecked, 1}}) {
            setup.findViewById(page[0]).performClick();
            host.run(Duration.ofSeconds(1));
            HelpActivity help = (HelpActivity) host.front();
            String name = page[1] == 0 ? "wifisetup_ap_notfound.html" : "wifisetup_ap_notchecked.html";
            String url = shadowOf((WebView) help.findViewById(R.id.webHelpView)).getLastLoadedUrl();
            // The folder comes from locale_help_dir, so the expected path follows the locale
            // resources the test runs with.
            assertEquals("file:///android_asset/help/" + str(R.string.locale_help_dir) + "/" + name, url);
            InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()));
            // The \A delimiter makes Scanner return the whole stream as one token.
            assertTrue(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h3>"));
            help.findViewById(R.id.btn_Back).performClick();
            host.run(Duration.ofSeconds(1));
            // Identity comparison: the same setup instance must come back to the front, not a new
            // one.
            assertTrue(host.front() == setup);
        }
    }

    // ---- §1.2 the LizaCam AP wizard ----

    /** LizaCam build: the list's add button opens the wizard; plug in, join the camera's hotspot. */
    CamAPCnntTipActivity lizaWizardOnHotspot() {
        CamListActivity list = launch();
        // appType is static and is switched only after launch, so the list starts normally and
        // only the Add click takes the LizaCam path.
        AppCustomize.appType = AppCustomize.CamType.ESNAPP_LIZACAM;
        list.findViewById(R.id.btnAdd).performClick();
        host.run(Duration.ofSeconds(1));
        CamAPCnntTipActivity wizard = (CamAPCnntTipActivity) host.front();
        assertEquals(str(R.string.str_Liza_WifiCnnt1_Tip), text(wizard, R.id.lbCnntTip1));
        // The camera is powered before the first Next, and the phone joins its hotspot before the
        // second, in the order the wizard's tips ask for.
        ShadowNvcP2PComm.powerOn(LIZA);
        wizard.findViewById(R.id.btnNext).performClick();
        phoneOn(LIZA, "HomeNet", "Office-2G", "Guest", LIZA);
        wizard.findViewById(R.id.btnNext).performClick();
        host.run(Duration.ofSeconds(1));
        // After those two clicks the same button reads Connect.
        assertEquals(str(R.string.str_Liza_WifiCnnt_Connect), text(wizard, R.id.btnNext));
        return wizard;
    }

    /** The camera's scan list in the popup: pick the network, type the password, Connect. */
    void lizaConnect(CamAPCnntTipActivity wizard, String ssid, String pwd) {
        // btnSSID opens a popup of networks; the latest popup window comes from the application
        // shadow, and check taps the row equal to ssid.
        wizard.findViewById(R.id.btnSSID).performClick();
        host.run(Duration.ofSeconds(1));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        check((ListView) popup.getContentView().findViewById(R.id.listview), ssid);
        // The chosen name is copied onto the button, and that is what the assertion reads.
        assertEquals(ssid, text(wizard, R.id.btnSSID));
        ((EditText) wizard.findViewById(R.id.etPwd)).setText(pwd);
        wizard.findViewById(R.id.btnNext).performClick();
    }

    @Test
    public void lizaCamWizardPutsCameraOntoHomeWifi() {
        CamAPCnntTipActivity wizard = lizaWizardOnHotspot();
        lizaConnect(wizard, "HomeNet", "home-secret");
        // 50 seconds let the camera join the network and the wizard show its connected panel; Next
        // then closes the wizard.
        host.run(Duration.ofSeconds(50));

        assertArrayEquals(new String[]{"HomeNet", "home-secret"}, ShadowNvcP2PComm.getWifi(LIZA));
        assertTrue(wizard.findViewById(R.id.layCnncted).isShown());
        wizard.findViewById(R.id.btnNext).performClick();
        host.run(Duration.ofSeconds(5));
        assertTrue(wizard.isFinishing());
        assertTrue(storedUids().contains(LIZA));
        assertEquals(str(R.string.str_Online), text(row(LIZA), R.id.lbItemStatus));
    }

    @Test
    public void lizaCamWizardAsksForANetworkAndFailsWithAWrongPassword() {
        CamAPCnntTipActivity wizard = lizaWizardOnHotspot();
        // Pressing Connect before any network is chosen only raises the select-Wi-Fi toast.
        wizard.findViewById(R.id.btnNext).performClick();
        assertEquals(str(R.string.str_Liza_WifiCnnt_SelectWifi), ShadowToast.getTextOfLatestToast());

        lizaConnect(wizard, "HomeNet", "wrong-secret");
        host.run(Duration.ofSeconds(185));

        assertNull(ShadowNvcP2PComm.getWifi(LIZA));
        assertEquals(str(R.string.str_Liza_WifiCnnt_Failure), text(wizard, R.id.lbCnntResult));
        assertEquals(str(R.string.str_Liza_WifiCnntFail_Retry), text(wizard, R.id.btnNext));
        // Retry sends the wizard back to its first tip.
        wizard.findViewById(R.id.btnNext).performClick();
        assertEquals(str(R.string.str_Liza_WifiCnnt1_Tip), text(wizard, R.id.lbCnntTip1));
    }

    // ---- §1.8 id 2 change the Wi-Fi of a camera already added ----

    /** The camera stored as an earlier run left it; the list's menu, Advanced, then the Wi-Fi row. */
    CamCfgDevWifiSetupActivity openCameraWifi() {
        // HOME is the only stored camera, so row 0 of the list is its row.
        host.storeCamera("Porch", HOME, "admin");
        launch();
        ListView list = CamListActivity.getInstance().findViewById(R.id.lstFun);
        list.getChildAt(0).findViewById(R.id.btnCamEdit).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(menu).getItems());
        // The Advanced entry is found by its text, so the order of the menu items does not matter.
        shadowOf(menu).clickOnItem(items.indexOf(str(R.string.str_advance)));
        host.run(Duration.ofSeconds(1));
        CamConfigFunActivity settings = (CamConfigFunActivity) host.front();
        ListView rows = settings.findViewById(R.id.lstFun);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Settings rows are TaggedValue items matched by label. performItemClick needs a view,
            // so one is built from the adapter with no view to reuse.
            if (((TaggedValue) rows.getAdapter().getItem(i)).label.equals(str(R.string.strfun_wifi))) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                host.run(Duration.ofSeconds(1));
                return (CamCfgDevWifiSetupActivity) host.front();
            }
        }
        throw new AssertionError("no Wi-Fi row");
    }

    /**
     * Unlike pick, this compares items with equals, so a non-String item never matches.
     * performItemClick goes through the list's click listener as a tap would, and a missing item
     * fails the test.
     */
    static void check(ListView list, String item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(item)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    @Test
    public void changeWifiOfAnAddedCamera() {
        CamCfgDevWifiSetupActivity screen = openCameraWifi();
        ListView list = screen.findViewById(R.id.lstWifi);
        // The camera's scan gives three networks with Office-2G second, which check then taps.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Office-2G", list.getAdapter().getItem(1));
        check(list, "Office-2G");
        ((EditText) screen.findViewById(R.id.edWifiPwd)).setText("office-pass");
        screen.findViewById(R.id.btnOK).performClick();
        // Confirming plus one second lets the camera take the new network before the toast and the
        // closing screen are checked.
        confirm();
        host.run(Duration.ofSeconds(1));

        assertEquals(str(R.string.str_wificfged), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertArrayEquals(new String[]{"Office-2G", "office-pass"}, ShadowNvcP2PComm.getWifi(HOME));
    }

    @Test
    public void changeWifiRefusesNoNetworkAndAShortPassword() {
        CamCfgDevWifiSetupActivity screen = openCameraWifi();
        // OK with no network chosen is refused first; then a 4-character password is refused even
        // with Guest checked.
        screen.findViewById(R.id.btnOK).performClick();
        assertEquals(str(R.string.stralm_InputSSID), ShadowToast.getTextOfLatestToast());
        check((ListView) screen.findViewById(R.id.lstWifi), "Guest");
        ((EditText) screen.findViewById(R.id.edWifiPwd)).setText("1234");
        screen.findViewById(R.id.btnOK).performClick();
        assertEquals(str(R.string.stralm_WIFIPwdLenError), ShadowToast.getTextOfLatestToast());
        host.run(Duration.ofSeconds(1));

        assertFalse(screen.isFinishing());
        // After both refusals the camera still reports HomeNet as its network, and the screen
        // stays open.
        assertEquals("HomeNet", ShadowNvcP2PComm.getWifi(HOME)[0]);
    }

    @Test
    public void addCameraInApModeOnAHotspotNotNamedByItsUid() {
        // The joined SSID IPCAM-0304 does not contain the uid AP, yet AP mode still stores the
        // powered-on camera and shows it online.
        phoneOn("IPCAM-0304", "HomeNet", "IPCAM-0304");
        WIFISetupActivity setup = openSetup(AP, R.id.layAddApMode);
        setup.findViewById(R.id.btnCnntAPOK).performClick();
        host.run(Duration.ofSeconds(6));

        assertTrue(storedUids().contains(AP));
        assertEquals(str(R.string.str_Online), text(row(AP), R.id.lbItemStatus));
    }
}
