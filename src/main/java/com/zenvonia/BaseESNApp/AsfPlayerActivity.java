/*
 * Plays a recorded video in a GLESMyCamView, either from a local file through nvcP2PComm's ASF
 * player calls or from a camera's storage through a CamDevice. The isLocalFile and isRemotePlay
 * flags pick which backend every play, pause, seek and stop call goes to, and stopPlay clears
 * both. Frame, status and start callbacks arrive off the UI thread and post handler messages: 1
 * for progress, 4 for status, 5 for loading remote file info. A one-second timer posts 3, which
 * counts down the tool-bar hide delay and the exit delay. initViews must run before startPlay,
 * because startPlay calls stopPlay, which uses videoView.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.DisplayUtil;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.util.Timer;
import java.util.TimerTask;

public class AsfPlayerActivity extends Activity implements View.OnClickListener
        , SeekBar.OnSeekBarChangeListener, GLESMyCamView.TouchListener {
    /**
     * Points at the live activity from the end of onCreate until onDestroy starts; at other times
     * it is null.
     */
    static AsfPlayerActivity instance = null;

    /**
     * Length of the file in milliseconds: updateProgress divides it by 1000 for the label, and
     * loadFileInfo makes it the seek bar's maximum, so seek positions are also in milliseconds.
     */
    int totalTime;
    /**
     * Seconds left before the tool layout hides; a tap sets it to 10 and each timer tick lowers it
     * by one.
     */
    int hideCountdown;
    /**
     * Last position shown, in milliseconds; reset to 0 wherever the next reported position must
     * not be filtered as a small backward jump.
     */
    int currentPosition;
    /**
     * Speed code from the last resumePlay: 0 from the play button, 4 from the speed button.
     */
    int playSpeed;
    /**
     * -1 means no exit is pending; end of playback sets it to 2, so the activity finishes about
     * two timer ticks later.
     */
    int exitCountdown;

    private LinearLayout playLayout;

    private Timer playTimer;
    private TextView fileNameLabel;
    private TextView timeLabel;
    private GLESMyCamView videoView;
    private SeekBar seekBar = null;
    private ImageButton playButton = null;
    private ImageButton speedButton = null;
    private FrameLayout toolLayout = null;

    /**
     * True while a centre-tap pause is active; onClick pauses only when this is false, and
     * resumePlay acts only when it is true.
     */
    boolean paused = false;

    /**
     * Starts at 0 and is not reassigned in this class; it addresses the native player and the comm
     * channel, and filters incoming callbacks.
     */
    public int playerId = 0;
    public String filePath = null;

    Bitmap frameBitmap = null;

    /**
     * Current frame size, set from the file info or from the first frame whose size differs;
     * frameType records the last frame's type, where 1 means the frame is fed straight to the
     * view.
     */
    int videoHeight = 0, videoWidth = 0, frameType = 0;
    int screenWidth = 0,screenHeight = 0;

    /**
     * At most one of these is set after startPlay, and stopPlay clears both; while both are false,
     * onVideoFrame drops every frame.
     */
    boolean isLocalFile = true;
    boolean isRemotePlay = false;
    CamDevice camera = null;

    /**
     * Set only when a local file has no ".jpg" beside it; the first frame that gets displayed
     * writes the snapshot, and then the flag is cleared.
     */
    boolean needSnapshot = false;
    String snapshotPath = "";

    /**
     * Set by onTouchDown before the tap is delivered; it decides whether a tap pauses playback or
     * only toggles the tool bar.
     */
    private boolean touchInCenter = false;
    private boolean toolsVisible = false;

    /**
     * Runs on the Timer thread, so it only posts message 3; onTimerTick then touches the views on
     * the handler's thread.
     */
    TimerTask tickTask = new TimerTask() {
        @Override
        public void run() {
            Message msg = Message.obtain();
            msg.what = 3;
            handler.sendMessage(msg);
        }
    };

    /**
     * Bound to the looper of the thread that creates the activity, so the UI updates from
     * background callbacks run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onProgressMessage(msg);
                    break;

                case 3:
                    onTimerTick();
                    break;

                case 4:
                    handleStatus(msg.arg1);
                    break;

                case 5:
                    // Message 5 comes from onRemotePlayStart; the remote file's length and frame
                    // size can only be read once the camera reports that playback has started.
                    if ( isRemotePlay )
                        loadFileInfo();
                    break;

                default:
                    break;
            }
        }
    };

    public static AsfPlayerActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets a full-screen, no-title window that keeps the screen on, builds the views, starts
        // the daemon tick timer (first tick after 1 s, then every 1 s), then starts local or
        // remote playback from the intent extras.
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_asf_player);

        Log.d("AsfPlayerActivity", "AsfPlayerActivity.onCreate");
        initViews();

        playTimer = new Timer(true);
        playTimer.schedule(tickTask, 1000, 1000);
        instance = this;

        System.gc();
        String pathName = (String) getIntent().getSerializableExtra
                ("file");
        // A "file" extra means local playback; the snapshot is named after the file with ".jpg"
        // appended and is taken only if it does not already exist.
        if (pathName != null) {
            this.isLocalFile = true;
            startPlay(pathName, true);

            snapshotPath = pathName + ".jpg";

            new SDCardTool(this);
            needSnapshot = !SDCardTool.fileExists(snapshotPath);
        } else {
            // Remote playback needs both "rmt_file" and "camid" and a known camera; any earlier
            // remote session is stopped first, and the camera is pointed at this view's render
            // index.
            pathName = (String) getIntent().getSerializableExtra
                    ("rmt_file");
            Integer camID = (Integer) getIntent().getSerializableExtra
                    ("camid");
            if (pathName != null && camID != null) {
                this.isLocalFile = false;
                camera = CamManager.getInstance().findCamById(camID);
                if (camera != null) {
                    camera.stopRemotePlay();

                    isRemotePlay = true;
                    startPlay(pathName, false);
                    camera.setRenderIndex(videoView.getRenderIndex());
                }
            }
        }

        checkOrientation();

        screenWidth = DisplayUtil.getScreenWidth(this);
        screenHeight = DisplayUtil.getScreenHeight(this);

        this.playSpeed = 0;
        this.currentPosition = 0;

        // Only remote playback sets camera, so local files keep the view's default SPS setting.
        if ( camera != null )
            videoView.setUseDefSPS( (!camera.videoParam.ISHDH264Device()));
    }

    @Override
    protected void onDestroy() {
        Log.d("AsfPlayerActivity", "AsfPlayerActivity.onDestroy");
        instance = null;
        // Playback is stopped while videoView and the flags are still valid, then the timer and
        // task are cancelled so no tick message is posted after destruction.
        stopPlay();

        cancelTimers();
        System.gc();

        super.onDestroy();
    }

    private void cancelTimers() {
        if (this.playTimer != null) {
            this.playTimer.cancel();
            this.playTimer = null;
        }

        // Fields are nulled after cancelling so that a second call does nothing.
        if (this.tickTask != null) {
            this.tickTask.cancel();
            this.tickTask = null;
        }
    }

    void checkOrientation() {
        // No orientation-specific layout is applied.
        if ( getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE )
        {
        } else if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("AsfPlayerActivity", "AsfPlayerActivity.onConfigurationChanged");
        // Any exception from the configuration update is caught and ignored, so a rotation cannot
        // crash the player.
        try {
            super.onConfigurationChanged(newConfig);

            checkOrientation();
        } catch ( Exception e ) {
        }
    }

    /**
     * Binds the views and sets the idle state: play buttons hidden, tools hidden while
     * hideCountdown is 0, a 0..100 seek bar until loadFileInfo sets the real length, and rendering
     * paused.
     */
    void initViews() {
        fileNameLabel = (TextView) findViewById(R.id.lbPlayFile);
        timeLabel = (TextView) findViewById(R.id.lbPlayTime);


        playLayout = (LinearLayout) findViewById(R.id.layPlay);
        playLayout.setVisibility(View.GONE);

        this.playButton = (ImageButton) findViewById(R.id.btnPlay);
        this.playButton.setOnClickListener(this);

        this.speedButton = (ImageButton) findViewById(R.id.btnPlaySpeed);
        this.speedButton.setOnClickListener(this);

        this.videoView = (GLESMyCamView) findViewById(R.id.liveImgView);
        this.videoView.setOnClickListener(this);
        this.videoView.listener = this;

        this.videoView.setBackGrdColor(0xff000000);
        this.videoView.setRenderIndex(0);

        this.toolLayout = (FrameLayout) findViewById(R.id.layPlayerTool);
        this.seekBar = (SeekBar) findViewById(R.id.sekPlayerPos);
        this.seekBar.setOnSeekBarChangeListener(this);

        fileNameLabel.setText("");
        timeLabel.setText("");

        updateToolVisibility();

        this.totalTime = 0;
        this.exitCountdown = -1;

        this.seekBar.setMax(100);
        this.seekBar.setProgress(0);

        videoView.pauseRender();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Resetting currentPosition lets a backward seek show up: from 60000 ms, a seek to 59000 would
     * otherwise fall inside the 2.5 s filter and be ignored. Local playback resumes at the
     * player's own speed, remote playback at the last speed used. resumePlay acts only if the
     * player was paused.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if ( seekBar == this.seekBar ) {
            this.currentPosition = 0;
            if ( this.isLocalFile ) {
                nvcP2PComm.ASFGotoTimeV(playerId, seekBar.getProgress());
                resumePlay(nvcP2PComm.ASFGetPlaySpeed(playerId));
            } else if ( isRemotePlay ) {
                camera.remotePlayGoto(seekBar.getProgress());
                resumePlay(this.playSpeed);
            }
        }
    }


    /**
     * Acts on the last touch-down: a centre touch pauses (ASFPausePlay with 0, while resumePlay
     * passes 1) and shows the play buttons; any other touch only hides them.
     */
    void updatePlayBar() {
        if ( touchInCenter ) {
            if ( isLocalFile )
                nvcP2PComm.ASFPausePlay(playerId, 0);
            else
                camera.pauseRemotePlay(true);

            this.playLayout.setVisibility(View.VISIBLE);
            this.paused = true;
        } else
            this.playLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // A tap outside the centre toggles the tools: if they are shown with time left, the
        // countdown is set to 0 and they hide; otherwise the tools get 10 seconds. Remote files
        // are paused only when the camera's record info reports support for the extended SD play
        // operations.
        if ( view == videoView ) {
            if ( touchInCenter == false ) {
                if ( hideCountdown != 0 && toolsVisible ) {
                    hideCountdown = 0;
                } else
                    this.hideCountdown = 10;

                updateToolVisibility();
            }

            if ( paused == false ) {
                if ( this.isLocalFile )
                    updatePlayBar();
                else if (this.isRemotePlay)
                    if ( camera.recFileInfo.isSupportSDPlayOperExt() )
                        updatePlayBar();
            }
        } else if ( view == this.playButton ) {
            resumePlay(0);
        } else if ( view == this.speedButton ) {
            resumePlay(4);
        }
    }

    /**
     * Does nothing unless paused, so repeated button presses or seeks during playback change
     * neither the speed nor the layout.
     */
    void resumePlay(int speed) {
        if ( paused ) {
            if ( this.isLocalFile ) {
                nvcP2PComm.ASFPausePlay(playerId, 1);
                nvcP2PComm.ASFSetPlaySpeed(playerId, speed);
            } else if ( isRemotePlay ) {
                camera.pauseRemotePlay(false);
                camera.setRemotePlaySpeed(speed);
            }

            this.playSpeed = speed;
            this.playLayout.setVisibility(View.GONE);
            this.paused = false;
        }
    }

    /**
     * Shows the tools only while hidden with hideCountdown above 0, and hides them only while
     * shown with it below 1; otherwise the visibility is left as it is.
     */
    void updateToolVisibility() {
        if ( this.toolLayout.getVisibility() == View.GONE ) {
            if ( hideCountdown > 0 ) {
                this.toolLayout.setVisibility(View.VISIBLE);
                this.toolsVisible = true;
            }
        } else {
            if ( hideCountdown < 1 ) {
                this.toolLayout.setVisibility(View.GONE);
                this.toolsVisible = false;
            }
        }
    }

    /**
     * Maps mode 1, 2 and 3 to the same display mode (mode 2 → case 3 → setDisplayMode(2)); 0,
     * negative values and values above 3 all fall to display mode 0.
     */
    void setRenderMode(int mode)
    {
        switch ( mode+1 ) {
            case 2:
                this.videoView.setDisplayMode(1);
                break;
            case 3:
                this.videoView.setDisplayMode(2);
                break;
            case 4:
                this.videoView.setDisplayMode(3);
                break;
            default:
                this.videoView.setDisplayMode(0);
                break;
        }
    }

    /**
     * Resets the length and the pending exit, then reads the length, frame size and render mode
     * from the native player or the camera. The seek bar is resized to the length and the label is
     * reset to 0.
     */
    void loadFileInfo()
    {
        this.totalTime = 0;
        this.exitCountdown = -1;

        if ( this.isLocalFile ) {
            this.totalTime = nvcP2PComm.ASFGetPlayFileTimeLong(playerId);
            int resultion = nvcP2PComm.ASFGetPlayFileResultion(playerId);
            // The resolution is packed as width in the high 16 bits and height in the low 16, e.g.
            // (1280 << 16) | 720 gives 1280 x 720.
            this.videoWidth = resultion >> 16;
            this.videoHeight = resultion & 0xffff;
            setRenderMode( nvcP2PComm.ASFGetPlayFileVRCamType(playerId) );
        } else if ( isRemotePlay ) {
            this.totalTime = camera.getRemotePlayTimeLong();

            this.videoHeight = camera.remotePlayInfo.FrmH;
            this.videoWidth = camera.remotePlayInfo.FrmW;
            if ( camera.remotePlayInfo.FrmW > 640) {
            }

            setRenderMode( nvcP2PComm.ASFGetPlayFileVRCamType(camera.remotePlayInfo.AudioTag) );
        }
        // Shows the text after the last "/"; with no "/", lastIndexOf returns -1 and the whole
        // path is shown.
        fileNameLabel.setText(this.filePath.substring(filePath.lastIndexOf("/") + 1));

        this.seekBar.setMax(totalTime);
        this.seekBar.setProgress(0);

        videoView.setFrameSize(videoWidth, videoHeight);

        updateProgress(0);
    }

    void updateProgress(int destTime) {
        // Ignore small backward jumps of less than 2.5 seconds
        if ( destTime < currentPosition &&
                destTime > currentPosition - 2500 ) {
            return;
        }

        currentPosition = destTime;

        // The label shows hours:minutes:seconds of position and of length, e.g. 3725000 ms → 3725
        // s → 01:02:05.
        seekBar.setProgress(destTime);
        timeLabel.setText(String.format("%02d:%02d:%02d/%02d:%02d:%02d",
                (destTime/1000) / 3600, ((destTime/1000) % 3600) / 60, (destTime/1000) % 60,
                (totalTime/1000) / 3600, ((totalTime/1000) % 3600) / 60, (totalTime/1000) % 60));
    }

    /**
     * Handles one tick per second from the timer; tools hide when their countdown reaches exactly
     * 0, and the exit countdown moves only while it is above 0, so -1 never triggers finish.
     */
    void onTimerTick() {
        if ( this.hideCountdown > 0 )
        {
            hideCountdown = hideCountdown - 1;
            if ( hideCountdown == 0 )
                updateToolVisibility();
        }


        if ( this.exitCountdown > 0 ) {
            this.exitCountdown = this.exitCountdown - 1;
            if ( this.exitCountdown == 0 ) {
                this.finish();
            }
        }
    }

    /**
     * Status 2 disconnects the player's comm channel; status 0 means playback ended and schedules
     * an exit in two ticks. Other codes only reset the progress filter.
     */
    void handleStatus(int code)
    {
        currentPosition = 0;

        switch ( code )
        {
            case 2:
                P2PCommSev comm = P2PCommSev.getInstance();
                if ( comm != null ) {
                    comm.disconnectChannel(playerId);
                }
                break;

            case 0:
                Log.d("AsfPlayerActivity", "Play File Stop ");
                this.exitCountdown = 2;
                break;

            default:
                break;
        }
    }

    /**
     * Stops any current playback, then sets the mode flags again, because stopPlay cleared them. A
     * local file counts as started when ASFPlayFile returns 0, and its info is loaded at once. For
     * remote playback the result is what the camera reports, and the info arrives later through
     * message 5.
     */
    public boolean startPlay(String pathName, boolean localFile)
    {
        stopPlay();

        boolean ret = false;

        this.isRemotePlay = ! localFile;
        this.isLocalFile = localFile;

        this.videoHeight = 0;
        this.videoWidth = 0;

        if ( isLocalFile ) {
            if ( nvcP2PComm.ASFPlayFile(playerId, pathName) == 0 ) {
                this.filePath = pathName;
                loadFileInfo();

                this.paused = false;
                ret = true;
            }
        } else if( isRemotePlay ) {
            this.filePath = pathName;
            this.paused = false;
            if ( camera.startRemotePlay(pathName) )
                ret = true;
        }

        return ret;
    }

    /**
     * Stops the active backend, drops the comm channel, frees the frame bitmap and stops the view,
     * then clears both mode flags so late frame callbacks are ignored.
     */
    public void stopPlay()
    {
        if ( isLocalFile ) {
            if ((nvcP2PComm.ASFisRuning(playerId) > 0))
                nvcP2PComm.ASFStopPlay(playerId);
        } else if( isRemotePlay ) {
            camera.stopRemotePlay();
        }

        P2PCommSev comm = P2PCommSev.getInstance();
        if ( comm != null ) {
            comm.disconnectChannel(playerId);
        }

        if ( this.frameBitmap != null ) {
            if ( frameBitmap.isRecycled() == false )
                frameBitmap.recycle();
            frameBitmap = null;
        }

        this.videoView.stopPlayback();
        System.gc();

        isRemotePlay = false;
        isLocalFile = false;
    }

    /**
     * Called off the UI thread; only statuses for this player are forwarded as message 4.
     */
    public void onStatusChanged(int playerId, int statusCode)
    {
        if ( this.playerId == playerId )
        {
            Message msg = Message.obtain();
            msg.what = 4;
            msg.arg1 = statusCode;
            handler.sendMessage(msg);
        }
    }

    public void onProgressMessage(Message msg)
    {
        updateProgress(msg.arg2);
    }

    /**
     * Drops frames for other players or when nothing is playing. A size change resizes the view
     * for local files. For remote files the frame is dropped and the info is reloaded through
     * onRemotePlayStart once the camera knows its height.
     */
    public void onVideoFrame(int playerId, int timeStamp, byte[] frameData, int size, int frameType,
                             byte[] lBuff, byte[] rBuff, int frameWidth, int frameHeight)
    {
        if ( this.playerId != playerId || ! (this.isRemotePlay || this.isLocalFile) ) {
            return ;
        }

        this.frameType = frameType;

        if ( frameWidth != videoWidth || frameHeight != videoHeight )
        {
            this.videoHeight = frameHeight;
            this.videoWidth = frameWidth;

            if ( this.isRemotePlay ) {
                if ( camera.remotePlayInfo.FrmH != 0 )
                    onRemotePlayStart(camera.getHandle());
                return;
            }

            this.videoView.setFrameSize(this.videoWidth, this.videoHeight);
        }

        if ( frameData == null )
            return;

        boolean playMsg = false;

        // Type 1 frames and ordinary frames are fed to the view. An empty frame, or a non-empty
        // lBuff, only triggers a redraw. In decode mode 2 with a blank view, the frame is decoded,
        // using the camera handle or 0 for local files, and counts as shown only once a picture
        // exists.
        if ( this.frameType == 1 ) {
            videoView.feedFrame(frameData);
            playMsg = true;
        } else if ((frameData.length == 0) || (lBuff != null && lBuff.length > 0)) {
            if (camera != null)
                camera.setRenderIndex(videoView.getRenderIndex());

            videoView.redraw();
            playMsg = true;
        }
        else if (frameData != null && frameData.length > 0) {
            if ( nvcP2PComm.m_nDecodeMode == 2 &&
                    videoView.isBlank(frameData) ) {
                long hMediaLib = 0;
                if ( camera != null )
                    hMediaLib = camera.getHandle();
                videoView.decodeFrame(frameData, timeStamp, hMediaLib);
                playMsg = videoView.hasPicture();
            } else {
                videoView.feedFrame(frameData);
                playMsg = true;
            }
        }

        // Each shown frame posts its timestamp as progress (arg2) and, once per file, writes the
        // pending snapshot.
        if ( playMsg == true ) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = size;
            msg.arg2 = timeStamp;
            msg.obj = null;
            handler.sendMessage(msg);

            if ( needSnapshot ) {
                if ( nvcP2PComm.m_nDecodeMode == 2 )
                    this.videoView.saveSnapshot(snapshotPath);
                else
                    nvcP2PComm.saveP2PDevSnapshot(1, snapshotPath, 0);
                needSnapshot = false;
            }
        }
    }

    /**
     * Accepts frames only from the current camera's handle; a size of 0 or 1 marks the end of the
     * remote file and schedules an exit.
     */
    public void onRemoteVideoFrame(long hMediaLib, int timeStamp, byte[] frameData, int size, int frameType,
                                   byte[] lBuff, byte[] rBuff, int frameWidth, int frameHeight)
    {
        if ( isRemotePlay == false || camera.getHandle() != hMediaLib )
            return;

        if ( size > 1 )
            onVideoFrame(this.playerId, timeStamp, frameData, size, frameType, lBuff, rBuff, frameWidth, frameHeight);
        else {
            Log.d("AsfPlayerActivity", "Play File Stop ");
            this.exitCountdown = 2;
        }
    }

    /**
     * Passes the audio to the comm service on this activity's channel; the playerId argument is
     * not checked.
     */
    public void onAudioData(int playerId, int timeStamp, byte[] data, int size)
    {
        P2PCommSev comm = P2PCommSev.getInstance();
        if ( comm != null ) {
            comm.sendFrame(this.playerId, data);
        }
    }

    /**
     * Empty audio data from the current camera also marks the end of the remote file.
     */
    public void onRemoteAudioData(long hMediaLib, int timeStamp, byte[] data, int size)
    {
        if ( isRemotePlay == false || camera.getHandle() != hMediaLib )
            return;

        if ( data.length > 0 )
            onAudioData(this.playerId, timeStamp, data, size);
        else {
            Log.d("AsfPlayerActivity", "Play File Stop ");
            this.exitCountdown = 2;
        }
    }

    /**
     * Resets the progress filter and posts message 5 so loadFileInfo runs on the handler's thread.
     */
    public void onRemotePlayStart(long hMediaLib) {
        if ( isRemotePlay == false || camera.getHandle() != hMediaLib )
            return;

        this.currentPosition = 0;

        Message msg = Message.obtain();
        msg.what = 5;
        handler.sendMessage(msg);
    }

    @Override
    public boolean onTap(int x, int y, int width, int height) {
        onClick(this.videoView);
        return false;
    }

    @Override
    public boolean onDoubleTapped()
    {
        return true;
    }

    /**
     * Example: on a 1080 x 1920 screen with 1280 x 720 video, the band height is 1080*720/1280 =
     * 607 (integer division), centred at 960, so a y from 656.5 to 1263.5 counts as centre. With
     * no frame size yet, the band has no height and only y = 960 counts.
     */
    @Override
    public boolean onTouchDown(int x, int y) {
        // The video band is centred vertically on the screen; a touch inside it counts as centre
        double lowY = screenHeight *0.5;
        double highY = screenHeight *0.5;
        int centerWidth = 0;

        if ( this.videoWidth > 0 )
            centerWidth = (screenWidth* videoHeight/videoWidth);

        lowY -= centerWidth*0.5;
        highY += centerWidth*0.5;

        if ( y < 0) y = 0;
        if (y > screenHeight) y= screenHeight;
        if ( (y < lowY) || y > highY )
            touchInCenter = false;
        else
            touchInCenter = true;
        return false;
    }


}
