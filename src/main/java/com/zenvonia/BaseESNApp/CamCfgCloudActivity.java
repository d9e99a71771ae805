/*
 * Lets the user view and extend a camera's cloud-storage service and switch its cloud recording
 * and voice recording on or off. onCreate reads the "cam" extra and looks up the CamDevice through
 * CamManager. initViews wires the widgets and calls reloadDevice, which asks the device for its
 * key list, service info and cloud config, then draws them with refreshUi. A key can be typed,
 * scanned or picked from the list; confirmKey checks it and shows the projected end time, and
 * registerKey sends it and reports the result code before reloading. Checkbox changes go through
 * onCheckChanged to saveSettings, which writes both flags to device.cloudCfg.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataCloudKeyInfor;
import com.zenvonia.p2pComm.P2PDataCloudKeyRegRes;
import com.zenvonia.p2pComm.TimeLine.TimeFormatter;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.StyleableToast.StyleableToast;

public class CamCfgCloudActivity extends Activity implements View.OnClickListener, EsnCheckBox.OnCheckChangeListener {
    /**
     * Holds the open activity, so code outside it can reach this screen. It is set at the end of
     * onCreate, cleared in onDestroy, and is null while no such screen exists.
     */
    static CamCfgCloudActivity instance = null;

    private RelativeLayout titleLayout;
    private LinearLayout cloudTimeLayout;
    private LinearLayout cloudKeysLayout;
    EditText endTimeText;
    EsnCheckBox cloudEnableBox;
    EsnCheckBox voiceRecBox;
    ListView keyList;

    private CloudKeyAdapter keyAdapter;

    private Button scanButton = null;
    private Button inputButton = null;
    private Button cancelButton = null;
    private Button helpButton = null;
    private ProgressDialog progressDialog = null;

    private BeanCam cam = null;
    private CamDevice device = null;

    /**
     * Start of the extension period, in seconds, set by confirmKey to the later of the current
     * service end and now. registerKey passes it to the device.
     */
    private long pendingEndTime;
    /**
     * The uppercased, trimmed key that confirmKey checked. The confirm dialog's OK callback
     * registers this form rather than the raw input.
     */
    private String pendingKey;

    /**
     * Created on the thread that builds the activity and uses that thread's looper. Message 1
     * redraws through refreshUi; any other code is ignored.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    refreshUi();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_cloud);

        // The "cam" extra must be present. An ID of 0 leaves device null.
        cam = (BeanCam)this.getIntent().getSerializableExtra("cam");

        if(cam.getID() != 0){
            device = CamManager.getInstance().findCamById(cam.getID());
        }

        // The adapter receives the device before initViews attaches it to the list.
        keyAdapter = new CloudKeyAdapter(this, device);
        initViews();

        instance = this;
    }

    /**
     * Issues three device requests, then redraws at once from device.cloudServInfo and
     * device.cloudCfg as they stand at that moment.
     */
    void reloadDevice(){
        device.requestCloudKeyList();
        device.loadCloudServInfo();
        device.requestCloudCfg();
        refreshUi();
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    void initViews()
    {
        titleLayout = (RelativeLayout)findViewById(R.id.layTitle);
        if(AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM) {
            titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
        }

        cloudTimeLayout = (LinearLayout)findViewById(R.id.layCloudServTime);
        cloudKeysLayout = (LinearLayout)findViewById(R.id.layCloudServKeys);
        endTimeText = (EditText)findViewById(R.id.edEndTime);
        cloudEnableBox = (EsnCheckBox)findViewById(R.id.chkCloudEnb);
        voiceRecBox = (EsnCheckBox)findViewById(R.id.chkRecVoice);
        keyList = (ListView)findViewById(R.id.lstKey);

        voiceRecBox.listener = this;
        cloudEnableBox.listener = this;

        scanButton = (Button)findViewById(R.id.btnScan);
        inputButton = (Button)findViewById(R.id.btnInput);
        cancelButton = (Button)findViewById(R.id.btnCancel);
        helpButton = (Button)findViewById(R.id.btnHelp);

        scanButton.setOnClickListener(this);
        inputButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        helpButton.setVisibility(View.GONE);

        keyList.setAdapter(keyAdapter);
        keyList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id ) {
                onKeyItemSelected(position);
            }
        });

        // Hides the end-time row for that app variant; the checkboxes and key list stay visible.
        if(AppCustomize.getInstance(this).isBvOrFrcam()){
            cloudTimeLayout.setVisibility(View.GONE);
        }

        reloadDevice();
    }

    /**
     * A nonzero EndTmv (seconds) means a service period exists. It is multiplied by 1000 to give
     * milliseconds for TimeFormatter, so 1,700,000,000 becomes 1,700,000,000,000. With zero, the
     * "unused" text is shown and both boxes are unchecked and locked so they cannot be toggled.
     */
    void refreshUi(){
        if(device.cloudServInfo.EndTmv != 0){
            endTimeText.setText(TimeFormatter.format(device.cloudServInfo.EndTmv * 1000));
            cloudEnableBox.setChecked(device.cloudCfg.isEnabledCloudSave());
            cloudEnableBox.setClickable(true);
            voiceRecBox.setChecked(device.cloudCfg.isEnabledAudioRec());
            voiceRecBox.setClickable(true);
        }else{
            endTimeText.setText(getText( R.string.str_use_cloud_keyunused));
            cloudEnableBox.setChecked(false);
            cloudEnableBox.setClickable(false);
            voiceRecBox.setChecked(false);
            voiceRecBox.setClickable(false);
        }
        keyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if(v == scanButton){
            startScan();
        }else if(v == inputButton){
            showKeyInput();
        }else if(v == cancelButton){
            finish();
        }
    }

    /**
     * Request code 1 is what onActivityResult matches on.
     */
    void startScan()
    {
        Intent scanIntent = new Intent(this, CaptureActivity.class);
        this.startActivityForResult(scanIntent, 1);
    }

    void showKeyInput()
    {
        final EditText edit = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.str_use_cloud_keyinput))
                .setView(edit)
                .setPositiveButton(getString(R.string.str_OK), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        String key = edit.getText().toString().trim();
                        submitKey(key);
                    }
                })
                .setNegativeButton(getString(R.string.str_Cancel), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The scanner returns the key in the "bar_code" extra. A cancelled or empty scan does
            // nothing.
            String qrCode = (String)data.getSerializableExtra("bar_code");
            if (qrCode != null) {
                confirmKey(qrCode);
            }
        }
    }

    public void onKeyItemSelected(int pos){
        P2PDataCloudKeyInfor infor = (P2PDataCloudKeyInfor)keyAdapter.getItem(pos);
        // Only entries with Status 1 can be picked. A null entry or any other status is ignored.
        if(infor == null || infor.Status != 1){return;}
        confirmKey(infor.Key);
    }

    /**
     * Swaps every src character for dst in place. The length never changes, so the loop bound
     * taken once stays valid.
     */
    void replaceChar(StringBuilder key, char src, char dst){
        int c = key.length();
        for(int i = 0; i < c; i++) {
            if(key.charAt(i) == src){
                key.setCharAt(i, dst);
            }
        }
    }

    /**
     * Only typed keys are normalized this way; scanned keys and list keys go straight to
     * confirmKey. Uppercasing first lets lowercase letters map too: "ab_io" becomes "AB_IO", then
     * "AB_I0", then "AB-I0", then "AB-10".
     */
    void submitKey(final String key)
    {
        StringBuilder bdKey = new StringBuilder(key.toUpperCase());
        replaceChar(bdKey, 'O', '0');
        replaceChar(bdKey, '_', '-');
        replaceChar(bdKey, 'I', '1');
        confirmKey(bdKey.toString().trim());
    }

    /**
     * Rejects a key whose type is negative or whose day count is outside 1 to 999, with a toast.
     * Otherwise the extension starts at the later of EndTmv and now. For example, with an expired
     * EndTmv and 30 days, the new end is now + 2,592,000 s. The largest count, 999 × 86,400 =
     * 86,313,600, still fits in an int.
     */
    void confirmKey(final String key)
    {
        String k = key.toUpperCase().trim();

        int type = P2PDataCloudKeyInfor.getKeyType(k);
        if(type < 0){
            showError(getString(R.string.str_use_cloud_invalid_key));
            return;
        }

        int days = P2PDataCloudKeyInfor.getKeyActiveDays(k);
        if(days < 1 || days > 999){
            showError(getString(R.string.str_use_cloud_invalid_key));
            return;
        }

        String name = keyAdapter.getKeyTypeText(k);
        pendingEndTime = device.cloudServInfo.EndTmv;
        long CurTime = System.currentTimeMillis() / 1000;
        if(pendingEndTime < CurTime)
        {
            pendingEndTime = CurTime;
        }
        long NewEndTime = pendingEndTime + days * 24 * 3600;
        String msg = String.format(getString(R.string.str_cfm_cloud_reg_key), k, name,
                TimeFormatter.format(pendingEndTime * 1000),
                TimeFormatter.format(NewEndTime * 1000));
        pendingKey = k;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setTitle(device.getName());
        builder.setPositiveButton(getString(R.string.str_OK), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                registerKey(pendingKey);
            }
        });
        builder.setNegativeButton(getString(R.string.str_Cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * A null result shows a failure toast and skips the reload. Every other result is shown in a
     * dialog and followed by reloadDevice. Code 0 also turns cloud saving on and saves it if it
     * was off, and codes 1 and 5 share the "already used" message.
     */
    void registerKey(String key){
        P2PDataCloudKeyRegRes res = device.registerCloudKey(key, 0, pendingEndTime);
        if(res == null) {
            showError(getString(R.string.str_oper_failed));
            return;
        }

        switch (res.RegRes){
            case 0:
                showMessage(getString(R.string.str_oper_ok), true);
                if(! device.cloudCfg.isEnabledCloudSave()){
                    device.cloudCfg.setCloudSaveEnabled(true);
                    device.saveCloudCfg();
                }
                reloadDevice();
                return;
            case 1:
            case 5:
                // EvtTime is in seconds. The 1000L factor makes the product a long before
                // formatting.
                showMessage(String.format(getString(R.string.str_cfm_cloud_keybeenused), TimeFormatter.format(res.EvtTime * 1000L)), true);
                reloadDevice();
                return;
            case 2:
                showMessage(getString(R.string.stralm_UIDInvalid), true);
                reloadDevice();
                return;
            case 3:
                showMessage(getString(R.string.str_use_cloud_invalid_key), true);
                reloadDevice();
                return;
            case 4:
                showMessage(getString(R.string.str_oper_failed) + " : " + res.Tag1, true);
                reloadDevice();
                return;
            default:
                showMessage(getString(R.string.stralm_UnknowErr) + " : " + res.RegRes, true);
                reloadDevice();
                return;
        }
    }

    void showError(final String msg)
    {
        showMessage(msg, false);
    }

    /**
     * With inDlg true, shows a dialog titled with the device name. With false, shows a long
     * StyleableToast with a font loaded from assets.
     */
    void showMessage(final String msg, boolean inDlg)
    {
        if(inDlg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(msg);
            builder.setTitle(device.getName());

            builder.setPositiveButton(getString(R.string.str_OK), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.create().show();
        }else{
            StyleableToast alert = new StyleableToast.Builder(this)
                    .length(Toast.LENGTH_LONG)
                    .text(msg)
                    .textColor(Color.WHITE)
                    .typeface(Typeface.createFromAsset(getAssets(), "fonts/HanHei-SC-bold.otf"))
                    .backgroundColor(getResources().getColor(R.color.clr_AppTheme))
                    .build();
            if(alert != null)
                alert.show();
        }
    }

    /**
     * Both checkboxes report here, and either change saves both flags together.
     */
    @Override
    public boolean onCheckChanged(EsnCheckBox checkBox) {
        saveSettings();
        return true;
    }

    /**
     * With no device, nothing happens. An offline device gets an error toast and the screen
     * closes. Otherwise both checkbox states are copied into device.cloudCfg and saved.
     */
    void saveSettings(){
        if(device != null){
            if(! device.isOnline()){
                showError(String.format("%s\n%s: %s", getResources().getString(R.string.str_SaveFail),
                        getResources().getString(R.string.str_DevState), device.getStatusText()));
                finish();
            }else{
                device.cloudCfg.setAudioRecordEnb( voiceRecBox.isChecked() );
                device.cloudCfg.setCloudSaveEnabled(cloudEnableBox.isChecked());

                device.saveCloudCfg();
            }
        }
    }
}
