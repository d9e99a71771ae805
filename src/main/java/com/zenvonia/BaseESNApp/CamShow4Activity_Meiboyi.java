/*
 * Shows one camera live in the first of four panes and uses the other three panes as a rotating
 * strip of that camera's latest snapshots. onCreate binds the views, then posts MSG_LOAD_CFG so
 * the camera from config slot 0 is attached and the last three snapshot records are read from
 * DBCamStore. Alarm packets from that camera arrive in onAlarmEvent, which posts to uiHandler;
 * snapshot saving, database insertion, gallery registration and thumbnail display then run on the
 * main thread. The isSuspending flag is shared by frame dispatch, refresh and snapshot messages
 * and is raised while CamLiveActivity is in front. highlightLayIndex picks the pane that receives
 * the next thumbnail.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.LayCamShow_meiboyi;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.BitmapCache;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;

/**
 * bindViews makes this activity the ShowCallback of pane 0 only.
 */
public class CamShow4Activity_Meiboyi extends Activity implements View.OnClickListener,CameraDialogHelper.SelectionCallback,
        LayCamShow_meiboyi.ShowCallback{
    /**  主操作窗 - 4窗格 ，接口实现 ： LayCamShow_meiboyi.ShowCallback ，一般实现四个监控公用代码
     */
    private static CamShow4Activity_Meiboyi instance ;
    /**
     * Returns null before onStart and after onDestroy, since only those two methods write
     * instance.
     */
    public static CamShow4Activity_Meiboyi getInstance() { return instance ; }

    /**
     * bindViews fills four entries: index 0 plays the live camera, and indexes 1 to 3 show
     * snapshot bitmaps through their liveImage.
     */
    private LayCamShow_meiboyi [] cvList ;    /// 解码显示控件列表
    private CameraDialogHelper camDiag  ;
    private FrameLayout layButs ;
    private ImageView imgClose, imgSetup , imgDel ;
    private ImageView imgWin1 ,imgRefresh;
    private TextView tvTitle  ;
    private SDCardTool sdCard ;

    /**
     * Holds at most three records, newest first, taken from the first rows of the media query.
     * Each query replaces it, so an empty query leaves it empty.
     */
    private BeanMediaRec[] recList;  ///当前选中的时时监控窗最近三张关联媒体列表

    public final boolean debugMode = false ;
    /**
     * These codes are case labels in uiHandler's switch, together with MSG_SNAPSHOT and
     * MSG_SAVE_SNAPSHOT below, so every value must stay distinct.
     */
    final int MSG_TOOLS_LAYOUT = 0 ;
    final int MSG_REFRESH = 1 ;
    final int MSG_LOAD_CFG = 2 ;
    final int MSG_REFRESH_CAMERA_PANEL = 3 ;
    final int MSG_SNAPSHOT_GL = 4 ;
    final int MSG_REFRESH_SNAP_GL = 5;
    final int LAY_MAIN = 0 ;
    private static final int MSG_SNAPSHOT = 6;
    private static final int MSG_SAVE_SNAPSHOT = 7;
    boolean _is_active = false ;
    /**
     * Declared volatile so a write made on one thread is seen by other threads that read it, for
     * example in dispatchFrame.
     */
    volatile boolean isSuspending = false ;                                   ///暂停呈现标志
    boolean isRefresh = true ;                                                ///是否要调整布局的标志
    com.zenvonia.p2pComm.CamDevice currCam = null ;                             ///当前操作的监控对象
    LayCamShow_meiboyi currLay = null ;                                           ///当前操作的监控容器
    /**
     * Last alarm tags accepted for the play toggle and for the snapshot button. A new tag passes
     * the 2500 ms debounce in onAlarmEvent even inside that window.
     */
    private int check_play_tag ;
    private int check_snap_tag ;
    private int current_alarm_index = 0 ;
    public static boolean startSnapShotEvenet = false;

    /**
     * One timestamp is shared by both alarm kinds. A play toggle at 1000 ms therefore blocks a
     * snapshot alarm with an already-seen tag until 3500 ms.
     */
    long play_alarm_tm = 0 ;
    /**
     * snapshotToGallery sets this to true after a save through the GL view (decode mode 2) and to
     * false after a save through camInfo. checkSnapshot reads it to decide whether the thumbnail
     * is shown at once or later by refreshSnapToGallery.
     */
    boolean isSnapshotOk = false ;
    private Cursor cursor = null ;
    private DBCamStore dbCamStore = null ;

    public static boolean isSnapshoting = false;               /// 按键拍照标识

    /**
     * Non-null only while a GL snapshot waits in refreshSnapToGallery for the view's buffer to
     * drain.
     */
    File savef = null;                                         /// 保存到相册截图
    /**
     * Callers increment this before calling showHighlight, so the values actually used run 1, 2,
     * 3, then wrap back to 1.
     */
    int highlightLayIndex = 0 ;                                /// 待显示快照的控件索引  0 是第一窗
    Thread thdSnap = null ;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * every case below runs on the UI thread. Alarm and refresh callbacks post here instead of
     * touching views directly.
     */
    private Handler uiHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_TOOLS_LAYOUT :
                    updateToolsLayout() ;
                    break ;
                case MSG_REFRESH :
                    refreshWindow() ;
                    break ;
                case MSG_LOAD_CFG :
                    loadViewsFromConfig() ;
                    break ;
                case MSG_REFRESH_CAMERA_PANEL :
                    refreshCamPanel();
                    break;
                case MSG_SNAPSHOT_GL :
                    // Dropped while suspended, for example while CamLiveActivity covers this
                    // screen.
                    if (!isSuspending)
                        checkSnapshot();
                    break;
                case MSG_REFRESH_SNAP_GL:
                    refreshSnapToGallery();
                    break;
                case MSG_SNAPSHOT:
                    snapShot();
                    break;
                case MSG_SAVE_SNAPSHOT:
                    startSnapShot();
                    break;

            }
        }
    };

    /**
     * Polls until the GL view has written out all buffered frames. It then asks the media scanner
     * to index savef, loads the newest database snapshot for pane 0's camera and puts it in the
     * next thumbnail pane.
     */
    private void refreshSnapToGallery()
    {
        if (cvList[0] == null || cvList[0].getGLESCamView() == null)
            return;
        // Frames are still pending, so it checks again in 200 ms. The chain ends only once the
        // count reaches zero.
        if (cvList[0].getGLESCamView().getBufferedCount() != 0)
        {
            Message msg = Message.obtain();
            msg.what = MSG_REFRESH_SNAP_GL;
            uiHandler.sendMessageDelayed(msg, 200);
        }
        else
        {
            // savef is cleared at the end, so a later stray MSG_REFRESH_SNAP_GL does nothing.
            if (savef != null)
            {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(savef));
                sendBroadcast(mediaScanIntent);

                // readMediaRec returns the first row of the query, which is the record
                // snapshotToGallery inserted just before scheduling this message.
                BeanMediaRec bean  = readMediaRec(cvList[0].camInfo.getCamId()) ;
                Bitmap bmp =  BitmapCache.load( bean.getMediaPath(), 0, 0);

                // Example: with the index at 3 it becomes 4, and showHighlight wraps it to 1, so
                // pane 1 is overwritten.
                highlightLayIndex = highlightLayIndex + 1;
                Log.i("CheckSnap","refreshSnapIntoGallery..show snap.Current lay index:" + highlightLayIndex);
                showHighlight(highlightLayIndex, bmp);

                showToast(getResources().getString(R.string.strinfo_SnapshotSave));
                savef = null;
                CamShow4Activity_Meiboyi.isSnapshoting = false;
            }
        }
    }

    /**
     * Handles a snapshot-button alarm when playReady is false. It saves pane 0's frame straight to
     * the permanent snapshot path, with a database record (snapFD true).
     */
    private void checkSnapshot()
    {
        String snapF = sdCard.getSnapshotPath(cvList[0].camInfo.getUid() ) ;
        boolean savOK = snapshotToGallery(snapF, true);
        // Only the camInfo path shows the thumbnail here. On the GL path, isSnapshotOk is true and
        // refreshSnapToGallery shows it after the buffer drains.
        if (savOK && !isSnapshotOk)
        {
            BeanMediaRec bean  = readMediaRec(cvList[0].camInfo.getCamId()) ;
            Bitmap bmp =  BitmapCache.load( bean.getMediaPath(), 0, 0);
            highlightLayIndex = highlightLayIndex + 1;
            showHighlight(highlightLayIndex, bmp);
        }
    }


    /**
     * Runs when an alarm turns playReady on. It writes the current frame to the temporary path
     * without a database record and stores that path on camInfo. startSnapShot later copies this
     * file to the permanent path.
     */
    private void snapShot()
    {
        if (sdCard.isSDCardReady() && cvList[0].camInfo != null)
        {
            String f = sdCard.getTempSnapshotPath(cvList[0].camInfo.getUid()) ;
            snapshotToGallery( f, false);
            cvList[0].camInfo.setSnapshotPath(f) ;
        }
    }

    /**
     * Saves pane 0's frame to f through the GL view in decode mode 2, otherwise through camInfo.
     * With snapFD true a successful save also inserts a snapshot record and registers the file. It
     * returns true only for such registered saves, and false for temporary saves, refusals and
     * failures.
     */
    boolean snapshotToGallery(String f, boolean snapFD)
    {
        if(nvcP2PComm.m_nDecodeMode == 2)
        {
            // A save is refused while the GL view still buffers frames. The toast appears only for
            // saves requested with snapFD.
            if(cvList[0].getGLESCamView().getBufferedCount() > 0){
                if(snapFD)
                    showToast(getResources().getString(R.string.str_FastOperations));
                return false ;
            }
        }
        boolean bRet = false ;
        boolean snapR = false;
        if (nvcP2PComm.m_nDecodeMode == 2) {
            snapR = cvList[0].getGLESCamView().saveSnapshot(f);
            isSnapshotOk = true;
        }
        else {
            if (cvList[0].camInfo != null)
            {
                snapR = cvList[0].camInfo.saveSnapshot(f);
                isSnapshotOk = false;
            }
        }
        // Temporary saves (snapFD false) skip the database and gallery steps entirely.
        if (snapR && snapFD)
        {
            BeanMediaRec  bean = new BeanMediaRec() ;
            bean.SetupNewImageSnapshotJPG( f, cvList[0].camInfo.getCamBean() ) ;
            DBCamStore.getInstance(this).insertMediaRec(bean ) ;
            // On the camInfo path the file is registered immediately. On the GL path, gallery
            // registration waits in refreshSnapToGallery, scheduled 200 ms later.
            if (!isSnapshotOk) {
                sdCard.addMediaFile(f, cvList[0].camInfo.getUid(), 1);
                showToast(getResources().getString(R.string.strinfo_SnapshotSave));
                bRet = true;
            } else{
                savef = new File(f);
                Message msg = Message.obtain();
                msg.what = MSG_REFRESH_SNAP_GL;
                uiHandler.sendMessageDelayed(msg, 200);
                bRet = true;
            }
        }
        return bRet ;
    }


    /**
     * The pane comes from the field highlightLayIndex, not from the parameter; the parameter only
     * decides whether the field wraps to 1. This keeps thumbnails within panes 1 to 3 and never
     * touches the live pane 0.
     */
    void showHighlight(int laySnapIndex, Bitmap bmp)
    {
        if(laySnapIndex == 0 || laySnapIndex > 3)
        {
            highlightLayIndex = 1;
        }
        cvList[highlightLayIndex].liveImage.setImageBitmap(bmp);
    }

    /**
     * readMediaRec keeps its cursor open in this field, and it stays open until the next query,
     * onStop or onDestroy closes it.
     */
    private void closeCursor()
    {
        if ( cursor != null )
        {
            cursor.close() ;
            cursor = null ;
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);/// 必须至于 super.onCreate 前
        super.onCreate(savedInstanceState);    /// 调用 父类方法
        this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); /// 常亮
        this.setContentView(R.layout.activity_cam_show4_meiboyi);
        // The array must exist before bindViews stores the four panes into it.
        cvList = new LayCamShow_meiboyi[4] ;
        camDiag = new CameraDialogHelper() ;
        bindViews();                            /// 初始化 控件

        sdCard = new SDCardTool(this) ;        ///SD卡工具

        dbCamStore = DBCamStore.getInstance(this) ;

        // Posted rather than called directly, so loading runs from the message loop after onCreate
        // has returned.
        Message msg = Message.obtain() ;
        msg.what = MSG_LOAD_CFG ;
        uiHandler.sendMessageDelayed(msg, 200) ;/// 延时加载配置
    }

    /**
     * Each pane's render index equals its array position. removeCamera and onCameraSelected save
     * the camera into the config slot with that index.
     */
    void bindViews()
    {
        tvTitle = (TextView)findViewById(R.id.lbWin4Title) ;
        layButs = (FrameLayout)findViewById(R.id.layLiveTools) ;
        {
            layButs.setVisibility(View.GONE);
        }
        imgClose = (ImageView)findViewById(R.id.imgToolClose) ;
        imgSetup = (ImageView)findViewById(R.id.imgToolSetup) ;
        imgDel   = (ImageView)findViewById(R.id.imgToolDel) ;
        {
             /// 工具栏
            imgWin1 = (ImageView)findViewById(R.id.imgWin1) ;
            imgRefresh = (ImageView) findViewById(R.id.imgRefresh);
            imgClose.setOnClickListener(this) ;
            imgDel.setOnClickListener(this) ;
            imgSetup.setOnClickListener(this) ;
            imgWin1.setOnClickListener(this);
            imgRefresh.setOnClickListener(this);
        }
        cvList[0] = (LayCamShow_meiboyi)findViewById(R.id.camShow_Win1) ;
        cvList[1] = (LayCamShow_meiboyi)findViewById(R.id.camShow_Win2) ;
        cvList[2] = (LayCamShow_meiboyi)findViewById(R.id.camShow_Win3) ;
        cvList[3] = (LayCamShow_meiboyi)findViewById(R.id.camShow_Win4) ;
        for ( int pos = 0; pos < cvList.length ; pos++ )
		{
            cvList[pos].setRenderIndex(pos);
            cvList[pos].hideAddButton(pos) ;
		}
        /// 初始化窗格参数
        cvList[0].callback = this ;
    }


    /**
     * Reads only config slot 0, so only pane 0 gets a camera at startup. Its recent snapshots are
     * then loaded into panes 1 to 3 if setCamera produced a camInfo.
     */
    void loadViewsFromConfig()
    {
        /**从配置,加载 窗格的设备 配置
         */
        /** 加载 摄像头参数 及  加入系统管理  **/
        CamManager camManager = CamManager.getInstance() ;
        cvList[0].setCamera(camManager.sysCfgs[0].m_strValue) ;
        if ( cvList[0].camInfo != null )
        {
            refreshSnap() ;
        }
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if ( keyCode == KeyEvent.KEYCODE_BACK )
    	{
    		return super.onKeyDown(keyCode, event)    ;
    	}
    	return super.onKeyDown(keyCode, event)  ;
    }
    /**
     * Each start clears the selected camera and snapshot state, so the next thumbnail goes to pane
     * 1 again.
     */
    protected void onStart()
    {
    	super.onStart() ;
    	/** 注册 接收事件 **/
        instance = this ;
        /// 调整显示控件的缩放模式
        nvcP2PComm.setP2PDecoderWorkMode(4, 0);
        ImageView.ScaleType sType ;
        Configuration config = getResources().getConfiguration();
        // Landscape stretches the frames to fill each pane; any other orientation keeps the aspect
        // ratio.
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	 sType = ImageView.ScaleType.FIT_XY ;  ///水平全屏
        }
        else
        {
            sType = ImageView.ScaleType.FIT_CENTER ;      ///居中显示 自动缩放
        }
        // The bound of 4 matches the size of cvList created in onCreate.
        for (int j = 0; j < 4; j++)
        {
            cvList[j].liveImage.setScaleType(sType);
        }
        isSuspending = false ;
        currCam = null ;
        isSnapshoting = false;
        highlightLayIndex = 0;
    }

    //加载最近三张快照
    private void refreshSnap()
    {
        // recList[0] goes to pane 1, recList[1] to pane 2 and recList[2] to pane 3. With fewer
        // records, the remaining panes keep whatever bitmap they already had.
        isSnapshoting = false ;
        loadRecentMedia(cvList[0].camInfo.getCamId());
        if ( recList == null || recList.length == 0)
            return  ;
        if(recList == null || recList.length <= 0)
            return;
        for ( int pos = 0 ; pos < recList.length ; pos++ )
        {
            Bitmap bmp = BitmapCache.load( recList[pos].getMediaPath(), 0, 0);
            cvList[pos + 1].liveImage.setImageBitmap(bmp);
        }
    }

    /**
     * Returns the first snapshot record for devId, or null when the query has no rows or the row
     * cannot be read. The cursor stays open in the field until closeCursor runs.
     */
    public BeanMediaRec readMediaRec( int devId )
    {
        closeCursor() ;
        cursor = dbCamStore.queryMediaRecords( BeanMediaRec.REC_TYPE_SNAPSHOT, devId) ;
        cursor.moveToFirst() ;
        BeanMediaRec bean = null ;
        if( ! cursor.isAfterLast() )
        {
            bean = BeanMediaRec.ReadMediaRecFromDB( cursor) ;
            if ( bean == null )
                bean = null ;
        }
        return bean ;
    }


    /**
     * Rebuilds recList from the first rows of the snapshot query for devId and closes the cursor
     * when done.
     */
    public void loadRecentMedia( int devId)
    {
        closeCursor() ;
        cursor = dbCamStore.queryMediaRecords( BeanMediaRec.REC_TYPE_SNAPSHOT, devId) ;
        cursor.moveToFirst() ;
        BeanMediaRec [] arrayMedia = new BeanMediaRec[3] ;
        int index = 0 ;
        while ( ! cursor.isAfterLast() )
        {
            // Caps the result at three records, one for each thumbnail pane.
            if ( index >= arrayMedia.length )
                break ;
            BeanMediaRec bean = BeanMediaRec.ReadMediaRecFromDB( cursor) ;
            // A row that cannot be read is skipped without using a slot, while the cursor still
            // advances.
            if ( bean != null )
            {
                arrayMedia[index++] = bean ;
            }
            cursor.moveToNext();
        }
        cursor.close();
        // Example: with five readable rows, index reaches 3 and recList gets length 3. With two
        // rows it gets length 2. With none, it becomes an empty array, and the copy loop does not
        // run.
        if(arrayMedia == null || arrayMedia[0] == null)
        {
            recList = new BeanMediaRec[ 0] ;
        }
        else if(arrayMedia[index-1] != null)
        {
            recList = new BeanMediaRec[ index] ;
        }
        for ( int pos = 0 ; pos <index ; pos++)
        {
            recList[pos] = arrayMedia[pos] ;
        }
    }

    @Override
    protected void onResume()
    {
    	// Coming back from another screen lifts the suspension set by onPause or openLiveView and
    	// reloads the thumbnails from the database.
    	super.onResume() ;
        isSuspending = false ;
        nvcP2PComm.setP2PDecoderWorkMode(4, 0);

        isSnapshoting = false;
        // Restores pane 0's play icon when an alarm toggle left playReady on.
        if (cvList[0].playReady) {
            cvList[0].addButton.setImageResource(R.drawable.btn_play_w);
        }

        if(cvList[0].camInfo != null)
        {
            refreshSnap();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause() ;
        // Suspension stops frame dispatch, GL snapshot checks and camera-panel refreshes until
        // onResume or onActivityResult clears it.
        isSuspending = true ;
    }

    protected void onStop()
    {
    	closeCursor() ;
        isSnapshoting = false;
        super.onStop();
    }

    protected void onDestroy()
    {
        _is_active = false ;
        // Waits at most one second for thdSnap and ignores interruption, so destruction still
        // proceeds.
        if ( thdSnap != null )
        {
            try
            {
                thdSnap.join(1000) ;
            }
            catch (Exception e)
            {
            }
            thdSnap = null ;
        }
        closeCursor() ;
        resetViews();
        instance = null ;
        System.gc() ;
        super.onDestroy();
    }

    /**
     * Stops playback in every pane and restores its add button, then forgets the camera opened in
     * live view.
     */
    public void resetViews()
    {
        final int _max = cvList.length ;
        for ( int pos = 0 ; pos < _max ; pos++ )
        {
            cvList[pos].stopPlayback();
            cvList[pos].hideAddButton(pos) ;
        }
        currCam = null ;
    }

    /// 显示设置按钮
    void showSetupButton()
    {
        if ( currLay != null && currLay.camInfo != null )
        {
            currLay.inforButton.setVisibility(View.VISIBLE);
        }
    }
    /// 移除当前摄像头
    void removeCamera()
    {
        // Detaches the camera from the selected pane and saves an empty camera id to that pane's
        // config slot. It is synchronized on the activity, like the assignment in
        // onCameraSelected.
        if(currLay != null)
        {
            synchronized (this)
            {
                currLay.setCamera("");
                CamManager cm = CamManager.getInstance() ;
                cm.saveSysCfg( "", currLay.renderIndex) ;
            }
        }
        layButs.setVisibility(View.GONE);
        int maxPos = cvList.length;
        // Clears the thumbnails in panes 1 to 3 and restarts the rotation, so the next snapshot
        // lands in pane 1.
        for(int pos = 1; pos < maxPos; pos ++)
        {
            cvList[pos].liveImage.setImageBitmap(null);
        }
        isSnapshoting = false;
        highlightLayIndex = 0;
    }
    @Override
    public void onClick(View v)
    {
        // Dispatches by identity against the toolbar image views bound in bindViews.
        if ( v == imgClose )    /// 关闭工具面板
        {
            /// 隐藏信息、设置按钮
            showSetupButton() ;
            layButs.setVisibility(View.GONE);
        }
        else if ( v == imgDel )
        {
            confirmRemoveCamera() ;
        }
        else if ( v == imgWin1)
        {
            openLiveView() ;       /// 打开时时监控
        }
        else if ( v == imgSetup )
        {
            // The setup screen opens only for a selected pane whose camera reports online;
            // otherwise only a toast is shown.
            if ( currLay != null && currLay.camInfo != null )
            {
                layButs.setVisibility(View.GONE); /// 隐藏浮动面板
                showSetupButton() ;
                if (! currLay.camInfo.isOnline() )
                {
                    showToast(getResources().getString(R.string.stralm_CameraOffLine) ) ;
                }
                else
                {
                    onSetupClicked();
                }
            }
        }
        else if ( v == imgRefresh)
        {
            // Calls startPlayback(false) on every pane, the same call openLiveView makes before
            // leaving, and then refreshes each pane's add button.
            final int max = cvList.length;
            for(int i = 0; i < max; i++)
            {
                cvList[i].startPlayback(false);
                cvList[i].hideAddButton(i);
            }
        }
    }


    /**
     * Places the floating tool panel at the right edge of the selected pane, 8 px below its top.
     */
    void updateToolsLayout()   /// 更新工具栏位置
    {
        if ( camDiag != null )
        {
            // Example: with the pane's right edge at 720 and a panel width of 120, left is 600.
            int left = currLay.getRight() - layButs.getWidth() ;
            int top  = currLay.getTop() + 8 ;
            int height = currLay.getHeight() ;
            // For panes 2 and 3 the top moves down by the pane height plus 4. A pane with top 0
            // and height 400 gets top 412.
            if ( currLay == cvList[3] || currLay == cvList[2] )
            {
                top += height + 4 ;
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(left, top, 0, 0);
            layButs.setLayoutParams(params);
            isRefresh = false ;
        }
    }


    ///时时监控窗的功能回调函数
    @Override
    public boolean onInfoClick(LayCamShow_meiboyi win)
    {
        // selectView on the current pane would stop its playback, so it is skipped when win is
        // already selected.
        if ( currLay != win )
            selectView(win) ;
        /// 显示摄像头选择菜单
        showCameraPicker() ;
        return false;
    }

    void refreshWindow()
    {
        // While suspended, the panes are left untouched.
        if(!isSuspending)
        {
            final int maxRND = cvList.length;
            for(int r = 0; r < maxRND; r ++)
            {
                cvList[r].hideAddButton(r);
            }
        }
    }

    ///时时监控窗的功能回调函数 - 单击
    @Override
    public boolean onAddClick(LayCamShow_meiboyi win)
    {
        // Clicking the current pane stops its playback in selectView, and startPlayback(true)
        // restarts it when a camera is attached.
        selectView(win) ;
        if ( win.camInfo != null )
        {
            //已经设置监控对象
            win.startPlayback( true ) ;
        }
        else
        {
            ///未设置监控对象
            showCameraPicker() ;
        }
        return true;
    }

    /**
     * Stops the selected pane's playback and opens CamLiveActivity with request code 0. It returns
     * false when no pane with a camera is selected.
     */
    boolean openLiveView()
    {
        boolean bRet = false ;
        if ( currLay  != null && currLay.camInfo != null )
        {
            bRet = true ;
            currCam = currLay.camInfo ;
            // The suspension lasts until onActivityResult sees request code 0 or onResume runs, so
            // no frames reach the hidden panes meanwhile.
            isSuspending = true ;    /// 屏蔽针对监控窗口的消息回调
            System.gc() ;
            //如果正在刷帧 先关闭
            currLay.startPlayback(false) ;
            BeanCam beanCam = null ;
            if(currLay != null && currLay.camInfo != null )
                beanCam = currLay.camInfo.getCamBean() ;
            else
                beanCam = new BeanCam();
            /**呼出时时监控窗口**/
            Intent intent = new Intent( this, CamLiveActivity.class);
            intent.putExtra("cam", beanCam );
            intent.putExtra("call_win","win4");
            this.startActivityForResult(intent,0);
            isSuspending = true ;
            return true ;
        }
        return bRet ;
    }

    @Override
    public boolean onDoubleClick(LayCamShow_meiboyi win)
    {
        return false;
    }

    @Override
    public boolean onSingleClick(LayCamShow_meiboyi win)
    {
        // A second single click on the same pane stops its playback, as selectView does for the
        // current pane.
        selectView(win) ;
        return true;
    }

    @Override
    public void onCameraSelected(int devId, String camName)
    {
        // Picking a camera different from the selected pane's current one clears thumbnails 1 to 3
        // and restarts the rotation at pane 1.
        CamManager cm = CamManager.getInstance() ;
        com.zenvonia.p2pComm.CamDevice cam = cm.findCamById(devId) ;
        if(cam != currLay.camInfo)
        {
            int maxpos = cvList.length;
            for(int pos = 1; pos < maxpos; pos ++)
            {
                cvList[pos].liveImage.setImageBitmap(null);
            }
            isSnapshoting = false;
            highlightLayIndex = 0;

        }
        if ( cam != null && currLay != null )
        {
            // A camera already shown in any pane is not attached twice; the user only gets a
            // toast.
            if ( hasCamera(cam.getUid()) )
            {
                showToast( getString(R.string.stralm_camera_started) ) ;
            }
            else
            {
                synchronized (this)
                {
                    currLay.setCamera( cam.getUid() );
                    cm.saveSysCfg( cam.getUid(), currLay.renderIndex) ;
                }
            }
        }
    }

    /**
     * Compares uids with equals across all four panes and skips panes without a camera. The first
     * match ends the search.
     */
    boolean hasCamera( String camID )
    {
        boolean bRet = false ;
        int maxLay = cvList.length ;
        for ( int pos = 0 ; pos < maxLay ; pos++ )
        {
            if( cvList[pos].camInfo != null )
            {
                String did = cvList[pos].camInfo.getUid();
                if(did.equals(camID)) {
                    bRet = true;
                    break;
                }
            }
        }
        return bRet ;
    }
    @Override
    public void onSelectionCancelled() {

    }
    @Override
    public void onAuthorized() {}
    @Override
    public void onDenied() {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one openLiveView uses, so returning from live view resumes frame
        // dispatch.
        if(requestCode == 0)
        {
            isSuspending = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        adjustScaleTypeForOrientation();
    }

    /**
     * Landscape stretches frames and portrait fits them centered. Any other orientation value
     * leaves the scale types unchanged.
     */
    private void adjustScaleTypeForOrientation()
    {

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            for (int pos = 0; pos < cvList.length; pos++)
            {
                cvList[pos].liveImage.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            for (int pos = 0; pos < cvList.length; pos++)
            {
                cvList[pos].liveImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }
    }

    void showToast( String strMsg  )
    {
        Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_SHORT).show();;
    }

    /// 显示 添加监控窗格
    void showCameraPicker()
    {
        // This activity acts both as the selection callback and as the context, so the choice
        // comes back through onCameraSelected or onSelectionCancelled.
        camDiag.showCameraSelector(
                getResources().getString(R.string.str_Cam),
                "",
                this,
                this,
                true );
    }


    /**
     * Selecting the current pane again stops its playback and hides the panel. Selecting another
     * pane moves the highlight to it.
     */
    void selectView( LayCamShow_meiboyi sel)
    {
        if ( currLay == sel )
        {
            currLay.stopPlayback();
            currLay.updateViewState();
            layButs.setVisibility(View.GONE);///隐藏 浮动面板
        }
        else
        {
            if ( currLay != null )    ///旧窗格 失效处理
            {
                currLay.setHighlight(false) ;
            }
            {
                /** 隐藏 信息、设置按钮***/
                showSetupButton() ;
                layButs.setVisibility(View.GONE);///隐藏 浮动面板
            }
            currLay = sel ;
            currLay.setHighlight(true) ;
        }
    }

    /**
     * Passes the selected camera's bean to CamConfigFunActivity and does nothing when no camera is
     * attached.
     */
    void openCamConfig()
    {
        if ( currLay != null && currLay.camInfo != null )
        {
            Intent mainIntent = new Intent( this, CamConfigFunActivity.class); /** 摄像头配置 窗口*/
            mainIntent.putExtra("cam", currLay.camInfo.getCamBean() );
            startActivity(mainIntent) ;
        }
    }

    public void onSetupClicked()  // 自定义按钮的响应事件
    {
        if ( currLay != null && currLay.camInfo != null )
        {
            openCamConfig() ;
        }
    }

    /**
     * Only the positive button removes the camera; the negative button just closes the dialog.
     */
    public void confirmRemoveCamera()
    {
        AlertDialog dlg = null ;
        AlertDialog.Builder builder =  new AlertDialog.Builder(this)   ;
        builder.setMessage(getString(R.string.strask_removeCam) );
        builder.setTitle(getString(R.string.app_name));
        builder.setPositiveButton( getString(R.string.str_OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeCamera() ;
                    }
                });
        builder.setNegativeButton( getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlg = builder.create();
        dlg.show() ;
    }

		public boolean dispatchFrame
		( long camHandle, int frameType, int frameNo, int width, int height, int decodeMode, byte [] data, int dataSize,final byte [] sps, final byte [] pps )
        {
				// Offers the frame to each pane in order and stops at the first pane whose
				// onFrameData accepts it. It returns false while suspended or when no pane takes
				// the frame.
				boolean bRet = false ;
	            if ( ! isSuspending )
	            {
	                int maxLay = cvList.length ;
	                for ( int pos = 0 ; pos < maxLay ; pos++ )
	                {
	                    if ( cvList[pos].onFrameData( camHandle, frameType, frameNo, width, height, decodeMode, data, dataSize,sps,pps) )
	                    {
	                        bRet = true ;
	                        break ;
	                    }
	                }
	            }
			return bRet ;
        }

    void refreshCamPanel()    /// 刷新摄像头选择列表
    {
        if ( camDiag != null )
        {
            camDiag.refreshAdapter();
        }
    }
    public boolean postRefresh()
    {
         // Returns false while suspended, which tells the caller the camera list was not
         // refreshed.
         boolean bRet = true ;
         if(isSuspending)
         {
             bRet = false ;
         }
         else
         {
             Message msg = Message.obtain() ;
             msg.what = MSG_REFRESH_CAMERA_PANEL;
             uiHandler.sendMessage(msg) ;
         }
         return bRet ;
    }
    /*************************************报警包回调处理**********************************************/
    public  void onAlarmEvent(long longCamHandle)
    {
        // Only alarms whose handle matches pane 0's camera are handled. Type 4 with value 2
        // toggles play-ready, and type 4 with value 3 takes a snapshot.
        if(cvList[0] != null && cvList[0].camInfo != null)
        {
            if(longCamHandle == cvList[0].camInfo.getHandle())
            {
                if(cvList[0].camInfo.alarmInfo.ALMTYPE == 4 && cvList[0].camInfo.alarmInfo.ALMValue == 2)
                {
                    long tm = System.currentTimeMillis();
                    boolean play_alarm;
                    // Debounce: the same tag within 2500 ms of the last accepted alarm is ignored.
                    // Example: an alarm at 1000 ms followed by one at 2000 ms with the same tag is
                    // dropped, while one at 3600 ms is accepted.
                    if(tm - play_alarm_tm > 2500 || check_play_tag != cvList[0].camInfo.alarmInfo.Tag)
                    {
                        check_play_tag = cvList[0].camInfo.alarmInfo.Tag;
                        play_alarm_tm = tm;
                        play_alarm = cvList[0].playReady;
                        // Flips playReady, so repeated value-2 alarms alternate the state.
                        if(play_alarm)
                        {
                            play_alarm = false;
                        }
                        else
                            play_alarm = true;

                        cvList[0].playReady = play_alarm;
                        // Turning playReady on shows the play icon and captures a temporary frame.
                        // Turning it off hides the add button.
                        if(cvList[0].playReady)
                        {
                            if (cvList[0].addButton.getVisibility() == View.GONE)
                                cvList[0].resetPlayIcon();
                            Message msg;
                            msg = Message.obtain() ;
                            msg.what = MSG_SNAPSHOT;
                            uiHandler.sendMessage(msg) ;
                        }
                        else
                            cvList[0].addButton.setVisibility(View.GONE);
                    }
                }
                else if(cvList[0].camInfo.alarmInfo.ALMTYPE == 4 && cvList[0].camInfo.alarmInfo.ALMValue == 3)
                {
                    Log.i("CheckSnap","onRecvAlarmValueEvent...IPCPALM_BTN_SNAPSHOT");
                    long tm = System.currentTimeMillis();
                    if(tm - play_alarm_tm > 2500 || check_snap_tag != cvList[0].camInfo.alarmInfo.Tag)
                    {
                        check_snap_tag = cvList[0].camInfo.alarmInfo.Tag;
                        play_alarm_tm = tm;
                        startSnapShotEvenet = false;
                        // Without playReady, the frame is saved directly through MSG_SNAPSHOT_GL.
                        // With playReady, the temporary frame saved earlier by snapShot is
                        // promoted through MSG_SAVE_SNAPSHOT.
                        if(!cvList[0].playReady) {
                            Message msg = Message.obtain() ;
                            msg.what = MSG_SNAPSHOT_GL;
                            uiHandler.sendMessage(msg);
                        }
                        else{
                            Message msg = Message.obtain() ;
                            msg.what = MSG_SAVE_SNAPSHOT;
                            uiHandler.sendMessage(msg);
                        }
                    }


                }
            }
        }
    }
    /**
     * Copies the temporary snapshot written by snapShot to the permanent path, records it in the
     * database, registers it with the gallery and shows it as the next thumbnail. Nothing happens
     * if the copy fails.
     */
    private void startSnapShot()
    {
        String snapF = sdCard.getSnapshotPath( cvList[0].camInfo.getUid());
        if(sdCard.copyFile(sdCard.getTempSnapshotPath(cvList[0].camInfo.getUid()), snapF))
        {
            File snapFile = new File(snapF);
            BeanMediaRec  bean = new BeanMediaRec() ;
            bean.SetupNewImageSnapshotJPG( snapF, cvList[0].camInfo.getCamBean()) ;
            DBCamStore.getInstance(this).insertMediaRec(bean ) ;
            // In GL decode mode the file is indexed through the media scanner broadcast; otherwise
            // it is registered through SDCardTool.
            if (nvcP2PComm.m_nDecodeMode == 2)
            {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(snapFile);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            }
            else
            {
                sdCard.addMediaFile( snapF, cvList[0].camInfo.getUid(), 1) ;
            }
            // The newest database row is the record inserted just above, so its path is the file
            // that was just copied.
            BeanMediaRec  latestRec = readMediaRec( cvList[0].camInfo.getCamId() ) ;
            Bitmap bmp =  BitmapCache.load( latestRec.getMediaPath(), 0, 0);
            highlightLayIndex = highlightLayIndex + 1;
            showHighlight(highlightLayIndex, bmp);


            showToast(getResources().getString(R.string.strinfo_SnapshotSave));
        }
    }

}
