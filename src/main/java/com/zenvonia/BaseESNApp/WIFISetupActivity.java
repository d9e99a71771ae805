/*
 * Walks a camera through Wi-Fi setup in two steps: first it confirms the phone is joined to the
 * camera's own access point and settles on one camera UID, then the user picks an SSID and
 * password, which are pushed to the camera before the screen waits for it to come back online and
 * registers it. One Handler on the main looper drives the flow. A repeating one-second tick
 * (onTimerTick) runs the AP-check countdown, the configuration countdown and the post-config wait,
 * while other message codes start tip scrolling, poll scan results, record candidate UIDs, handle
 * a received UID and close the screen. The public callbacks onDeviceStatus and triggerScan feed
 * foundUids and the flags the tick reads, and a background thread fetches the camera's own scan
 * list into scannedSsids. The ESNAPP_HDMINICAM_PRO and ESNAPP_P2PLIVECAM types get a different
 * step-2 layout, progress widget and result handling from all other types.
 */
package com.zenvonia.BaseESNApp;

import android.Manifest;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.AppCustomize.CamType;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataWifiApItem;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.CustomPermissionTools.PermissionCallback;
import com.zenvonia.p2pComm.tools.CustomPermissionTools.PermissionsUtil;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.Logger;
import com.zenvonia.p2pComm.tools.TaskProgress;
import com.zenvonia.p2pComm.tools.WifiSetupExceptionItemLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself in the static instance at the end of onCreate and clears it in onDestroy, so
 * other components can reach the live screen through getInstance.
 */
public class WIFISetupActivity extends ActivityGroup implements ViewPager.OnPageChangeListener, View.OnClickListener {
	
	/**
	 * Set last in onCreate and nulled in onDestroy; dismissProgress treats null as a sign that the
	 * screen is gone.
	 */
	static WIFISetupActivity instance = null;

	final boolean isSehOnly = false;

	/**
	 * Forced to 1 in onCreate, so waitingForCamera starts false and onUidCandidate records
	 * candidate UIDs.
	 */
	private int setupMode = 0;

	private Button apOkButton = null;
	private Button apDoButton = null;

    private ProgressDialog progressDialog = null;
    /**
     * True while the tick counts apCheckCountdown down from 15 and onDeviceStatus collects UIDs; a
     * countdown of -1 means no AP check is pending.
     */
    private boolean waitingApCheck = false;
    private int apCheckCountdown = -1;

    private TextView titleText;
	private LinearLayout apExceptionLayout;
	private RelativeLayout cnntApLayout;
	private RelativeLayout step2Container;
	private LinearLayout step1Layout;
	private View step2View;
	private TextView step1Text;
	private TextView tipText;

    private Button setupButton;
	private Button saveButton;
    private Spinner ssidSpinner;
	private ImageButton refreshButton;
    private EditText pwdEdit;


	private ProgressBar progressBar;
    private TextView progressText;
	private TextView step3Text;

	//自动滚动标志
	private boolean autoScrolling;
	private int tipIndex;
	/**
	 * UIDs seen during an AP check, each at most once. Locked on itself in clearFoundUids and
	 * addFoundUid.
	 */
	ArrayList<String> foundUids;
	/**
	 * Number of consecutive checkApStable calls in which exactly one UID was present; a value
	 * above 2 settles the target.
	 */
	int stableCount;
	private WifiSetupExceptionItemLayout noApCheckedItem;
	private WifiSetupExceptionItemLayout noApFoundItem;
	/**
	 * When true, a received UID is saved as a camera straight away instead of opening the Wi-Fi
	 * step.
	 */
	private boolean addApMode;
	/**
	 * False only when the intent supplied a UID up front; onPause and onStop set it true, so any
	 * later resume goes through the AP check path.
	 */
	private boolean needCheckAp;
	/**
	 * Set when the AP check times out, so onResume shows the exception panel instead of starting
	 * another check.
	 */
	private boolean apCheckFailed;

    /**
     * Message codes for the single handler. Tick messages double as the timer, since
     * isTimerRunning only asks whether one is queued.
     */
    private final static  int MSG_WHAT_TIME_TICK = 0;
    private final static  int MSG_WHAT_SCAN_POLLING = 2;
    private final static  int MSG_WHAT_SHOW_TIPS = 1;
    private final static  int MSG_WHAT_FINISH = 3;
	private final static  int MSG_WHAT_UID_CANDIDATE = 4;
	private final static  int MSG_WHAT_UID_RECV = 5;

	private AppCustomize appCustomize;
	private RelativeLayout titleLayout;

	private Handler handler;

	/**
	 * Whether the camera accepted the direct setWifiConfig call; once true, later ticks in the
	 * push phase only call checkWifiConfig.
	 */
	private boolean camAccepted;

	private ArrayList<ImageView> tipImages;
	private int[] tipImageRes;
	private ViewPager tipPager;
	private boolean hasWifiList;

    private ArrayAdapter ssidAdapter = null;
    private List<ScanResult> scanResults;
    /**
     * Backing array for the SSID spinner, filled from the phone scan, the camera's AP list or
     * scannedSsids; readInputs and saveSelectedSsid index it by spinner position.
     */
    private String[] ssidList;
    private WifiManager wifiManager;

	private boolean camOnline;
	/**
	 * Seconds left in configuration: 180 for most app types or 220 for the two special types, and
	 * -1 when idle.
	 */
	private int cfgCountdown = -1;
    /**
     * Seconds left to wait for the camera after configuration succeeds; -1 when idle.
     */
    private int cfgWaitCountdown = -1;
	private boolean camCfgDone;

	/**
	 * Camera UID being configured, from the intent, the current SSID or a stable AP check.
	 */
	private String targetUid;
	/**
	 * Fallback UID for finishSetup, fed by onUidCandidate with UIDs not yet stored.
	 */
	private String lastUid;

	private boolean waitingForCamera;
	private boolean wifiConfigRunning;
	private boolean pwdVisible;
	private DBCamStore camStore;
	private RelativeLayout doCfgLayout;
	private LinearLayout configInfoLayout;
	private TextView statusText;
	RelativeLayout extraLayout;

    private ImageView showPwdIcon;
    private TaskProgress hdProgress;
    private TextView hdStateText;
    private Button spareButton;
    private String password;
    private String selectedSsid;
	//with p2p scanned ssids
	private String[] scannedSsids;
    /**
     * SSID chosen before a refresh, reselected by updateSsidSpinner when it reappears in the new
     * list.
     */
    private String savedSsid;
    /**
     * Set while the spinner is waiting for the camera's AP list instead of the phone's scan.
     */
    private boolean scanFromCam;
    /**
     * Set by triggerScan, or by pollScanResults once it has used scannedSsids; tells
     * pollScanResults the list is ready.
     */
    private boolean scanReceived;
    /**
     * Loop condition of the background scan thread; setting it from any thread ends that loop at
     * its next check.
     */
    private boolean scanDone;
    /**
     * Remaining two-second polls before pollScanResults gives up with a timeout toast.
     */
    private int scanRetries;
    private boolean scanThreadRunning;
    /**
     * Set when the setup button starts an AP check, so checkApStable opens the confirm dialog
     * instead of re-entering step 2.
     */
    private boolean pendingConnect;

	private CamManager camManager;
	/**
	 * Device object for targetUid, looked up by prepareCamera and read by the tick and
	 * showSetupResult.
	 */
	private CamDevice camera;
	/**
	 * Its timer is advanced on every tick, and its smart connection is stopped whenever
	 * configuration ends.
	 */
	SmartConnector apHelper;

    /**
     * Endless pager over the tip images: positions are reduced modulo the image count, so with
     * five images position 7 shows image 2.
     */
    class TipPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// 设置成最大，用户可以向前向后无限滑动
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			position %= tipImages.size();
			ImageView img = tipImages.get(position);
			container.addView(img);
			return img;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

    /**
     * Returns null before onCreate has finished and after onDestroy.
     */
    public static WIFISetupActivity getInstance() {
        return instance;
    }


    /**
     * The tip images must exist before initViews, because the pager start position uses their
     * count. The handler must exist too, because initViews queues the tip-start message.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before the content is set, hence this call sits before
        // setContentView.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_wifisetup);

		apHelper = new SmartConnector();
		setupMode = 1;
		// Evaluates to false, because setupMode was just set to 1.
		waitingForCamera = setupMode == 0;
		targetUid = "";
		lastUid = "";

        Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Without need_check_ap, the caller's uid_cfg becomes the target and onResume skips
			// the AP check.
			addApMode = bundle.getBoolean("is_add_ap", false);
			needCheckAp = bundle.getBoolean("need_check_ap", false);
			if (!needCheckAp)
				targetUid = bundle.getString("uid_cfg");
		}

		camManager = CamManager.getInstance();
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		camStore = DBCamStore.getInstance();
		appCustomize = AppCustomize.getInstance(this);

        initTipImages();
        initHandler();
        initViews();

        foundUids = new ArrayList<String>();
        stableCount = 0;
		// Published only after the views and lists exist, so callers using getInstance see a ready
		// screen.
		instance = this;

    }

    /**
     * Started by MSG_WHAT_SHOW_TIPS two seconds after initViews queues it.
     */
    private void startTipAutoScroll()
    {
        autoScrolling = true;
        // This repeats until onPause clears autoScrolling, advancing one page every 2 seconds on
        // the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!autoScrolling)
                    return;
                tipPager.setCurrentItem(tipPager.getCurrentItem() + 1);
                handler.postDelayed(this, 2000);
            }
        });
    }

    /**
     * Builds one ImageView per drawable. The list's size of five is the modulo used by the pager
     * adapter and onPageSelected.
     */
    private void initTipImages()
    {
        if (tipImages == null)
            tipImages = new ArrayList<ImageView>();

        tipImageRes = new int[]{
                R.drawable.ap_tip_1,
                R.drawable.ap_tip_2,
                R.drawable.ap_tip_3,
                R.drawable.ap_tip_4,
                R.drawable.ap_tip_5,
        };
        for (int i = 0; i < tipImageRes.length; i++) {
            ImageView tipImage = new ImageView(this);
            tipImage.setBackgroundResource(tipImageRes[i]);
            tipImages.add(tipImage);
        }
    }

    /**
     * Takes one of two paths. With a UID from the intent, it replays that UID through
     * MSG_WHAT_UID_RECV after 600 ms, or at once for ESNAPP_PROICAM. Otherwise it acts only when
     * the stored Ap_oper flag is set, either rerunning the AP check or showing the exception panel
     * if the last check timed out.
     */
    @Override
	protected void onResume() {
		super.onResume();

		if (!needCheckAp) {
			int timeDelay = 600;
			if( AppCustomize.appType == AppCustomize.CamType.ESNAPP_PROICAM)
				timeDelay = 0;

			showProgress(getString(R.string.str_WiFiSetup_CheckAP));
			// delay process to show setup state
			Message msg = Message.obtain();
			msg.what = MSG_WHAT_UID_RECV;
			msg.obj = targetUid;
			handler.sendMessageDelayed(msg, timeDelay);

		} else {

			// Ap_oper is set by the apDo button before system Wi-Fi settings open, and cleared on
			// finishing, back or save, so a resume without it leaves the screen as is.
			if (camStore.isSysCfgYes("Ap_oper")) {
				// Restores add-only mode from the value the apDo button stored alongside Ap_oper.
				addApMode = camStore.isSysCfgYes("Ap_cnnt_only");
				if (!apCheckFailed) {
					cnntApLayout.setVisibility(View.VISIBLE);
					apExceptionLayout.setVisibility(View.GONE);
					startApCheck();
				} else {
					step1Layout.setVisibility(View.VISIBLE);
					apExceptionLayout.setVisibility(View.VISIBLE);

					titleText.setText(getString(R.string.str_WiFiSetup_ApCnnt_Exception));
					cnntApLayout.setVisibility(View.GONE);
					step2View.setVisibility(View.GONE);
				}
			}
		}
	}


	/**
	 * Stops UID collection and tip scrolling and forces the AP-check path on the next resume; the
	 * tick timer itself is left running.
	 */
	@Override
	protected void onPause() {
		waitingApCheck = false;
        autoScrolling = false;
		needCheckAp = true;
		super.onPause();
	}

    /**
     * Created on the UI thread during onCreate, so every message below is handled on the main
     * looper.
     */
    private void initHandler() {
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_WHAT_TIME_TICK:
                        // The next tick is queued before this one is handled, so a stopTimer call
                        // inside onTimerTick removes it and ends the loop.
                        handler.sendEmptyMessageDelayed(MSG_WHAT_TIME_TICK, 1000);
                        onTimerTick();
                        break;
                    case MSG_WHAT_SHOW_TIPS:
                        startTipAutoScroll();
                        break;
                    case MSG_WHAT_SCAN_POLLING:
                        pollScanResults();
                        break;
                    // Closes the tips screen if it is open, clears Ap_oper and ends this activity.
                    case MSG_WHAT_FINISH: {
                        CamAddTipsActivity tipInst = CamAddTipsActivity.getInstance();
                        if (tipInst != null)
                            tipInst.finish();
                        camStore.setSysCfg("Ap_oper", false);
                        finish();
                    }
                    break;
                    case MSG_WHAT_UID_CANDIDATE: {
                        String uid = (String) msg.obj;
                        onUidCandidate(uid);
                    }
                    break;
                    case MSG_WHAT_UID_RECV: {
                        String uid = (String) msg.obj;
                        onUidReceived(uid);
                    }
                    break;
                    default:
                        break;
                }
            }
        };
    }

    private void startTimer() {
		// Any running tick is always cancelled first. Ticks then start after 1 second and repeat
		// every second, on the main looper.
		stopTimer();
		handler.sendEmptyMessageDelayed(MSG_WHAT_TIME_TICK, 1000);
	}

	/**
	 * True while a tick message is queued, which is the only state the timer has.
	 */
	private boolean isTimerRunning() {
		return handler.hasMessages(MSG_WHAT_TIME_TICK);
	}

	private void stopTimer() {
		handler.removeMessages(MSG_WHAT_TIME_TICK);
	}

	/**
	 * Runs once a second. During an AP check it counts down from 15 and tests whether one UID has
	 * stayed stable. Otherwise it drives configuration: it polls status in the middle window,
	 * pushes credentials directly near the start, advances the post-config wait and then the main
	 * countdown, and finally refreshes the progress bar.
	 */
	private void onTimerTick() {
        apHelper.onTimerTick();

		//check if the AP check timed out
		if (waitingApCheck && apCheckCountdown > 0) {
			// At zero the check has failed: the timer stops and the exception panel replaces the
			// connecting panel, whichever step is showing.
			apCheckCountdown--;

			if (apCheckCountdown == 0) {

				dismissProgress();
				stopTimer();
				apCheckCountdown = -1;

				waitingApCheck = false;
                apCheckFailed = true;

				if (step2View.getVisibility() == View.GONE) {
					cnntApLayout.setVisibility(View.GONE);
					titleText.setText(getString(R.string.str_WiFiSetup_ApCnnt_Exception));
					apExceptionLayout.setVisibility(View.VISIBLE);
				} else {
					step2View.setVisibility(View.GONE);
					step1Layout.setVisibility(View.VISIBLE);

					cnntApLayout.setVisibility(View.GONE);
					titleText.setText(getString(R.string.str_WiFiSetup_ApCnnt_Exception));
					apExceptionLayout.setVisibility(View.VISIBLE);
				}
				showToast(getString(R.string.stralm_oper_timeout));
			}

            //check if stable ap
            nvcP2PComm.StartSehP2PDeviceStatus();
			checkApStable();

		} else {
			// Tested before the countdown is decremented. For a 180-second run, ticks at 180 to
			// 156 try the direct push, 155 to 145 do neither, and 144 to 2 poll device status.
			if (isInCountdownWindow()){
	            nvcP2PComm.StartSehP2PDeviceStatus();

	            if (camera != null) {
	                if (camera.isOnline()) {
	                    camOnline = true;
	                    if(camera.getErrorCode() !=0)
							showToast(camera.getErrorMessage());
	                }
	            }
			}else if( cfgCountdown > 155) {
				if (camera != null) {
					if (camera.isOnline() ) {
						if( !camAccepted)
							camAccepted = camera.setWifiConfig(selectedSsid.trim(), password.trim(), 0, 0);
						else
							camera.checkWifiConfig();
					}
				}
				else
					prepareCamera();
			}

			// For most types, the wait ends in success as soon as the camera is online or the
			// count reaches zero. For the two special types, only an online camera ends it, and
			// reaching zero shows nothing.
			if( cfgWaitCountdown > 0 ) {
	            cfgWaitCountdown--;

	            if (appCustomize.getAppType() != CamType.ESNAPP_HDMINICAM_PRO
	                    && AppCustomize.appType != CamType.ESNAPP_P2PLIVECAM) {
	                //check cnnt
	                progressText.setText(String.format(getResources().getString(R.string.str_wificfged_waitcnnt), cfgWaitCountdown));

	                if (camera != null) {
	                    if (camera.isOnline() || cfgWaitCountdown == 0)
	                        showSetupResult(true);
	                } else if (cfgWaitCountdown == 0)
	                    showSetupResult(true);
	            }else{
	                if (camera != null && cfgWaitCountdown >= 0){
	                    if (camera.isOnline())
	                        showSetupResult(true);
	                }
	            }
			}

			if( cfgCountdown > 0 ) {
	            // Success is either GetWIFIConfigStatus returning 3, or camOnline having been set
	            // by the polling window or by onDeviceStatus.
	            boolean cfgSuccess = nvcP2PComm.GetWIFIConfigStatus() == 3 ||
	                    camOnline;

				if (cfgSuccess ) {
					stopWifiConfig();
					waitingForCamera = false;
					camCfgDone = true;
	                apHelper.stopSmartConnection();

					if (AppCustomize.appType != CamType.ESNAPP_HDMINICAM_PRO
	                    && AppCustomize.appType != CamType.ESNAPP_P2PLIVECAM) {
						// Gives the camera 60 seconds to rejoin, counted down on the following
						// ticks.
						cfgWaitCountdown = 60;
	                    progressText.setText(String.format(getResources().getString(R.string.str_wificfged_waitcnnt), cfgWaitCountdown));
	                }
					else {
	                    progressText.setText(getResources().getString(R.string.str_wificfged));
						// The two special types carry the remaining configuration time over as the
						// wait.
						cfgWaitCountdown = cfgCountdown;
					}

					// -1 stops configuration ticks, and updateProgress returns early from then on.
					cfgCountdown = -1;
				} else {
					cfgCountdown--;
					// Re-issues the device-status search every fifth second, for example at 175,
					// 170 and 165.
					if( cfgCountdown%5 == 0 )
						nvcP2PComm.StartSehP2PDeviceStatus();

					// Zero means the whole period passed without success.
					if (cfgCountdown == 0) {
	                    apHelper.stopSmartConnection();

						stopWifiConfig();
						camCfgDone = false;
						cfgCountdown = -1;

						showSetupResult(false);
					} else {
						String text = String.format(getString(R.string.stralm_WIFICfgStart), cfgCountdown);
						progressText.setText(text);
					}
				}
			}

			updateProgress();
		}
	}

	/**
	 * On success, most types save the camera bean, refresh its status and the camera list, and
	 * queue MSG_WHAT_FINISH after 500 ms, or call finishSetup when no camera is known; the two
	 * special types instead show an OK button. On failure, most types re-enable the setup button,
	 * while the two special types show a timeout title and a Back button.
	 */
	private void showSetupResult(boolean success) {
		if (success) {
			progressText.setText(getResources().getString(R.string.str_WIFI_SetupOK));
 			if (AppCustomize.appType != CamType.ESNAPP_HDMINICAM_PRO
                    && AppCustomize.appType != CamType.ESNAPP_P2PLIVECAM){
				saveButton.setVisibility(View.GONE);
                if( camera != null) {
                    BeanCam cam= camera.getCamBean();
                    cam.setNeedUpdateCamName(false);
                    cam.setNeedSyncCamName(true);
                    CamManager.getInstance().saveCam(cam);

                    refreshCamStatus(camera.getUid());

					CamListActivity camListActivity = CamListActivity.getInstance();
					if (camListActivity != null)
						camListActivity.refreshCamList();

					Message message = Message.obtain();
					message.what = MSG_WHAT_FINISH;
					handler.sendMessageDelayed(message, 500);
                }else
					finishSetup();
			} else {
				hdProgress.setProgress(0);
				hdStateText.setText(getResources().getString(R.string.str_WIFI_SetupOK));

                saveButton.setVisibility(View.VISIBLE);
                saveButton.setText(getString(R.string.str_OK));
			}
		}else{

			progressText.setText(getResources().getString(R.string.str_WIFI_SetupError));
 			if (AppCustomize.appType != CamType.ESNAPP_HDMINICAM_PRO
                    && AppCustomize.appType != CamType.ESNAPP_P2PLIVECAM) {
				setupButton.setTextColor(getResources().getColor(R.color.clr_White));
                setupButton.setEnabled(true);
            }else {
                hdStateText.setText(getResources().getString(R.string.str_WIFI_SetupError));
                titleText.setText(getString(R.string.str_CnntTimeout));

                saveButton.setVisibility(View.VISIBLE);
                saveButton.setText(getString(R.string.str_Back));
            }
		}
	}

	/**
	 * Most types set the bar's maximum to 180, so progress is elapsed seconds: cfgCountdown 150
	 * gives 30. The two special types scale the remaining count against 220 (60+160): 110 gives
	 * 11000/220 = 50, shown as 100-50 = 50, and 220 gives 100, which shows as 0.
	 */
	private void updateProgress() {
		if( cfgCountdown < 0 )
			return;

		if (AppCustomize.appType != CamType.ESNAPP_HDMINICAM_PRO
            && AppCustomize.appType != CamType.ESNAPP_P2PLIVECAM)
			progressBar.setProgress(180-cfgCountdown);
		else {
            int countdown = camCfgDone ? cfgWaitCountdown * 100 : cfgCountdown * 100;
			int progress = countdown / (60+160);
			if (progress < 100)
				progress = 100 - progress;
			else
				progress = 0;
			hdProgress.setProgress(progress);
		}
	}

	/**
	 * Guarded by wifiConfigRunning, so the library stop call runs at most once after each
	 * startWifiConfig.
	 */
	void stopWifiConfig() {
		if( wifiConfigRunning ){
			nvcP2PComm.StopWIFIConfig();
			wifiConfigRunning = false;
		}
	}

	/**
	 * True for 2 through 144 inclusive.
	 */
	boolean isInCountdownWindow() {
		return cfgCountdown > 1 && cfgCountdown < 160-15;
	}

	/**
	 * Entry to step 2 once a UID is known, whether replayed from the intent, taken from the
	 * current SSID or settled by checkApStable. In add-AP mode it saves the camera and closes
	 * instead.
	 */
	void onUidReceived(String uid) {
		dismissProgress();

		targetUid = uid;
		if (!addApMode) {
            step1Layout.setVisibility(View.GONE);
            step2View.setVisibility(View.VISIBLE);
			if (  AppCustomize.appType == CamType.ESNAPP_PROICAM && !needCheckAp )
				tipText.setText(String.format(getString(R.string.str_SetPWDaNet), getString(R.string.str_StartsetupWIFI)));

            startTimer();
            refreshWifiList();
        } else {
			addCamAndFinish(uid);
        }
    }

	/**
	 * Starts the background camera-scan thread unless one is flagged as running, then tries the
	 * phone's own scan list and issues a device-status search.
	 */
	private void refreshWifiList() {

		showProgress(getString(R.string.str_WiFiSetup_RefreshWifiList));

		if( !scanThreadRunning ) {

			scanDone = false;
			scannedSsids = null;
			//start polling cam ap
			startScanPolling();
		}

		loadWifiList();
		nvcP2PComm.StartSehP2PDeviceStatus();
	}

	/**
	 * Asks the camera for its Wi-Fi scan over the P2P CGI channel until scanDone is set. Up to 10
	 * one-second retries while the camera is online and 10 one-second waits while it is offline,
	 * counted separately, bound the loop. Parsed SSIDs land in scannedSsids for pollScanResults on
	 * the UI thread.
	 */
	private void startScanPolling() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				int retryCount = 10;
				long handle;
				// Looks up the camera, first adding a record for the UID if none exists.
				CamDevice currentCam = CamManager.getInstance().findCamByUid(targetUid);
				if (currentCam != null ) {
					handle = currentCam.getHandle();
				}else{
					addCamIfMissing(targetUid);
					currentCam = CamManager.getInstance().findCamByUid(targetUid);

					if( currentCam != null )
						handle = currentCam.getHandle();
					else
						handle = 0;
				}

				if (currentCam != null) {
					int waitCount = 10;
					while (!scanDone) {
						if (currentCam.isOnline()) {
							String cgi = nvcP2PComm.P2PDevCGIProc(handle, "/get_wifi_scan_result.cgi", 3);

							// A reply counts only if it contains "200". Any reply that yields no
							// SSIDs waits a second and uses up a retry.
							if (cgi != null && cgi.contains("200")) {

								if (cgi.length() > 1 && cgi.contains("ap_ssid")) {
									try {
										parseScanResult(cgi);
										//end if result exists
										if (scannedSsids != null && scannedSsids.length >= 1)
											scanDone = true;
									} catch (Exception e) {
										e.printStackTrace();
										scanDone = true;
									}
								}
							}
							if (!scanDone) {
								try {
									Thread.sleep(1000);

									if (--retryCount == 0)
										scanDone = true;
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} else {
							try {
								Thread.sleep(1000);
								if (--waitCount == 0)
									scanDone = true;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					// Also reached when onStop sets scanDone, which ends the loop early.
					scanDone = true;
					scanThreadRunning = false;
				}
			}
		}).start();
		// Set after start() on the calling thread; the thread clears it when its loop ends.
		scanThreadRunning = true;
	}

	/**
	 * Splits the reply on ';', skips the first four fields and takes each later field containing
	 * ap_ssid. It keeps the text after the first '=' without its first and last characters, so
	 * ap_ssid='Home' yields Home and '' yields an empty name. Replies with five or fewer fields,
	 * or no matches, leave scannedSsids unchanged.
	 */
	private void parseScanResult(String cgi) {
		List<String> sysList = new ArrayList<String>();
		String[] properties;
		String ssidItem;

		properties = cgi.split(";");
		if( properties.length > 5 ) {
			for (int i = 4; i < properties.length; i++) {
				ssidItem = properties[i];
				if (ssidItem.contains("ap_ssid")) {
					ssidItem = ssidItem.substring(ssidItem.indexOf("=") + 1);
					//strip the quotes around the ssid
					ssidItem = ssidItem.equals("''") ? "" : ssidItem.substring(1, ssidItem.length()-1);
					sysList.add(ssidItem);
				}
			}
		}

		if( sysList.size() > 0) {
			scannedSsids = new String[sysList.size()];
			for (int i = 0; i < sysList.size(); i++)
				scannedSsids[i] = sysList.get(i);
		}
	}

	/**
	 * Rebuilds the adapter from ssidList on every call and reselects savedSsid when it is present,
	 * so a refresh keeps the user's choice.
	 */
	private void updateSsidSpinner() {

		if (ssidAdapter != null)
			ssidAdapter = null;

        if( ssidSpinner == null )
            return;

        ssidSpinner.setAdapter(null);
		ssidAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,ssidList);
		ssidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ssidAdapter.notifyDataSetChanged();

		ssidSpinner.setAdapter(ssidAdapter);

		if( savedSsid != null && savedSsid.length() > 0 && ssidList != null )
			for( int i=0; i<ssidList.length; i++)
				if( savedSsid.equals(ssidList[i])) {
					ssidSpinner.setSelection(i);
					break;
				}
	}


	/**
	 * Reads the phone's cached scan results and removes surrounding quotes from each SSID. The
	 * list counts as usable only with more than two entries and a first entry not containing
	 * unknown in any case; any exception marks it unusable.
	 */
	void refreshScanResults() {
		if (scanResults != null)
			scanResults.clear();
			
		hasWifiList = false;
		
		try {
			scanResults =  wifiManager.getScanResults();
			ssidList = new String[scanResults.size()];

			for( int i=0; i<scanResults.size(); i++) {
				String ssid =  scanResults.get(i).SSID;
                int len = ssid.length();
                // Needs more than two characters, so an SSID of just two quotes is kept as is.
                if( len > 2 && ssid.charAt(0) == '\"' && ssid.charAt(len-1) == '\"')
                    ssid = ssid.substring(1, len-1);
				ssidList[i] = ssid;
			}

			if (ssidList.length > 2 && ssidList[0].toLowerCase().contains("unknown") == false)
                hasWifiList = true;
			
		} catch (Exception e) {
			hasWifiList = false;
		}
		
	}
	
	/**
	 * Rescans on each call before answering.
	 */
	boolean hasScanResults() {
		refreshScanResults();
		return hasWifiList;
	}

	/**
	 * When the phone has no usable scan, it falls back to the camera's AP list: up to five polls
	 * two seconds apart, with the tick also running.
	 */
	void loadWifiList() {
		if (!hasScanResults()) {
			dismissProgress();
			showProgress(getString(R.string.str_WiFiSetup_RefreshWifiList));

			scanFromCam = true;
			scanReceived = false;
			scanRetries = 5;

			startTimer();
			pollScanResults();
		} else {
			dismissProgress();
			updateSsidSpinner();
		}
	}

	/**
	 * Each call reads the camera AP data first. Once triggerScan has set scanReceived,
	 * camManager.wifiApItems fills the spinner. Otherwise it uses SSIDs from the background thread
	 * if there are any; if not, it spends one retry, requests a new scan and queues another poll
	 * two seconds later. At zero retries it gives up with a timeout toast.
	 */
	void pollScanResults() {
		nvcP2PComm.DevAPWifiInforDoRead();

		if (scanReceived) {
			dismissProgress();
			stopTimer();
			scanFromCam = false;

			List<P2PDataWifiApItem> list = camManager.wifiApItems;
			ssidList = new String[list.size()];

			for(int i = 0; i < list.size(); i++) {
				String ssid = list.get(i).ssid;
				ssidList[i] = ssid;
			}

			scanDone = true;
			updateSsidSpinner();
		} else {
            if (scanRetries == 0) {
                dismissProgress();
				stopTimer();
                showToast(getString(R.string.stralm_oper_timeout));
            } else {
				if( scannedSsids != null && scannedSsids.length >= 1 ) {

					ssidList = scannedSsids;

					updateSsidSpinner();
					dismissProgress();

					scanReceived = true;
					scanFromCam = false;

				}else{
					scanRetries--;
					nvcP2PComm.DevAPWifiInforScan();

					Message msg = Message.obtain();
					msg.what = MSG_WHAT_SCAN_POLLING;
					handler.sendMessageDelayed(msg, 2000);
				}
            }
        }
    }

	/**
	 * If the phone is already on an SSID that passes isValidUid, that SSID becomes the UID after
	 * 1.5 s. Otherwise it clears found UIDs, arms a 15-second countdown, starts the tick if needed
	 * and checks stability at once.
	 */
	private void startApCheck() {
		String ssid = getCurrentSsid();
		if (isValidUid(ssid)) {
			showProgress(getString(R.string.str_WiFiSetup_CheckAP));

			Message msg = Message.obtain();
			msg.what = MSG_WHAT_UID_RECV;
			msg.obj = ssid;
			handler.sendMessageDelayed(msg, 1500);
		} else {
			waitingApCheck = true;
			clearFoundUids();

			showProgress(getString(R.string.str_WiFiSetup_CheckAP));

			apCheckCountdown = 15;
			nvcP2PComm.StartSehP2PDeviceStatus();
			if (!isTimerRunning())
				startTimer();
			checkApStable();
		}
	}
	
	/**
	 * Clears both stored AP flags. If the UID already exists it shows a toast; otherwise it saves
	 * a new camera with name update skipped and refreshes the list. Either way the tips screen and
	 * this one close.
	 */
	private void addCamAndFinish(String uid) {
		camStore.setSysCfg("Ap_oper", false);
		camStore.setSysCfg("Ap_cnnt_only", false);

		BeanCam cam = new BeanCam();
		cam.setUID(uid);
        cam.setNeedUpdateCamName(false);

		if( CamManager.getInstance().hasDuplicateCam(uid, cam.getID()) ){
			Toast.makeText(this, R.string.stralm_uid_exists, Toast.LENGTH_SHORT).show();
			CamAddTipsActivity tipInst = CamAddTipsActivity.getInstance();
			if (tipInst != null)
				tipInst.finish();
			finish();
		}else {
			CamManager camManager = CamManager.getInstance();
			camManager.setSkipNameUpdate(true);
			camManager.saveCam(cam);

			CamListActivity camListActivity = CamListActivity.getInstance();
			if (camListActivity != null)
				camListActivity.refreshAdapter();

			CamAddTipsActivity tipInst = CamAddTipsActivity.getInstance();
			if (tipInst != null)
				tipInst.finish();
			finish();
		}
	}


	/**
	 * Needs exactly one UID on three consecutive calls: counts run 1, 2, 3, and the third passes 3
	 * > 2. Any call with zero or several UIDs resets the count. If step 2 is hidden the UID starts
	 * step 2; if it is showing and the user pressed setup, the confirm dialog opens.
	 */
	void checkApStable() {
		if (foundUids.size() == 1)
			stableCount++;
		else
			stableCount = 0;

		if ( stableCount > 2 && foundUids.size() == 1) {
			targetUid = foundUids.get(0);
			dismissProgress();
			stopTimer();

			waitingApCheck = false;
			apCheckFailed = false;
			apCheckCountdown = -1;

			if( step2View.getVisibility() == View.GONE )
				onUidReceived(targetUid);
			else if( pendingConnect)
				showConnectWifiDialog();
		}
	}

	/**
	 * Does nothing once onDestroy has cleared instance. Otherwise it dismisses the dialog and
	 * drops the reference so showProgress can create a new one; errors while dismissing are
	 * printed and ignored.
	 */
	void dismissProgress() {
        if (instance == null)
            return;

        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		
	}

	/**
	 * Only one dialog at a time: calling this while one exists keeps the old message. Cancelling
	 * with back runs cancelListener, which clears the reference.
	 */
	void showProgress(String s) {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, "", s, true, false, cancelListener);
			progressDialog.setCancelable(true);
		}
	}


	/**
	 * Accepts two shapes. Longer than 25 characters: split on '-', with the first part over three
	 * characters, the second exactly 12 and the third exactly 6; parts of 8, 12 and 6 make 28
	 * characters with dashes. Exactly 15 characters: split on '_' into at least three parts with
	 * ZGCS first. Anything else is rejected.
	 */
	boolean isValidUid(String uid) {
		String[] result;
		boolean ret;
		ret = false;
		
		if (uid.length() > 25) {
			String uidSp = "-";
			result = uid.split(uidSp);
			if (result != null && result.length >= 3)
				if (result[0].length() > 3 && result[1].length() == 12 && result[2].length() == 6)
					ret = true;
		} else if (uid.length() == 15) {
			String uidSp = "_";
			result = uid.split(uidSp);
			if (result != null && result.length >= 3)
				if (result[0].length() > 3 && result[0].equals("ZGCS"))
					ret = true;
		}
		return ret;
	}
	

	/**
	 * Empty when Wi-Fi is not connected; otherwise the connected SSID without surrounding quotes.
	 */
	public String getCurrentSsid() {
		
		String ssid = "";
		if (isWifiConnected()) {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			ssid = info.getSSID();		

			int len = ssid.length();
			if( len > 2 && ssid.charAt(0) == '\"' && ssid.charAt(len-1) == '\"')
				ssid = ssid.substring(1, len-1);
		}
		return ssid;
	}
	
	boolean isWifiConnected() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return mWiFiNetworkInfo.isConnected();
	}

	
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			dismissProgress();
		}
	};
	
	void showToast(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}
	

	/**
	 * Cancels ticks and clears instance, after which dismissProgress returns early.
	 */
	@Override
	protected void onDestroy() {
		dismissProgress();
		stopTimer();
		instance = null;
		super.onDestroy();
	}

	/**
	 * Setting scanDone ends the background scan loop, and clearing scanThreadRunning lets a later
	 * refresh start a new thread.
	 */
	@Override
	protected void onStop() {
		needCheckAp = true;
		scanDone = true;
        scanThreadRunning = false;
        super.onStop();
	}

	/** 捕获返回按键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if( cfgCountdown > 0 || cfgWaitCountdown > 0) {
				showExitDialog();
				return true;
			}
			camStore.setSysCfg("Ap_oper", false);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirming clears Ap_oper and closes the screen. The dialog is not shown if the activity is
	 * already finishing.
	 */
	private void showExitDialog() {
		AlertDialog.Builder buider = new AlertDialog.Builder(this, R.style.DialogStyle);

		buider.setTitle(getString(R.string.app_name)).setMessage(getString(R.string.str_AskExitCfg))
				.setPositiveButton(R.string.str_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						camStore.setSysCfg("Ap_oper", false);
						finish();
					}
				}).setNegativeButton(R.string.str_Cancel, null);

		Dialog alertDialog = buider.create();
		if (!isFinishing())
			alertDialog.show();
	}

	
	/**
	 * Reads addApMode, so it must run after the intent extras are read. Step 2 is inflated hidden
	 * from one of two layouts, and only the matching widgets are looked up: progressBar and
	 * step3Text exist only for most types, and doCfgLayout, configInfoLayout, showPwdIcon,
	 * hdStateText and hdProgress only for the two special types.
	 */
	void initViews() {
		titleLayout = (RelativeLayout) findViewById(R.id.layTitle);

		if (AppCustomize.appType == CamType.ESNAPP_P2PLIVECAM)
			titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));

		cnntApLayout = (RelativeLayout) findViewById(R.id.layCnntAP);
        step2Container = (RelativeLayout) findViewById(R.id.layStep2);
		apExceptionLayout = (LinearLayout) findViewById(R.id.layApException);

		noApFoundItem = (WifiSetupExceptionItemLayout) findViewById(R.id.layNoAPFound);
		noApCheckedItem = (WifiSetupExceptionItemLayout) findViewById(R.id.layNoApChecked);
		noApFoundItem.setOnClickListener(this);
		noApCheckedItem.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.lbTitle);
		if (addApMode)
			titleText.setText(getText(R.string.str_AddDev_APMode));
		else
			titleText.setText(getText(R.string.str_WIFISetup));

		step1Text = (TextView) findViewById(R.id.m_lbCfgStp1);
		step1Text.setText(String.format("%s %s%s%s.", getString(R.string.str_Step1),
                getString(R.string.str_CamWifiSetup1),
                getString(R.string.str_getCameraAP),
                getString(R.string.str_SetupNote)));
		
		//创建ViewPager
		tipPager = (ViewPager) this.findViewById(R.id.vpAPTipImage);	
		tipPager.setAdapter(new TipPagerAdapter());
		tipPager.setOnPageChangeListener(this);
		// Starts near the middle of the endless range so the user can swipe either way. With five
		// images, Integer.MAX_VALUE/2 is 1073741823, the remainder is 3, and the pager starts at
		// 1073741820.
		int currentItem = Integer.MAX_VALUE / 2;
		//让图片从第一张开始播放
        currentItem = currentItem - currentItem % tipImages.size();
		tipPager.setCurrentItem(currentItem);

		apOkButton = (Button) findViewById(R.id.btnCnntAPOK);
		apOkButton.setOnClickListener(this);
		apDoButton = (Button) findViewById(R.id.btnCnntAPDo);
		apDoButton.setOnClickListener(this);

		//delay displaying tips
        scheduleTipStart();

		//show first step
		step1Layout = (LinearLayout) findViewById(R.id.layWifiSetup1);
		step1Layout.setVisibility(View.VISIBLE);

		if (AppCustomize.appType != CamType.ESNAPP_HDMINICAM_PRO
                && AppCustomize.appType != CamType.ESNAPP_P2PLIVECAM)
			step2View = LayoutInflater.from(this).inflate(R.layout.lay_wifisetup_step2, null);
		else
			step2View = LayoutInflater.from(this).inflate(R.layout.lay_wifisetup_step2_hdpro, null);
        step2View.setVisibility(View.GONE);

        step2Container.addView(step2View);

        progressText = (TextView) step2View.findViewById(R.id.lbShowProg);

		setupButton = (Button) step2View.findViewById(R.id.btnSetupCamWIFI);
		setupButton.setText(getResources().getString(R.string.str_StartsetupWIFI));
		setupButton.setOnClickListener(this);

		saveButton = (Button) step2View.findViewById(R.id.btnSave);
		saveButton.setOnClickListener(this);
		saveButton.setVisibility(View.GONE);

		ssidSpinner =  (Spinner)  step2View.findViewById(R.id.edSSID);
		refreshButton =  (ImageButton)  step2View.findViewById(R.id.btnRefresh);
        pwdEdit = (EditText) step2View.findViewById(R.id.edPwd);

        refreshButton.setOnClickListener(this);

		if (AppCustomize.appType != CamType.ESNAPP_HDMINICAM_PRO
                && AppCustomize.appType != CamType.ESNAPP_P2PLIVECAM) {
			progressText.setVisibility(View.GONE);
			progressBar = (ProgressBar) step2View.findViewById(R.id.prgBar);
			progressBar.setMax(180);
			progressBar.setVisibility(View.GONE);
			progressBar.setProgress(0);

            step3Text = (TextView) step2View.findViewById(R.id.m_lbCfgStp3);
            // %S upper-cases the save-setup text.
            step3Text.setText(String.format("%s %S", getString(R.string.str_Step3), getString(R.string.str_saveSetup)));
            step3Text.setVisibility(View.GONE);

        } else {

            configInfoLayout = (LinearLayout) step2View.findViewById(R.id.layWifiConfigInfor);
            doCfgLayout = (RelativeLayout) step2View.findViewById(R.id.layDoWifiCfg);
            doCfgLayout.setVisibility(View.GONE);

            showPwdIcon =  (ImageView)  step2View.findViewById(R.id.ivShowPwd);
            showPwdIcon.setOnClickListener(this);

            //for doing state
            hdStateText =  (TextView) step2View.findViewById(R.id.lbCfgPostState);
            hdProgress =  (TaskProgress) step2View.findViewById(R.id.prgBar_hdpro);
            hdProgress.setShowText(false);
            hdProgress.setProgress(0);
        }

        tipText = (TextView) step2View.findViewById(R.id.tvNetAndPass);
        tipText.setText(String.format(getString(R.string.str_Step2)+getString(R.string.str_SetPWDaNet),  getString(R.string.str_StartsetupWIFI) ));
	}

    private void scheduleTipStart() {
        Message msg = Message.obtain();
        msg.what = MSG_WHAT_SHOW_TIPS;
        handler.sendMessageDelayed(msg, 2000);
    }


    /**
     * The setup button has two roles. After a successful configuration it opens the camera search
     * screen. Before that, it reads the inputs and either confirms straight away, when the phone
     * is on a camera-like SSID, or reruns the AP check with pendingConnect set so checkApStable
     * opens the dialog. The apDo button stores the AP flags for onResume and opens system Wi-Fi
     * settings.
     */
    @Override
	public void onClick(View v) {

        if (v == apOkButton) {
			cnntApLayout.setVisibility(View.VISIBLE);
			apExceptionLayout.setVisibility(View.GONE);

            apCheckFailed = false;
			startApCheck();

        }else if( v == apDoButton) {
			camStore.setSysCfg("Ap_oper", true);
			camStore.setSysCfg("Ap_cnnt_only", addApMode);
            apCheckFailed = false;
            openWifiSettings();

        } else if (v == noApFoundItem) {
			openHelp("wifisetup_ap_notfound.html");
		} else if (v == noApCheckedItem) {
			openHelp("wifisetup_ap_notchecked.html");
		} else if (v == refreshButton) {
            // Refresh acts only while Wi-Fi is connected; the current selection is saved first so
            // it can be reselected.
            if (isWifiConnected()) {
				saveSelectedSsid();
                requestPermissionsAndRefresh();
            }
        } else if (v == setupButton) {
            if (camCfgDone) {
                startActivity(new Intent(this, CamSehActivity.class));
                finishActivityDelayed();
            } else {
                pendingConnect = true;
				readInputs();
                if (isValidUid(getCurrentSsid()))
                    showConnectWifiDialog();
                else {
                    waitingApCheck = true;
                    clearFoundUids();

					showProgress(getString(R.string.str_WiFiSetup_CheckAP));

					apCheckCountdown = 15;
                    nvcP2PComm.StartSehP2PDeviceStatus();
                    if (!isTimerRunning())
                        startTimer();
                    checkApStable();
                }
            }
        } else if (v == saveButton) {
			// After a successful configuration this registers the camera; otherwise it clears
			// Ap_oper and closes.
			if (camCfgDone)
				finishSetup();
			else {
				camStore.setSysCfg("Ap_oper", false);
				finish();
			}
        } else if (v == showPwdIcon) {
            pwdVisible = !pwdVisible;
            if ( pwdVisible ) {
                pwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                showPwdIcon.setImageResource(R.drawable.password_show);
            }else {
                pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                showPwdIcon.setImageResource(R.drawable.password_hidden);
            }
        }
	}


    /**
     * readInputs must have run first, since the message formats selectedSsid and password; OK
     * starts the configuration.
     */
    private void showConnectWifiDialog() {

        AlertDialog.Builder buider = new AlertDialog.Builder(this, R.style.DialogStyle);

        String message = String.format(getString(R.string.strask_connect_wifi), selectedSsid.trim(), password.trim() );
        buider.setTitle(getString(R.string.app_name)).setMessage(message)
                .setPositiveButton(R.string.str_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startWifiConfig();
                    }
                }).setNegativeButton(R.string.str_Cancel, null);

        Dialog alertDialog = buider.create();
        if (!isFinishing())
            alertDialog.show();
    }

	/**
	 * The password is trimmed here. An out-of-range spinner position gives an empty SSID, which
	 * startWifiConfig rejects.
	 */
	private void readInputs() {
		selectedSsid = "";
        password = pwdEdit.getText().toString().trim();

        int pos = ssidSpinner.getSelectedItemPosition();
        if (pos < 0 || (pos >= ssidList.length)) {
            selectedSsid = "";
        } else
			selectedSsid = ssidList[pos];
	}

	/**
	 * Validates in this order: SSID equal to the camera UID, empty SSID, password length, then
	 * characters. Except for ESNAPP_IMINICAM, a non-empty password must have 5 or at least 8
	 * characters, so 7 fails and 5 passes. On success it arms the countdown, starts the library
	 * configuration, prepares the camera for the direct push and, if the helper is pending,
	 * restarts smart connection.
	 */
	void startWifiConfig() {
        if (selectedSsid.equalsIgnoreCase(targetUid))
            Toast.makeText(this, R.string.stralm_invalid_ssid, Toast.LENGTH_SHORT).show();
		else if (selectedSsid.length() < 1)
			Toast.makeText(this, R.string.stralm_InputSSID, Toast.LENGTH_SHORT).show();
        else if (AppCustomize.appType != CamType.ESNAPP_IMINICAM
                && password.length() > 0 && (password.length() < 8) && password.length() != 5){
			Toast.makeText(this, R.string.stralm_WIFIPwdLenError, Toast.LENGTH_SHORT).show();
		}
		else if( !isValidInput(selectedSsid, false) || !isValidInput(password, true))
			return;
        else {
			if (AppCustomize.appType != CamType.ESNAPP_HDMINICAM_PRO
                && AppCustomize.appType != CamType.ESNAPP_P2PLIVECAM) {
                progressText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                setupButton.setEnabled(false);
                setupButton.setTextColor(Color.GRAY);

                saveButton.setText(R.string.str_save);
                saveButton.setTextColor(Color.GRAY);
                saveButton.setEnabled(false);
                saveButton.setVisibility(View.GONE);

                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                cfgCountdown = 180;
            }else {

                doCfgLayout.setVisibility(View.VISIBLE);
                titleText.setText(getString(R.string.str_SetupCamWIFI));
                configInfoLayout.setVisibility(View.GONE);

                cfgCountdown = 220;
            }
            // Clears any earlier wait and online state, so success must be seen again during this
            // run.
            cfgWaitCountdown = -1;
            wifiConfigRunning = true;
			camOnline = false;

			startTimer();
            nvcP2PComm.StartWIFIConfig(selectedSsid.trim(), password.trim(), targetUid.trim(), 0, 0, 1);
			prepareCamera();

			if( apHelper.pending) {
				apHelper.resetState();
				apHelper.startSmartConnection(password, targetUid);
			}

            String text = String.format(getResources().getString(R.string.stralm_WIFICfgStart), cfgCountdown);
            progressText.setText(text);
        }
	}

    /**
     * An empty string passes. With allowEscapeChar, any character below 0x20 or above 0x7F fails.
     * In both modes a backslash, then x, then a character above '7' fails when that third
     * character exists: a backslash followed by x9 is rejected, while one followed by x4 passes.
     */
    private boolean isValidInput(String s, boolean allowEscapeChar) {
        if( s.equals(""))
            return true;

        try {
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (allowEscapeChar)  {
                    if (ch < 0X20 || ch > 0X7F) {
                        showLongToast(getString(R.string.str_invaliddata));
                        return false;
                    }else if (ch == '\\' && i + 2 < s.length() && s.charAt(i + 1) == 'x' &&
                                s.charAt(i + 2) > '7') {
                        showLongToast(getString(R.string.str_invaliddata));
                            return false;
                    }
                }else {
                    if (ch == '\\' && i + 2 < s.length() && s.charAt(i + 1) == 'x' &&
                            s.charAt(i + 2) > '7' ) {
                        showLongToast(getString(R.string.str_invaliddata));
                        return false;
                    }
                }
            }
        }catch (Exception e){
            showLongToast(getString(R.string.str_invaliddata));
            e.printStackTrace();
            return false;
        }
        return true;
    }

    void showLongToast(String info) {
        Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG).show();
    }

	/**
	 * Finds or adds the camera record for targetUid and, if it is online, pushes the credentials
	 * at once. camAccepted is reset on each call, so the tick retries the push.
	 */
	private void prepareCamera(){
		camera = camManager.findCamByUid(targetUid);
		if( camera == null ) {
			addCamIfMissing(targetUid);
			camera = camManager.findCamByUid(targetUid);
		}

		camAccepted = false;
        if( camera != null && camera.isOnline())
             camAccepted = camera.setWifiConfig(selectedSsid.trim(), password.trim(), 0, 0);
	}

	/**
	 * Saves a bare camera record only when the UID is not already stored.
	 */
	void addCamIfMissing(String uid) {
		BeanCam cam = new BeanCam();
        cam.setCamType(BeanCam.DEVTYPE_CAMERA);
		cam.setUID(uid);
		if( !CamManager.getInstance().hasDuplicateCam(uid, cam.getID()) )
			CamManager.getInstance().saveCam(cam);
	}
	
	/**
	 * A targetUid longer than five characters replaces any candidate UID. With a UID the camera is
	 * registered; without one the camera search screen opens. Either way the screen closes 100 ms
	 * later.
	 */
	void finishSetup() {

		if (targetUid.length() > 5)
			lastUid = targetUid;

        if (lastUid.length() > 0) {

            registerCam(lastUid);
			finishActivityDelayed();
        }
        else {
            startActivity(new Intent(this, CamSehActivity.class));
			finishActivityDelayed();
		}
    }

	/**
	 * Stops ticks first so no configuration logic runs before MSG_WHAT_FINISH closes the screen.
	 */
	void finishActivityDelayed() {

		stopTimer();

		Message msg = Message.obtain();
		msg.what = MSG_WHAT_FINISH;
		handler.sendMessageDelayed(msg, 100);
	}

	/**
	 * For a UID already stored it only refreshes the status. A new UID that fails the app's ID
	 * check gets a toast and nothing else. Otherwise it clears both countdowns, saves a camera
	 * named Cam, refreshes its status and refreshes the camera list.
	 */
	void registerCam(String uid) {
        BeanCam appcam;
		CamManager camManager;

		appcam = new BeanCam();
		appcam.setCamType(BeanCam.DEVTYPE_CAMERA);
		appcam.setUID(uid);
		appcam.setName("Cam");
        if( CamManager.getInstance().hasDuplicateCam(uid, appcam.getID()) ){
        	refreshCamStatus(uid);
		}else if (!AppCustomize.getInstance().isValidCameraId(uid)) {
			Toast.makeText(this, R.string.stralm_UIDInvalid, Toast.LENGTH_SHORT).show();
			return;
		}
		else{
			cfgCountdown = -1;
            cfgWaitCountdown = -1;

			camManager = CamManager.getInstance();

            //just add cam
            if( !camManager.hasDuplicateCam(uid, 0))
				camManager.saveCam(appcam);

			refreshCamStatus(uid);
			// tell CamListActivity to refresh
			CamListActivity camListActivity = CamListActivity.getInstance();
			if (camListActivity != null)
				camListActivity.refreshCamList();
		}
	}

	void refreshCamStatus(String uid){
		CamDevice camDevice = CamManager.getInstance().findCamByUid(uid);
		if( camDevice != null)
			camDevice.refreshStatus();
	}
		
	/**
	 * Refreshes the Wi-Fi list only after the network and Wi-Fi permissions are granted; denial
	 * shows a long toast.
	 */
	private void requestPermissionsAndRefresh() {

        String[] mPermissionList = new String[]{
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE };

        PermissionsUtil.requestPermission(WIFISetupActivity.this, new PermissionCallback() {
			@Override
			public void permissionGranted(@NonNull String[] permissions) {
				refreshWifiList();
			}
			@Override
			public void permissionDenied(@NonNull String[] perms) {
						Toast.makeText(WIFISetupActivity.this, getText(R.string.txt_wifisetup_PermissonTip), Toast.LENGTH_LONG).show();
			}
		},mPermissionList);
	}

    /**
     * An out-of-range position leaves savedSsid empty, so nothing is reselected.
     */
    void saveSelectedSsid() {
        savedSsid = "";
        int pos = ssidSpinner.getSelectedItemPosition();
        if (pos >= 0 && (pos < ssidList.length))
            savedSsid = ssidList[pos];
    }


    protected void openHelp(String title_help) {
		Intent intent = new Intent(this, HelpActivity.class);
		intent.putExtra("title_help",title_help);//传送参数
		startActivity(intent); 
	}


    /**
     * API levels above 10 use the standard Wi-Fi settings action; older levels address the
     * settings component directly.
     */
    private void openWifiSettings() {

        Intent intent;
        if(android.os.Build.VERSION.SDK_INT>10 ){
            intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS );
        }else{
            intent = new Intent();
            ComponentName comp=new ComponentName("com.android.settings","com.android.settings.WirelessSettings");
            intent.setComponent(comp);
            intent.setAction("android.intent.action.VIEW");
        }
        startActivity(intent);
    }

    void clearFoundUids() {

		synchronized (foundUids) {
			foundUids.clear();
			stableCount = 0;
		}
    }

    /**
     * Adds each UID once, and only when its LAN address, as formatted by CameraEntry.ipToString,
     * equals the single address compared here.
     */
    void addFoundUid(String uid, int lanIP) {

		synchronized (foundUids) {
			Logger.logWarn("P2PCam",  "onRecv.......AddFindUID;   uid :" + uid+";  Lanip:" + CameraEntry.ipToString(lanIP));
			if (foundUids.indexOf(uid) == -1) {
				if( CameraEntry.ipToString(lanIP).equals( "192.168.10.1")) {
					foundUids.add(uid);
				}
			}
		}
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * With five images, tipIndex stays in the range 0 to 4.
     */
    @Override
    public void onPageSelected(int position) {
        //更新标记
        tipIndex = position % tipImages.size();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Since setupMode is 1, every UID not yet stored becomes lastUid, which finishSetup uses when
	 * targetUid is too short.
	 */
	public void onUidCandidate(String uid) {
		if( setupMode != 0 && !CamManager.getInstance().hasDuplicateCam(uid, 0))
			lastUid = uid;
	}

    /**
     * During an AP check the UID goes to foundUids. Before configuration is done, a report for
     * targetUid marks the camera online whenever cfgCountdown is below 80, including -1 before
     * configuration starts. Every report is also forwarded to the handler as a candidate UID.
     */
    public void onDeviceStatus(String uid, int lanIP) {
		if( waitingApCheck )
			addFoundUid(uid, lanIP);

		if (!camCfgDone) {
			if (targetUid.equals(uid)) {
				if ( !waitingForCamera && cfgCountdown < 80)
					camOnline = true;

				if (camCfgDone && cfgWaitCountdown > 1)
					cfgWaitCountdown = 1;
			}

			Message message = Message.obtain();
			message.what = MSG_WHAT_UID_CANDIDATE;
			message.obj = uid;
			handler.sendMessage(message);
		}
	}

    /**
     * Acts only while step 2 is showing: it sets scanReceived and queues a poll, which then loads
     * the camera's AP list into the spinner.
     */
    public void triggerScan() {
        if (step2View.getVisibility() == View.VISIBLE)
            if (scanFromCam || !scanReceived) {
                scanReceived = true;

                Message message = Message.obtain();
                message.what = MSG_WHAT_SCAN_POLLING;
                handler.sendMessage(message);
            }
    }

    public void onIdle() {
    }

}
