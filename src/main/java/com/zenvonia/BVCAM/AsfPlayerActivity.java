/*
 * Plays a recorded video, either a local file through the native ASF player in nvcP2PComm or a
 * file stored on a camera through CamDevice remote playback, and draws the frames into a
 * GLESMyCamView. Frame and position callbacks become Handler messages, so progress, file info and
 * end-of-play handling all run on the main thread. A daemon Timer posts a tick every second. Each
 * tick polls the local position, counts down the auto-hide of the tool bar and, after playback
 * ends, counts down to closing the screen. isLocalFile and isRemote select the source for every
 * operation, and stopPlayback clears both.
 */
package com.zenvonia.BVCAM;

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
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.opengl.GLViewEventListener;
import com.zenvonia.p2pComm.tools.FileTool;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AsfPlayerActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, GLViewEventListener
{
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no player
     * screen exists.
     */
    static AsfPlayerActivity instance = null;
    public static AsfPlayerActivity getInstance(){return instance;}

    private Timer timer;
    private TextView fileNameView;
    private TextView timeView;
    private SeekBar seekBar = null;
    private ImageButton playButton = null;
    private GLESMyCamView videoView;
    private FrameLayout toolLayout = null;

    //加载状态记录信息
    int totalTime;	//录像文件时长(毫秒)
    /**
     * Seconds left before the floating tool bar hides. A tap sets it to 10, tick lowers it once
     * per second, and the bar hides when it reaches 0.
     */
    int hideCountdown;
    int playState;	//播放结束后关闭倒计时(秒)，-1为未结束
    //录像暂停标志
    boolean paused = false;
    /**
     * Native player slot passed to every ASF and stream player call; callbacks that carry another
     * playerID are ignored.
     */
    public int playerId = 0;
    public String filePath = null;	//录像文件名

    Bitmap snapshotFrame = null;

    int frameHeight = 0;
    int frameWidth = 0;
    /**
     * Frame type of the latest frame; the value 1 makes onFrameData draw the data directly and
     * skip choosing a decode path.
     */
    int codecMode = 0;

    /**
     * At most one of isLocalFile and isRemote is true while playing. stopPlayback sets both to
     * false, and onFrameData then drops frames that arrive late.
     */
    boolean isLocalFile = true;

    boolean isRemote = false;
    CamDevice remoteCam = null;

    /**
     * When true, the next frame that is drawn successfully is saved as an image to snapshotPath
     * and the flag is cleared, so each request yields at most one snapshot.
     */
    boolean snapshotPending = false;
    String snapshotPath = "";

    //每秒更新进度状态定时任务
    TimerTask progressTask = new TimerTask()
    {
        @Override
        public void run() {

            // Runs on the Timer thread, so it only posts message 0 and leaves all view work to the
            // handler.
            Message msg = Message.obtain();
            msg.what = 0;
            handler.sendMessage(msg);
        }
    };

    //播放消息处理
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Message codes: 0 is the one-second tick, 1 a drawn frame whose timestamp (arg2)
            // becomes the position, 4 a position pushed by the player, 5 the end of remote
            // playback, and 6 a request to reload remote file info after the frame size changed.
            switch (msg.what)
            {
                case 0:
                    //更新录像进度
                    if(isLocalFile)
                    {
                        // The local position is polled only while the native player runs and is
                        // not paused.
                        if (nvcP2PComm.ASFisRuning(playerId) > 0 && !paused)
                        {
                            int pos = nvcP2PComm.ASFGetPlayPosV(playerId);
                            updateProgress(pos);
                        }
                    }

                    // tick runs on every timer message whatever the source, and it drives both
                    // countdowns.
                    tick();
                    break;

                case 1:
                    onProgressMessage(msg);
                    break;
                case 4:
                    updateProgress(msg.arg1);
                    break;
                case 5:	//文件播放结束
                    onPlayState(0);
                    break;
                case 6:
                    // Local files ignore this message, because their info is loaded once in
                    // startPlay.
                    if(isRemote)
                        loadFileInfo();
                    break;
            }
        }
    };

    /**
     * Takes a position in milliseconds. The seek bar gets the raw value, since its max is
     * totalTime in ms, and the label shows position/total as hh:mm:ss. For example, pos 3723500
     * gives 3723 s, so 01:02:03, and a totalTime of 5400000 gives 01:30:00.
     */
    void updateProgress(int pos)
    {
        seekBar.setProgress(pos);

        pos = pos/1000;
        int h = pos/3600;
        int m = (pos%3600)/60;
        int s = pos%60;

        int nTotal = totalTime/1000;
        int hTotal = nTotal/3600;
        int mTotal = (nTotal%3600)/60;
        int sTotal = nTotal%60;
        String timeString = String.format("%02d:%02d:%02d/%02d:%02d:%02d", h, m, s, hTotal, mTotal, sTotal);
        timeView.setText(timeString);
    }

    /**
     * Position report from the native player. Only the current playerId is handled, and the update
     * is forwarded as message 4 so the views change on the main thread.
     */
    public void onPlayerPosition(int playerID, int pos)
    {
        if(playerId == playerID)
        {
            Message msg = Message.obtain();
            msg.what = 4;
            msg.arg1 = pos;
            handler.sendMessage(msg);
        }
    }

    /**
     * Hands raw stream data to the shared stream player of P2PCommSev under this screen's
     * playerId; nothing happens if the service instance is missing.
     */
    public void onVideoData(int playerID, int datatype, byte[] data, int lengh)
    {
        P2PCommSev srv = P2PCommSev.getInstance();
        if(srv != null)
            srv.streamPlayer.writeData(playerId, data, data.length);
    }

    /**
     * Shows one frame for this player. The frame size is checked first. The draw path then depends
     * on codecMode, on whether play info is present, and on hardware decoding, which needs decode
     * mode 2 and a frame the render accepts. Progress is posted as message 1, and a pending
     * snapshot is written, only when the frame counts as shown: always for the software paths, and
     * per isHwFrameReady for hardware.
     */
    public void onFrameData(int playerID, int timestamp, byte[] data,
                            int length, int frameType, byte[] bPalyInfo, byte[] decodeInfo,
                            int nFrmW, int nFrmH)
            throws IOException
    {
        if(playerId == playerID)
        {
            // Both flags are false after stopPlayback, so frames that arrive after a stop are
            // dropped.
            if(!isRemote && !isLocalFile)
                return;

            codecMode = frameType;
            boolean	bOK = true;
            // Also true for the first frame after startPlay, because startPlay resets both sizes
            // to 0, and whenever the render has no size yet.
            if(nFrmW != frameWidth || nFrmH != frameHeight || !videoView.render.isFrameSizeSet())
            {
                frameHeight = nFrmH;
                frameWidth = nFrmW;
                // For remote play a size change reloads the file info (when a remote size is
                // known), which sets the render size on the main thread; this frame is not drawn.
                if(isRemote)
                {
                    if(remoteCam.remotePlayInfo.FrmH != 0)
                        handler.sendEmptyMessage(6);
                    return;
                }
                // Local files take the new size at once and draw this same frame.
                videoView.render.setFrameSize(frameWidth, frameHeight);
            }

            if(data != null)
            {
                // Data of one byte or less is not drawn, but it still posts progress and can
                // trigger a pending snapshot.
                if(data.length > 1)
                {
                    if(codecMode == 1)
                        videoView.render.drawFrame(data);
                    else
                    {
                        if(bPalyInfo != null && bPalyInfo.length > 0)
                            videoView.render.drawFrameWithInfo(data, bPalyInfo, decodeInfo);
                        else
                        {
                            if (nvcP2PComm.m_nDecodeMode == 2 && videoView.render.canHwDecode(data))
                            {
                                // Local playback passes camera ID 0 to the hardware decoder;
                                // remote playback passes the remote camera's ID.
                                int nCamID = 0;
                                if (remoteCam != null)
                                    nCamID = remoteCam.getCamID();
                                videoView.render.hwDecodeFrame(data,timestamp,nCamID);
                                // With hardware decoding the frame may not be ready yet; in that
                                // case neither progress nor the snapshot is handled for it.
                                bOK = videoView.render.isHwFrameReady();
                            }
                            else
                                videoView.render.drawFrame(data);
                        }
                    }
                }

                if(bOK)
                {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.arg1 = length;
                    msg.arg2 = timestamp;
                    msg.obj = null;
                    handler.sendMessage(msg);

                    if(snapshotPending)
                    {
                        // In hardware decode mode the render holds the picture and saves it;
                        // otherwise the native library saves the snapshot.
                        if(nvcP2PComm.m_nDecodeMode == 2)
                            videoView.render.saveSnapshot(snapshotPath);
                        else
                            nvcP2PComm.saveP2PDevSnapshot(1, snapshotPath, 0);
                        snapshotPending = false;
                    }
                }
            }
        }
    }

    /**
     * Frame timestamps are taken as the play position in milliseconds.
     */
    public void onProgressMessage(Message msg) {
        int time = msg.arg2;
        updateProgress(time);
    }

    @Override
    public boolean onViewEvent(int event, int param1, int param2, int param3) {
        onClick(videoView);
        return false;
    }

    /**
     * Stops whatever is playing first, which clears both source flags, then sets them again. It
     * also zeroes the frame size so the first frame sets it. ASFPlayFile opens local files, with 0
     * meaning success, and their info loads at once. Remote files are started on remoteCam, and
     * their info arrives later through message 6. Returns false when opening or starting fails.
     */
    public boolean startPlay(String filePath, boolean localFile)
    {
        stopPlayback();
        isRemote = !localFile;
        isLocalFile = localFile;

        frameHeight = 0;
        frameWidth = 0;
        if(isLocalFile)
        {
            int ret = nvcP2PComm.ASFPlayFile(playerId, filePath);
            if(ret == 0)
            {
                this.filePath = filePath;
                loadFileInfo();
                paused = false;
                return true;
            }
        }
        else if(isRemote)
        {
            this.filePath = filePath;
            paused = false;
            if(remoteCam.startRemotePlay(this.filePath))
                return true;
        }
        return false;
    }

    void adjustLayoutForOrientation()
    {
        int ori = getResources().getConfiguration().orientation;
        if(ori != Configuration.ORIENTATION_LANDSCAPE)
            ori = getResources().getConfiguration().orientation;
    }

    /**
     * State 0 marks the end of playback: playState becomes 2, so tick closes the screen about two
     * seconds later. State 2 stops the stream player, and other values do nothing.
     */
    void onPlayState(int newState)
    {
        switch(newState)
        {
            case 0:
                Log.d("AsfPlayerActivity", "Play File Stop ");
                playState = 2;
                break;
            case 2:
                P2PCommSev srv = P2PCommSev.getInstance();
                if(srv != null)
                    srv.streamPlayer.stopPlay(playerId);
                break;
        }
    }

    public void onRemoteVideoData(int camID, int frameIndex, byte[] data, int length)
    {
        // Data for another camera, or data received when not in remote mode, is ignored.
        if(!isRemote || remoteCam.getCamID() != camID)
            return;
        // An empty packet marks the end of the remote file and starts the two-second close
        // countdown.
        if(data.length > 0)
            onVideoData(playerId, frameIndex, data, length);
        else
        {
            Log.d("AsfPlayerActivity", "Play File Stop ");
            playState = 2;
        }
    }

    public void onRemoteFrameData(int camID, int timestamp, byte[] data,
                                  int length, int frameType, byte[] bPlayInfo, byte[] decodeInfo, int nFrmW, int nFrmH)
            throws IOException
    {
        if(!isRemote || remoteCam.getCamID() != camID)
            return;

        // A frame of one byte or less is taken as the end of the remote file and is not drawn.
        if(data.length > 1)
            onFrameData(playerId, timestamp, data, length, frameType, bPlayInfo, decodeInfo, nFrmW, nFrmH);
        else
        {
            Log.d("AsfPlayerActivity", "Play File Stop ");
            playState = 2;
        }
    }

    /**
     * Builds the screen. The play button starts hidden, taps on the video view go to onClick, and
     * GL events go to onViewEvent. Because hideCountdown is still 0, updateToolVisibility hides
     * the tool bar if it was visible. A playState of -1 means playback has not ended.
     */
    void initViews()
    {
        //界面对象
        fileNameView = (TextView)findViewById(R.id.lbPlayFile);
        timeView = (TextView)findViewById(R.id.lbPlayTime);
        playButton = (ImageButton)findViewById(R.id.btnPlay);
        playButton.setOnClickListener(this);
        playButton.setVisibility(View.GONE);
        videoView = (GLESMyCamView)findViewById(R.id.liveImgView);
        videoView.setOnClickListener(this);
        videoView.eventListener = this;
        videoView.setBackGrdColor(0xff<<24);
        toolLayout = (FrameLayout)findViewById(R.id.layPlayerTool);

        //工具栏的控件
        seekBar = (SeekBar)findViewById(R.id.sekPlayerPos);
        seekBar.setOnSeekBarChangeListener(this);

        //tool bar
        fileNameView.setText("");
        timeView.setText("");
        updateToolVisibility();

        //load playFile information
        totalTime = 0;
        playState = -1;

        // A temporary range until loadFileInfo sets the max to the file length in milliseconds.
        seekBar.setMax(100);
        seekBar.setProgress(0);
        videoView.render.initDisplay();
    }

    /**
     * A stop from the remote camera is posted as message 5, which starts the close countdown on
     * the main thread.
     */
    public void onRemoteStop(int camID)
    {
        if(!isRemote || remoteCam.getCamID() != camID)
            return;
        Message msg = Message.obtain();
        msg.what = 5;
        handler.sendMessage(msg);
    }

    /**
     * Resumes local playback that a tap paused: ASFPausePlay is called with 1, the play button
     * hides and paused is cleared. Does nothing when not paused or when playing a remote file.
     */
    void pausePlayback()
    {
        if(paused && isLocalFile)
        {
            nvcP2PComm.ASFPausePlay(playerId, 1);
            playButton.setVisibility(View.GONE);
            paused = false;
        }
    }

    //更新浮动工具条显示(屏幕单击事件）
    void updateToolVisibility()
    {
        // Shows a hidden bar only while the countdown is positive, and hides a visible bar once
        // the countdown is 0 or less; a visible bar with time left stays as it is.
        if(toolLayout.getVisibility() == View.GONE)
        {
            if(hideCountdown > 0)
                toolLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            if (hideCountdown < 1)
                toolLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the length and the end state. It then reads the length and frame size from the active
     * source and pushes them to the seek bar, the render and the labels.
     */
    void loadFileInfo()
    {
        totalTime = 0;
        playState = -1;	//播放结束标志
        if(isLocalFile)
        {
            totalTime = nvcP2PComm.ASFGetPlayFileTimeLong(playerId);
            int res = nvcP2PComm.ASFGetPlayFileResultion(playerId);
            // The native result packs the width in the high 16 bits and the height in the low 16
            // bits; for example, 0x050002D0 gives 1280 x 720.
            frameWidth = (res>>16);
            frameHeight = (res&0x00ffff);
        }
        else if(isRemote)
        {
            totalTime = remoteCam.getRemotePlayTimeLong();
            frameHeight = remoteCam.remotePlayInfo.FrmH;
            frameWidth = remoteCam.remotePlayInfo.FrmW;
            int frmW = remoteCam.remotePlayInfo.FrmW;
        }
        // Only the part after the last '/' is shown. A path without '/' is shown whole, because
        // lastIndexOf returns -1 and the substring starts at 0.
        String fname = filePath.substring(filePath.lastIndexOf("/")+1);
        fileNameView.setText(fname);

        seekBar.setMax(totalTime);
        seekBar.setProgress(0);
        videoView.render.setFrameSize(frameWidth, frameHeight);
        updateProgress(0);
    }

    /**
     * Called once per second from message 0. Both countdowns act only while positive, so a
     * hideCountdown of 0 and a playState of -1 stay idle. The screen closes when playState steps
     * from 1 to 0.
     */
    void tick()
    {
        if(hideCountdown > 0)
        {
            hideCountdown--;
            if(hideCountdown == 0)
            {
                updateToolVisibility();
            }
        }

        if(playState > 0)
        {
            playState--;
            if(playState == 0)
            {
                finish();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {

    }

    /**
     * Seeks only when the finger is lifted, using the bar value as milliseconds. For a local file,
     * a paused player is also resumed after the seek.
     */
    @Override
    public void onStopTrackingTouch(SeekBar bar) {

        //回放定位
        if(bar == seekBar)
        {
            if(isLocalFile)
            {
                nvcP2PComm.ASFGotoTimeV(playerId, bar.getProgress());
                pausePlayback();
            }
            else if(isRemote)
            {
                remoteCam.seekRemotePlay(bar.getProgress());
            }
        }
    }

    /**
     * Stops the native player if it is running, or else the remote playback. It then stops the
     * stream player, frees the snapshot bitmap and clears the render. Both source flags end up
     * false, so later frame callbacks are dropped until startPlay sets one again.
     */
    public void stopPlayback()
    {
        if(isLocalFile)
        {
            if (nvcP2PComm.ASFisRuning(playerId) > 0)
                nvcP2PComm.ASFStopPlay(playerId);
        }
        else if(isRemote)
            remoteCam.stopRemotePlay();

        P2PCommSev srv = P2PCommSev.getInstance();
        if(srv != null)
            srv.streamPlayer.stopPlay(playerId);

        if(snapshotFrame != null)
        {
            if(!snapshotFrame.isRecycled())
                snapshotFrame.recycle();
            snapshotFrame = null;
        }

        videoView.render.clear();
        System.gc();
        isRemote = false;
        isLocalFile = false;
    }

    @Override
    public void onClick(View v)
    {
        // A tap on the video shows the tool bar for 10 seconds, unless playback is paused with
        // time left on the bar, in which case it hides the bar. While a local file plays, the tap
        // also pauses it and shows the play button, which resumes it through pausePlayback.
        if(v == videoView)
        {
            if(hideCountdown == 0 || !paused)
                hideCountdown = 10;
            else
                hideCountdown = 0;
            updateToolVisibility();
            if(!paused && isLocalFile)
            {
                nvcP2PComm.ASFPausePlay(playerId, 0);
                playButton.setVisibility(View.VISIBLE);
                paused = true;
            }
        }
        else if(v == playButton)
            pausePlayback();
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        Log.d("AsfPlayerActivity", "AsfPlayerActivity.onConfigurationChanged");
        // Any exception raised while handling the configuration change is caught and ignored.
        try
        {
            super.onConfigurationChanged(config);
            adjustLayoutForOrientation();
        }
        catch(Exception error)
        {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_asf_player);
        Log.d("AsfPlayerActivity", "AsfPlayerActivity.onCreate");

        initViews();
        // A daemon timer whose first tick comes after one second, then one every second; onDestroy
        // cancels it.
        timer = new Timer(true);
        timer.schedule(progressTask, 1000, 1000);//定时器：每秒获取录像进度

        instance = this;
        System.gc();

        // The extra "file" selects local playback. Otherwise "rmt_file" together with "camid"
        // selects remote playback on that camera, which is skipped if the camera is unknown.
        String file = (String)this.getIntent().getSerializableExtra("file");

        if(file != null)
        {
            isLocalFile = true;
            startPlay(file, true);	//播放目标录像
            // A snapshot beside the local file, with the same name plus .jpg, is requested only
            // when that image does not exist yet.
            snapshotPath = file + ".jpg";
            FileTool tool_snapshot = new FileTool(this);
            snapshotPending = !tool_snapshot.fileExists(snapshotPath);
        }
        else
        {
            file = (String)this.getIntent().getSerializableExtra("rmt_file");
            Integer camid = (Integer)this.getIntent().getSerializableExtra("camid");
            if(file != null && camid != null)
            {
                isLocalFile = false;
                remoteCam = CamManager.getInstance().getCamById(camid);
                if (remoteCam != null) {
                    // Any remote playback already running on that camera is stopped first.
                    remoteCam.stopRemotePlay();
                    isRemote = true;
                    startPlay(file, false);
                }
            }
        }

        adjustLayoutForOrientation();
        // The render's nonHDH264Device flag is the negation of the device's ISHDH264Device result;
        // local playback leaves the flag unchanged.
        if (remoteCam != null)
            videoView.render.nonHDH264Device = !remoteCam.devInfo.ISHDH264Device();
    }

    @Override
    protected void onDestroy()
    {
        Log.d("AsfPlayerActivity", "AsfPlayerActivity.onDestroy");
        instance = null;
        // The timer is cancelled before playback is torn down, so no tick runs during teardown.
        timer.cancel();
        stopPlayback();
        System.gc();
        super.onDestroy();
    }

}
