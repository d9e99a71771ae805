/*
 * Second setup step: picks the target Wi-Fi network and password and pushes them to the camera
 * through nvcP2PComm.StartWIFIConfig. A Timer posts message 1 to uiHandler every second, and
 * checkSetupProgress treats each tick as one second of a 180-tick countdown held in setupTimeOut.
 * Status 3 from GetWIFIConfigStatus, or foundCam while waitWifiConnect is false, ends
 * configuration and starts a 40-tick wait held in setupSucessWaitTimeOut, after which Save is
 * enabled. Saving adds the camera to CamManager, or opens camera search when no UID is known.
 * onStop resets any configuration still running.
 */
package com.zenvonia.BVCAM;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WIFISetupNextActivity extends Activity implements
		View.OnClickListener {
	private Button setupButton = null;
	private Button saveButton = null;
	private ImageButton refreshButton = null;

	private Spinner cbNetName = null;
	private EditText pwdEdit = null;
	private ProgressBar progressBar = null;
	private TextView progressLabel = null;
	
	private TextView stepThreeLabel=null;	
	private int cfgType=1;
	/**
	 * Same order as the spinner adapter, so a spinner position indexes straight into this array.
	 */
	private String[] nets;//SSIDs
	private ArrayAdapter arrayAdapter=null;
	private boolean configState=false;
	/**
	 * Remaining countdown ticks while configuration runs. -1 means idle. checkSetupProgress only
	 * acts while the value is above 0.
	 */
	private int setupTimeOut=-1;
	/**
	 * Ticks left before the success text and Save button appear; 0 means no wait is pending.
	 */
	private int setupSucessWaitTimeOut=0;
	private Timer synTimmer;
	private boolean camSetupFinished=false;
	private TextView netAndPassLabel;
    SetupHelper setupHelper;
    private boolean foundCam=false;
    private String camID="";
    private String uid="";
    static WIFISetupNextActivity instance = null;
    
    
	/**
	 * Needs setupHelper to exist already, because refreshSsidList calls it. Also needs cfgType
	 * read from the intent first, for the label choice.
	 */
	void initViews() {
		setupButton = (Button) findViewById(R.id.btnSetupCamWIFI);
		saveButton = (Button) findViewById(R.id.btnSave);
		cbNetName = (Spinner) findViewById(R.id.edSSID);
		refreshButton=(ImageButton)findViewById(R.id.btnRefresh);
		pwdEdit = (EditText) findViewById(R.id.edPwd);
		progressBar = (ProgressBar) findViewById(R.id.prgBar);
		progressLabel = (TextView) findViewById(R.id.lbShowProg);
		netAndPassLabel=(TextView)findViewById(R.id.tvNetAndPass);
		

		setupButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		saveButton.setVisibility(View.GONE); 
		progressBar.setMax(180);
		progressBar.setVisibility(View.GONE);
		progressBar.setProgress(0);
		progressLabel.setVisibility(View.GONE);
		
		stepThreeLabel = (TextView) findViewById(R.id.m_lbCfgStp3);
		
		if(cfgType==0){
			netAndPassLabel.setText(R.string.str_SetPWDaNet);
		}
		setupButton.setText(getResources().getString(R.string.str_StartsetupWIFI));
		camSetupFinished = false;
		setupSucessWaitTimeOut=0;
		
		String SSID=getCurrentSsid();
		refreshSsidList(SSID);
		
		cbNetName.setAdapter(arrayAdapter);
		arrayAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Builds nets from the last scan results with quotes stripped. If SSID is non-empty and no
	 * scanned name ends with it, SSID is appended as an extra last entry so it can still be
	 * selected. The new adapter is bound to the spinner so it always shows the current nets.
	 */
	void refreshSsidList(String SSID){
		// Stays true when SSID is empty, so no extra entry is added. For example, with 4 scan
		// results and no name ending in SSID, nets gets 5 entries and SSID is the last.
		boolean hasCamSSID=true;
		// get wifi list
		WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);	        	        
		List<ScanResult> keys = wifi.getScanResults();
		if(SSID.length()>0){
			hasCamSSID=false;
	        for (int i = 0; i < keys.size(); i++) {
	        	String sCompName;
	        	sCompName=keys.get(i).SSID;
	        	int sCompLen=sCompName.length();
	        	if(sCompLen > 2 && sCompName.charAt(0) == '\"' && sCompName.charAt(sCompLen-1) == '\"'){
	    			sCompName = sCompName.substring(1, sCompLen - 1);
	    		}
	        	if (sCompName.endsWith(SSID)) {
	            	hasCamSSID = true;
	                break;
	            }            	
	        }
		}

		if(hasCamSSID){
			nets=new String[keys.size()];		
		}
		else{
			nets=new String[keys.size()+1];
		}
		for(int i=0;i<keys.size();i++){
			String ssidText=keys.get(i).SSID;
			int ssidLen = ssidText.length();
    		if(ssidLen > 2 && ssidText.charAt(0) == '\"' && ssidText.charAt(ssidLen-1) == '\"'){
    			ssidText = ssidText.substring(1, ssidLen - 1);
    		}
			nets[i]=ssidText;
		}		
		if(hasCamSSID==false){
			nets[keys.size()]=SSID;
		}
		
		arrayAdapter=new ArrayAdapter(this,android.R.layout.simple_spinner_item,nets);		
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cbNetName.setAdapter(arrayAdapter);
		arrayAdapter.notifyDataSetChanged();
		
		setupHelper.updateScanResults(SSID,keys);
	
		// Requests a fresh scan so that the next refresh sees newer results; this call uses the
		// results already cached.
		wifi.startScan();
	}

	/**
	 * Cancels the periodic timer so no more tick messages are queued, then posts message 2 after
	 * 100 ms.
	 */
	void restartStatusCheck(){
		if(synTimmer!=null)
			synTimmer.cancel();
		Message m=Message.obtain();
		m.what=2;
		uiHandler.sendMessageDelayed(m, 100);
	}
	
	/**
	 * Case-insensitive; the first match wins. When nothing matches, the current spinner selection
	 * is left unchanged.
	 */
	void selectSsid(String SSID){
		for(int i=0;i<nets.length;i++){
			if(SSID.equalsIgnoreCase(nets[i])){
				cbNetName.setSelection(i);
				break;
			}
		}
		
	}
	/**
	 * configState keeps StopWIFIConfig to one call for each StartWIFIConfig.
	 */
	void stopWifiConfig(){
		if(configState){
			nvcP2PComm.StopWIFIConfig();
			configState=false;
		}		
	}
	
	public void rememberUid(String uid) {		
		// Records the UID only outside cfgType 0, and only if CamManager does not already hold it
		// for id 0.
		if (cfgType!=0 && !CamManager.getInstance().hasCam(uid, 0))
		{			
			camID=uid;
		}		
	}
	
	void resetSetup(){
		stopWifiConfig();
		setupHelper.stop();
		progressLabel.setText("");
		camSetupFinished=false;
		setupButton.setText(R.string.str_StartsetupWIFI);
		setupButton.setEnabled(true);
		// Setting -1 switches off the countdown branch in checkSetupProgress.
		setupTimeOut=-1;				
	}
	
	void addCamera(String uid){
		BeanCam cam=new BeanCam();
		cam.setCamType(0);
    	cam.setUID(uid);
    	cam.setName("Cam");
    	// A duplicate only shows a toast. Otherwise, setupTimeOut 0 keeps the countdown branch
    	// off, and the camera list is refreshed if that screen exists.
    	if(CamManager.getInstance().hasCam(uid, cam.getID())){
    		Toast.makeText(this, R.string.stralm_uid_exists, Toast.LENGTH_SHORT).show();
    	}
    	else{
    		setupTimeOut = 0;
			setupSucessWaitTimeOut=0;
			CamManager.getInstance().addCam(cam);
			CamListActivity camList = CamListActivity.getInstance();
			if (camList != null) {
				camList.refresh();
			}
    	}
	}


	/**
	 * Unlike the first step, this does not check connectivity first; it returns whatever the
	 * connection info reports, with the surrounding quotes removed.
	 */
	public String getCurrentSsid() {
        String ssid = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
        int ssidLen = ssid.length();
		if(ssidLen > 2 && ssid.charAt(0) == '\"' && ssid.charAt(ssidLen-1) == '\"'){
			ssid = ssid.substring(1, ssidLen - 1);
		}
        return ssid;
    }	
	
	boolean isWifiConnected(){
    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);  
    	NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);      
    	return wifiInfo.isConnected();  
    }
	
	void startSetup(){
		String cputssid = getCurrentSsid();
		String pwd = pwdEdit.getText().toString().trim();
		setupSucessWaitTimeOut=0;
		foundCam=false;

		// The progress widgets become visible before validation, so they stay shown after any
		// early return below.
		progressLabel.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		int selSSID = cbNetName.getSelectedItemPosition();
		String firstWifiName = "";
		
		if(selSSID>=0 && selSSID<nets.length){
			firstWifiName = nets[selSSID];
		}

		// The camera's own access point (the UID) cannot be the target network.
		if(firstWifiName.equalsIgnoreCase(uid))
		{
			Toast.makeText(this, R.string.stralm_invalid_ssid, Toast.LENGTH_SHORT).show();
			return;
		}

		// If the camera's access point appears in the scan list, the phone must currently be
		// joined to it before configuring.
		if (uid.length()>0 && cfgType!=0 ) {
			for(int i=0;i<nets.length; ++i) {
				if (nets[i].equalsIgnoreCase(uid)) {
					if (!cputssid.equalsIgnoreCase(uid)) {
						Toast.makeText(this,  String.format(getString(R.string.stralm_please_cnntap), uid), Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
		}

		if(firstWifiName.length()<1) {
			Toast.makeText(this, R.string.stralm_InputSSID, Toast.LENGTH_SHORT).show();
			return;
		}
		// The password may be empty or at least 8 characters. For example, "abc" is refused and ""
		// is accepted.
		if((pwd.length()>0)&&(pwd.length()<8)){			
			Toast.makeText(this, R.string.stralm_WIFIPwdLenError, Toast.LENGTH_SHORT).show();
			return;
		}
		
		setupButton.setEnabled(false);
		setupButton.setTextColor(Color.GRAY);
		saveButton.setText(R.string.str_save);
		saveButton.setTextColor(Color.GRAY);
		saveButton.setEnabled(false);
    	saveButton.setVisibility(View.VISIBLE);
    	
		// configState is set just after starting, so stopWifiConfig knows there is something to
		// stop. setupTimeOut=180 then arms the countdown, matching the progress bar maximum of
		// 180.
		nvcP2PComm.StartWIFIConfig(firstWifiName, pwd, uid, 0, 0, 1);
		configState=true;
		setupHelper.start();
		setupHelper.setConfig(pwd, uid);
    	progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);	
		setupTimeOut=180;
		String info=String.format(getResources().getString(R.string.stralm_WIFICfgStart),setupTimeOut);
		progressLabel.setText(info);
	}
	
	void openCamSearch(){
		Intent intent = new Intent(this, CamSehActivity.class);
		startActivity(intent);
	}
	
	void saveCamera(){
		// A UID longer than 5 characters overrides any camID from rememberUid. With neither one,
		// camera search opens instead.
		if (uid.length() > 5) {
			camID = uid;
		}
		if (camID.length() > 0) {
			addCamera(camID);
			restartStatusCheck();
		} else {
			openCamSearch();
			restartStatusCheck();
		}
	}

	@Override
	public void onClick(View view) {
		if(view==setupButton){
			// Once setup has finished, the same button opens camera search instead of starting
			// again.
			if(camSetupFinished){
				openCamSearch();
				restartStatusCheck();
			}
			else{
				startSetup();
			}
		} else if (view == saveButton) {
			saveCamera();
		}
		else if(view==refreshButton){
			if(!isWifiConnected())
				return;
			
			String SSID=getCurrentSsid();
			refreshSsidList(SSID);
			selectSsid(SSID);
		} 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_wifisetup_next);
		setupHelper=new SetupHelper();
		
		Intent intent = getIntent(); 
		// Defaults to 1 when the extra is missing; waitWifiConnect and the UID below are read
		// before initViews.
		Integer cfgTypeNew=intent.getIntExtra("cfg_type",1); 
		if(cfgTypeNew!=null){
			cfgType=cfgTypeNew;
		}
		
		waitWifiConnect=(cfgType==0);
		uid=getIntent().getStringExtra("UID");
		if (uid==null)
			uid="";
		initViews();

		// A daemon timer; the first tick comes after 1 s and then every 1 s.
		synTimmer=new Timer(true);
		synTimmer.schedule(syTimer, 1000, 1000);	
		
		instance=this;
	}
	
    Handler uiHandler = new SetupMessageHandler(this);
	
	/**
	 * Runs once per tick. The success wait counts down separately from the configuration
	 * countdown.
	 */
	public void checkSetupProgress(){
		
		setupHelper.onTick();
		
		if(setupSucessWaitTimeOut>0){
			setupSucessWaitTimeOut--;
			if(setupSucessWaitTimeOut==0){
				progressLabel.setText(getResources().getString(R.string.str_WIFI_SetupOK));
				saveButton.setTextColor(getResources().getColor(R.color.clr_Blue));
				saveButton.setEnabled(true);
			}
		}		
		
		if(setupTimeOut>0){
			int rs=nvcP2PComm.GetWIFIConfigStatus();
			Log.d("nvcP2PComm", "WifCfg Status:"+rs+", WaitWifiCnnt:"+waitWifiConnect+", Found :"+foundCam);
			// On success, setupTimeOut becomes -1 so this branch stops, and the 40-tick wait
			// begins.
			if(rs==3 ||(!waitWifiConnect && foundCam)){
				stopWifiConfig();
				
				setupHelper.stop();
				String info=getResources().getString(R.string.str_wificfged_waitcnnt); 
				progressLabel.setText(info);
								
				waitWifiConnect=false;
				camSetupFinished=true;
				setupSucessWaitTimeOut=40;
				setupTimeOut=-1;
			}
			else{
				setupTimeOut--;
				// Progress is elapsed ticks. For example, 30 ticks in, setupTimeOut is 150 and the
				// bar shows 30 of 180.
				progressBar.setProgress(180 - setupTimeOut);
				// A device status search is started on every fifth remaining tick: 175, 170 and so
				// on down to 0.
				if (setupTimeOut % 5 == 0) {
					nvcP2PComm.StartSehP2PDeviceStatus();
				}
				if(setupTimeOut==0){
					setupHelper.stop();
					stopWifiConfig();
					
					setupButton.setEnabled(true);	
					
					String info=getResources().getString(R.string.str_WIFI_SetupError); 
					progressLabel.setText(info);
					
				}
				else{
					String info=String.format(getResources().getString(R.string.stralm_WIFICfgStart),setupTimeOut);
					progressLabel.setText(info);
				}
			}
		}
		
	}
	
	/**
	 * Runs on the timer's thread and only posts message 1 to uiHandler, so the views are changed
	 * through the handler.
	 */
	TimerTask syTimer=new TimerTask() {
		
		@Override
		public void run() {
			uiHandler.sendEmptyMessage(1);
		}
	};
	/**
	 * True only when cfgType is 0. It then blocks the foundCam shortcut, so only status 3 counts
	 * as success.
	 */
	private boolean waitWifiConnect=false;
	@Override
	protected void onDestroy() {
		if(synTimmer!=null)
			synTimmer.cancel();
		// Drops queued tick messages so none are handled after the activity is destroyed.
		uiHandler.removeCallbacksAndMessages(null);
		instance=null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without Wi-Fi, setup is blocked and the button text asks the user to connect. Otherwise,
		// the list is rebuilt with the current network preselected.
		if (!isWifiConnected()) {
			setupButton.setEnabled(false);
			setupButton.setText(R.string.stralm_PhoneConnectWIFI);
		}
		else {
			String SSID=getCurrentSsid();
			setupButton.setEnabled(true);
			setupButton.setText(R.string.str_StartsetupWIFI);
			progressLabel.setText(""); 
			refreshSsidList(SSID);
			selectSsid(SSID); 
			
			nvcP2PComm.StartSehP2PDeviceStatus();
		} 
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen stops any running configuration and puts the button back to its start
		// state.
		resetSetup();
	}
}
