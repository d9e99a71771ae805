/*
 * Drives the camera list's four-window screen and its MEIBOYI variant under Robolectric. AppHost
 * stores the cameras, launches the app and advances the clock, and ShadowNvcP2PComm reports which
 * cameras stream and presses camera buttons. Each test first saves, through keepInWindow, which
 * camera each window should hold, then opens the screen and acts on window views found by the
 * WINDOWS ids. Assertions read window fields and visibility, toasts, dialogs, the activity in
 * front and the saved settings. The cameras property set before each test is cleared after it.
 */
package com.zenvonia;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.AppCustomize;
import com.zenvonia.BaseESNApp.CamConfigFunActivity;
import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.BaseESNApp.CamLiveActivity;
import com.zenvonia.BaseESNApp.CamShow4Activity;
import com.zenvonia.BaseESNApp.CamShow4Activity_Meiboyi;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.LayCamShow;
import com.zenvonia.p2pComm.LayCamShow_meiboyi;
import com.zenvonia.p2pComm.P2PDevMediaType;
import com.zenvonia.p2pComm.ShadowNvcP2PComm;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.bean.BeanSysCfg;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The four-window view (CamShow4Activity) and its MEIBOYI variant. */
@RunWith(RobolectricTestRunner.class)
public class Show4Test {
    /**
     * Five stored cameras. The first four fill the four windows in watchFourCamerasAtOnce in this
     * order. Attic is the one the tests expect to refuse playing, to get only the offline toast
     * and to be left out of the MEIBOYI picker.
     */
    static final String DOOR = "BV000102BBBBBB", YARD = "BV000104DDDDDD", GATE = "BV000105EEEEEE",
            SHED = "BV000106FFFFFF", ATTIC = "BV000103CCCCCC";       // Attic is offline
    /**
     * Indexed in the DOOR, YARD, GATE, SHED order, so window n holding uids[n] must report
     * WIDTHS[n] as its frame width. The same widths recur in later tests: Door is expected at 320
     * and Yard at 640.
     */
    static final int[] WIDTHS = {320, 640, 480, 160};                                  // their picture widths
    /**
     * Window index n (0..3) maps to the id camShow_Win(n+1), matching the camwin4_(n+1) key used
     * by keepInWindow and kept.
     */
    static final int[] WINDOWS = {R.id.camShow_Win1, R.id.camShow_Win2, R.id.camShow_Win3, R.id.camShow_Win4};
    Application app;
    AppHost host;
    DBCamStore store;
    /**
     * Kept so doorSnapshot can tie media records to Door and doorSnapshots can query them by its
     * id.
     */
    BeanCam door;

    @Before
    public void storeCameras() {
        // The properties path is set before ShadowNvcP2PComm.reset and before any camera is
        // stored, and reset runs once per test.
        System.setProperty("p2p.cameras", "src/test/resources/show/cameras.properties");
        ShadowNvcP2PComm.reset();
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        store = DBCamStore.getInstance(app);
        // Door alone has a different password from the other cameras, and only its bean is kept.
        door = host.storeCamera("Door", DOOR, "246810");
        host.storeCamera("Yard", YARD, "admin");
        host.storeCamera("Gate", GATE, "admin");
        host.storeCamera("Shed", SHED, "admin");
        host.storeCamera("Attic", ATTIC, "admin");
    }

    @After
    public void clearSetting() {
        // System properties outlive a single test; clearing this one keeps the cameras path from
        // carrying into test classes run later in the same JVM.
        System.clearProperty("p2p.cameras");
    }

    /** The camera shown in window n (0..3), as the app kept it from an earlier visit. */
    void keepInWindow(int n, String uid) {
        // Writes the camwin4_(n+1) setting the screen reads when it opens, so calls must come
        // before openFourView or openMeiboyi. For n = 2 the key is camwin4_3.
        BeanSysCfg cfg = new BeanSysCfg();
        cfg.m_strKey = "camwin4_" + (n + 1);
        cfg.m_strValue = uid;
        store.saveSysCfg(cfg);
    }

    String kept(int n) {
        // The tests expect an empty string here, not a missing row, after a camera is taken out or
        // refused. A missing key would make this line throw instead.
        return store.findSysCfgByKey("camwin4_" + (n + 1)).m_strValue;
    }

    /** Launches the app and taps the camera list's four-view button. */
    CamShow4Activity openFourView() {
        // Five seconds lets the launch finish, so the camera list activity exists to be tapped.
        // The second after the tap brings the four-view activity to the front; the cast fails if
        // it has not come.
        host.launch();
        host.run(Duration.ofSeconds(5));
        CamListActivity.getInstance().findViewById(R.id.btnWin4).performClick();
        host.run(Duration.ofSeconds(1));
        return (CamShow4Activity) host.front();
    }

    static LayCamShow window(CamShow4Activity show, int n) {
        // n is the 0-based window index; a value outside 0..3 throws
        // ArrayIndexOutOfBoundsException.
        return show.findViewById(WINDOWS[n]);
    }

    static String uidIn(LayCamShow window) {
        // An empty window gives null, so callers can compare the result with a uid or pass it to
        // assertNull.
        return window.camera == null ? null : window.camera.getUid();
    }

    static void pick(ShadowAlertDialog picker, String uid) {
        // Walks the dialog's adapter for the row whose CamDevice has this uid and clicks that
        // position. Null items are skipped, and a uid that is not offered fails the test rather
        // than clicking a wrong row.
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            CamDevice cam = (CamDevice) picker.getAdapter().getItem(i);
            if (cam != null && cam.getUid().equals(uid)) {
                picker.clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(uid + " is not in the picker");
    }

    @Test
    public void watchFourCamerasAtOnce() {
        // Window n is kept with uids[n], so the loop index also selects the expected width in
        // WIDTHS.
        String[] uids = {DOOR, YARD, GATE, SHED};
        for (int n = 0; n < 4; n++)
            keepInWindow(n, uids[n]);
        CamShow4Activity show = openFourView();
        for (int n = 0; n < 4; n++) {
            assertEquals(uids[n], uidIn(window(show, n)));
            assertEquals(View.VISIBLE, window(show, n).addButton.getVisibility());      // the play button
        }

        // A single refresh tap is expected to start all four windows. Two seconds gives each
        // stream time to deliver a frame whose width is then checked.
        show.findViewById(R.id.imgRefresh).performClick();
        host.run(Duration.ofSeconds(2));

        for (int n = 0; n < 4; n++) {
            LayCamShow window = window(show, n);
            assertTrue(ShadowNvcP2PComm.isStreaming(uids[n]));
            assertEquals(WIDTHS[n], window.liveSurface.frameWidth);                  // its own pictures came
            assertEquals(View.VISIBLE, window.liveSurface.getVisibility());
            assertEquals(View.GONE, window.liveImage.getVisibility());
            assertEquals(View.GONE, window.progressBar.getVisibility());
            assertEquals(View.GONE, window.addButton.getVisibility());
        }
    }

    @Test
    public void putACameraIntoAWindow() {
        CamShow4Activity show = openFourView();
        LayCamShow second = window(show, 1);
        // Nothing was kept for window 1, so it opens without a camera.
        assertNull(second.camera);

        second.addButton.performClick();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.str_Cam), picker.getTitle().toString());
        assertEquals(5, picker.getAdapter().getCount());                                 // every camera, no "all" row
        pick(picker, YARD);
        host.run(Duration.ofMillis(500));

        // Choosing Yard fills the window and stores YARD under camwin4_2 at once. Playing still
        // needs a second tap on the same add button, which then acts as play.
        assertEquals(YARD, uidIn(second));
        assertEquals(YARD, kept(1));
        assertEquals(View.VISIBLE, second.infoButton.getVisibility());
        second.addButton.performClick();                                                  // play
        host.run(Duration.ofSeconds(1));
        assertTrue(ShadowNvcP2PComm.isStreaming(YARD));
        assertEquals(640, second.liveSurface.frameWidth);
    }

    @Test
    public void aCameraShowsInOneWindowOnly() {
        // Door is already kept in window 0. Choosing it again for window 2 is refused with the
        // camera-started toast: window 2 stays empty with an empty kept value, and window 0 keeps
        // Door.
        keepInWindow(0, DOOR);
        CamShow4Activity show = openFourView();
        window(show, 2).addButton.performClick();
        pick(shadowOf(ShadowAlertDialog.getLatestAlertDialog()), DOOR);
        host.run(Duration.ofMillis(500));
        assertEquals(app.getString(R.string.stralm_camera_started), ShadowToast.getTextOfLatestToast());
        assertNull(window(show, 2).camera);
        assertEquals("", kept(2));
        assertEquals(DOOR, uidIn(window(show, 0)));
    }

    @Test
    public void aWindowPlaysOnlyAnOnlineCamera() {
        // Attic is kept for window 1 though it is offline. The window holds it, but pressing play
        // only shows its status text as a toast. The play button stays visible and no frame
        // arrives, so frameWidth stays 0.
        keepInWindow(1, ATTIC);
        CamShow4Activity show = openFourView();
        LayCamShow window = window(show, 1);
        window.addButton.performClick();
        host.run(Duration.ofSeconds(1));
        assertEquals(window.camera.getStatusText(), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowNvcP2PComm.isStreaming(ATTIC));
        assertEquals(View.VISIBLE, window.addButton.getVisibility());
        assertEquals(0, window.liveSurface.frameWidth);
    }

    @Test
    public void takeACameraOutOfAWindow() {
        keepInWindow(0, DOOR);
        keepInWindow(1, YARD);
        CamShow4Activity show = openFourView();
        // Two windows are filled, so the test can check that removal touches only the selected
        // one.
        LayCamShow first = window(show, 0);
        first.addButton.performClick();
        host.run(Duration.ofSeconds(1));
        assertTrue(ShadowNvcP2PComm.isStreaming(DOOR));

        // The info button selects the window and shows the live tools bar; that bar's delete
        // button acts on the selected window.
        first.infoButton.performClick();
        assertEquals(View.VISIBLE, show.findViewById(R.id.layLiveTools).getVisibility());
        show.findViewById(R.id.imgToolDel).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.strask_removeCam), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();                 // cancel: nothing changes
        host.run(Duration.ofMillis(500));
        assertEquals(DOOR, uidIn(first));
        assertEquals(DOOR, kept(0));

        // The second attempt confirms the removal. The window is emptied, its setting becomes
        // empty, Door stops streaming, the play button returns and the tools bar hides, while Yard
        // in window 1 is untouched.
        show.findViewById(R.id.imgToolDel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ofMillis(500));
        assertNull(first.camera);
        assertEquals("", kept(0));
        assertFalse(ShadowNvcP2PComm.isStreaming(DOOR));
        assertEquals(View.VISIBLE, first.addButton.getVisibility());
        assertEquals(View.GONE, show.findViewById(R.id.layLiveTools).getVisibility());
        assertEquals(YARD, uidIn(window(show, 1)));
    }

    @Test
    public void openAWindowFullScreen() {
        keepInWindow(2, GATE);
        CamShow4Activity show = openFourView();
        show.findViewById(R.id.imgWin1).performClick();                                  // no window selected: nothing
        host.run(Duration.ofSeconds(1));
        // Compares references: the same four-view activity must still be in front.
        assertTrue(host.front() == show);
        window(show, 2).liveImage.performClick();                                        // select the window
        show.findViewById(R.id.imgWin1).performClick();
        // Three seconds lets the full-screen live activity start and open Gate's stream. It
        // receives call_win set to win4 and the camera bean as the serialized cam extra.
        host.run(Duration.ofSeconds(3));

        CamLiveActivity live = (CamLiveActivity) host.front();
        assertEquals("win4", live.getIntent().getStringExtra("call_win"));
        assertEquals(GATE, ((BeanCam) live.getIntent().getSerializableExtra("cam")).getUID());
        assertTrue(ShadowNvcP2PComm.isStreaming(GATE));
    }

    @Test
    public void openAWindowsSettings() {
        keepInWindow(0, DOOR);
        keepInWindow(3, ATTIC);
        CamShow4Activity show = openFourView();
        window(show, 3).infoButton.performClick();                                       // offline: only a word
        show.findViewById(R.id.imgToolSetup).performClick();
        host.run(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.stralm_CameraOffLine), ShadowToast.getTextOfLatestToast());
        assertTrue(host.front() == show);

        // Door is online, so the same setup tap opens the settings activity with Door's bean as
        // the cam extra.
        window(show, 0).infoButton.performClick();
        show.findViewById(R.id.imgToolSetup).performClick();
        host.run(Duration.ofSeconds(2));
        CamConfigFunActivity settings = (CamConfigFunActivity) host.front();
        assertEquals(DOOR, ((BeanCam) settings.getIntent().getSerializableExtra("cam")).getUID());
    }

    // ---- MEIBOYI: one live pane (window 1) and the camera's latest snapshots in the other three ----

    /** Launches the app, turns it into the MEIBOYI variant and taps the four-view button. */
    CamShow4Activity_Meiboyi openMeiboyi() {
        // The app type is switched only after launch and before the tap, so the four-view button
        // opens the MEIBOYI activity; the static value is not restored here.
        host.launch();
        host.run(Duration.ofSeconds(5));
        AppCustomize.appType = AppCustomize.CamType.ESNAPP_MEIBOYI;
        CamListActivity.getInstance().findViewById(R.id.btnWin4).performClick();
        host.run(Duration.ofSeconds(1));
        return (CamShow4Activity_Meiboyi) host.front();
    }

    static LayCamShow_meiboyi pane(CamShow4Activity_Meiboyi show, int n) {
        // Panes use the same window ids as the classic screen; pane 0 is the live pane and panes 1
        // to 3 show snapshots.
        return show.findViewById(WINDOWS[n]);
    }

    /** The width of the picture an image view shows, 0 when none. */
    static int pictureWidth(ImageView image) {
        // Anything other than a BitmapDrawable holding a bitmap counts as 0, including no drawable
        // at all. A 0 is what an empty snapshot pane is expected to give.
        Drawable picture = image.getDrawable();
        return picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap() != null
                ? ((BitmapDrawable) picture).getBitmap().getWidth() : 0;
    }

    /** A snapshot of Door taken earlier: a picture of this width, in the app's media list. */
    void doorSnapshot(int width) throws IOException {
        // The file is named by its width, so each call writes a distinct path under Door's
        // Snapshot folder. The bitmap is width by width*3/4 in integer maths: 40 gives 40x30 and
        // 10 gives 10x7. Only the width is checked later.
        File file = new File(new SDCardTool(app).getRootPath() + DOOR + "/Snapshot/" + width + ".jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The record is inserted after the file is written and is tied to the stored Door bean, so
        // the screen finds both the record and the picture.
        BeanMediaRec rec = new BeanMediaRec();
        rec.SetupNewImageSnapshotJPG(file.getPath(), door);
        store.insertMediaRec(rec);
    }

    /** Door's snapshots in the app's media list, newest first. */
    List<String> doorSnapshots() {
        List<String> paths = new ArrayList<>();
        // Only snapshot records for Door's id are read. The cursor is closed before returning;
        // tests use the list's size and first path.
        Cursor cursor = store.queryMediaRecords(BeanMediaRec.REC_TYPE_SNAPSHOT, door.getID());
        while (cursor.moveToNext())
            paths.add(BeanMediaRec.ReadMediaRecFromDB(cursor).getMediaPath());
        cursor.close();
        return paths;
    }

    /** Door in the live pane, playing. */
    CamShow4Activity_Meiboyi doorPlaying() {
        // Shared setup for the MEIBOYI tests that need Door streaming in the live pane: keep it in
        // window 0, open the screen and press play.
        keepInWindow(0, DOOR);
        CamShow4Activity_Meiboyi show = openMeiboyi();
        pane(show, 0).addButton.performClick();
        host.run(Duration.ofSeconds(1));
        return show;
    }

    @Test
    public void meiboyiShowsOneLivePaneAndTheLatestSnapshots() throws IOException {
        keepInWindow(0, DOOR);
        // Snapshots of widths 10, 20, 30 and 40 are written in that order. The three snapshot
        // panes are then expected to show 40, 30 and 20, so the oldest, 10, gets no pane.
        for (int width : new int[]{10, 20, 30, 40})
            doorSnapshot(width);
        CamShow4Activity_Meiboyi show = openMeiboyi();
        LayCamShow_meiboyi live = pane(show, 0);
        assertEquals(DOOR, live.camInfo.getUid());
        assertEquals(40, pictureWidth(pane(show, 1).liveImage));                       // newest first
        assertEquals(30, pictureWidth(pane(show, 2).liveImage));
        assertEquals(20, pictureWidth(pane(show, 3).liveImage));

        live.addButton.performClick();                                                   // play
        host.run(Duration.ofSeconds(1));
        assertTrue(ShadowNvcP2PComm.isStreaming(DOOR));
        // 320 is Door's frame width, the same as in the classic screen.
        assertEquals(320, live.getGLESCamView().frameWidth);
        assertEquals(View.VISIBLE, live.getGLESCamView().getVisibility());
        assertEquals(View.GONE, live.progressBar.getVisibility());
    }

    @Test
    public void meiboyiSnapshotToTheGallery() {
        CamShow4Activity_Meiboyi show = doorPlaying();
        ShadowNvcP2PComm.pressButton(DOOR, 3);                                           // the tester's snapshot button
        host.run(Duration.ofSeconds(1));

        // The press is expected to write one JPEG from the live picture and record it for Door.
        // The test checks that its path went to the media scanner and that the first snapshot pane
        // shows it at 320 wide.
        List<String> snapshots = doorSnapshots();
        assertEquals(1, snapshots.size());
        assertTrue(new File(snapshots.get(0)).exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(snapshots.get(0)));
        assertEquals(app.getString(R.string.strinfo_SnapshotSave), ShadowToast.getTextOfLatestToast());
        assertEquals(320, pictureWidth(pane(show, 1).liveImage));                         // the newest in the first slot
    }

    @Test
    public void meiboyiAlarmPlaybackHoldsThePictureToKeep() {
        CamShow4Activity_Meiboyi show = doorPlaying();
        LayCamShow_meiboyi live = pane(show, 0);
        ShadowNvcP2PComm.pressButton(DOOR, 2);                                           // hold the picture
        host.run(Duration.ofSeconds(1));
        // The test relies on the object returned here being read by later frames. Play-on at the
        // end must show 640 after these fields change.
        P2PDevMediaType media = ShadowNvcP2PComm.getConfig(DOOR, P2PDevMediaType.class);
        media.vdFrame_Width = 640;                                                       // the camera sends larger pictures
        media.vdFrame_Height = 480;
        host.run(Duration.ofSeconds(1));
        assertEquals(320, live.getGLESCamView().frameWidth);                            // held: none taken
        assertTrue(ShadowNvcP2PComm.isStreaming(DOOR));

        ShadowNvcP2PComm.pressButton(DOOR, 3);                                           // keep the held picture
        host.run(Duration.ofSeconds(1));
        // The kept file is decoded from disk and must be 320 wide: the held frame, not the 640
        // frames sent since.
        List<String> snapshots = doorSnapshots();
        assertEquals(1, snapshots.size());
        assertEquals(320, BitmapFactory.decodeFile(snapshots.get(0)).getWidth());
        assertEquals(320, pictureWidth(pane(show, 1).liveImage));

        ShadowNvcP2PComm.pressButton(DOOR, 2);                                           // play on
        host.run(Duration.ofSeconds(1));
        assertEquals(640, live.getGLESCamView().frameWidth);
    }

    @Test
    public void meiboyiOpensTheSettingsOfItsCamera() {
        keepInWindow(0, DOOR);
        CamShow4Activity_Meiboyi show = openMeiboyi();
        pane(show, 0).liveImage.performClick();                                          // select the pane
        host.run(Duration.ofMillis(200));                                                // no second tap
        // With the pane selected, the setup tool opens settings for the live pane's camera.
        show.findViewById(R.id.imgToolSetup).performClick();
        host.run(Duration.ofSeconds(2));
        CamConfigFunActivity settings = (CamConfigFunActivity) host.front();
        assertEquals(DOOR, ((BeanCam) settings.getIntent().getSerializableExtra("cam")).getUID());
    }

    @Test
    public void meiboyiRemovesItsCamera() throws IOException {
        // One 40-wide snapshot fills the first snapshot pane, so the test can see it cleared on
        // removal.
        doorSnapshot(40);
        CamShow4Activity_Meiboyi show = doorPlaying();
        assertEquals(40, pictureWidth(pane(show, 1).liveImage));
        show.findViewById(R.id.imgToolDel).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.strask_removeCam), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();                 // cancel: nothing changes
        // Cancel leaves the camera in the live pane without any clock advance.
        assertEquals(DOOR, pane(show, 0).camInfo.getUid());

        show.findViewById(R.id.imgToolDel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming empties the live pane and clears camwin4_1. Door stops streaming, the add
        // button shows again and the first snapshot pane drops to width 0.
        host.run(Duration.ofMillis(500));
        assertNull(pane(show, 0).camInfo);
        assertEquals("", kept(0));
        assertFalse(ShadowNvcP2PComm.isStreaming(DOOR));
        assertEquals(View.VISIBLE, pane(show, 0).addButton.getVisibility());
        assertEquals(0, pictureWidth(pane(show, 1).liveImage));
    }

    @Test
    public void meiboyiOffersOnlineCamerasAndSetsNoOfflineOne() {
        // Attic, which is offline, is kept in the live pane. The MEIBOYI picker then lists four
        // cameras where the classic picker listed five. Choosing Door replaces Attic and saves it
        // under camwin4_1.
        keepInWindow(0, ATTIC);
        CamShow4Activity_Meiboyi show = openMeiboyi();
        pane(show, 0).liveImage.performClick();
        host.run(Duration.ofMillis(200));
        show.findViewById(R.id.imgToolSetup).performClick();                             // offline: only a word
        host.run(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.stralm_CameraOffLine), ShadowToast.getTextOfLatestToast());
        assertTrue(host.front() == show);

        pane(show, 0).inforButton.performClick();                                        // change the camera
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(4, picker.getAdapter().getCount());                                 // the online ones
        pick(picker, DOOR);
        host.run(Duration.ofMillis(500));
        assertEquals(DOOR, pane(show, 0).camInfo.getUid());
        assertEquals(DOOR, kept(0));
    }
}
