/*
 * Shows devices found by a P2P status search in a list and turns a tap on a not-yet-added entry
 * into a result for the calling screen. Entries arrive through addCamItem and are moved through
 * the handler into the adapter on the UI thread. While resumed, a daemon timer posts a poll
 * message every 5 seconds, and each poll drops expired entries and restarts the search. Whether a
 * tap registers the device here or only returns its UID depends on the "start_from" extra read at
 * creation.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;

import java.util.Timer;
import java.util.TimerTask;

public class CamSehActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public Toast toast;
	public CameraListAdapter adapter;

	private Timer pollTimer;

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null while no screen exists
	 * and callers must check before calling addCamItem.
	 */
	private static CamSehActivity instance=null;

	public static CamSehActivity getInstance(){return instance;}

	private ListView camList;
	private ImageButton reconnectButton;

	private final int addRequestCode=1;
	private int startMode=0;  //1=Setup   0:register cams list

	CamManager camManager = null;

	private int newCamType;
	private String newUid;

	BeanCam newCam;

	private RelativeLayout titleLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_cam_seh);

		adapter = new CameraListAdapter(this);

		String sfrOM=(String)getIntent().getSerializableExtra("start_from");
		// Only the presence of the extra matters, not its value: any non-null "start_from" selects
		// mode 1, which returns the UID without saving it.
		if(sfrOM!=null) startMode=1; else startMode=0;

		initViews();

		instance=this;

		pollTimer = new Timer(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	void initViews(){

		titleLayout=(RelativeLayout)findViewById(R.id.layTitle);
		if(AppCustomize.appType==AppCustomize.CamType.ESNAPP_P2PLIVECAM){
			titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
		}

		reconnectButton = (ImageButton)findViewById(R.id.btnReSeh);
		reconnectButton.setOnClickListener(this);

		camList = (ListView)findViewById(R.id.lstFun);
		camList.setAdapter(adapter);
		camList.setOnItemClickListener(this);
	}
	/**
	 * May be called from a worker thread, because the adapter is changed only on the handler's
	 * thread, where message 1 adds or updates the entry.
	 */
	public void addCamItem(CameraEntry item){
		Message msg = Message.obtain();
		msg.what=1;
		msg.obj=item;
		handler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		if( v == reconnectButton){
			refreshDeviceStatus();
		}
	}
	/**
	 * Runs for the reconnect button, for each poll message 2, and on resume; the list is pruned
	 * and redrawn before the new status search starts.
	 */
	void refreshDeviceStatus(){
		adapter.removeExpired();
		adapter.notifyDataSetChanged();
		nvcP2PComm.StartSehP2PDeviceStatus();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		CameraEntry camSel = (CameraEntry)adapter.getItem(position);
		// Entries whose device already exists are ignored, so a tap acts only on new devices.
		if(camSel!=null && !camSel.isExists()) {
			// A device reporting this exact UID text gets a message instead of being added.
			if(camSel.getUid().equals("Missing_UID.Contact_seller.")){
				showToast(getString(R.string.str_MissingUid));
			}else if(startMode==0) {
				newCam=new BeanCam();
				newUid = camSel.getUid();
				newCam.setUID(newUid);
				newCam.setNeedUpdateCamName(false);
				if(registerNewCam()) {
					Intent intent = new Intent();
					intent.putExtra("new_uid", newUid);
					setResult(RESULT_OK, intent);
					finish();
				}
			}else{
				Intent intent = new Intent( this,CamDetailActivity.class);
				intent.putExtra("bar_code", camSel.getUid());

				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	private boolean registerNewCam() {
		boolean bRE=false;
		// Returns false without saving when the UID is rejected; otherwise the bean, typed by
		// detectCamType, is saved through CamManager.
		bRE=checkUidAvailable();
		if(bRE){
			if(camManager==null) camManager=CamManager.getInstance();
			// Name updates are skipped on save and the row is instead flagged to take the name
			// the device reports.
			camManager.setSkipNameUpdate(true);
			camManager.saveCam(newCam);

			// The device is looked up by UID after saving; if the lookup returns null, the
			// name-sync flag is simply not set.
			CamDevice cam=camManager.findCamByUid(newCam.getUID());
			if(cam!=null) cam.getCamBean().setNeedSyncCamName(true);
		}
		return  bRE;
	}
	private boolean checkUidAvailable()
	{
		boolean bRE=false;
		// A duplicate is a stored device with this UID under another ID; it gets a short toast and
		// the caller keeps the screen open.
		if(CamManager.getInstance().hasDuplicateCam(newUid,newCam.getID()))
		{
			Toast.makeText(this, R.string.stralm_uid_exists, Toast.LENGTH_SHORT ).show();
		}else{
			detectCamType();
			newCam.setCamType(newCamType);
			bRE=true;
		}
		return bRE;
	}
	/**
	 * UID prefix "PL2" marks a switch (4), "LD2" a light (5); anything else is a camera (0).
	 */
	void detectCamType()
	{
		newCamType=0;
		// UIDs of 10 characters or fewer stay type 0 even with a known prefix; a 12-character UID
		// starting "LD2" gives 5.
		if(newUid.length()>10)
		{
			if(newUid.charAt(0)=='P'&&newUid.charAt(1)=='L'&&newUid.charAt(2)=='2')
			{
				newCamType=4;
			}
			else if(newUid.charAt(0)=='L'&&newUid.charAt(1)=='D'&&newUid.charAt(2)=='2')
			{
				newCamType=5;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for request code 1 closes this screen too, whatever its result code.
		if(requestCode==addRequestCode) {
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		instance=null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause cancels and discards the timer, and a cancelled Timer cannot schedule again, so
		// a new daemon timer is made here; the first resume reuses the one from onCreate.
		if(pollTimer==null)	pollTimer = new Timer(true);
		try {
			// A TimerTask can be scheduled only once, so each resume schedules a fresh one that
			// runs pollTask.
			pollTimer.schedule(new TimerTask() { public void run() { pollTask.run(); } }, 5000, 5000);
		}catch (Exception e){};
		// An immediate refresh runs on resume, and the timer's first poll follows 5 seconds later.
		refreshDeviceStatus();

	}
	@Override
	protected void onPause() {
		super.onPause();
		if(pollTimer!=null)
		{
			pollTimer.cancel();
			pollTimer=null;
		}
	}
	TimerTask pollTask=new TimerTask() {
		@Override
		public void run() {
			Message msg = Message.obtain();
			msg.what=2;
			handler.sendMessage(msg);
		}
	};


	/**
	 * Created while the activity is constructed on the main thread, so both messages run there: 1
	 * adds a found entry and 2 is the poll.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 1://Add Device Item
					CameraEntry item =(CameraEntry) msg.obj;
					msg.obj=null;
					if(item!=null) {
						adapter.addOrUpdate(item);
						adapter.notifyDataSetChanged();
					}
					break;

				case 2://Poll time
					refreshDeviceStatus();
					break;
			}
		}
	};

	public void showToast(String msg){
		// One Toast is kept and its text replaced, so quick successive messages update the visible
		// toast instead of queuing behind it.
		if (toast == null) {
			toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		}else{
			toast.setText(msg);
		}
		toast.show();
	}

}
