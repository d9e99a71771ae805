/*
 * Drives the camera list screen and the screens it opens through AppHost, with ShadowNvcP2PComm
 * setting camera state and reading back the configurations the app sent. Before each test, setUp
 * sets the system property p2p.cameras, resets ShadowNvcP2PComm and builds a new host, which ends
 * the previous test's app; launch then stores the cameras an earlier run would have left and runs
 * five seconds. The helpers find rows by the UID each row shows, tap them, open the long-press
 * menu and read toasts and the database, and each test checks what rows, dialogs, stored cameras
 * and shadow configurations show afterwards.
 */
package com.zenvonia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.AppCustomize;
import com.zenvonia.BaseESNApp.CAmCfgSetAccPwdActivity;
import com.zenvonia.BaseESNApp.CamAddTipsActivity;
import com.zenvonia.BaseESNApp.CamDetailActivity;
import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.BaseESNApp.CamLiveActivity;
import com.zenvonia.BaseESNApp.CamSehActivity;
import com.zenvonia.BaseESNApp.CaptureActivity;
import com.zenvonia.BaseESNApp.MainActivity;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataAlarmConfig;
import com.zenvonia.p2pComm.P2PDataDevIPInfor;
import com.zenvonia.p2pComm.P2PDevMediaType;
import com.zenvonia.p2pComm.ShadowNvcP2PComm;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CamListTest {
    /**
     * UIDs the tests store, tap and look up; rows, stored cameras and shadow configurations are
     * all found by them.
     */
    static final String DOOR = "BV000102BBBBBB";
    static final String YARD = "BV000103CCCCCC";
    static final String FRESH = "ZGCS_000101_AAA";
    static final String NAP = "BV000105EEEEEE";
    static final String FLOOD = "BV000106FFFFFF";
    static final String GARAGE = "BV000107GGGGGG";
    static final String DOZE = "BV000108HHHHHH";

    Application app;
    AppHost host;

    @Before
    public void setUp() {
        // Set before the host is built and launch runs; tearDown clears it again after each test.
        System.setProperty("p2p.cameras", "src/test/resources/list-cameras.properties");
        // Reset before the host is built, so each test starts from the shadow's reset state.
        ShadowNvcP2PComm.reset();
        app = RuntimeEnvironment.getApplication();
        // Building the host ends the previous test's app and clears the singletons, so no camera
        // or screen carries over.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        System.clearProperty("p2p.cameras");
    }

    /** Stores the cameras as an earlier run of the app left them, then starts the app. */
    CamListActivity launch(String... namesUidsPwds) {
        // Arguments come in triples of name, UID and password, so launch("Door", DOOR, "246810")
        // stores one camera; a count that is not a multiple of three throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesUidsPwds.length; i += 3) {
            host.storeCamera(namesUidsPwds[i], namesUidsPwds[i + 1], namesUidsPwds[i + 2]);
        }
        host.launch();
        // Five seconds of run let the app's queued starts and delayed work finish before any row
        // is read.
        host.run(Duration.ofSeconds(5));
        // The list is read from its static getInstance, not from the activity that launch started.
        return CamListActivity.getInstance();
    }

    ListView list() {
        return CamListActivity.getInstance().findViewById(R.id.lstFun);
    }

    /**
     * Only rows laid out as children of the ListView are searched, by the text of their lbRecFile
     * view; a row not laid out is not found and null comes back.
     */
    View row(String uid) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView uidView = list.getChildAt(i).findViewById(R.id.lbRecFile);
            if (uidView != null && uid.equals(uidView.getText().toString()))
                return list.getChildAt(i);
        }
        return null;
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    void tapRow(String uid) {
        ListView list = list();
        // Position and id come from the list itself, so the item click listener gets what a real
        // tap would pass; the row must be found by both lookups.
        int pos = list.getPositionForView(row(uid));
        list.performItemClick(row(uid), pos, list.getItemIdAtPosition(pos));
    }

    /** A long press on the row: the camera menu. */
    AlertDialog openMenu(String uid) {
        ListView list = list();
        int pos = list.getPositionForView(row(uid));
        // Calls the long-click listener directly instead of sending a touch; the menu is then
        // taken as the latest AlertDialog, so it must be the one the listener showed.
        list.getOnItemLongClickListener().onItemLongClick(list, row(uid), pos, list.getItemIdAtPosition(pos));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    List<String> menuItems(AlertDialog menu) {
        List<String> items = new ArrayList<String>();
        // Tests click an entry by the index of its label, so they keep working when the menu's
        // order changes.
        for (CharSequence item : shadowOf(menu).getItems())
            items.add(item.toString());
        return items;
    }

    /** The texts of the list's toasts (StyleableToast: a TextView) shown so far, newest last. */
    List<String> toasts() {
        List<String> texts = new ArrayList<String>();
        // Toasts whose view is not a TextView are skipped; the form's refusals are read with
        // ShadowToast.getTextOfLatestToast instead.
        for (Toast toast : shadowOf(app).getShownToasts()) {
            if (toast.getView() instanceof TextView)
                texts.add(((TextView) toast.getView()).getText().toString());
        }
        return texts;
    }

    String lastToast() {
        List<String> texts = toasts();
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    /** The cameras the app has stored, in their order. */
    List<BeanCam> storedCams() {
        List<BeanCam> cams = new ArrayList<BeanCam>();
        // Rows are turned into beans by BeanCam.ReadCamFromDB in the query's order, and the cursor
        // is closed after the last one.
        android.database.Cursor cursor = DBCamStore.getInstance().queryCameras();
        while (cursor.moveToNext())
            cams.add(BeanCam.ReadCamFromDB(cursor));
        cursor.close();
        return cams;
    }

    List<String> storedUids() {
        List<String> uids = new ArrayList<String>();
        for (BeanCam cam : storedCams())
            uids.add(cam.getUID());
        return uids;
    }

    BeanCam stored(String uid) {
        for (BeanCam cam : storedCams())
            if (cam.getUID().equals(uid))
                return cam;
        return null;
    }

    /** The add-online screen as CamAddTipsActivity opens it. */
    CamDetailActivity openNewCameraForm() {
        // The form is started directly with an empty BeanCam under the extra cam, skipping the
        // list and the tips screen.
        return host.start(new Intent(app, CamDetailActivity.class).putExtra("cam", new BeanCam()));
    }

    /**
     * By the code, selSSID takes the name, edPwd the UID and edCamPwd the password.
     */
    void fill(Activity form, String name, String uid, String pwd) {
        ((EditText) form.findViewById(R.id.selSSID)).setText(name);
        ((EditText) form.findViewById(R.id.edPwd)).setText(uid);
        ((EditText) form.findViewById(R.id.edCamPwd)).setText(pwd);
    }

    // ---- 1.1 the camera list ----

    @Test
    public void listShowsEachCameraWithItsStatusAndThumbnail() throws Exception {
        // the picture the live view left of the door camera in an earlier run
        String logo = new SDCardTool(app).getLogoPath(DOOR);
        // The picture is written before launch so the list finds it when it builds the rows.
        new File(logo).getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(logo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Four cameras whose expected states differ: DOOR online, YARD offline, NAP asleep and
        // DOZE asleep.
        launch("Door", DOOR, "246810", "Yard", YARD, "admin", "Nap", NAP, "admin", "Doze", DOZE, "admin");

        View door = row(DOOR);
        assertEquals("Door", text(door, R.id.lbMoveDetLevel));
        assertEquals(app.getString(R.string.str_Online), text(door, R.id.lbItemStatus));
        Bitmap shown = ((BitmapDrawable) ((ImageView) door.findViewById(R.id.imgRecLogo)).getDrawable()).getBitmap();
        // Width 64 matches the picture written above, so the thumbnail came from that file.
        assertEquals(64, shown.getWidth());
        assertEquals(app.getString(R.string.stralm_DevOffline), text(row(YARD), R.id.lbItemStatus));
        assertEquals(app.getString(R.string.str_Sleep), text(row(NAP), R.id.lbItemStatus));
        // a battery camera online that has not reported waking
        assertEquals(app.getString(R.string.str_Sleep), text(row(DOZE), R.id.lbItemStatus));

        // an unreachable camera only tells its status when tapped
        tapRow(YARD);
        // After tapping an offline camera the app only shows a toast; MainActivity stays in front,
        // so no other screen opened.
        host.run(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.stralm_DevOffline), lastToast());
        assertTrue(host.front() instanceof MainActivity);
    }

    @Test
    public void styleButtonSwitchesLargeAndCompactRowsAndSavesTheChoice() {
        CamListActivity list = launch("Door", DOOR, "246810");
        // The compact row has no imgKeyStu view; the large row does.
        assertNull(row(DOOR).findViewById(R.id.imgKeyStu));

        list.findViewById(R.id.btnDevlistStyle).performClick();
        host.run(Duration.ofSeconds(1));
        assertNotNull(row(DOOR).findViewById(R.id.imgKeyStu));
        // Each press flips devlist_type between Large and Normal and stores it at once.
        assertEquals("Large", DBCamStore.getInstance().findSysCfgByKey("devlist_type").m_strValue);

        list.findViewById(R.id.btnDevlistStyle).performClick();
        host.run(Duration.ofSeconds(1));
        assertNull(row(DOOR).findViewById(R.id.imgKeyStu));
        // what the next start reads
        assertEquals("Normal", DBCamStore.getInstance().findSysCfgByKey("devlist_type").m_strValue);
    }

    // ---- 1.2 adding a camera ----

    @Test
    public void addCameraByNameUidAndPassword() {
        CamListActivity list = launch();
        list.findViewById(R.id.btnAdd).performClick();
        // Each screen is reached by one second of run, in which settle starts the intent the click
        // queued.
        host.run(Duration.ofSeconds(1));
        CamAddTipsActivity tips = (CamAddTipsActivity) host.front();
        tips.findViewById(R.id.layAddOnlineDev).performClick();
        host.run(Duration.ofSeconds(1));
        CamDetailActivity form = (CamDetailActivity) host.front();

        fill(form, "Door", DOOR, "246810");
        form.findViewById(R.id.btnOK).performClick();
        // Three seconds let both the form and the tips screen finish and the list update.
        host.run(Duration.ofSeconds(3));

        assertTrue(form.isFinishing());
        assertTrue(tips.isFinishing());
        assertEquals("Door", text(row(DOOR), R.id.lbMoveDetLevel));
        assertEquals(app.getString(R.string.str_Online), text(row(DOOR), R.id.lbItemStatus));
        assertEquals("246810", stored(DOOR).getPwd());
        // the app hands its name to the camera
        assertEquals("Door", ShadowNvcP2PComm.getConfig(DOOR, P2PDataDevIPInfor.class).CamName);
    }

    @Test
    public void formRefusesMissingNameInvalidUidAndDuplicateUid() {
        launch("Door", DOOR, "246810");
        // No run between the clicks: each refusal's toast is read right after its click.
        CamDetailActivity form = openNewCameraForm();

        fill(form, "", GARAGE, "admin");
        form.findViewById(R.id.btnOK).performClick();
        assertEquals(app.getString(R.string.stralm_InputCamName), ShadowToast.getTextOfLatestToast());

        fill(form, "Garage", "XY00010700000", "admin");
        form.findViewById(R.id.btnOK).performClick();
        assertEquals(app.getString(R.string.stralm_UIDInvalid), ShadowToast.getTextOfLatestToast());

        fill(form, "Garage", DOOR, "admin");
        form.findViewById(R.id.btnOK).performClick();
        assertEquals(app.getString(R.string.stralm_uid_exists), ShadowToast.getTextOfLatestToast());

        // the same UID pasted with a space after it
        ShadowToast.reset();
        fill(form, "Garage", DOOR + " ", "admin");
        form.findViewById(R.id.btnOK).performClick();
        assertEquals(app.getString(R.string.stralm_uid_exists), ShadowToast.getTextOfLatestToast());

        host.run(Duration.ofSeconds(1));
        assertFalse(form.isFinishing());
        // Only DOOR and FRESH are stored: nothing came from the refused tries, and FRESH was added
        // by the app on its own during launch, as cameraFoundOnTheLanIsAddedByItself checks.
        assertEquals(Arrays.asList(DOOR, FRESH), storedUids());
    }

    @Test
    public void typeComesFromTheUidPrefix() {
        launch();
        // a variant that takes any UID of 10 chars or more (BVCAM refuses PL2/LD2 UIDs)
        AppCustomize.appType = AppCustomize.CamType.ESNAPP_P2PLIVECAM;
        try {
            // Each pair is a name and a UID; the assertions expect PL2 to give a power switch, LD2
            // a light and the third a camera.
            String[][] devices = {{"Plug", "PL2000108HHHHHH"}, {"Lamp", "LD2000109IIIIII"}, {"Cam", "YM000110JJJJJJ"}};
            for (String[] device : devices) {
                CamDetailActivity form = openNewCameraForm();
                fill(form, device[0], device[1], "admin");
                form.findViewById(R.id.btnOK).performClick();
                host.run(Duration.ofSeconds(1));
            }
        } finally {
            AppCustomize.appType = AppCustomize.CamType.ESNAPP_BVCAM;
        }
        assertEquals(BeanCam.DEVTYPE_POWERSW, stored("PL2000108HHHHHH").getCamType());
        assertEquals(BeanCam.DEVTYPE_LIGHT, stored("LD2000109IIIIII").getCamType());
        assertEquals(BeanCam.DEVTYPE_CAMERA, stored("YM000110JJJJJJ").getCamType());
    }

    @Test
    public void editCameraFromTheMenu() {
        launch("Door", DOOR, "246810");
        AlertDialog menu = openMenu(DOOR);
        // The item is picked by the index of its label, not a fixed position.
        shadowOf(menu).clickOnItem(menuItems(menu).indexOf(app.getString(R.string.str_EditCamera)));
        host.run(Duration.ofSeconds(1));
        CamDetailActivity form = (CamDetailActivity) host.front();
        assertEquals("Door", ((EditText) form.findViewById(R.id.selSSID)).getText().toString());
        assertEquals(DOOR, ((EditText) form.findViewById(R.id.edPwd)).getText().toString());

        ((EditText) form.findViewById(R.id.selSSID)).setText("Front door");
        form.findViewById(R.id.btnOK).performClick();
        host.run(Duration.ofSeconds(3));

        assertTrue(form.isFinishing());
        assertEquals("Front door", text(row(DOOR), R.id.lbMoveDetLevel));
        assertEquals("Front door", stored(DOOR).getName());
        // Saving an edit updates the stored row instead of adding one, so the UID appears once.
        assertEquals(1, Collections.frequency(storedUids(), DOOR));
        assertEquals("Front door", ShadowNvcP2PComm.getConfig(DOOR, P2PDataDevIPInfor.class).CamName);
    }

    @Test
    public void deleteCameraFromTheMenu() {
        launch("Door", DOOR, "246810", "Yard", YARD, "admin");
        AlertDialog menu = openMenu(YARD);
        shadowOf(menu).clickOnItem(menuItems(menu).indexOf(app.getString(R.string.str_DelCamera)));
        host.run(Duration.ofSeconds(1));

        // Deleting removes the row, the stored camera and the manager's camera, while the other
        // camera stays.
        assertNull(row(YARD));
        assertNotNull(row(DOOR));
        assertFalse(storedUids().contains(YARD));
        assertNull(CamManager.getInstance().findCamByUid(YARD));
    }

    @Test
    public void reconnectCameraFromTheMenu() {
        launch("Yard", YARD, "admin");
        // the camera is plugged in after the app gave up on it
        ShadowNvcP2PComm.setOnline(YARD, true);
        host.run(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.stralm_DevOffline), text(row(YARD), R.id.lbItemStatus));

        AlertDialog menu = openMenu(YARD);
        shadowOf(menu).clickOnItem(menuItems(menu).indexOf(app.getString(R.string.str_ReCnnt)));
        host.run(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.str_Online), text(row(YARD), R.id.lbItemStatus));
    }

    @Test
    public void wrongPasswordAsksForTheCorrectOneAndSavesIt() {
        launch("Door", DOOR, "1111");
        // The stored password 1111 is not the one the camera expects, so launch ends with the
        // password-error status.
        assertEquals(app.getString(R.string.stralm_PwdError), text(row(DOOR), R.id.lbItemStatus));

        tapRow(DOOR);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_pwd_correct), shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.etPwd)).setText("246810");
        // The positive button takes the typed password; three seconds let the app store it and
        // reconnect.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ofSeconds(3));

        assertEquals("246810", stored(DOOR).getPwd());
        assertEquals(app.getString(R.string.str_Online), text(row(DOOR), R.id.lbItemStatus));
    }

    @Test
    public void factoryPasswordAsksForAChange() {
        launch();
        // the camera the list added from the LAN has the factory password 8888
        assertEquals(app.getString(R.string.str_Online), text(row(FRESH), R.id.lbItemStatus));

        tapRow(FRESH);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_ChangedPwdTips), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ofSeconds(1));

        Activity pwdScreen = host.front();
        assertTrue(pwdScreen instanceof CAmCfgSetAccPwdActivity);
        // The password screen gets the current password as curr_pwd and the camera as the
        // serializable extra cam.
        assertEquals("8888", pwdScreen.getIntent().getStringExtra("curr_pwd"));
        assertEquals(FRESH, ((BeanCam) pwdScreen.getIntent().getSerializableExtra("cam")).getUID());
    }

    @Test
    public void factoryPasswordSkipOpensTheLiveView() {
        launch();
        tapRow(FRESH);
        // The negative button skips the change and goes on to the live view.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(Duration.ofSeconds(2));

        assertTrue(host.front() instanceof CamLiveActivity);
        assertTrue(ShadowNvcP2PComm.isStreaming(FRESH));
    }

    // ---- the UID from a LAN search or a QR code ----

    @Test
    public void uidFromLanSearch() {
        launch();
        CamDetailActivity form = openNewCameraForm();
        form.findViewById(R.id.btnCamDetSeh).performClick();
        host.run(Duration.ofSeconds(1));
        CamSehActivity search = (CamSehActivity) host.front();

        ListView found = search.findViewById(R.id.lstFun);
        // Two results are expected: GARAGE, marked new, and one the app already stores; the search
        // lists each UID in its lbMoveDetLevel view.
        assertEquals(2, found.getChildCount());
        View garage = null;
        for (int i = 0; i < found.getChildCount(); i++) {
            View item = found.getChildAt(i);
            if (text(item, R.id.lbMoveDetLevel).equals(GARAGE))
                garage = item;
            else
                assertEquals(app.getString(R.string.str_CamExists), text(item, R.id.lbItemStatus));
        }
        assertEquals(app.getString(R.string.str_NewCamera), text(garage, R.id.lbItemStatus));
        // Only the end of the address text is compared, so text before the address does not
        // matter.
        assertTrue(text(garage, R.id.lbItemIPAddr).endsWith("192.168.1.23:80"));

        int pos = found.getPositionForView(garage);
        // The id passed is the position itself.
        found.performItemClick(garage, pos, pos);
        host.run(Duration.ofMillis(500));

        // Picking the result writes its UID into the form's edPwd field, which holds the UID.
        assertEquals(GARAGE, ((EditText) form.findViewById(R.id.edPwd)).getText().toString());
    }

    @Test
    public void searchFromTheListAddsOnlyANewCamera() {
        CamListActivity list = launch();
        list.findViewById(R.id.btnSeh).performClick();
        host.run(Duration.ofSeconds(1));
        CamSehActivity search = (CamSehActivity) host.front();
        ListView found = search.findViewById(R.id.lstFun);

        // the camera the list already has is not taken again
        for (int i = 0; i < found.getChildCount(); i++) {
            if (text(found.getChildAt(i), R.id.lbMoveDetLevel).equals(FRESH))
                found.performItemClick(found.getChildAt(i), i, i);
        }
        assertFalse(search.isFinishing());

        for (int i = 0; i < found.getChildCount(); i++) {
            if (text(found.getChildAt(i), R.id.lbMoveDetLevel).equals(GARAGE))
                found.performItemClick(found.getChildAt(i), i, i);
        }
        assertTrue(search.isFinishing());
        // The UID goes back as the new_uid extra of the result; the run below delivers it to the
        // list through AppHost's callers map.
        assertEquals(GARAGE, shadowOf(search).getResultIntent().getStringExtra("new_uid"));
        host.run(Duration.ofSeconds(3));

        // listed under the name the camera reports
        assertEquals("Garage", text(row(GARAGE), R.id.lbMoveDetLevel));
        assertEquals(app.getString(R.string.str_Online), text(row(GARAGE), R.id.lbItemStatus));
        assertEquals("Garage", stored(GARAGE).getName());
    }

    @Test
    public void uidFromQrCode() throws Exception {
        // the phone's back camera, and a beep of 100 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as back-facing and the CAMERA permission granted before launch,
        // so the scan screen can open the camera.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        launch();
        CamDetailActivity form = openNewCameraForm();
        form.findViewById(R.id.btnScan).performClick();
        host.run(Duration.ofSeconds(1));
        CaptureActivity capture = (CaptureActivity) host.front();

        // the preview surface comes up
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        // The callbacks are copied before the loop and each gets surfaceCreated by hand, since
        // nothing creates the surface on its own here.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(
                shadowOf(preview).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceCreated(preview.getHolder());
        host.run(Duration.ofMillis(100));

        // the camera sees a QR code
        Camera camera = ReflectionHelpers.getField(com.zenvonia.p2pComm.scan.CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is built at the preview size the camera reports, so the decoder gets a full
        // frame of the expected size.
        shadowOf(camera).invokePreviewCallback(qrFrame(GARAGE, size.width, size.height));
        // Decoding runs on a looper other than the main one; idling those runs it, and the run
        // below then handles the result on the main looper.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper())
                shadowOf(looper).idle();
        }
        host.run(Duration.ofMillis(500));

        // The scan screen is destroyed, and the assertion expects the vibrator to have run for 200
        // ms.
        assertTrue(capture.isDestroyed());
        assertEquals(200L, shadowOf((Vibrator) app.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(GARAGE, ((EditText) form.findViewById(R.id.edPwd)).getText().toString());
    }

    /** A camera preview frame (NV21) showing a QR code of the text in its middle. */
    static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The code is a square a third of the frame height; for a 640x480 preview it is 160
        // pixels, placed at left 240 and top 160.
        int side = height / 3;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds width*height luma bytes followed by a half-size interleaved chroma plane:
        // 640*480*3/2 is 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Luma 255 makes the whole frame white.
        Arrays.fill(frame, 0, width * height, (byte) 255);
        // Chroma 128 is neutral, so the frame has no color.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y))
                    frame[(top + y) * width + left + x] = 0;
        return frame;
    }

    // ---- LAN, sleep, alarm, relay ----

    @Test
    public void cameraFoundOnTheLanIsAddedByItself() {
        launch("Door", DOOR, "246810");

        // listed under the name the camera reports
        assertEquals("IPCamera", text(row(FRESH), R.id.lbMoveDetLevel));
        assertTrue(toasts().contains(app.getString(R.string.str_NewDeviceAdded) + "\t" + FRESH));
        assertTrue(storedUids().contains(FRESH));
        // a UID of another form found on the LAN is only listed by the search screen
        assertNull(row(GARAGE));
        assertFalse(storedUids().contains(GARAGE));
        // DOOR and FRESH only: GARAGE, also on the LAN, is not stored.
        assertEquals(2, storedUids().size());
    }

    @Test
    public void tapOnASleepingCameraWakesItThenOpensTheLiveView() {
        launch("Nap", NAP, "admin");
        tapRow(NAP);
        // The waking dialog is the latest dialog right after the tap; the four seconds that follow
        // cover the wake and the start of the live view.
        Dialog waking = ShadowDialog.getLatestDialog();
        assertTrue(waking.isShowing());
        host.run(Duration.ofSeconds(4));

        assertFalse(waking.isShowing());
        assertTrue(host.front() instanceof CamLiveActivity);
        assertTrue(ShadowNvcP2PComm.isStreaming(NAP));
    }

    @Test
    public void alarmOnAndOffFromTheMenu() {
        launch("Door", DOOR, "246810");
        AlertDialog menu = openMenu(DOOR);
        // Item 0 reads turn-on while the alarm is off and turn-off after it has been turned on,
        // and is clicked each time.
        assertEquals(app.getString(R.string.str_TurnOnAlarm), menuItems(menu).get(0));
        shadowOf(menu).clickOnItem(0);
        host.run(Duration.ofSeconds(3));
        // MoveDetLevel is 1 after turning on and 0 after turning off, as read back from the
        // shadow's configuration.
        assertEquals(1, ShadowNvcP2PComm.getConfig(DOOR, P2PDataAlarmConfig.class).MoveDetLevel);
        assertEquals(app.getString(R.string.str_TurnOnAlarm) + app.getString(R.string.str_Succeed), lastToast());

        menu = openMenu(DOOR);
        assertEquals(app.getString(R.string.str_TurnOffAlarm), menuItems(menu).get(0));
        shadowOf(menu).clickOnItem(0);
        host.run(Duration.ofSeconds(3));
        assertEquals(0, ShadowNvcP2PComm.getConfig(DOOR, P2PDataAlarmConfig.class).MoveDetLevel);
        assertEquals(app.getString(R.string.str_TurnOffAlarm) + app.getString(R.string.str_Succeed), lastToast());
    }

    @Test
    public void relayOnAndOffFromTheMenu() {
        launch("Flood", FLOOD, "admin");
        AlertDialog menu = openMenu(FLOOD);
        shadowOf(menu).clickOnItem(menuItems(menu).indexOf(app.getString(R.string.str_RelayOn)));
        host.run(Duration.ofSeconds(1));
        // The relay state is read back from the shadow's P2PDevMediaType after each click.
        assertTrue(ShadowNvcP2PComm.getConfig(FLOOD, P2PDevMediaType.class).isRelayON());

        menu = openMenu(FLOOD);
        shadowOf(menu).clickOnItem(menuItems(menu).indexOf(app.getString(R.string.str_RelayOff)));
        host.run(Duration.ofSeconds(1));
        assertFalse(ShadowNvcP2PComm.getConfig(FLOOD, P2PDevMediaType.class).isRelayON());
    }

    // ---- hidden taps ----

    @Test
    public void threeLogoTapsToggleTheDebugOverlayAndThreeTitleTapsTheDecoder() {
        CamListActivity list = launch("Door", DOOR, "246810");
        View logo = list.findViewById(R.id.imgLogo);
        String online = app.getString(R.string.str_Online);

        logo.performClick();
        logo.performClick();
        // The 500 ms pause after two taps does not reset the count: the third tap still appends
        // text after a space to the status and sets the static showFps, and three more taps remove
        // it.
        host.run(Duration.ofMillis(500));
        assertEquals(online, text(row(DOOR), R.id.lbItemStatus));
        logo.performClick();
        host.run(Duration.ofMillis(500));
        assertTrue(text(row(DOOR), R.id.lbItemStatus).startsWith(online + " "));
        assertTrue(CamLiveActivity.showFps);
        for (int i = 0; i < 3; i++)
            logo.performClick();
        host.run(Duration.ofMillis(500));
        assertEquals(online, text(row(DOOR), R.id.lbItemStatus));
        assertFalse(CamLiveActivity.showFps);

        View title = list.findViewById(R.id.lbTitle);
        for (int i = 0; i < 3; i++)
            title.performClick();
        // Three title taps flip the stored h264dec_type between S and H and show a toast naming
        // the decoder; no run is needed because both are checked at once.
        assertEquals("S", DBCamStore.getInstance().findSysCfgByKey("h264dec_type").m_strValue);
        assertEquals(app.getString(R.string.str_H264DecoderUserSoftware), lastToast());
        for (int i = 0; i < 3; i++)
            title.performClick();
        assertEquals("H", DBCamStore.getInstance().findSysCfgByKey("h264dec_type").m_strValue);
        assertEquals(app.getString(R.string.str_H264DecoderUserHardware), lastToast());
    }

    @Test
    public void searchScreenLeftOnceStillFindsACameraPoweredOnLater() throws Exception {
        // A UID neither stored nor found at launch, powered on only after the search screen has
        // been left and resumed.
        String late = "BV000109IIIIII";
        CamListActivity list = launch();
        list.findViewById(R.id.btnSeh).performClick();
        host.run(Duration.ofSeconds(1));
        CamSehActivity search = (CamSehActivity) host.front();
        // Home, then back to the search
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(search);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(search);
        ShadowNvcP2PComm.powerOn(late);
        // the search polls every 5 s on a timer thread
        Thread.sleep(6500);
        host.run(Duration.ofSeconds(1));

        ListView found = search.findViewById(R.id.lstFun);
        List<String> uids = new ArrayList<String>();
        for (int i = 0; i < found.getChildCount(); i++)
            uids.add(text(found.getChildAt(i), R.id.lbMoveDetLevel));
        assertTrue(uids.contains(late));
    }

    @Test
    public void alarmSwitchFromTheMenuWaitsForTheCameraToConfirm() {
        launch("Door", DOOR, "246810");
        // The shadow's configuration object is changed in place to set the level the camera
        // reports.
        P2PDataAlarmConfig held = ShadowNvcP2PComm.getConfig(DOOR, P2PDataAlarmConfig.class);
        held.MoveDetLevel = 4;
        // off from motion level 4, confirmed after 3 s; then on, confirmed after 27 s
        int[][] switches = {{4, 0, 3, R.string.str_TurnOffAlarm}, {0, 1, 27, R.string.str_TurnOnAlarm}};
        for (int[] s : switches) {
            // Item 0 is the alarm switch, whichever way it turns.
            shadowOf(openMenu(DOOR)).clickOnItem(0);
            held.MoveDetLevel = s[0];
            host.run(Duration.ofSeconds(s[2]));
            held.MoveDetLevel = s[1];
            host.run(Duration.ofSeconds(2));
            assertEquals(app.getString(s[3]) + app.getString(R.string.str_Succeed), lastToast());
        }
    }

    @Test
    public void backOnTheWakeProgressShowsNoTimeout() {
        launch("Nap", NAP, "admin");
        tapRow(NAP);
        Dialog waking = ShadowDialog.getLatestDialog();
        // The Back key sent to the dialog closes it; five seconds then pass, more than the four
        // the wake needs in the other test, yet no timeout toast may appear.
        waking.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(Duration.ofSeconds(5));

        assertFalse(waking.isShowing());
        assertFalse(toasts().contains(app.getString(R.string.str_WakeTimeout)));
    }
}
