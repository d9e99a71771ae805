/*
 * Drives the recordings screens under Robolectric in both layouts: the HD Pro screen with local,
 * camera and download fragments, and the classic CamRecordView, whose source spinner switches
 * between local, camera, downloaded and downloading lists. setUp points "p2p.cameras" at a fixture
 * file, resets ShadowNvcP2PComm, grants storage permissions and stores three cameras. Each test
 * may then add local recordings through localRecording, opens one screen, picks a camera from an
 * alert dialog and acts through clicks, taps and menu items. The assertions read back views, the
 * media records in DBCamStore, files on disk, and the play, delete and SD state kept by
 * ShadowNvcP2PComm, with host.run letting posted work and timed downloads move on.
 */
package com.zenvonia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.AppCustomize;
import com.zenvonia.BaseESNApp.AsfPlayerActivity;
import com.zenvonia.BaseESNApp.CamRecordView;
import com.zenvonia.BaseESNApp.CamRecordView_HDPro;
import com.zenvonia.BaseESNApp.FragmentRecordingsCamera;
import com.zenvonia.BaseESNApp.FragmentRecordingsDownload;
import com.zenvonia.BaseESNApp.FragmentRecordingsLocal;
import com.zenvonia.BaseESNApp.MainActivity;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.ShadowNvcP2PComm;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    /**
     * UIDs of the cameras stored as Door, Yard and Full; the tests find two SD files on Door, no
     * card on Yard and 51 files on Full.
     */
    static final String DOOR = "ZGCS_000101_AAA";
    static final String YARD = "BV000102BBBBBB";
    static final String FULL = "BV000104DDDDDD";

    Application app;
    AppHost host;
    /**
     * The app's database, opened with the application in setUp and queried directly by the tests.
     */
    DBCamStore store;
    /**
     * Door and Yard are kept so that local recordings can be attached to them.
     */
    BeanCam door;
    BeanCam yard;

    @Before
    public void setUp() {
        // The path is relative, so it resolves against the working directory.
        System.setProperty("p2p.cameras", "src/test/resources/rec-cameras.properties");
        ShadowNvcP2PComm.reset();
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        store = DBCamStore.getInstance(app);
        door = host.storeCamera("Door", DOOR, "admin");
        yard = host.storeCamera("Yard", YARD, "246810");
        host.storeCamera("Full", FULL, "admin");
        // Cleared in every setUp because FileProvider roots would otherwise still point at the
        // previous test's folders.
        clearFileProviderCache();
    }

    /** The support FileProvider keeps its roots for the process, and each test has other folders. */
    static void clearFileProviderCache() {
        try {
            // The private static field is reached by reflection; if it is missing, the test fails
            // at once with IllegalStateException.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void tearDown() {
        System.clearProperty("p2p.cameras");
    }

    /** A recording as the live screen keeps one (the file in the stand-in's format, its media record). */
    String localRecording(BeanCam cam, int lengthMs) throws Exception {
        // newRecordPath gives a new .avi path in the camera's folder; the file holds only width,
        // height and length as properties, and a length of 60000 ms shows as 00:01:00 in the
        // player.
        String path = new SDCardTool(app).newRecordPath(cam.getUID(), ".avi");
        Properties p = new Properties();
        p.setProperty("width", "320");
        p.setProperty("height", "180");
        p.setProperty("length", String.valueOf(lengthMs));
        try (OutputStream out = new FileOutputStream(path)) {
            p.store(out, null);
        }
        BeanMediaRec rec = new BeanMediaRec();
        // SetupNewRecordAsf fills the record from the path and the camera; once inserted, the
        // recording shows in the local lists.
        rec.SetupNewRecordAsf(path, cam);
        store.insertMediaRec(rec);
        return path;
    }

    CamRecordView_HDPro openHdProRecords() {
        // Waits five seconds after launch, then opens the records tab; the screen is reached
        // through its static instance.
        host.launch();
        host.run(Duration.ofSeconds(5));
        click(MainActivity.getInstance().findViewById(R.id.tabRecords));
        host.run(Duration.ofSeconds(1));
        return CamRecordView_HDPro.getInstance();
    }

    static <T extends Fragment> T fragment(CamRecordView_HDPro screen, Class<T> type) {
        // Returns the first attached fragment of the type; if there is none, the test fails with
        // the type's name.
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError(type.getSimpleName());
    }

    /** The item rows a sectioned list shows (headers and footers left out). */
    static List<View> items(Fragment page) {
        // Counts only views laid out now, so rows scrolled out of sight are missing; header and
        // footer rows have no imgShow and are skipped.
        RecyclerView list = page.getView().findViewById(R.id.vwRecycler);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.imgShow) != null)
                rows.add(list.getChildAt(i));
        return rows;
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    void pickCamera(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        // Items of the camera picker are CamDevice objects, and null entries never match; the
        // first item with the exact name is clicked, then one second passes.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String text = item == null ? null : ((CamDevice) item).getName();
            if (name.equals(text)) {
                shadowOf(dialog).clickOnItem(i);
                host.run(Duration.ofSeconds(1));
                return;
            }
        }
        throw new AssertionError("no camera " + name + " to pick");
    }

    /** A click of the user: the next one comes after the screen has drawn (ButterKnife drops a second click in one frame). */
    void click(View view) {
        // performClick returns false when no click listener ran, so the assertion catches a button
        // that does nothing.
        assertTrue(view.performClick());
        host.run(Duration.ofMillis(100));
    }

    /** A tap of the user at this point of a view. */
    void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(Duration.ofMillis(500));
    }

    /** Picks the camera on the camera page and waits for its file list. */
    FragmentRecordingsCamera cameraPage(CamRecordView_HDPro screen, String camName) {
        // btnCam opens the camera picker; the returned fragment lists the picked camera's SD
        // files.
        click(screen.findViewById(R.id.btnCam));
        host.run(Duration.ofSeconds(1));
        pickCamera(camName);
        return fragment(screen, FragmentRecordingsCamera.class);
    }

    View rowTitled(Fragment page, String start) {
        // Matches by prefix because titles carry a size after the file name.
        for (View row : items(page))
            if (title(row).startsWith(start))
                return row;
        throw new AssertionError("no row " + start);
    }

    /** Taps every row of a sectioned page, scrolling it as the user would. */
    void tapAllRows(Fragment page) {
        RecyclerView list = page.getView().findViewById(R.id.vwRecycler);
        // Each position is scrolled into view and given 10 ms to lay out before its holder is
        // fetched; only rows with imgShow are clicked, which in edit mode toggles their selection.
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            list.scrollToPosition(pos);
            host.run(Duration.ofMillis(10));
            View row = list.findViewHolderForAdapterPosition(pos).itemView;
            if (row.findViewById(R.id.imgShow) != null)
                row.findViewById(R.id.imgShow).performClick();
        }
    }

    String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    CamRecordView openClassicRecords() {
        // The instance is created first, then its static appType is set to ESNAPP_FRCAM before
        // launch, so the records tab opens CamRecordView instead of the HD Pro screen.
        AppCustomize.getInstance(app);
        AppCustomize.appType = AppCustomize.CamType.ESNAPP_FRCAM;
        host.launch();
        host.run(Duration.ofSeconds(5));
        click(MainActivity.getInstance().findViewById(R.id.tabRecords));
        return CamRecordView.getInstance();
    }

    void showSource(CamRecordView screen, int position) {
        ((Spinner) screen.findViewById(R.id.selRecSource)).setSelection(position);
        host.run(Duration.ofMillis(500));
    }

    static ListView list(CamRecordView screen) {
        return screen.findViewById(R.id.lstRecordRecList);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    void tapRow(ListView list, int pos) {
        // The position doubles as the row id.
        assertTrue(list.performItemClick(list.getChildAt(pos), pos, pos));
        host.run(Duration.ofSeconds(1));
    }

    /** A long press of the user on a row of the list. */
    void longPress(ListView list, int pos) {
        View row = list.getChildAt(pos);
        // The centre of the row in the list's own coordinates; the finger stays down for a second,
        // past the platform's long-press timeout, before it lifts.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        host.run(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        host.run(Duration.ofMillis(100));
    }

    void menuItem(int which) {
        // Does not run the clock; callers run it when the choice starts work.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    @Test
    public void hdProListsLocalRecordingsByCameraAndPlaysOne() throws Exception {
        // Two local recordings of different cameras: the unfiltered local page lists both, and
        // filtering by Door leaves one.
        String doorRec = localRecording(door, 60000);
        localRecording(yard, 30000);
        CamRecordView_HDPro screen = openHdProRecords();
        FragmentRecordingsLocal local = fragment(screen, FragmentRecordingsLocal.class);
        assertEquals(2, items(local).size());

        click(screen.findViewById(R.id.btnReSeh));
        pickCamera("Door");
        List<View> rows = items(local);
        assertEquals(1, rows.size());

        // imgShow on a local row opens AsfPlayerActivity with the path as the "file" extra. The
        // 60000 ms length shows as 00:01:00, and the elapsed part must have moved from 00:00:00. A
        // thumbnail named as the recording plus ".jpg" must exist.
        click(rows.get(0).findViewById(R.id.imgShow));
        host.run(Duration.ofSeconds(2));
        AsfPlayerActivity player = (AsfPlayerActivity) host.front();
        assertEquals(doorRec, player.getIntent().getStringExtra("file"));
        assertEquals(doorRec.substring(doorRec.lastIndexOf('/') + 1),
                ((TextView) player.findViewById(R.id.lbPlayFile)).getText().toString());
        String time = ((TextView) player.findViewById(R.id.lbPlayTime)).getText().toString();
        assertTrue(time, time.endsWith("/00:01:00") && !time.startsWith("00:00:00"));
        assertTrue(new File(doorRec + ".jpg").length() > 0);   // its thumbnail, taken from the first picture
    }

    @Test
    public void hdProPlaysACameraRecordingRemotelyWithPauseSpeedAndSeek() {
        CamRecordView_HDPro screen = openHdProRecords();
        FragmentRecordingsCamera page = cameraPage(screen, "Door");
        List<View> rows = items(page);
        assertEquals(2, rows.size());
        assertEquals("20240601080000.asf, 2.34MByte", title(rows.get(0)));

        click(rows.get(0).findViewById(R.id.imgShow));
        host.run(Duration.ofSeconds(2));
        AsfPlayerActivity player = (AsfPlayerActivity) host.front();
        // The play state has four values, as the asserts below use them: index 0 is 1 while
        // playing, index 1 is 1 while paused, index 2 takes the value the speed button sets, and
        // index 3 is the position in ms.
        int[] state = ShadowNvcP2PComm.getPlayState(DOOR);
        assertEquals(1, state[0]);
        String time = ((TextView) player.findViewById(R.id.lbPlayTime)).getText().toString();
        assertTrue(time, time.endsWith("/00:01:00") && !time.startsWith("00:00:00"));

        View video = player.findViewById(R.id.liveImgView);
        // A tap in the middle pauses and shows the play bar; the speed button then resumes and
        // sets index 2 to 4.
        tap(video, video.getWidth() / 2f, video.getHeight() / 2f);
        assertEquals(1, ShadowNvcP2PComm.getPlayState(DOOR)[1]);
        assertEquals(View.VISIBLE, player.findViewById(R.id.layPlay).getVisibility());

        click(player.findViewById(R.id.btnPlaySpeed));
        state = ShadowNvcP2PComm.getPlayState(DOOR);
        assertEquals(0, state[1]);
        assertEquals(4, state[2]);

        tap(video, video.getWidth() / 2f, 10);
        // The seek bar's maximum is the clip length in ms; a tap at three quarters of its width
        // lands near 45000, and the range 40000 to 50000 leaves room for padding.
        SeekBar seek = player.findViewById(R.id.sekPlayerPos);
        assertEquals(60000, seek.getMax());
        tap(seek, seek.getWidth() * 3 / 4f, seek.getHeight() / 2f);
        state = ShadowNvcP2PComm.getPlayState(DOOR);
        assertEquals(0, state[1]);
        assertTrue("position " + state[3], state[3] >= 40000 && state[3] < 50000);
    }

    @Test
    public void hdProDownloadsACameraRecordingWithProgressIntoTheDownloadedList() {
        CamRecordView_HDPro screen = openHdProRecords();
        FragmentRecordingsCamera page = cameraPage(screen, "Door");
        // Menu item 1 of a camera row starts a download and toasts its file name.
        click(rowTitled(page, "20240601080000.asf").findViewById(R.id.imgMore));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("20240601080000.asf " + app.getString(R.string.str_Downloading), ShadowToast.getTextOfLatestToast());
        host.run(Duration.ofSeconds(1));

        click(screen.findViewById(R.id.btnDownload));
        host.run(Duration.ofMillis(500));
        FragmentRecordingsDownload downloads = fragment(screen, FragmentRecordingsDownload.class);
        List<View> rows = items(downloads);
        assertEquals(1, rows.size());
        // After one second the download is half done, 1200 of 2400 KB, with its bar shown; six
        // seconds later the bar is gone and the size is given in MB.
        assertEquals("1200.00KB / 2400.00KB", title(rows.get(0)));
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.prgBar).getVisibility());

        host.run(Duration.ofSeconds(6));
        rows = items(downloads);
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.prgBar).getVisibility());
        assertTrue(title(rows.get(0)), title(rows.get(0)).endsWith("MB"));
        click(rows.get(0).findViewById(R.id.imgShow));
        host.run(Duration.ofSeconds(1));
        AsfPlayerActivity player = (AsfPlayerActivity) host.front();
        assertEquals("20240601080000.asf", ((TextView) player.findViewById(R.id.lbPlayFile)).getText().toString());
        // A downloaded file plays as local playback, whose state is read without a UID.
        assertEquals(1, ShadowNvcP2PComm.getPlayState(null)[0]);
    }

    @Test
    public void hdProDeletesSelectedLocalRecordingsAtOnce() throws Exception {
        String first = localRecording(door, 60000);
        String second = localRecording(door, 30000);
        CamRecordView_HDPro screen = openHdProRecords();
        FragmentRecordingsLocal local = fragment(screen, FragmentRecordingsLocal.class);
        click(screen.findViewById(R.id.btnEdit));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnDel).getVisibility());
        // Rows come newest first, so the first row is the second recording; in edit mode the tap
        // selects it, and delete removes its row, file and media record while the first recording
        // stays.
        click(items(local).get(0).findViewById(R.id.imgShow));   // the newest: second
        click(screen.findViewById(R.id.btnDel));
        host.run(Duration.ofMillis(100));

        assertEquals(1, items(local).size());
        assertTrue(new File(first).exists());
        assertTrue(!new File(second).exists());
        Cursor c = store.queryMediaRecords(1, 0);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void hdProCameraDeletesAreConfirmedAndCappedAtFifty() {
        CamRecordView_HDPro screen = openHdProRecords();
        FragmentRecordingsCamera page = cameraPage(screen, "Full");
        click(screen.findViewById(R.id.btnEdit));
        View del = screen.findViewById(R.id.btnDel);

        // With nothing selected, delete only asks for a selection and offers no positive button.
        click(del);
        assertEquals(app.getString(R.string.str_AskSelRecord), latestDialogMessage());
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(View.VISIBLE, del.getVisibility());

        // Selecting all 51 files goes over the cap of 50, so the too-many message shows and
        // nothing is deleted; with one row deselected, the remaining 50 are accepted after
        // confirmation.
        tapAllRows(page);
        click(del);
        assertEquals(app.getString(R.string.str_SelTooMuch), latestDialogMessage());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(51, ShadowNvcP2PComm.getSdFiles(FULL).size());

        click(items(page).get(0).findViewById(R.id.imgShow));   // 50 left selected
        click(del);
        assertEquals(app.getString(R.string.str_DelForSure), latestDialogMessage());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Polls for up to ten seconds until one file is left, then runs six more seconds so the
        // list can refresh.
        for (int i = 0; i < 100 && ShadowNvcP2PComm.getSdFiles(FULL).size() > 1; i++)
            host.run(Duration.ofMillis(100));
        host.run(Duration.ofSeconds(6));
        assertEquals(1, ShadowNvcP2PComm.getSdFiles(FULL).size());
        assertEquals(1, items(page).size());
    }

    @Test
    public void hdProDownloadedRecordingsShareDeleteAndDeleteAll() throws InterruptedException {
        CamRecordView_HDPro screen = openHdProRecords();
        FragmentRecordingsCamera page = cameraPage(screen, "Door");
        // Both Door files are downloaded, then six seconds let both finish.
        for (String name : new String[]{"20240601080000.asf", "20240602120000.asf"}) {
            click(rowTitled(page, name).findViewById(R.id.imgMore));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        }
        host.run(Duration.ofSeconds(6));
        click(screen.findViewById(R.id.btnDownload));
        host.run(Duration.ofMillis(500));
        FragmentRecordingsDownload downloads = fragment(screen, FragmentRecordingsDownload.class);
        assertEquals(2, items(downloads).size());

        click(items(downloads).get(0).findViewById(R.id.imgMore));
        // Menu item 2 shares: it starts a chooser wrapping ACTION_SEND with a stream extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);   // share
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        List<String> paths = new ArrayList<>();
        // Paths of the downloaded records (type 2) in cursor order; deleting the first row must
        // remove only the first path.
        Cursor c = store.queryMediaRecords(2, 0);
        while (c.moveToNext())
            paths.add(c.getString(c.getColumnIndex("rec_path")));
        c.close();
        click(items(downloads).get(0).findViewById(R.id.imgMore));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // delete
        host.run(Duration.ofMillis(100));
        assertEquals(1, items(downloads).size());
        assertTrue(!new File(paths.get(0)).exists());
        assertTrue(new File(paths.get(1)).exists());

        click(items(downloads).get(0).findViewById(R.id.imgMore));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // delete all
        // Each round sleeps 10 ms and runs 100 ms of app time, for at most 200 rounds.
        for (int i = 0; i < 200 && items(downloads).size() > 0; i++) {    // the delete runs on a thread of its own
            Thread.sleep(10);
            host.run(Duration.ofMillis(100));
        }
        assertEquals(0, items(downloads).size());
        assertTrue(!new File(paths.get(1)).exists());
    }

    @Test
    public void hdProCameraPageWarnsOfNoCardOfflineCameraAndRepeatedDownload() {
        // A fourth camera, Gate, is stored; picking it toasts that camera's status text.
        host.storeCamera("Gate", "BV000199ZZZZZZ", "admin");
        CamRecordView_HDPro screen = openHdProRecords();
        cameraPage(screen, "Yard");
        // Yard has no card, so its page toasts the no-SD message.
        host.run(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.str_SD_not), ShadowToast.getTextOfLatestToast());

        click(screen.findViewById(R.id.btnReSeh));
        pickCamera("Gate");
        assertEquals(CamManager.getInstance().findCamByUid("BV000199ZZZZZZ").getStatusText(),
                ShadowToast.getTextOfLatestToast());

        click(screen.findViewById(R.id.btnReSeh));
        // The page is fetched before Door is picked; the same fragment then shows Door's files.
        FragmentRecordingsCamera page = fragment(screen, FragmentRecordingsCamera.class);
        pickCamera("Door");
        // Starting the same download twice toasts that the file already exists and keeps a single
        // downloaded record.
        for (int i = 0; i < 2; i++) {
            click(rowTitled(page, "20240601080000.asf").findViewById(R.id.imgMore));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        }
        assertEquals("20240601080000.asf " + app.getString(R.string.str_already_exists), ShadowToast.getTextOfLatestToast());
        Cursor c = store.queryMediaRecords(2, 0);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void classicListsLocalRecordingsByCameraAndPlaysOne() throws Exception {
        String doorRec = localRecording(door, 60000);
        localRecording(yard, 30000);
        CamRecordView screen = openClassicRecords();
        // The classic list shows both local recordings until Door is picked; the picked name then
        // shows in lbSehCamera, and each row shows the camera name and the file name.
        assertEquals(2, list(screen).getChildCount());

        click(screen.findViewById(R.id.btnReSeh));
        pickCamera("Door");
        assertEquals("Door", ((TextView) screen.findViewById(R.id.lbSehCamera)).getText().toString());
        assertEquals(1, list(screen).getChildCount());
        View row = list(screen).getChildAt(0);
        assertEquals("Door", text(row, R.id.lbMoveDetLevel));
        assertTrue(text(row, R.id.lbRecFile).startsWith(new File(doorRec).getName()));

        // Tapping a local row plays the file locally.
        tapRow(list(screen), 0);
        host.run(Duration.ofSeconds(1));
        AsfPlayerActivity player = (AsfPlayerActivity) host.front();
        assertEquals(doorRec, player.getIntent().getStringExtra("file"));
        assertEquals(1, ShadowNvcP2PComm.getPlayState(null)[0]);
        String time = ((TextView) player.findViewById(R.id.lbPlayTime)).getText().toString();
        assertTrue(time, time.endsWith("/00:01:00") && !time.startsWith("00:00:00"));
    }

    @Test
    public void classicPlaysACameraRecordingRemotely() {
        CamRecordView screen = openClassicRecords();
        // The camera source opens the picker; Door's two files are listed with their size in
        // lbItemStatus, and tapping the second plays it remotely with its name as "rmt_file".
        showSource(screen, 1);
        pickCamera("Door");
        ListView list = list(screen);
        assertEquals(2, list.getChildCount());
        assertEquals("20240601080000.asf", text(list.getChildAt(0), R.id.lbRecFile));
        assertEquals(", 2.34MB", text(list.getChildAt(0), R.id.lbItemStatus));

        tapRow(list, 1);
        AsfPlayerActivity player = (AsfPlayerActivity) host.front();
        assertEquals("20240602120000.asf", player.getIntent().getStringExtra("rmt_file"));
        int[] state = ShadowNvcP2PComm.getPlayState(DOOR);
        assertEquals(1, state[0]);
        assertTrue("position " + state[3], state[3] > 0);
        assertEquals("20240602120000.asf", ((TextView) player.findViewById(R.id.lbPlayFile)).getText().toString());
    }

    @Test
    public void classicDownloadsACameraRecordingWithProgressIntoTheDownloadedList() {
        CamRecordView screen = openClassicRecords();
        showSource(screen, 1);
        pickCamera("Door");
        // Menu item 1 of the long press downloads. The downloading list (3) shows the half-way
        // size and a bar and empties once the download completes; the downloaded list (2) then
        // holds the file under the camera name.
        longPress(list(screen), 0);
        menuItem(1);
        assertEquals("20240601080000.asf " + app.getString(R.string.str_Downloading), ShadowToast.getTextOfLatestToast());
        host.run(Duration.ofSeconds(1));

        showSource(screen, 3);
        View row = list(screen).getChildAt(0);
        assertEquals("1200.00KB / 2400.00KB", text(row, R.id.lbRecFile));
        assertEquals(View.VISIBLE, row.findViewById(R.id.prgDownload).getVisibility());

        host.run(Duration.ofSeconds(6));
        assertEquals(0, list(screen).getChildCount());
        showSource(screen, 2);
        row = list(screen).getChildAt(0);
        assertEquals("Door", text(row, R.id.lbMoveDetLevel));
        assertTrue(text(row, R.id.lbRecFile), text(row, R.id.lbRecFile).startsWith("20240601080000.asf, "));
        tapRow(list(screen), 0);
        assertEquals(1, ShadowNvcP2PComm.getPlayState(null)[0]);
    }

    @Test
    public void classicCancelsADownload() {
        CamRecordView screen = openClassicRecords();
        showSource(screen, 1);
        pickCamera("Door");
        longPress(list(screen), 0);
        menuItem(1);
        // The download file exists as soon as the download starts.
        String path = new SDCardTool(app).getRecordFilePath(DOOR, "20240601080000.asf");
        assertTrue(new File(path).exists());

        showSource(screen, 3);
        host.run(Duration.ofMillis(1500));
        // A long press on a downloading row offers one item, cancel; after it the list empties,
        // and six seconds later the file, its record and the camera's download task are all gone.
        longPress(list(screen), 0);
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        menuItem(0);
        assertEquals(0, list(screen).getChildCount());

        host.run(Duration.ofSeconds(6));
        assertTrue(!new File(path).exists());
        Cursor c = store.queryMediaRecords(2, 0);
        assertEquals(0, c.getCount());
        c.close();
        assertEquals(null, CamManager.getInstance().findCamByUid(DOOR).findDownloadTask("20240601080000.asf"));
    }

    @Test
    public void classicDeletesOpensAndSharesRecordings() throws Exception {
        String rec = localRecording(door, 60000);
        CamRecordView screen = openClassicRecords();
        // Local menu items: 2 shares through a chooser, 1 opens the file with ACTION_VIEW, and 0
        // deletes the row and the file.
        longPress(list(screen), 0);
        menuItem(2);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        longPress(list(screen), 0);
        menuItem(1);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().endsWith(new File(rec).getName()));

        longPress(list(screen), 0);
        menuItem(0);
        assertEquals(0, list(screen).getChildCount());
        assertTrue(!new File(rec).exists());

        // On the camera list, item 0 deletes the second SD file on the camera, leaving only the
        // first.
        showSource(screen, 1);
        pickCamera("Door");
        longPress(list(screen), 1);
        menuItem(0);
        host.run(Duration.ofMillis(100));
        assertEquals(Collections.singletonList("20240601080000.asf"), ShadowNvcP2PComm.getSdFiles(DOOR));
        assertEquals(1, list(screen).getChildCount());
    }

    @Test
    public void hdProDownloadPageFollowsADownloadAfterHome() {
        CamRecordView_HDPro screen = openHdProRecords();
        FragmentRecordingsCamera page = cameraPage(screen, "Door");
        click(rowTitled(page, "20240601080000.asf").findViewById(R.id.imgMore));
        menuItem(1);
        click(screen.findViewById(R.id.btnDownload));
        // Pauses, stops, restarts, starts and resumes MainActivity, as pressing Home and coming
        // back would, while the download page is open; six seconds later the row must show the
        // download as finished.
        Instrumentation system = ShadowInstrumentation.getInstrumentation();   // Home, and back
        MainActivity main = MainActivity.getInstance();
        system.callActivityOnPause(main);
        system.callActivityOnStop(main);
        system.callActivityOnRestart(main);
        system.callActivityOnStart(main);
        system.callActivityOnResume(main);
        host.run(Duration.ofSeconds(6));
        View row = items(fragment(screen, FragmentRecordingsDownload.class)).get(0);
        assertEquals(View.GONE, row.findViewById(R.id.prgBar).getVisibility());
    }

    @Test
    public void hdProSharesOnlyFinishedDownloads() {
        CamRecordView_HDPro screen = openHdProRecords();
        FragmentRecordingsCamera page = cameraPage(screen, "Door");
        // The first download finishes before the second starts; each row's menu has three items
        // when finished (bar gone) and two while still downloading, so sharing is offered only for
        // finished files.
        click(rowTitled(page, "20240601080000.asf").findViewById(R.id.imgMore));
        menuItem(1);
        host.run(Duration.ofSeconds(6));
        click(rowTitled(page, "20240602120000.asf").findViewById(R.id.imgMore));
        menuItem(1);
        click(screen.findViewById(R.id.btnDownload));
        for (View row : items(fragment(screen, FragmentRecordingsDownload.class))) {
            click(row.findViewById(R.id.imgMore));
            assertEquals(row.findViewById(R.id.prgBar).getVisibility() == View.GONE ? 3 : 2,
                    ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        }
    }
}
