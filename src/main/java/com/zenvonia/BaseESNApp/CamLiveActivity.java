/*
 * Shows the live picture of one camera and its cloud history, with tool bars for sound, talkback,
 * snapshots, local recording, lights, pan-tilt and resolution. onCreate finds the camera from the
 * ID in the launching intent, builds the views and starts a one-second timer, and the lifecycle
 * methods open, pause and close the camera's data channel. Frames and device events arrive through
 * public callbacks such as onFrameReceived, onStreamFrame and onDeviceEvent; these update counters
 * and post message codes to a Handler, which runs most of the view work. onStatsTick runs on each
 * timer tick and drives the cloud timeline, download progress, recovery when no data arrives,
 * automatic resolution changes and tool-bar auto-hide. Cloud playback, recording and talkback
 * share the cam object and the flags cloudPlaying, recordTiming and talking.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.CamZoomView;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.FrameQueue;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.TimeLine.EsnTimeLineView;
import com.zenvonia.p2pComm.TimeLine.OnBarMoveListener;
import com.zenvonia.p2pComm.TimeLine.OnBarTimeDrawListener;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.bean.BeanSysCfg;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.CustomGallery.DpConverter;
import com.zenvonia.p2pComm.tools.CustomPermissionTools.PermissionCallback;
import com.zenvonia.p2pComm.tools.CustomPermissionTools.PermissionsUtil;
import com.zenvonia.p2pComm.tools.CustomPopupWindow.CalendarPopupWindow;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.DateTimeTools;
import com.zenvonia.p2pComm.tools.DisplayUtil;
import com.zenvonia.p2pComm.tools.Logger;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

// 实时视频界面。
public class CamLiveActivity extends Activity implements GestureDetector.OnGestureListener,
        View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener, PopupWindow.OnDismissListener,
        SeekBar.OnSeekBarChangeListener, CamZoomView.OnTapListener, EsnCheckBox.OnCheckChangeListener,
        OnBarMoveListener, OnBarTimeDrawListener, GLESMyCamView.TouchListener,
        CalendarPopupWindow.ItemSelectListener, CalendarPopupWindow.DayClickListener {

    /**
     * Config row for the "h264dec_type" key, loaded again each time showDecodeDialog opens. A
     * value ending in "S" shows the GPU box unchecked, and OK writes back "H" when the box is
     * checked or "S" when it is not. It is a field, like camStore, so the OK button's listener can
     * reach it.
     */
    BeanSysCfg h264DecConfig;
    DBCamStore camStore;//数据库对象
    /**
     * Bound anew from the decode dialog each time it opens; onCheckChanged compares the box it is
     * given against this field to update gpuLabel.
     */
    EsnCheckBox gpuCheckBox;
    TextView gpuLabel;

    /**
     * Chooses the text format of the per-window stats label in onStatsTick: with fps, stream speed
     * and megabytes used when true, or speed and megabytes only when false.
     */
    public static boolean showFps = false;
    public static boolean autoStart = true;
    /**
     * When true, endTalkDelayed shows the talkback failure message each time the talk button is
     * released.
     */
    public static boolean showAudioCallFail = false;
    /**
     * Set in onStart and cleared in onStop and onDestroy, so getInstance returns null while the
     * screen is stopped.
     */
    private static CamLiveActivity m_Inst = null;

    public static String calendarCurrMonthKey = "calendar_currmonth";

    private TextView camNameLabel;
    private TextView liveTimeLabel;
    private TextView fpsLabel;
    private GLESMyCamView liveView;
    private FrameLayout toolLayout = null;
    private FrameLayout liveToolsLayout;

    private LinearLayout miniTopToolsLayout;

    private RelativeLayout cloudToolsLayout;
    private LinearLayout mediaToolsLayout;

    private LinearLayout bottomToolsLayout;
    private LinearLayout bottomUpperToolsLayout;

    private View miniLandView;


    /**
     * Filled by initResolutions with three or four labels before initViews builds the spinner
     * adapter. The array length changes how selectResolution and syncResolutionUi map spinner
     * positions to video modes.
     */
    String[] resolutions;
    private ArrayAdapter resolutionAdapter;
    private CamDevice cam;       // 摄像机对象

    private RadioButton recIndicator = null;

    // 表示摄像机是否正在录像。
    private boolean recordTiming = false;

    // 摄像机开始录像时间。
    private Date recordStartTime;
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss");

    // 保存视频时的分辩率。
    int recWidth = 0;
    int recHeight = 0;

    // 等待按收到的视频分辨率保存录像的标志。
    volatile boolean pendingRecord = false;

    // 预置点操作模式：1 调用，2 设置。
    int presetMode;
    LinearLayout cloudPlayLayout;
    RelativeLayout currDayLayout;
    ImageView layShowButton;
    ImageView closeImage;
    ImageView currentImage;
    ImageView downloadImage;
    TextView currDayLabel;
    TextView cloudTimeLabel;
    EsnTimeLineView timeLineView;

    private Spinner resolutionSpinner = null;
    private ImageView brightIcon = null;
    private ImageView contrastIcon = null;
    private SeekBar brightSeek = null;
    private SeekBar contrastSeek = null;
    private ImageView decodeIcon = null;
    private ImageView smgIcon = null;
    private ImageView speakerIcon = null;
    private ImageView talkIcon = null;
    private ImageView snapshotIcon = null;
    private ImageView recIcon = null;
    private ImageView ledIcon = null;
    private ImageView rgbLedIcon = null;
    private ImageView backIcon = null;
    private ImageView talkButton = null;



    private ImageView setupButton;
    private ImageView batteryIcon;

    private RelativeLayout innerLiveLayout;
    private LinearLayout miniTopLayout;

    private View innerMaskTop;
    private View innerMaskBottom;

    private LinearLayout ledCtlLayout = null;
    private ImageView ledCtlIcon = null;
    private SeekBar ledSeek = null;

    private LinearLayout brightToolLayout = null;
    private LinearLayout contrastToolLayout = null;

    private ImageView toolBrightIcon = null;
    private ImageView toolContrastIcon = null;
    private ImageView toolLedIcon = null;

    private ImageView presetSaveIcon = null;
    private ImageView presetGoIcon = null;
    private LinearLayout presetLayout = null;
    private TextView presetLabel = null;
    private Button presetButtons[] = null;
    /**
     * Size of presetButtons; initViews wires six button ids, and a click on button z sends preset
     * number z + 1.
     */
    final int maxPresets = 6;

    private ImageView miniBackButton;
    private ImageView miniWifiIcon;
    private ImageView miniFullScreenIcon;

    private DateTimeTools dateFormatter;

    private TextView miniDateLabel;


    /**
     * Playback position in milliseconds. During cloud play it comes from each stream frame, while
     * live the tick sets it to the wall clock. seekCloud, cancelDownload and the download menu use
     * it as the point to resume from.
     */
    long cloudTime = 0;

    /**
     * Set in initViews from cam.isCloudSupported(). It decides whether onStatsTick runs the
     * download, pause and timeline logic or just shows the wall clock.
     */
    boolean cloudAvailable;
    boolean cloudPlaying;                //正在云播
    boolean cloudPaused;                 //云播暂停
    boolean downloading = false;         //正在下载

    ProgressDialog downloadDialog = null;

    AudioManager audioManager = null;    //音频管理器

    /**
     * Throttle counter for onProgressChanged. It is cleared when a drag starts, and only every
     * sixth change sends a brightness or contrast command.
     */
    private int progressSkip = 0;
    /**
     * True only while syncResolutionUi moves the spinner and seek bars. The listeners check it so
     * those moves send no commands back to the camera.
     */
    private boolean updatingUi = false;
    /**
     * Number of ticks during which syncResolutionUi leaves the spinner alone after the user picks
     * a resolution. onItemSelected sets it to 10, and onStatsTick counts it down and syncs again
     * when it reaches zero.
     */
    private int resolutionCooldown = 0;
    private GestureDetector gestureDetector = new GestureDetector(this);
    /**
     * Counts consecutive stats windows with an average below 10 fps on HD H.264 devices; reset on
     * any faster window.
     */
    private int lowFpsCount = 0;
    /**
     * Streams to restore in onResume: bit 1 for video and bit 2 for audio, written by onPause when
     * it closes the data channel.
     */
    private int pendingResumeFlags = 0;

    /**
     * Bytes received since onCreate. resetStats leaves it alone, so the megabytes-used figure
     * keeps growing across stats windows.
     */
    private int totalBytes;
    private int displayWidth;
    private int displayHeight;
    private int displayTopY;
    /**
     * Cleared in onPause, onStop and onDestroy. onFrameReceived and onFrameMessage drop all work
     * while it is false.
     */
    private volatile boolean playing;
    /**
     * Gate for onStatsTick: ticks do nothing between onPause and the next onResume.
     */
    private boolean active;
    /**
     * frameBytes, frameCount, uptimeTicks and firstFrameTime make up one averaging window.
     * resetStats zeroes them in onResume and after each window in onStatsTick.
     */
    private int frameBytes;
    private int frameCount;
    private int uptimeTicks;
    private long firstFrameTime;
    /**
     * Seconds since data last arrived. Frame, audio and stream callbacks reset it, and onStatsTick
     * raises it and takes recovery steps at set counts.
     */
    private int errorTicks;
    /**
     * Fallback frame rate worked out once by getRecordFps from frameCount and uptimeTicks; once
     * nonzero it is reused.
     */
    private int realFps = 0;
    /**
     * Becomes true on the first video frame and is reset in onStart. onStatsTick lowers the
     * resolution at ticks 8 and 10 only while it is still false.
     */
    private boolean connected = false;
    private SimpleDateFormat dateFormat
            = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
    /**
     * Last picture buffer handed to liveView.feedFrame. saveSnapshot writes it straight to the
     * file when it is longer than 32 bytes, instead of asking the view or the camera for a
     * picture.
     */
    private byte[] lastFrame = null;
    private int lastFrameLen = 0;
    /**
     * Bitmap reused by onFrameMessage. In decode mode 2 it is rebuilt only when the frame size
     * changes; in other modes it is decoded again from JPEG for each message.
     */
    Bitmap frameBitmap = null;
    int frameHeight = 0;
    int frameWidth = 0;
    /**
     * Mode reported by the last frame callback. A value of 2 selects MP4 for recording and
     * downloads and the raw-pixel path in onFrameMessage; any other value selects AVI.
     */
    int decodeMode = 0;
    /**
     * Time of the last single tap that did not toggle the orientation, used by checkDoubleTap.
     */
    long lastTapTime = 0;

    /**
     * Link state read in onStart. On the network timeout in onStatsTick, cam.useRelay is set to
     * whether this value was 2, before reconnecting.
     */
    int linkMode = 0;

    // 是否正在语音对讲。
    volatile boolean talking = false;

    boolean orientationChanging = false;
    private ProgressDialog loadingDialog = null;
    /**
     * True when the intent extra "call_win" equals "win4". exitLive and the landscape back button
     * then set CamShow4Activity.pendingRefresh, and onDestroy keeps the audio channel connected.
     */
    boolean fromWin4 = false;
    /**
     * Records which path the last saveSnapshot took, so a saved file either gets registered at
     * once or waits for the GL view to empty its buffer.
     */
    private boolean snapshotUsesGl = false;
    /**
     * File written by a GL snapshot that is still waiting for its media-scan broadcast;
     * finishSnapshot clears it after sending.
     */
    File snapshotFile = null;
    /**
     * A single Toast is reused so that a new message replaces the text on screen instead of
     * queuing behind the old one.
     */
    Toast toast = null;
    private AppCustomize customize = null;
    private CalendarPopupWindow calendarPopup = null;
    /**
     * Multiplied by 24 in buildDayMap to get the 86400-second span of one calendar day.
     */
    public final int secondsPerHour = 60 * 60; //一小时的秒数
    /**
     * Date picked in the calendar, and the flag saying a pick happened. onDismiss uses the flag to
     * choose between seeking to the date and resuming the old position.
     */
    private Date selectedDate = null;
    boolean calendarSelected = false;

    private boolean cloudDragging = false;
    Date nowDate = new Date();
    /**
     * Updated by applyOrientation from the current configuration; layout, label and talk-icon code
     * branch on it.
     */
    private boolean landscape = false;
    /**
     * True for the compact layout chosen in onCreate. Its views differ from the standard layout,
     * so many methods pick which fields to touch by this flag.
     */
    private boolean miniCam = false;
    private ImageView cloudDownloadLandIcon;
    private ImageView miniWifiLandIcon;
    private TextView cloudTimeMiniLabel;
    private ImageView landSnapshotIcon;
    private ImageView landRecIcon;
    private ImageView landSpeakerIcon;
    private ImageView landTalkIcon;
    private ImageView landPortScreenIcon;
    private ImageView landCloseIcon;
    /**
     * Popup for choosing brightness or contrast on the compact layout. It is created on first use
     * with group id 1, and onPopupItemSelected handles its picks.
     */
    private CalendarPopupWindow BrightPopup;
    private RelativeLayout cloudTimeLineLayout;
    private ImageView flipVIcon = null;
    private ImageView flipHIcon = null;
    private ImageView ptzHorizontalIcon = null;

    private ImageView ptzVerticalIcon = null;

    private ImageView topMountIcon = null;
    private ImageView wallMountIcon = null;
    private ImageView deskMountIcon = null;
    private ImageView switchVrIcon = null;

    /**
     * Daemon timer that only posts MSG_UPTIME_TICK each second; cancelled and cleared in
     * onDestroy.
     */
    private Timer m_timer;

    /**
     * Returns the activity only between onStart and onStop; callers must handle null.
     */
    public static CamLiveActivity getInstance() {
        return m_Inst;
    }

    /**
     * Runs from MSG_GL_SNAPSHOT. While liveView still holds buffered frames it posts itself again
     * 200 ms later. Once the buffer is empty it broadcasts a media-scan request for snapshotFile
     * so the gallery finds the picture, then shows the saved toast and clears the file. If
     * snapshotFile is already null when the buffer empties, nothing is sent.
     */
    private void finishSnapshot() {
        if (liveView.getBufferedCount() == 0) {
            if (snapshotFile != null) {
                Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                Uri contentUri = Uri.fromFile(snapshotFile);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
                showToast(getResources().getString(R.string.strinfo_SnapshotSave));
                snapshotFile = null;
            }
        } else {
            Message message = Message.obtain();
            message.what = MSG_GL_SNAPSHOT;
            handler.sendMessageDelayed(message, 200);
        }
    }

    /**
     * Order matters here. customize and the layout choice come first because miniCam decides which
     * views exist. The camera is resolved before initResolutions and initViews because both read
     * its capabilities. The timer starts after the views exist because each tick touches them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,//保持屏幕常亮
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
        customize = AppCustomize.getInstance(this);
        // Any app type other than the compact one gets the standard layout; miniCam records the
        // choice for every later layout branch.
        if (AppCustomize.appType != AppCustomize.CamType.ESNAPP_IMINICAM) {
            setContentView(R.layout.activity_cam_live);
            miniCam = false;
        } else {
            setContentView(R.layout.activity_cam_live_iminicam);//设置界面
            miniCam = true;
        }
        sdCard = new SDCardTool(this);
        dateFormatter = new DateTimeTools(this);
        //获取cam
        BeanCam camBean = (BeanCam) getIntent().getSerializableExtra("cam");
        if (camBean.getID() == 0) {
            cam = null;
        } else {
            cam = CamManager.getInstance().findCamById(camBean.getID());
        }
        if (cam != null) {//如果不为空，加载相关配置信息
            cam.refresh();
            cam.setTalk(false);
            cam.requestDevIPInfor();
            sdCard.prepareCamDir(cam.getUid());
            // Must run before initViews, which builds the resolution adapter from the resolutions
            // array.
            initResolutions();
        }
        recordTiming = false;
        totalBytes = 0;
        initViews();//初始化视图

        // First tick one second after creation, then every second. m_task only posts a message, so
        // onStatsTick runs on the handler's thread rather than the timer thread.
        m_timer = new Timer(true);
        m_timer.schedule(m_task, 1000, 1000);
        errorTicks = 0;

        // Default SPS use is turned on only for devices that do not report HD H.264.
        liveView.setUseDefSPS(!cam.videoParam.ISHDH264Device());

        // 全景摄像机的安装方式：1 吸顶，2 壁挂，3 桌面，0 普通。
        if (cam.videoParam.isVRCamTopMount()){
            liveView.setDisplayMode(1);
        }else if (cam.videoParam.isVRCamWallMount()){
            liveView.setDisplayMode(2);
        }else if (cam.videoParam.isVRCamDeskMount()){
            liveView.setDisplayMode(3);
        }else {
            liveView.setDisplayMode(0);
        }

        // Created after the views; onDestroy clears it.
        frameQueue = new FrameQueue();

        playing = true;
    }

    /**
     * Builds the resolution labels from the camera's reported abilities. Standard-family cameras
     * without the full-HD remark get fixed names such as "1080p"; the other branch uses localized
     * quality names. The count matters: with three entries selectResolution shifts each index up
     * by one, so picking the first of three sends the settings of the second of four.
     */
    void initResolutions() {
        // 根据摄像机的能力可设置的分辨率名称。
        if (AppCustomize.getInstance().isStandardCamFamily()
                && cam.devInfo.isDeviceSupportFullHDRemark()==false) {
            if (cam.videoParam.isHD2k4kDevice() &&
                    customize.getAppType()!=AppCustomize.CamType.ESNAPP_LIZACAM
                    ) {
                resolutions = new String[4];
                //4K，2K，1080p,720p
                resolutions[0] = "4K";
                resolutions[1] = "2K";
                resolutions[2] = "1080p";
                resolutions[3] = "720p";
            } else if (cam.videoParam.ISHDH264Device()) {
                if (cam.videoParam.isCam16X9ResluCam()) {
                    resolutions = new String[4];
                    resolutions[0] = "1080p";
                    resolutions[1] = "960p";
                    resolutions[2] = "720p";
                    resolutions[3] = "640p";
                }else if(cam.videoParam.isVRCam()){
                    resolutions = new String[4];
                    resolutions[0] = "1296p";
                    resolutions[1] = "720p";
                    resolutions[2] = "640p";
                    resolutions[3] = "480p";
                } else {
                    resolutions = new String[4];
                    resolutions[0] = "1080p";
                    resolutions[1] = "720p";
                    resolutions[2] = "640p";
                    resolutions[3] = "480p";
                }
            } else if (AppCustomize.getInstance().isRecorderFamily()) {//记录仪类只有三种分辨率
                resolutions = new String[3];
                resolutions[0] = "1080p";
                resolutions[1] = "640p";
                resolutions[2] = "480p";
            } else {
                resolutions = new String[3];
                resolutions[0] = "720p";
                resolutions[1] = "640p";
                resolutions[2] = "480p";
            }
        } else {
            if (cam.videoParam.ISHDH264Device()&&!AppCustomize.getInstance().isP2pOrKeekoon()) {
                if (!cam.videoParam.ISFullHDDevice()&&!cam.devInfo.isDeviceSupportFullHDRemark()) {
                    resolutions = new String[4];
                    resolutions[0] = getString(R.string.str_resu_HD);
                    resolutions[1] = getString(R.string.str_resu_High);
                    resolutions[2] = getString(R.string.str_resu_Middle);
                    resolutions[3] = getString(R.string.str_resu_Low);
                }else {
                    resolutions = new String[4];
                    resolutions[0] = getString(R.string.str_resu_FullHD);
                    resolutions[1] = getString(R.string.str_resu_HD);
                    resolutions[2] = getString(R.string.str_resu_Middle);
                    resolutions[3] = getString(R.string.str_resu_Low);
                }
            } else {
                resolutions = new String[3];
                resolutions[0] = getString(R.string.str_resu_High);
                resolutions[1] = getString(R.string.str_resu_Middle);
                resolutions[2] = getString(R.string.str_resu_Low);

            }
        }
    }

    /**
     * Shows an indeterminate dialog that cannot be cancelled, titled with the camera name.
     * keyListener makes Back leave the screen instead. onFrameMessage and the recovery steps in
     * onStatsTick dismiss it.
     */
    void showProgress(String strMsg) {
        loadingDialog = ProgressDialog.show(this, camNameLabel.getText(), strMsg, true, false, null);
        loadingDialog.setOnKeyListener(keyListener);
    }

    void showLoading() {
        showProgress(getString(R.string.str_live_loading));
    }

    /**
     * Resets the per-visit state before frames can arrive: m_Inst is published, the error counter
     * and connection flag are cleared, and the link state is saved for the timeout path. The
     * camera gets two refreshes, talk is turned off and the decoder work mode is set to 1. The
     * loading dialog comes last and stays up until the first frame.
     */
    @Override
    protected void onStart() {
        super.onStart();
        System.gc();
        orientationChanging = false;
        frameBitmap = null;
        m_Inst = this;

        errorTicks = 0;
        lastTapTime = 0;
        linkMode = cam.getLinkState();
        resolutionCooldown = 0;
        playing = true;
        active = true;
        connected = false;

        if (cam != null) {//打开Cam指令通道
            cam.resetSleepTimer();
            cam.refresh();
            cam.refresh();
            cam.setTalk(false);
            cam.querySleepModeConfig();
            nvcP2PComm.setP2PDecoderWorkMode(1, cam.getHandle());
        }

        // Extra "call_win" says which screen opened this one; only the value "win4" changes later
        // behaviour.
        String from_win=getIntent().getStringExtra("call_win");

        if(from_win!=null){
            if(from_win.equals("win4")){
                fromWin4=true;
            }
        }

        //打开数据通道
        if (cam != null) {
            // The audio channel is reconnected and unpaused only when the camera is already set to
            // receive audio.
            if (cam.isAudioRecving()) {
                P2PCommSev p2p = P2PCommSev.getInstance();
                p2p.connectChannel(cam.getHandle());
                p2p.setChannelPaused(false);
            }
        }
        showLoading();
    }

    /**
     * Starts a fresh stats window and restores what onPause closed. For example, flags 3 reopen
     * video and audio with setStreamRecv(true, true), while flags 1 reopen video only. During a
     * recording onPause leaves the flags at 0 and the channel open, so nothing is reopened.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //恢复到onPause之前的状态
        resetStats();
        onRecordStatus();//更新录像状态
        applyOrientation();
        cam.refresh();//请求摄像机状态信息

        playing = true;
        active = true;
        if (customize.isEnabled()) {
            // Audio focus is requested only when the customization is enabled and the camera is
            // receiving audio.
            if (cam.isAudioRecving()) {//如果音频接收状态是开着的，请求音频焦点
                requestAudioFocus();
            }
        }
        if (pendingResumeFlags != 0) {//onPause()时赋值
            cam.setStreamRecv((pendingResumeFlags & 1) > 0,
                    (pendingResumeFlags & 2) > 0);//(接收视频，音频)
            pendingResumeFlags = 0;
        }

    }

    /**
     * Stops frame handling and ticks at once. If nothing is recording it notes the streams that
     * were on and closes the data channel. A recording keeps the channel open so it continues in
     * the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        playing = false;
        active = false;
        pendingResumeFlags = 0;
        if (!recordTiming) {//如果不是录像
            pendingResumeFlags = 1;
            if (cam.isAudioRecving()) {//如果音频接收状态是开着的
                pendingResumeFlags |= 2;
            }
            cam.closeDataChannel(true);
        }
        // In the standard layout, leaving while in landscape posts MSG_TOGGLE_ORIENTATION. The
        // configuration is still landscape then, so the toggle requests portrait.
        if (!miniCam && landscape){//如果不是miniApp && 是横屏
            //横竖屏切换
            Message message = Message.obtain();
            message.what = MSG_TOGGLE_ORIENTATION;
            handler.sendMessage(message);
        }
    }

    //关闭界面
    @Override
    protected void onStop() {
        // Stops local recording and GL playback before saving the camera bean to the database, so
        // the stored state matches a stopped session. Cloud playback is switched back to live so
        // the next visit starts live, and m_Inst is cleared before super.onStop.
        playing = false;
        active = false;
        // 关闭客户端录像。
        stopCamRecording();

        liveView.stopPlayback();
        //关闭加载对话框
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (customize.isEnabled()) {
            if (audioManager != null && audioFocusListener != null) {
                //取消音频焦点的请求
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }
        orientationChanging = false;

        DBCamStore dBCamStore = DBCamStore.getInstance(this);
        dBCamStore.saveCamera(this.cam.getCamBean());
        // 如果正在播放历史视频，则关闭播放。
        if (cloudPlaying) {//如果正在播放云视频
            switchCloudPlay(false, System.currentTimeMillis());//切换到直播
        }
        m_Inst = null;
        super.onStop();
    }

    // 关闭程序。
    @Override
    protected void onDestroy() {
        // The timer is cancelled and queued ticks are removed first, so onStatsTick cannot run
        // against a torn-down screen.
        miniCam = false;
        playing = false;
        active = false;
        frameQueue.clear();
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
        handler.removeMessages(MSG_UPTIME_TICK);

        // 截图。
        if (sdCard.isSDCardReady() && (cam != null)) {
            String strSnpPath = sdCard.getLogoPath(cam.getUid());
            if (saveSnapshot(strSnpPath, false)) {
                //存储logo路径到摄像机中
                Log.d("GLESSnapshotMaker","m_Cam.UpdateCameraLogo" );
                cam.setSnapshotPath(strSnpPath);

                //在列表中刷新
                CamListActivity camListFrg = CamListActivity.getInstance();
                if (camListFrg != null) {
                    camListFrg.postRefresh(2000, cam);
                }
            }
        }

        frameBitmap = null;
        // The audio channel is disconnected and paused only when this screen was not opened from
        // "win4".
        if (cam.isAudioRecving()) {
            P2PCommSev p2p = P2PCommSev.getInstance();
            if (!fromWin4){
                p2p.disconnectChannel(cam.getHandle());
                p2p.setChannelPaused(true);
            }
        }

        m_Inst = null;
        System.gc();
        super.onDestroy();
    }



    /**
     * Back is always consumed and routed to exitLive, so the same exit steps run as from the
     * loading dialog; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean rv = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitLive();
            rv = true;
        }
        if (!rv) {
            rv = super.onKeyDown(keyCode, event);
        }
        return rv;
    }

    /**
     * Reads the current configuration rather than a requested one. It updates landscape, applies
     * the compact landscape or portrait layout for that app type, and passes the orientation to
     * the camera and the timeline. Called from onResume and onConfigurationChanged.
     */
    void applyOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//如果是横屏
            landscape = true;
            if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_IMINICAM) {
                layoutMiniLandscape();
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//如果是竖屏
            landscape = false;
            if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_IMINICAM) {
                layoutMiniPortrait();
            }
        }
        if (cam != null) {
            cam.setLandscape(landscape);
        }
        timeLineView.setLandscapeLayout(landscape);

        updateScreenSize();
    }

    /**
     * Compact portrait layout. Heights set to 0 dp let the weights share the space. With cloud
     * support the bottom block gets weight 5 against 1 for its upper row, and inside it the cloud
     * player gets 3, cloud tools 2 and media tools 3.8. Without cloud support it falls back to
     * layoutCloudMode.
     */
    private void layoutMiniPortrait() {
        if (miniLandView != null) {
            miniLandView.setVisibility(View.GONE);
        }
        miniTopLayout.setVisibility(View.VISIBLE);        // 显示miniTopLayout

        //设置miniTopToolsLayout透明度
        miniTopToolsLayout.getBackground().setAlpha(255);

        //设置layShowButton为隐藏状态
        layShowButton.setVisibility(View.GONE);


        if (cam.isCloudSupported()) {
            downloadImage.setVisibility(View.VISIBLE);
            currentImage.setVisibility(View.VISIBLE);
            // 显示cloudTimeLabel
            cloudTimeLabel.setVisibility(View.VISIBLE);
            closeImage.setVisibility(View.GONE);

            mediaToolsLayout.setVisibility(View.VISIBLE);

            bottomToolsLayout.setVisibility(View.VISIBLE);
            innerMaskTop.setVisibility(View.VISIBLE);
            innerMaskBottom.setVisibility(View.VISIBLE);
            bottomToolsLayout.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams bottomToolsLayoutLayoutParams = (LinearLayout.LayoutParams) bottomToolsLayout.getLayoutParams();
            bottomToolsLayoutLayoutParams.height = DpConverter.dip2px(this,0);
            bottomToolsLayoutLayoutParams.weight = 5;
            bottomToolsLayout.setLayoutParams(bottomToolsLayoutLayoutParams);

            bottomUpperToolsLayout.setVisibility( View.VISIBLE);
            LinearLayout.LayoutParams bottomUpperToolsLayoutParams = (LinearLayout.LayoutParams) bottomUpperToolsLayout.getLayoutParams();
            bottomUpperToolsLayoutParams.weight = 1;
            bottomUpperToolsLayout.setLayoutParams(bottomUpperToolsLayoutParams);

            LinearLayout.LayoutParams cloudPlayLayoutLayoutParams = (LinearLayout.LayoutParams) cloudPlayLayout.getLayoutParams();
            cloudPlayLayoutLayoutParams.height =DpConverter.dip2px(this,0);
            cloudPlayLayoutLayoutParams.weight = 3;
            cloudPlayLayout.setLayoutParams(cloudPlayLayoutLayoutParams);


            LinearLayout.LayoutParams cloudToolsLayoutLayoutParams = (LinearLayout.LayoutParams) cloudToolsLayout.getLayoutParams();
            cloudToolsLayoutLayoutParams.weight = 2;
            cloudToolsLayout.setLayoutParams(cloudToolsLayoutLayoutParams);
            LinearLayout.LayoutParams mediaToolsLayoutLayoutParams = (LinearLayout.LayoutParams) mediaToolsLayout.getLayoutParams();
            mediaToolsLayoutLayoutParams.weight = 3.8f;
            mediaToolsLayout.setLayoutParams( mediaToolsLayoutLayoutParams);


        }else{ //不支持云录时的界面布局
            layoutCloudMode();
        }
    }

    /**
     * Compact landscape layout. hideCountdown is zeroed so the overlay starts hidden, and the
     * cloud area uses fixed heights (160 dp bottom block, 150 dp player with 5 dp margins) instead
     * of weights. ensureLandToolView runs in every case, so the landscape button strip exists
     * before any update touches it.
     */
    private void layoutMiniLandscape() {
        Log.i("CheckView", "configuration...displayiMiniLandLay");
        hideCountdown = 0;                       // 工具条隐藏计数器置0
        miniTopLayout.setVisibility(View.GONE);
        miniTopToolsLayout.getBackground().setAlpha(100);
        bottomToolsLayout.setVisibility(View.VISIBLE);
        bottomUpperToolsLayout.setVisibility(View.GONE);
        mediaToolsLayout.setVisibility(View.GONE);
        cloudTimeLabel.setVisibility(View.GONE);
        downloadImage.setVisibility(View.GONE);
        closeImage.setVisibility(View.GONE);
        if (cam.isCloudSupported()) {// 是否支持云录
            bottomToolsLayout.setVisibility(View.VISIBLE);
            innerMaskTop.setVisibility(View.GONE);
            innerMaskBottom.setVisibility(View.GONE);
            LinearLayout.LayoutParams bottomToolsLayoutLayoutParams = (LinearLayout.LayoutParams) bottomToolsLayout.getLayoutParams();
            bottomToolsLayoutLayoutParams.weight = 0;
            bottomToolsLayoutLayoutParams.height = DpConverter.dip2px(this,160);
            bottomToolsLayout.setLayoutParams(bottomToolsLayoutLayoutParams);
            LinearLayout.LayoutParams cloudPlayLayoutLayoutParams = (LinearLayout.LayoutParams) cloudPlayLayout.getLayoutParams();
            cloudPlayLayoutLayoutParams.height = DpConverter.dip2px(this,150);
            cloudPlayLayoutLayoutParams.bottomMargin = DpConverter.dip2px(this, 5);
            cloudPlayLayoutLayoutParams.topMargin = DpConverter.dip2px(this, 5);
            cloudPlayLayout.setLayoutParams(cloudPlayLayoutLayoutParams);
            LinearLayout.LayoutParams cloudToolsLayoutLayoutParams = (LinearLayout.LayoutParams) cloudToolsLayout.getLayoutParams();
            cloudToolsLayoutLayoutParams.weight = 3;
            cloudToolsLayout.setLayoutParams(cloudToolsLayoutLayoutParams);
        } else {
            layoutCloudMode();
        }
        ensureLandToolView();
    }

    // 不支持云录时的界面布局。
    private void layoutCloudMode() {
        // Layout for cameras without cloud recording. In portrait the cloud player is hidden and
        // the live area, mask and tools share space by weight (5, 4, 5, 4 and 3). In landscape
        // only a 60 dp strip of cloud tools stays visible, with the timeline, day and time labels
        // hidden.
        downloadImage.setVisibility(View.GONE);
        currentImage.setVisibility(View.GONE);
        if (!landscape) {
            bottomToolsLayout.setVisibility( View.VISIBLE);
            cloudPlayLayout.setVisibility( View.GONE);
            mediaToolsLayout.setVisibility(View.VISIBLE);
            innerMaskTop.setVisibility(View.VISIBLE);
            innerMaskBottom.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams innerLiveLayoutLayoutParams = (LinearLayout.LayoutParams) innerLiveLayout.getLayoutParams();
            innerLiveLayoutLayoutParams.weight = 5;
            innerLiveLayout.setLayoutParams(innerLiveLayoutLayoutParams);
            LinearLayout.LayoutParams innerMaskBottomLayoutParams = (LinearLayout.LayoutParams) innerMaskBottom.getLayoutParams();
            innerMaskBottomLayoutParams.weight = 4;
            innerMaskBottom.setLayoutParams(innerMaskBottomLayoutParams);
            LinearLayout.LayoutParams liveToolsLayoutLayoutParams = (LinearLayout.LayoutParams) liveToolsLayout.getLayoutParams();
            liveToolsLayoutLayoutParams.weight = 5;
            liveToolsLayout.setLayoutParams(liveToolsLayoutLayoutParams);
            bottomToolsLayout.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams bottomToolsLayoutLayoutParams = (LinearLayout.LayoutParams) bottomToolsLayout.getLayoutParams();
            bottomToolsLayoutLayoutParams.height = DpConverter.dip2px(this,0);
            bottomToolsLayoutLayoutParams.weight = 4;
            bottomToolsLayout.setLayoutParams(bottomToolsLayoutLayoutParams);
            bottomUpperToolsLayout.setVisibility(  View.VISIBLE);
            LinearLayout.LayoutParams bottomUpperToolsLayoutParams = (LinearLayout.LayoutParams) bottomUpperToolsLayout.getLayoutParams();
            bottomUpperToolsLayoutParams.weight = 1;
            bottomUpperToolsLayout.setLayoutParams( bottomUpperToolsLayoutParams);
            LinearLayout.LayoutParams mediaToolsLayoutLayoutParams = (LinearLayout.LayoutParams) mediaToolsLayout.getLayoutParams();
            mediaToolsLayoutLayoutParams.weight = 3;
            mediaToolsLayout.setLayoutParams(mediaToolsLayoutLayoutParams);
        } else {
            bottomToolsLayout.setVisibility(View.VISIBLE);
            cloudPlayLayout.setVisibility( View.VISIBLE);
            currDayLayout.setVisibility(View.GONE);
            cloudTimeLineLayout.setVisibility(View.GONE);
            cloudTimeLabel.setVisibility(  View.GONE);
            cloudToolsLayout.setVisibility( View.VISIBLE);
            innerMaskTop.setVisibility(View.GONE);
            innerMaskBottom.setVisibility(View.GONE);
            LinearLayout.LayoutParams bottomToolsLayoutLayoutParams = (LinearLayout.LayoutParams) bottomToolsLayout.getLayoutParams();
            bottomToolsLayoutLayoutParams.weight = 0;
            bottomToolsLayoutLayoutParams.height = DpConverter.dip2px(this,60);
            bottomToolsLayout.setLayoutParams(bottomToolsLayoutLayoutParams);
            LinearLayout.LayoutParams cloudPlayLayoutLayoutParams = (LinearLayout.LayoutParams) cloudPlayLayout.getLayoutParams();
            cloudPlayLayoutLayoutParams.height = DpConverter.dip2px(this,60);
            cloudPlayLayout.setLayoutParams( cloudPlayLayoutLayoutParams);
            LinearLayout.LayoutParams cloudToolsLayoutLayoutParams = (LinearLayout.LayoutParams) cloudToolsLayout.getLayoutParams();
            cloudToolsLayoutLayoutParams.weight = 0;
            cloudToolsLayoutLayoutParams.height = DpConverter.dip2px(this,60);
            cloudToolsLayout.setLayoutParams( cloudToolsLayoutLayoutParams);
        }
    }

    // 获取或创建横屏时的底部工具条。
    private void ensureLandToolView() {
        // Inflates the landscape button strip once and adds it to cloudToolsLayout; later calls
        // only make it visible again. The land* icon fields stay null until the first landscape
        // layout. The talk icon gets a touch listener instead of a click listener so press and
        // release can start and end talk.
        Log.i("CheckView", "getViewiMiniLandBottomTools...landview null:" + Boolean.toString(miniLandView == null));
        if (miniLandView == null) {
            miniLandView = LayoutInflater.from(this).inflate(R.layout.lay_iminicam_land_liveview, null);
            cloudToolsLayout.addView(miniLandView);         // 添加 miniLandView
            cloudTimeMiniLabel = (TextView) miniLandView.findViewById(R.id.lbCurrCloudTime);
            cloudDownloadLandIcon = (ImageView) miniLandView.findViewById(R.id.imgCldDowmload);
            miniWifiLandIcon = (ImageView) miniLandView.findViewById(R.id.img_iMiniWifi);
            landSpeakerIcon = (ImageView) miniLandView.findViewById(R.id.imgLiveSpk);
            landTalkIcon = (ImageView) miniLandView.findViewById(R.id.imgLiveTalk);
            landCloseIcon = (ImageView) miniLandView.findViewById(R.id.imgClose);
            landPortScreenIcon = (ImageView) miniLandView.findViewById(R.id.img_iMiniPortScreen);
            landRecIcon = (ImageView) miniLandView.findViewById(R.id.imgLiveRec);
            landSnapshotIcon = (ImageView) miniLandView.findViewById(R.id.imgLiveSnapshot);
            cloudDownloadLandIcon.setOnClickListener(this);
            miniWifiLandIcon.setOnClickListener(this);
            landSpeakerIcon.setOnClickListener(this);
            landTalkIcon.setOnTouchListener(this);
            landCloseIcon.setOnClickListener(this);
            landPortScreenIcon.setOnClickListener(this);
            landRecIcon.setOnClickListener(this);
            landSnapshotIcon.setOnClickListener(this);
            if (! cam.isCloudSupported()) {
                cloudDownloadLandIcon.setVisibility(View.GONE);
                cloudTimeMiniLabel.setVisibility(View.GONE);
            }
        } else {
            Log.i("CheckView", "this.mLiveLandToolView != null");
            miniLandView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Pads the calendar popup's root on both sides: a quarter of the screen width in landscape and
     * an eighth in portrait. For example, a 1080-pixel-wide screen gets 270 or 135 pixels. Does
     * nothing before the popup exists.
     */
    private void setPopupPadding(boolean bl) {
        if (calendarPopup != null) {
            int dW = DisplayUtil.getScreenWidth(this);
            int weightR = dW / 4;
            int weightL = dW / 8;

            if (bl) {
                //横屏时使用较大的左右边距
                calendarPopup.rootLayout.setPadding(weightR, 0, weightR, 0);
            } else {
                calendarPopup.rootLayout.setPadding(weightL, 0, weightL, 0);
            }
        }
    }


    /**
     * Reapplies the layout for the new orientation. Any exception from the configuration change or
     * the layout code is swallowed, leaving the previous layout in place.
     */
    @Override
    public void onConfigurationChanged(Configuration paramConfiguration) {
        try {
            super.onConfigurationChanged(paramConfiguration);
            Log.i("CheckView", "--------------onConfigurationChanged");
            applyOrientation();
        } catch (Exception localException) {
        }
        return;
    }

    // 切换屏幕方向。
    void toggleOrientation() {
        // Requests the opposite of the current orientation; the request then fixes the screen in
        // that orientation instead of following the sensor. The compact layout shows its top tool
        // bar again when returning to portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            if (miniCam){
                miniTopToolsLayout.setVisibility(View.VISIBLE);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
        }
    }

    // 截屏的代码。
    boolean saveSnapshot(String strPath, boolean bSaveOK) {

        // 使用当前刷新时的jpeg缓存。
        boolean bRet = false;
        // Three ways to get the picture. A cached lastFrame longer than 32 bytes is written
        // straight to the file. Otherwise decode mode 2 asks the GL view to save, and refuses
        // while frames are still buffered. Any other mode asks the camera. bSaveOK true also adds
        // a media record and a toast; false is used for the logo and the recording thumbnail.
        if ((lastFrame != null) && (lastFrame.length > 32)) {
            byte[] aSnapshotData = lastFrame;
            if (bSaveOK) {
                StringBuffer info = new StringBuffer(256);
                info.append(getResources().getString(R.string.strinfo_SnapshotSave));
                //保存到路径，立即保存
                if (sdCard.saveImageFile(strPath, aSnapshotData, aSnapshotData.length, info, true, cam.getUid())) {
                    bRet = true;
                    BeanMediaRec mediaRec = new BeanMediaRec();
                    mediaRec.SetupNewImageSnapshotJPG(strPath, cam.getCamBean());
                    DBCamStore.getInstance(this).insertMediaRec(mediaRec);
                    showToast(info.toString());

                }
            } else {
                if (sdCard.saveImageFile(strPath, aSnapshotData, aSnapshotData.length, null, true, cam.getUid())) {
                    bRet = true;
                }
            }
        } else {//如果为空
            // The GL save returns before the file can be announced, so a successful save posts
            // MSG_GL_SNAPSHOT and finishSnapshot sends the media scan once the view's buffer is
            // empty.
            if (nvcP2PComm.m_nDecodeMode == 2) {  // 硬解码
                if (liveView.getBufferedCount() > 0) {
                    if (bSaveOK) {
                        showToast(getResources().getString(R.string.str_FastOperations));
                    }
                    return false;
                }
                bRet = liveView.saveSnapshot(strPath);
                snapshotUsesGl = true;
            } else {                                                           // 软解码快照
                if (cam != null) {
                    bRet = cam.saveSnapshot(strPath);
                    snapshotUsesGl = false;
                }
            }
            if (bRet) {
                if (bSaveOK) {
                    BeanMediaRec mediaRec = new BeanMediaRec();
                    mediaRec.SetupNewImageSnapshotJPG(strPath, cam.getCamBean());
                    DBCamStore.getInstance(this).insertMediaRec(mediaRec);
                    if (!snapshotUsesGl) {
                        sdCard.addMediaFile(strPath, cam.getUid(), 1);//save
                        showToast(getResources().getString(R.string.strinfo_SnapshotSave));
                    } else {
                        snapshotFile = new File(strPath);
                        Message message = Message.obtain();
                        message.what = MSG_GL_SNAPSHOT;
                        handler.sendMessageDelayed(message, 200);
                    }

                }
            }

        }
        return bRet;

    }

    //创建Menu菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    //更新屏幕大小
    void updateScreenSize() {
        // Stores the display width and height and the top of the visible window frame, which is
        // the status bar height when one is shown.
        WindowManager wm = this.getWindowManager();
        displayWidth = wm.getDefaultDisplay().getWidth();
        displayHeight = wm.getDefaultDisplay().getHeight();
        Rect frame = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        displayTopY = frame.top;
    }

    /**
     * Binds every widget and sets its listener. Some fields exist only in one layout: toolLayout,
     * backIcon and currDayLabel are bound only for the standard layout, and miniTopLayout and the
     * mask views only for the compact one. The closing calls fill labels, the spinner and tool
     * visibility from the camera state just requested.
     */
    void initViews() {
        camNameLabel = (TextView) findViewById(R.id.lbMoveDetLevel);
        liveTimeLabel = (TextView) findViewById(R.id.lbLiveTime);
        fpsLabel = (TextView) findViewById(R.id.lbLiveFps);
        fpsLabel.setText("");
        if (customize.isHdFamily()) {
            fpsLabel.setGravity(Gravity.LEFT);
        }

        batteryIcon = (ImageView) findViewById(R.id.imgBattery);                               //电池图片

        liveView = (GLESMyCamView) findViewById(R.id.liveImgView);
        liveView.setOnClickListener(this);
        liveView.setLongClickable(true);                //设置长按触发
        liveView.setRenderIndex(0);                      //渲染索引
        liveView.listener = this;
        liveView.setBackGrdColor(Color.BLACK);          // 视频背景色

        recIndicator = (RadioButton) findViewById(R.id.rdRecing);
        recIndicator.setVisibility(View.GONE);

        WindowManager wm = this.getWindowManager();
        displayWidth = wm.getDefaultDisplay().getWidth();
        displayHeight = wm.getDefaultDisplay().getHeight();
        gestureDetector.setIsLongpressEnabled(true);



        resolutionSpinner = (Spinner) findViewById(R.id.selLiveResolution);
        brightIcon = (ImageView) findViewById(R.id.imgLiveBrt);
        brightSeek = (SeekBar) findViewById(R.id.sekLiveBrt);
        contrastIcon = (ImageView) findViewById(R.id.imgLiveCst);
        contrastSeek = (SeekBar) findViewById(R.id.sekLiveCst);

        decodeIcon = (ImageView) findViewById(R.id.imgDecode);
        smgIcon = (ImageView) findViewById(R.id.imgSMG);
        speakerIcon = (ImageView) findViewById(R.id.imgLiveSpk);
        snapshotIcon = (ImageView) findViewById(R.id.imgLiveSnapshot);
        recIcon = (ImageView) findViewById(R.id.imgLiveRec);
        talkIcon = (ImageView) findViewById(R.id.imgLiveTalk);
        ledIcon = (ImageView) findViewById(R.id.imgLed);
        rgbLedIcon = (ImageView) findViewById(R.id.imgWRGBLed);

        ledCtlLayout = (LinearLayout) findViewById(R.id.layLedCtl);//LED亮度调整
        ledCtlIcon = (ImageView) findViewById(R.id.imgLedCtl);
        ledCtlIcon.setOnClickListener(this);
        ledSeek = (SeekBar) findViewById(R.id.sekLed);
        ledSeek.setOnSeekBarChangeListener(this);
        ledCtlLayout.setVisibility(View.GONE);


        brightToolLayout = (LinearLayout) findViewById(R.id.layToolBrt);
        contrastToolLayout = (LinearLayout) findViewById(R.id.layToolCst);
        brightToolLayout.setVisibility(View.GONE);
        contrastToolLayout.setVisibility(View.GONE);

        // The RGBW light button is shown only in the compact layout, and only for cameras
        // reporting RGBW support.
        if (!miniCam) {                                 //不是miniCam设备
            rgbLedIcon.setVisibility(View.GONE);
        } else if (cam.videoParam.SupportLEDRGBW()) {            //是否支持RGBW灯
            rgbLedIcon.setVisibility(View.VISIBLE);

        }
        //分辨率适配器
        resolutionAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, resolutions);
        resolutionAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionSpinner.setOnItemSelectedListener(this);
        brightSeek.setOnSeekBarChangeListener(this);
        contrastSeek.setOnSeekBarChangeListener(this);

        //工具条的亮度、对比度按钮
        toolBrightIcon = (ImageView) findViewById(R.id.imgLiveToolBrt);
        toolContrastIcon = (ImageView) findViewById(R.id.imgLiveToolCst);
        toolLedIcon = (ImageView) findViewById(R.id.imgLedToolCtl);       // LED总控制开关
        toolLedIcon.setVisibility(View.GONE);

        toolBrightIcon.setOnClickListener(this);
        toolContrastIcon.setOnClickListener(this);
        toolLedIcon.setOnClickListener(this);

        camNameLabel.setVisibility(View.GONE);                   //隐藏cam标题
        liveTimeLabel.setVisibility(View.GONE);

        presetGoIcon = (ImageView) findViewById(R.id.imgPresetGo);//跳转到预置点
        presetSaveIcon = (ImageView) findViewById(R.id.imgPresetSave);//保存预置点
        presetGoIcon.setOnClickListener(this);
        presetSaveIcon.setOnClickListener(this);
        presetLayout = (LinearLayout) findViewById(R.id.layPreset);
        presetLabel = (TextView) findViewById(R.id.lbPreset);
        presetButtons = new Button[maxPresets];
        presetButtons[0] = (Button) findViewById(R.id.btnPreset1);          //1号预置点
        presetButtons[1] = (Button) findViewById(R.id.btnPreset2);
        presetButtons[2] = (Button) findViewById(R.id.btnPreset3);
        presetButtons[3] = (Button) findViewById(R.id.btnPreset4);
        presetButtons[4] = (Button) findViewById(R.id.btnPreset5);
        presetButtons[5] = (Button) findViewById(R.id.btnPreset6);
        presetButtons[0].setOnClickListener(this);
        presetButtons[1].setOnClickListener(this);
        presetButtons[2].setOnClickListener(this);
        presetButtons[3].setOnClickListener(this);
        presetButtons[4].setOnClickListener(this);
        presetButtons[5].setOnClickListener(this);
        presetLayout.setVisibility(View.GONE);


        brightIcon.setOnClickListener(this);
        contrastIcon.setOnClickListener(this);
        speakerIcon.setOnClickListener(this);
        decodeIcon.setOnClickListener(this);
        smgIcon.setOnClickListener(this);
        snapshotIcon.setOnClickListener(this);
        recIcon.setOnClickListener(this);
        ledIcon.setOnClickListener(this);
        rgbLedIcon.setOnClickListener(this);
        //云播控制
        cloudPlayLayout = (LinearLayout) findViewById(R.id.layCloudPlay);
        cloudTimeLineLayout = (RelativeLayout) findViewById(R.id.layCloudTimeLine);
        currDayLayout = (RelativeLayout) findViewById(R.id.layCurrDay);
        closeImage = (ImageView) findViewById(R.id.imgClose);
        currentImage = (ImageView) findViewById(R.id.imgCurrent);
        downloadImage = (ImageView) findViewById(R.id.imgCldDowmload);
        closeImage.setOnClickListener(this);
        currentImage.setOnClickListener(this);
        downloadImage.setOnClickListener(this);
        cloudTimeLabel = (TextView) findViewById(R.id.lbCurrCloudTime);
        currDayLayout.setOnClickListener(this);
        timeLineView = (EsnTimeLineView) findViewById(R.id.tml_CloudPlay);
        layShowButton = (ImageView) findViewById(R.id.imgLayShow);
        layShowButton.setOnClickListener(this);

        flipVIcon = (ImageView) findViewById(R.id.imgLiveFlipV);
        flipHIcon = (ImageView) findViewById(R.id.imgLiveFlipH);
        flipVIcon.setOnClickListener(this);
        flipHIcon.setOnClickListener(this);

        //对讲按钮
        talkButton = (ImageView) findViewById(R.id.btnChat);
        // Standard layout: tapping talkIcon shows or hides the hold-to-talk button, and pressing
        // and releasing that button starts and ends talk through handleTalkTouch.
        if (!miniCam) {
            talkIcon.setOnClickListener(this);
            talkButton.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent ev) {
                    handleTalkTouch(ev);
                    return true;
                }
            });
            talkButton.setVisibility(View.GONE);                  // 初始隐藏
            currDayLabel = (TextView) findViewById(R.id.lbCurrDay);
            currDayLabel.setText(DateTimeTools.getDayOfMonthAsString());
            // 获取工具条界面。
            toolLayout = (FrameLayout) findViewById(R.id.frmLiveTool);
            ptzHorizontalIcon = (ImageView) findViewById(R.id.imgLivePTZRH);
            ptzVerticalIcon = (ImageView) findViewById(R.id.imgLivePTZRV);

            topMountIcon = (ImageView) findViewById(R.id.imgLiveTopMount);
            wallMountIcon = (ImageView) findViewById(R.id.imgLiveWallMount);
            deskMountIcon = (ImageView) findViewById(R.id.imgLiveDeskMount);
            switchVrIcon = (ImageView) findViewById(R.id.imgSwitchVRMode);


            backIcon = (ImageView) findViewById(R.id.imgLiveBack);
            if (!customize.isEnabled()) {
                backIcon.setVisibility(View.GONE);                                //隐藏返回按钮
            }
            ptzHorizontalIcon.setOnClickListener(this);
            ptzVerticalIcon.setOnClickListener(this);
            backIcon.setOnClickListener(this);

            topMountIcon.setOnClickListener(this);
            wallMountIcon.setOnClickListener(this);
            deskMountIcon.setOnClickListener(this);
            switchVrIcon.setOnClickListener(this);



            // VR cameras show the mount-mode and view-reset buttons instead of the pan-tilt and
            // flip buttons; other cameras hide the mount buttons.
            if (cam.videoParam.isVRCam()){
                ptzHorizontalIcon.setVisibility(View.GONE);                      //隐藏云台旋转工具
                ptzVerticalIcon.setVisibility(View.GONE);
                flipHIcon.setVisibility(View.GONE);                              //隐藏镜像工具
                flipVIcon.setVisibility(View.GONE);
            }else{
                topMountIcon.setVisibility(View.GONE);
                wallMountIcon.setVisibility(View.GONE);
                deskMountIcon.setVisibility(View.GONE);
                switchVrIcon.setVisibility(View.GONE);
            }

        }

        //miniCam布局
        if (miniCam) {
            talkButton.setVisibility(View.GONE);
            decodeIcon.setVisibility(View.GONE);
            closeImage.setVisibility(View.GONE);
            talkIcon.setOnTouchListener(this);
            miniDateLabel = (TextView) findViewById(R.id.lbCurrDate);
            miniDateLabel.setText(dateFormatter.formatDate(nowDate));
            miniBackButton = (ImageView) findViewById(R.id.img_iMiniBack);
            setupButton = (ImageView) findViewById(R.id.img_iMiniSetup);
            miniWifiIcon = (ImageView) findViewById(R.id.img_iMiniWifi);
            miniFullScreenIcon = (ImageView) findViewById(R.id.img_iMiniFullScreen);

            miniBackButton.setOnClickListener(this);
            setupButton.setOnClickListener(this);
            miniWifiIcon.setOnClickListener(this);
            miniFullScreenIcon.setOnClickListener(this);
            innerMaskTop = findViewById(R.id.vw_InnerMask0);
            innerMaskBottom = findViewById(R.id.vw_InnerMask1);
            innerLiveLayout = (RelativeLayout) findViewById(R.id.lay_InnerLive);
            miniTopLayout = (LinearLayout) findViewById(R.id.lay_OuteriMiniTopTools);
            liveToolsLayout = (FrameLayout) findViewById(R.id.lay_OuterLiveTools);
            bottomToolsLayout = (LinearLayout) findViewById(R.id.lay_OuterBottomAllTools);
            bottomUpperToolsLayout = (LinearLayout) findViewById(R.id.lay_OuterBottom_UpperTools);
            miniTopToolsLayout = (LinearLayout) findViewById(R.id.layiMiniTopTools);
            cloudToolsLayout = (RelativeLayout) findViewById(R.id.layiCloudTools);
            mediaToolsLayout = (LinearLayout) findViewById(R.id.layLiveMediaTools);
        }
        if (cam != null) {
            // 初始化控制界面。
            camNameLabel.setText(cam.getName());
            cam.refresh();
            cam.refresh();                                          //获取信息
            cam.loadAlarmInfo();//请求报警信息
            cam.requestNtpConfig();                                        //请求摄像机的时区
            // Without cloud support the cloud player panel is hidden, in the standard layout only,
            // and the timeline gets no listeners. With support, the timeline starts at the current
            // time and asks this activity for bar colours.
            if (!cam.isCloudSupported()) {                                   // 检查是否支持云播
                if (!miniCam){
                    cloudPlayLayout.setVisibility(View.GONE);
                }
                layShowButton.setVisibility(View.GONE);
                cloudAvailable = false;
            } else {                        //支持云播
                layShowButton.setVisibility(View.GONE);
                cloudAvailable = true;
                timeLineView.setOnBarMoveListener(this);
                timeLineView.setOnBarTimeItemDraw(this);
                //开始，显示当前时间线
                timeLineView.setCurrentTimeMillis(System.currentTimeMillis());
            }
        } else {                                         //无设备
            cloudAvailable = false;
            camNameLabel.setText("");
            timeLineView.setVisibility(View.GONE);
        }
        updateTimeLabels();                                         //设置播放时间

        syncResolutionUi();                                  //更新分辨率信息

        updateToolVisibility();                                     //设置工具条的显示


        // Battery display starts from the sleep-mode config's percentage (flag 2) when the device
        // supports sleep mode.
        if (cam.devInfo.isSupportCamSleepMode()) {                                   //支持休眠模式
            updateBatteryIcon(2);
        }
    }

    /**
     * Shows at most one of the three sub-panels: 1 brightness, 2 contrast, 3 LED level. Any other
     * index, such as 0, hides all of them. Asking for a panel that is already shown hides it, so
     * tapping the same icon twice closes it.
     */
    void showToolPanel(int index) {
        if (index == 1 && !brightToolLayout.isShown()) {               // 亮度
            brightToolLayout.setVisibility(View.VISIBLE);
        } else {
            brightToolLayout.setVisibility(View.GONE);
        }
        if (index == 2 && !contrastToolLayout.isShown()) {            //  对比度
            contrastToolLayout.setVisibility(View.VISIBLE);
        } else {
            contrastToolLayout.setVisibility(View.GONE);
        }

        if (index == 3 && !ledCtlLayout.isShown()) {            //  LED亮度
            ledCtlLayout.setVisibility(View.VISIBLE);
        } else {
            ledCtlLayout.setVisibility(View.GONE);
        }
    }

    // 对讲按钮的按下与抬起处理。
    public void handleTalkTouch(MotionEvent ev) {
        // Press starts talk and release schedules its end. The standard layout starts directly,
        // because its button only appears after the permission grant in startTalkWithPermission;
        // the compact layout asks for the permission on each press.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {//按下
            if (!miniCam) {
                if (customize.isEnabled()) {
                    requestAudioFocus();
                }
                startTalk();
            } else {
                startTalkWithPermission();
            }

        } else if (ev.getAction() == MotionEvent.ACTION_UP) {//抬起
            endTalkDelayed();
        }
    }

    // 音频焦点变化监听
    AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                // Every focus change is ignored; the listener exists so the focus request and
                // release have a callback to refer to.
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            break;
                    }
                }
            };


    /**
     * Asks for temporary focus on the music stream only when other music is playing. A result of 0
     * (request failed) shows a toast and returns false; in every other case it returns true.
     */
    boolean requestAudioFocus() {         //有音乐播放时请求音频焦点
        boolean rv = true;
        if (audioManager == null) {
            audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager.isMusicActive()) {
            int ret = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (ret == 0) {
                rv = false;
                showToast(getString(R.string.str_FailureMusicOff));
            }
        }
        return rv;
    }

    // 开始对讲。
    void startTalk() {
        // Talk is turned on at the camera first. Only on success is the shared channel paused and
        // the audio recorder prepared, and only then are talking and the pressed image set; on
        // failure the camera's error text is shown.
        if (!cam.setTalk(true)) {
            showToast(cam.getErrorMessage());
        } else {
            P2PCommSev p2p = P2PCommSev.getInstance();
            if (p2p != null) {
                p2p.setChannelPaused(true);
                p2p.audioRecorder.prepare();
            }
            talking = true;
            talkButton.setImageResource(R.drawable.btn_talk1);
        }
    }

    // 停止对讲。
    void stopTalk() {
        // Runs 800 ms after release through MSG_STOP_TALK. It does nothing if talking was set
        // again in the meantime, so a quick re-press keeps the talk session open. Otherwise it
        // turns off talk at the camera, unpauses the channel and restores the idle icon for the
        // current layout.
        if (!talking) {
            if (cam.isTalking()) {
                cam.setTalk(false);
            }
            P2PCommSev p2p = P2PCommSev.getInstance();
            if (p2p != null) {
                p2p.setChannelPaused(false);
            }
            if (!miniCam) {
                talkButton.setImageResource(R.drawable.btn_talk0);
            } else {            //miniCam
                if (!landscape) {
                    talkIcon.setImageDrawable(getResources().getDrawable(R.drawable.imini_live_talk));
                } else {
                    landTalkIcon.setImageDrawable(getResources().getDrawable(R.drawable.imini_live_talk));
                }
            }

        }
    }

    // 稍延后停止对讲，避免结束时太突然。
    void endTalkDelayed() {
        // talking is cleared at once but the stop is queued 800 ms later, so the last moment of
        // speech is still sent and a re-press within that time cancels the stop.
        if (this.showAudioCallFail) {
            showToast(getResources().getString(R.string.str_audiorec_callfail));
        }

        talking = false;
        Message message = Message.obtain();
        message.what = MSG_STOP_TALK;
        handler.sendMessageDelayed(message, 800);
    }

    // 停止画面的录像。
    void stopCamRecording() {
        // Clears the timer flag before stopping, so updateRecordTimer and onRecordStatus stop
        // counting even if the camera reports the stop later.
        recordTiming = false;
        cam.stopRecord();
    }

    // 按钮等界面元素的Click事件的处理函数。
    public void onClick(View view) {

        // Views are matched by identity in one chain, and the first match wins. Tapping the video
        // toggles hideCountdown between 0 and 10; onStatsTick counts it down about once a second,
        // so the tools stay about ten seconds. Nothing is toggled during cloud play.
        if (view == liveView) {
            //单击事件，隐藏或者展开工具条
                if (cloudPlaying ==false) {
                    if (hideCountdown == 0)
                    {
                        hideCountdown = 10;
                    }
                    else
                    {
                        hideCountdown = 0;
                    }
                    updateToolVisibility();
                }
        } else if (view == miniBackButton) {

            finish();
        } else if (view == setupButton) {
            Intent cfgIntent = new Intent(this, CamConfigFunActivity.class);
            cfgIntent.putExtra("cam", cam.getCamBean());
            cfgIntent.putExtra("is_from_liveview", true);
            startActivity(cfgIntent);
        } else if (view == miniWifiIcon || view == miniWifiLandIcon) {
            Intent cfgIntent = new Intent(this, CamCfgDevWifiSetupActivity.class);
            cfgIntent.putExtra("cam", cam.getCamBean());
            startActivity(cfgIntent);
        } else if (view == miniFullScreenIcon || view == landPortScreenIcon) {
            Message message = Message.obtain();
            message.what = MSG_TOGGLE_ORIENTATION;
            handler.sendMessage(message);
        } else if (view == currDayLayout) {
            if (calendarPopup == null || !calendarPopup.isShowing()) {
                showCalendarPopup();
            }
        } else if (view == closeImage || view == landCloseIcon) {
            // Close hides the cloud panel (the bottom block in the compact layout) and shows
            // layShowButton, which brings it back.
            layShowButton.setVisibility(View.VISIBLE);
            if (!miniCam){
                this.cloudPlayLayout.setVisibility(View.GONE);
            }else {
                bottomToolsLayout.setVisibility(View.GONE);
            }
        } else if (view == currentImage) {//显示当前时间，进入直播

            // Returns to live. The time labels jump to now, and the tools are shown for about ten
            // ticks once live play is confirmed.
            stopCloudPlay();
            long now = System.currentTimeMillis();
            sendTimeMessage(now);
            if (!cloudPlaying) {
                hideCountdown = 10;
                updateToolVisibility();
            }
        } else if (view == downloadImage || view == cloudDownloadLandIcon) {
            // Downloads start from the cloud position, so outside cloud play the user is only told
            // to pick a start time.
            if (!cloudPlaying) {
                showToast(getString(R.string.str_SelDownloadStartTime));
            } else {
                showDownloadMenu();
            }
        } else if (view == layShowButton) {
            layShowButton.setVisibility(View.GONE);
            if (!miniCam){
                this.cloudPlayLayout.setVisibility(View.VISIBLE);
            }else{
                bottomToolsLayout.setVisibility(View.VISIBLE);
            }
        } else if (view == speakerIcon || view == landSpeakerIcon) {      // 扬声器
            // Toggles audio reception and saves the choice in the camera bean; switchCloudPlay
            // reads the bean when it reopens the live stream. Turning audio on also reconnects and
            // unpauses the shared channel.
            if (cam.isAudioRecving()) {
                cam.setStreamRecv(true, false);                        // 接收视频 不接收音频
                cam.getCamBean().SetDevAudioRecEnabled(false);
                if (customize.isEnabled()) {
                    audioManager.abandonAudioFocus(audioFocusListener);                     // 放弃音频焦点
                }
            } else {
                if (customize.isEnabled()) {
                    requestAudioFocus();                                                     //请求音频焦点
                }
                cam.setStreamRecv(true, true);                          // 接收视频 接收音频
                cam.getCamBean().SetDevAudioRecEnabled(true);
                P2PCommSev.getInstance().connectChannel(cam.getHandle());
                P2PCommSev.getInstance().setChannelPaused(false);
            }
            hideCountdown = 10;
            updateToolIcons();
        } else if (view == decodeIcon) {
            showDecodeDialog();                               //解码方式设置
        } else if (view == talkIcon) {
            // When the hold-to-talk button is visible this tap closes talk mode: talk off, channel
            // unpaused, button hidden. Otherwise it asks for the microphone permission, and the
            // grant shows the button or starts talk.
            if (talkButton.getVisibility() == View.VISIBLE) {
                if (cam.isTalking()) {
                    cam.setTalk(false);
                }
                P2PCommSev p2p = P2PCommSev.getInstance();
                if (p2p != null) {
                    p2p.setChannelPaused(false);
                }
                talkButton.setImageResource(R.drawable.btn_talk0);
                talkButton.setVisibility(View.GONE);                   //隐藏对讲按钮
                hideCountdown = 10;
                updateToolIcons();
            } else {
                startTalkWithPermission();
            }
            //翻转
        } else if (view == flipHIcon) {

            if (cam != null) {
                cam.setFlip(false, true);
                hideCountdown = 10;
            }
        } else if (view == flipVIcon) {

            if (cam != null) {
                cam.setFlip(true, false);
                hideCountdown = 10;
            }

            //云台旋转
        } else if (view == ptzHorizontalIcon) {

            if (cam != null) {
                cam.sendPtzCmd(11, 0);
                hideCountdown = 10;
            }
        } else if (view == ptzVerticalIcon) {

            if (cam != null) {
                cam.sendPtzCmd(10, 0);
                hideCountdown = 10;
            }
            //截屏
        } else if (view == snapshotIcon || view == landSnapshotIcon) {
            if (sdCard.isSDCardReady() && (cam != null)) {
                String snapPath = sdCard.getSnapshotPath(cam.getUid());
                saveSnapshot(snapPath, true);

                hideCountdown = 10;
            }
            //录像
        } else if (view == recIcon || view == landRecIcon) {
            // Stops when the camera is recording, otherwise starts; starting waits for a storage
            // permission. After a stop both flags are false, so the finished file at recordPath is
            // then registered with the SD card tool.
            if (cam != null) {
                hideCountdown = 10;
                if (cam.isRecording) {
                    // 停止录像
                    stopCamRecording();
                    showToast(getResources().getString(R.string.strinfo_RecStop));
                } else if (!cam.isRecording && !recordTiming) {
                    startRecording();
                }

                if (!cam.isRecording && !recordTiming) {
                    sdCard.addMediaFile(recordPath, cam.getUid(), 2);
                }
                updateToolIcons();
            }

            //远程开关
        } else if (view == ledIcon) {
            // The IR LED state comes from IRLED_Opened (0 means off). The icon changes at once
            // instead of waiting for the camera to confirm.
            if (!miniCam){
                if (cam.videoParam.IRLED_Opened == 0) {
                    cam.setIRLed(1);
                    ledIcon.setImageResource(R.drawable.led_on);
                } else {
                    cam.setIRLed(0);
                    ledIcon.setImageResource(R.drawable.led_off);
                }
            }else{
                if (cam.videoParam.IRLED_Opened == 0) {
                    cam.setIRLed(1);
                    ledIcon.setImageResource(R.drawable.imini_live_led_on);
                } else {
                    cam.setIRLed(0);
                    ledIcon.setImageResource(R.drawable.imini_live_led_off);
                }
            }
        } else if (view == rgbLedIcon) {        //灯光调节
            openLightSettings();
        } else if (view == backIcon) {
            // 竖屏
            if (!landscape) {
                Message message = Message.obtain();
                message.what = MSG_TOGGLE_ORIENTATION;
                handler.sendMessage(message);
            } else {
                // 横屏
                if (this.fromWin4) {
                    // 通知CamShow4Activity，重新建立回调。
                    CamShow4Activity.pendingRefresh = true;
                }
                finish();
            }
        } else if (view == ledCtlIcon) {
            // If PWM channel 0 is open, it is sent with mode 0 and its current level. Otherwise it
            // is sent with mode 1 and the stored level, or 90 when the stored level is below 1,
            // and the seek bar moves to that level.
            if (cam.videoParam.isLedPwm0Opened()) {
                cam.setLedPwm(0, cam.videoParam.getLedPwm0Value());
                ledCtlIcon.setImageResource(R.drawable.btn_led_c);
                toolLedIcon.setImageResource(R.drawable.btn_led_c);
            } else {
                ledCtlIcon.setImageResource(R.drawable.btn_led_o);
                toolLedIcon.setImageResource(R.drawable.btn_led_o);
                byte nLevel = cam.videoParam.getLedPwm0Value();
                if (nLevel < 1) {
                    nLevel = 90;
                }
                cam.setLedPwm(1, nLevel);
                ledSeek.setProgress(nLevel);
            }
        } else if (view == toolBrightIcon) {
            if (!miniCam) showToolPanel(1);
            else {//miniCam时弹出亮度、对比度选择
                if (contrastToolLayout.isShown()) {
                    contrastToolLayout.setVisibility(View.GONE);
                }
                if (brightToolLayout.isShown()) {
                    brightToolLayout.setVisibility(View.GONE);
                }
                showBrightContrastPopup(view);

            }
        } else if (view == toolContrastIcon) {
            showToolPanel(2);
        } else if (view == toolLedIcon) {
            // Cameras with a single LED switch flip it directly, sending 1 when it is not reported
            // closed and 0 when it is. Other cameras open the LED level panel.
            if (cam.videoParam.SupportLedAllSwitch()) {
                cam.setLedAllSwitch(!cam.videoParam.LEDAllSwitchIsClosed() ? 1 : 0);
                updateLedStatus();
            } else {
                showToolPanel(3);
            }
        } else if (view == smgIcon) {
            if (cam.videoParam.ISSupportSMGSw()) {
                if (cam.videoParam.ISSMGClosed()) {
                    cam.setSMGOpen(true);
                    smgIcon.setImageResource(R.drawable.btn_smg_a);
                } else {
                    cam.setSMGOpen(false);
                    smgIcon.setImageResource(R.drawable.btn_smg_c);
                }
            }
        } else if (view == topMountIcon) {

            // Each mount button sets the matching display mode and a 1.5 zoom.
            liveView.setDisplayMode(1);
            liveView.applyZoom(1.5f);
        } else if (view == wallMountIcon) {
            liveView.setDisplayMode(2);
            liveView.applyZoom(1.5f);

        } else if (view == deskMountIcon) {
            liveView.setDisplayMode(3);
            liveView.applyZoom(1.5f);
        } else if (view == switchVrIcon) {
            liveView.resetView();
        } else if (view == presetGoIcon) {
            // Both preset icons set presetMode (existing comment lists the values), relabel the
            // panel and toggle its visibility; the number buttons then send the command.
            this.hideCountdown = 10;
            //调用预置点

            this.presetMode = 1;
            presetLabel.setText(R.string.str_preset_go);

            if (presetLayout.getVisibility() == View.VISIBLE) {
                presetLayout.setVisibility(View.GONE);
            } else {
                presetLayout.setVisibility(View.VISIBLE);
            }

        } else if (view == presetSaveIcon) {
            //设置预置点
            this.hideCountdown = 10;
            this.presetMode = 2;
            presetLabel.setText(R.string.str_preset_save);

            if (presetLayout.getVisibility() == View.VISIBLE) {
                presetLayout.setVisibility(View.GONE);
            } else {
                presetLayout.setVisibility(View.VISIBLE);
            }

        } else {
            // Fallback for the preset buttons: button z sends preset number z + 1, so the six
            // buttons cover presets 1 to 6.
            for (int z = 0; z < presetButtons.length; z++) {
                if (view == presetButtons[z]) {
                    selectPreset(z + 1);
                }
            }
        }
    }

    //开始录像
    private void startRecording() {
        // Runs only after the storage permission is granted, so recording starts asynchronously.
        // AVI is used for AVI-only cameras or when the decode mode is not 2, otherwise MP4. On
        // success the current frame size is stored, a media record is added, and a thumbnail is
        // saved beside the file as path plus ".jpg" without a toast.
        PermissionsUtil.requestPermission(CamLiveActivity.this, new PermissionCallback() {
            public void permissionGranted(@NonNull String[] paramAnonymousArrayOfString) {
                int recordType;
                if (cam.isAviRecordOnly() || decodeMode != 2) {
                    recordType = 1;
                } else {
                    recordType = 2;
                }

                if (recordType == 2) {
                    recordPath = sdCard.newRecordPath(cam.getUid(), ".mp4");
                } else if (recordType == 1) {
                    recordPath = sdCard.newRecordPath(cam.getUid(), ".avi");
                } else {
                    recordPath = sdCard.newRecordPath(cam.getUid(), ".avi");
                }
                String recordSnapPath = recordPath + ".jpg";
                // The frame rate passed to the recorder comes from the recent frame count; see
                // getRecordFps.
                int fps=getRecordFps(); //本地录像的帧率，根据情况计算

                // 启动录像。
                if (cam.startRecord(recordPath, recordType,fps))
                {
                    recWidth =frameWidth;
                    recHeight=frameHeight;

                    BeanMediaRec mediaRec = new BeanMediaRec();
                    mediaRec.SetupNewRecordAsf(recordPath, cam.getCamBean());
                    DBCamStore.getInstance(CamLiveActivity.this).insertMediaRec(mediaRec);
                    saveSnapshot(recordSnapPath, false);
                    showToast(getResources().getString(R.string.strinfo_RecStart));
                }

            }

            public void permissionDenied(@NonNull String[] paramAnonymousArrayOfString) {
                Toast.makeText(CamLiveActivity.this, getString(R.string.txt_Perm_CreateFolder), 1).show();
            }
        }, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"});

    }

    /**
     * Only the brightness icon opens this popup. It is created once, and later taps reuse it.
     */
    private void showBrightContrastPopup(View v){

        if (v == toolBrightIcon){               //亮度与对比度选择
            if (BrightPopup == null) {
                BrightPopup = new CalendarPopupWindow(this, 1);
                BrightPopup.setAdapter(new LiveBrightContrastAdapter(this));
                BrightPopup.itemListener = this;
            }
            BrightPopup.show(v, 1);
        }

    }

    /**
     * Handles picks from the brightness/contrast popup (group 1): position 0 opens the brightness
     * panel, 1 the contrast panel, anything else is ignored.
     */
    @Override
    public void onPopupItemSelected(int group_id ,int position) {
        if (group_id == 1) {
            switch (position) {
                case 0:
                    Log.i("CheckView", "-----------Click:" + position);
                    // 显示亮度工具条。
                    showToolPanel(1);
                    break;
                case 1:
                    Log.i("CheckView", "-----------Click:" + position);
                    // 显示对比度工具条。
                    showToolPanel(2);
                    break;
                default:
                    break;
            }
        }
    }



    /**
     * After the microphone grant the compact layout starts talk at once. The standard layout only
     * shows the hold-to-talk button, and talk begins when that button is pressed. Either way the
     * tools stay up about ten more ticks.
     */
    private void startTalkWithPermission() {
        PermissionsUtil.requestPermission(CamLiveActivity.this, new PermissionCallback() {
            public void permissionGranted(@NonNull String[] paramAnonymousArrayOfString) {
                if (miniCam) {
                    if (customize.isEnabled()) {
                        requestAudioFocus();                      //请求音频焦点
                    }
                    if (!cam.setTalk(true)) {
                        showToast(cam.getErrorMessage());
                    } else {
                        P2PCommSev p2p = P2PCommSev.getInstance();
                        if (p2p != null) {
                            p2p.setChannelPaused(true);
                            p2p.audioRecorder.prepare();
                        }
                        talking = true;
                    }
                } else {
                    talkButton.setVisibility(View.VISIBLE);  //显示对讲按钮
                }
                hideCountdown = 10;
                updateToolIcons();
            }

            public void permissionDenied(@NonNull String[] paramAnonymousArrayOfString) {
                Toast.makeText(CamLiveActivity.this, getText(R.string.txt_Perm_talkback), 1).show();
            }
        }, new String[]{"android.permission.RECORD_AUDIO"});
    }

    //灯光调节
    private void openLightSettings() {
        // Opens the light settings screen for this camera, passing its bean as the "cam" extra.
        Intent intent = new Intent(this, LightMainActivity.class);
        intent.putExtra("cam", cam.getCamBean());
        startActivity(intent);
    }



    /**
     * First tries the rate since the first frame. For example, 120 frames over 8000 ms gives
     * 120*1000/8000 + 1 = 16, which is returned. A result is capped at 25, and a value of 3 or
     * less falls through to the fallback. The fallback caches frameCount / uptimeTicks + 1 in
     * realFps and returns 20 when that is 10 or less. With no frames at all, the first step is
     * skipped and the fallback path is taken.
     */
    public int getRecordFps(){
        int nFps=25;

        if((firstFrameTime!=0)&&(frameCount>0)){
            long llMsDiff=System.currentTimeMillis()-firstFrameTime;
            if(llMsDiff>100){
                nFps=(int)(frameCount*1000/llMsDiff)+1;
                Log.i("CamLive","Before.Fps--->fps:"+nFps);
                if(nFps>25){
                    nFps=25;
                }
                if((nFps<=3)||(nFps>=31)){
                    nFps=0;
                }else {
                    Log.i("CamLive","Fps--->fps:"+nFps);
                    return nFps;
                }
            }
        }

        if((realFps==0)&&(uptimeTicks>0)){
            realFps=frameCount/uptimeTicks+1;
        }
        if(realFps>25){
            realFps=25;
        }
        if((realFps<=10)||(realFps>=31)){
            nFps=20;
            Log.i("CamLive","Real Fps--->return 20!");
        }else{
            nFps=realFps;
            Log.i("CamLive","Real Fps--->m_nRealFps:"+nFps);
        }
        return nFps;
    }


    //解码设置
    private void showDecodeDialog() {
        // Shows and saves the stored decoder choice without touching the running stream. OK writes
        // "H" or "S" with a toast, while Cancel just closes. The width is set after show(): 60% of
        // the screen width in landscape and 90% in portrait.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lay_dialog_decoding);
        dialog.setCancelable(false);
         gpuCheckBox = (EsnCheckBox) dialog.findViewById(R.id.chkGPU);
        gpuCheckBox.listener = this;
         gpuLabel    = (TextView) dialog.findViewById(R.id.tvGPU);

        camStore = DBCamStore.getInstance();
        h264DecConfig = camStore.findSysCfgByKey("h264dec_type");//查找解码方式配置
        if(h264DecConfig.m_strValue.endsWith("S") ){      //软解码
            gpuCheckBox.setChecked(false);
            gpuLabel.setText(getResources().getString(R.string.strfun_gpu_off));
        }else{
            gpuCheckBox.setChecked(true);
            gpuLabel.setText(getResources().getString(R.string.strfun_gpu_on));
        }

        //确定更新
        Button okButton = (Button) dialog.findViewById(R.id.btnOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                h264DecConfig.m_strValue = gpuCheckBox.isChecked()?"H":"S";
                camStore.insertSysCfg(h264DecConfig);
                String text = gpuCheckBox.isChecked() ? getString(R.string.str_tip_harddecode_on) : getString(R.string.str_tip_harddecode_off);
                showToast(text);
                dialog.dismiss();//关闭提示框
            }
        });
        //取消
        Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();//关闭提示框
            }
        });
        //显示提示框
        dialog.show();
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        if (landscape) {
            attributes.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6);
        } else {
            attributes.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.9);
        }
        dialog.getWindow().setAttributes(attributes);
    }


    /**
     * Only relabels the GPU text to match the box; the choice is saved by the dialog's OK button.
     * It returns false in every case.
     */
    @Override
    public boolean onCheckChanged(EsnCheckBox ecb) {
        if (ecb == gpuCheckBox ){
            gpuLabel.setText(gpuCheckBox.isChecked() ? R.string.strfun_gpu_on : R.string.strfun_gpu_off);
            return false;
        }

        return false;
    }

    // 选择预设位置对应的处理函数。
    void selectPreset(int nPreset) {

        // 13 设置预置点，14 调用预置点。
        if (presetMode == 2) {
            // A presetMode that is neither 1 nor 2, such as the initial 0, sends nothing; the
            // panel is hidden in every case.
            cam.sendPtzCmd(13, nPreset);
        } else if (presetMode == 1) {
            cam.sendPtzCmd(14, nPreset);
        }
        presetLayout.setVisibility(View.GONE);
    }

    // Spinner控件的SelectListener接口处理函数。
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions set by syncResolutionUi arrive while updatingUi is true and are ignored. A
        // real pick sends the video mode and holds off resyncing for 10 ticks, so the camera's old
        // size does not snap the spinner back.
        if ((parent == resolutionSpinner) && !updatingUi) {
            selectResolution(position);
            resolutionCooldown = 10;
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    // 滚动条的ProgressChangeListener接口处理函数。
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Sends at most every sixth change while dragging. After onStartTrackingTouch the first
        // five changes only count up, the sixth sends and resets, and the final value is sent by
        // onStopTrackingTouch. Changes of the LED seek bar send nothing here.
        if ((cam == null) || updatingUi) {
            return;
        }
        hideCountdown = 10;
        if (progressSkip < 5) {
            progressSkip++;
        } else {
            progressSkip = 0;
            if (seekBar == brightSeek) {
                cam.setBrightness(progress);
            } else if (seekBar == contrastSeek) {
                cam.setContrast(progress);
            }
        }
    }

    /**
     * Restarts the throttle so every drag waits five changes before sending, and keeps the tools
     * visible.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        progressSkip = 0;
        hideCountdown = 10;
    }

    // 滚动条的stopTrackingListener接口处理函数。
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends the final value of whichever bar was released. For the LED bar it also shows the
        // open icon once the camera accepts the level.
        if (cam != null) {
            hideCountdown = 10;
            if (seekBar == brightSeek) {
                cam.setBrightness(seekBar.getProgress());
            } else if (seekBar == contrastSeek) {
                cam.setContrast(seekBar.getProgress());
            } else if (seekBar == ledSeek) {
                if (cam.setLedPwm(1, seekBar.getProgress())) {
                    ledCtlIcon.setImageResource(R.drawable.btn_led_o);
                }
            }
        }
    }

    // 切换到最低分辨率。
    boolean downgradeResolution() {
        // Acts only on HD H.264 devices and selects the last, lowest entry; returns whether the
        // camera accepted the mode.
        boolean rv = false;
        if (cam.videoParam.ISHDH264Device()) {
            rv = selectResolution(resolutions.length - 1);
        }
        return rv;
    }

    // 选择分辨率。
    public boolean selectResolution(int nItemID) {
        // Turns a spinner index into width, height and a mode number for setVideoMode.
        // Out-of-range indexes and a missing camera return false without sending anything. For
        // example, with three entries index 0 becomes case 1 and sends 640x480 mode 1 (960x540 on
        // 16:9 cameras), while with four entries index 0 sends 1920x1080 on full-HD devices.
        // Non-HD devices use 640x480, 320x240 or 160x120.
        boolean rv = false;
        if (nItemID < 0 || nItemID >= resolutions.length) {
            rv = false;
        } else if (cam == null) {
            rv = false;
        } else {
            Log.d("CamLiveActivity", "SelectrVideoResultion :" + nItemID);
            if (cam.videoParam.ISHDH264Device()) {
                if (resolutions.length == 3) {
                    nItemID = nItemID + 1;                //三档时从第二项开始对应
                }
                switch (nItemID) {
                    case 0:
                        if(cam.videoParam.ISFullHDDevice()){
                            rv = cam.setVideoMode(1920, 1080, 2);   // 1920 1080
                        }else {
                            rv = cam.setVideoMode(1280, 720, 2);    // 1280 720
                        }
                        break;
                    case 1:
                        if(!cam.videoParam.isCam16X9ResluCam()){
                            rv = cam.setVideoMode(640, 480, 1);     // 640 480
                        }else{
                            rv = cam.setVideoMode(960, 540, 1);
                        }
                        break;
                    case 2:
                        if (!cam.videoParam.isCam16X9ResluCam()){
                            rv = cam.setVideoMode(640, 480, 3);     // 640 480
                        }else{
                            rv = cam.setVideoMode(960, 540, 3);
                        }
                        break;
                    case 3:
                        if (!cam.videoParam.isCam16X9ResluCam()){
                            rv = cam.setVideoMode(320, 240, 0);        // 320 240
                        }else{
                            rv = cam.setVideoMode(640, 360, 0);
                        }
                        break;
                }
            } else {
                switch (nItemID) {
                    case 0:
                        rv = cam.setVideoMode(640, 480, 0);
                        break;
                    case 1:
                        rv = cam.setVideoMode(320, 240, 0);
                        break;
                    default:
                        rv = cam.setVideoMode(160, 120, 0);
                        break;
                }
            }
        }
        return rv;
    }

    // 显示控制界面自定义Toast。
    public void showToast(String strText) {
        // The toast is created once from the application context; later calls change its text and
        // show it again.
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_SHORT);
        } else {
            toast.setText(strText);
        }
        toast.show();
    }

    // 根据隐藏计数器更新工具条显示状态。
    void updateToolVisibility() {
        // Standard layout: the tool bar appears when it is hidden and the counter is positive, and
        // hides, closing its sub-panels and preset row, when it is shown and the counter has
        // reached 0. Compact layout: only the landscape top bar follows the counter, and the icons
        // are refreshed on every call.
        if (!miniCam){
            if (toolLayout.getVisibility() == View.GONE) {
                if (hideCountdown > 0) {
                    updateToolIcons();
                    toolLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (hideCountdown < 1) {
                    toolLayout.setVisibility(View.GONE);
                    showToolPanel(0);                         // 三个子界面
                    presetLayout.setVisibility(View.GONE);    // 预置栏
                }
            }
        }else {
            if (landscape) {
                if (hideCountdown > 0) {
                    miniTopLayout.setVisibility(View.VISIBLE);
                } else {
                    miniTopLayout.setVisibility(View.GONE);
                    brightToolLayout.setVisibility(View.GONE);
                    contrastToolLayout.setVisibility(View.GONE);
                }
            }
            updateToolIcons();
        }
    }

    // 更新LED图标状态。
    void updateLedStatus() {
        // Shows or hides the SMG, RGBW, IR LED and LED-level buttons from the capability flags in
        // videoParam, and sets each image from the reported state. Without a camera it does
        // nothing.
        Log.i("CheckLive", "UpdateIRLedStatus");
        if (cam == null) {
            return;
        }
          if (!cam.videoParam.ISSupportSMGSw()) {
              smgIcon.setVisibility(View.GONE);
          } else {
              smgIcon.setVisibility(View.VISIBLE);
              smgIcon.setImageResource(cam.videoParam.ISSMGClosed() ?
                      R.drawable.btn_smg_c : R.drawable.btn_smg_a);
          }
        if (!miniCam) {                                              //不是miniCam
            rgbLedIcon.setVisibility(View.GONE);                          //隐藏rgb灯光按钮
        } else if (cam.videoParam.SupportLEDRGBW()) {                         //支持RGBW灯
            rgbLedIcon.setVisibility(View.VISIBLE);                      //显示rgb灯光按钮
        } else {
            rgbLedIcon.setVisibility(View.GONE);                          //隐藏rgb灯光按钮
        }

        if (cam.videoParam.SupportLedCtl()) {                   //支持LED控制
            if (AppCustomize.appType != AppCustomize.CamType.ESNAPP_IMINICAM) {
                if (cam.videoParam.IRLED_Opened == 0) {
                    ledIcon.setImageResource(R.drawable.led_off);
                } else {
                    ledIcon.setImageResource(R.drawable.led_on);
                }
            } else if (cam.videoParam.IRLED_Opened == 0) {
                ledIcon.setImageResource(R.drawable.imini_live_led_off);
            } else {
                ledIcon.setImageResource(R.drawable.imini_live_led_on);
            }
            ledIcon.setVisibility(View.VISIBLE);

        } else {
            ledIcon.setVisibility(View.GONE);
        }
        // LED PWM channel 0 takes priority over the single LED switch; each gives toolLedIcon a
        // different meaning, matching its click handling.
        if (cam.videoParam.SupportLedPwm0()) {
            toolLedIcon.setVisibility(View.VISIBLE);
            ledSeek.setProgress((int) cam.videoParam.getLedPwm0Value());
            ledCtlIcon.setImageResource(cam.videoParam.isLedPwm0Opened()
                    ? R.drawable.btn_led_o : R.drawable.btn_led_c);
            toolLedIcon.setImageResource(cam.videoParam.isLedPwm0Opened()
                    ? R.drawable.btn_led_o : R.drawable.btn_led_c);
        } else if (cam.videoParam.SupportLedAllSwitch()) {
            toolLedIcon.setVisibility(View.VISIBLE);
            toolLedIcon.setImageResource(cam.videoParam.LEDAllSwitchIsClosed()
                    ? R.drawable.btn_led_c : R.drawable.btn_led_o);

        } else {
            toolLedIcon.setVisibility(View.GONE);
        }
    }

    // 更新工具条图标状态。
    void updateToolIcons() {
        // Sets visibility and images of the media and pan-tilt icons from the camera's abilities
        // and state, then ends with updateLedStatus. Preset icons appear only when the app is not
        // the "ProICam" type and the device supports pan-tilt. The compact layout updates the
        // portrait or landscape icon set depending on orientation.
        Log.i("CheckLive", "UpdateLiveToolShowStatus!!!");
        if (cam == null) {
            return;
        }

        if ((!cam.devInfo.isSupportCamFunMic()) && (speakerIcon != null)) {
            speakerIcon.setVisibility(View.GONE);
        }
        boolean bSupportPTZ = false;             //支持云台时才显示预置点工具
        if (AppCustomize.getInstance(this).isNotProICam() && cam.devInfo.isSupportCamFunPTZ()) {
            bSupportPTZ = true;
        }
        presetGoIcon.setVisibility(bSupportPTZ ? View.VISIBLE : View.GONE);
        presetSaveIcon.setVisibility(bSupportPTZ ? View.VISIBLE : View.GONE);
        if (!cam.devInfo.isSupportCamFunPTZ()) {
            presetGoIcon.setVisibility(View.GONE);
            presetSaveIcon.setVisibility(View.GONE);
        }

        if (!miniCam) {//不是miniCam
            if (!cam.devInfo.isSupportCamFunSpk()) {
                talkIcon.setVisibility(View.GONE);
            }
            if (cam.isAudioRecving()) {
                speakerIcon.setImageResource(R.drawable.voc_1);
            } else {
                speakerIcon.setImageResource(R.drawable.voc_0);
            }

            if (talkButton != null) {
                if (talkButton.getVisibility() == View.GONE) {
                    talkIcon.setImageResource(R.drawable.mic_0);
                } else {
                    talkIcon.setImageResource(R.drawable.mic_1);
                }
            }

            if (cam.isRecording) {//正在录像
                recIcon.setImageResource(R.drawable.live_recing);
            } else {
                recIcon.setImageResource(R.drawable.live_rec);
            }

            if (!cam.devInfo.isSupportCamFunPTZ() || !AppCustomize.getInstance(this).isNotProICam()) {
                ptzHorizontalIcon.setVisibility(View.GONE);
                ptzVerticalIcon.setVisibility(View.GONE);

            }
        } else if (!landscape) {//是miniCam并且为竖屏
            if (speakerIcon != null) {
                if (cam.isAudioRecving()) {                                            // 正在接收音频
                    speakerIcon.setImageResource(R.drawable.imini_live_voc_1);
                } else {
                    speakerIcon.setImageResource(R.drawable.imini_live_voc);
                }

            }
            if (recIcon != null) {
                if (cam.isRecording) {//正录像
                    recIcon.setImageResource(R.drawable.imini_live_rec_1);
                } else {
                    recIcon.setImageResource(R.drawable.imini_live_rec);
                }

            }
            if (talkIcon != null) {
                if (!cam.isTalking()) {
                    talkIcon.setImageDrawable(getResources().getDrawable(R.drawable.imini_live_talk));
                } else {
                    talkIcon.setImageDrawable(getResources().getDrawable(R.drawable.imini_live_talk_1));
                }
            }
        } else {//miniCam横屏
            if (miniLandView != null) {
                if (cam.isAudioRecving()) {                                            // 正在接收音频
                    landSpeakerIcon.setImageResource(R.drawable.imini_live_voc_1);
                } else {
                    landSpeakerIcon.setImageResource(R.drawable.imini_live_voc);
                }
                if (cam.isRecording) {//正录像
                    landRecIcon.setImageResource(R.drawable.imini_live_rec_1);
                } else {
                    landRecIcon.setImageResource(R.drawable.imini_live_rec);
                }
                if (!cam.isTalking()) {
                    landTalkIcon.setImageDrawable(getResources().getDrawable(R.drawable.imini_live_talk));
                } else {
                    landTalkIcon.setImageDrawable(getResources().getDrawable(R.drawable.imini_live_talk_1));
                }

            }

        }

        updateLedStatus();

    }

    // 更新时间标签。
    void updateTimeLabels() {
        // The name label gets the zoom factor when zoomed in. For example, a scale of 2.5 shows
        // the name followed by "   X 2.50".
        liveTimeLabel.setText(dateFormat.format(new Date()));
        if (cam != null) {
            float flScaleRate = liveView.getCurrScaleRate();
            if (flScaleRate > 1.0f) {
                camNameLabel.setText(String.format("%s   X %.2f", cam.getName(), flScaleRate));
            } else {
                camNameLabel.setText(cam.getName());
            }
        }
    }


    // 把JPEG解码成Bitmap。
    Bitmap decodeJpeg(byte[] jpegData) {
        // Decodes at full size with purgeable, shareable input options and returns null when the
        // data cannot be decoded. The soft reference is read at once, so the returned bitmap is
        // held strongly by the caller.
        InputStream inputStream = null;
        Bitmap result = null;
        try {
            BitmapFactory.Options bmp = new BitmapFactory.Options();
            bmp.inSampleSize = 1;

            bmp.inInputShareable = true;
            bmp.inPurgeable = true;

            inputStream = new ByteArrayInputStream(jpegData);
            SoftReference softRef = new SoftReference(BitmapFactory.decodeStream(
                                inputStream, null, bmp));               //用软引用包装Bitmap
            result = (Bitmap) softRef.get();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }



    // 接收视频帧。
    FrameQueue frameQueue;
    /**
     * Storage helper for camera folders, snapshot, logo and record paths, and for registering
     * saved media files.
     */
    SDCardTool sdCard;
    /**
     * Path of the latest recording or cloud download. The record button reads it after a stop to
     * register the finished file.
     */
    private String recordPath;

    /**
     * Posted by the frame callbacks with arg1 and arg2 of 0. Those messages take the first branch,
     * which dismisses the loading dialog and redraws the view. For other sizes, decode mode 2
     * copies raw ARGB pixels into a bitmap that is reused while the size is unchanged, and other
     * modes decode the buffer as JPEG.
     */
    public void onFrameMessage(Message msg) {
        if (!playing) {
            return;
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        // 解码成位图；仅在复用已有位图时刷新显示。
        boolean bClearFrame = true;
        if ((msg.arg1 == 0) && (msg.arg2 == 0)) {
            liveView.invalidate();
        } else {

            byte[] buffer = (byte[]) msg.obj;

            lastFrameLen = buffer.length;

            try {
                if (decodeMode == 2) {
                    if (frameBitmap != null &&
                            msg.arg1 == frameWidth && msg.arg2 == frameHeight) {
                        bClearFrame = false;
                    } else {
                        if (frameBitmap != null) {
                            if (!frameBitmap.isRecycled()) {
                                frameBitmap.recycle();
                            }
                            frameBitmap = null;
                        }
                        frameWidth = msg.arg1;
                        frameHeight = msg.arg2;
                        frameBitmap = Bitmap.createBitmap(frameWidth,
                                frameHeight, Bitmap.Config.ARGB_8888);

                        Log.d("CamLiveActivity", String.format("Create Bitmap %d x %d", frameWidth, frameHeight));
                    }
                    ByteBuffer byteBuf = ByteBuffer.wrap(buffer);
                    frameBitmap.copyPixelsFromBuffer(byteBuf);
                } else {

                    if (frameBitmap != null) {
                        //释放旧位图，避免内存泄漏
                        if (!frameBitmap.isRecycled()) {
                            frameBitmap.recycle();
                        }
                        frameBitmap = null;
                    }
                    frameWidth = msg.arg1;
                    frameHeight = msg.arg2;
                    frameBitmap = decodeJpeg(buffer);
                    bClearFrame = true;
                }
                // 显示图片。
                if (null != frameBitmap) {
                    if (!bClearFrame) {
                        liveView.invalidate();
                    }
                } else {
                    Log.d("CamLiveActivity", String.format("Decode Frame Error, FrmID %d, Len: %d", msg.arg1, lastFrameLen));
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Runs from MSG_SAVE_VIDEO when the first frame after a pending start arrives. If a recording
     * is being timed it is stopped, with the flags cleared, and the record button is clicked
     * again, so the file restarts at the size now received.
     */
    void onRecordStarted(Message msg) {
        if (recordTiming) {
            // 按收到的视频分辨率重新开始录像。
            recHeight = msg.arg2;
            recWidth = msg.arg1;
            cam.stopRecord();
            cam.isRecording = false;
            recordTiming = false;
            onClick(recIcon);
        }
        pendingRecord = false;
    }

    // 开始播放，通过JNI回调的函数。
    public boolean onFrameReceived(long hPlay, int nFrmType, int nFrmID, int nWidth, int nHeight, int nMode,
                                   byte[] pPicBuffer, int nSize, byte[] pAudioBuffer, byte[] audioExtraBuffer) {
        // Handles each frame for the live stream. Callbacks after pause, or for another handle,
        // are dropped. Any data counts toward the byte totals, and a picture buffer marks the link
        // as connected and clears errorTicks. Buffers that are empty or carry audio only trigger a
        // redraw. Others are decoded by the GL view when both the global and the frame's mode are
        // 2, and otherwise fed as they are. The return value is false in every case.
        if (!playing) {
            return false;
        }
        if ((cam == null) || (cam.getHandle() != hPlay)) {
            return false;
        }
        frameBytes += nSize;
        totalBytes += nSize;
        decodeMode = nMode;
        if (connected) {
            errorTicks = 0;
        }
        if (pPicBuffer != null) {//如果有视频就走这部分
            connected = true;
            errorTicks = 0;//错误计数器
            // 如果已经收到视频帧，则按收到的视频分辩率保存视频。
            if (recordTiming && pendingRecord) {
                pendingRecord = false;
                Message message = Message.obtain();
                message.what = MSG_SAVE_VIDEO;
                message.arg1 = nWidth;
                message.arg2 = nHeight;
                handler.sendMessage(message);
            }
            // 发给显示控件，显示画面。
            frameCount++;                           //总帧数
            if (0 == firstFrameTime)
                firstFrameTime = System.currentTimeMillis();
            // The view is told about a size change before the frame is handed over, so it is drawn
            // at the new size.
            if ((nWidth != frameWidth) || (nHeight != frameHeight)) {
                liveView.setFrameSize(nWidth, nHeight);
                frameWidth = nWidth;
                frameHeight = nHeight;
            }

            boolean bHasNewFrame = true;
            if (decodeMode == 1) {
                bHasNewFrame = true;
                lastFrameLen = pPicBuffer.length;
                lastFrame = pPicBuffer;
                liveView.feedFrame(pPicBuffer);
            }
            if ((pPicBuffer.length == 0) || ((pAudioBuffer != null) && (pAudioBuffer.length > 0))) {// 音频
                // 如果由于播放或摄像机忙，导致非关键帧被丢弃，则仅回调音频。
                cam.setRenderIndex(liveView.getRenderIndex());
                liveView.redraw();
            } else if ((pPicBuffer != null) && (pPicBuffer.length > 0)) {//视频
                if (nvcP2PComm.m_nDecodeMode == 2 && decodeMode == 2) {    // 硬解码
                    liveView.decodeFrame(pPicBuffer, nFrmID, hPlay);
                    bHasNewFrame = liveView.hasPicture();
                } else {
                    lastFrameLen = pPicBuffer.length;
                    lastFrame = pPicBuffer;
                    liveView.feedFrame(pPicBuffer);
                }
            }

            // 初始情况下的加载图片等待对话框
            if ((loadingDialog != null) && bHasNewFrame) {
                Message message = Message.obtain();
                message.what = MSG_FRAM_RECDATA;
                message.arg1 = 0;
                message.arg2 = 0;
                message.obj = null;
                handler.sendMessage(message);
            }

        }
        return false;
    }

    // 根据摄像机当前的分辩率设置工具条中的分辩率Spinner。
    public void syncResolutionUi() {
        if (cam == null) {
            return;
        }
        // The flag makes the spinner and seek-bar listeners ignore the moves below, and the
        // finally block clears it even if one of them throws.
        updatingUi = true;
        try {
            // The spinner is derived from the reported frame size. A width above 1000 selects the
            // top entry and a height below 400 selects the last entry. Sizes in between select by
            // the encode mode index, as selectResolution maps the entries.
            if (resolutionCooldown == 0) {
                if (cam.videoParam.ISHDH264Device()) {
                    if (cam.videoParam.vdFrame_Width > 1000) {
                        resolutionSpinner.setSelection(0);
                    } else if (cam.videoParam.vdFrame_Height < 400) {
                        resolutionSpinner.setSelection(resolutions.length - 1);
                    } else {
                        if (resolutions.length == 3) {
                            resolutionSpinner.setSelection(cam.videoParam.vdFrame_EncodeModeIdx < 2 ? 0 : 1);
                        } else if (cam.videoParam.vdFrame_EncodeModeIdx < 2) {
                            resolutionSpinner.setSelection(1);
                        } else {
                            resolutionSpinner.setSelection(2);
                        }
                    }
                } else {
                    // Devices without HD H.264 select by width: at least 400 high, at least 200
                    // middle, otherwise low. For example, a 320-pixel-wide stream selects index 1.
                    if (cam.videoParam.vdFrame_Width >= 400) {
                        //高
                        resolutionSpinner.setSelection(0);
                    } else if (cam.videoParam.vdFrame_Width >= 200) {
                        //中
                        resolutionSpinner.setSelection(1);
                    } else {
                        //低
                        resolutionSpinner.setSelection(2);
                    }
                }
            }
            // Brightness and contrast are copied only when they lie within 0 to 100, so an unset
            // value leaves the bars where they are.
            if ((cam.videoParam.vdFrame_Brightness >= 0) && (cam.videoParam.vdFrame_Brightness <= 100)) {
                brightSeek.setProgress(cam.videoParam.vdFrame_Brightness);
            }
            if ((cam.videoParam.vdFrame_Contrast >= 0) && (cam.videoParam.vdFrame_Contrast <= 100)) {
                contrastSeek.setProgress(cam.videoParam.vdFrame_Contrast);
            }
        } finally {
            updatingUi = false;
        }
    }

    // 设备状态变化时的事件通知。只处理事件4，重新设置分辩率控制。
    public void onDeviceEvent(long hDev, int nEventID) {
        // Only event 4 for this camera is handled: it requests the device IP info again and posts
        // a resolution sync to the main thread.
        if ((cam == null) || (cam.getHandle() != hDev)) {
            return;
        }
        switch (nEventID) {
            case 4:
                cam.requestDevIPInfor();
                Message message = Message.obtain();
                message.what = MSG_UPDATE_RESOLUTION;
                handler.sendMessage(message);


                break;
        }
    }

    // 重置视频流量参数准备显示视频信息。
    public void resetStats() {
        // Starts a new averaging window. totalBytes and errorTicks are kept.
        frameBytes = 0;
        frameCount = 0;
        uptimeTicks = 0;
        firstFrameTime = 0;
    }

    // 接收到音频帧的回调。
    public void addAudioBytes(int nBytes) {
        // Audio counts toward the stream rate and clears the error counter, but does not set
        // connected, so audio alone does not stop the low-resolution fallback.
        frameBytes += nBytes;
        totalBytes += nBytes;
        errorTicks = 0;
    }

    // 退出实时
    void exitLive() {
        // Common exit for Back and the loading dialog. It dismisses the dialog, flags the
        // four-view screen to refresh when it opened this one, and finishes; stream cleanup runs
        // in onStop and onDestroy.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (fromWin4) {
            // 通知CamShow4Activity，重新建立回调。
            CamShow4Activity.pendingRefresh = true;
        }
        finish();
    }

    //退出对话框的listener
    private DialogInterface.OnCancelListener cancelListener
            = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            exitLive();
        }
    };

    //加载对话框按返回键时退出
    private DialogInterface.OnKeyListener keyListener
            = new DialogInterface.OnKeyListener() {
        // Back on the loading dialog leaves the screen, but the key is reported as not consumed.
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean rv = false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                exitLive();
            }
            return rv;
        }
    };


    // 每秒一次的计时任务，用于检测连接状态。
    TimerTask m_task = new TimerTask() {
        // Runs on the timer thread and only posts MSG_UPTIME_TICK, so the tick work runs on the
        // handler's thread.
        public void run() {
            Message message = Message.obtain();
            message.what = MSG_UPTIME_TICK;
            handler.sendMessage(message);
        }
    };

    /**
     * Posts the time in milliseconds, boxed as a Long, so the labels are updated from the handler.
     */
    private void sendTimeMessage(long currentTime) {
        //更新时间标签
        Message message = Message.obtain();
        message.what = MSG_UPDATE_CLDTIME_LABEL;
        message.obj = Long.valueOf(currentTime);
        handler.sendMessage(message);
    }

    // 更新时间线时间标签。
    void updateTimeLabel(long time) {
        // Updates the day label (day number in the standard layout, full date in the compact one)
        // and the time label. The landscape label exists only after the landscape strip has been
        // inflated.
        if (!miniCam) {
            this.currDayLabel.setText("" + DateTimeTools.getDayOfMonth(time));
        } else {
            this.miniDateLabel.setText(dateFormatter.formatDate(new Date(time)));
        }
        if (!landscape) {
            this.cloudTimeLabel.setText(DateTimeTools.formatTime(time));
        } else if (cloudTimeMiniLabel != null) {
            this.cloudTimeMiniLabel.setText(DateTimeTools.formatTime(time));//设定当前时间
        }
    }

    /**
     * Year or month of 0 or less means the current month; showCalendarPopup passes -1 for both.
     * Cloud play is paused first. The colour flags for every day of the month are then fetched
     * before the popup opens.
     */
    void showCalendar(int nYear, int nMonth) {

        if (nYear <= 0 || nMonth <= 0) {
            long time = System.currentTimeMillis();
            nYear = DateTimeTools.getYear(time);
            nMonth = DateTimeTools.getMonth(time);
        }

        pauseCloudPlay();
        int iCurrMonthDays=DateTimeTools.getDaysInMonth(nYear,nMonth);
        Map<Integer, Integer> schemeDaysMap = buildDayMap(iCurrMonthDays,nYear, nMonth);
        calendarPopup.setSchemeDays(schemeDaysMap,iCurrMonthDays,nYear,nMonth);
        calendarPopup.show(currDayLayout, 3);
        CalendarPopupWindow.isSelectCallbackEnabled = true;//可以进行选择
    }

    /**
     * Keys are day numbers 1 to n. Each value is the camera's cloud-record flags for the 86400
     * seconds starting at midnight of that day.
     */
    Map<Integer, Integer> buildDayMap(int iCurrMonthDays,int nYear, int nMonth) {
        Map<Integer, Integer> dayMap = new HashMap<Integer, Integer>();
        for (int i = 1; i <= iCurrMonthDays; i++) {
            long begin = DateTimeTools.toMillis(DateTimeTools.buildDate(nYear, nMonth, i, 0, 0, 0));
            int flags = cam.getCloudRecFlags(begin, secondsPerHour * 24);
            dayMap.put(i, flags);
        }
        return dayMap;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    // 根据滑动距离计算云台转动步长。
    int ptzStep(float distance) {
        // Step is one per 20 pixels of travel, with a minimum of 2. For example, 150 pixels gives
        // 7, and 30 pixels gives 1, raised to 2.
        int nStep = (int) (Math.abs(distance) / 20.0F);
        return nStep >= 2 ? nStep : 2;
    }

    // 滑动控制云台；距离很小且为点击时按单击处理。
    void handleSwipe(int x1, int y1, int x2, int y2, boolean bTap) {
        // Movement under 10 pixels on both axes, when it came from a tap, is treated as a click.
        // Anything else sends a pan-tilt command along the longer axis: 4 when x decreased or 5
        // when it increased, 2 when y decreased or 3 when it increased. A swipe during
        // standard-layout talk also ends the talk.
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        if (dx < 10 && dy < 10 && bTap) {
            Message message = Message.obtain();
            message.what = MSG_CLICK_SCREEN;
            handler.sendMessage(message);
        } else {
            if (!miniCam && talkButton.getVisibility() == View.VISIBLE && cam.isTalking()) {
                endTalkDelayed();
            }
            if (dx > dy) {
                float rate = dy / dx * 100;
            } else {
                float rate = dx / dy * 100;
            }
            if (dx > dy) {
                int nStep = ptzStep((float) dx);
                if (x1 > x2) {
                    cam.sendPtzCmd(4, nStep);
                } else {
                    cam.sendPtzCmd(5, nStep);
                }
            } else {
                int nStep = ptzStep((float) dy);
                if (y1 > y2) {
                    cam.sendPtzCmd(2, nStep);
                } else {
                    cam.sendPtzCmd(3, nStep);
                }
            }
        }
    }

    /**
     * Taps from the zoom view carry start and end points, so a tap that moved 10 or more pixels
     * still steers the camera.
     */
    @Override
    public boolean onTap(int x1, int y1, int x2, int y2) {
        Log.i("Touch", "------>onCamZoomFling()");
        handleSwipe(x1, y1, x2, y2, true);
        return false;
    }

    @Override
    public boolean onTouchDown(int x, int y) {
        return false;
    }

    /**
     * A fling is never treated as a click, so even a short fling sends a pan-tilt command.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        handleSwipe((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(), false);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    /**
     * Also runs from MSG_CLICK_SCREEN with a null event, which is never read. During
     * standard-layout talk a tap only ends talk. Otherwise it checks for a double tap and, outside
     * cloud play, toggles the tool bar.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        if (!miniCam && talkButton.getVisibility() == View.VISIBLE && cam.isTalking()) {
            endTalkDelayed();
        } else {
            checkDoubleTap();
            if (!cloudPlaying) {
                if (hideCountdown == 0) {
                    hideCountdown = 10;
                } else {
                    hideCountdown = 0;
                }
                updateToolVisibility();
            }
        }
        return false;
    }

    /**
     * Every touch on a registered view goes to the gesture detector; the talk icons also pass
     * press and release to handleTalkTouch. Returning true consumes the event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        if (view == talkIcon || view == landTalkIcon) {
            handleTalkTouch(event);
        }
        return true;
    }

    // 两次点击间隔小于400毫秒时切换屏幕方向。
    boolean checkDoubleTap() {
        // A tap within 400 ms of the stored tap toggles orientation without updating the stored
        // time. For example, taps at 1000, 1300 and 1500 ms toggle at 1300, and the tap at 1500
        // (500 ms after 1000) becomes the new stored tap.
        long now = System.currentTimeMillis();
        if (now - lastTapTime < 400) {
            toggleOrientation();
        } else {
            lastTapTime = now;
        }
        return false;
    }

    /**
     * Double taps reported by the GL view toggle orientation directly.
     */
    @Override
    public boolean onDoubleTapped() {
        toggleOrientation();
        return true;
    }

    /**
     * Negative flags give white. Otherwise only the upper 16 bits are tested: bit 0 gives
     * 0xFFFCC6C6 and takes priority, bit 1 gives 0xFFFFE8A0, and none gives light grey. For
     * example, 0x00030000 gives upper bits 3 and the first colour.
     */
    int getStatusColor(int flags) {
        if (flags < 0) {
            return 0xFFFFFFFF;                         //没值取白色背景
        }
        int elemFlag = flags >> 16;

        int downfileColor = 0xFFE6E6E6;
        if ((elemFlag & 1) > 0) {
            downfileColor = 0xFFFCC6C6;
        } else if ((elemFlag & 2) > 0) {
            downfileColor = 0xFFFFE8A0;
        }
        return downfileColor;
    }

    //时间线回调，返回该时间段的颜色
    @Override
    public int getTimeItemColor(long begin, int period) {
        // Colour for one timeline segment, taken from the camera's cloud-record flags for that
        // span; white when there is no camera or no cloud support.
        if (cam == null || !cam.isCloudSupported()) {
            return 0xFFFFFFFF;                         //白色背景
        }
        int flags = cam.getCloudRecFlags(begin, period);
        return getStatusColor(flags);
    }

    List<Integer> calendarDays = new ArrayList<Integer>();

    /**
     * Runs from MSG_UPDATE_CALENDAR after the popup closes with a pick. It seeks to the start of
     * the picked date and shows the full date, read from the selectedDate field.
     */
    private void onCalendarDateSet(Date selectedDate) {
        calendarSelected = false;
        if (!playing || selectedDate == null) {
            return;
        }

        long begin = DateTimeTools.toMillis(selectedDate);
        seekCloud(begin);
        if (!miniCam) {
            currDayLabel.setText(dateFormatter.formatDate(this.selectedDate));
        } else {
            miniDateLabel.setText(dateFormatter.formatDate(this.selectedDate));
        }
    }

    // 播放云历史视频流的回调。
    public void onStreamFrame(long hPlay, int nStreamType, byte[] pStreamBuffer,
                              int nStreamLen, int nShellTime, int nMode, byte[] aAudioData,
                              byte[] aPicBuffer, int nWidth, int nHeight, int nMillisecond, int nFrmID) {
        // Cloud-playback counterpart of onFrameReceived; frames arriving outside cloud play are
        // dropped. A negative stream type ends cloud play through MSG_SWITCH_CLOUD. Otherwise the
        // position becomes seconds times 1000 plus milliseconds, so 100 s and 250 ms give 100250.
        // Type 1 is audio, sent to the shared channel's player; type 0 is video, handled like the
        // live path.
        if (!cloudPlaying) {
            return;
        }
        if (nStreamType < 0) {
            Message message = Message.obtain();
            message.what = MSG_SWITCH_CLOUD;
            handler.sendMessage(message);
            return;
        } else {

            cloudTime = nShellTime;
            cloudTime = cloudTime * 1000 + nMillisecond;
        }
        errorTicks = 0;
        if (nStreamType == 1) {  //音频
            P2PCommSev p2p = P2PCommSev.getInstance();
            if (p2p != null) {
                p2p.sendFrame(hPlay, pStreamBuffer);
            }
            addAudioBytes(pStreamBuffer.length);
        } else if (nStreamType == 0) { //视频
            frameBytes += nStreamLen;
            totalBytes += nStreamLen;
            decodeMode = nMode;
            if (pStreamBuffer != null) {
                connected = true;

                // 如果已经收到视频帧，则按收到的视频分辩率保存视频。
                if (recordTiming && pendingRecord) {
                    pendingRecord = false;
                    Message message = Message.obtain();
                    message.what = MSG_SAVE_VIDEO;
                    message.arg1 = nWidth;
                    message.arg2 = nHeight;
                    handler.sendMessage(message);
                }

                // 发给显示控件，显示画面。
                frameCount++;                           //总帧数
                if (0 == firstFrameTime)
                    firstFrameTime = System.currentTimeMillis();
                if ((nWidth != frameWidth) || (nHeight != frameHeight)) {
                    liveView.setFrameSize(nWidth, nHeight);
                    frameWidth = nWidth;
                    frameHeight = nHeight;
                }

                boolean bHasNewFrame = true;
                if (decodeMode == 1) {
                    bHasNewFrame = true;
                    lastFrameLen = pStreamBuffer.length;
                    lastFrame = pStreamBuffer;
                    liveView.feedFrame(pStreamBuffer);
                } else if ((pStreamBuffer.length == 0) || ((aAudioData != null) && (aAudioData.length > 0))) {
                    // 如果由于播放或摄像机忙，导致非关键帧被丢弃，则仅回调音频。
                    cam.setRenderIndex(liveView.getRenderIndex());
                    liveView.redraw();
                } else if ((pStreamBuffer != null) && (pStreamBuffer.length > 0)) {
                    // For hardware decoding of cloud frames the millisecond value is passed where
                    // the live path passes the frame ID.
                    if (nvcP2PComm.m_nDecodeMode == 2 && decodeMode == 2) {
                        liveView.decodeFrame(pStreamBuffer, nMillisecond, hPlay);
                        bHasNewFrame = liveView.hasPicture();
                    } else {
                        bHasNewFrame = true;
                        lastFrameLen = pStreamBuffer.length;
                        lastFrame = pStreamBuffer;
                        liveView.feedFrame(pStreamBuffer);
                    }
                }

                // 隐藏初始情况的加载图片对话框
                if ((loadingDialog != null) && bHasNewFrame) {
                    Message message = Message.obtain();
                    message.what = MSG_FRAM_RECDATA;
                    message.arg1 = 0;
                    message.arg2 = 0;
                    message.obj = null;
                    handler.sendMessage(message);
                }

            }
        }
    }

    /**
     * The pause flag makes onStatsTick skip timeline updates until seekCloud clears it.
     */
    void pauseCloudPlay() {
        cloudPaused = true;
        cam.pauseCloud();
        Logger.logInfo("Cloud", "PauseCloudPlay");
    }

    // 跳转到指定时间；太接近当前时间时改为直播。
    void seekCloud(long nTimeMili) {
        // Targets more than 25000 ms before now play from the cloud, and anything newer goes live.
        // When live, a seek to the unchanged cloudTime is moved to now. For example, dismissing
        // the calendar without a pick while live stays live.
        long now = System.currentTimeMillis();
        if (!cloudPlaying && nTimeMili == cloudTime) {
            nTimeMili = now;
        }
        switchCloudPlay(nTimeMili < now - 25000, nTimeMili);
        cloudPaused = false;
    }

    /**
     * Same as switching to live at the current time.
     */
    void stopCloudPlay() {
        switchCloudPlay(false, System.currentTimeMillis());
    }

    @Override
    public void onBarMoveStateChanged(boolean bMoving, long nTimeMili) {
    }

    /**
     * While the bar is dragged, tools are hidden, playback is paused and the labels follow the
     * finger; the seek waits for onBarMoveEnd.
     */
    @Override
    public void onBarMoving(long nTimeMili) {
        if (!miniCam) {
            toolLayout.setVisibility(View.GONE);
        } else if (landscape) {
            miniTopLayout.setVisibility(View.GONE);
        }
        cloudDragging = true;
        pauseCloudPlay();
        sendTimeMessage(nTimeMili);
    }

    /**
     * Releasing the bar seeks there, which chooses cloud or live by the 25-second rule in
     * seekCloud.
     */
    @Override
    public void onBarMoveEnd(long nTimeMili) {
        seekCloud(nTimeMili);
    }

    @Override
    public void onBarTouchDown() {
    }

    @Override
    public void onBarTouchUp() {
    }

    /**
     * On entering cloud play, local recording stops and the live data channel closes. On leaving,
     * the cloud stream stops, the timeline returns to now and live video reopens with the audio
     * choice saved in the camera bean. Every call made while in cloud play reconnects the shared
     * channel and restarts playback at the given time, so repeated seeks reuse this path.
     */
    void switchCloudPlay(boolean bCloudPlay, long nCloudTimeMili) {
        Log.d("P2PLiveCam", "SwitchToCloudPlay " + bCloudPlay + " , tmv:" + nCloudTimeMili);

        // 进入云播时，先停录像和数据通道。
        if (cloudPlaying != bCloudPlay) {

            cloudPlaying = bCloudPlay;
            if (cloudPlaying) {
                cam.stopRecord();
                //关闭数据通道
                cam.closeDataChannel(false);
            } else {
                cam.stopCloud();
                timeLineView.setCurrentTimeMillis(System.currentTimeMillis());
                cam.setStreamRecv(true, cam.getCamBean().isDevAudioRecEnabled());//视频数据接收
            }
        }
        if (cloudPlaying) {
            //如果云播，打开数据通道
            P2PCommSev p2p = P2PCommSev.getInstance();
            if (p2p != null) {
                p2p.connectChannel(cam.getHandle());
            }
            cam.playCloud(nCloudTimeMili);
            this.cloudTime = nCloudTimeMili;
            Logger.logInfo("Cloud", "--------CloudPlayThisTime...m_nCurrCloudPlayTmv:" + this.cloudTime);
        }
    }


    //显示日历popup
    private void showCalendarPopup() {
        // The popup is created once and uses this activity for day clicks and dismissal. Loading
        // the month can take a while, so a wait toast is shown and the month is built later from
        // the handler; -1 for both values asks for the current month.
        if (calendarPopup == null) {
            calendarPopup = new CalendarPopupWindow(this, 3);
            calendarPopup.setDayClickListener(this);
            calendarPopup.setOnDismissListener(this);
        }
        if (landscape) {
            setPopupPadding(landscape);
        } else {
            setPopupPadding(false);
        }
        //刷新
        showToast(getString(R.string.str_wait_calendar));
        Message message = Message.obtain();
        message.what = MSG_SHOW_CALENDAR;
        message.arg1 = -1;
        message.arg2 = -1;
        handler.sendMessage(message);

    }

    @Override
    public void onDayClick(View view, int nYear, int nMonth, int nDay) {
        // Only the close button is handled. It closes without a pick, so onDismiss resumes the
        // previous position.
        if (calendarPopup == null || !calendarPopup.isShowing())
            return;

        if (view == calendarPopup.closeButton) {
            calendarSelected = false;
            calendarPopup.dismiss();
        }
    }


    // 显示日历界面。
    public void requestCalendar(int nYear, int nMonth) {
        // Asks the handler to rebuild and show the calendar for another month, with the same wait
        // toast.
        showToast(getString(R.string.str_wait_calendar));
        Message message = Message.obtain();
        message.what = MSG_SHOW_CALENDAR;
        message.arg1 = nYear;
        message.arg2 = nMonth;
        handler.sendMessage(message);
    }


    // 接收日历选择结果时的事件处理函数。
    public void onDateSelected(Date selectedDate) {
        // Only records the pick and closes the popup; onDismiss then posts MSG_UPDATE_CALENDAR,
        // which seeks to the date.
        this.selectedDate = selectedDate;
        calendarSelected = true;

        if (AppCustomize.appType != AppCustomize.CamType.ESNAPP_IMINICAM) {
            currDayLabel.setText("" + DateTimeTools.getDayOfMonth(selectedDate));
        }
        if (calendarPopup != null && calendarPopup.isShowing()) {
            calendarPopup.dismiss();
        }

    }


    // 日历控件的消息监听器接口处理函数。
    public void onDismiss() {
        // Called when the calendar popup closes. With a pick it posts the seek. Without one it
        // turns off the popup's select callback and seeks to cloudTime, which resumes the paused
        // cloud play or, when live, goes to now.
        if (calendarSelected) {
            Message message = Message.obtain();
            message.what = MSG_UPDATE_CALENDAR;
            message.obj = selectedDate;
            handler.sendMessage(message);
        } else {
            // 未进行选择，恢复到当前播放时间。
            CalendarPopupWindow.isSelectCallbackEnabled = false;
            seekCloud(cloudTime);
        }
    }

    // 创建下载菜单。
    long downloadStartTime = 0;

    void showDownloadMenu() {
        // The start is taken from the current cloud time and playback is paused while the menu is
        // open. Cancel, Back, a tap outside, an unknown item and a failed start resume there.
        downloadStartTime = cloudTime;
        pauseCloudPlay();

        // 准备PopMenu内容。
        String sLabelString = getString(R.string.str_Dowmload_CloudMnu);
        // The four entries are formatted with 10, 5, 3 and 1 and map to downloads of 600, 300, 180
        // and 60 seconds.
        String[] aPopMenuLabels = new String[]{
                String.format(sLabelString, 10),
                String.format(sLabelString, 5),
                String.format(sLabelString, 3),
                String.format(sLabelString, 1),
        };

        // 显示PopMenu
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle(cam.getName());
        alertDlg.setItems(aPopMenuLabels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (cam != null) {
                    switch (which) {
                        case 0:
                            startDownload(downloadStartTime, 60 * 10);
                            break;
                        case 1:
                            startDownload(downloadStartTime, 60 * 5);
                            break;
                        case 2:
                            startDownload(downloadStartTime, 60 * 3);
                            break;
                        case 3:
                            startDownload(downloadStartTime, 60);
                            break;
                        default:
                            seekCloud(downloadStartTime);
                            break;
                    }
                }
            }
        });
        alertDlg.setNegativeButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                seekCloud(downloadStartTime);
            }
        });
        alertDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                seekCloud(downloadStartTime);
            }
        });
        alertDlg.show();
    }

    // 下载历史视频流。
    void startDownload(long startTime, int duration) {
        // Uses the same AVI or MP4 rule as local recording and names the file after the start
        // time. A failed start shows a toast and resumes playback there. On success the media
        // record is added before the download finishes, and the progress dialog counts in seconds
        // up to the duration.
        int vidType;
        if (cam.isAviRecordOnly() || decodeMode != 2) {
            vidType = 1;
        } else {
            vidType = 2;
        }

        Date recordDate = new Date();
        recordDate.setTime(startTime);
        if (vidType == 2) {
            recordPath = sdCard.newRecordPathAt(cam.getUid(), ".mp4", recordDate);
        } else {
            recordPath = sdCard.newRecordPathAt(cam.getUid(), ".avi", recordDate);
        }

        // 启动下载。
        if (!cam.startCloudDownload(startTime, duration, recordPath)) {
            showToast(getString(R.string.str_oper_failed));
            seekCloud(startTime);
        } else {
            // 保存记录。
            BeanMediaRec mediaRec = new BeanMediaRec();
            mediaRec.SetupNewRecordAsf(recordPath, cam.getCamBean());
            DBCamStore.getInstance(this).insertMediaRec(mediaRec);

            downloadDialog = new ProgressDialog(this);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.setCancelable(false);
            downloadDialog.setCanceledOnTouchOutside(false);
            downloadDialog.setIcon(R.drawable.ic_launcher);
            downloadDialog.setTitle(cam.getName());
            downloadDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancelDownload();
                }
            });
            downloadDialog.setMax(duration);
            downloadDialog.setProgress(0);
            downloadDialog.setMessage(getString(R.string.str_Dowmloading));
            downloadDialog.show();
            downloading = true;
        }
    }

    // 取消下载对话框。
    public void cancelDownload() {
        // Also runs when onStatsTick sees nothing left to download, so normal completion ends here
        // too. The "ok" toast appears only if the progress dialog existed, and cloud play resumes
        // at cloudTime, which stayed at the pause point during the download.
        downloading = false;
        cam.cancelCloudDownload();
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            downloadDialog = null;
            showToast(getString(R.string.str_oper_ok));
        }
        seekCloud(cloudTime);
    }

    // 每秒一次：更新下载进度、时间线、流量统计与连接状态。
    public void onStatsTick() {
        // Runs once a second on the main thread while the screen is active.
        if (!active) {
            return;
        }

        if (cloudAvailable) {
            // While downloading, only the progress is updated and the tick returns early, so error
            // counting, stats and auto-hide all wait. For example, a 300-second download with 120
            // left shows 180.
            if (downloading) {
                if (downloadDialog != null) {
                    int nLeft = cam.getDownloadRemain();


                    if (nLeft > 0) {
                        int nPos = downloadDialog.getMax() - nLeft;
                        if (nPos < 0)
                            nPos = 0;
                        downloadDialog.setProgress(nPos);
                        return;
                    } else {
                        cancelDownload();
                    }
                }
                return;
            }
            // A paused cloud view also returns early, which freezes the timeline, error counter
            // and tool countdown until seekCloud.
            if (cloudPaused) {                                                     //如果暂停了
                return;
            }
            if (cloudPlaying) {    //如果正在播放，隐藏工具条
                if (!miniCam) {
                    toolLayout.setVisibility(View.GONE);
                } else {
                    if (landscape) {
                        miniTopLayout.setVisibility(View.GONE);
                    }
                }
            }
            // When live, the position follows the wall clock so the timeline and labels track now.
            if (!cloudPlaying) {
                this.cloudTime = System.currentTimeMillis();
            }
            timeLineView.setCurrentTimeMillis(this.cloudTime);
            updateTimeLabel(this.cloudTime);
        } else {
            long nowTm = System.currentTimeMillis();
            timeLineView.setCurrentTimeMillis(nowTm);
            updateTimeLabel(nowTm);
        }

        uptimeTicks++;
        errorTicks++;

        // 错误处理
        if ((errorTicks > 6) && (loadingDialog == null || !loadingDialog.isShowing())) {
            if (!cam.isOnline()) {//未在线时显示连接中
                showProgress(getString(R.string.str_Cnnting));
            }
            if (errorTicks > 10) {
                showProgress(getString(R.string.str_live_loading));
            }
        }

        // Recovery steps by count: at 8 and 10 with no video yet, the lowest resolution; at 15,
        // relay mode; at 25, reconnect. Past 70 the relay setting returns to the one saved at
        // start, the camera reconnects and the screen closes. Any frame resets the count and stops
        // the steps.
        if (((errorTicks == 8) || (errorTicks == 10)) && !connected) { // 一直没收到数据，切换到低分辨率
            Log.d("CamLiveActivity", "DEVP2P Switch To Lowbaund!");
            selectResolution(resolutions.length - 1);
        } else if (errorTicks == 15) {
            cam.switchToRelay();                                                   //切换到转发模式
            if (!cam.isOnline()) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                showProgress(getString(R.string.str_Cnnting));
            }
            Log.d("CamLiveActivity", "DEVP2P Switch Link Mode To Relay!");
        } else if (errorTicks == 25) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            cam.reconnect();
            showProgress(getString(R.string.str_Cnnting));
        } else if (errorTicks > 70) {                                          //超时退出
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            showToast(getString(R.string.stralm_network_timeout));
            cam.useRelay = (linkMode == 2);//如果连接状态是2，返回true
            cam.reconnect();
            errorTicks = 0;
            finish();
            return;
        }
        if (resolutionCooldown > 0) {
            resolutionCooldown--;
            // When the hold-off after a manual pick ends, the spinner syncs again to what the
            // camera reports.
            if (resolutionCooldown == 0) {
                syncResolutionUi();
            }
        }

        // Each window lasts three ticks. For example, 45 frames and 300 KB over 3 ticks give 15
        // fps and 100 KB/s; the camera is then told 16, and the counters restart.
        if (uptimeTicks > 2) {
            int nStreamKB = frameBytes / 1024;
            float avgFps = (float) frameCount / uptimeTicks;
            float streamspeed = (float) nStreamKB / uptimeTicks;
            int frameTotal = frameCount;
            resetStats();
            float mbsUsed = totalBytes / 1048576.0f;//本次使用的流量

            // 根据FPS状态决定分辩率。
            if (cam != null) {
                cam.setFrameRate((int) (avgFps + 1));
                // Three windows in a row under 10 fps on an HD H.264 device call
                // downgradeResolution, but only when the spinner is already on its last entry.
                if (avgFps < 10 && cam.videoParam.ISHDH264Device()) {
                    lowFpsCount++;
                    if (lowFpsCount > 2) {
                        lowFpsCount = 0;
                        if (resolutionSpinner.getSelectedItemPosition() == (resolutions.length - 1)) {
                            downgradeResolution();
                        }
                    }
                } else {
                    lowFpsCount = 0;
                }
            }
            if (showFps) {
                fpsLabel.setText(String.format(getResources().getString(R.string.strinfo_PlayFpsInfor),
                        avgFps, streamspeed, mbsUsed));
            } else {
                fpsLabel.setText(String.format(getResources().getString(R.string.strinfo_PlayBpsInfor),
                        streamspeed, mbsUsed));
            }

            //更新录像状态
            if (cam.isRecording) {
                recIndicator.setVisibility(View.VISIBLE);
            } else {
                recIndicator.setVisibility(View.GONE);
            }
        }
        updateTimeLabels();
        updateRecordTimer();
        // The tool bar hides when hideCountdown reaches 0. The count does not move while the
        // standard hold-to-talk button is visible, and in the compact layout it only moves in
        // landscape.
        if (hideCountdown > 0) {
            if (!miniCam && talkButton.getVisibility() == View.VISIBLE) {
                // 对讲时不自动隐藏工具条
            } else if (miniCam) {
                if (landscape) {
                    hideCountdown--;
                    if (hideCountdown == 0) {
                        updateToolVisibility();
                    }
                }
            } else {
                hideCountdown--;
                if (hideCountdown == 0) {
                    updateToolVisibility();
                }
            }

        }


    }

    // 工具条自动隐藏计数器。
    private int hideCountdown = 0;

    // 更新录像计时。
    public void updateRecordTimer() {
        // Timing starts on the first call after the camera reports recording. For example, 3725
        // elapsed seconds show as 01:02:05.
        if ((cam == null) || !cam.isRecording) {
            return;
        }
        if (!recordTiming) {
            recordTiming = true;
            recordStartTime = new Date();
        }
        long llSecondTime = new Date().getTime() - recordStartTime.getTime();
        llSecondTime /= 1000;
        int nHour = (int) (llSecondTime / (60 * 60));
        llSecondTime %= (60 * 60);
        int nMin = (int) (llSecondTime / 60);
        llSecondTime %= 60;

        recIndicator.setText(String.format("%02d:%02d:%02d", nHour, nMin, llSecondTime));
    }

    // 更新录像状态。
    public void onRecordStatus() {
        // If a timed recording is not ready yet, pendingRecord makes the next video frame post
        // MSG_SAVE_VIDEO, which restarts recording at that frame's size.
        if (recordTiming) {
            if (!cam.isRecordReady()) {
                pendingRecord = true;
                return;
            }
        }

        if (cam.isRecording) {
            recIndicator.setVisibility(View.VISIBLE);
            updateRecordTimer();
        } else {
            recIndicator.setVisibility(View.GONE);
            recordTiming = false;
        }
    }

    // 录像状态改变。
    public void onRecordChanged(long hPlay) {
        // Record-state changes for this camera are handled on the main thread through
        // MSG_UPDATE_RECORD; other handles are ignored.
        if ((cam == null) || (hPlay != cam.getHandle())) {
            return;
        }

        Message message = Message.obtain();
        message.what = MSG_UPDATE_RECORD;
        handler.sendMessage(message);
    }

    //信息状态改变
    public void onInfoChanged(long hPlay) {
        // Alarm info is reloaded here, before posting, so the LED icons read fresh state.
        if ((cam == null) || (hPlay != cam.getHandle())) {
            return;
        }
        cam.loadAlarmInfo();
        Message message = Message.obtain();
        message.what = MSG_UPDATE_LEDSTATUE;
        handler.sendMessage(message);
    }

    /**
     * After asking the camera to refresh, the tool icons are updated on the main thread.
     */
    public void onRefreshTools(long hPlay) {
        if ((cam == null) || (hPlay != cam.getHandle())) {
            return;
        }
        cam.refresh();
        Message message = Message.obtain();
        message.what = MSG_UPDATE_TOOLICONS;
        handler.sendMessage(message);
    }

    /**
     * Same as onRefreshTools, for mode changes of this camera.
     */
    public void onModeChanged(long hPlay) {

        if ((cam == null) || (hPlay != cam.getHandle())) {
            return;
        }

        cam.refresh();

        Message message = Message.obtain();
        message.what = MSG_UPDATE_TOOLICONS;
        handler.sendMessage(message);
    }

    //电池事件
    public void onBatteryLevelChanged(long lLiveHandle) {
        // arg1 1 tells updateBatteryIcon to read batteryLevel.
        if ((cam == null) || (lLiveHandle != cam.getHandle())) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = MSG_UPDATE_BATTERY_ICON;
        msg.arg1 = 1; //电量更改
        handler.sendMessage(msg);
    }

    //电池事件
    public void onBatteryRateChanged(long lLiveHandle) {
        // arg1 2 tells updateBatteryIcon to read the sleep-mode battery percentage.
        if ((cam == null) || (lLiveHandle != cam.getHandle())) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MSG_UPDATE_BATTERY_ICON;
        msg.arg1 = 2; //电池电量百分比更改
        handler.sendMessage(msg);
    }

    //更新电池信息
    private void updateBatteryIcon(int nFlag) {
        // Flag 2 reads the percentage from the sleep-mode config and always shows the icon. Other
        // flags read batteryLevel and hide the icon when it is negative. Steps are at 80, 60, 40
        // and 20, so 65 shows the 80 image and 10 the 20 image.
        int nBatteryLevel = 1;
        if (nFlag != 2) {            //电量
            if (cam.batteryLevel < 0) {
                batteryIcon.setVisibility(View.GONE);
                return;
            } else {
                batteryIcon.setVisibility(View.VISIBLE);
                nBatteryLevel = cam.batteryLevel;
            }

        } else {                        //电池
            batteryIcon.setVisibility(View.VISIBLE);
            nBatteryLevel = cam.sleepModeConfig.BatRate;
        }
        if (nBatteryLevel >= 80) {
            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_100));
        } else if (nBatteryLevel >= 60) {
            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_80));
        } else if (nBatteryLevel >= 40) {
            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_60));
        } else if (nBatteryLevel >= 20) {
            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_40));
        } else {
            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_20));
        }
    }

    // 消息处理器中的标签
    static final int MSG_FRAM_RECDATA = 1;                           //视频接收数据
    /**
     * Codes are grouped by what they update. Callbacks and the timer post them so the handler does
     * the view work.
     */
    static final int MSG_UPTIME_TICK = 3;                            //运行时间点

    static final int MSG_UPDATE_RESOLUTION = 4;                      //更新分辨率
    static final int MSG_UPDATE_RECORD = 5;                          //更新录像
    static final int MSG_UPDATE_LEDSTATUE = 6;                       //更新LED状态
    static final int MSG_CLICK_SCREEN = 7;                           //点击屏幕
    static final int MSG_STOP_TALK = 8;                              //停止说话
    static final int MSG_SAVE_VIDEO = 10;                            //保存视频
    static final int MSG_TOGGLE_ORIENTATION = 11;                    //屏幕方向
    static final int MSG_GL_SNAPSHOT = 12;                           //快照
    static final int MSG_REQUEST_AUDIOFOCUS = 13;                    //请求音频焦点
    static final int MSG_UPDATE_CLDTIME_LABEL = 15;                   //更新云时间
    static final int MSG_SHOW_CALENDAR = 16;                          //显示日历
    static final int MSG_UPDATE_CALENDAR = 17;                        //更新日历
    static final int MSG_SWITCH_CLOUD = 14;                           //退出云播，切换到直播
    static final int MSG_UPDATE_BATTERY_ICON = 18;        // 更新电池显示
    static final int MSG_UPDATE_TOOLICONS = 19;              // 更新工具条


    /**
     * Created with the activity on the main thread, so it runs messages on the main looper. Each
     * code calls one method; MSG_CLICK_SCREEN passes a null event to onSingleTapUp.
     */
    private Handler handler = new Handler() {
        // 定义消息处理函数
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FRAM_RECDATA:
                    onFrameMessage(msg);
                    break;
                case MSG_UPTIME_TICK:
                    onStatsTick();
                    break;
                case MSG_UPDATE_RESOLUTION:
                    syncResolutionUi();
                    break;
                case MSG_UPDATE_RECORD:
                    onRecordStatus();
                    break;
                case MSG_UPDATE_LEDSTATUE:
                    updateLedStatus();
                    break;
                case MSG_CLICK_SCREEN:
                    onSingleTapUp(null);
                    break;
                case MSG_STOP_TALK:
                    stopTalk();
                    break;
                case MSG_SAVE_VIDEO:
                    onRecordStarted(msg);
                    break;
                case MSG_TOGGLE_ORIENTATION:
                    toggleOrientation();
                    // The flag is set after the orientation request; onStart and onStop clear it.
                    orientationChanging = true;
                    break;
                case MSG_GL_SNAPSHOT:
                    finishSnapshot();
                    break;
                case MSG_REQUEST_AUDIOFOCUS:
                    requestAudioFocus();
                    break;
                case MSG_UPDATE_CLDTIME_LABEL:
                    long cloudTmMil = (long) msg.obj;
                    updateTimeLabel(cloudTmMil);
                    break;
                case MSG_SHOW_CALENDAR:
                    int nYear = msg.arg1;
                    int nMonth = msg.arg2;
                    showCalendar(nYear, nMonth);
                    break;
                case MSG_UPDATE_CALENDAR:
                    Date selectedDate = (Date) msg.obj;
                    onCalendarDateSet(selectedDate);
                    break;
                case MSG_SWITCH_CLOUD:
                    switchCloudPlay(false, System.currentTimeMillis());
                    break;
                case MSG_UPDATE_BATTERY_ICON:
                    int nFlag = msg.arg1;
                    updateBatteryIcon(nFlag);

                    break;
                case MSG_UPDATE_TOOLICONS:
                    updateToolIcons();
                    break;


                default:
                    break;
            }
        }
    };
}
