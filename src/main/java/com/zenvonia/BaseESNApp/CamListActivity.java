/*
 * Shows the saved cameras in a list and routes taps, long taps, row buttons and header buttons to
 * live view, device menus, light and plug screens, setup screens and a manual wake-up flow.
 * Callbacks such as device events, snapshot data, status changes and wake notices are turned into
 * numbered messages on one Handler, and that Handler does the UI work: the message code picks the
 * action, from 1 (redraw the list) to 10 (wake retry). The static instance is set in onCreate and
 * cleared in onDestroy, which lets other classes reach these callbacks. For legacy-protocol
 * builds, a background scan matches newly added cameras against the current Wi-Fi name or a lone
 * access-point candidate and then offers a setup dialog. That scan starts on resume or when a new
 * camera is found.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanSysCfg;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.CrashHandler;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.DateTimeTools;
import com.zenvonia.p2pComm.tools.SDCardTool;
import com.zenvonia.p2pComm.tools.StyleableToast.StyleableToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements the adapter's action listener, so the row buttons (switch, logo, edit, lamp) call
 * back into this class. Each of those callbacks returns false.
 */
public class CamListActivity extends Activity implements View.OnClickListener, CamListAdapter.OnCamActionListener
{
    /**
     * Adapter over the camera list. Most state changes here end with notifyDataSetChanged on it,
     * so that rows redraw from the CamDevice objects.
     */
    public CamListAdapter           camAdapter;
    /**
     * One progress dialog serves both the wake-up wait and the alarm toggle, and the field is null
     * when none is showing. showAlarmProgress opens a dialog only while this is null, and each
     * dismiss path sets it back to null.
     */
    private ProgressDialog          progressDialog = null;
    Toast toast = null;
    private ImageButton   		    addButton = null;
    private ImageButton             sehButton = null;
    private ImageButton             win4Button = null;    
    private ImageButton             styleButton;    
    private TextView                titleView;
    private ImageView               logoView = null;
    private ListView                funListView = null;

    private DBCamStore camStore;
    private SDCardTool sdCardTool;
    private CamManager camManager;
    /**
     * UIDs seen answering from the access-point address during a scan. Each scan thread creates a
     * fresh list, and access is guarded by synchronizing on the list itself. The field stays null
     * until the first scan, so recordCandidate ignores events before then.
     */
    ArrayList<String>   apCandidates;
    /**
     * Camera the user last tapped or long-tapped, or that an adapter callback passed in. The menu,
     * password, light and live flows all act on it, and deleting the camera from the menu sets it
     * back to null.
     */
    private CamDevice selectedCam = null;
    private boolean[] wakeFlags;
    public static boolean debugFlag = false;
    /**
     * Counts logo taps, and title taps on two app types, toward the debug toggle. It goes back to
     * 0 after the third tap.
     */
    private int logoTapCount = 0;

    /**
     * Time of the previous title tap and the running tap count, used by the decoder toggle. A gap
     * of more than 3000 ms restarts the count.
     */
    private long lastTitleTapTime = 0;
    private int  titleTapCount = 0;

    private AppCustomize customize = null;
    BeanSysCfg listTypeCfg;
    /**
     * Row style. For some app types it comes from the stored devlist_type setting; for all others
     * it stays false. The style button flips it.
     */
    private boolean largeIcons = true;
    private static CamListActivity instance = null;
    /**
     * True between onResume and onPause. onCamFound starts a scan only while this is set.
     */
    private boolean resumed = false;
    public boolean pendingFlag = false;
    /**
     * Built once by showNewCameraDialog and reused afterwards. Only its message text is replaced
     * on later shows.
     */
    private AlertDialog newCamDialog = null;
    /**
     * UID returned by the search screen (request code 2). onDeviceStatusChanged runs the follow-up
     * info check only for a camera with this UID.
     */
    private String newUid;
    
    /**
     * Number of wake calls sent during a manual wake. handleWakeup gives up once it exceeds 18;
     * dismissWakeProgress pushes it past that limit.
     */
    private int  wakeWaitCount = 0;
    
    /**
     * Makes the post-search check in onDeviceStatusChanged run at most once per activity instance.
     */
    private boolean nameChecked = false;
    /**
     * checkPendingCam requests IP info only while this is 0. Once it reaches 1, later passes load
     * the device info instead.
     */
    private int wakeRetryCount = 0;
    private CamDevice pendingCam = null;
    /**
     * Alarm state the camera had before a toggle, 1 for on and 0 for off. The message-4 poll keeps
     * going while the camera still reports this state.
     */
    private int alarmTargetState = 0;

    /**
     * Poll counters for the alarm toggle. retryCount triggers a fresh config request on every
     * fifth poll, and retryTotal caps the wait at 15 polls.
     */
    int retryCount = 0;
    int      retryTotal = 0;
    private boolean alarmPending = false;
    
    /**
     * scanTicks counts consecutive half-second scan ticks that saw exactly one candidate.
     * scanCountdown holds the ticks left before a scan gives up; each scan starts it at 10.
     */
    int   scanTicks = -1;
    int   scanCountdown = -1;
    /**
     * UID the scan settled on, or empty. The new-camera dialog shows and configures it. Cancel and
     * onStop clear it, and onCamFound starts a scan only while it is empty.
     */
    String currentUid = "";
    
    public static boolean liveOverlayOn;
    
    /**
     * Returns the running activity. It is null before the first onCreate and after onDestroy, so
     * callers must check for null.
     */
    public static CamListActivity getInstance()
    {
    	return instance;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before setContentView, so this runs first.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_list);
        
        this.sdCardTool = new SDCardTool(this);
        this.camStore = DBCamStore.getInstance(this);

        // A missing SD card only produces a warning. Snapshot saving later checks the card again
        // and skips when it is not ready.
        if (!this.sdCardTool.isSDCardReady()) { 
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.stralm_NoSDCard), Toast.LENGTH_LONG).show();
        }
        // The adapter must exist before the LIZACAM check below, because isCamListEmpty reads its
        // count. An empty list sends the user straight to the access-point tip screen.
        camAdapter = new CamListAdapter(getApplicationContext(), this);
        Log.i("DebugServ", "CamList.onCreate....P2PCamMng GetInstance()");
        camManager = CamManager.getInstance();

        customize = AppCustomize.getInstance(this);
        if( customize.getAppType() == AppCustomize.CamType.ESNAPP_LIZACAM ) {
            if(isCamListEmpty())
                openApTip();
        }
        
        // initViews reads customize and camAdapter, so it must run after both are set.
        initViews();

        wakeFlags = new boolean[camManager.getCamCount()];
        
        // instance is published only after the views and adapter exist. Callbacks routed through
        // getInstance therefore find a usable activity.
        instance = this;
        logoTapCount = 0;
        CrashHandler.getInstance().init(this, sdCardTool);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        // On each resume, a stored Ap_oper flag reopens the Wi-Fi setup screen with need_check_ap
        // set to true.
        checkApOperation();
        // Called on every resume; the scan loop repeats the same call on each tick.
        nvcP2PComm.StartSehP2PDeviceStatus();
        
        if (customize!=null && customize.isLegacyProtocol()) {
            // startScan sets scanning before it starts its thread. This check therefore keeps a
            // second scan thread from starting while one is running.
            if (!scanning) {
                startScan();
            }
        }
        resumed = true;
    }

    /**
     * Empties the candidate list and resets the streak under the list's lock, so recordCandidate
     * cannot add in between. The list must already exist; startScan creates it just before calling
     * this.
     */
    void  clearCandidates() {
        synchronized (apCandidates) {
           apCandidates.clear();
           scanTicks = 0;
        }
    }

    /**
     * Run flag for the scan thread. startScan sets it, onPause clears it so the loop stops at its
     * next check, and the thread clears it when it exits.
     */
    private boolean   scanning;
    // Looks for a new camera: either the phone is on the camera's Wi-Fi, or a single AP candidate is seen repeatedly.
    private void startScan() {
        
        scanning = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean  done = false;
                currentUid = "";
                // The Wi-Fi name is read once per scan. If it is itself a valid device ID, the
                // scan ends on the first pass with that name as currentUid.
                String wifiName = getWifiSsid();
                // Ten ticks of 500 ms cap a scan at about 5 seconds.
                scanCountdown = 10;
                apCandidates = new ArrayList<String>();
                clearCandidates();
                while (!done && scanning) {
                    nvcP2PComm.StartSehP2PDeviceStatus();  
                    if (AppCustomize.isValidDeviceId(wifiName)) {
                        currentUid = wifiName;
                        done = true;
                        break;
                    }
                    
                        try {
                            Thread.currentThread().sleep(500);
                            scanCountdown--;
                            // Example: one candidate present on three ticks in a row makes
                            // scanTicks 1, 2 and 3. At 3 the test below passes and that candidate
                            // becomes currentUid, about 1.5 seconds in. A tick with zero or two
                            // candidates restarts the streak at 0.
                            if (apCandidates.size()==1) {
                                scanTicks ++;
                            } else
                                scanTicks = 0;
                            if (scanTicks>2 && apCandidates.size()==1) {
                                currentUid = apCandidates.get(0);
                                done = true;
                                break;
                            }
                            
                            // After the tenth tick the scan ends with currentUid still empty.
                            if (scanCountdown==0) {
                                done = true;
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                }
                
                // This runs only when the loop ended on its own, not after onPause cleared
                // scanning. Each camera flagged needSetupRemind either matches currentUid, and
                // gets message 9 to show the setup dialog on the Handler, or loses its flag. After
                // a timeout currentUid is empty, so flagged cameras with a non-empty UID lose
                // their flags.
                if (done&&scanning) {
                    if (camManager==null) {
                        camManager = CamManager.getInstance();
                    }
                    for (int i=0;i<camManager.getCamCount();i++) {
                        CamDevice cam = camManager.getCamAt(i);
                        if (cam!=null && cam.needSetupRemind) {
                            if (cam.getUid().equals(currentUid)) {
                                Message msg = Message.obtain();
                                msg.what = 9;
                                msg.obj = cam;
                                handler.sendMessage(msg);
                            } else
                                cam.needSetupRemind = false;
                        }
                    }
                }
                // Clearing the flag lets the next resume or onCamFound start a new scan.
                scanning = false;
            }
            
        }).start();
    }

    /**
     * The dialog shows only while the activity instance exists and no earlier copy is on screen. A
     * message 9 that arrives while the dialog is showing is dropped, and that camera keeps its
     * needSetupRemind flag.
     */
    private void showNewCameraDialog(CamDevice newCam) {
        // The dialog is built once and then reused; its message is set to currentUid each time it
        // shows, and the OK handler reads currentUid when tapped.
        if (instance!=null&&(newCamDialog==null || !newCamDialog.isShowing())) {
            if (newCamDialog==null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.str_NewCamera))
                       .setMessage(String.format(getString(R.string.str_Remind_SetupNewDevice),currentUid))
                       .setPositiveButton(getString(R.string.str_OK),new DialogInterface.OnClickListener() {
            
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // On LIZACAM builds OK opens the access-point tip screen. Other builds
                            // open Wi-Fi setup with need_check_ap false and uid_cfg set to the
                            // currentUid value at the moment of the tap.
                            if (customize.getAppType()==AppCustomize.CamType.ESNAPP_LIZACAM) {
                                Intent cfgIntent = new Intent(CamListActivity.this,CamAPCnntTipActivity.class);
                                startActivity(cfgIntent);                                        
                            } else {
                                Intent addIntent = new Intent(CamListActivity.this,WIFISetupActivity.class);
                                Bundle extra = new Bundle();
                                extra.putBoolean("need_check_ap",false);
                                extra.putBoolean("is_add_ap",false);
                                extra.putString("uid_cfg", currentUid);
                                addIntent.putExtras(extra);
                                startActivity(addIntent);
                            }
                        }
                       });
                builder.setNegativeButton(getString(R.string.str_Cancel),new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Clearing currentUid lets a later onCamFound start a new scan.
                        currentUid = "";
                        arg0.dismiss();
                    }
                });
                newCamDialog = builder.create();
                // Not cancelable, so only the two buttons can close it.
                newCamDialog.setCancelable(false);
            }
            newCamDialog.setMessage(String.format(getString(R.string.str_Remind_SetupNewDevice),currentUid));
            // A finishing activity skips the show. The camera then keeps its flag and can be
            // offered again.
            if (!isFinishing()) {
                newCamDialog.show();
                Log.i("CamList", "Dialog.show!!!");
                newCam.needSetupRemind = false;
            }
        }
    }
    
    /**
     * Checks the Wi-Fi network through ConnectivityManager.getNetworkInfo(TYPE_WIFI) and reports
     * only whether it is connected.
     */
    boolean isWifiConnected() {
        ConnectivityManager conMan  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return wifiInfo.isConnected();
    }

    
    /**
     * Returns an empty string when Wi-Fi is not connected. Android may wrap the SSID in double
     * quotes, and they are stripped: "CAM1" becomes CAM1. A value of two characters or fewer is
     * returned unchanged.
     */
    public String getWifiSsid()
    {
        if (!isWifiConnected()) {
            return "";
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();        
        String ws =  wifiInfo.getSSID();

        int len = ws.length();
        if (len>2 && ws.charAt(0)=='\"'&&ws.charAt(len-1)=='\"') {
            ws = ws.substring(1, len-1);
        }
        
        return ws;
    }

    
    
    private void checkApOperation() {
        if (this.camStore==null) {
            camStore = DBCamStore.getInstance(this);
        }
        // Reads the Ap_oper system setting from the database. When it is set, every resume
        // forwards the user to Wi-Fi setup.
        boolean isApOp = camStore.isSysCfgYes("Ap_oper");
        if (isApOp) {
            Intent addIntent = new Intent(this,WIFISetupActivity.class);
            Bundle extra = new Bundle();
            extra.putBoolean("need_check_ap",true);
            extra.putBoolean("is_add_ap",false);
            // currentUid may be empty here, for example after onStop has cleared it.
            extra.putString("uid_cfg", currentUid);
            addIntent.putExtras(extra);
            this.startActivity(addIntent);
        }
    }
    
    private boolean   isCamListEmpty() {
        return camAdapter.getCount()<1 ? true:false;
    }
    
    private void openApTip() {
        Intent addIntent = new Intent(CamListActivity.this,CamAPCnntTipActivity.class);
        CamListActivity.this.startActivity(addIntent);                                                
    }
    
    /**
     * Accepts two UID shapes. A UID longer than 25 characters needs at least three dash-separated
     * parts: a first part over 3 characters, then exactly 12, then exactly 6. For example,
     * ABCDEFG-123456789012-ABCDEF has 27 characters and passes, while a 4-character first part
     * gives only 24 characters and fails. Any other length except 15 returns false.
     */
    private boolean   isValidUid(String uid) {
        if (uid.length()>25) {
            String[] items = uid.split("-");
            if (items==null || items.length<3) {
                return false;
            }
            if (items[0].length()>3 && items[1].length()==12&&items[2].length()==6)
                return true;
        } else
        if (uid.length()==15){
            // The 15-character form needs at least three underscore-separated parts whose first
            // part equals the fixed prefix; ZGCS_AB_1234567 passes.
            String[] items = uid.split("_");
            if (items==null || items.length<3) {
                return false;
            }
            if (items[0].length()>3 && items[0].equals("ZGCS")) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onPause()
    {
        // Clearing scanning makes the scan thread stop at its next check and skips the dialog step
        // after its loop.
        scanning = false;
        resumed = false;
        super.onPause(); 
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the chosen UID means the next scan starts from nothing; it also clears
        // pendingFlag.
        currentUid = "";
        pendingFlag = false;
    }

    @Override
    protected void onDestroy()
    {
        // instance is cleared before super.onDestroy, so getInstance returns null from here on.
        instance = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.i("onKeyDonw","Cam list");
        boolean ret;
        // On the back key, when MainActivity is running, it decides what happens and the key
        // counts as handled. Otherwise the default back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MainActivity mact = MainActivity.getInstance();
            Log.i("onKeyDonw","Cam list....mact.Null:"+Boolean.toString(mact==null));
            if (mact != null) {
                mact.onBackKey();
                ret = true;
            } else {
                ret = super.onKeyDown(keyCode, event);
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        
        return ret;
    }

    /**
     * Runs on the Handler through message 5. A valid UID without a duplicate is saved as a new
     * camera, and a toast confirms it. For legacy-protocol builds the camera is then flagged for
     * the setup reminder.
     */
    public void onCamFound(String uid)
    {
        if (this.camManager==null) {
        	camManager = CamManager.getInstance();
        }
    	BeanCam newDevice = new BeanCam();
        if (tryAddCam(uid, newDevice)) {
            camManager.setSkipNameUpdate(true);
            camManager.saveCam(newDevice);
            camAdapter.notifyDataSetChanged();
            showToast(getString(R.string.str_NewDeviceAdded)+"\t"+uid);
            if (customize==null) {
                customize = AppCustomize.getInstance(this);
            }
            if (customize!=null && customize.isLegacyProtocol()) {
                CamDevice cam = camManager.findCamByUid(uid);
                if (cam!=null) {
                    cam.needSetupRemind = true; 
                    // A scan starts only when no UID is already chosen, no scan is running and the
                    // activity is resumed.
                    if (currentUid!=null&&currentUid.length()<1) {
                        if (!scanning&&resumed)
                            startScan();
                    }
                }
            }
        }
        // This check runs whether or not the camera was just added. If the scan already picked
        // this UID and the camera still carries the reminder flag, the setup dialog is requested
        // at once.
        if (customize!=null && customize.isLegacyProtocol()) {
            if (currentUid!=null && currentUid.equals(uid)) {
                CamDevice cam = camManager.findCamByUid(uid);
                if (cam!=null && cam!=null && cam.needSetupRemind) {
                    Message msg = Message.obtain();
                    msg.what = 9;
                    msg.obj = cam;
                    handler.sendMessage(msg);
                } 
            }
        }
    }

    
    /**
     * Writes the UID into camDev only on success. It returns false when camManager is null, when
     * the UID fails isValidUid, or when hasDuplicateCam reports a match.
     */
    private boolean tryAddCam(String uid, BeanCam camDev) {
        boolean  add = false;
        if (null!=camManager) {
            if (isValidUid(uid) && camManager.hasDuplicateCam(uid, camDev.getID())==false) {
            	camDev.setUID(uid);
                add = true;
            }
        }
        return add;
    }

    /**
     * Asks for an immediate list redraw without a specific camera.
     */
    public void refreshCamList() {
    	postRefresh(0, null);
    }

    /**
     * Posts message 1 after delay milliseconds, or at once for 0. The Handler then calls
     * refreshStatus on cam when it is not null, and redraws the list. arg1 stays 0 here.
     */
    public void postRefresh(int delay, CamDevice cam) {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = cam; 
        if (delay==0) {
            handler.sendMessage(msg);
        } else
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Passes the selected camera's bean and its current password to the password screen.
     * selectedCam must be set.
     */
    void openPwdSettings() {
        Intent intent = new Intent(this,CAmCfgSetAccPwdActivity.class);
        intent.putExtra("cam", selectedCam.getCamBean());
        intent.putExtra("curr_pwd", selectedCam.getCamBean().getPwd());
        startActivity(intent);
    }
    
    /**
     * Does nothing unless the pending camera exists and is online. The first pass requests its IP
     * info and re-posts message 3 one second later; the next pass loads the device info and
     * redraws the list.
     */
    private void checkPendingCam() {
        if (this.pendingCam!=null && this.pendingCam.isOnline()) {
            if (wakeRetryCount<1) {
                pendingCam.requestDevIPInfor();
                wakeRetryCount++;
                Message msg = Message.obtain();
                msg.what = 3;
                handler.sendMessageDelayed(msg, 1000);
            } else {
                pendingCam.loadDevInfo();
                camAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * The Change button opens the password screen. Skip continues into the normal tap handling.
     */
    void showChangePwdDialog() {
        if (null!=this.selectedCam ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            builder.setMessage(getString(R.string.str_ChangedPwdTips));
            builder.setTitle(selectedCam.getName()); 
            builder.setPositiveButton(getString(R.string.str_Change), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openPwdSettings();
                }
            });
            boolean remindNewDev = false;
            // On builds where isKeekoon is true, a camera with a UID of 18 or more characters gets
            // no Skip button. The user must change the password or leave the dialog.
            if (customize.isKeekoon()) {
                if (selectedCam.getCamBean().getUID().length()>=18)
                    remindNewDev = true;
            }
            if (!remindNewDev) {
                builder.setNegativeButton(getString(R.string.str_Skip), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handleCamClick();
                    }
                });
            }
            builder.create().show();
        }
    }
    
    /**
     * Checks run in this order: menu-only devices, plug devices, light devices, other non-video
     * devices, and only then video devices, which open live view. A device matching several checks
     * gets the first one.
     */
    void   handleCamClick() {
        if (selectedCam.isMenuOnlyDevice()) {
            showCamMenu();
        } else
        if (selectedCam.isPlugDevice()) {
            Intent intent = new Intent(this,PlugMacinActivity.class);
            intent.putExtra("cam", selectedCam.getCamBean());
            startActivity(intent);            
        } else
        if (selectedCam.isLightDevice()) {
            openLightSettings();
        } else if (!selectedCam.isVideoDevice()) {
            showCamMenu();
        } else {
            // Without a link (link mode 0), a reconnect is started instead.
            if (selectedCam.getLinkState()<1) {
                showToast(getResources().getString(R.string.stralm_network_timeout));
                this.selectedCam.reconnect();
            } else {
                this.selectedCam.resetSleepTimer();
                // Starts receiving the stream, with audio following the bean's audio-record
                // setting. If the request fails, the user sees a toast and a reconnect starts
                // instead of live view.
                if (!this.selectedCam.setStreamRecv(true,this.selectedCam.getCamBean().isDevAudioRecEnabled())) {
                    showToast(getResources().getString(R.string.stralm_RequMediaErr));
                    this.selectedCam.reconnect();
                } else {
                    this.selectedCam.setPlaying(true);
                    // wakeState 2 marks a camera that is being woken. liveAfterWake records that
                    // live view was opened during that wait.
                    if (this.selectedCam.wakeState==2)
                        this.selectedCam.liveAfterWake = true;
                    wakeUpDevice();
                    Intent intent = new Intent(this,CamLiveActivity.class);
                    intent.putExtra("cam", this.selectedCam.getCamBean() );
                    // Request code 1: when live view returns, onActivityResult posts message 7,
                    // which clears the playing flag.
                    startActivityForResult(intent, 1); 
                }
            }
        }

    }
    
    /**
     * Only cameras whose device info reports sleep-mode support get the wake call and a
     * sleep-timer reset.
     */
    void wakeUpDevice() {
        if (this.selectedCam!=null&&this.selectedCam.devInfo.isSupportCamSleepMode()) {
            Log.i("CheckSleeping","List.onItemClick...reWakeUpDevice. Cam.UID:"+this.selectedCam.getUid());
            this.selectedCam.wakeUp();
            this.selectedCam.resetSleepTimer();
            
        }
    }
    
    void initViews()
    {
        styleButton = (ImageButton) findViewById(R.id.btnDevlistStyle);
        addButton = (ImageButton) findViewById(R.id.btnAdd);
        sehButton = (ImageButton) findViewById(R.id.btnSeh);   
        win4Button = (ImageButton) findViewById(R.id.btnWin4);
        funListView = (ListView) findViewById(R.id.lstFun);
        logoView = (ImageView) findViewById(R.id.imgLogo);
        titleView = (TextView) findViewById(R.id.lbTitle);

        styleButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        sehButton.setOnClickListener(this);
        win4Button.setOnClickListener(this);
        logoView.setOnClickListener(this);
        titleView.setOnClickListener(this);
        
        // Only the app types that isBvcamOrHdProOrP2p accepts show the style button and restore
        // the stored style. camStore is created here if onCreate has not already set it.
        if (customize.isBvcamOrHdProOrP2p()) {
            styleButton.setVisibility(View.VISIBLE);
            if (this.camStore==null) {
                camStore = new DBCamStore(this);
            }
            listTypeCfg = camStore.findSysCfgByKey("devlist_type");
            // A stored value ending in Large selects the large rows; anything else selects the
            // normal rows. The style button writes Large or Normal back.
            if (listTypeCfg.m_strValue.endsWith("Large"))
                largeIcons = true;
            else
                largeIcons = false;
            styleButton.setImageDrawable(largeIcons ? 
                                       getResources().getDrawable(R.drawable.btn_dev_list) :
                                       getResources().getDrawable(R.drawable.btn_dev_icon));
        } else {
            largeIcons = false;
        }
        funListView.setAdapter(camAdapter);
        camAdapter.setLargeStyle(largeIcons);
        // Registers this activity for the row-button callbacks.
        camAdapter.listener = this;

        funListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // Online cameras open or prompt for a password change. Error code 2 offers a
                // dialog to re-enter the password. Sleeping cameras start a manual wake, and any
                // other case shows the camera's status text.
                selectedCam = (CamDevice) camAdapter.getItem(pos);
                if (selectedCam!=null) {
                    if (selectedCam.isOnline()) {
                        if (selectedCam.getLinkState()<1) {
                            showToast(getResources().getString(R.string.stralm_network_timeout));
                            selectedCam.reconnect();
                        } else {
                            // the factory default password has to be changed first
                            if (!(customize.getAppType()==AppCustomize.CamType.ESNAPP_MEIBOYI) && BeanCam.getDefultCamPwd().compareTo(selectedCam.getCamBean().getPwd())==0)
                                showChangePwdDialog();
                            else
                                handleCamClick();
                        }
                    } else
                    if (selectedCam.getErrorCode()==2) {
                        final LayoutInflater factory = LayoutInflater.from(CamListActivity.getInstance());

                        final View correctView = factory.inflate(R.layout.dialog_pwd_correct, null);
                        correctView.findFocus();

                        AlertDialog.Builder correctBuilder = new AlertDialog.Builder(CamListActivity.getInstance(),R.style.DialogStyle);
                        correctBuilder.setCancelable(true);
                        correctBuilder.setTitle(getString(R.string.str_pwd_correct));
                        correctBuilder.setView(correctView);
                        final EditText pwd = (EditText)correctView.findViewById(R.id.etPwd);
                        correctBuilder.setPositiveButton(getString(R.string.str_OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The typed password is stored in the camera bean and saved
                                // through CamManager. No reconnect is started here.
                                selectedCam.getCamBean().setPwd(pwd.getText().toString());
                                CamManager.getInstance().saveCam(selectedCam.getCamBean());
                            }
                        });

                        correctBuilder.setNegativeButton(getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog2 = correctBuilder.create();
                        if(!isFinishing()){
                            dialog2.show();
                        }
                    } else
                    if (selectedCam.isSleeping()) {
                        // Starts the manual wake. The first check comes 3 seconds later with arg2
                        // 0, and the camera ID travels in arg1 so handleWakeup can look it up
                        // again.
                        selectedCam.setManualWake(true);
                        selectedCam.wakeState = 1;
                        selectedCam.wakeUp();
                        showWakeProgress(selectedCam);
                        
                        wakeWaitCount = 0;
                        Message msg = Message.obtain();
                        msg.what = 10;
                        msg.obj = null;
                        msg.arg1 = selectedCam.getCamId();
                        msg.arg2 = 0;
                        handler.sendMessageDelayed(msg, 3000);
                    } else {
                        showToast(selectedCam.getStatusText());
                    }
                }
            }
        });
        setupLongClick();
    }
    
    /**
     * The dialog is indeterminate and not cancelable. Apart from wake success or timeout, the
     * back-key listener is the only way to close it.
     */
    void   showWakeProgress(CamDevice cam) {
        if (null!=cam) {
            progressDialog = ProgressDialog.show(CamListActivity.this, cam.getName(),
                                       getResources().getString(R.string.str_CamWaking), true, false, null);
            progressDialog.setOnKeyListener(progressKeyListener);
        }
    }
    
    void   dismissWakeProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Setting 20 puts wakeWaitCount above the 18 limit, and a message 10 still queued goes with
        // the progress, so no timeout toast follows.
        wakeWaitCount = 20;
        handler.removeMessages(10);
    }

    // Repeats the wake-up request every other second until the camera is online or the wait runs out.
    void    handleWakeup(Message msg) {
        // Trace: the first message only schedules an arg2 1 message one second later. The arg2 1
        // message calls wakeUp and raises the count. The count therefore rises every 2 seconds and
        // passes 18 after 19 wake calls, roughly 40 seconds after the tap. If the camera comes
        // online or reaches wakeState 2, the loop ends and the camera opens as a normal tap.
        if (wakeWaitCount>18) {
            showToast(getResources().getString(R.string.str_WakeTimeout));
            dismissWakeProgress();
        } else {
            CamDevice cam = CamManager.getInstance().findCamById(msg.arg1);
            if (cam!=null) {
                if (!cam.isOnline()&&cam.wakeState!=2) {
                    Message retry = Message.obtain();
                    retry.what = 10;
                    retry.obj = null;
                    retry.arg1 = cam.getCamId();
                    Log.w("P2PJNI", "Wakup Msg "+msg.arg2);
                    if (msg.arg2==0) {
                        retry.arg2 = 1;
                    } else {
                        Log.w("P2PJNI", "CAll WakeupDevice");
                        cam.wakeUp();
                        retry.arg2 = 0;
                        wakeWaitCount++;
                    }
                    handler.sendMessageDelayed(retry, 1000);
                } else {
                    Log.i("CheckSleeping", "CheckWakeupcamera.....Manually wake up ok!!!");
                    wakeWaitCount = 0;
                    this.selectedCam  = cam; 
                    dismissWakeProgress();
                    handleCamClick();
                }
            }
        }
     
    }

    @Override
    public void onClick(View v) {
        // The search screen uses request code 2. A returned new_uid is stored in newUid.
        if (v==this.sehButton){

            Intent intent = new Intent(CamListActivity.this, CamSehActivity.class);
            startActivityForResult(intent, 2);
        } else
        if (v == this.styleButton) {
            // Flips the row style, updates the button icon and stores Large or Normal. The ID
            // returned by insertSysCfg is kept in the config bean.
            if (this.camAdapter!=null) {
                this.largeIcons = !this.largeIcons;
                styleButton.setImageDrawable(largeIcons ? 
                                           getResources().getDrawable(R.drawable.btn_dev_list) :
                                           getResources().getDrawable(R.drawable.btn_dev_icon));
                this.camAdapter.setLargeStyle(largeIcons);
                listTypeCfg.m_strValue = largeIcons ? "Large":"Normal";
                listTypeCfg.m_nCfgID = (int) camStore.insertSysCfg(listTypeCfg);
            }
        } else if (v == this.win4Button) {
            Intent intent;
            if (customize.getAppType()!=AppCustomize.CamType.ESNAPP_MEIBOYI)
                intent = new Intent(this, CamShow4Activity.class);
            else
                intent = new Intent(this, CamShow4Activity_Meiboyi.class);
                
            // The four-view screen gets an empty BeanCam. Request code 3 redraws the list on
            // return.
            BeanCam   newBean = new BeanCam();
            intent.putExtra("cam", newBean);
            startActivityForResult(intent, 3);
        } else if (v == this.addButton) {
        	if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_KEEKOON) {
                TimeZone tz = TimeZone.getDefault();
                Log.d("CamLiveActivity", "TimeZone RawZone : "+tz.getRawOffset());
                // Example: UTC+8 gives a raw offset of 28,800,000 ms, which lies strictly between
                // 7,200,000 and 43,200,000, so the selection screen opens. UTC+2, exactly
                // 7,200,000, fails the strict test and opens the detail screen.
                if (tz.getRawOffset()>(120*60*1000) &&
                    tz.getRawOffset()<(720*60*1000)) {
            		Intent intent = new Intent(CamListActivity.this, CamAddSelectAvtivity.class);
            		startActivity(intent);
                } else {
            		Intent intent = new Intent(CamListActivity.this, CamDetailActivity.class);
            		BeanCam   newBean = new BeanCam();
            		intent.putExtra("cam", newBean);
            		startActivityForResult(intent, 0); 
        		}
        	} else
            if (customize.getAppType()==AppCustomize.CamType.ESNAPP_LIZACAM) {
                    Intent addIntent = new Intent(CamListActivity.this,CamAPCnntTipActivity.class);
                    // Uses request code 1, the same as live view, so returning from here also
                    // posts message 7.
                    this.startActivityForResult(addIntent,1);
            } else {
                    Intent addIntent = new Intent(CamListActivity.this,CamAddTipsActivity.class);
                    CamListActivity.this.startActivity(addIntent);  
            }
        } else if (v == this.logoView) {
            // three taps toggle the debug overlays
            logoTapCount ++;
            if (logoTapCount>2) {
                CamDevice.debugMode = !CamDevice.debugMode;
                camAdapter.notifyDataSetChanged();
                CamLiveActivity.showFps = !CamLiveActivity.showFps;
                this.logoTapCount = 0;
            }
        } else
        if (v == titleView) {
            // On these two app types the title counts toward the same debug toggle as the logo,
            // sharing logoTapCount.
            if ( this.customize.getAppType() == AppCustomize.CamType.ESNAPP_HDMINICAM_PRO ||
            	 this.customize.getAppType() == AppCustomize.CamType.ESNAPP_P2PLIVECAM)
            {
                logoTapCount ++;
                if (logoTapCount>2) {
                    CamDevice.debugMode = !CamDevice.debugMode;
                    camAdapter.notifyDataSetChanged();
                    CamLiveActivity.showFps = !CamLiveActivity.showFps;
                    this.logoTapCount = 0;
                }
            } else {
                // three taps within 3 seconds switch the H.264 decoder between hardware and software
                long tapTime = System.currentTimeMillis();
                // Example: taps at 0, 2 and 4 seconds count 1, 2 and 3, and the third switches the
                // decoder. A gap of more than 3 seconds restarts the count at 1.
                if ( (tapTime - this.lastTitleTapTime) > 3000 ) {
                    titleTapCount = 1;
                } else
                    titleTapCount++;
                
                this.lastTitleTapTime = tapTime;
                if (titleTapCount>2) {
                    BeanSysCfg h264DecCfg = DBCamStore.getInstance().findSysCfgByKey("h264dec_type");
                    // A stored value ending in S switches to H, otherwise to S. The toast names
                    // the decoder being switched to, and the new value is saved.
                    if (h264DecCfg.m_strValue.endsWith("S")) {
                        this.showToast(getString(R.string.str_H264DecoderUserHardware));
                        h264DecCfg.m_strValue = "H";
                    } else {
                        this.showToast(getString(R.string.str_H264DecoderUserSoftware));
                        h264DecCfg.m_strValue = "S";
                    }
                    DBCamStore.getInstance().insertSysCfg(h264DecCfg);
                    titleTapCount = 0;
                    lastTitleTapTime = 0;
                }
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the detail screen. The list is redrawn only when it returns a camera
        // bean.
        if ((requestCode == 0) && (resultCode==RESULT_OK))
        {
            BeanCam newBean = (BeanCam) data.getSerializableExtra("cam");
            if (newBean!=null) {
              camAdapter.notifyDataSetChanged();
            }
        }
        if (1==requestCode) {
            Message msg = Message.obtain();
            msg.what = 7;
            this.handler.sendMessage(msg);
        }
        
        if (2==requestCode) {
        	if (resultCode==RESULT_OK) {
        		String uid = data.getStringExtra("new_uid");
        		this.newUid = uid;
        		if (uid!=null) {
        			camAdapter.notifyDataSetChanged();
        		}
        	}
        }
        
        if (3==requestCode) {
            camAdapter.notifyDataSetChanged();
        }
    }
    
    public void refreshAdapter() {
        camAdapter.notifyDataSetChanged();
    }
    /**
     * All UI work from callbacks runs here, keyed by msg.what. The codes are 1 redraw, 2 save
     * snapshot, 3 pending-camera check, 4 alarm poll, 5 camera found, 6 clock ring, 7 stop
     * playing, 8 time sync, 9 new-camera dialog and 10 wake retry.
     */
    private Handler   handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 10:
                handleWakeup(msg);
                break;
            case 9:
                showNewCameraDialog((CamDevice) msg.obj);
                break;
            case 8:
                CamDevice cam = (CamDevice) msg.obj;
                syncCamTime(cam);
                break;
            case 7:
                if (selectedCam!=null) {
                    selectedCam.setPlaying(false);
                }
                break;
            case 6:
                showClockRingDialog(msg.arg1);
                break;
            case 5:
                String uid = (String) msg.obj;
                onCamFound(uid);
                break;
            case 4:
                // polls the alarm level until the camera reports the requested state
                selectedCam.loadAlarmConfig();
                // ms is 1 when the motion-detection level is nonzero. Example for turning the
                // alarm on: alarmTargetState is 0, and polls every 2 seconds still see ms 0. Every
                // fifth poll re-requests and reloads the config, and after 15 polls the failure
                // toast shows and the progress closes.
                int ms = selectedCam.alarmSettings.MoveDetLevel!=0 ? 1:0;
                if (ms==alarmTargetState) {
                    if (retryTotal<15) {
                        if (retryCount>3) {
                            selectedCam.requestAlarmConfig();
                            selectedCam.loadAlarmConfig();
                            alarmPending = true;
                            retryCount = 0;
                        } else
                            retryCount++;
                        
                        retryTotal++;
                        scheduleRefresh(1);
                    } else {
                        retryTotal = 0;
                        String retryText = getString(R.string.str_Retry);
                        // If ms is still 0, turning the alarm on did not take hold, so the failure
                        // message is about turning it on.
                        if (ms==0) {
                            showToast(getString(R.string.str_TurnOnAlarm)+getString(R.string.str_Fail)+","+retryText);
                        } else {
                            showToast(getString(R.string.str_TurnOffAlarm)+getString(R.string.str_Fail)+","+retryText);
                        }
                        if (progressDialog!=null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                } else {
                    // The reported state changed, so both counters are reset for the next toggle.
                    retryTotal = retryCount = 0;
                    String okText = getString(R.string.str_Succeed);
                    if (ms==0) {
                        showToast(getString(R.string.str_TurnOffAlarm)+okText);
                    } else
                        showToast(getString(R.string.str_TurnOnAlarm)+okText);
                    if (progressDialog!=null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                break;
            case 3:
                checkPendingCam();
                break;
            case 2:
                saveSnapshot(msg);
                break;
            case 1:
                // A camera passed through postRefresh refreshes its status before the list
                // redraws. arg1 carries the camera ID from the alarm and ready callbacks to an
                // open plug screen.
                if (msg.obj!=null) {
                    ((CamDevice)msg.obj).refreshStatus();
                }
                camAdapter.notifyDataSetChanged();
                PlugMacinActivity mact = PlugMacinActivity.getInstance();
                if (null!=mact) {
                    mact.onCamStatusChanged(msg.arg1);
                }
                break;
            }
        }
        
    };

    
    /**
     * Does nothing without an SD card or when the camera ID from arg1 is unknown. Otherwise the
     * image is written to the camera's logo path, which becomes its snapshot path.
     */
    public void saveSnapshot(Message msg) {
        if (this.sdCardTool.isSDCardReady()) {
            CamDevice cam = CamManager.getInstance().findCamById(msg.arg1); 
            if (null!=cam) {
                String snapName = this.sdCardTool.getLogoPath(cam.getUid());
                byte[] data = (byte[])msg.obj; 
                // The length saved is that of the byte array; the len that arrives in arg2 is not
                // used.
                this.sdCardTool.saveImageFile(snapName,data,data.length, null, true, cam.getUid());
                cam.setSnapshotPath(snapName);
                
                camAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Finds the camera by session handle and hands the bytes to the Handler as message 2. Data for
     * an unknown handle is dropped.
     */
    public void  onSnapshotData(long hSession, int len, byte[] data) {
        CamDevice cam = CamManager.getInstance().findCamByHandle(hSession);
        if (cam!=null) {
            Message  msg = Message.obtain();
            msg.what = 2;
            msg.obj = data;
            msg.arg1 = cam.getCamId();
            msg.arg2 = len;
            this.handler.sendMessage(msg);
        }
    }
    
	@Override
	public boolean onSwitchClick(CamDevice cam) {
		// Only online cameras toggle. The IR LED is set to the opposite of isSwitchOn, and the
		// list redraws only when setIRLed reports success.
		if (cam!=null && cam.isOnline()) {
			boolean openClose = cam.isSwitchOn();
			openClose = !openClose;
			if (cam.setIRLed(openClose ? 1 : 0)) {
				camAdapter.notifyDataSetChanged();
			}
		}
		return false;
	}
	@Override
	public boolean onLogoClick(CamDevice cam) {
	    if (cam!=null) {
	        // A sensor (type 2) has its alarm icon reset before the IR LED toggle, and a power switch
	        // (type 4) toggles directly. Any other type returns without touching the LED.
	        switch (cam.getDeviceType()) {
	            case 2:
	                cam.resetIconState();
	                camAdapter.notifyDataSetChanged();
	                break;
	            case 4:
	                break;
	            default:
	                return false;
	        }
	        // An IRLED_Opened value of 0 asks for 1; any other value asks for 0.
	        cam.setIRLed(cam.videoParam.IRLED_Opened==0?1:0);	    
            camAdapter.notifyDataSetChanged();
	    }
		return false;
	}
    
    
    public void onAlarmImage(long handle, int alarmType)
    {
        // An alarm image only triggers a list redraw with the camera ID in arg1. The alarm type
        // travels in arg2, and the Handler does not read it.
        CamDevice cam = CamManager.getInstance().findCamByHandle(handle);
        if (cam!=null) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = null;
            msg.arg1 = cam.getCamId();
            msg.arg2 = alarmType;
            this.handler.sendMessage(msg);
        }
    }
    
    public void onCamReady(long hSession) {
        CamDevice cam = CamManager.getInstance().findCamByHandle(hSession);
        // Only plug devices trigger the redraw, so an open plug screen hears of the change.
        if (cam!=null && cam.isPlugDevice()) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = null;
            msg.arg1 = cam.getCamId();
            msg.arg2 = 0;
            this.handler.sendMessage(msg);
        }
    }
    
    
    public void onDeviceStatusChanged(long handle, int status) {
        // Status 4 is the only status acted on. For the camera found by the last search, the info
        // check runs once, and every camera reaching this status gets a time-sync attempt.
        if (status==4) {
            pendingCam = CamManager.getInstance().findCamByHandle(handle);
            if (pendingCam!=null && pendingCam.isOnline() && !nameChecked && !pendingCam.getCamBean().isNeedUpdateCamName() && newUid!=null && newUid.equals(pendingCam.getUid())) {
                checkPendingCam();
                camAdapter.notifyDataSetChanged();                  
                nameChecked = true; 
            } 
            queueTimeSync(handle);
        }
    }

    private void    syncCamTime(CamDevice cam) {
        cam.loadTimeCfg();
        // The camera's TimeV value is turned into a date, and only its year is checked.
        Date current = DateTimeTools.createDeviceDate(null, cam.ntpCfg.TimeV);
        Calendar receCalendar = Calendar.getInstance();
        receCalendar.setTime(current);
        int receYear = receCalendar.get(Calendar.YEAR);
        DateTimeTools timeTools = new DateTimeTools(this);
        // a year before 2010 means the camera clock was never set
        if (receYear < 2010) {            
            TimeZone timeZone = TimeZone.getDefault();
            // The raw offset is converted to seconds before the zone-name lookup; UTC+8 gives
            // 28800. An empty name leaves the camera's NTP zone unchanged, but a time sync is
            // still requested.
            int rawOffset = timeZone.getRawOffset() / 1000;
            String curTimeZone = timeTools.getTimeZoneName(rawOffset);
            if (curTimeZone.length() > 0) {
                cam.ntpCfg.TimeZone = curTimeZone;
                cam.saveNtpConfig();
            }
    
            cam.requestTimeSync();
        }
        // The camera is marked synced whether or not a sync was sent, so queueTimeSync requests it
        // only once.
        cam.setTimeSynced(true);
    }
       
    /**
     * For an online camera not yet synced, this requests its NTP config. Message 8 follows 100 ms
     * later and reads the config in syncCamTime.
     */
    private void    queueTimeSync(long hSession) {
        if (camManager==null) {
            camManager = CamManager.getInstance();
        }
        CamDevice cam = camManager.findCamByHandle(hSession);
        if (cam!=null && cam.isOnline()) {
            if (!cam.isTimeSynced()) {
                cam.requestNtpConfig();
                Message msg = Message.obtain();
                msg.what = 8;
                msg.obj = cam;
                handler.sendMessageDelayed(msg, 100);
            }
        }
    }
    
    public void onCamUpdated(long hSession) {
        CamDevice cam = CamManager.getInstance().findCamByHandle(hSession);
        if (this.selectedCam!=null) {
            if (cam!=null) {
            }
        }
    }
    
	// only devices answering from the camera access point address count as candidates
	void   recordCandidate(String  uid, int ip) {
	    // The list is null until the first scan. The lock keeps the duplicate test and the add
	    // together against clearCandidates.
	    if (apCandidates!=null) {
    	    synchronized (apCandidates) {
        		if (apCandidates.indexOf(uid)==-1) {
        		    if (CameraEntry.ipToString(ip).equals("192.168.10.1"))
        		        apCandidates.add(uid);
        		}
    	    }
	    }
	}
	
	public void onDeviceEvent(String uid,int ip,int type) {
	    // Every event is recorded as a possible candidate. P2PLIVECAM and PROICAM builds stop
	    // there; all others also post message 5 to try adding the camera.
	    recordCandidate(uid,ip);
        if (customize.getAppType()==AppCustomize.CamType.ESNAPP_P2PLIVECAM
        		|| customize.getAppType()==AppCustomize.CamType.ESNAPP_PROICAM) {
        } else {
	    	Message msg = Message.obtain();
	        msg.what = 5;
	        msg.obj = uid;
	        handler.sendMessage(msg);
        }
	}
    @Override
    public boolean onEditClick(CamDevice cam) {
        if (cam!=null) {
            // The edit button opens the same menu as a long tap.
            selectedCam = cam;
            this.showCamMenu();
        }
        return false;
    }

    void showCamMenu() {
        if (selectedCam!=null) {
        	String curAlarm   = "";
        	// The alarm item appears only on P2P-capable builds. Its label shows the action the
        	// tap would take, and online cameras have their alarm info loaded first so the label
        	// is current.
        	if (customize.isP2pCapable()) {
                curAlarm = getString(R.string.str_TurnOnAlarm);
        		if (selectedCam.isOnline()) {
        			selectedCam.loadAlarmInfo();
        			selectedCam.requestAlarmConfig();
        			alarmPending = false;
        			if (selectedCam.isAlarmEnabled())
        				curAlarm = getString(R.string.str_TurnOffAlarm);
                }
        	}
            String  edit = getResources().getString(R.string.str_EditCamera);
            String  del = getResources().getString(R.string.str_DelCamera);
            String  rec = getResources().getString(R.string.str_ReCnnt);
            String  adv = getResources().getString(R.string.str_advance);
            String  lightCtrl = getResources().getString(R.string.str_LightCtrl);
            String  relayOff = getResources().getString(R.string.str_RelayOff);
            String  relayOn  = getResources().getString(R.string.str_RelayOn);
            
            String[] menu;
            
            // Function level below 2 gives the short menu. LED-RGBW or ES90PIR cameras add a light
            // item, and a relay item when the relay is supported. Every other camera gets the
            // advanced item.
            if (selectedCam.getFuncLevel() < 2) {
				if (customize.isP2pCapable()) {
	            	menu = new String[] {curAlarm,edit,del,rec};
				} else {
	            	menu = new String[] {edit,del,rec};
				}
            } else
            if (selectedCam.videoParam.SupportLEDRGBW() || selectedCam.devInfo.isDeviceES90PIR()) {
                if (selectedCam.videoParam.SupportRelay()) {
                	if (customize.isP2pCapable())
                    	menu = new String[] {curAlarm, edit, del, rec, adv,lightCtrl,selectedCam.videoParam.isRelayON() ? relayOff:relayOn};
                	else
                    	menu = new String[] {edit, del, rec, adv,lightCtrl,selectedCam.videoParam.isRelayON() ? relayOff:relayOn};
            	} else
                	if (customize.isP2pCapable())
                    	menu = new String[] {curAlarm, edit, del, rec, adv,lightCtrl};
                	else
                    	menu = new String[] {edit, del, rec, adv,lightCtrl};
            } else {
				if (customize.isP2pCapable()) {
                    menu = new String[] {curAlarm, edit, del, rec, adv};
				} else {
                    menu = new String[] {edit, del, rec, adv};
				}
			}

            AlertDialog.Builder builder = new AlertDialog.Builder(CamListActivity.this, R.style.DialogStyle);
            builder.setTitle(selectedCam.getName());
            builder.setItems(menu, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectedCam!=null) { 
                        	// without the alarm entry every item is shifted by one
                        	if (!customize.isP2pCapable())
                        		which ++;
                        	// Example: on a build without P2P, tapping the first item (edit) gives
                        	// which 0, which becomes 1, so case 1 runs.
                        	switch (which) {
                                case 0:
                                    if (!selectedCam.isOnline()) {
                                        showToast(selectedCam.getStatusText());
                                    } else {
                                    	String curAlarm;
                                        if (selectedCam.isAlarmEnabled()) {
                                        	// The target stores the state before the flip, so the
                                        	// message-4 poll succeeds once the camera reports the
                                        	// opposite. The progress dialog shows only if the
                                        	// config request was accepted.
                                        	alarmTargetState = 1;
                                        	curAlarm = getString(R.string.str_TurnOffAlarm);
                                        } else {
                                        	alarmTargetState = 0;
                                        	curAlarm = getString(R.string.str_TurnOnAlarm);
                                        }
                                        
                                        curAlarm = curAlarm+"......";
                                        selectedCam.setAlarmEnabled(!selectedCam.isAlarmEnabled());
                                        if (selectedCam.requestAlarmConfig()) {
                                        	alarmPending = true;
                                            showAlarmProgress(curAlarm);
                                        }
                                    }
                                    break;
                                case 1:
                                    Intent intent = new Intent(CamListActivity.this,CamDetailActivity.class);
                                    intent.putExtra("cam", selectedCam.getCamBean());
                                    intent.putExtra("start_from", "start_from_list");
                                    startActivityForResult(intent, 0); 
                                    break;
                                case 2:
    								// Removes the camera at once without confirmation and clears
    								// the selection.
    								CamManager.getInstance().removeCam(selectedCam);
    								selectedCam = null;
    								camAdapter.notifyDataSetChanged();
                                    break;
                                case 3:
                                    selectedCam.reconnect();
                                    break;
                                case 4:
                                    if (!selectedCam.isOnline()) {
                                        showToast(selectedCam.getStatusText());
                                    } else {
                                        openDetailConfig();
                                    }
                                    break;
                                case 5:
                                    // This entry is shown for LED-RGBW and ES90PIR cameras.
                                    if (selectedCam.videoParam.SupportLEDRGBW() || selectedCam.devInfo.isDeviceES90PIR()) {
                                        openLightSettings();
                                    }
                                    break;
                                case 6:
                                    
                                	// The relay item exists only in the longest menus, so which 6
                                	// is reached only there. The label and this call both follow
                                	// isRelayON.
                                	selectedCam.setRelay(selectedCam.videoParam.isRelayON() ? 0:1);
                                    break;
                            }
                        }
                    }

                });
            builder.setNegativeButton(getResources().getString(R.string.str_Cancel),  new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int which) { 
                    }
                });
            builder.show();
        }
    }

    /**
     * Loads the device info before the ES90PIR check, then opens the lamp screen for those cameras
     * and the general light screen for the rest.
     */
    void  openLightSettings() {
        selectedCam.loadDevInfo();   
        Intent intent;
        if (this.selectedCam.devInfo.isDeviceES90PIR())
            intent = new Intent(CamListActivity.this,LampES90Activity.class);
        else
            intent = new Intent(CamListActivity.this,LightMainActivity.class);
        intent.putExtra("cam", this.selectedCam.getCamBean());
        startActivity(intent);        
    }

    
    void setupLongClick() { 
        // Returning true consumes the long tap, so the normal item click does not also run.
        this.funListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos,
                long arg3) {
            selectedCam = (CamDevice) camAdapter.getItem(pos);
            showCamMenu();
            return true;
        }

        });
    }
    
    
    
    /**
     * Opens the alarm progress only if no progress dialog is showing, and starts the message-4
     * poll at once. This dialog can be cancelled, which only closes it; the poll keeps running.
     */
    void showAlarmProgress(String text) {
        if (this.progressDialog==null) {
            progressDialog = ProgressDialog.show(CamListActivity.this, 
                    "", text, false, true, cancelListener);
            scheduleRefresh(0);
        }
    }


    /**
     * A positive delay argument posts message 4 after 2000 ms, zero or less posts it at once. So
     * showAlarmProgress(0) polls at once, and each later poll via scheduleRefresh(1) waits two seconds.
     */
    void   scheduleRefresh(int delay) {
        Message  msg = Message.obtain();
        msg.what = 4;
        if (delay<=0)
            handler.sendMessage(msg);
        else 
            handler.sendMessageDelayed(msg, 2000);
    }

    /**
     * Builds a new styled toast on each call, with white text on the app theme colour and a font
     * from the assets.
     */
    void showToast(String text)
    {
        StyleableToast toast = new StyleableToast.Builder(this)
            .length(1)
            .text(text)
            .textColor(Color.WHITE)
            .typeface(Typeface.createFromAsset(getAssets(),"fonts/HanHei-SC-bold.otf"))
            .backgroundColor(getResources().getColor(R.color.clr_AppTheme)).build();
        if(toast!=null) {
        	toast.show();
        }
    }
    
    
    /**
     * The back key closes the wake progress and removes queued wake messages. Returning false
     * leaves the key to the dialog's own handling.
     */
    DialogInterface.OnKeyListener  progressKeyListener = new DialogInterface.OnKeyListener() {
        
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {  
                dismissWakeProgress();
            }
            
            return false;
        }
    };
    
    /**
     * A cancelled alarm progress is dismissed.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    };
    
    void  openCamConfig() {
        Intent intent = new Intent(CamListActivity.this,CamConfigFunActivity.class);
        intent.putExtra("cam", this.selectedCam.getCamBean());
        startActivity(intent);  
    }
    /**
     * Always ends by opening the configuration screen for the selected camera.
     */
    public void openDetailConfig() {
        if (this.selectedCam.getFuncLevel() >= 2) {
            if (this.selectedCam.miscCfgReady) {
            }
        }
        openCamConfig();
    }
	
    
    @Override
    public boolean onLampClick(CamDevice cam) {
    	selectedCam = cam;
        // Only LED-RGBW and ES90PIR cameras open the light screens. The tapped camera becomes the
        // selection either way.
        if (this.selectedCam.videoParam.SupportLEDRGBW()||this.selectedCam.devInfo.isDeviceES90PIR()) {
        	openLightSettings();
    	}
		return false;
	}

    /**
     * Forwards the wake notice as message 6 with the camera ID, so the clock-ring dialog can be
     * shown.
     */
    public void onWakeDone(long handle) {
        CamDevice cam = CamManager.getInstance().findCamByHandle(handle);
        if (cam!=null) {
            Message msg = Message.obtain();
            msg.what = 6;
            msg.arg1 = cam.getCamId();
            this.handler.sendMessage(msg);
        }
    }
    /**
     * Holds the camera whose dialog is open, so OK stops the ring on that camera. A later ring
     * replaces it.
     */
    CamDevice ringingCam = null;
    
    public void   showClockRingDialog(int devId) {
        ringingCam = CamManager.getInstance().findCamById(devId);
        if (ringingCam!=null) {
            ringingCam.loadClockCfg();
            // The dialog appears only when the loaded clock config has a nonzero ActiveTime.
            if (ringingCam.clockCfg.ActiveTime!=0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(ringingCam.getName());
                builder.setMessage(getString(R.string.str_ClockISRinging));
                builder.setPositiveButton(getString(R.string.str_OK),new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        ringingCam.stopClockRing();
                    }
                   });
                Dialog alarmDlg = builder.create();
                if(!isFinishing()){
                	alarmDlg.show();
                }
            }
        }
    }

}
