/*
 * Lets the user move an already added camera to another Wi-Fi network. The camera is asked to scan
 * when the screen opens and again on Refresh. A progress dialog covers the wait, and a delayed
 * message 2 ends it after 20 s. The scan list arrives when onConfigData is called on the instance
 * published through getInstance. That call posts message 1, so readWifiList fills ssids on the UI
 * thread. Save checks the chosen SSID and the password, asks for confirmation and sends both with
 * setWifiConfig. progressDialog being non-null marks a scan that is still awaited, and the
 * handler, the cancel listener and readWifiList all check or clear it.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataWifiApItem;
import com.zenvonia.p2pComm.P2PDataWifiInfor;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves a camera that is already added to another Wi-Fi: the camera scans, the user picks a
 * network from its list and types the password, Save sends both to the camera.
 */
public class CamCfgDevWifiSetupActivity extends Activity implements View.OnClickListener {

    /**
     * Set at the end of onCreate and cleared in onDestroy, so a config event that comes before the
     * screen exists or after it is gone finds no instance.
     */
    static CamCfgDevWifiSetupActivity instance = null;

    public static CamCfgDevWifiSetupActivity getInstance() { return instance; }

    private ImageView backButton = null;
    private ImageView refreshButton = null;
    private TextView titleText = null;
    private ListView wifiList = null;
    private EditText pwdEdit = null;
    private Button okButton = null;
    private RelativeLayout titleLayout = null;

    /**
     * Backing list of listAdapter. It is only changed in place with clear and add, so the adapter
     * keeps showing it. An index into it equals the list position that checkAndConfirm reads.
     */
    private List<String> ssids = new ArrayList<String>();
    private ArrayAdapter<String> listAdapter = null;
    /**
     * Non-null only while a scan answer is awaited.
     */
    private ProgressDialog progressDialog = null;

    private BeanCam cam = null;
    private CamDevice device = null;

    /**
     * Message 1 reads the scan list the camera sent. Message 2 ends a scan that got no answer.
     */
    private Handler messageHandler = new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what){
                case 1:
                    readWifiList();
                    break;
                case 2:
                    // If the list was already read or the user cancelled, the dialog is gone, so
                    // the late timeout stays silent.
                    if (progressDialog != null) {
                        dismissProgress();
                        showToast(getString(R.string.stralm_oper_timeout));
                    }
                    break;
            }
        }
    };

    /**
     * Cancelling only closes the dialog. The scan request is not withdrawn, so a list that arrives
     * later is still read into the screen.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dismissProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is why it sits right after
        // super.onCreate.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_devwifi);
        // The caller must pass the camera as a Serializable extra named "cam".
        cam = (BeanCam) getIntent().getSerializableExtra("cam");
        // An ID of 0 leaves device null, and nothing is scanned or sent.
        if (cam.getID() != 0) {
            device = CamManager.getInstance().findCamById(cam.getID());
        }
        initViews();
        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    void initViews(){
        titleLayout = (RelativeLayout) findViewById(R.id.layTitle);
        if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM) {
            titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
        }
        backButton = (ImageView) findViewById(R.id.btnBack);
        refreshButton = (ImageView) findViewById(R.id.btnRefresh);
        titleText = (TextView) findViewById(R.id.lbTitle);
        wifiList = (ListView) findViewById(R.id.lstWifi);
        pwdEdit = (EditText) findViewById(R.id.edWifiPwd);
        okButton = (Button) findViewById(R.id.btnOK);

        backButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // The title is the setup string followed by the camera name in square brackets.
        titleText.setText(String.format("%s[%s]", getString(R.string.str_SetupCamWIFI), cam.getName()));

        listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, ssids);
        wifiList.setAdapter(listAdapter);

        if (device != null)
            startScan();
    }

    @Override
    public void onClick(View v) {
        // Back always works. Every other button needs a device and is ignored without one.
        if (v == backButton) {
            finish();
        } else if (device == null) {
            return;
        } else if (v == refreshButton) {
            startScan();
        } else if (v == okButton) {
            checkAndConfirm();
        }
    }

    void startScan() {
        // An offline camera gets no scan request and no dialog. The toast shows its state instead.
        if (!device.isOnline()) {
            showToast(String.format("%s: %s", getString(R.string.str_DevState), device.getStatusText()));
            return;
        }
        // Closing an earlier dialog first keeps repeated refreshes from stacking dialogs.
        dismissProgress();
        // The list arrives as config event 1 (onConfigData); 20 s without it is a timeout.
        nvcP2PComm.startP2PDevWifiScan(device.getHandle());
        progressDialog = ProgressDialog.show(this, cam.getName(),
                getString(R.string.str_WiFiSetup_RefreshWifiList), true, true, cancelListener);
        // Clearing the pending timeout before scheduling a new one restarts the 20 s window.
        // Without it, a timer from an earlier refresh could end this scan early.
        messageHandler.removeMessages(2);
        messageHandler.sendEmptyMessageDelayed(2, 20000);
    }

    /**
     * Reads the camera's own list with its handle. CamManager.readWifiInfo reads handle 0, the
     * list of a camera hotspot during setup, so it is not used here.
     */
    void readWifiList() {
        long handle = device.getHandle();
        P2PDataWifiInfor wifiInfor = nvcP2PComm.readP2PDevWifiInforData(handle, new P2PDataWifiInfor());
        ssids.clear();
        // Items are read by index from 0 to number minus 1. A null item stops the loop, so the
        // list keeps only the items read before it. For example, if number is 5 and item 3 is
        // null, ssids holds 3 entries.
        for (int i = 0; i < wifiInfor.number; i++) {
            P2PDataWifiApItem item = nvcP2PComm.readP2PDevWifiApItem(handle, i, new P2PDataWifiApItem());
            if (item == null)
                break;
            ssids.add(item.ssid);
        }
        // A rescan can reorder the networks, so an old checked position could point at a different
        // SSID.
        wifiList.clearChoices();
        listAdapter.notifyDataSetChanged();
        // The timeout message may still be queued, but it then finds progressDialog null and does
        // nothing.
        dismissProgress();
    }

    void checkAndConfirm() {
        int pos = wifiList.getCheckedItemPosition();
        // getCheckedItemPosition gives a negative value when nothing is checked. The range check
        // turns that, or a stale position, into an empty SSID, which is rejected below.
        final String ssid = (pos >= 0 && pos < ssids.size()) ? ssids.get(pos).trim() : "";
        final String password = pwdEdit.getText().toString().trim();
        // The same rules as the setup wizard (WIFISetupActivity.startWifiConfig).
        if (ssid.length() < 1) {
            showToast(getString(R.string.stralm_InputSSID));
        } else if (AppCustomize.appType != AppCustomize.CamType.ESNAPP_IMINICAM
                && password.length() > 0 && password.length() < 8 && password.length() != 5) {
            showToast(getString(R.string.stralm_WIFIPwdLenError));
        } else {
            // The camera leaves its current network, so the choice is confirmed first.
            new AlertDialog.Builder(this, R.style.DialogStyle)
                    .setTitle(cam.getName())
                    .setMessage(String.format(getString(R.string.strask_connect_wifi), ssid, password))
                    .setPositiveButton(R.string.str_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveWifi(ssid, password);
                        }
                    })
                    .setNegativeButton(R.string.str_Cancel, null)
                    .show();
        }
    }

    void saveWifi(String ssid, String password) {
        // Online is checked again because the camera may have gone offline while the dialog was
        // open.
        if (!device.isOnline()) {
            showToast(String.format("%s\n%s: %s", getString(R.string.str_SaveFail),
                    getString(R.string.str_DevState), device.getStatusText()));
        } else if (device.setWifiConfig(ssid, password, 0, 0)) {
            showToast(getString(R.string.str_wificfged));
            finish();
        } else {
            showToast(getString(R.string.str_WIFI_SetupError));
        }
    }

    void dismissProgress() {
        // The null check makes repeated calls do nothing, so every path can call this without
        // tracking whether a dialog is open.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    void showToast(String info) {
        Toast.makeText(this, info, Toast.LENGTH_LONG).show();
    }

    public void onConfigData(long devHandle) {
        // Events for other devices are ignored.
        if (device != null && devHandle == device.getHandle()) {
            Message msg = Message.obtain();
            msg.what = 1;
            messageHandler.sendMessage(msg);
        }
    }
}
