/*
 * Edits a camera's DDNS settings: the embedded-DDNS enable flag, the port, and a third-party
 * provider with its account, password and domain. onCreate looks up the device; initViews binds
 * the widgets and, when a device exists, requests the DDNS config and fills the form through
 * updateViews. updateViews also copies device.ddnsInfo into the ddnsCfg snapshot with
 * FieldComparer. OK runs save, which checks the port, writes the form into device.ddnsInfo, saves
 * it, and reboots the device if the port changed. Back runs applyConfig, which writes the form
 * into ddnsInfo and compares it with the snapshot; on a difference, a dialog offers Save (the OK
 * path) or Reject (restore the snapshot). onDeviceEvent posts message 1 so updateViews reruns on
 * the handler's thread.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataDDNSCfg;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.FieldComparer;
import com.zenvonia.p2pComm.tools.StyleableToast.StyleableToast;

public class CamCfgDDNSActivity extends Activity implements View.OnClickListener {
    /**
     * Set at the end of onCreate and cleared in onDestroy; getInstance returns it, or null while
     * no screen is open.
     */
    static CamCfgDDNSActivity instance = null;

    private RelativeLayout titleLayout;
    private EsnCheckBox enableBox = null;
    private EditText portEdit = null;
    private TextView ddnsUrlText = null;
    private TextView ipUrlText = null;
    private TextView ddnsStatusText = null;
    private Spinner prdSpinner = null;
    private EditText accountEdit = null;
    private EditText pwdEdit = null;
    private EditText domainEdit = null;
    private TextView othStatusText = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private Button helpButton = null;

    private BeanCam cam = null;
    private CamDevice device = null;
    /**
     * Snapshot of device.ddnsInfo taken by each updateViews call. It is the baseline for detecting
     * edits and what Reject restores.
     */
    private P2PDataDDNSCfg ddnsCfg;
    private FieldComparer comparer;

    /**
     * Array position equals spinner position, and the chosen string is stored as OthDDNSType.
     * Entry 0, "none", is the fallback both for an unmatched device value and for no selection.
     */
    private final String[] providers = new String[]{
            "none",
            "dyndns.org",
            "freedns.afraid.org",
            "zoneedit.com",
            "no-ip.com",
            "ddns.oray.com"
    };

    private ArrayAdapter spinnerAdapter;

    public static CamCfgDDNSActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_ddns);

        cam = (BeanCam)this.getIntent().getSerializableExtra("cam");

        // ID 0 leaves device null. updateViews, save and applyConfig handle that.
        if(cam.getID() != 0){
            device = CamManager.getInstance().findCamById(cam.getID());
        }

        spinnerAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, providers);
        initViews();

        instance = this;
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

        enableBox = (EsnCheckBox)findViewById(R.id.chkEnableDDNS);
        portEdit = (EditText)findViewById(R.id.edDDNSPort);
        ddnsUrlText = (TextView)findViewById(R.id.lbURLDDNS);
        ipUrlText = (TextView)findViewById(R.id.lbURLIP);
        ddnsStatusText = (TextView)findViewById(R.id.lbEnbDDNSStatus);
        prdSpinner = (Spinner)findViewById(R.id.selDDNSPrd);
        accountEdit = (EditText)findViewById(R.id.edDDNSAccount);
        pwdEdit = (EditText)findViewById(R.id.edDDNSPwd);
        domainEdit = (EditText)findViewById(R.id.edDomain);
        othStatusText = (TextView)findViewById(R.id.lbThdDDNSStatus);
        okButton = (Button)findViewById(R.id.btnOK);
        cancelButton = (Button)findViewById(R.id.btnCancel);
        helpButton = (Button)findViewById(R.id.btnHelp);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        helpButton.setVisibility(View.GONE);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prdSpinner.setAdapter(spinnerAdapter);
        othStatusText.setText("");
        ddnsStatusText.setText("");

        // Without a device the form stays as laid out, and nothing is requested.
        if(device != null) {
            device.requestDDNSCfg();
            updateViews();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == okButton){
            save();
        }else if(v == cancelButton){
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here; applyConfig decides whether the screen closes.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            applyConfig();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes the form straight into device.ddnsInfo and then compares it with the ddnsCfg
     * snapshot. A port that does not parse shows a toast and keeps the screen open; unlike save,
     * there is no range check here.
     */
    private void applyConfig(){
        if(device == null || ! device.ddnsInfo.isSupportDDNS()){finish(); return;}

        if(ddnsCfg == null)
            ddnsCfg = new P2PDataDDNSCfg();

        if(comparer == null)
            comparer = new FieldComparer();

        try{
            device.ddnsInfo.Port = Integer.parseInt(portEdit.getText().toString());
        }catch(NumberFormatException ex){
            showToast(getString(R.string.str_port_error));
            return;
        }

        if(enableBox.isChecked()){
            // Bit value 2 is the embedded-DDNS enable flag. The mask 0xfffffffd clears only that
            // bit, so a status of 3 becomes 1.
            device.ddnsInfo.DDNSStatus |= 2;
        }else{
            device.ddnsInfo.DDNSStatus &= 0xfffffffd;
        }

        int selIndex = prdSpinner.getSelectedItemPosition();
        if(selIndex < 0) {
            selIndex = 0;
        }
        device.ddnsInfo.OthDDNSType = providers[selIndex];
        device.ddnsInfo.OthDDNSUser = accountEdit.getText().toString().trim();
        device.ddnsInfo.OthDDNSPwd = pwdEdit.getText().toString().trim();
        device.ddnsInfo.OthDDNSDomain = domainEdit.getText().toString().trim();

        // On any difference, the save dialog appears and this window is dimmed to 60%. With no
        // difference, the screen just closes.
        if(!comparer.fieldsEqual(ddnsCfg, device.ddnsInfo)) {
            showSaveDialog();
            setWindowAlpha(0.6f);
        }else{
            finish();
        }
    }

    // ---- FOR SHOW A SAVE DIALOG
    private void setWindowAlpha(float alpha){
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.alpha = alpha;
        getWindow().setAttributes(windowParams);
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons must be pressed. Reject copies the
     * snapshot back and closes. Save goes through the OK click path and then restores full
     * opacity. Width is 60% of the display width in landscape and 80% in portrait; for example,
     * 1080 px gives 864 px in portrait.
     */
    private void showSaveDialog(){
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lay_alertdialog_green);
        dialog.setCancelable(false);
        Button reject = (Button) dialog.findViewById(R.id.btnReject);
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Reject copies the snapshot back into device.ddnsInfo before closing.
                comparer.copyFields(ddnsCfg, device.ddnsInfo);
                finish();
            }
        });

        Button save = (Button) dialog.findViewById(R.id.btnSave);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CamCfgDDNSActivity.this.onClick(okButton);
                setWindowAlpha(1f);
            }
        });

        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6);
        }else{
            params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);
        }
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Enables and fills the form only when the device reports DDNS support; otherwise the controls
     * are disabled and keep their text. The URL, IP link and status show only when EmbDDNSURL is
     * longer than one character, and the IP link also needs a nonzero WAN_IPADDR. The snapshot is
     * retaken at the end of every call, so a device event resets the baseline for applyConfig.
     */
    public void updateViews()
    {
        if(device == null){return;}

        if(device.ddnsInfo.isSupportDDNS()){
            enableBox.setEnabled(true);
            portEdit.setEnabled(true);
            prdSpinner.setEnabled(true);
            accountEdit.setEnabled(true);
            pwdEdit.setEnabled(true);
            domainEdit.setEnabled(true);
            okButton.setEnabled(true);

            enableBox.setChecked(device.ddnsInfo.isEmbDDNSEnabled());
            portEdit.setText(String.format("%d", device.ddnsInfo.Port));

            if(device.ddnsInfo.EmbDDNSURL.length() > 1){
                ddnsUrlText.setText(device.ddnsInfo.EmbDDNSURL);
                if(device.ddnsInfo.WAN_IPADDR != 0){
                    ipUrlText.setText(String.format("http://%s:%d", CameraEntry.ipToString(device.ddnsInfo.WAN_IPADDR), device.ddnsInfo.Port));
                }else{
                    ipUrlText.setText("");
                }
                ddnsStatusText.setText(device.ddnsInfo.EmbDDNSStatus);
            }else{
                ddnsUrlText.setText("");
                ipUrlText.setText("");
                ddnsStatusText.setText("");
            }

            // The provider is matched case-insensitively. If nothing matches, i ends at
            // providers.length and is reset to 0, which selects "none".
            int i;
            for(i = 0; i < providers.length; i++){
                if(providers[i].compareToIgnoreCase(device.ddnsInfo.OthDDNSType) == 0)
                    break;
            }
            if(i >= providers.length)
                i = 0;
            prdSpinner.setSelection(i);

            accountEdit.setText(device.ddnsInfo.OthDDNSUser);
            pwdEdit.setText(device.ddnsInfo.OthDDNSPwd);
            domainEdit.setText(device.ddnsInfo.OthDDNSDomain);
            othStatusText.setText(device.ddnsInfo.OthDDNSStatus);
        }else{
            enableBox.setEnabled(false);
            portEdit.setEnabled(false);
            prdSpinner.setEnabled(false);
            accountEdit.setEnabled(false);
            pwdEdit.setEnabled(false);
            domainEdit.setEnabled(false);
            okButton.setEnabled(false);
        }

        if(ddnsCfg == null)
            ddnsCfg = new P2PDataDDNSCfg();

        if(comparer == null)
            comparer = new FieldComparer();

        comparer.copyFields(device.ddnsInfo, ddnsCfg);

        // An empty type from the device is stored as "none". This matches what applyConfig writes
        // back from spinner position 0, so an untouched form compares equal.
        if(ddnsCfg.OthDDNSType.equals("")){
            ddnsCfg.OthDDNSType = "none";
        }
    }

    public void onStatusUpdate() {

    }

    void showToast(String msg){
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

    /**
     * Returns true after a successful save, or when DDNS is unsupported. It returns false when the
     * device is null or offline, the port is invalid, the save fails or the wait is interrupted.
     * The enable bit is written into ddnsInfo before the port check, so a rejected port leaves
     * that bit already changed.
     */
    boolean save(){
        if(device != null){
            if(! device.isOnline()){
                showToast(String.format("%s\n%s: %s", getResources().getString(R.string.str_SaveFail),
                        getResources().getString(R.string.str_DevState), device.getStatusText()));
                finish();
            }else{
                if(! device.ddnsInfo.isSupportDDNS())return true;

                // The old port comes from the snapshot when one exists, so a port edit is detected
                // even though applyConfig may already have written it into ddnsInfo.
                int oldPort = (ddnsCfg != null) ? ddnsCfg.Port : device.ddnsInfo.Port;

                if(enableBox.isChecked()){
                    device.ddnsInfo.DDNSStatus |= 2;
                }else{
                    device.ddnsInfo.DDNSStatus &= 0xfffffffd;
                }

                try{
                    int port = Integer.parseInt(portEdit.getText().toString());
                    // Accepts 1 to 32767: "8080" passes, "40000" shows the port error, and
                    // non-numeric text is caught below.
                    if(port < 1 || port > 32767){
                        showToast(getString(R.string.str_port_error));
                        return false;
                    }
                    device.ddnsInfo.Port = port;
                }catch(Exception ex){
                    showToast(getString(R.string.str_port_error));
                    return false;
                }

                int selIndex = prdSpinner.getSelectedItemPosition();
                if(selIndex < 0) {
                    selIndex = 0;
                }
                device.ddnsInfo.OthDDNSType = providers[selIndex];
                device.ddnsInfo.OthDDNSUser = accountEdit.getText().toString().trim();
                device.ddnsInfo.OthDDNSPwd = pwdEdit.getText().toString().trim();
                device.ddnsInfo.OthDDNSDomain = domainEdit.getText().toString().trim();

                // When saveDDNSCfg returns false, the method falls through to return false with no
                // message.
                if(device.saveDDNSCfg()){
                    // A changed port triggers a reboot between 400 ms and 1000 ms sleeps, on the
                    // calling thread, which is the UI thread when reached from a click. An
                    // interrupt returns false without closing the screen.
                    if(oldPort != device.ddnsInfo.Port) {
                        try {
                            Thread.sleep(400);
                            device.reboot();// 重启设备
                            Thread.sleep(1000);
                            showToast(getString(R.string.strfun_rebootdev));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                    showToast(getResources().getString(R.string.str_oper_ok));
                    finish();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ignores events for other handles. Posting message 1 makes updateViews run on the handler's
     * thread, whichever thread calls this.
     */
    public void onDeviceEvent(long handle){
        if(device != null && handle == device.getHandle()){
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * Message 1 refreshes the form through updateViews, message 2 calls onStatusUpdate, and any
     * other code is ignored.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    updateViews();
                    break;
                case 2:
                    onStatusUpdate();
                    break;
                default:
                    break;
            }
        }
    };
}
