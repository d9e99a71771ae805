/*
 * Runs a four-window camera grid in which window i shows the camera whose UID is stored in
 * CamManager's config slot i. Whenever the set of cameras changes, the four window handles are
 * passed in window order to P2PCommSev as channel ids. Frames arrive through deliverFrame and are
 * checked against the volatile paused flag, while window choice, camera assignment, deletion and
 * the tool overlay run on the UI thread. Tapping an empty window opens a camera picker whose
 * choice returns in onCameraSelected, and the overlay opens live view, setup or delete for the
 * selected window. UI work requested from elsewhere is posted to the handler as messages 0 to 3.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.LayCamShow;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;

public class CamShow4Activity extends Activity implements View.OnClickListener, CameraDialogHelper.SelectionCallback, LayCamShow.LayCamListener {

	/**
	 * When false, onCreate loads the windows from the saved slots after 200 ms; when true, each
	 * onResume does this instead. onDestroy resets it to false.
	 */
	public static boolean pendingRefresh=false;

	static CamShow4Activity instance=null;
	public static CamShow4Activity getInstance(){return instance;}


	public final boolean isLiveMode=false;
	final int win1Index=0,win2Index=1,win3Index=2,win4Index=3;
	final int defaultWinIndex=0;

	/**
	 * Indexed by render index: entry i matches slot i in sysCfgs and argument i of setChannelIds.
	 */
	private LayCamShow[] camWindows;

	private FrameLayout toolsLayout;

	private ImageView closeButton, setupButton, deleteButton, win1Button, refreshButton;

	private RelativeLayout titleLayout;

	private CameraDialogHelper camDialog;

	private TextView titleText;

	boolean destroying=false;
	/**
	 * Volatile because deliverFrame and requestCamListRefresh read it from the frame-delivery thread
	 * while the UI thread writes it.
	 */
	volatile boolean paused=false;
	/**
	 * The camera handed to live view; onStart and stopAllWindows clear it again.
	 */
	CamDevice pendingCam=null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_cam_show4);
		camWindows=new LayCamShow[4];

		camDialog=new CameraDialogHelper();
		initViews();
		if(!pendingRefresh) {
			Message msg = Message.obtain();
			msg.what=2;
			handler.sendMessageDelayed(msg,200);
		}
	}
	void initViews(){
		titleLayout=(RelativeLayout)findViewById(R.id.layTitle);
		if(AppCustomize.appType== AppCustomize.CamType.ESNAPP_P2PLIVECAM){
			titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
		}

		titleText=(TextView)findViewById(R.id.lbWin4Title);


		toolsLayout=(FrameLayout)findViewById(R.id.layLiveTools);
		toolsLayout.setVisibility(View.GONE);
		closeButton=(ImageView)findViewById(R.id.imgToolClose);
		setupButton=(ImageView)findViewById(R.id.imgToolSetup);
		deleteButton=(ImageView)findViewById(R.id.imgToolDel);
		win1Button =(ImageView)findViewById(R.id.imgWin1);
		refreshButton=(ImageView)findViewById(R.id.imgRefresh);

		closeButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);


		setupButton.setOnClickListener(this);
		win1Button.setOnClickListener(this);
		refreshButton.setOnClickListener(this);

		camWindows[win1Index]=(LayCamShow)findViewById(R.id.camShow_Win1);
		camWindows[win2Index]=(LayCamShow)findViewById(R.id.camShow_Win2);
		camWindows[win3Index]=(LayCamShow)findViewById(R.id.camShow_Win3);
		camWindows[win4Index]=(LayCamShow)findViewById(R.id.camShow_Win4);
		for(int i=0;i<camWindows.length;i++){
			// Each window reports taps and clicks back here and learns its index, which later
			// selects the config slot it saves to.
			camWindows[i].listener=this;
			camWindows[i].setRenderIndex(i);
		}

	}
	void refreshCams(){
		CamManager camMan=CamManager.getInstance();
		for(int i=0;i<camWindows.length;i++){
			String s="";
			// An empty string in a slot leaves that window without a camera, the same value
			// deleteCam stores.
			s=camMan.sysCfgs[i].m_strValue;
			camWindows[i].setCamera(s);
		}
		P2PCommSev.getInstance().setChannelIds(camWindows[0].getCameraHandle(),camWindows[1].getCameraHandle(),camWindows[2].getCameraHandle(),camWindows[3].getCameraHandle());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode== KeyEvent.KEYCODE_BACK){
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		instance = this;
		P2PCommSev sev = P2PCommSev.getInstance();
		if (sev != null) {
			// onPause resets the channel ids, so start and resume assign them again from the
			// current windows.
			sev.setChannelIds(camWindows[0].getCameraHandle(),camWindows[1].getCameraHandle(),camWindows[2].getCameraHandle(),camWindows[3].getCameraHandle());
		}
		nvcP2PComm.setP2PDecoderWorkMode(4,0);
		paused=false;
		pendingCam =null;
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(pendingRefresh) {
			Message msg = Message.obtain();
			msg.what=2;
			handler.sendMessageDelayed(msg,200);
		}
		paused=false;
		nvcP2PComm.setP2PDecoderWorkMode(4,0);
		P2PCommSev sev = P2PCommSev.getInstance();
		if (sev != null) {
			sev.setChannelIds(camWindows[0].getCameraHandle(),camWindows[1].getCameraHandle(),camWindows[2].getCameraHandle(),camWindows[3].getCameraHandle());
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		P2PCommSev.getInstance().resetChannelIds();
		// While paused, frames stop reaching the windows unless hardware decoding is on; see
		// deliverFrame.
		paused=true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		pendingRefresh=false;
		destroying = false;
		if (workerThread!=null)
		{
			try {
				workerThread.join(1000);
			}catch (Exception e){}
			workerThread=null;
		}
		// The live streams of all four windows stop before the instance is cleared.
		stopAllWindows();
		instance=null;
		System.gc();

		super.onDestroy();
	}
	public void stopAllWindows(){
		for(int i=0;i<camWindows.length;i++){
			camWindows[i].stopLive();
		}
		pendingCam=null;
	}

	void showInfoButton(){
		// The info button is restored only for a window that has a camera; onInfoClick hides it
		// while the overlay is shown.
		if(selectedWindow!=null&&selectedWindow.camera!=null) {
			selectedWindow.infoButton.setVisibility(View.VISIBLE);
		}
	}
	void deleteCam(){
		if( selectedWindow != null) {
			// Window cameras change under the activity's lock, as in onCameraSelected.
			synchronized (this){
				selectedWindow.setCamera("");
				// Storing an empty UID in the slot keeps the window empty after the next
				// refreshCams.
				CamManager.getInstance().saveSysCfg("",selectedWindow.renderIndex);
				P2PCommSev.getInstance().setChannelIds(camWindows[0].getCameraHandle(),camWindows[1].getCameraHandle(),camWindows[2].getCameraHandle(),camWindows[3].getCameraHandle());
			}
		}
		toolsLayout.setVisibility(View.GONE);
	}
	@Override
	public void onClick(View v) {
		if(v==closeButton){
			showInfoButton();
			toolsLayout.setVisibility(View.GONE);
		}
		else if(v==deleteButton){
			confirmDelete();
		}
		else if(v==win1Button){
			openLiveView();
		}
		else if(v==setupButton){
			// An offline camera only gets a toast; setup opens only for an online one.
			if(selectedWindow!=null&&selectedWindow.camera!=null) {
				toolsLayout.setVisibility(View.GONE);
				showInfoButton();
				if(!selectedWindow.camera.isOnline())
				{
					showToast(getResources().getString(R.string.stralm_CameraOffLine));
				}else {
					openSetup();
				}
			}
		}
		else if(v==refreshButton){
			// Restarts live view in all four windows.
			for(int i=0;i<camWindows.length;i++) {
				camWindows[i].startLive(false,false);
			}
		}
	}
	boolean toolsAtLeft=true;
	void positionTools(){
		if( camDialog == null) return;
		// Right-aligns the overlay on the selected window; for windows 2 and 3 it is pushed down
		// by the window height plus 4 px.
		int x=selectedWindow.getRight()-toolsLayout.getWidth();
		int y=selectedWindow.getTop()+8;
		int h=selectedWindow.getHeight();
		if((selectedWindow==camWindows[3])||(selectedWindow==camWindows[2])) {
			y+=h+4;
		}
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(x,y,0,0);
		toolsLayout.setLayoutParams(lp);
		// Later onInfoClick calls compute the right-aligned position directly.
		toolsAtLeft=false;
	}
	@Override
	public boolean onInfoClick(LayCamShow sel) {
		if(selectedWindow!=sel) selectWindow(sel);

		// On the first call the overlay has not been laid out, since it starts GONE, so its width
		// can read 0. It is therefore placed at the left edge, shown, and moved by positionTools
		// 10 ms later through message 0. On a later call, right 720, width 200 and top 0 give
		// margins 516 and 4.
		int x=toolsAtLeft?0:selectedWindow.getRight()-toolsLayout.getWidth();
		int y=selectedWindow.getTop()+8;
		int h=selectedWindow.getHeight();
		// Windows 2 and 3 add their height, so top 400 and height 400 give y = 400 + 8 + 400 - 4 =
		// 804.
		if((selectedWindow==camWindows[3])||(selectedWindow==camWindows[2])) {
			y+=h+0;
		}
		x -=4;
		y -=4;
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(x,y,0,0);
		toolsLayout.setLayoutParams(lp);
		selectedWindow.hideInfoButton();
		toolsLayout.setVisibility(View.VISIBLE);
		if(toolsAtLeft) {
			Message msg = Message.obtain();
			msg.what = 0;
			handler.sendMessageDelayed(msg,10);
		}
		return false;
	}
	void refreshWindows(){
		if(!paused)	{
			for(int i=0;i<camWindows.length;i++) {
			}
		}
	}
	@Override
	public boolean onAddClick(LayCamShow sel) {
		selectWindow(sel);
		// A window with a camera starts its live view; an empty one opens the picker, whose choice
		// arrives in onCameraSelected.
		if(selectedWindow.camera!=null) {
			selectedWindow.startLive(true,false);
		}else {
			showAddDialog();
		}

		return true;
	}

	LayCamShow selectedWindow =null;

	boolean openLiveView(){
		boolean bSuccess;
		if(( selectedWindow!=null)&&(selectedWindow.camera!=null)) {
			// paused is set before the child screen starts so deliverFrame and
			// requestCamListRefresh back off; onActivityResult for request 0 clears it.
			pendingCam =selectedWindow.camera;
			paused=true;
			System.gc();
			selectedWindow.startLive(false,false);
			BeanCam cam;
			if(selectedWindow!=null&&selectedWindow.camera!=null) {
				cam=selectedWindow.camera.getCamBean();
			}else{
				cam=new BeanCam();
			}
			Intent intent = new Intent( this,CamLiveActivity.class);
			intent.putExtra("cam", cam);
			intent.putExtra("call_win", "win4");
			startActivityForResult(intent,0);
			paused=true;
			bSuccess=true;
		}else{
			bSuccess=false;
		}
		return bSuccess;
	}
	@Override
	public boolean onDoubleTap(LayCamShow sel) {
		if(sel!=selectedWindow){
		}
		return false;
	}
	@Override
	public boolean onSingleTap(LayCamShow sel) {
		selectWindow(sel);
		return true;
	}

	@Override
	public void onCameraSelected(int camId, String uid) {
		CamDevice cam = CamManager.getInstance().findCamById(camId);
		if( cam != null && selectedWindow!=null) {
			// A camera may appear in only one window, and the check covers all four, including the
			// selected one.
			if(isCamShowing(cam.getUid())) {
				showToast(getString(R.string.stralm_camera_started));
			}else {
				synchronized (this) {
					selectedWindow.setCamera(cam.getUid());
					// The choice is saved to the window's slot, so refreshCams restores it when
					// the screen is created again.
					CamManager.getInstance().saveSysCfg(cam.getUid(), selectedWindow.renderIndex);
					P2PCommSev.getInstance().setChannelIds(camWindows[0].getCameraHandle(), camWindows[1].getCameraHandle(), camWindows[2].getCameraHandle(), camWindows[3].getCameraHandle());
				}
			}
		}
	}

	boolean isCamShowing(String uid){
		boolean bShowing=false;
		for(int i=0;i<camWindows.length;i++){
			if( camWindows[i].camera!=null && camWindows[i].camera.getUid().equals(uid)){
				bShowing=true;
				break;
			}
		}
		return bShowing;
	}
	@Override
	public void onSelectionCancelled() {
	}
	@Override
	public void onAuthorized() {
	}
	@Override
	public void onDenied() {
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 is the live view started by openLiveView, and returning from it resumes frame
		// delivery.
		if(requestCode==0) {
			paused = false;
		}
	}
	void showToast(String msg){
		Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onVoiceChanged(LayCamShow sel,boolean bOn) {
		 return true;
	}

	void refreshCamDialog(){
		if( camDialog !=null) {
			 camDialog.refreshAdapter();
		}
	}

	void selectWindow(LayCamShow win){
		// Tapping the selected window again stops its live view and hides the tools but keeps the
		// window selected.
		if(selectedWindow==win) {
			selectedWindow.stopLive();
			selectedWindow.updateControls();

			toolsLayout.setVisibility(View.GONE);
		}else {
			if(selectedWindow!=null) {
				selectedWindow.setBgSelected( false);
			}
			// Runs before selectedWindow changes, so it restores the info button of the window
			// being left.
			showInfoButton();
			toolsLayout.setVisibility(View.GONE);
			selectedWindow=win;
			selectedWindow.setBgSelected(true);
		}
	}
	void showAddDialog() {
		// This activity is passed as the picker's callback, which is how a choice reaches
		// onCameraSelected.
		camDialog.showCameraSelector(	getResources().getString(R.string.str_Cam),"",
				this, this,false);
	}
	void openConfig(){
		if (selectedWindow!=null&&selectedWindow.camera!=null) {
			Intent intent = new Intent(this, CamConfigFunActivity.class);
			intent.putExtra("cam", selectedWindow.camera.getCamBean());
			startActivity(intent);
		}
	}
	public void openSetup(){
		if(selectedWindow.camera.getFuncLevel() >= 2
				&&!selectedWindow.camera.miscCfgReady)
		{
		}
		openConfig();
	}
	public void confirmDelete()
	{
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.DialogStyle);
		builder.setMessage(getString(R.string.strask_removeCam));
		builder.setTitle(getString(R.string.app_name));

		builder.setPositiveButton(getString(R.string.str_OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the OK button deletes; Cancel just dismisses the dialog.
						deleteCam();
					}
				});
		builder.setNegativeButton(getString(R.string.str_Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}
	Thread workerThread=null;

	// Offers the frame to each window in turn until one of them renders it.
	public boolean deliverFrame(long handle, int frameType, int frameNo, int width,
					   int height, int decodeMode, byte[] frame, int size, byte[] sps, byte[] pps) {
		// While paused, frames are refused with false unless nvcP2PComm reports the hardware H.264
		// decoder.
		if(!paused||nvcP2PComm.isH264HWdecoder()){
			for(int i=0;i<camWindows.length;i++) {
				if(camWindows[i].onFrameData( handle, frameType, frameNo, width, height,decodeMode,frame,size,sps, pps)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns false without posting while paused; otherwise message 3 refreshes the picker list on
	 * the UI thread.
	 */
	public boolean requestCamListRefresh() {
		if(paused) return false;
		Message msg = Message.obtain();
		msg.what=3;
		handler.sendMessage(msg);
		return true;
	}

	/**
	 * Created while the activity is constructed on the main thread, so all four messages run
	 * there.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 0://Position Tools
					positionTools();
					break;
				case 1://Show play window
					refreshWindows();
					break;
				case 2://Refresh Cam Lists
					refreshCams();
					break;
				case 3://Refresh Dialog Cam lists
					refreshCamDialog();
					break;
			}
		}
	};


}
