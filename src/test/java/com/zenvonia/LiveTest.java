/*
 * Drives the camera live screen under Robolectric as a user would, with ShadowNvcP2PComm in place
 * of the P2P layer; the assertions read back the state that class keeps. Before each test,
 * openLive writes a camera settings file holding one cloud alarm clip and points the "p2p.cameras"
 * property at it. It then resets the shadow, stores one camera, launches the app and taps that
 * camera so the live view is in front; clearSetting removes the property afterwards. The tests
 * tap, swipe, pinch and drag with helpers that build MotionEvents. Between steps, host.run lets
 * the app's clock move so that posted work and delayed replies arrive before the next check.
 */
package com.zenvonia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.BaseESNApp.CamLiveActivity;
import com.zenvonia.p2pComm.P2PDevMediaType;
import com.zenvonia.p2pComm.ShadowNvcP2PComm;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.CustomCalendarView.CalendarDay;
import com.zenvonia.p2pComm.tools.CustomCalendarView.CalendarView;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * UID of the one camera each test stores; the shadow is asked about this UID for its stream,
     * config, PTZ, talk and cloud play state.
     */
    static final String UID = "BV000102BBBBBB";
    /**
     * Holds the rewritten settings file and deletes it after each test, which is why clearSetting
     * must drop the property that points into it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    long clipStart;                                                       // epoch s of the cloud clip
    /**
     * Runs the app and moves its clock; a new one is made in every setUp after the shadow is
     * reset.
     */
    AppHost host;
    /**
     * The live screen openLive brings to the front; view lookups and permission answers all go
     * through it.
     */
    CamLiveActivity live;
    /**
     * The video surface: its frame size follows the stream the shadow sends, and taps, swipes and
     * pinches on it drive the tool bar, PTZ and zoom.
     */
    GLESMyCamView video;

    /** The user taps the online camera in the list: the live view opens on its stream. */
    @Before
    public void openLive() throws Exception {
        // The camera keeps one 500 s alarm clip in the cloud, ending 100 s ago.
        Properties setting = new Properties();
        // The path is relative, so it resolves against the working directory, which must be the
        // module root.
        try (InputStream in = new FileInputStream("src/test/resources/live/cameras.properties")) {
            setting.load(in);
        }
        // Worked: if now is 10 000 s, clipStart is 9 400 and the 500 s clip covers 9 400 to 9 900,
        // ending 100 s before now.
        clipStart = System.currentTimeMillis() / 1000 - 600;
        setting.setProperty("live.cloud", "true");
        // The value is the clip's start second, its length in seconds and its kind, separated by
        // spaces.
        setting.setProperty("live.cloudRecs", clipStart + " 500 alarm");
        File file = folder.newFile("cameras.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            setting.store(out, null);
        }
        // Set before the shadow is reset and before the app starts, so everything started after
        // this point finds the rewritten settings.
        System.setProperty("p2p.cameras", file.getPath());
        // The shadow is reached through static methods, so its streams, PTZ values and cloud play
        // would otherwise carry over from an earlier test.
        ShadowNvcP2PComm.reset();
        host = new AppHost();
        // The camera is stored before launch so it is the only row of the camera list, which the
        // click on position 0 relies on.
        host.storeCamera("Door", UID, "246810");
        host.launch();
        host.run(Duration.ofSeconds(5));
        ListView list = CamListActivity.getInstance().findViewById(R.id.lstFun);
        // performItemClick needs the row view, its position and its adapter id.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        host.run(Duration.ofSeconds(3));
        // The cast fails the setup if the tap opened any screen other than the live view.
        live = (CamLiveActivity) host.front();
        video = live.findViewById(R.id.liveImgView);
    }

    @After
    public void clearSetting() {
        // Without this, later tests in the same JVM would read a path inside a deleted temporary
        // folder.
        System.clearProperty("p2p.cameras");
    }

    @Test
    public void watchLiveVideoAndPickResolution() {
        // The stream starts at 320 by 240; choosing item 1 of the resolution spinner makes the app
        // send a 640-wide frame setting, and two seconds later the view gets 640 by 480 frames.
        assertTrue(ShadowNvcP2PComm.isStreaming(UID));
        assertEquals(320, video.frameWidth);
        assertEquals(240, video.frameHeight);
        // latestDialog looks only at dialogs of the live screen, so dialogs of other screens
        // cannot stand in for the loading dialog.
        assertFalse(latestDialog().isShowing());                          // "loading" is gone

        tap(video);                                                       // the tool bar shows
        assertEquals(View.VISIBLE, live.findViewById(R.id.frmLiveTool).getVisibility());
        Spinner resolution = live.findViewById(R.id.selLiveResolution);
        assertEquals("480p", resolution.getSelectedItem());
        resolution.setSelection(1);
        host.run(Duration.ofSeconds(2));
        assertEquals(640, ShadowNvcP2PComm.getConfig(UID, P2PDevMediaType.class).vdFrame_Width);
        assertEquals(640, video.frameWidth);
        assertEquals(480, video.frameHeight);
    }

    @Test
    public void doubleTapTurnsToLandscape() {
        // The touches are sent here instead of through tap, because tap waits 500 ms afterwards
        // and the second tap would come too late. Each tap lasts 50 ms, and the second starts 150
        // ms after the first.
        long t = SystemClock.uptimeMillis();
        touch(video, MotionEvent.ACTION_DOWN, t, t);
        touch(video, MotionEvent.ACTION_UP, t, t + 50);
        touch(video, MotionEvent.ACTION_DOWN, t + 150, t + 150);
        touch(video, MotionEvent.ACTION_UP, t + 150, t + 200);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
    }

    @Test
    public void chooseSoftwareDecoder() {
        tap(video);
        // The decoder button sits on the tool bar, which is why the video is tapped first.
        live.findViewById(R.id.imgDecode).performClick();
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.chkGPU).performClick();
        assertEquals(live.getString(R.string.strfun_gpu_off), ((TextView) dialog.findViewById(R.id.tvGPU)).getText().toString());
        dialog.findViewById(R.id.btnOK).performClick();
        // Confirming stores "S" in the system config table under "h264dec_type", read back here
        // through DBCamStore.
        assertEquals("S", DBCamStore.getInstance().findSysCfgByKey("h264dec_type").m_strValue);
        assertEquals(live.getString(R.string.str_tip_harddecode_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takeSnapshot() throws Exception {
        tap(video);
        live.findViewById(R.id.imgLiveSnapshot).performClick();
        // Snapshots go under the app's external files folder, in the camera UID's "Snapshot"
        // folder; exactly one file must be there, a JPEG as wide as the 320-pixel stream.
        File[] files = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), UID + "/Snapshot").listFiles();
        assertEquals(1, files.length);
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        assertEquals(320, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // The same path is also kept as a snapshot media record, and the toast names it after the
        // saved-label and ": ".
        List<String> paths = mediaPaths(BeanMediaRec.REC_TYPE_SNAPSHOT);
        assertEquals(1, paths.size());
        assertEquals(files[0].getPath(), paths.get(0));
        assertEquals(live.getString(R.string.strinfo_SnapshotSave) + ": " + files[0].getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordToLocalFile() {
        // Storage permissions are granted first; without them, clicking record asks for them, as
        // in refusedPermissionsStopRecordingAndTalk.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(video);
        live.findViewById(R.id.imgLiveRec).performClick();
        // After three seconds of recording, the indicator shows and one record entry exists in the
        // camera's Record folder with an .avi name.
        host.run(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, live.findViewById(R.id.rdRecing).getVisibility());
        List<String> paths = mediaPaths(BeanMediaRec.REC_TYPE_RECORD);
        assertEquals(1, paths.size());
        assertTrue(paths.get(0).startsWith(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), UID + "/Record/").getPath()));
        assertTrue(paths.get(0).endsWith(".avi"));

        // A second click on the same button stops recording; the file must then hold data.
        live.findViewById(R.id.imgLiveRec).performClick();
        host.run(Duration.ofSeconds(2));
        assertEquals(View.GONE, live.findViewById(R.id.rdRecing).getVisibility());
        assertEquals(live.getString(R.string.strinfo_RecStop), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(paths.get(0)).length() > 0);
    }

    @Test
    public void refusedPermissionsStopRecordingAndTalk() {
        // Nothing is granted here, so each click asks for permissions and the test answers with a
        // refusal; no record entry may appear, and neither the indicator nor the talk button may
        // show.
        tap(video);
        live.findViewById(R.id.imgLiveRec).performClick();
        refuseLastPermissionRequest();
        assertEquals(live.getString(R.string.txt_Perm_CreateFolder), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mediaPaths(BeanMediaRec.REC_TYPE_RECORD).size());
        assertEquals(View.GONE, live.findViewById(R.id.rdRecing).getVisibility());

        live.findViewById(R.id.imgLiveTalk).performClick();
        refuseLastPermissionRequest();
        assertEquals(live.getString(R.string.txt_Perm_talkback), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, live.findViewById(R.id.btnChat).getVisibility());
    }

    @Test
    public void irLedLampAndBrightness() {
        tap(video);
        live.findViewById(R.id.imgLed).performClick();
        host.run(Duration.ofSeconds(1));
        // The IR LED toggle sets IRLED_Opened to 1 in the media config and swaps the icon to
        // led_on.
        assertEquals(1, ShadowNvcP2PComm.getConfig(UID, P2PDevMediaType.class).IRLED_Opened);
        assertEquals(R.drawable.led_on, shadowOf(((ImageView) live.findViewById(R.id.imgLed)).getDrawable()).getCreatedFromResId());

        live.findViewById(R.id.imgLedToolCtl).performClick();
        host.run(Duration.ofSeconds(1));
        live.findViewById(R.id.imgLedCtl).performClick();                 // lamp on: no level kept, so 90
        host.run(Duration.ofSeconds(1));
        // LedPwm0 sets 0x80 while the lamp is on and keeps the level in its low seven bits: 0x80 |
        // 90 is 218. After the drag to half, the bit stays set and the bits under mask 0x7F equal
        // the bar's progress.
        assertEquals(0x80 | 90, ShadowNvcP2PComm.getConfig(UID, P2PDevMediaType.class).LedPwm0);
        assertEquals(90, ((SeekBar) live.findViewById(R.id.sekLed)).getProgress());
        drag((SeekBar) live.findViewById(R.id.sekLed), 0.5f);
        host.run(Duration.ofSeconds(1));
        P2PDevMediaType media = ShadowNvcP2PComm.getConfig(UID, P2PDevMediaType.class);
        assertTrue((media.LedPwm0 & 0x80) != 0);
        assertEquals(((SeekBar) live.findViewById(R.id.sekLed)).getProgress(), media.LedPwm0 & 0x7F);

        live.findViewById(R.id.imgLiveToolBrt).performClick();
        host.run(Duration.ofSeconds(1));
        // Brightness is dragged to 0.8 of its bar and contrast to 0.2; the asserts allow slack
        // because padding and rounding decide the exact progress.
        drag((SeekBar) live.findViewById(R.id.sekLiveBrt), 0.8f);
        live.findViewById(R.id.imgLiveToolCst).performClick();
        host.run(Duration.ofSeconds(1));
        drag((SeekBar) live.findViewById(R.id.sekLiveCst), 0.2f);
        host.run(Duration.ofSeconds(1));
        media = ShadowNvcP2PComm.getConfig(UID, P2PDevMediaType.class);
        assertTrue(media.vdFrame_Brightness > 70);
        assertTrue(media.vdFrame_Contrast < 30);
    }

    @Test
    public void listen() throws Exception {
        // The latch opens only after three writes of exactly 3200 bytes, so writes of other sizes
        // do not count.
        final CountDownLatch played = new CountDownLatch(3);
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
                // 3200 bytes are 1600 two-byte samples, which at 8 000 samples per second last 200
                // ms.
                if (audioData.length == 3200)           // 200 ms of the camera's 8 kHz PCM
                    played.countDown();
            }
        });
        tap(video);
        // Clicking the speaker turns sound on: the icon becomes voc_1, and the audio track must
        // get three such buffers within five seconds.
        live.findViewById(R.id.imgLiveSpk).performClick();
        host.run(Duration.ofSeconds(3));
        assertEquals(R.drawable.voc_1, shadowOf(((ImageView) live.findViewById(R.id.imgLiveSpk)).getDrawable()).getCreatedFromResId());
        assertTrue(played.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void talkToTheCamera() throws Exception {
        // Counts reads of the microphone; three reads show that the talk loop is running.
        final CountDownLatch reads = new CountDownLatch(3);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Fills the requested span with a repeating byte pattern and reports all of it as
                // read.
                for (int i = 0; i < sizeInBytes; i++)
                    audioData[offsetInBytes + i] = (byte) (i * 7);          // the microphone's sound
                reads.countDown();
                return sizeInBytes;
            }
        });
        // The microphone permission is granted so that the talk button shows instead of a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(video);
        live.findViewById(R.id.imgLiveTalk).performClick();
        ImageView talk = live.findViewById(R.id.btnChat);
        assertEquals(View.VISIBLE, talk.getVisibility());
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent here, so the finger stays on the button while the recorder is
        // read; the shadow must have received talk bytes before the finger lifts.
        touch(talk, MotionEvent.ACTION_DOWN, t, t);                       // hold to talk
        assertEquals(R.drawable.btn_talk1, shadowOf(talk.getDrawable()).getCreatedFromResId());
        assertTrue(reads.await(5, TimeUnit.SECONDS));
        assertTrue(ShadowNvcP2PComm.getTalkBytes(UID) > 0);

        // ACTION_UP two seconds later ends talking and brings back the btn_talk0 icon.
        touch(talk, MotionEvent.ACTION_UP, t, t + 2000);
        host.run(Duration.ofSeconds(1));
        assertEquals(R.drawable.btn_talk0, shadowOf(talk.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void panTiltPatrolPresetsAndFlip() {
        swipe(video, 0.8f, 0.5f, 0.2f, 0.5f);                              // finger to the left
        // Index 0 of the PTZ state is pan and index 1 is tilt; a finger moving left gives a
        // negative pan and leaves tilt at 0.
        int[] ptz = ShadowNvcP2PComm.getPtz(UID);
        assertTrue(ptz[0] < 0);
        assertEquals(0, ptz[1]);

        tap(video);
        // In save mode, the preset label shows the save text; button 3 then stores the current pan
        // as preset 3 and hides the preset panel.
        live.findViewById(R.id.imgPresetSave).performClick();
        assertEquals(live.getString(R.string.str_preset_save), text(R.id.lbPreset));
        live.findViewById(R.id.btnPreset3).performClick();
        assertEquals(View.GONE, live.findViewById(R.id.layPreset).getVisibility());
        assertEquals(ptz[0], ShadowNvcP2PComm.getPtzPreset(UID, 3)[0]);

        swipe(video, 0.5f, 0.3f, 0.5f, 0.9f);                              // finger down
        assertTrue(ShadowNvcP2PComm.getPtz(UID)[1] < 0);
        tap(video);
        // imgLivePTZRH sets index 2 to 11; going to preset 3 afterwards brings back its pan and
        // clears tilt and index 2.
        live.findViewById(R.id.imgLivePTZRH).performClick();
        assertEquals(11, ShadowNvcP2PComm.getPtz(UID)[2]);
        live.findViewById(R.id.imgPresetGo).performClick();
        live.findViewById(R.id.btnPreset3).performClick();
        ptz = ShadowNvcP2PComm.getPtz(UID);
        assertEquals(ShadowNvcP2PComm.getPtzPreset(UID, 3)[0], ptz[0]);
        assertEquals(0, ptz[1]);
        assertEquals(0, ptz[2]);

        // After a vertical and then a horizontal flip, index 3 of the PTZ state reads 3.
        live.findViewById(R.id.imgLiveFlipV).performClick();
        live.findViewById(R.id.imgLiveFlipH).performClick();
        assertEquals(3, ShadowNvcP2PComm.getPtz(UID)[3]);
    }

    @Test
    public void pinchZoomsAndThenASwipeMovesThePicture() {
        // The fingers start 100 pixels apart and end 280 apart; both the view's scale and the
        // renderer's scale factor for its render index must go above 1.
        pinch(video, 100, 280);
        assertTrue(video.getCurrScaleRate() > 1.0f);
        assertTrue(nvcP2PComm.VRNDgetScaleFactor(video.getRenderIndex()) > 1.0f);
        // While zoomed in, a swipe moves the picture inside the view and sends no pan to the
        // camera.
        swipe(video, 0.8f, 0.5f, 0.2f, 0.5f);
        assertEquals(0, ShadowNvcP2PComm.getPtz(UID)[0]);                // the camera does not turn
    }

    @Test
    public void cloudPlaybackFromTheTimeLineAndBackToLive() {
        // The cloud play panel shows because openLive set live.cloud to true.
        assertEquals(View.VISIBLE, live.findViewById(R.id.layCloudPlay).getVisibility());
        long now = System.currentTimeMillis() / 1000;
        // A 200-pixel drag must land inside the clip, after clipStart and before its end at now
        // minus 100; starting cloud play stops the live stream.
        dragTimeLine(200);                                                // about 3 minutes back
        long[] play = ShadowNvcP2PComm.getCloudPlay(UID);
        assertNotNull(play);
        assertTrue(play[0] > clipStart && play[0] < now - 100);
        assertFalse(ShadowNvcP2PComm.isStreaming(UID));
        // Index 1 of the cloud play state, the play position, must have moved past the start after
        // one second; index 2 is read elsewhere as the paused flag.
        host.run(Duration.ofSeconds(1));
        assertTrue(ShadowNvcP2PComm.getCloudPlay(UID)[1] > play[0]);     // the clip plays on
        assertEquals(320, video.frameWidth);

        // imgCurrent returns to now: the cloud play state is cleared to null and the live stream
        // starts again.
        live.findViewById(R.id.imgCurrent).performClick();               // back to now: live
        host.run(Duration.ofSeconds(1));
        assertEquals(null, ShadowNvcP2PComm.getCloudPlay(UID));
        assertTrue(ShadowNvcP2PComm.isStreaming(UID));
    }

    @Test
    public void calendarMarksTheClipsDayAndPlaysIt() {
        // layCurrDay opens the calendar popup, found as the application's latest popup window.
        live.findViewById(R.id.layCurrDay).performClick();
        host.run(Duration.ofSeconds(1));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        CalendarView calendar = popup.getContentView().findViewById(R.id.calendarView);
        Calendar day = Calendar.getInstance();
        // clipStart + 499 is the clip's last second, so the marked day is the day it ends, even if
        // it started before midnight.
        day.setTimeInMillis((clipStart + 499) * 1000);                    // the day the clip ends
        List<CalendarDay> marked = calendar.getSchemeDate();
        // Only one day is marked because only one clip exists; its color marks an alarm clip.
        assertEquals(1, marked.size());
        assertEquals(day.get(Calendar.DAY_OF_MONTH), marked.get(0).getDay());
        assertEquals(0xFFFCC6C6, marked.get(0).getSchemeColor());        // an alarm clip

        // Picks day 2 when the clip ends on day 1, and day 1 otherwise, so the tap hits a day with
        // no clip; the popup must stay open and nothing may play.
        tapDay(calendar, day.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);    // a day without clips
        host.run(Duration.ofSeconds(1));
        assertTrue(popup.isShowing());
        assertEquals(null, ShadowNvcP2PComm.getCloudPlay(UID));
        tapDay(calendar, day.get(Calendar.DAY_OF_MONTH));
        host.run(Duration.ofSeconds(1));
        assertFalse(popup.isShowing());
        // The day is moved to midnight; its milliseconds are already 0 because the time was set
        // from whole seconds, so dividing by 1000 gives the exact start second, where playback
        // must begin.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        long[] play = ShadowNvcP2PComm.getCloudPlay(UID);
        assertEquals(day.getTimeInMillis() / 1000, play[0]);              // from the day's start
        assertTrue(play[1] >= clipStart);                                 // on to its clip
    }

    @Test
    public void downloadACloudClip() {
        // While live there is no start time, so the download button only shows a toast asking for
        // one.
        live.findViewById(R.id.imgCldDowmload).performClick();           // live: nothing to download
        assertEquals(live.getString(R.string.str_SelDownloadStartTime), ShadowToast.getTextOfLatestToast());

        dragTimeLine(200);
        host.run(Duration.ofSeconds(1));
        live.findViewById(R.id.imgCldDowmload).performClick();
        AlertDialog menu = (AlertDialog) latestDialog();
        // Menu item 3 is the one-minute length; the download writes its record file at once and
        // opens a progress dialog whose maximum, 60, matches those seconds.
        shadowOf(menu).clickOnItem(3);                                    // 1 minute
        host.run(Duration.ofMillis(500));
        List<String> paths = mediaPaths(BeanMediaRec.REC_TYPE_RECORD);
        assertEquals(1, paths.size());
        assertTrue(new File(paths.get(0)).exists());
        ProgressDialog progress = (ProgressDialog) latestDialog();
        assertTrue(progress.isShowing());
        assertEquals(60, progress.getMax());

        // The positive button cancels here; the dialog then closes, the done toast shows, and
        // cloud playback is not left paused.
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // cancel
        host.run(Duration.ofMillis(500));
        assertFalse(progress.isShowing());
        assertEquals(live.getString(R.string.str_oper_ok), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowNvcP2PComm.getCloudPlay(UID)[2] == 1);          // playback goes on
    }

    @Test
    public void seekCloseToNowStaysLive() {
        dragTimeLine(20);                                                 // under 25 s back
        assertEquals(null, ShadowNvcP2PComm.getCloudPlay(UID));
        assertTrue(ShadowNvcP2PComm.isStreaming(UID));
    }

    @Test
    public void batteryLevelShowsAndStaysAfterAReport() {
        ShadowNvcP2PComm.pressButton(UID, 3);                             // another config 162 report
        host.run(Duration.ofSeconds(1));
        ImageView battery = live.findViewById(R.id.imgBattery);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // After the extra report the battery icon must still be visible and still show battery_80.
        assertEquals(R.drawable.battery_80, shadowOf(battery.getDrawable()).getCreatedFromResId());   // 65 %
    }

    /** The user answers "deny" to the system's permission dialog the screen opened. */
    void refuseLastPermissionRequest() {
        // Robolectric records the permission request as an activity started for a result; its
        // intent carries the requested permission names.
        ShadowActivity.IntentForResult request = shadowOf(live).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]);
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every entry is set to
        // PERMISSION_DENIED before the answer is sent.
        Arrays.fill(answer.getIntArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"), PackageManager.PERMISSION_DENIED);
        // The answer reaches the live screen as RESULT_OK with denied entries, as the system
        // dialog returns a refusal; 100 ms then let the screen react.
        shadowOf(live).receiveResult(request.intent, Activity.RESULT_OK, answer);
        host.run(Duration.ofMillis(100));
    }

    /** The last dialog the live view showed (other screens of the app run meanwhile). */
    Dialog latestDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest shown dialog to the oldest.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context context = shown.get(i).getContext();
            // A dialog's context may wrap the activity, for example in a theme wrapper, so base
            // contexts are unwrapped until the live screen or a non-wrapper is reached; null means
            // no shown dialog belongs to the screen.
            while (context != live && context instanceof ContextWrapper)
                context = ((ContextWrapper) context).getBaseContext();
            if (context == live)
                return shown.get(i);
        }
        return null;
    }

    String text(int id) {
        return ((TextView) live.findViewById(id)).getText().toString();
    }

    List<String> mediaPaths(int type) {
        List<String> paths = new ArrayList<String>();
        // Reads every media record of the given type in cursor order, keeping only its path, and
        // closes the cursor afterwards.
        Cursor cursor = DBCamStore.getInstance().queryMediaRecords(type, 0);
        while (cursor.moveToNext())
            paths.add(BeanMediaRec.ReadMediaRecFromDB(cursor).getMediaPath());
        cursor.close();
        return paths;
    }

    /** A finger tap in the middle of the view. */
    void tap(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, t);
        touch(view, MotionEvent.ACTION_UP, t, t + 50);
        host.run(Duration.ofMillis(500));                                 // no double tap with what follows
    }

    static void touch(View view, int action, long downTime, long eventTime) {
        // Touches at the centre of the view.
        touch(view, action, downTime, eventTime, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    static void touch(View view, int action, long downTime, long eventTime, float x, float y) {
        // The arguments are down time, event time, action, x, y and meta state; recycle gives the
        // event back to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** One finger moves over the view between two points given as parts of its size. */
    void swipe(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        // Worked: on a 1000 by 500 view, 0.8 to 0.2 at height 0.5 starts at 800,250, moves 60
        // pixels left every 20 ms for ten steps, and lifts at 200,250 after 220 ms.
        float w = view.getWidth(), h = view.getHeight();
        touch(view, MotionEvent.ACTION_DOWN, t, t, x1 * w, y1 * h);
        for (int i = 1; i <= 10; i++)
            touch(view, MotionEvent.ACTION_MOVE, t, t + 20 * i, (x1 + (x2 - x1) * i / 10) * w, (y1 + (y2 - y1) * i / 10) * h);
        touch(view, MotionEvent.ACTION_UP, t, t + 220, x2 * w, y2 * h);
        host.run(Duration.ofMillis(500));
    }

    /** Two fingers on the view's middle row move apart from one distance to another (pixels). */
    void pinch(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Both fingers lie on the middle row, placed evenly around the centre x.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        view.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, cy, cx - from / 2));
        // The second finger goes down as pointer index 1, which is encoded above
        // ACTION_POINTER_INDEX_SHIFT in the action; it lifts with the same encoding before the
        // first finger lifts.
        view.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cy, cx - from / 2, cx + from / 2));
        for (int i = 1; i <= 10; i++) {
            // Worked: from 100 to 280, the gap grows 18 pixels per step, so at step 5 the fingers
            // are 190 pixels apart.
            float d = from + (to - from) * i / 10;
            view.dispatchTouchEvent(fingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, cy, cx - d / 2, cx + d / 2));
        }
        view.dispatchTouchEvent(fingers(t, t + 230, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cy, cx - to / 2, cx + to / 2));
        view.dispatchTouchEvent(fingers(t, t + 240, MotionEvent.ACTION_UP, cy, cx - to / 2));
        host.run(Duration.ofMillis(100));
    }

    /**
     * Builds one event with a finger for each x value, all at the same y; pointer ids follow the
     * order of the x values, with pressure and size 1 and a touchscreen source.
     */
    static MotionEvent fingers(long downTime, long eventTime, int action, float y, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(downTime, eventTime, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** A finger drags the time bar to the right (to earlier times), holds still, and lets go. */
    void dragTimeLine(float pixels) {
        View bar = live.findViewById(R.id.tml_CloudPlay);
        long t = SystemClock.uptimeMillis();
        // Starts a quarter of the way across and moves right in ten 20 ms steps; the two extra
        // moves at the end point, at 600 and 1200 ms, hold the finger still for about a second
        // before it lifts.
        float x = bar.getWidth() / 4f, y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, t, t, x, y);
        for (int i = 1; i <= 10; i++)
            touch(bar, MotionEvent.ACTION_MOVE, t, t + 20 * i, x + pixels * i / 10, y);
        touch(bar, MotionEvent.ACTION_MOVE, t, t + 600, x + pixels, y);
        touch(bar, MotionEvent.ACTION_MOVE, t, t + 1200, x + pixels, y);
        touch(bar, MotionEvent.ACTION_UP, t, t + 1210, x + pixels, y);
        host.run(Duration.ofMillis(500));
    }

    /** A finger taps a day of the shown month (the calendar's own grid). */
    static void tapDay(CalendarView calendar, int day) {
        float density = calendar.getResources().getDisplayMetrics().density;
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // The cell counts from the Sunday column of the first row of the current month, since
        // DAY_OF_WEEK is 1 for Sunday. Worked: if the first is a Wednesday, the offset is 3, so
        // day 10 is cell 12, in column 5 and row 1, tapped at x = width / 7 × 5.5 and y = 134 ×
        // density.
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + day - 1;
        float x = calendar.getWidth() / 7f * (cell % 7 + 0.5f);
        float y = (40 + 28 + 44 * (cell / 7) + 22) * density;
        long t = SystemClock.uptimeMillis();
        touch(calendar, MotionEvent.ACTION_DOWN, t, t, x, y);
        touch(calendar, MotionEvent.ACTION_UP, t, t + 50, x, y);
    }

    /** A finger drags the seek bar's thumb from its start to the given part of its width. */
    void drag(SeekBar bar, float part) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Worked: with width 200 and paddings of 10, part 0.5 gives 10 + 0.5 × 180 = 100; the drag
        // starts at the left padding and takes ten 20 ms steps.
        float to = bar.getPaddingLeft() + part * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, t, t, bar.getPaddingLeft(), y);
        for (int i = 1; i <= 10; i++)
            touch(bar, MotionEvent.ACTION_MOVE, t, t + 20 * i, bar.getPaddingLeft() + (to - bar.getPaddingLeft()) * i / 10, y);
        touch(bar, MotionEvent.ACTION_UP, t, t + 220, to, y);
    }

    @Test
    public void backFromTheFirstCalendarResumesCloudPlay() {
        // Cloud play is running before the calendar opens; Back on the popup's root closes it, and
        // index 2 of the cloud play state must then be 0.
        dragTimeLine(200);
        live.findViewById(R.id.layCurrDay).performClick();
        host.run(Duration.ofSeconds(1));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View root = popup.getContentView().getRootView();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(Duration.ofSeconds(1));
        assertFalse(popup.isShowing());
        assertEquals(0, ShadowNvcP2PComm.getCloudPlay(UID)[2]);          // not paused
    }

    @Test
    public void backFromTheDownloadMenuResumesCloudPlay() {
        // The same holds for the download menu: Back on it must leave cloud play running.
        dragTimeLine(200);
        live.findViewById(R.id.imgCldDowmload).performClick();
        latestDialog().onBackPressed();
        host.run(Duration.ofSeconds(1));
        assertEquals(0, ShadowNvcP2PComm.getCloudPlay(UID)[2]);          // not paused
    }
}
