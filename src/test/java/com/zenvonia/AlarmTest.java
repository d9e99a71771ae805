/*
 * Covers the alarm path end to end under Robolectric. ShadowNvcP2PComm raises an alarm for a
 * stored camera, and the tests check the record and image files kept through DBCamStore and
 * SDCardTool, the notification titled with the camera's name, and the rows of the alarms tab in
 * MainActivity. Each test stores two cameras and launches through AppHost, running it long enough
 * for the cameras to connect before raising alarms. Further tests cover the push token, push
 * messages handled by ESNFirebaseMessagingService, doorbell snapshots, and starting the service on
 * boot.
 */
package com.zenvonia;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.CamAlarmView;
import com.zenvonia.BaseESNApp.MainActivity;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.GCM.ESNFirebaseMessagingService;
import com.zenvonia.p2pComm.GCM.ESNMsgJobService;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.ShadowNvcP2PComm;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * These are the two stored cameras, named Door and Yard. Those names are what notifications
     * and list rows show.
     */
    static final String DOOR = "BV000102BBBBBB";
    static final String YARD = "ZGCS_000101_AAA";
    /**
     * Alarm type codes passed to ShadowNvcP2PComm.raiseAlarm.
     */
    static final int MOTION = 1, PIR = 6, DOORBELL = 4;

    AppHost host;
    Application app;
    DBCamStore store;

    @Before
    public void setUp() {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        // The tests read alarm and media records through this store.
        store = DBCamStore.getInstance(app);
        host.storeCamera("Door", DOOR, "246810");
        host.storeCamera("Yard", YARD, "admin");
    }

    MainActivity launch() {
        MainActivity main = (MainActivity) host.launch();
        // Five seconds of host time let both stored cameras come online.
        host.run(Duration.ofSeconds(5));
        return main;
    }

    void alarm(String uid, int type) {
        ShadowNvcP2PComm.raiseAlarm(uid, type);
        // One second of host time lets the app store, notify and list the alarm before the test
        // reads the results.
        host.run(Duration.ofSeconds(1));
    }

    List<BeanAlamRec> storedAlarms() {
        List<BeanAlamRec> recs = new ArrayList<>();
        // Reads every row the cursor yields into a bean, then closes the cursor.
        Cursor cursor = store.queryAlarmRecords(-1, 0);
        while (cursor.moveToNext())
            recs.add(BeanAlamRec.ReadAlarmRecFromDB(cursor));
        cursor.close();
        return recs;
    }

    File alarmImage(BeanAlamRec rec, int index) {
        // An alarm's images are addressed by camera UID, alarm id, alarm time and image index.
        // Index 0 is the first picture and index 1 the second.
        return new File(new SDCardTool(app).getAlarmImagePath(rec.getUID(), rec.getAlmID(), rec.getAlmTime(), index));
    }

    List<Notification> notifications(String title) {
        List<Notification> found = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing title into "null", so a notification without a title
            // simply doesn't match instead of throwing.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                found.add(n);
        }
        return found;
    }

    String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Opens the alarms tab with a click on its tab button; returns the list. */
    ListView alarmsTab(MainActivity main) {
        main.findViewById(R.id.tabAlarms).performClick();
        host.run(Duration.ofMillis(500));
        // The list is reached through CamAlarmView's static instance rather than through the tab's
        // own views.
        return CamAlarmView.getInstance().findViewById(R.id.lstFun);
    }

    String rowText(ListView list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.lbAlmMsg)).getText().toString();
    }

    @Test
    public void cameraAlarmIsStoredWithItsImageNotifiedAndListed() {
        MainActivity main = launch();
        alarm(DOOR, MOTION);

        List<BeanAlamRec> recs = storedAlarms();
        assertEquals(1, recs.size());
        BeanAlamRec rec = recs.get(0);
        String motion = app.getString(R.string.str_AlmMoveDet);
        assertEquals(DOOR, rec.getUID());
        assertEquals(motion, rec.getAlmMsg());
        // A new record stays unread until tapped, and its first image file has content.
        assertTrue(rec.isNewRecord());
        assertTrue(alarmImage(rec, 0).length() > 0);

        List<Notification> shown = notifications("Door");
        assertEquals(1, shown.size());
        assertEquals(motion, text(shown.get(0)));

        ListView list = alarmsTab(main);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Door, " + motion, rowText(list, 0));
        // The row shows the unread mark and one image button. The second button is hidden because
        // only one picture was received.
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgNotRead).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgAlmRec1).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.imgAlmRec2).getVisibility());
    }

    @Test
    public void theAlarmsTabShowsTheMessageSyncOfACameraJustOnline() {
        // Only one second of host time passes here, unlike in launch, so a camera is still syncing
        // messages when the tab opens and the progress dialog is up. Two more seconds close it.
        MainActivity main = (MainActivity) host.launch();
        host.run(Duration.ofSeconds(1));
        alarmsTab(main);

        Dialog sync = ShadowDialog.getLatestDialog();
        assertTrue(sync instanceof ProgressDialog);
        assertTrue(sync.isShowing());
        host.run(Duration.ofSeconds(2));
        assertFalse(sync.isShowing());
    }

    @Test
    public void aTapOnTheAlarmNotificationOpensTheAlarmsTab() throws Exception {
        MainActivity main = launch();
        alarm(DOOR, MOTION);
        Notification n = notifications("Door").get(0);

        // contentIntent is a PendingIntent, and send fires it as a tap would.
        n.contentIntent.send();
        host.run(Duration.ofSeconds(1));

        assertTrue(host.front() instanceof MainActivity);
        CamAlarmView alarms = CamAlarmView.getInstance();
        assertNotNull(alarms);
        // the alarms screen fills the tab content, and its tab is marked
        assertSame(alarms.getWindow().getDecorView(),
                ((ViewGroup) main.findViewById(R.id.layTabContent)).getChildAt(0));
        assertEquals(app.getResources().getColor(R.color.clr_tabtxt_a),
                ((TextView) main.findViewById(R.id.tabAlarms)).getCurrentTextColor());
        // Opening the tab this way also clears the camera's notification.
        assertTrue(notifications("Door").isEmpty());
    }

    @Test
    public void theAlarmsCanBeFilteredByCamera() {
        MainActivity main = launch();
        alarm(DOOR, MOTION);
        alarm(YARD, PIR);
        ListView list = alarmsTab(main);
        assertEquals(2, list.getCount());

        CamAlarmView.getInstance().findViewById(R.id.btnReSeh).performClick();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int yardRow = -1;
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            CamDevice cam = (CamDevice) picker.getAdapter().getItem(i);
            // Items that are not cameras come back null and are skipped. Yard's row is found by
            // UID, so the test does not depend on the picker's order.
            if (cam != null && cam.getUid().equals(YARD))
                yardRow = i;
        }
        picker.clickOnItem(yardRow);
        host.run(Duration.ofMillis(500));

        assertEquals(1, list.getCount());
        assertEquals("Yard, " + app.getString(R.string.str_AlmPIR), rowText(list, 0));
        assertEquals("Yard", ((TextView) CamAlarmView.getInstance().findViewById(R.id.lbSehCamera)).getText().toString());
    }

    @Test
    public void aTapOnAnAlarmImageOpensItInTheViewer() {
        MainActivity main = launch();
        alarm(DOOR, MOTION);
        ListView list = alarmsTab(main);
        ShadowApplication shadowApp = shadowOf(app);
        while (shadowApp.getNextStartedActivity() != null) ;

        // The loop above drains activities started earlier, so the next started activity is the
        // viewer opened by this click.
        list.getChildAt(0).findViewById(R.id.imgAlmRec1).performClick();

        Intent view = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("content", view.getData().getScheme());
        // The image is shared as a content URI with read permission granted, not as a file path.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the content URI serves the alarm's image file
        BeanAlamRec rec = storedAlarms().get(0);
        assertEquals(SDCardTool.getFileUri(app, alarmImage(rec, 0)), view.getData());
    }

    @Test
    public void aTapOnARowMarksTheAlarmRead() {
        MainActivity main = launch();
        alarm(DOOR, MOTION);
        ListView list = alarmsTab(main);
        View row = list.getChildAt(0);

        // An item click outside selection mode marks the record read, both in the row and in the
        // database.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        host.run(Duration.ofMillis(500));

        assertEquals(View.GONE, row.findViewById(R.id.imgNotRead).getVisibility());
        assertFalse(storedAlarms().get(0).isNewRecord());
    }

    @Test
    public void severalAlarmsAreSelectedAndDeleted() {
        MainActivity main = launch();
        alarm(DOOR, MOTION);
        alarm(YARD, PIR);
        alarm(DOOR, PIR);
        List<BeanAlamRec> before = storedAlarms();
        ListView list = alarmsTab(main);
        assertEquals(3, list.getCount());

        // A long click starts selection and shows the delete bar as a PopupWindow. Item clicks
        // then toggle rows instead of opening them.
        list.getChildAt(0).performLongClick();
        PopupWindow bar = shadowOf(app).getLatestPopupWindow();
        assertTrue(bar.isShowing());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        bar.getContentView().findViewById(R.id.btnDel).performClick();
        host.run(Duration.ofMillis(500));

        // the list is newest first: rows 0 and 2 are the last and the first alarm
        List<BeanAlamRec> after = storedAlarms();
        assertEquals(1, after.size());
        assertEquals(before.get(1).getAlmID(), after.get(0).getAlmID());
        // Deleting a record also removes its image file, while the record left untouched keeps its
        // image.
        assertFalse(alarmImage(before.get(0), 0).exists());
        assertFalse(alarmImage(before.get(2), 0).exists());
        assertTrue(alarmImage(before.get(1), 0).exists());
        assertEquals(1, list.getCount());
        assertEquals("Yard, " + app.getString(R.string.str_AlmPIR), rowText(list, 0));
        assertFalse(bar.isShowing());
    }

    @Test
    public void anAlarmIsNotifiedOnceAndOnlyForACameraWithPush() {
        MainActivity main = launch();
        CamDevice yard = CamManager.getInstance().findCamByUid(YARD);
        // Push is turned off on Yard's bean, so Yard's alarm is stored but not notified.
        yard.getCamBean().SetDevicePushEnabled(false);

        // the camera sends a second picture of the same alarm (same time and type)
        ShadowNvcP2PComm.raiseAlarm(DOOR, MOTION);
        // The second raise has the same time and type, so it is added as image 1 of the same
        // record and not notified again.
        ShadowNvcP2PComm.raiseAlarm(DOOR, MOTION);
        host.run(Duration.ofSeconds(1));
        alarm(YARD, PIR);

        List<BeanAlamRec> recs = storedAlarms();
        assertEquals(2, recs.size());
        // Yard's alarm came later, so Door's record is at index 1, the same place it has in the
        // newest-first list below.
        BeanAlamRec door = recs.get(1);
        assertTrue(alarmImage(door, 0).exists());
        assertTrue(alarmImage(door, 1).exists());
        assertEquals(1, notifications("Door").size());
        assertTrue(notifications("Yard").isEmpty());
        ListView list = alarmsTab(main);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.imgAlmRec2).getVisibility());
    }

    @Test
    public void deletingSomeImagesOfAnAlarmKeepsItUntilNoneIsLeft() {
        MainActivity main = launch();
        ShadowNvcP2PComm.raiseAlarm(DOOR, MOTION);
        ShadowNvcP2PComm.raiseAlarm(DOOR, MOTION);
        host.run(Duration.ofSeconds(1));
        BeanAlamRec rec = storedAlarms().get(0);
        ListView list = alarmsTab(main);

        list.getChildAt(0).performLongClick();
        PopupWindow bar = shadowOf(app).getLatestPopupWindow();
        // In selection mode, a click on an image button selects only that image. Delete removes
        // its file and hides its button, and the record goes only when its last image does.
        list.getChildAt(0).findViewById(R.id.imgAlmRec1).performClick();
        bar.getContentView().findViewById(R.id.btnDel).performClick();
        host.run(Duration.ofMillis(500));

        assertFalse(alarmImage(rec, 0).exists());
        assertTrue(alarmImage(rec, 1).exists());
        assertEquals(1, storedAlarms().size());
        View row = list.getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.imgAlmRec1).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgAlmRec2).getVisibility());

        row.performLongClick();
        bar = shadowOf(app).getLatestPopupWindow();
        row.findViewById(R.id.imgAlmRec2).performClick();
        bar.getContentView().findViewById(R.id.btnDel).performClick();
        host.run(Duration.ofMillis(500));

        assertFalse(alarmImage(rec, 1).exists());
        assertTrue(storedAlarms().isEmpty());
        assertEquals(0, list.getCount());
    }

    @Test
    public void aDoorbellPressSavesASnapshotAndNotifies() {
        launch();
        alarm(DOOR, DOORBELL);

        // The snapshot folder is the parent of Door's snapshot path, and it must hold exactly one
        // file of more than 128 bytes.
        File[] snapshots = new File(new SDCardTool(app).getSnapshotPath(DOOR)).getParentFile().listFiles();
        assertEquals(1, snapshots.length);
        assertTrue(snapshots[0].length() > 128);
        Cursor media = store.queryMediaRecords(-1, 0);
        assertEquals(1, media.getCount());
        media.close();
        String press = "Door - " + app.getString(R.string.str_doorbell_button_click);
        boolean notified = false;
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            notified |= press.equals(text(n));
        assertTrue(notified);
        // A doorbell press adds a media record and a notification, but no alarm record.
        assertTrue(storedAlarms().isEmpty());
    }

    @Test
    public void thePushTokenIsHandedToTheNativeSide() {
        launch();

        // The test needs a token of at least 124 characters; otherwise substring throws.
        String token = FirebaseInstanceId.getInstance().getToken();
        Object[] push = ShadowNvcP2PComm.getPushInfor();
        assertNotNull(push);
        // the first 124 chars go as a string, the rest as zero-terminated bytes
        assertEquals(token.substring(0, 124), push[1]);
        // For example, a 150-character token sends 124 characters as the string, then 26
        // characters plus the zero, 27 bytes, in default-charset bytes.
        assertArrayEquals((token.substring(124) + "\0").getBytes(), (byte[]) push[2]);
    }

    ESNFirebaseMessagingService messagingService() {
        // Creates the service through Robolectric's lifecycle, so onMessageReceived runs on a
        // created instance.
        return Robolectric.buildService(ESNFirebaseMessagingService.class).create().get();
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensTheApp() throws Exception {
        Bundle push = new Bundle();
        push.putString("from", "1234567890");
        // "gcm.n.body" carries a notification body. The service shows it under the app name and
        // starts no job.
        push.putString("gcm.n.body", "Motion at the door");
        messagingService().onMessageReceived(new RemoteMessage(push));

        List<Notification> shown = notifications(app.getString(R.string.app_name));
        assertEquals(1, shown.size());
        assertEquals("Motion at the door", text(shown.get(0)));
        assertNull(shadowOf(app).getNextStartedService());

        shown.get(0).contentIntent.send();
        // Tapping the notification opens MainActivity once the launch has had five seconds.
        host.run(Duration.ofSeconds(5));
        assertTrue(host.front() instanceof MainActivity);
    }

    @Test
    public void aDataPushSchedulesTheJobService() {
        Bundle push = new Bundle();
        push.putString("from", "1234567890");
        // A data-only message with no body starts ESNMsgJobService and shows no notification.
        push.putString("event", "alarm");
        messagingService().onMessageReceived(new RemoteMessage(push));

        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(ESNMsgJobService.class.getName(), job.getComponent().getClassName());
        assertTrue(notifications(app.getString(R.string.app_name)).isEmpty());
    }

    @Test
    public void theServiceStartsOnBoot() {
        // The boot broadcast starts P2PCommSev, and five seconds let the stored cameras come
        // online.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.run(Duration.ofSeconds(5));

        assertTrue(P2PCommSev.getInstance().isStarted());
        assertTrue(CamManager.getInstance().findCamByUid(DOOR).isOnline());
    }
}
