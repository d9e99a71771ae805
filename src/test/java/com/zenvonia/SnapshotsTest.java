/*
 * Exercises two snapshot browsers: the classic gallery screen and the HD Pro grid with its
 * full-screen viewer. Both run against three JPEGs that setUp writes with media records in
 * DBCamStore. Tests reach each screen through MainActivity's snapshots tab. They then tap,
 * long-press through touch and pick from dialogs, checking picture widths, labels, file existence
 * and record counts. Widths identify the pictures: 320 and 640 are Door's and 480 is Yard's.
 * Records are written oldest first, and the screens are expected to list them newest first.
 */
package com.zenvonia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.AppCustomize;
import com.zenvonia.BaseESNApp.CamSnapshotView;
import com.zenvonia.BaseESNApp.CamSnapshotViewItem_HDPro;
import com.zenvonia.BaseESNApp.CamSnapshotView_HDPro;
import com.zenvonia.BaseESNApp.MainActivity;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnapshotsTest {
    Application app;
    AppHost host;
    DBCamStore store;
    /**
     * Door and Yard are stored under differently shaped UIDs; the tests tell them apart by name.
     */
    BeanCam door;
    BeanCam yard;
    /** The snapshots the test wrote, oldest first: door 320x180, door 640x360, yard 480x270. */
    List<BeanMediaRec> shots = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted before any snapshot file is written. The three snapshots
        // go in time order, so shots index 0 is the oldest and 2 the newest.
        // RecordingsTest.clearFileProviderCache runs last.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        store = DBCamStore.getInstance(app);
        door = host.storeCamera("Door", "ZGCS_000101_AAA", "admin");
        yard = host.storeCamera("Yard", "BV000102BBBBBB", "246810");
        snapshot(door, 320, 180, Color.RED);
        snapshot(door, 640, 360, Color.GREEN);
        snapshot(yard, 480, 270, Color.BLUE);
        RecordingsTest.clearFileProviderCache();
    }

    /** A snapshot as the live screen keeps one: a JPEG where SDCardTool puts it, and its media record. */
    void snapshot(BeanCam cam, int width, int height, int color) throws Exception {
        // A second passes before each snapshot, so the three paths differ and their media times
        // follow the order written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // snapshots are named by the time
        String path = new SDCardTool(app).getSnapshotPath(cam.getUID());
        // A solid color fill. Only the JPEG's width and height matter to the assertions.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        BeanMediaRec rec = new BeanMediaRec();
        rec.SetupNewImageSnapshotJPG(path, cam);
        // insertMediaRec's returned id, narrowed to int, becomes the record's MDID. The
        // dropped-record test later compares it against the table's mdid column.
        rec.setMDID((int) store.insertMediaRec(rec));
        shots.add(rec);
    }

    int snapshotRecords() {
        // The tests read this count as covering all written snapshots: 3 at the start and 2 after
        // one is deleted.
        Cursor c = store.queryMediaRecords(0, 0);
        int n = c.getCount();
        c.close();
        return n;
    }

    void click(View view) {
        // Fails the test when the view has no click listener, then lets 100 ms of posted work run.
        assertTrue(view.performClick());
        host.run(Duration.ofMillis(100));
    }

    /** A tap, or with hold set a long press, of the user at this point of a view. */
    void touch(View view, float x, float y, boolean hold) {
        // Down and up share the down time t. Holding 1000 ms before the up makes a long press,
        // while 50 ms makes a tap. The 500 ms after the up lets a menu or viewer appear. x and y
        // are relative to the view.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        host.run(Duration.ofMillis(hold ? 1000 : 50));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.run(Duration.ofMillis(500));
    }

    void pickCamera(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            CamDevice item = (CamDevice) adapter.getItem(i);
            // A null name matches the row whose item is null, which the tests treat as the
            // all-cameras row; otherwise the camera name must match. A name with no row fails the
            // test.
            if (name == null ? item == null : item != null && name.equals(item.getName())) {
                shadowOf(dialog).clickOnItem(i);
                host.run(Duration.ofMillis(500));
                return;
            }
        }
        throw new AssertionError("no camera " + name + " to pick");
    }

    void menuItem(int which) {
        // Clicks a row of the latest dialog, the long-press menu. In the classic menu the tests
        // use 0 for delete, 1 for open and 2 for share; in the HD Pro viewer 0 is share.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    CamSnapshotView openClassicSnapshots() {
        // AppCustomize.getInstance runs before appType is set to ESNAPP_FRCAM, and both come
        // before launch, so the snapshots tab opens the classic CamSnapshotView.
        AppCustomize.getInstance(app);
        AppCustomize.appType = AppCustomize.CamType.ESNAPP_FRCAM;
        host.launch();
        host.run(Duration.ofSeconds(5));
        click(MainActivity.getInstance().findViewById(R.id.tabSnapshots));
        return CamSnapshotView.getInstance();
    }

    static int shownWidth(Gallery gallery) {
        // The intrinsic width of the selected picture tells which snapshot the gallery shows.
        return ((ImageView) gallery.getSelectedView()).getDrawable().getIntrinsicWidth();
    }

    CamSnapshotView_HDPro openHdProSnapshots() {
        host.launch();
        host.run(Duration.ofSeconds(5));
        click(MainActivity.getInstance().findViewById(R.id.tabSnapshots));
        // The HD Pro screen is hosted by MainActivity's local activity manager. It is fetched
        // there under the id CamSnapshotView_HDPro rather than through host.front.
        return (CamSnapshotView_HDPro) MainActivity.getInstance().getLocalActivityManager().getActivity("CamSnapshotView_HDPro");
    }

    /** The item rows of the grid (headers and footers left out). */
    static List<View> items(CamSnapshotView_HDPro screen) {
        // Rows holding an imgShow view count as items, and anything else counts as a header or
        // footer. Only children currently laid out are seen.
        RecyclerView grid = screen.findViewById(R.id.vwRecycler);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).findViewById(R.id.imgShow) != null)
                rows.add(grid.getChildAt(i));
        return rows;
    }

    static String firstHeader(CamSnapshotView_HDPro screen) {
        // Takes the grid's first child to be a header with a title view.
        RecyclerView grid = screen.findViewById(R.id.vwRecycler);
        return text(grid.getChildAt(0), R.id.title);
    }

    @Test
    public void classicBrowsesThumbnailsAndFullSizePictures() {
        CamSnapshotView screen = openClassicSnapshots();
        Gallery strip = screen.findViewById(R.id.gyList);
        Gallery full = screen.findViewById(R.id.gyShow);
        // Both galleries list all three snapshots and start on the newest, Yard's at 480 wide. The
        // label joins the camera name and the media time.
        assertEquals(3, strip.getCount());
        assertEquals(3, full.getCount());
        assertEquals(480, shownWidth(full));   // newest first
        assertEquals("Yard - " + shots.get(2).getMediaTime(), text(screen.getWindow().getDecorView(), R.id.lbImgDetail));

        strip.setSelection(1);   // the user picks the second thumbnail (a tap scrolls the strip: it hangs Robolectric)
        host.run(Duration.ofMillis(100));
        // Selecting in the strip moves the full-size gallery to the same position and updates the
        // label to Door's middle snapshot.
        assertEquals(1, strip.getSelectedItemPosition());
        assertEquals(1, full.getSelectedItemPosition());
        assertEquals(640, shownWidth(full));
        assertEquals("Door - " + shots.get(1).getMediaTime(), text(screen.getWindow().getDecorView(), R.id.lbImgDetail));

        full.setSelection(2);   // a swipe on the full-size picture
        host.run(Duration.ofMillis(100));
        // The reverse also holds: the strip follows the full-size gallery to the oldest picture,
        // 320 wide.
        assertEquals(2, strip.getSelectedItemPosition());
        assertEquals(320, shownWidth(full));
    }

    @Test
    public void classicFiltersSnapshotsByCamera() {
        CamSnapshotView screen = openClassicSnapshots();
        Gallery strip = screen.findViewById(R.id.gyList);
        // Choosing Door narrows both galleries to its two snapshots and shows its name. The null
        // row then restores all three with the all-cameras label.
        click(screen.findViewById(R.id.btnReSeh));
        pickCamera("Door");
        assertEquals("Door", text(screen.getWindow().getDecorView(), R.id.lbSehCamera));
        assertEquals(2, strip.getCount());
        assertEquals(2, ((Gallery) screen.findViewById(R.id.gyShow)).getCount());

        click(screen.findViewById(R.id.btnReSeh));
        pickCamera(null);
        assertEquals(app.getString(R.string.str_AllCam), text(screen.getWindow().getDecorView(), R.id.lbSehCamera));
        assertEquals(3, strip.getCount());
    }

    @Test
    public void classicDeletesOpensAndSharesASnapshot() {
        CamSnapshotView screen = openClassicSnapshots();
        Gallery full = screen.findViewById(R.id.gyShow);
        File newest = new File(shots.get(2).getMediaPath());

        // A fresh long press at the gallery's centre comes before each menu choice.
        touch(full, full.getWidth() / 2f, full.getHeight() / 2f, true);
        menuItem(2);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        touch(full, full.getWidth() / 2f, full.getHeight() / 2f, true);
        menuItem(1);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertTrue(view.getData().toString().endsWith(newest.getName()));

        touch(full, full.getWidth() / 2f, full.getHeight() / 2f, true);
        // Delete removes the newest file and its record, leaving two, and the gallery then shows
        // Door's 640 picture.
        menuItem(0);
        host.run(Duration.ofMillis(100));
        assertFalse(newest.exists());
        assertEquals(2, snapshotRecords());
        assertEquals(2, full.getCount());
        assertEquals(640, shownWidth(full));
    }

    @Test
    public void hdProGroupsSnapshotsInAGridAndFiltersByCamera() {
        CamSnapshotView_HDPro screen = openHdProSnapshots();
        // A header is the this-week title, a tab, then the camera filter in brackets. The test
        // expects all three snapshots under one this-week header.
        String thisWeek = app.getString(R.string.str_Title_ThisWeek) + "\t[";
        assertEquals(thisWeek + app.getString(R.string.str_Title_AllCam) + "]", firstHeader(screen));
        List<View> rows = items(screen);
        assertEquals(3, rows.size());
        // The first item is the newest, Yard's, titled with its media time and showing 480 wide.
        assertEquals(shots.get(2).getMediaTime(), text(rows.get(0), R.id.title));
        assertEquals(480, ((ImageView) rows.get(0).findViewById(R.id.imgShow)).getDrawable().getIntrinsicWidth());

        click(screen.findViewById(R.id.btnReSeh));
        pickCamera("Door");
        assertEquals(thisWeek + "Door]", firstHeader(screen));
        assertEquals(2, items(screen).size());
        assertEquals(shots.get(1).getMediaTime(), text(items(screen).get(0), R.id.title));

        click(screen.findViewById(R.id.btnReSeh));
        pickCamera(null);
        assertEquals(thisWeek + app.getString(R.string.str_Title_AllCam) + "]", firstHeader(screen));
        assertEquals(3, items(screen).size());
    }

    @Test
    public void hdProDeletesSeveralSnapshotsAtOnce() {
        CamSnapshotView_HDPro screen = openHdProSnapshots();
        // Edit mode shows the delete button, and taps then mark rows instead of opening the
        // viewer.
        click(screen.findViewById(R.id.btnEdit));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnDel).getVisibility());
        click(items(screen).get(0).findViewById(R.id.imgShow));   // yard, newest
        click(items(screen).get(2).findViewById(R.id.imgShow));   // door, oldest
        assertTrue(host.front() instanceof MainActivity);         // in edit mode a tap selects
        // Deleting removes the two marked files and records, leaves Door's 640 snapshot, and ends
        // edit mode so the button hides again.
        click(screen.findViewById(R.id.btnDel));

        assertEquals(View.GONE, screen.findViewById(R.id.btnDel).getVisibility());
        assertFalse(new File(shots.get(2).getMediaPath()).exists());
        assertFalse(new File(shots.get(0).getMediaPath()).exists());
        assertTrue(new File(shots.get(1).getMediaPath()).exists());
        assertEquals(1, snapshotRecords());
        assertEquals(1, items(screen).size());
    }

    @Test
    public void hdProOpensASnapshotFullScreenSwipesDeletesAndShares() {
        CamSnapshotView_HDPro screen = openHdProSnapshots();
        // Tapping the middle item, Door's 640 snapshot, opens the viewer on all three pictures at
        // position 1, titled with the snapshot string.
        click(items(screen).get(1).findViewById(R.id.imgShow));
        host.run(Duration.ofMillis(500));
        CamSnapshotViewItem_HDPro viewer = (CamSnapshotViewItem_HDPro) host.front();
        View root = viewer.getWindow().getDecorView();
        Gallery pictures = viewer.findViewById(R.id.gyShow);
        assertEquals(app.getString(R.string.str_Snapshot), text(root, R.id.lbSehCamera));
        assertEquals(3, pictures.getCount());
        assertEquals(1, pictures.getSelectedItemPosition());
        assertEquals(shots.get(1).getMediaTime(), text(root, R.id.lbImgDetail));
        assertEquals(640, ((ImageView) pictures.getSelectedView()).getDrawable().getIntrinsicWidth());

        pictures.setSelection(2);   // a swipe to the next picture
        host.run(Duration.ofMillis(100));
        assertEquals(shots.get(0).getMediaTime(), text(root, R.id.lbImgDetail));

        // A long press, then row 0, shares the shown picture as a JPEG through a chooser.
        touch(pictures, pictures.getWidth() / 2f, pictures.getHeight() / 2f, true);
        menuItem(0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/jpeg", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        click(viewer.findViewById(R.id.btnReSeh));   // delete the one shown
        // Deleting the picture at the last position moves the label to the previous one, index 1,
        // and the viewer stays open while pictures remain.
        assertFalse(new File(shots.get(0).getMediaPath()).exists());
        assertEquals(2, snapshotRecords());
        assertEquals(2, pictures.getCount());
        assertEquals(shots.get(1).getMediaTime(), text(root, R.id.lbImgDetail));
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void classicDropsTheRecordOfASnapshotWhosePictureIsGone() {
        // Door's 640 file is deleted before the screen opens. Opening the classic screen is
        // expected to drop that record, checked by its mdid, so the Door filter finds only one
        // snapshot.
        assertTrue(new File(shots.get(1).getMediaPath()).delete());
        CamSnapshotView screen = openClassicSnapshots();
        assertEquals(2, snapshotRecords());
        Cursor c = store.queryMediaRecords(0, 0);
        while (c.moveToNext())
            assertTrue(c.getInt(c.getColumnIndex("mdid")) != shots.get(1).getMDID());
        c.close();

        click(screen.findViewById(R.id.btnReSeh));
        pickCamera("Door");
        assertEquals(1, ((Gallery) screen.findViewById(R.id.gyList)).getCount());
    }

    @Test
    public void hdProViewerClosesWhenItsLastPictureIsDeleted() {
        CamSnapshotView_HDPro screen = openHdProSnapshots();
        // Filtering to Yard gives the viewer a single picture. Deleting it finishes the viewer,
        // removes the file and leaves two records.
        click(screen.findViewById(R.id.btnReSeh));
        pickCamera("Yard");
        click(items(screen).get(0).findViewById(R.id.imgShow));
        host.run(Duration.ofMillis(500));
        CamSnapshotViewItem_HDPro viewer = (CamSnapshotViewItem_HDPro) host.front();
        assertEquals(1, ((Gallery) viewer.findViewById(R.id.gyShow)).getCount());

        click(viewer.findViewById(R.id.btnReSeh));
        assertTrue(viewer.isFinishing());
        assertFalse(new File(shots.get(2).getMediaPath()).exists());
        assertEquals(2, snapshotRecords());
    }
}
