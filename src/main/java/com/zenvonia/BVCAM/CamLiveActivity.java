/*
 * Shows one camera's live stream full screen and wraps it with controls for resolution, brightness
 * and contrast, speaker and push-to-talk, snapshots, recording, flip, LED and pan/tilt driven by
 * swipes. Frames arrive through onVideoFrame and go to the GL view's renderer, and all UI work is
 * routed through uiHandler message codes. A daemon Timer posts a tick every second, and
 * onSecondTick uses it for stream statistics, auto-hiding the controls and an idle watchdog that
 * moves from a progress dialog to the lowest resolution, relay mode, reconnect and finally exit.
 * Camera callbacks are compared against camera.getCmdID() so that events from any other session
 * are dropped. onCreate looks the camera up through CamManager and finishes at once if none is
 * found; the active and resumed flags, set when the activity starts or resumes and cleared when it
 * pauses, stops or is destroyed, gate frame handling and ticks.
 */
package com.zenvonia.BVCAM;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.LiveSession;
import com.zenvonia.p2pComm.P2PCamera;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.opengl.GLESTouchListener;
import com.zenvonia.p2pComm.tools.MediaFileHelper;
import com.zenvonia.p2pComm.tools.MediaRecDB;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity registers itself for clicks, touches, spinner selection, seek bars, gestures and GL
 * touch moves, so each handler below tells the source views apart by comparing references.
 */
public class CamLiveActivity extends Activity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, GLESTouchListener
{
	/**
	 * Set in onStart and cleared in onStop and onDestroy, so getInstance returns null whenever the
	 * activity is stopped.
	 */
	static private CamLiveActivity currentActivityInstance = null;
	public static CamLiveActivity getInstance() 
	{
			return currentActivityInstance;
	}

	private RadioButton recRadio  = null;
	/**
	 * True while this screen treats a recording as running. updateRecordTime sets it when it sees
	 * camera.recording, and stopRecord, handleRecordRestart and refreshRecordState clear it.
	 */
	private boolean recordingStarted  = false;
	/**
	 * Start of the recording timer shown in recRadio. It is reset when a recording is restarted
	 * after a resolution change.
	 */
	private Date recStartTime; 

    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss");
	
	private P2PCamera camera;
	private LiveSession p2pSession;
	
	/**
	 * resumed gates onSecondTick, while active gates frame handling in onVideoFrame and showFrame.
	 */
	private boolean resumed;
	private MediaFileHelper fileHelper;
	
	/**
	 * Volatile so that lifecycle writes are seen by onVideoFrame whatever thread delivers the
	 * frames.
	 */
	private volatile boolean active;
    private int windowTop; //Window top of the screen
    private int screenWidth; //Screen width 
    private int screenHeight; //Screen height

    /**
     * frameCount, bytesWindow and secondTicks are zeroed together by resetCounters after each
     * stats report and on resume; bytesTotal is only zeroed in onCreate and feeds the running
     * total in MB.
     */
    private int frameCount; // Frames since last stats reset
    private int bytesWindow; // Bytes since last stats reset
    private int bytesTotal; // Bytes since activity creation
    private int secondTicks; // Elapsed second Ticks
    private TextView moveDetLabel;
    private TextView liveTimeLabel; // Show Current Time
    private TextView liveFpsLabel; // Show Frame Rate/Sec
    /**
     * Cleared in onStart and set by the first frame buffer longer than one byte. While it is
     * false, idle ticks 8 and 10 request the lowest resolution.
     */
    private boolean hasVideo;
    
    private GLESMyCamView liveView; // Live View Window
    
    private Spinner resolutionSpinner = null;
    private ImageView brightnessIcon = null;       
    private ImageView contrastIcon = null;       
    private SeekBar brightnessBar = null;       
    private SeekBar contrastBar = null;       
    private ArrayAdapter resolutionAdapter;
    private ImageView speakerIcon = null;       
    private ImageView talkIcon = null;       
    private ImageView snapshotIcon = null;       
    private ImageView recIcon = null;       
    private ImageView ptzVerticalIcon = null;       
    private ImageView ptzHorizontalIcon = null;       
    private ImageView flipVerticalIcon = null;       
    private ImageView flipHorizontalIcon = null;       
    private FrameLayout toolFrame = null; 
    /**
     * Seconds left before the tool frame auto-hides, where 0 means hidden. A tap toggles it
     * between 0 and 10, and any use of a control sets it back to 10.
     */
    private int controlsTimeout = 0;
    private ImageView chatButton = null;
    private ImageView ledIcon = null;
    
    private LinearLayout ledToolLayout = null;
	private ImageView ledCtlIcon = null;
    private SeekBar ledBar = null;

    private LinearLayout brightnessToolLayout = null;
    private LinearLayout contrastToolLayout = null;
    private ImageView brightnessToolIcon = null;
    private ImageView contrastToolIcon = null;
    private ImageView ledToolIcon = null;


    /**
     * idleTicks counts whole seconds since the last bytes or frame; once it passes this limit,
     * onSecondTick starts showing a progress dialog.
     */
    final int maxIdleTicks = 6;
    private int idleTicks;
    
    /**
     * Default-locale date-time format used by updateClock on every tick.
     */
    private SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance();
    /**
     * Throttles onProgressChanged so that only every sixth change during a drag is sent to the
     * camera.
     */
    private int seekSkipCounter = 0;
    /**
     * Set while syncResolutionUi writes to the spinner and bars, so onItemSelected and
     * onProgressChanged ignore changes the code makes itself.
     */
    private boolean updatingUi = false;
    /**
     * Countdown in ticks after the user picks a resolution. While it is nonzero, syncResolutionUi
     * leaves the spinner alone, and when onSecondTick brings it to 0 the spinner is resynced from
     * device info.
     */
    private int resolutionSyncCounter = 0;
    /**
     * Four entries for HD H.264 devices, otherwise three. Its length decides the index shift in
     * selectResolution and syncResolutionUi, and its last index is always the lowest resolution.
     */
    String[] resolutionLabels;
    
    /**
     * Set by refreshRecordState when the running record is no longer valid. The next frame then
     * turns it into message 10, and it is written both in onVideoFrame and in handler code.
     */
    volatile boolean pendingRestart = false;
    /**
     * Frame size captured when a recording starts or restarts.
     */
    int recWidth = 0, recHeight = 0;	
    /**
     * Consecutive stats windows below 10 fps on HD H.264 devices; the third one requests a lower
     * resolution.
     */
    private int lowFpsCount = 0;
    
    /**
     * Set only on the compressed-frame path of onVideoFrame. saveSnapshot writes these bytes
     * directly as the image file.
     */
    private byte[] lastFrame = null;    // Last Decoded Frame
	private int lastFrameLength = 0; // Last Decoded Frame Size
	Bitmap frameBitmap = null; // Last displayed bitmap
	int frameHeight = 0;  // Frame Height
	int frameWidth = 0;  // Frame Width
	/**
	 * Last decode mode reported by onVideoFrame; showFrame uses it to choose between raw pixels
	 * and a compressed decode.
	 */
	int decodeMode = 0;
	/**
	 * Time of the first tap of a possible double tap, in milliseconds.
	 */
	long lastTapTime = 0;
	
    private GestureDetector gestureDetector = new GestureDetector(this);
	
    /**
     * Converts a swipe distance in pixels into a pan/tilt step of one per 20 pixels, with a floor
     * of 2. For example, 150 px gives 7, and 30 px gives 1, which is raised to 2.
     */
    int scaleStep(float amount)
    {
        int n = (int) (Math.abs(amount) / 20f);
        if (n < 2)
            n = 2;
        return n;
    }	
	  
	/**
	 * Joined for at most one second in onDestroy.
	 */
	private Thread workerThread = null;	
	/**
	 * Link mode read from the camera in onStart. On the final idle timeout, a value of 2 sets
	 * linkRelay before reconnecting.
	 */
	int connectMode = 0;
	/**
	 * When set, onStop rotates a landscape screen back through toggleOrientation.
	 */
	boolean needRestoreOrientation = false;
	
    /**
     * Non-null while the loading or connecting dialog exists. onVideoFrame posts message 1 only in
     * that state, and Back then exits through onKeyDown.
     */
    private ProgressDialog progressDialog = null;
	/**
	 * Runs on the Timer's own thread, so it only posts message 9 and leaves the actual tick work
	 * to the UI handler.
	 */
	TimerTask tickTask = new TimerTask() 
    {
		public void run() 
        {
			Message message = Message.obtain();
			message.what = 9;
			uiHandler.sendMessage(message);
		}
	};	

	
	// Message Process Handler
	Handler uiHandler = new Handler() 
	{
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
                case 1: showFrame(msg); break; // Play Decoded Frame
                case 2: handleRecordRestart(msg); break; // Record Restart After Resolution Change
                case 4: // Peer Connection Failed
					Log.d("CamLiveActivity", "CamLiveActivity LINK Failed!");
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_login_AuthFailed), Toast.LENGTH_SHORT).show();  
		            exitLive();
					break;
                // Posted by onStreamLost; stopTalk ends talk immediately unless a chat press is
                // still active.
                case 5: stopTalk();break;
                case 6: scheduleTalkReset(); break;
                case 7: syncResolutionUi(); break;
                case 8: stopTalk(); break; // Stop talk unless it was started again
                case 9: onSecondTick();  break; // Timer Tick
                // Posted from onVideoFrame with the new width and height. The recording clock
                // restarts here, and the actual stop and start of the record file happens when
                // message 2 is handled.
                case 10: pendingRestart = false; // Notify Record Thread Video resolution Changed, Need reStart Record
                	if (recordingStarted) 
					{
						recStartTime = new Date();
                        recRadio.setVisibility(View.VISIBLE);
						Message restartMsg = Message.obtain();
						restartMsg.what = 2;
						restartMsg.arg1 = msg.arg1; // New Video Width
						restartMsg.arg2 = msg.arg2; // New Video Height
						uiHandler.sendMessage(restartMsg);
					}
                	break;
            }
        }
	};

	/**
	 * Ignores callbacks from other sessions by matching cmdID. On code 4 the link state is cleared
	 * and the failure is handed to uiHandler, which shows the auth-failed toast and finishes the
	 * activity.
	 */
	public void onLinkStatus(int cmdID, int cmdCode)
	{
		if(camera == null)
			return;
		if( camera.getCmdID()!= cmdID) // Check CMDID
			return;
		if(cmdCode == 4) // Peer Connection Failed
		{
			camera.clearLinkState();
			Message  dispMsg = Message.obtain();
			dispMsg.what = 4;
			uiHandler.sendMessage(dispMsg);
		}
	}	
	
	@Override
	protected void onDestroy() 
	{
		// Clearing both flags first makes any late frame callback or tick a no-op while teardown
		// runs.
		active = false;
		resumed = false;
		if(tickTimer != null)
			tickTimer.cancel();
		if( workerThread != null)
		{
		    // Waits at most one second and swallows any exception, so destruction cannot block on
		    // the thread.
		    try {   workerThread.join(1000);   } catch (Exception e) {    }
		    workerThread = null;
		}
        if(p2pSession != null)
            p2pSession.release();
		// Saves the current picture as the camera's list logo, then asks the camera list, if it
		// exists, to refresh this camera after 2000 ms.
		if(fileHelper.isStorageReady() && camera != null) 
        {
			String fname = fileHelper.getLogoPath(camera.getUID());
			if(saveSnapshot(fname, false))
			{
                Log.d("GLESSnapshotMaker", "m_Cam.UpdateCameraLogo");
				camera.updateCameraLogo(fname);
				CamListActivity mgrAct = CamListActivity.getInstance();
				if(mgrAct != null)
				{
					mgrAct.postRefreshDelayed(2000, camera);
				}
			}
		}	
		if(this.liveView != null)
			this.liveView.renderer.release();
		frameBitmap = null;
		currentActivityInstance = null;
		System.gc();
		super.onDestroy();
	}

	/**
	 * Writes the current picture to fileName and returns whether it was saved. With isAddRec true,
	 * a successful save is also added to MediaRecDB as a JPG snapshot and announced with a toast.
	 */
	boolean saveSnapshot(String fileName, boolean isAddRec)
	{
		boolean bRet = false;
		// A stored compressed frame longer than 32 bytes is written as-is; shorter or missing data
		// falls through to the renderer or the camera.
		if(lastFrame != null && lastFrame.length > 32)
		{
			byte[] saveBuf = lastFrame;
	        if(isAddRec)
	        {
	        	StringBuffer strBuf = new StringBuffer(256);
	        	strBuf.append( getResources().getString(R.string.strinfo_SnapshotSave));
	        	// strBuf goes to saveFile, and its contents after the call become the toast text.
	        	bRet = fileHelper.saveFile(fileName, saveBuf, saveBuf.length, strBuf, true);
				if(bRet) 
                {
                    BeanMediaRec beanMediaRec = new BeanMediaRec();
                    beanMediaRec.SetupNewImageSnapshotJPG(fileName, camera.getCamID());
    	            MediaRecDB alarmDB = MediaRecDB.getInstance(CamLiveActivity.this);
                    alarmDB.addRecord(beanMediaRec);
                    showToast(strBuf.toString());
				}
	        }
	        else
	        	bRet = fileHelper.saveFile(fileName, saveBuf, saveBuf.length, null, true);
		}else
		{
			// Without a stored frame, decode mode 2 reads the image back from the GL renderer, and
			// any other mode lets the camera object write its own snapshot.
			if(nvcP2PComm.m_nDecodeMode == 2)
			{
				bRet = liveView.renderer.saveSnapshot(fileName);
			}else
			{
	        	if(camera != null)
	        		bRet = camera.saveSnapshot(fileName);
			}
	        if(bRet && isAddRec)
	        {
                BeanMediaRec beanMediaRec = new BeanMediaRec();
                beanMediaRec.SetupNewImageSnapshotJPG(fileName, camera.getCamID());
	            MediaRecDB alarmDB = MediaRecDB.getInstance(CamLiveActivity.this);
                alarmDB.addRecord(beanMediaRec);
                showToast(getResources().getString(R.string.strinfo_SnapshotSave));
	        }
		}
		return bRet;
	}
	
	/**
	 * Handles message 2. It only acts while recordingStarted is true, takes the new size from arg1
	 * and arg2, and always clears pendingRestart.
	 */
	void handleRecordRestart(Message msg)
	{
		if(recordingStarted)
		{
			recWidth = msg.arg1;
			recHeight = msg.arg2;
			camera.stopRecord();
			camera.recording = false;
			recordingStarted = false;
			// Because camera.recording is now false, onClick(recIcon) takes its start branch,
			// opens a new record file and replaces recWidth and recHeight with the current frame
			// size.
			onClick(recIcon);
		}
		pendingRestart = false;
	}

	/**
	 * Two taps less than 400 ms apart toggle orientation, and lastTapTime only moves on the first
	 * tap of a pair. The result is false in every path, so onSingleTapUp still toggles the
	 * controls on each tap.
	 */
	boolean handleDoubleTap()
	{
		boolean bHandle = false;
		long time = System.currentTimeMillis();
		if ((time - this.lastTapTime) < 400) 
		{
			toggleOrientation();
		} 
		else
			this.lastTapTime = time;
		return bHandle;
	}
	
	/**
	 * Formats the seconds since recStartTime as hh:mm:ss; for example, 3725 s gives 3725/3600=1,
	 * (3725%3600)/60=2 and 3725%60=5, shown as 01:02:05.
	 */
	public void updateRecordTime()
    {
        if (camera != null && camera.recording)
        {
            // A recording the camera reports without this screen having started its clock, such as
            // after resume, gets a clock that starts now.
            if (! recordingStarted)
            {
                 recordingStarted = true;
                 recStartTime = new Date();               
            }
            
            long time = new Date().getTime();
            time = (time - recStartTime.getTime()) / 1000;
            int hours = (int)time / 3600;
            int mins = ((int)time % 3600) / 60;
            int secs = ((int)time % 3600) % 60;
            recRadio.setText(String.format("%02d:%02d:%02d", hours, mins, secs));
        }
    }

	/**
	 * Called from onResume. An invalid running record sets pendingRestart so the next frame
	 * restarts it, a live recording shows its timer, and otherwise the indicator is hidden and the
	 * flag cleared.
	 */
	public void refreshRecordState()
	{
    	if(recordingStarted && !camera.checkRecordValid())
    	{
    		pendingRestart = true;	
    	}
    	else if(camera.recording) 
    	{
    		recRadio.setVisibility(View.VISIBLE);
    		updateRecordTime();
    	}else
    		// Stop Record
    	{
    		recRadio.setVisibility(View.GONE);
    		recordingStarted = false;
    	}
	}
	
    /**
     * Maps a spinner index to a camera resolution request and returns the camera's answer, or
     * false for an out-of-range index or no camera.
     */
    public boolean selectResolution(int requestedIndex)
    {
        if (requestedIndex < 0 || requestedIndex >= resolutionLabels.length)
            return false;
        
        if(camera == null)
        	return false;

		Log.d("CamLiveActivity", "SelectrVideoResultion :" + requestedIndex);
	    if(camera.devInfo.ISHDDevice())
	    {
  	    	// HD and Full HD devices without the H.264 flag get only three labels, so the index is
  	    	// shifted up one to share the four-entry table. For example, index 2 becomes 3 and
  	    	// requests 320x240.
  	    	if(resolutionLabels.length == 3)
  	    		requestedIndex++;
	        switch (requestedIndex)
	        {
	        case 0:
		          return camera.setVideoResolutionMode(1280, 720, 2);
	        case 1:
	            return camera.setVideoResolutionMode(640, 480, 1);
	        case 2:
	            return camera.setVideoResolutionMode(640, 480, 3);
	        case 3:
	            return camera.setVideoResolution(320, 240);
	        default:
	            return false;
	        }
	   
	    }else if(camera.devInfo.ISFullHDDevice())
	    {
  	    	if(resolutionLabels.length == 3)
  	    		requestedIndex++;
	        switch (requestedIndex)
	        {
	        case 0:
                return camera.setVideoResolutionMode(1920, 1080, 2);
	        case 1:
	            return camera.setVideoResolutionMode(640, 480, 1);
	        case 2:
	            return camera.setVideoResolutionMode(640, 480, 3);
	        case 3:
	            return camera.setVideoResolution(320, 240);
	        default:
	            return false;
	        }
	    }else // Other Bitmap Resolution
	    {
	        // Other devices map 0 to 640x480, 1 to 320x240 and any other index to 160x120.
	        switch (requestedIndex)
	        {
	        case 0:
	            return 	camera.setVideoResolution(640, 480);
	        case 1:
	            return 	camera.setVideoResolution(320, 240);
	        default:
	            return 	camera.setVideoResolution(160, 120);
	        }
	    }
    }
    
    /**
     * Refreshes screen size and the visible window top through measureScreen; it is called on
     * start, on resume and on configuration change.
     */
    void checkOrientation()
    {
    	int iOrientation = this.getResources().getConfiguration().orientation; 
    	if( iOrientation == Configuration.ORIENTATION_LANDSCAPE)
    	{
    		
    	}else
    	{
    		iOrientation = this.getResources().getConfiguration().orientation; 
    	}
    	measureScreen();
    }

	/**
	 * Drag callback from the GL view. Passing true lets a movement under 10 px on both axes count
	 * as a tap instead of a pan/tilt move.
	 */
	@Override
	public boolean onTouchMove(int startX, int startY, int endX, int endY)
	{
		handleSwipe(startX, startY, endX, endY, true);
		return false;
	}

	/**
	 * Frame callback for the live session. It counts bytes and frames for stats, resets the idle
	 * watchdog, triggers a pending record restart and draws the frame through the renderer; the
	 * return value is always false.
	 */
	public boolean onVideoFrame(int cmdID, int frmID, int channel, int videoSize,
			int videoRate, int decodeMode, byte[] decodedFrame, int frameLen,
			byte[] u, byte[] v) throws IOException 
	{
        if(active)
        {
        	// Frames are handled only while active and only for the current session's cmdID.
        	if(camera != null && camera.getCmdID() == cmdID)
        	{
            	bytesWindow += frameLen;
            	bytesTotal += frameLen;
            	this.decodeMode = decodeMode;

            	// Once video has been seen, any callback for this session clears idleTicks; a
            	// frame buffer longer than one byte is what marks video as present.
            	if(hasVideo)
            		idleTicks = 0; 
            	
            	if(decodedFrame.length> 1)
            	{
            		hasVideo = true;
            		boolean bHasDispFrame = true;
            		idleTicks = 0; 
					// The restart is posted only once, because pendingRestart is cleared here
					// before message 10 is sent.
					if(recordingStarted && pendingRestart)
					{
    	            	pendingRestart = false;
    	            	Message  restartMsg = Message.obtain();
    	            	restartMsg.what = 10;
    	            	restartMsg.arg1 = videoSize;
    	            	restartMsg.arg2 = videoRate;
    	            	uiHandler.sendMessage(restartMsg);
					}
    	            
	            	frameCount++;

	            	// videoSize and videoRate are used as the frame's width and height, and the
	            	// renderer is resized only when they differ from the last frame.
	            	if(videoSize != frameWidth || videoRate != frameHeight)
	            	{
	            		liveView.renderer.setFrameSize(videoSize, videoRate);
	            		frameWidth = videoSize;
	            		frameHeight = videoRate;
	            	}
	            	// A non-empty u plane means planar YUV and is drawn directly. Otherwise,
	            	// decode mode 2 on both sides sends raw data to the renderer, and any other
	            	// combination is a compressed frame kept in lastFrame for snapshots.
	            	if(u !=null && u.length > 0)
	            	{
	            		liveView.renderer.drawYUV( decodedFrame, u, v);
	            	}else
	            	{
		            	if(nvcP2PComm.m_nDecodeMode == 2 && decodeMode == 2)
		            	{
		            		liveView.renderer.drawRawFrame(decodedFrame, channel,cmdID);
		            		
		            		bHasDispFrame = liveView.renderer.hasFrame();
		            	}else
		            	{
		            		lastFrameLength = decodedFrame.length;
		            		lastFrame = decodedFrame;
		            		liveView.renderer.drawFrame(decodedFrame);
		            	}
	            	}
	            	// While the loading dialog exists, message 1 with both args at 0 makes
	            	// showFrame dismiss it and repaint. In raw mode this waits until the renderer
	            	// reports a frame.
	            	if(progressDialog != null && bHasDispFrame)
	            	{
	                    Message msg = Message.obtain();
	                    msg.what = 1;
	            		msg.arg1 = 0;
	            		msg.arg2 = 0;
						msg.obj =  null;
	                    uiHandler.sendMessage(msg);
	            	}
            	} 
        	}
        }
		return false;
	}
	
    /**
     * Runs on the UI thread for message 1. It always dismisses the loading dialog first, which is
     * how the dialog from onStart goes away once video arrives.
     */
    public void showFrame(Message msg) 
    {
        if (!active)
            return;
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
        // Both args 0 is the form onVideoFrame sends, where the renderer already holds the picture
        // and only a repaint is needed.
        if (msg.arg1 == 0 && msg.arg2 == 0)
        {
			liveView.invalidate();
			return;
		}
        byte[] buf = (byte[])msg.obj;
        lastFrameLength = buf.length;
        Bitmap bmp = null;
        boolean newBmp = false;
        // In decode mode 2, obj holds ARGB_8888 pixels and arg1 x arg2 is the size. The bitmap is
        // reused while the size matches and is recycled and recreated otherwise, for example on a
        // switch from 640x480 to 320x240.
        if(decodeMode == 2)
        {
        	if(frameBitmap != null )
        	{
        		if(msg.arg1 == frameWidth &&  msg.arg2 == frameHeight)
        		{
        			bmp = frameBitmap;

        		}else
        		{
        			if(frameBitmap != null)
        			{
            			if(!frameBitmap.isRecycled())
            				frameBitmap.recycle();
            			frameBitmap = null;
        			}
        			frameWidth =  msg.arg1;
        			frameHeight =  msg.arg2;
        			frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        			newBmp = true;
                    Log.d("CamLiveActivity", String.format("Create Bitmap %d x %d", frameWidth, frameHeight));
        		}
        	}else
        	{
    			frameWidth =  msg.arg1;
    			frameHeight =  msg.arg2;
    			frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
    			newBmp = true;
                Log.d("CamLiveActivity", String.format("Create Bitmap %d x %d", frameWidth, frameHeight));
        	}        	
        	if(frameBitmap != null)
        	{
        		// copyPixelsFromBuffer needs at least width*height*4 bytes, which is 1228800 for
        		// 640x480.
        		ByteBuffer buffer = ByteBuffer.wrap(buf);
        		frameBitmap.copyPixelsFromBuffer(buffer);
        		bmp = frameBitmap;
        	}
        }else
        {
        	// Other modes decode a compressed image into a fresh bitmap every time, recycling the
        	// previous one first.
        	if(frameBitmap != null)
        	{
    			if(!frameBitmap.isRecycled())
    				frameBitmap.recycle();
    			frameBitmap = null;
        	}
			frameWidth =  msg.arg1;
			frameHeight =  msg.arg2;
	        bmp = frameBitmap = decodeFrame(buf);
        	newBmp = true;
        }
		if (bmp != null)
		{
            if(!newBmp)
                liveView.invalidate();
		}else
		{
            Log.d("CamLiveActivity", String.format("Decode Frame Error, FrmID %d, Len: %d", msg.arg1 , lastFrameLength));
		}
    }

    /**
     * Decodes a compressed image at full size with BitmapFactory. It returns null on any
     * exception, and the stream is closed in every case.
     */
    Bitmap decodeFrame(byte[] frame) 
    {
    	Bitmap bmp = null;
        InputStream isrc = null;
        try 
        {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = 1;
            opt.inInputShareable = true;
            opt.inPurgeable = true;
            isrc = new ByteArrayInputStream(frame);
            SoftReference<Bitmap> sr = new SoftReference<Bitmap>(BitmapFactory.decodeStream(isrc, null,opt));
            bmp = sr.get();
        }catch(Exception err )
        {
            err.printStackTrace();
            if(frame != null)
                bmp = null;
        }finally {
            if(isrc != null)
            {
                try
                {
                    isrc.close();
                }catch (IOException exp )
                {
                    exp.printStackTrace();
                }
            }
        }
        return bmp;
    }

	/**
	 * A press on the chat button starts talk and audio playback, or shows the camera's error text
	 * if that fails. Any other action schedules the talk to stop.
	 */
	public void onChatTouch(MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
			if(!camera.setTalk(true))
					showToast(camera.getLastErrorText());
            else
        	{
            	P2PCommSev mgrP2PSev = P2PCommSev.getInstance();
            	if(mgrP2PSev != null)
            		mgrP2PSev.audio.enablePlay(true);
                talking = true;
            	chatButton.setImageResource(R.drawable.btn_talk1);
        	}
        }else
        {
        	scheduleTalkReset();
        }
	}

	/**
	 * Clears talking right away, but the actual stop arrives as message 8 after 1500 ms, so a new
	 * press within that time keeps the talk session open.
	 */
	void scheduleTalkReset()
	{
		talking = false;
        Message dispMsg = Message.obtain();
        dispMsg.what = 8;
        uiHandler.sendMessageDelayed(dispMsg, 1500);
	}
	
	/**
	 * Does nothing while talking is true, so a delayed stop that arrives after a new press leaves
	 * talk running.
	 */
	void stopTalk()
	{
		if(!talking)
		{
        	if(camera.isTalking())
        		camera.setTalk(false);
        	P2PCommSev mgrP2PSev = P2PCommSev.getInstance();
        	if(mgrP2PSev != null)
        		mgrP2PSev.audio.enablePlay(false);
        	
        	chatButton.setImageResource(R.drawable.btn_talk0);
		}
	}

    /**
     * Traffic that is not a decoded frame still counts toward kB/s and keeps the idle watchdog
     * from firing.
     */
    public void onBytesReceived(int numBytes) 
    {
        bytesWindow += numBytes;
        bytesTotal += numBytes;
    	idleTicks = 0; 
    }

	public void onShowPress(MotionEvent e) 
    {
	}

    /**
     * While talk is active with the chat button shown, a tap only schedules the talk to stop.
     * Otherwise it checks for a double tap and then toggles the tool frame between 10 seconds and
     * hidden.
     */
    public boolean onSingleTapUp(MotionEvent e) 
    {
		if (chatButton.getVisibility() == View.VISIBLE &&  camera.isTalking()) 
        {
			scheduleTalkReset();
		} else 
        {
			if (!handleDoubleTap()) 
            {
                if (controlsTimeout == 0)
                    controlsTimeout = 10;
                else
                    controlsTimeout = 0;
                updateToolVisibility();
            }
        }
		return false;
	}
	
    /**
     * Shows a hidden tool frame when controlsTimeout is positive, refreshing its icons first.
     * Hides a visible one when the timeout has reached 0 and closes every sub-panel through
     * showToolPanel(0).
     */
    void updateToolVisibility()
    {
        if (toolFrame.getVisibility() == View.GONE)
        {
            if (controlsTimeout > 0)
            {
                updateStatusIcons();
                toolFrame.setVisibility(View.VISIBLE);
            }
        }else
        {
            if (controlsTimeout < 1)
            {
                toolFrame.setVisibility(View.GONE);
                showToolPanel(0);
            }
        }
    }
    /**
     * True only between a successful chat press and the next scheduleTalkReset.
     */
    volatile boolean talking = false;
    
    public boolean onDown(MotionEvent e) {
    	return false;
    }

	/**
	 * A fling always moves pan/tilt from its start to its end point, because handleSwipe gets
	 * false for bTap.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
	{
        int _width = (int)e1.getX();
        int _height = (int)e1.getY();
        int _width2 = (int)e2.getX();
        int _height2 = (int)e2.getY();
        handleSwipe(_width, _height, _width2, _height2,false);
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) 
	{
		return false;
	}

	public void onLongPress(MotionEvent e) 
    {
	}

	/**
	 * Only HD H.264 devices get a request for 320x240 in mode 4; other devices return false
	 * without sending anything.
	 */
	boolean lowerResolution()
    {
        boolean bSelectLower = false;
        if(camera.devInfo.ISHDH264Device())
        {
            Log.d("CamLiveActivity", "--->SetVideoResluLower");
            bSelectLower = camera.setVideoResolutionMode(320, 240,4);
        }
        return bSelectLower;
    }
	
	/**
	 * Turns a finger movement into either a tap, which posts message 7 for a resolution UI resync,
	 * or a single pan/tilt command along the dominant axis with a step size from scaleStep.
	 */
	void handleSwipe(int startX, int startY, int endX, int endY, boolean bTap)
	{
		int x  = Math.abs(startX-endX);
		int y  = Math.abs(startY-endY);
		// Only onTouchMove passes true here, so a near-zero fling still counts as a swipe.
		if(x < 10 && y < 10  && bTap)
		{
			Message  dispMsg = Message.obtain();
			dispMsg.what = 7;
			uiHandler.sendMessage(dispMsg);
		}else
		{
			// A swipe during an active talk also schedules the talk to end.
			if(chatButton.getVisibility() == View.VISIBLE &&  camera.isTalking())
			{
				scheduleTalkReset();
			}
			float percent;
            if (x > y)
                percent = y / x * 100;
			else
                percent = x / y * 100;
			// Ties go to the vertical branch. For example, dx 150 and dy 40 is horizontal with
			// step scaleStep(150)=7, and command 4 is sent because the finger moved toward smaller
			// x.
			if (x > y)
			{
	            int n = scaleStep((float) x);
	            if (startX > endX) 
	            	camera.ptzControl( 4,  n);
	            else
	            	camera.ptzControl( 5,  n);
	        } else 
	        {
	            int n = scaleStep((float) y);
	            if (startY > endY) 
	            	camera.ptzControl( 2,  n);
	             else 
	            	camera.ptzControl( 3,  n);
	        }
		}
	}

	/**
	 * Hands every event to the gesture detector and consumes it, so the view's own touch handling
	 * does not run.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
        gestureDetector.onTouchEvent(event);
		return true;
	}
    
    /**
     * Requests the chosen resolution only for user changes, since updatingUi is false then, and
     * delays the next spinner resync by 10 ticks.
     */
    public void onItemSelected(AdapterView parent, View view, int pos, long id)
    {
        if (parent == resolutionSpinner && !updatingUi)
        {
            selectResolution(pos);
            resolutionSyncCounter = 10;
        }
    }
    
    public void onNothingSelected(AdapterView arg0) {   }

	/**
	 * Runs once per second on the UI thread while resumed. It drives the idle watchdog, the
	 * resolution resync countdown, stats every three ticks, the clock, the record timer and the
	 * control auto-hide.
	 */
	public void onSecondTick()
	{
        if (!resumed)
            return;
		this.secondTicks++;

        idleTicks++;
        Log.d("CamLiveActivity", "Time Cnt!"+idleTicks);

		// A dialog is only shown when none is showing. Past 10 idle seconds the loading text is
		// shown, after the connecting text if the camera is not connected.
		if( idleTicks  > maxIdleTicks && (progressDialog == null || !progressDialog.isShowing()) )
		{
			if(!camera.isConnected())
				showProgress(getString(R.string.str_Cnnting)); 
			if(idleTicks > maxIdleTicks+4)
				showProgress(getString(R.string.str_live_loading));
		}
        
		// With no video yet at 8 or 10 idle seconds, the lowest resolution is requested.
		if(idleTicks == 8 || idleTicks == 10)
		{
			if(!hasVideo)
			{
				Log.d("CamLiveActivity", "DEVP2P Switch To Lowbaund!");
				selectResolution(resolutionLabels.length-1);
			}
		}else if(idleTicks == 15) // Switch to relay mode
		{
            // At 15 idle seconds the link is moved to relay, and the connecting dialog is shown
            // again if the camera is still not connected.
            camera.switchToRelay();
			if(!camera.isConnected())
			{
				if(progressDialog != null)
				{
			        progressDialog.dismiss();
					progressDialog = null;
				}
				showProgress(getString(R.string.str_Cnnting));
			}
			Log.d("CamLiveActivity", "DEVP2P Switch Link Mode To Relay!");
			
		}else if(idleTicks == 25) // Reconnect
		{
            // At 25 idle seconds any dialog is replaced and the camera is asked to reconnect.
            if(progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
            camera.reconnect();
            showProgress(getString(R.string.str_Cnnting));
		}else if(idleTicks > 70)
		{
			// Past 70 idle seconds the user sees a timeout toast, the camera reconnects with the
			// relay flag taken from the link mode saved in onStart, and the activity finishes.
			if(progressDialog != null)
			{
		        progressDialog.dismiss();
				progressDialog = null;
			}
			showToast(getString(R.string.stralm_network_timeout));
            if(connectMode == 2)
                camera.linkRelay = true;
            else
                camera.linkRelay = false;
            camera.reconnect();
			idleTicks = 0;
		    finish();
		    return;
		}
		
		// When the countdown set by onItemSelected reaches 0, the spinner and bars are reloaded
		// from device info.
		if(resolutionSyncCounter > 0)
		{
		    resolutionSyncCounter--;
		    if(resolutionSyncCounter == 0)
		    	syncResolutionUi();
		}
		// Stats come out every three ticks. For example, 45 frames and 300000 bytes over 3 s give
		// 15 fps and 292/3 = 97.3 kB/s, and the counters then start over.
		if(this.secondTicks > 2)
        {
			int bWindow = bytesWindow / 1024;
			float fps = frameCount / (float) this.secondTicks;
            float kbps = bWindow / (float) this.secondTicks;
            int frames = this.frameCount;
            resetCounters();
            float total = bytesTotal / (1024*1024f);
            if(camera != null)
            {
            	// Reports fps rounded up by one to the camera, so 14.6 becomes 15.
            	camera.setPlayFps((int)(fps + 1));
            	// Three windows in a row below 10 fps, about nine seconds, call lowerResolution
            	// only when the spinner already shows its last, lowest entry.
            	if(fps<10 && camera.devInfo.ISHDH264Device())
            	{
            		lowFpsCount++;
            		if(lowFpsCount > 2)
            		{
            			lowFpsCount = 0;
            			if(resolutionSpinner.getSelectedItemPosition() == resolutionLabels.length -1)
        		    		lowerResolution();
            		}
            	}else
            		lowFpsCount = 0;
            }
            liveFpsLabel.setText(String.format(
            getResources().getString( R.string.strinfo_PlayFpsInfor), fps, kbps, total ));
        }
        updateClock();
        updateRecordTime();
        
        // The auto-hide countdown pauses while the chat button is visible, so the tools stay up
        // during talk.
        if (controlsTimeout > 0 ) // hide tool frame 
        {
            if (chatButton.getVisibility() != View.VISIBLE) 
            {
                controlsTimeout--;
                if (controlsTimeout == 0) 
                {
                	updateToolVisibility();
                }
            }
        }
	}
	
	/**
	 * Syncs the speaker, mic, record and LED icons with the camera's current state, and does
	 * nothing without a camera.
	 */
	void updateStatusIcons() 
	{
        if(camera != null)
        {
            speakerIcon.setImageResource(camera.isAudioPlaying() ? R.drawable.voc_1: R.drawable.voc_0);
            talkIcon.setImageResource(chatButton.getVisibility() == View.GONE ? R.drawable.mic_0 : R.drawable.mic_1);
            recIcon.setImageResource(camera.recording ? R.drawable.live_recing : R.drawable.live_rec);
            updateLedControls();
        }
    }
    void updateClock()   {  liveTimeLabel.setText( dateFormat.format(new Date()));}
    /**
     * Flips between fixed portrait and fixed landscape; onResume releases the lock again with
     * UNSPECIFIED.
     */
    void toggleOrientation()
    {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    public void resetCounters() {   bytesWindow = frameCount = secondTicks = 0;   }
    /**
     * Stores display width and height and the top of the visible window frame, which is the status
     * bar offset.
     */
    void measureScreen() 
	{
        WindowManager wm = getWindowManager();
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        Rect rect = new Rect();  
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);  
        windowTop = rect.top;
    }
    
    void showLoadingDialog()
    {
    	showProgress(getString(R.string.str_live_loading)); 
    }
    
    void showToast(String value)
    {
    	Toast.makeText( getApplicationContext(), value, Toast.LENGTH_LONG).show();
    }
    
	/**
	 * Only events for the current session are forwarded, as message 5 to stop talk.
	 */
	public void onStreamLost(int cmdID) 
	{
		if(camera == null || cmdID !=  camera.getCmdID())
			return;
        Message dispMsg = Message.obtain();
        dispMsg.what = 5;
        uiHandler.sendMessage(dispMsg);
	}

	/**
	 * Only events for the current session are forwarded, as message 6, which schedules talk to
	 * stop after the usual delay.
	 */
	public void onStreamRestored(int cmdID)
	{
		if(camera == null || cmdID !=  camera.getCmdID())
			return;

        Message dispMsg = Message.obtain();
        dispMsg.what = 6;
        uiHandler.sendMessage(dispMsg);
	}
    
    /**
     * Shows an indeterminate, cancelable dialog titled with the camera name; cancelling it
     * finishes the activity through cancelListener. Each call replaces the reference in
     * progressDialog.
     */
    void showProgress(String msg)
    {
		progressDialog = ProgressDialog.show(this, moveDetLabel.getText(), msg, true, true, cancelListener);
    }
    
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) 
		{
			progressDialog = null;
			exitLive();
		}
	};

	void exitLive()
	{
		finish();
	}
    
    /**
     * Loads the spinner, brightness and contrast from device info without sending them back, since
     * updatingUi is set. The spinner is skipped while a user change is still counting down.
     */
    public void syncResolutionUi()
    {
        if(camera != null)
        {
            updatingUi = true;
            try
            {
            	if(resolutionSyncCounter == 0)
            	{
	  	    		// This is the inverse of selectResolution. For example, an HD device with four
	  	    		// labels, width 640 and encode index 2 selects 2, which selectResolution maps
	  	    		// to 640x480 mode 3.
	  	    		if(camera.devInfo.ISHDDevice())
		            {
	  	    			if(camera.devInfo.vdFrame_Width >= 1280)
	  	    			{
	  	    	    		resolutionSpinner.setSelection(0);
	  	    			}else if(camera.devInfo.vdFrame_Width == 640)
	  	    			{
	  	    	    	    if(resolutionLabels.length == 3)
	  	    	    	    {
	  	    		    		if(camera.devInfo.vdFrame_EncodeModeIdx < 2)
	  	    		    			resolutionSpinner.setSelection(0);
	  	    		    		else
	  	    		    			resolutionSpinner.setSelection(1);
	  	    	    	    }else
	  	    	    	    {
	  	    		    		if(camera.devInfo.vdFrame_EncodeModeIdx < 2)
	  	    		    			resolutionSpinner.setSelection(1);
	  	    		    		else
	  	    		    			resolutionSpinner.setSelection(2);
	  	    	    	    }
	  	    	    	}
	  	    	    	else if(camera.devInfo.vdFrame_Width == 320)
	  	    			{
	  	    	    	    if(resolutionLabels.length == 3)
	  	    		    		resolutionSpinner.setSelection(2);
	  	    	    	    else
	  	    		    		resolutionSpinner.setSelection(3);
	  	    			}else
	  	    	    		resolutionSpinner.setSelection(1);
	  	    	      }  else if(camera.devInfo.ISFullHDDevice())
	  	    	      {
	  	    	    	if(camera.devInfo.vdFrame_Width >= 1920)
	  	    	    		resolutionSpinner.setSelection(0);
	  	    	    	else if(camera.devInfo.vdFrame_Width == 640)
	  	    			{
	  	    	    	    if(resolutionLabels.length == 3)
	  	    	    	    {
	  	    		    		if(camera.devInfo.vdFrame_EncodeModeIdx < 2)
	  	    		    			resolutionSpinner.setSelection(0);
	  	    		    		else
	  	    		    			resolutionSpinner.setSelection(1);
	  	    	    	    }else
	  	    	    	    {
	  	    		    		if(camera.devInfo.vdFrame_EncodeModeIdx < 2)
	  	    		    			resolutionSpinner.setSelection(1);
	  	    		    		else
	  	    		    			resolutionSpinner.setSelection(2);
	  	    	    	    }
	  	    	    	    
	  	    			}
	  	  	    	   	else if(camera.devInfo.vdFrame_Width == 320)
		    			{
		  	    	    	 if(resolutionLabels.length == 3)
	  	    		    		 resolutionSpinner.setSelection(2);
	  	    		    	 else
	  	    		    		 resolutionSpinner.setSelection(3);
		  	    	    	 
		    			}else
	  	    	    		resolutionSpinner.setSelection(1);
	  	    	    	  
	  	    	      }else
	  	    	      {
	  	    	    	  // Other devices choose the index from width thresholds: 640 or more
	  	    	    	  // gives 0, 320 or more gives 1, and anything else gives 2.
	  	    	    	  if(camera.devInfo.vdFrame_Width >= 640)
	  	    	    		 resolutionSpinner.setSelection(0);
	  	      	    	else  if(camera.devInfo.vdFrame_Width >= 320)
	  	      	    		 resolutionSpinner.setSelection(1);
	  	      	    	else
	  	      	    		 resolutionSpinner.setSelection(2);
	  	    	      }
            	}
            	// Values outside 0..100 leave the bars unchanged.
            	if(camera.devInfo.vdFrame_Brightness >=0 && camera.devInfo.vdFrame_Brightness <=100)
                    brightnessBar.setProgress(camera.devInfo.vdFrame_Brightness);
                if(camera.devInfo.vdFrame_Contrast >=0 && camera.devInfo.vdFrame_Contrast <=100)
                    contrastBar.setProgress(camera.devInfo.vdFrame_Contrast);
            }
            finally
            {
                // The flag is cleared even if a view call throws, so later user changes still
                // reach the camera.
                updatingUi = false;
            }
        }
    }

    /**
     * Mode 1, 2 or 3 toggles the brightness, contrast or LED panel and closes the other two; mode
     * 0 closes all three. isShown also looks at parent visibility.
     */
    void showToolPanel(int mode)
    {
    	if(mode == 1 && !brightnessToolLayout.isShown()) //Toggle Brightness Tool
    		brightnessToolLayout.setVisibility(View.VISIBLE);
    	else
    		brightnessToolLayout.setVisibility(View.GONE);
    	if(mode == 2 && !contrastToolLayout.isShown()) //Toggle contrast Tool
    		contrastToolLayout.setVisibility(View.VISIBLE);
    	else
    		contrastToolLayout.setVisibility(View.GONE);
    	
    	if(mode == 3 && !ledToolLayout.isShown()) //Toggle LED Control
    		ledToolLayout.setVisibility(View.VISIBLE);
    	else
    		ledToolLayout.setVisibility(View.GONE);
    }

    
    /**
     * The IR LED icon appears only when LED control is supported and reflects IRLED_Opened. The
     * LED tool icon then serves either the PWM LED, with its bar and open or closed images, or the
     * single all-LED switch, and is hidden otherwise.
     */
    void updateLedControls()
    {
    	int ledOpenImg = R.drawable.btn_led_o,ledCloseImg = R.drawable.btn_led_c;
        if(camera == null)
        	return;
        byte ledV1;
        if(camera.devStatus.SupportLedCtl())
        {
            if(camera.devStatus.IRLED_Opened == 0)
            {
                ledIcon.setImageResource(R.drawable.led_off);
            }else
            {
                ledIcon.setImageResource(R.drawable.led_on);
            }
            ledIcon.setVisibility(View.VISIBLE);
        }else
        {
            ledIcon.setVisibility(View.GONE);
        }
        if(camera.devStatus.SupportLedPwm0())
        {
            ledToolIcon.setVisibility(View.VISIBLE);

            ledV1 = camera.devStatus.getLedPwm0Value();
            ledBar.setProgress(ledV1);

            ledCtlIcon.setImageResource(camera.devStatus.isLedPwm0Opened() ? R.drawable.btn_led_o : R.drawable.btn_led_c);
            ledToolIcon.setImageResource(camera.devStatus.isLedPwm0Opened() ? ledOpenImg : ledCloseImg);
        }else if(camera.devStatus.SupportLedAllSwitch())
        {
            ledToolIcon.setVisibility(View.VISIBLE);
            ledToolIcon.setImageResource(camera.devStatus.LEDAllSwitchIsClosed() ? ledCloseImg : R.drawable.btn_led_o);
        }else
        {
            ledToolIcon.setVisibility(View.GONE);
        }
    	
    }

    /**
     * One handler for every tool view, matched by reference. Most branches rearm the 10-second
     * auto-hide and refresh the status icons.
     */
    @Override
    public void onClick(View view)
    {
        if (view == liveView)
        {
            if (controlsTimeout == 0)
                controlsTimeout = 10;
            else
                controlsTimeout = 0;
            updateToolVisibility();
        }
        else if (view == speakerIcon)
        {
            // Toggles speaker playback based on the camera's current audio state.
            if (camera.isAudioPlaying())
                camera.setAudioPlay(true, false);
            else
                camera.setAudioPlay(true, true);
            controlsTimeout = 10;
            updateStatusIcons();
        }
        else if (view == talkIcon)
        {
            // Hiding the chat button also ends any talk in progress and audio playback, so no talk
            // stays open without a visible button.
            if (chatButton.getVisibility() == View.VISIBLE) // Stop Talk & Hide Chat Button
            {
                if (camera.isTalking())
                    camera.setTalk(false);
                P2PCommSev mgrP2PSev = P2PCommSev.getInstance();
                if (mgrP2PSev != null)
                    mgrP2PSev.audio.enablePlay(false);
                chatButton.setImageResource(R.drawable.btn_talk0);
                chatButton.setVisibility(View.GONE);
            }
            else
                chatButton.setVisibility(View.VISIBLE);
            controlsTimeout = 10;
            updateStatusIcons();
        }
        else if (view == flipHorizontalIcon)
        {
            if (camera != null)
            {
                camera.setFlip(false, true);
                controlsTimeout = 10;
            }
        }
        else if (view == flipVerticalIcon)
        {
            if (camera != null)
            {
                camera.setFlip(true, false);
                controlsTimeout = 10;
            }
        }
        else if (view == ptzHorizontalIcon)
        {
            if (camera != null)
            {
                camera.ptzControl(11, 0);
                controlsTimeout = 10;
            }
        }
        else if (view == ptzVerticalIcon)
        {
            if (camera != null)
            {
                camera.ptzControl(10, 0);
                controlsTimeout = 10;
            }
        }
        else if (view == snapshotIcon)
        {
            // Saves a snapshot and adds it to the media list only when storage is ready.
            if (fileHelper.isStorageReady() && camera != null)
            {
                saveSnapshot(fileHelper.getSnapshotPath(camera.getUID()), true);
                controlsTimeout = 10;
            }
        }
        else if (view == recIcon)
        {
            if (camera != null)
            {
                controlsTimeout = 10;
                // Toggles recording. A new record is added to MediaRecDB as an ASF entry, and its
                // thumbnail is the current frame saved next to it with ".jpg" appended.
                if (camera.recording)
                {
                    stopRecord();
                    showToast(getResources().getString(R.string.strinfo_RecStop));
                }
                else
                {
                    String recFile = fileHelper.getRecordPath(camera.getUID());
                    String thumbFile = recFile + ".jpg";
                    if (camera.startRecord(recFile))
                    {
                        recWidth = frameWidth;
                        recHeight = frameHeight;
                        BeanMediaRec beanMediaRec = new BeanMediaRec();
                        beanMediaRec.SetupNewRecordAsf(recFile, camera.getCamID());
                        MediaRecDB.getInstance(this).addRecord(beanMediaRec);
                        saveSnapshot(thumbFile, false);
                        showToast(getResources().getString(R.string.strinfo_RecStart));
                    }
                }
                updateStatusIcons();
            }
        }
        else if (view == ledIcon)
        {
            // Flips the IR LED from the last reported status and updates the icon right away,
            // without waiting for a new status.
            if (camera.devStatus.IRLED_Opened == 0)
            {
                camera.setIRLed(1);
                ledIcon.setImageResource(R.drawable.led_on);
            }
            else
            {
                camera.setIRLed(0);
                ledIcon.setImageResource(R.drawable.led_off);
            }
        }
        else if (view == ledCtlIcon)
        {
            // Turning off sends mode 0 with the stored level. Turning on uses the stored level, or
            // 90 when it is below 1, and moves the bar to match.
            if (camera.devStatus.isLedPwm0Opened())
            {
                camera.setLedPwm(0, camera.devStatus.getLedPwm0Value());
                ledCtlIcon.setImageResource(R.drawable.btn_led_c);
                ledToolIcon.setImageResource(R.drawable.btn_led_c);
            }
            else
            {
                ledCtlIcon.setImageResource(R.drawable.btn_led_o);
                ledToolIcon.setImageResource(R.drawable.btn_led_o);
                byte ledValue = camera.devStatus.getLedPwm0Value();
                if (ledValue < 1)
                    ledValue = 90; // Default LED level when none is stored
                camera.setLedPwm(1, ledValue);
                ledBar.setProgress(ledValue);
            }
        }
        else if (view == brightnessToolIcon)
        {
            showToolPanel(1);
        }
        else if (view == contrastToolIcon)
        {
            showToolPanel(2);
        }
        else if (view == ledToolIcon)
        {
            // All-switch devices toggle the switch right away; other devices open the LED slider
            // panel instead.
            if (camera.devStatus.SupportLedAllSwitch())
            {
                camera.setLedAllSwitch(!camera.devStatus.LEDAllSwitchIsClosed() ? 1 : 0);
                updateLedControls();
            }
            else
                showToolPanel(3);
        }
    }

    /**
     * Starts the throttle count over and keeps the tools visible during the drag.
     */
    public void onStartTrackingTouch(SeekBar arg0) 
    {
		seekSkipCounter = 0;
    	controlsTimeout = 10;
	}

    /**
     * Sends the final bar value when the finger lifts, so the throttled drag still ends on the
     * exact setting. For the LED bar, the icon shows on only if the camera accepts the value.
     */
    public void onStopTrackingTouch(SeekBar bar)

    {
        if(camera != null)
        {
            controlsTimeout = 10;
            if (bar == brightnessBar)
                camera.setBrightness(bar.getProgress());
            else if (bar == contrastBar)
                camera.setContrast(bar.getProgress());
            else if(bar == ledBar)
            {
                if(camera.setLedPwm(1, bar.getProgress()))
                    ledCtlIcon.setImageResource(R.drawable.btn_led_o);
            }
        }
    }
    
    /**
     * During a drag, brightness and contrast go to the camera on every sixth change, and changes
     * made by syncResolutionUi are ignored. The LED bar is only applied in onStopTrackingTouch.
     */
    public void onProgressChanged(SeekBar bar, int value, boolean hasFocus) 
    {
        if (camera == null)
            return;
        if (updatingUi)
            return;
        controlsTimeout = 10;
        if(seekSkipCounter<5)
        	seekSkipCounter++;
        else
        {
        	seekSkipCounter = 0;
	        if (bar == brightnessBar)
	        	camera.setBrightness(value);
	        else if (bar == contrastBar) 
	        	camera.setContrast(value);
        }
    }
    
    /**
     * Stops frame handling and ticks while another activity is in front.
     */
    protected void onPause() 
	{
		super.onPause();
		active = false;
		resumed = false;
	}

    /**
     * Restarts the stats window, checks the recording state, measures the screen, lets orientation
     * follow the sensor again and asks for the stream before frames are accepted.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        resetCounters();
        refreshRecordState();
        checkOrientation();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        camera.requestLiveStream();
        active = true;
        resumed = true;
    }

    /**
     * Makes this the current instance, resets the idle and tap state, saves the link mode and
     * shows the loading dialog that the first displayed frame dismisses.
     */
    protected void onStart() 
	{
		super.onStart();
        System.gc();
		this.needRestoreOrientation = false;
		this.frameBitmap = null;
		currentActivityInstance = this;
		idleTicks = 0;
		lastTapTime = 0;
        checkOrientation();
        connectMode = camera.getLinkMode();
        resolutionSyncCounter = 0;
        active = true;
        resumed = true;
		hasVideo = false;
		updateStatusIcons();
		// Switches the decoder work mode to 1 for this session's cmdID.
		if(camera != null)
			nvcP2PComm.setP2PDecoderWorkMode(1, camera.getCmdID());
        showLoadingDialog();
	}

    
    /**
     * Stops recording and releases the renderer whenever the activity leaves the screen, and
     * clears the current instance.
     */
    protected void onStop() 
	{
    	active = false;
    	resumed = false;
		stopRecord();
		this.liveView.renderer.release();
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
        // Rotates back through toggleOrientation only while the screen is landscape.
        if(needRestoreOrientation)
        {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                toggleOrientation();
                needRestoreOrientation = false;
            }
        }
        System.gc();
        currentActivityInstance = null;
        super.onStop();
    }

    /**
     * Clears the local flag before telling the camera, so updateRecordTime does not show the timer
     * again.
     */
    void stopRecord()
    {
    	recordingStarted = false;
    	camera.stopRecord();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        return true;
    }
    
    
    /**
     * Back while the loading dialog exists finishes the activity directly; every other key takes
     * the default path.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bTrue = false;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(progressDialog != null)
			{
				exitLive();
				bTrue = true;
			}else
				bTrue = super.onKeyDown(keyCode, event);
		}else
			bTrue = super.onKeyDown(keyCode, event);
		return bTrue;
	}
    
    /**
     * Re-measures the screen on rotation, and any exception is swallowed.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
    	try
    	{
    		super.onConfigurationChanged(newConfig);
    		checkOrientation();
    	}catch(Exception err)
    	{
    		
    	}
    }

    
    /**
     * Looks up all views, wires this activity as their listener and fills the initial labels.
     * resolutionLabels must already exist, because the spinner adapter is built from it here.
     */
    void bindViews()
	{
    	moveDetLabel = (TextView)findViewById(R.id.lbMoveDetLevel);
        liveTimeLabel = (TextView)findViewById(R.id.lbLiveTime);
        liveFpsLabel = (TextView)findViewById(R.id.lbLiveFps);
        liveView = (GLESMyCamView)findViewById(R.id.liveImgView);
        liveView.setOnClickListener(this);
        liveView.setLongClickable(true);
        recRadio  = (RadioButton)findViewById(R.id.rdRecing);
		recRadio.setVisibility(View.GONE);
        WindowManager wm = getWindowManager();
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        liveView.touchListener = this;
        liveView.setBackGrdColor(Color.BLACK );

        gestureDetector.setIsLongpressEnabled(true);
        toolFrame = (FrameLayout) findViewById(R.id.frmLiveTool);
        resolutionSpinner = (Spinner) findViewById(R.id.selLiveResolution);

        brightnessIcon = (ImageView) findViewById(R.id.imgLiveBrt);
        brightnessBar = (SeekBar) findViewById(R.id.sekLiveBrt);

        contrastIcon = (ImageView) findViewById(R.id.imgLiveCst);
        contrastBar = (SeekBar) findViewById(R.id.sekLiveCst);

        speakerIcon = (ImageView) findViewById(R.id.imgLiveSpk);
        talkIcon = (ImageView) findViewById(R.id.imgLiveTalk);
        snapshotIcon = (ImageView) findViewById(R.id.imgLiveSnapshot);
        recIcon = (ImageView) findViewById(R.id.imgLiveRec);
        
        ptzHorizontalIcon = (ImageView) findViewById(R.id.imgLivePTZRH);
        ptzVerticalIcon = (ImageView) findViewById(R.id.imgLivePTZRV);        
        flipHorizontalIcon = (ImageView) findViewById(R.id.imgLiveFlipH);
        flipVerticalIcon = (ImageView) findViewById(R.id.imgLiveFlipV);        
        ledIcon = (ImageView) findViewById(R.id.imgLed);
        
        brightnessIcon.setOnClickListener(this);
        contrastIcon.setOnClickListener(this);
        speakerIcon.setOnClickListener(this);
        talkIcon.setOnClickListener(this);
        snapshotIcon.setOnClickListener(this);
        recIcon.setOnClickListener(this);
        ptzHorizontalIcon.setOnClickListener(this);
        ptzVerticalIcon.setOnClickListener(this);        
        flipHorizontalIcon.setOnClickListener(this);
        flipVerticalIcon.setOnClickListener(this);        
        ledIcon.setOnClickListener(this);
        
        chatButton = (ImageView) findViewById(R.id.btnChat);       
        // Returns false, so the chat button's own touch handling still runs after onChatTouch.
        chatButton.setOnTouchListener( new View.OnTouchListener() 
        {
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				onChatTouch(event);
				return false;
			}
		});
        chatButton.setVisibility(View.GONE); 
        resolutionAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, resolutionLabels);
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionSpinner.setOnItemSelectedListener(this);
        brightnessBar.setOnSeekBarChangeListener(this);
        contrastBar.setOnSeekBarChangeListener(this);
        
        ledToolLayout = (LinearLayout)findViewById(R.id.layLedCtl);
        ledCtlIcon = (ImageView) findViewById(R.id.imgLedCtl);
        ledCtlIcon.setOnClickListener(this);       
        ledBar = (SeekBar) findViewById(R.id.sekLed);
        ledBar.setOnSeekBarChangeListener(this);
        ledToolLayout.setVisibility(View.GONE);      
        
        brightnessToolLayout = (LinearLayout)findViewById(R.id.layToolBrt);
        contrastToolLayout = (LinearLayout)findViewById(R.id.layToolCst);
        
        brightnessToolLayout.setVisibility(View.GONE);
        contrastToolLayout.setVisibility(View.GONE);
        
        brightnessToolIcon = (ImageView) findViewById(R.id.imgLiveToolBrt);
        contrastToolIcon = (ImageView) findViewById(R.id.imgLiveToolCst);
        ledToolIcon = (ImageView) findViewById(R.id.imgLedToolCtl);
        ledToolIcon.setVisibility(View.GONE);      
        
        brightnessToolIcon.setOnClickListener(this);
        contrastToolIcon.setOnClickListener(this);
        ledToolIcon.setOnClickListener(this);
        
        moveDetLabel.setVisibility(View.GONE);
        // The camera name is kept on the hidden label because showProgress uses it as the dialog
        // title.
        if(camera != null)
        {
        	moveDetLabel.setText( camera.getDisplayName());
			camera.requestDevStatus();
        }else
        	moveDetLabel.setText("");
        liveFpsLabel.setText("");
        updateClock();
        updateToolVisibility();
        // resolutionSyncCounter is still 0 here, so the spinner starts on the camera's current
        // resolution.
        syncResolutionUi();
	}
	  
    /**
     * Keeps the screen on, runs without title or status bar, and finishes at once when the
     * intent's camera is missing, has ID 0 or is unknown to CamManager.
     */
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_cam_live);
        fileHelper = new MediaFileHelper(this);
		Intent intent = getIntent();
		BeanCam firstCam = (BeanCam)intent.getSerializableExtra("cam");
		if(firstCam.getID() == 0)
			camera = null;
		else
			camera = CamManager.getInstance().getCam(firstCam.getID()) ;
		if(camera == null)
		{
			finish();
			return;
		}
		this.bytesTotal = 0;
        if(camera != null)
        {
        	// Prepares the camera and requests the stream before the views exist, then creates the
        	// camera's media folder.
        	camera.prepareLive();
        	camera.requestLiveStream();
        	camera.clearLinkState();
        	fileHelper.prepareCamDir(camera.getUID());
		    // HD H.264 devices get four resolution labels with HD first, and every other device
		    // gets three.
		    if(camera.devInfo.ISHDH264Device())
        	{
		    	resolutionLabels = new String[] { getString(R.string.str_resu_HD), 
 					   getString(R.string.str_resu_High),getString(R.string.str_resu_Middle),getString(R.string.str_resu_Low) };
        	}else
        	{
		    	resolutionLabels = new String[] { getString(R.string.str_resu_High),
		    										getString(R.string.str_resu_Middle),getString(R.string.str_resu_Low)};
        	}
        }
        recordingStarted = false;
        bindViews();
        // Daemon timer, so it never keeps the process alive. The first tick comes after one second
        // and then one arrives every second until onDestroy cancels it.
        tickTimer = new Timer(true);
		tickTimer.schedule(tickTask, 1000, 1000);
        idleTicks = 0;
        // Software rendering is used for every device that is not HD H.264.
        liveView.renderer.useSoftRender = !camera.devInfo.ISHDH264Device();
        p2pSession = new LiveSession();
		active = true;
	}
	
    /**
     * Created in onCreate and cancelled in onDestroy.
     */
    private Timer tickTimer;

}
