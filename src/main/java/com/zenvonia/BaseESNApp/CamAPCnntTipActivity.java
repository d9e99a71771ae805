/*
 * Walks the user through putting a camera onto a home Wi-Fi network, one screen at a time. The
 * steps are: plug the camera in, join the camera's own access point, pick the home network and
 * enter its password, then send that configuration both as a broadcast and directly to the camera
 * over P2P. A single self-repeating one-second handler tick does two jobs: during network
 * selection it polls for the camera's UID, and during connecting it counts down and watches for
 * success. Callbacks from the P2P layer feed found UIDs and access-point scan results back into
 * the flow. On success the camera is saved through CamManager and the activity finishes.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataWifiApItem;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.CustomPopupWindow.CalendarPopupWindow;
import com.zenvonia.p2pComm.tools.CustomSeekbar.CustomSeekBar;
import com.zenvonia.p2pComm.tools.Logger;

import java.util.ArrayList;
import java.util.List;

public class CamAPCnntTipActivity extends Activity implements View.OnClickListener, Refreshable, CalendarPopupWindow.ItemSelectListener {

    /**
     * Holds the live activity from the end of onCreate until onDestroy, and is null otherwise;
     * dismissProgress also checks it to tell whether the activity is still alive.
     */
    static CamAPCnntTipActivity instance = null;

    private RadioButton cancelRadio;

    private CamManager p2pManager ;

    private LinearLayout preWifiLayout;
    private RelativeLayout connectingLayout;
    private RelativeLayout connectedLayout;
    private RelativeLayout cnnt1Title;
    private RelativeLayout cnnt2Title;
    private RelativeLayout cnnt3Title;
    private RelativeLayout wifiConfigInfoLayout;
    private ImageView pluginImage;
    private ImageView cnnt1Indicator;
    private ImageView cnnt2Indicator;
    private ImageView cnnt3Indicator;
    private ImageView connectedImage;

    private TextView tipText;
    private TextView resultText;
    private TextView devOperText;
    private TextView restTimeText;
    private View line2;
    private View line3;

    private Button apConnectButton;
    private Button ssidButton;
    private EditText pwdEdit;
    private Button nextButton;
    private Button onlineCamButton;

    private CustomSeekBar progressBar;

    private CalendarPopupWindow popupWindow;

    /**
     * Set together with apResultReceived by startSsidScan. onApResult only reacts while a scan is
     * pending or no result has yet arrived.
     */
    private boolean feederWaiting=false;
    private boolean apResultReceived =false;
    /**
     * Counts how many more access-point rescans readApWifiList may request before it reports a
     * timeout. Its value is -1 until the first scan.
     */
    private int apScanRetries =-1;
    /**
     * Ticks left before the UID search times out while the phone is on the camera's access point.
     * A value of -1 means no search is running.
     */
    private int apCheckCount =-1;
    /**
     * The camera's UID, taken from the access-point SSID or from the search. An empty value makes
     * finishSetup open the camera search screen instead of saving a camera.
     */
    private String apUid = "";
    /**
     * Index into ssidList chosen in the popup. A value of -1 makes startWifiConfig ask the user to
     * pick a network first.
     */
    private int selectedSsidIndex = -1;
    private String[] ssidList;
    private String selectedSsid;
    private String wifiPassword;
    private boolean waitingWifiConnect;
    private boolean deviceFound;
    private boolean wifiConfigStarted;
    /**
     * Records whether setWifiConfig was accepted by the camera, so later ticks switch from
     * resending the configuration to calling checkWifiConfig.
     */
    private boolean connectSent;
    /**
     * Set only once the configuration succeeds. It gates finishSetup and stops onP2PDeviceResult
     * from changing connect state any further.
     */
    private boolean readyToAddCam;

    /**
     * Holds the step that the next call to updateUiForStep will handle. The first two cases draw
     * their page and then move this one step ahead, so it usually names the step after the one on
     * screen.
     */
    SetupStep step;
    /**
     * Seconds left for the configuration attempt. It starts at 180, is set to -1 once success is
     * seen, and a value of 0 means the attempt failed.
     */
    private int connectCountdown;
    /**
     * Seconds of the waiting-for-online countdown shown after success. It runs from 40, and when
     * it reaches zero the success page is shown.
     */
    private int onlineCountdown;
    private CamDevice p2pDevice;

    public static CamAPCnntTipActivity getInstance(){
        return instance;
    }
  
    /**
     * Draws the plug-in page through initViews. That call leaves step at CAMERA_WIFI, so the first
     * Next press shows the access-point page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_connect_tip);

        step = SetupStep.PLUGIN_DEVICE;
        initViews();
        // Must exist before any UID callback arrives, because addFoundUid and clearUidList
        // synchronize on this list.
        uidList =new ArrayList<>();
        findUidTimer =0;
        p2pManager = CamManager.getInstance();
        instance = this;
    }

    /**
     * Stops collecting UIDs while the activity is not in front. Any search restarts when
     * SELECT_WIFI runs again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        apChecking = false;
    }

    /**
     * Removes the pending tick and stops any running broadcast before the static instance is
     * cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimers();
        stopWifiConfig();
        instance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        cancelRadio = (RadioButton) findViewById(R.id.rdCancel);
        cancelRadio.setOnClickListener(this);
        preWifiLayout = (LinearLayout) findViewById(R.id.layPreWifiSetup);
        connectingLayout = (RelativeLayout) findViewById(R.id.layCnncting);
        connectedLayout = (RelativeLayout) findViewById(R.id.layCnncted);
        cnnt1Title = (RelativeLayout) findViewById(R.id.layCnnt1Title);
        cnnt2Title = (RelativeLayout) findViewById(R.id.layCnnt2Title);
        cnnt3Title = (RelativeLayout) findViewById(R.id.layCnnt3Title);
        cnnt1Indicator = (ImageView) findViewById(R.id.imgCnnt1Indicator);
        cnnt2Indicator = (ImageView) findViewById(R.id.imgCnnt2Indicator);
        cnnt3Indicator = (ImageView) findViewById(R.id.imgCnnt3Indicator);
        connectedImage = (ImageView) findViewById(R.id.imgCnnted);
        wifiConfigInfoLayout = (RelativeLayout) findViewById(R.id.layWifiConfigInfor);
        pluginImage = (ImageView) findViewById(R.id.imgPlugin);

        tipText = (TextView) findViewById(R.id.lbCnntTip1);
        resultText = (TextView) findViewById(R.id.lbCnntResult);
        devOperText = (TextView) findViewById(R.id.lbDevOper);
        line2 = findViewById(R.id.lineCnnt2);
        line3 = findViewById(R.id.lineCnnt3);

        apConnectButton = (Button) findViewById(R.id.btnAPConnect);
        ssidButton = (Button) findViewById(R.id.btnSSID);
        pwdEdit = (EditText) findViewById(R.id.etPwd);
        restTimeText = (TextView) findViewById(R.id.lbRestTime);
        nextButton = (Button) findViewById(R.id.btnNext);
        onlineCamButton = (Button) findViewById(R.id.btnOnlineCam);

        progressBar = (CustomSeekBar) findViewById(R.id.prgBar);
        progressBar.setDraggable(false);

        nextButton.setOnClickListener(this);
        ssidButton.setOnClickListener(this);
        onlineCamButton.setOnClickListener(this);
        apConnectButton.setOnClickListener(this);

        // Runs with step still PLUGIN_DEVICE, so the first page is drawn and step moves on to
        // CAMERA_WIFI.
        updateUiForStep();
    }

    /**
     * Acts on the current step; the Next button drives it through onClick. PLUGIN_DEVICE and
     * CAMERA_WIFI draw their page and advance step. SELECT_WIFI and CONNECTING advance only when
     * their checks pass. CONNECTED shows success and moves to ADD_TO_P2P. FAIL shows the retry
     * page and leaves step as FAIL, so onClick can reset it.
     */
    private void updateUiForStep() {

        switch (step){
            case PLUGIN_DEVICE: {
                preWifiLayout.setVisibility(View.VISIBLE);
                updateLayoutForStep();
                connectingLayout.setVisibility(View.GONE);
                connectedLayout.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText(getString(R.string.str_Liza_WifiCnnt_Next));
                onlineCamButton.setVisibility(View.VISIBLE);
                step = SetupStep.CAMERA_WIFI;
                break;
            }
            case CAMERA_WIFI: {
                preWifiLayout.setVisibility(View.VISIBLE);
                updateLayoutForStep();
                connectingLayout.setVisibility(View.GONE);
                connectedLayout.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                onlineCamButton.setVisibility(View.GONE);
                step = SetupStep.SELECT_WIFI;
                break;
            }
            case SELECT_WIFI: {
                // When the phone's SSID is not itself a camera UID, this returns false and starts
                // a background UID search. That search can still call showConnectStep later from a
                // timer tick.
                if (checkConnectedToAp()) {
                    showConnectStep();
                }
                break;
            }
            case CONNECTING: {

                // Without Wi-Fi only a toast appears and step stays CONNECTING, so pressing Next
                // again simply retries.
                if (!isWifiConnected()) {
                    showToast(getString(R.string.str_Liza_WifiCnnt_NoWifi));
                } else {
                    startWifiConfig();
                }
                break;
            }
            case CONNECTED: {
                preWifiLayout.setVisibility(View.GONE);
                connectingLayout.setVisibility(View.GONE);
                connectedLayout.setVisibility(View.VISIBLE);
                connectedImage.setVisibility(View.VISIBLE);
                resultText.setText(getString(R.string.str_WIFI_SetupOK));
                devOperText.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText(getString(R.string.str_Liza_WifiCnnt_Next));
                onlineCamButton.setVisibility(View.GONE);
                step = SetupStep.ADD_TO_P2P;
                break;
            }
            case FAIL: {
                preWifiLayout.setVisibility(View.GONE);
                connectingLayout.setVisibility(View.GONE);
                connectedLayout.setVisibility(View.VISIBLE);
                connectedImage.setVisibility(View.INVISIBLE);
                resultText.setText(getString(R.string.str_Liza_WifiCnnt_Failure));
                devOperText.setVisibility(View.GONE);
                nextButton.setText(getString(R.string.str_Liza_WifiCnntFail_Retry));
                nextButton.setVisibility(View.VISIBLE);
                onlineCamButton.setVisibility(View.GONE);
                break;
            }
            case ADD_TO_P2P: {
                // readyToAddCam is set only on the success path in onTimerTick, so an ADD_TO_P2P
                // press before that does nothing.
                if (readyToAddCam) {
                    finishSetup();
                }
                break;
            }
        }
    }

   /**
    * Saves the camera found at the access point and then closes. With no UID it opens the camera
    * search screen and closes this one.
    */
   void finishSetup() {
       if(apUid.length()>0) {
           addCamera(apUid);
           finishDelayed();
       } else {
           Intent intent = new Intent(this, CamSehActivity.class);
           startActivity(intent);
           finishDelayed();
       }
   }

   /**
    * Saves a new camera bean under the given UID unless CamManager already reports a duplicate, in
    * which case only the existing connection is dropped. The UID must also pass AppCustomize's
    * check. After saving, the device's P2P session is disconnected and any open camera list is
    * refreshed.
    */
   void addCamera(String uid) {
       BeanCam cam = new BeanCam();
       cam.setCamType(BeanCam.DEVTYPE_CAMERA);
       cam.setUID(uid);
       cam.setName("Cam");
       if(CamManager.getInstance().hasDuplicateCam(uid,cam.getID())){
           disconnectDevice(uid);
       }
       else if(!AppCustomize.getInstance().isValidCameraId(uid)){
           Toast.makeText(this,R.string.stralm_UIDInvalid,Toast.LENGTH_SHORT).show();
       }
       else {
           // Zeroing both countdowns keeps any tick that is still pending from counting down or
           // changing the page after the camera is saved.
           connectCountdown = 0;
           onlineCountdown = 0;
           CamManager.getInstance().saveCam(cam);

           Log.i("CheckStatus", "Wifi Setup  startRebootTimer...UID:"+cam.getUID());
           disconnectDevice(uid);
           
           CamListActivity camListActivity = CamListActivity.getInstance();
           if (camListActivity != null) {
               camListActivity.refreshCamList();
           }
       }
   }

   void disconnectDevice(String uid) {
       CamDevice cam = CamManager.getInstance().findCamByUid(uid);
       if(cam!=null) {
           cam.disconnect();
       }
   }

   /**
    * Stops the tick first so no countdown runs during the 100 ms before MSG_FINISH_SETUP finishes
    * the activity.
    */
   void finishDelayed() {
       stopTimers();
       Message msg = Message.obtain();
       msg.what = MSG_FINISH_SETUP;
       this.handler.sendMessageDelayed(msg, 100);
   }
   
    /**
     * Checks the chosen network and the password, then starts the connect phase. It starts the
     * one-second tick, sets a 180-second countdown, starts the broadcast configuration, and also
     * tries a direct P2P send. Any failed check only shows a toast and leaves the page and step as
     * they were.
     */
    private void startWifiConfig() {
        if(ssidList==null || selectedSsidIndex <0) {
            showToast(getString(R.string.str_Liza_WifiCnnt_SelectWifi));
            return;
        }
        selectedSsid = ssidList[selectedSsidIndex];
        Log.i("Liza", "StartWIFIConfig...ssid:"+selectedSsid);
        wifiPassword = pwdEdit.getText().toString().trim();

        if (selectedSsid.length() < 1) {
            Toast.makeText(this, R.string.stralm_InputSSID, Toast.LENGTH_SHORT).show();
        }
        else if(selectedSsid.equalsIgnoreCase(apUid)) {
            // Picking the camera's own access point as the home network is rejected, with the
            // comparison ignoring case.
            Toast.makeText(this,R.string.stralm_invalid_ssid,Toast.LENGTH_SHORT).show();
        }
        else if ((wifiPassword.length() > 0) && (wifiPassword.length() < 8) && (wifiPassword.length() != 5)) {
                Toast.makeText(this, R.string.stralm_WIFIPwdLenError, Toast.LENGTH_SHORT).show();
        }
        else if(!validateSsidAndPwd(selectedSsid,false) || !validateSsidAndPwd(wifiPassword,true)){

        } else {
            // The tick restarts here with step set to CONNECTING, so onTimerTick runs its connect
            // branch. Starting the tick also drops any UID-search tick still pending.
            startApCheckTimer();
            connectCountdown = 180;
            onlineCountdown = 0;
            deviceFound = false;
            step = SetupStep.CONNECTING;
            nvcP2PComm.StartWIFIConfig(selectedSsid, wifiPassword, apUid, 0, 0, 1);
            // Runs after the broadcast has started, so both delivery paths are in flight together,
            // and connectSent shows whether the direct one was accepted.
            prepareP2PDevice();
            progressBar.setProgress(0.0f);
            wifiConfigStarted = true;

            preWifiLayout.setVisibility(View.GONE);
            connectingLayout.setVisibility(View.VISIBLE);
            connectedLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            onlineCamButton.setVisibility(View.GONE);
            String strText = String.format(getResources().getString(R.string.str_Liza_WifiCnnt4_RestTime), connectCountdown);
            restTimeText.setText(strText);
        }
    }

    /**
     * Makes sure CamManager holds a device for apUid. An existing device is saved again and looked
     * up once more; otherwise a bean is created and looked up. The configuration is sent directly
     * only when that device is already online, and later ticks retry it.
     */
    private void prepareP2PDevice() {
        p2pDevice = p2pManager.findCamByUid(apUid);
        if(p2pDevice!=null) {
            addDeviceToList(p2pDevice);
            p2pDevice = p2pManager.findCamByUid(apUid);
        }
        if(p2pDevice==null) {
            addCamIfAbsent(apUid);
            p2pDevice = p2pManager.findCamByUid(apUid);
        }
        connectSent = false;
        if (p2pDevice != null && p2pDevice.isOnline()) {
            connectSent = p2pDevice.setWifiConfig(selectedSsid, wifiPassword, 0, 0);
        }
    }

    /**
     * Saves a bare camera bean for the UID so that CamManager can return a device for it. A
     * duplicate gets a toast and nothing is saved.
     */
    void addCamIfAbsent(String uid) {
        BeanCam cam = new BeanCam();
        cam.setCamType(BeanCam.DEVTYPE_CAMERA);
        cam.setUID(uid);
        if(CamManager.getInstance().hasDuplicateCam(uid,cam.getID())){
            Toast.makeText(this,R.string.stralm_uid_exists,Toast.LENGTH_SHORT).show();
        }
        else
            CamManager.getInstance().saveCam(cam);
    }

    /**
     * Returns true for an empty string. Otherwise it rejects, with a toast, any backslash followed
     * by 'x' and a character above '7': for example, "a\x9z" fails at index 1 because '9' > '7'.
     * For passwords it also rejects any character code below 32 or above 127.
     */
    private boolean validateSsidAndPwd(String strData,boolean isPwd){
        if(strData.equals("")){
            return true;
        }
        else{
            for(int i=0;i<strData.length();i++){
                try {
                    int ascii = (int) strData.charAt(i);
                    if(isPwd){
                        if(ascii < 32 || ascii > 127  || (strData.charAt(i) == '\\' && i + 2 < strData.length() && strData.charAt(i+1) == 'x' && strData.charAt(i+2) > '7' ) ){
                            showToast(getString(R.string.str_invaliddata));
                            return false;
                        }
                    }
                    else{
                        if(strData.charAt(i) == '\\' && i + 2 < strData.length() && strData.charAt(i+1) == 'x' && strData.charAt(i+2) > '7' ){
                            showToast(getString(R.string.str_invaliddata));
                            return false;
                        }
                    }
                } catch (Exception e) {
                    showToast(getString(R.string.str_invaliddata));
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Saves the device's current bean again and refreshes the adapter of any open camera list.
     */
    private void addDeviceToList(CamDevice dev) {
        if(dev!=null) {
            p2pManager.saveCam(dev.getCamBean());
            CamListActivity activity = CamListActivity.getInstance();
            if(activity!=null)
                activity.refreshAdapter();
        }
    }

    /**
     * Shows the network and password page while step is still SELECT_WIFI, then sets CONNECTING so
     * the next Next press calls startWifiConfig. Clearing apChecking ends UID collection.
     */
    void showConnectStep() {
        preWifiLayout.setVisibility(View.VISIBLE);
        updateLayoutForStep();
        connectingLayout.setVisibility(View.GONE);
        connectedLayout.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(getString(R.string.str_Liza_WifiCnnt_Connect));
        onlineCamButton.setVisibility(View.GONE);
        step = SetupStep.CONNECTING;
        apChecking = false;
    }

    /**
     * Starts the access-point scan with a progress dialog, and also starts a P2P device search.
     */
    private void startApScan() {
        showProgress();
        startSsidScan();
        nvcP2PComm.StartSehP2PDeviceStatus();
    }

    /**
     * Allows five rescans after the first read. A scan that never answers therefore times out
     * after about 25 seconds.
     */
    void startSsidScan() {
        feederWaiting = true;
        apResultReceived = false;
        apScanRetries =5;
        readApWifiList();
    }

    /**
     * Asks the camera for its access-point list, then checks whether onApResult has already marked
     * a result as received. If it has, ssidList is rebuilt from CamManager's wifiApItems and the
     * picker opens. If not, it requests another scan and reads again in 5 seconds, or reports a
     * timeout once apScanRetries reaches zero.
     */
    private void readApWifiList() {
        Log.i("ApGot", "------makeSSIDListFromFeeder");
        nvcP2PComm.DevAPWifiInforDoRead();

        // On the first call this is false, since startSsidScan has just cleared it. The first read
        // therefore always goes on to request a scan.
        if(apResultReceived) {
            List<P2PDataWifiApItem> apList = p2pManager.wifiApItems;
            ssidList = new String[apList.size()];
            for (int i = 0; i < apList.size(); i++) {
                String ssid = apList.get(i).ssid;
                ssidList[i] = ssid;
            }

            showSsidPicker();
        } else {
            if(apScanRetries==0) {
                dismissProgress();
                showToast(getString(R.string.stralm_oper_timeout));
            } else {
                apScanRetries--;
                nvcP2PComm.DevAPWifiInforScan();
                Message message = Message.obtain();
                message.what = MSG_READ_AP;
                handler.sendMessageDelayed(message, 5000);
            }
        }
    }

    /**
     * The picker reads ssidList through WifiListAdapter at show time, so it must run after the
     * list is rebuilt.
     */
    private void showSsidPicker() {
        dismissProgress();
        addPopupAt(ssidButton);

    }

    private boolean apChecking = false;

    /**
     * Returns true at once when the phone is joined to a network whose SSID passes isValidCamUid,
     * and that SSID becomes apUid. Otherwise, while on Wi-Fi, it starts a UID search of up to 10
     * ticks with a progress dialog and returns false; checkUidFound finishes the search. When
     * Wi-Fi is off nothing starts.
     */
    private boolean checkConnectedToAp() {
        if(isWifiConnected()) {
            String ssid = getCurrentSsid();
            if(isValidCamUid(ssid)) {
                apUid = ssid;
                return true;
            }
            apChecking = true;
            // The list is emptied so that only UIDs seen during this search are counted.
            clearUidList();
            showProgress();
            apCheckCount =10;
            Log.i("ApGot", "checkAPCnntMode....ssid:"+ssid+";  m_nApCnntCheckCount:"+ apCheckCount);
            nvcP2PComm.StartSehP2PDeviceStatus();
            // Starts the tick only if none is queued, so a repeated Next press does not restart
            // the one already running.
            if(!handler.hasMessages(MSG_TIMER_TICK))
                startApCheckTimer();
            checkUidFound();
        }
        return false;
    }

    private void startApCheckTimer() {
        stopTimers();
        // The first tick comes after one second and then every second, on the main looper.
        handler.sendEmptyMessageDelayed(MSG_TIMER_TICK, 1000);
    }

    /**
     * Removes the queued tick. Because the handler queues the next tick before it calls
     * onTimerTick, a call from inside onTimerTick also ends the chain.
     */
    private void stopTimers() {
        handler.removeMessages(MSG_TIMER_TICK);
    }

    void showToast(String msg){
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * True while the countdown is between 2 and 144 inclusive. From the 180 start that window
     * opens after 36 ticks.
     */
    boolean isConnectWindow() {
        return connectCountdown >1 && (connectCountdown<145);
    }

    /**
     * Runs once a second. In SELECT_WIFI it polls for the camera UID until it finds one or 10
     * ticks pass. In CONNECTING it watches the device, resends or checks the configuration early
     * on, runs the post-success online countdown, and counts down from 180 to failure. The online
     * countdown block runs before the success check, so the 40-tick countdown starts on the tick
     * after success is seen.
     */
    private void onTimerTick() {
        if(step == SetupStep.SELECT_WIFI) {
            // With no progress dialog there is no search in progress, for example after the user
            // cancelled it, so the tick does nothing.
            if(progressDialog==null)
                return;
            Log.i("ApGot", "ProcessOnTimer...m_nApCnntCheckCount:"+ apCheckCount);
            // The count goes 10, 9, … 1, and on the tick where it reaches 0 the search ends with a
            // toast and the tick chain stops.
            if(apCheckCount >0) {
                apCheckCount --;
                if(apCheckCount ==0) {
                    dismissProgress();
                    stopTimers();
                    apCheckCount = -1;
                    showToast("Operation timeout, please make sure that your phone is connected to the cam's AP!");
                    return;
                }
            }
            nvcP2PComm.StartSehP2PDeviceStatus();
            checkUidFound();
        } else if(step == SetupStep.CONNECTING) {
            // Inside the window, each tick starts a device search and marks the device as found
            // once it reports online. Any error code it carries is shown as a toast.
            if (isConnectWindow()) {
                nvcP2PComm.StartSehP2PDeviceStatus();
                if (p2pDevice != null && p2pDevice.isOnline()) {
                    deviceFound = true;
                    if (p2pDevice.getErrorCode() != 0) {
                        showToast(p2pDevice.getErrorMessage());
                    }
                }
            }
            else {
                // Only in the first 24 ticks (countdown 180 down to 156) is the configuration
                // resent until accepted and then checked, and only if the device is online.
                if(connectCountdown >155 && p2pDevice != null && p2pDevice.isOnline()) {
                    if(!connectSent)
                        connectSent = p2pDevice.setWifiConfig(selectedSsid, wifiPassword, 0, 0);
                    else
                        p2pDevice.checkWifiConfig();
                }
            }
            // Each tick shows and decrements the wait. When it reaches 0 the step becomes
            // CONNECTED, updateUiForStep draws success and sets ADD_TO_P2P, and the tick stops.
            if(onlineCountdown >0) {
                String s = String.format(getString(R.string.str_Liza_WifiCnnted_WaitOnline), onlineCountdown);
                restTimeText.setText(s);
                onlineCountdown--;
                if(onlineCountdown ==0) {
                    step = SetupStep.CONNECTED;
                    updateUiForStep();
                    stopTimers();
                }
            }

            if(connectCountdown >0){
                int wifiCfgResult = nvcP2PComm.GetWIFIConfigStatus();
                Log.d("nvcP2PComm", "WifCfg Status:" + wifiCfgResult + ", WaitWifiCnnt:"+ waitingWifiConnect+", Found :"+ deviceFound);
                // Success is either broadcast status 3 or, because && binds before ||, the device
                // being found while no Wi-Fi wait is pending.
                if ((wifiCfgResult == 3) || (!waitingWifiConnect) && deviceFound) {
                    stopWifiConfig();
                    waitingWifiConnect = false;
                    readyToAddCam = true;
                    // Setting connectCountdown to -1 keeps this block from running again, so later
                    // ticks drive only the 40-second online countdown.
                    onlineCountdown =40;
                    connectCountdown = -1;
                }
                else {
                    connectCountdown--;
                    // The bar shows elapsed seconds: for example, a countdown of 150 draws 30 on
                    // the bar.
                    progressBar.setProgress(180 - connectCountdown);
                    // A device search also runs every fifth second across the whole countdown, not
                    // just inside isConnectWindow.
                    if(connectCountdown % 5 == 0) {
                        nvcP2PComm.StartSehP2PDeviceStatus();
                    }
                    // When time runs out, the broadcast stops and the FAIL page appears. The tick
                    // keeps running, but with connectCountdown at 0 and no online countdown
                    // pending it does nothing more.
                    if(connectCountdown ==0) {
                        stopWifiConfig();
                        step = SetupStep.FAIL;
                        updateUiForStep();
                    }
                    else {
                        String strText = String.format(getResources().getString(R.string.str_Liza_WifiCnnt4_RestTime), connectCountdown);
                        restTimeText.setText(strText);
                    }
                }
            }
        }
    }

    /**
     * Stops the broadcast only if startWifiConfig began one, so onDestroy and the success and
     * failure paths can all call it safely more than once.
     */
    void stopWifiConfig() {
        if(wifiConfigStarted) {
            nvcP2PComm.StopWIFIConfig();
            wifiConfigStarted = false;
        }
    }
    /**
     * UIDs gathered by addFoundUid while apChecking is set. The list is guarded by synchronizing
     * on itself.
     */
    ArrayList<String> uidList;
    /**
     * Counts consecutive checks that saw exactly one UID.
     */
    int findUidTimer;
    /**
     * Accepts a UID only after the list has held exactly one entry on three checks in a row. For
     * example, a size of 1 on ticks 1, 2 and 3 gives a count of 1, 2, 3, and 3 > 2 picks it. Any
     * other size resets the count to zero. Once picked, it stops the tick, closes the dialog and
     * moves to the network and password page.
     */
    void checkUidFound() {
        //
        // 获取有效的配对ID
        //
        Log.i("CnntId", "---------getValidCnntIDWithNoKnowingWifiList");
        if (uidList.size() == 1) {
            findUidTimer ++;
        } else {
            findUidTimer = 0;
        }
        Log.i("ApGot", "m_lstSehedUID.size:"+ uidList.size()+";  m_nfindOneUIDTimer:"+ findUidTimer);
        if ((findUidTimer > 2) && uidList.size() == 1) {
            apUid = uidList.get(0);
            Log.i("ApGot", "m_strCnntAPUid:"+ apUid);
            stopTimers();
            dismissProgress();
            showConnectStep();
            return;
        }
    }

    // A camera AP SSID is either a dash-separated UID or an underscore-separated "ZGCS" name
    private  boolean isValidCamUid(String uid) {
        // Splits on '-' and needs at least three parts: a first part longer than 3 characters,
        // then exactly 12, then exactly 6. For example, "AAAAAA-BBBBBBBBBBBB-CCCCCC" is 26
        // characters and passes.
        if(uid.length()>25) {
            String [] items = uid.split("-");
            if (items == null || items.length < 3) {
                return false;
            }
            return (items[0].length() > 3 && items[1].length() == 12 && items[2].length() == 6);
        } else if(uid.length()==15) {
            String [] items = uid.split("_");
            if (items == null || items.length < 3) {
                return false;
            }
            return (items[0].length() > 3 && items[0].equals("ZGCS"));
        }
        return false;
    }

    /**
     * MSG_FINISH and MSG_FINISH_SETUP both just finish the activity. They differ only in the delay
     * their senders use.
     */
    final static int MSG_FINISH = 1;
    final static int MSG_TIMER_TICK = 2;
    final static int MSG_READ_AP = 3;
    final static int MSG_FINISH_SETUP = 4;
    /**
     * Created on the main thread, so ticks, delayed reads and finishes all run on the UI thread
     * together with the view code.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_FINISH:
                    finish();
                    break;
                case MSG_TIMER_TICK:
                    // Queuing the next tick before onTimerTick runs lets onTimerTick end the chain
                    // through stopTimers.
                    sendEmptyMessageDelayed(MSG_TIMER_TICK, 1000);
                    onTimerTick();
                    break;
                case MSG_READ_AP:
                    readApWifiList();
                    break;
                case MSG_FINISH_SETUP:
                    finish();
                    break;
            }
        }
    };
    
    /**
     * Cancelling the progress dialog ends whatever search is running. It stops the tick, resets
     * the UID check count, and clears the list activity's debugFlag that openWifiSettings sets.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {

            CamListActivity.debugFlag = false;
            dismissProgress();
            apCheckCount = -1;
            stopTimers();
        }
    };
    private ProgressDialog progressDialog =null;
    /**
     * Dismisses the dialog and forgets it, so showProgress can create a new one. After onDestroy
     * it does nothing.
     */
    void dismissProgress() {
        if(instance!=null) {
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
    
    /**
     * Shows at most one dialog at a time. Its null state also tells onTimerTick whether a UID
     * search is still in progress.
     */
    void showProgress() {
        if(progressDialog==null) {
            // The dialog is created non-cancelable, then setCancelable(true) lets the back key
            // cancel it and trigger cancelListener.
            progressDialog = ProgressDialog.show(this, "", "", true, false, cancelListener);
            progressDialog.setCancelable(true);
        }
    }

    /**
     * Resets the consecutive-hit count inside the same lock as the list, so both start a new
     * search empty.
     */
    void clearUidList() {
        synchronized (uidList) {
            uidList.clear();
            findUidTimer = 0;
        }
    }

    /**
     * Reports whether the Wi-Fi network reported by ConnectivityManager for TYPE_WIFI is currently
     * connected.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connectivitymanager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivitymanager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkinfo.isConnected();
    }

    /**
     * Returns an empty string when Wi-Fi is off. Otherwise it returns the current SSID.
     */
    private String getCurrentSsid() {
        if(!isWifiConnected())
            return "";
        WifiManager localWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo localWifiInfo = localWifiManager.getConnectionInfo();
        String ssid = localWifiInfo.getSSID();
        int n = ssid.length();
        // Android reports UTF-8 SSIDs wrapped in double quotes, so these are stripped: for
        // example, "\"Home\"" becomes "Home".
        if(n>2 && ssid.charAt(0)=='"' && ssid.charAt(n-1)=='"')
            return ssid.substring(1,n-1);
        return ssid;
    }

    enum SetupStep {
        PLUGIN_DEVICE,
        CAMERA_WIFI,
        SELECT_WIFI,
        CONNECTING,
        CONNECTED,
        FAIL,
        ADD_TO_P2P
    }

    /**
     * The popup and its adapter are created once and then reused. Each display re-reads ssidList
     * through the adapter.
     */
    private void addPopupAt(View location) {
        if(popupWindow ==null) {
            popupWindow = new CalendarPopupWindow(CamAPCnntTipActivity.this, 2);
            popupWindow.setAdapter(new WifiListAdapter());
            popupWindow.itemListener = this;
        }
        popupWindow.show(location, 3);
    }

    /**
     * Only the index is stored here; startWifiConfig later reads the SSID from ssidList with that
     * index.
     */
    @Override
    public void onPopupItemSelected(int type, int index) {
        selectedSsidIndex = index;
        ssidButton.setText(ssidList[index]);
    }

    /**
     * Serves ssidList to the popup. It inflates a new row for each position and does not reuse
     * convertView.
     */
    public class WifiListAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return ssidList.length;
        }

        @Override
        public Object getItem(int position) {
            return ssidList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(CamAPCnntTipActivity.this);
            View view = inflater.inflate(R.layout.lstitem_lizacam_wifisetup_wifilist, null);

            ((TextView)view.findViewById(R.id.lbName)).setText(ssidList[position]);

            return view;
        }
    }

    /**
     * Opens the system Wi-Fi settings so the user can join the camera's access point. It also sets
     * CamListActivity's debugFlag, which the progress dialog's cancel listener clears.
     */
    private void openWifiSettings(){

        final Intent intent;
        // API 11 and newer use the public settings action. Older versions start the settings
        // component explicitly.
        if(Build.VERSION.SDK_INT > 10 ) {
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        } else {
            intent = new Intent();
            ComponentName comp = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");
            intent.setComponent(comp);
            intent.setAction("android.intent.action.VIEW");
        }
        CamListActivity.debugFlag = true;
        startActivity(intent);
    }

    /**
     * Next re-runs updateUiForStep for the current step, and after a failure it first resets step
     * so the whole flow starts over. The SSID button scans the camera's access-point list. The
     * online-camera button skips setup and finishes after 200 ms.
     */
    @Override
    public void onClick(View v) {
        if(v == cancelRadio){
            finish();
        }
        else if(v == nextButton){

            // FAIL is the only step that updateUiForStep leaves unchanged, so it is reset here
            // before redrawing.
            if(step== SetupStep.FAIL){
                step = SetupStep.PLUGIN_DEVICE;
            }
            updateUiForStep();
        }
        else if(v == ssidButton){
            startApScan();
        }
        else if(v==apConnectButton){
            openWifiSettings();
        }
        else if(v==onlineCamButton){
            // This starts a device search and sets pendingFlag on any open camera list before this
            // screen closes.
            nvcP2PComm.StartSehP2PDeviceStatus();
            CamListActivity activity = CamListActivity.getInstance();
            if(activity!=null)
                activity.pendingFlag = true;
            Message msg = Message.obtain();
            msg.what = MSG_FINISH;
            this.handler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * Draws the three-part header for the step being shown, revealing one more title, line and
     * indicator at each step. The plug-in image, the settings button and the network inputs each
     * appear on only one of the pages.
     */
    private void updateLayoutForStep() {
        if(step == SetupStep.CONNECTING || step== SetupStep.CONNECTED)
            return;
        switch (step){
            case PLUGIN_DEVICE:{
                cnnt1Title.setVisibility(View.VISIBLE);
                cnnt2Title.setVisibility(View.GONE);
                cnnt3Title.setVisibility(View.GONE);
                line2.setVisibility(View.GONE);
                line3.setVisibility(View.GONE);
                cnnt1Indicator.setVisibility(View.GONE);
                cnnt2Indicator.setVisibility(View.GONE);
                cnnt3Indicator.setVisibility(View.GONE);
                pluginImage.setVisibility(View.VISIBLE);
                apConnectButton.setVisibility(View.GONE);
                tipText.setText(getString(R.string.str_Liza_WifiCnnt1_Tip));
                wifiConfigInfoLayout.setVisibility(View.GONE);
                break;
            }

            case CAMERA_WIFI:{
                cnnt1Title.setVisibility(View.VISIBLE);
                cnnt2Title.setVisibility(View.VISIBLE);
                cnnt3Title.setVisibility(View.GONE);
                line2.setVisibility(View.VISIBLE);
                line3.setVisibility(View.GONE);
                cnnt1Indicator.setVisibility(View.VISIBLE);
                cnnt2Indicator.setVisibility(View.GONE);
                cnnt3Indicator.setVisibility(View.GONE);
                pluginImage.setVisibility(View.GONE);
                apConnectButton.setVisibility(View.VISIBLE);
                tipText.setText(getString(R.string.str_Liza_WifiCnnt2_Tip));
                wifiConfigInfoLayout.setVisibility(View.GONE);
                break;
            }

            case SELECT_WIFI:{
                cnnt1Title.setVisibility(View.VISIBLE);
                cnnt2Title.setVisibility(View.VISIBLE);
                cnnt3Title.setVisibility(View.VISIBLE);
                cnnt1Indicator.setVisibility(View.VISIBLE);
                cnnt2Indicator.setVisibility(View.VISIBLE);
                cnnt3Indicator.setVisibility(View.GONE);
                line2.setVisibility(View.VISIBLE);
                line3.setVisibility(View.VISIBLE);
                pluginImage.setVisibility(View.GONE);
                apConnectButton.setVisibility(View.GONE);
                tipText.setText(getString(R.string.str_Liza_WifiCnnt3_Tip));
                wifiConfigInfoLayout.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Left empty, so refresh requests have no effect on this screen.
     */
    @Override
    public void refresh() {

    }

    /**
     * Receives a found device's UID and LAN address. During a UID search it adds the UID to the
     * list. While connecting, a match with apUid marks the device found, provided no Wi-Fi wait is
     * pending and fewer than 80 seconds remain.
     */
    public void onP2PDeviceResult(String uid, int nLanIP){
        if(apChecking) {
            addFoundUid(uid,nLanIP);
        }
        
        if(!readyToAddCam) {
            if(step == SetupStep.CONNECTING) {
                Log.i("ApGot", "OnRecvLanP2PDeviceSehRes_FromP2P...uid:"+uid+"; m_strCnntAPUid:"+ apUid);
                if (apUid.equals(uid)) {
                    if(!waitingWifiConnect && connectCountdown<80)
                        deviceFound = true;
                    if (readyToAddCam && (onlineCountdown > 1)) {
                        onlineCountdown = 1;
                    }
                }
            }
        }
    }
    
    /**
     * Adds a UID only once, and only when its LAN address equals one fixed address; any other
     * address is ignored.
     */
    private void addFoundUid(String uid,int nLanIP ) {
        synchronized (uidList){
            Logger.logWarn("P2PCam", "onRecv.......AddFindUID;   uid :" + uid + ";  Lanip:" + CameraEntry.ipToString(nLanIP));
            if (uidList.indexOf(uid) == -1 && CameraEntry.ipToString(nLanIP).equals("192.168.10.1")) {
                uidList.add(uid);
            }
        }
    }

    /**
     * Marks an access-point scan result as received, but only while step is CONNECTING, and posts
     * an immediate MSG_READ_AP so readApWifiList builds the list without waiting for its 5-second
     * retry.
     */
    public void onApResult() {
        if(step == SetupStep.CONNECTING && (feederWaiting ||!apResultReceived)) {
            apResultReceived = true;
            feederWaiting = false;
            Log.i("ApGot", "---------m_bApResultRecvt:"+apResultReceived);
            Message message = Message.obtain();
            message.what = MSG_READ_AP;
            this.handler.sendMessage(message);
        }
    }
}
