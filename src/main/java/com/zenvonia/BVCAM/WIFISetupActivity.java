/*
 * Guides the user to connect the phone to the camera's own Wi-Fi access point or to enter its UID,
 * then hands that UID to the next setup step. openWifiSettings sets waitingForWifi and opens
 * system settings. When the user comes back, onResume runs updateScreen, which checks the phone's
 * current SSID. If that SSID passes isValidUid, it becomes the UID and WIFISetupNextActivity is
 * embedded in switchLayout. The UID can also be typed or scanned, and the next button embeds the
 * same screen. The static instance points at the live activity between onCreate and onDestroy.
 */
package com.zenvonia.BVCAM;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class WIFISetupActivity extends ActivityGroup implements
		View.OnClickListener {
	private EditText uidInput = null;
	private Button scanUidButton = null;
	private Button actionButton = null;
	private Button nextButton = null;
	private ImageButton imageButton = null;
	private Spinner actv = null;
	private EditText pwdInput = null;
	private TextView stepOneLabel=null;
	private TextView stepTwoLabel=null;
	private ImageView phoneWifiImage=null;
	private TextView stepTwoNextLabel=null;
	private TextView hintLabel = null;
	private TextView statusLabel = null;
	private int cfgType=0;
		
	private TextView titleLabel;
    private LinearLayout switchLayout;
    private String scannedCode;
    private ArrayAdapter arrayAdapter=null;
    private LinearLayout  connectApLayout,scanUidLayout;
    private Button connectApButton = null;
    SetupHelper setupHelper;
    
    /**
     * Set only by openWifiSettings, so updateScreen auto-advances only after the user has been
     * sent to Wi-Fi settings.
     */
    private boolean waitingForWifi=false;
    private int selectedIndex=-1;
    private int pageState=0;
    private boolean wifiChecking=false;
    private String ssidText="";
    private String passwordText="";
    static WIFISetupActivity instance = null;

    
    /**
     * Must run after setContentView, because every view is looked up here. updateScreen uses
     * connectApLayout and uidInput, so it must run after those lookups.
     */
    void initViews(){    
    	    	
    	uidInput = (EditText) findViewById(R.id.edUID);
    	scanUidButton = (Button) findViewById(R.id.btnScanUID);
    	nextButton = (Button) findViewById(R.id.btnNext);
    	   	 
    	switchLayout=(LinearLayout)findViewById(R.id.ll_switch);
    	connectApLayout=(LinearLayout)findViewById(R.id.m_layCnntAP);
    	scanUidLayout=(LinearLayout)findViewById(R.id.m_layScanUID);
    	connectApButton=(Button)findViewById(R.id.btnCnntAP);
    	titleLabel=(TextView)findViewById(R.id.lbTitle);
    	
    	scanUidButton.setOnClickListener(this);
    	nextButton.setOnClickListener(this);
    	connectApButton.setOnClickListener(this);
    	
        stepOneLabel=(TextView)findViewById(R.id.m_lbCfgStp1);
        stepTwoLabel=(TextView)findViewById(R.id.m_lbCfgStp2);
        phoneWifiImage=(ImageView)findViewById(R.id.img_PhnWifi);
        stepTwoNextLabel=(TextView)findViewById(R.id.m_lbCfgStp2Next);
       	
    	updateScreen();   	
    	wifiChecking=false;
    	pageState=0;
    }
    
    /**
     * Accepts two shapes. Text longer than 25 characters must split on "-" into at least three
     * parts: the first longer than 3 characters, the second exactly 12 and the third exactly 6.
     * For example, a 6-12-6 value is 26 characters long and passes. Text of exactly 15 characters
     * must split on "_" into at least three parts whose first part is "ZGCS". Any other length is
     * rejected.
     */
    boolean isValidUid(String text){
    	boolean rs = true;
    	if (text.length() > 25) {
			String[] subTexts = text.split("-");
			if (subTexts == null || subTexts.length < 3)
				rs = false;
			else {
				if (subTexts[0].length() <= 3)
					rs = false;
				if (subTexts[1].length() != 12)
					rs = false;
				if (subTexts[2].length() != 6)
					rs = false;
			}
		}
		else if (text.length()==15)
		{
    		String[] subTxt = text.split("_");  
			if (subTxt == null || subTxt.length < 3)
				rs = false;
			else {
				if (subTxt[0].length() <= 3 || subTxt[0].equals("ZGCS")==false)
					rs = false;
			}
		}
		else
			rs = false;
    	return rs;
    }
    
    boolean isWifiConnected(){
    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);  
    	NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);      
    	return wifiInfo.isConnected();  
    }
    
    /**
     * Returns an empty string when Wi-Fi is not connected, so isValidUid rejects it by length.
     */
    public String getCurrentSsid() {
        String ssid = "";
        
        if (!isWifiConnected())
        	return ssid;
    	    	
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        ssid = wifiManager.getConnectionInfo().getSSID();
        int ssidLen = ssid.length();
        // Strips the surrounding double quotes the platform puts on SSIDs. The length above 2
        // keeps a bare pair of quotes as it is.
        if(ssidLen > 2 && ssid.charAt(0) == '\"' && ssid.charAt(ssidLen-1) == '\"'){
            ssid = ssid.substring(1, ssidLen - 1);
        }
        return ssid;
    }
    
    /**
     * Called from initViews and from every onResume. On first creation waitingForWifi is still
     * false, so only the else branch runs and the connect-AP panel is shown.
     */
    void updateScreen(){
    	String SSID=getCurrentSsid();    	
    	if (waitingForWifi && isValidUid(SSID)) {
    		uidInput.setText(SSID);
    		openSubActivity(WIFISetupNextActivity.class,nextButton);
    	}
		else
		{
			connectApLayout.setVisibility(View.VISIBLE);
	     	scanUidLayout.setVisibility(View.GONE);
	     	
		}
    }
    
    void openWifiSettings(){  
    	Intent intent;  	    	
    	// From API level 11, the public Wi-Fi settings action is used. Older releases open the
    	// settings component directly.
    	if(Build.VERSION.SDK_INT > 10) {
    		intent = new Intent(Settings.ACTION_WIFI_SETTINGS);  
    	}
    	else{  
    		intent = new Intent();  
    		ComponentName comp = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");  
    		intent.setComponent(comp);  
    		intent.setAction("android.intent.action.VIEW");  
    	}  
    	waitingForWifi=true;
    	startActivity(intent);    
    }
    
    /**
     * Starts cls inside this ActivityGroup, keyed by its simple class name, and swaps its window's
     * decor view in as the only child of switchLayout. The UID is trimmed and passed with cfgType
     * under the "UID" and "cfg_type" extras that WIFISetupNextActivity reads.
     */
    private void openSubActivity(Class cls, Button selectBtn) {
    	Intent intent = new Intent(this, cls);
    	intent.putExtra("UID", uidInput.getText().toString().trim());
    	intent.putExtra("cfg_type", cfgType);
    	Window subActivity = (Window)getLocalActivityManager().startActivity(cls.getSimpleName(),intent);
    	switchLayout.removeAllViews(); 
    	switchLayout.setVisibility(View.VISIBLE);
    	switchLayout.addView(subActivity.getDecorView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Request code 1 matches the CaptureActivity launch in onClick; the scanned text arrives
    	// under "bar_code".
    	if(requestCode==1 && resultCode==Activity.RESULT_OK){
    		scannedCode=(String)data.getSerializableExtra("bar_code");
    		if(scannedCode!=null){
    			uidInput.setText(scannedCode.trim());
    		}
    	}
    }

	@Override
	public void onClick(View view) {
		if (view == nextButton) {
			// A UID shorter than 8 characters after trimming is refused before the next screen is
			// opened.
			if(uidInput.getText().toString().trim().length()<8){
				Toast.makeText(this, R.string.stralm_InputCamUID, Toast.LENGTH_SHORT).show();
				return;
			}
			openSubActivity(WIFISetupNextActivity.class,nextButton);
		}
		else if (view == scanUidButton) {
			Intent intent = new Intent(this,CaptureActivity.class); 
			startActivityForResult(intent,1);
		}
		else if(view==connectApButton){
			openWifiSettings();
		}
	}
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_wifisetup);
		setupHelper=new SetupHelper();
		
		// Set before initViews so that any sub-activity opened from there receives cfg_type 1.
		cfgType=1;
		initViews();
		
		waitingForWifi=false;
		instance=this;
	}
	
	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		updateScreen();		
	}

}
