/*
 * Lets the user view and edit a camera's DDNS settings. onCreate finds the P2PCamDevice for the
 * "cam" extra and builds the provider adapter. initViews then binds the widgets, asks the device
 * for its DDNS config and fills them through refreshFields; onDeviceUpdate posts message 1 so
 * later updates refill them on the handler's thread. OK runs saveSettings, which writes the
 * widgets into camDevice.ddnsConfig, saves it, reboots the device when the port changed, and
 * closes the screen on success.
 */
package com.zenvonia.BVCAM;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PCamDevice;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgDDNSActivity extends Activity
        implements View.OnClickListener {
    static CamCfgDDNSActivity instance = null;

    private EsnCheckBox enableCheckBox = null;
    private EditText portEdit = null;
    private TextView ddnsUrlLabel = null;
    private TextView ipUrlLabel = null;
    private TextView ddnsStatusLabel = null;
    private Spinner providerSpinner = null;
    private EditText accountEdit = null;
    private EditText passwordEdit = null;
    private EditText domainEdit = null;
    private TextView threadStatusLabel = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private Button helpButton = null;
    private ArrayAdapter providerAdapter;

    private BeanCam camBean = null;
    private P2PCamDevice camDevice = null;

    /**
     * Message 1 refills the fields and message 2 calls onDdnsUpdated; other codes are ignored.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case 1:
                    refreshFields();
                    break;
                case 2:
                    onDdnsUpdated();
                    break;
            }
        }
    };

    public static CamCfgDDNSActivity getInstance() {
        return instance;
    }

    public void onDeviceUpdate(int deviceId) {
        if(camDevice != null)
        {
            if(deviceId == camDevice.getDeviceId()) {
                Message msg = Message.obtain();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
    }

    void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * The chosen provider is saved by name into OthDDNSType. refreshFields maps a stored name back
     * to an index with a case-insensitive match.
     */
    private final String []providerNames = {
            "none",
            "dyndns.org",
            "freedns.afraid.org",
            "zoneedit.com",
            "no-ip.com",
            "ddns.oray.com" };

    void initViews()
    {
        enableCheckBox = (EsnCheckBox)findViewById(R.id.chkEnableDDNS);
        portEdit = (EditText)findViewById(R.id.edDDNSPort);
        ddnsUrlLabel = (TextView)findViewById(R.id.lbURLDDNS);
        ipUrlLabel = (TextView)findViewById(R.id.lbURLIP);
        ddnsStatusLabel = (TextView)findViewById(R.id.lbEnbDDNSStatus);
        providerSpinner = (Spinner)findViewById(R.id.selDDNSPrd);
        accountEdit = (EditText)findViewById(R.id.edDDNSAccount);
        passwordEdit = (EditText)findViewById(R.id.edDDNSPwd);
        domainEdit = (EditText)findViewById(R.id.edDomain);
        threadStatusLabel = (TextView)findViewById(R.id.lbThdDDNSStatus);

        okButton = (Button) findViewById(R.id.btnOK);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        helpButton = (Button)findViewById(R.id.btnHelp);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        helpButton.setVisibility(View.GONE);

        // providerAdapter must already exist; onCreate builds it before it calls initViews.
        providerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        providerSpinner.setAdapter(providerAdapter);
        threadStatusLabel.setText("");
        ddnsStatusLabel.setText("");

        if(camDevice != null)
        {
            camDevice.requestDDNSConfig();
            refreshFields();
        }
    }

    /**
     * When the device reports no DDNS support, every input and the OK button are disabled and the
     * fields keep their current text.
     */
    public void refreshFields()
    {
        if(camDevice != null)
        {
            if (camDevice.ddnsConfig.isSupportDDNS())
            {
                enableCheckBox.setEnabled(true);
                portEdit.setEnabled(true);
                providerSpinner.setEnabled(true);
                accountEdit.setEnabled(true);
                passwordEdit.setEnabled(true);
                domainEdit.setEnabled(true);
                okButton.setEnabled(true);

                enableCheckBox.setChecked(camDevice.ddnsConfig.isEmbDDNSEnabled());
                portEdit.setText(String.format("%d", camDevice.ddnsConfig.Port));

                // The embedded DDNS URL, IP link and status are shown only when the URL has more
                // than one character. A WAN address of 0 leaves the link blank.
                if(camDevice.ddnsConfig.EmbDDNSURL.length() > 1)
                {
                    ddnsUrlLabel.setText(camDevice.ddnsConfig.EmbDDNSURL);
                    if(camDevice.ddnsConfig.WAN_IPADDR != 0)
                    {
                        ipUrlLabel.setText(String.format("http://%s:%d",
                                NetUtil.ipToString(camDevice.ddnsConfig.WAN_IPADDR), camDevice.ddnsConfig.Port));
                    }
                    else
                    {
                        ipUrlLabel.setText("");
                    }
                    ddnsStatusLabel.setText(camDevice.ddnsConfig.EmbDDNSStatus);
                }
                else
                {
                    ddnsUrlLabel.setText("");
                    ipUrlLabel.setText("");
                    ddnsStatusLabel.setText("");
                }

                // If no name matches, the loop leaves i at providerNames.length, and it is reset
                // to 0, the "none" entry.
                int i = 0;
                for(i=0; i<providerNames.length; ++i)
                {
                    if(providerNames[i].compareToIgnoreCase(camDevice.ddnsConfig.OthDDNSType) == 0)
                    {
                        break;
                    }
                }
                if(i >= providerNames.length)
                    i = 0;
                providerSpinner.setSelection(i);
                accountEdit.setText(camDevice.ddnsConfig.OthDDNSUser);
                passwordEdit.setText(camDevice.ddnsConfig.OthDDNSPwd);
                domainEdit.setText(camDevice.ddnsConfig.OthDDNSDomain);

                threadStatusLabel.setText(camDevice.ddnsConfig.OthDDNSStatus);
            }
            else {
                enableCheckBox.setEnabled(false);
                portEdit.setEnabled(false);
                providerSpinner.setEnabled(false);
                accountEdit.setEnabled(false);
                passwordEdit.setEnabled(false);
                domainEdit.setEnabled(false);
                okButton.setEnabled(false);
            }
        }
    }

    public void onDdnsUpdated()
    {

    }

    /**
     * Returns true without saving when DDNS is unsupported, and false on an invalid port, a failed
     * save or an interrupted reboot wait. On success it closes the screen itself.
     */
    boolean saveSettings() {
        boolean bRet = false;

        if(camDevice != null)
        {
            if(!camDevice.ddnsConfig.isSupportDDNS())
                return true;

            int oldPort = camDevice.ddnsConfig.Port;

            // Bit value 2 of DDNSStatus follows the enable box. It is changed before the port
            // check, so a rejected port still leaves the bit updated in ddnsConfig.
            if(enableCheckBox.isChecked())
                camDevice.ddnsConfig.DDNSStatus |= 2;
            else
                camDevice.ddnsConfig.DDNSStatus = camDevice.ddnsConfig.DDNSStatus & ~2;

            do
            {
                try {
                    int port = Integer.parseInt(this.portEdit.getText().toString());
                    // Accepts 1..32767. Empty or non-numeric text makes parseInt throw, which
                    // takes the same error path.
                    if(port < 1 || port > 32767)
                    {
                        showToast(getString(R.string.str_port_error));
                        bRet = false;
                        break;
                    }
                    camDevice.ddnsConfig.Port = port;
                } catch (Exception ee) {
                    showToast(getString(R.string.str_port_error));
                    bRet = false;
                    break;
                }

                int pos = providerSpinner.getSelectedItemPosition();
                // A spinner with no selection reports -1, which is mapped to the "none" entry.
                if(pos < 0) pos = 0;
                camDevice.ddnsConfig.OthDDNSType = providerNames[pos];
                camDevice.ddnsConfig.OthDDNSUser = accountEdit.getText().toString().trim();
                camDevice.ddnsConfig.OthDDNSPwd = passwordEdit.getText().toString().trim();
                camDevice.ddnsConfig.OthDDNSDomain = domainEdit.getText().toString().trim();

                bRet = camDevice.saveDDNSConfig();
                if(bRet)
                {
                    // A port change, such as 80 to 8080, triggers a reboot. The 400 ms and 1000 ms
                    // waits run on the calling thread, which is the main thread when called from
                    // onClick. An interrupt returns false and keeps the screen open.
                    if(oldPort != camDevice.ddnsConfig.Port)
                    {
                        //重启设备
                        try {
                            Thread.sleep(400);
                            camDevice.rebootDevice();
                            Thread.sleep(1000);
                            showToast(getString(R.string.strfun_rebootdev));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            bRet = false;
                            break;
                        }
                    }

                    this.finish();
                }
            }while(false);
        }

        return bRet;
    }

    @Override
    public void onClick(View v) {
        // The result is not checked here because saveSettings closes the screen itself on success.
        if(v == okButton) {
            this.saveSettings();
        }else
        if(v == cancelButton) {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题
        setContentView(R.layout.activity_cam_cfg_ddns);
        camBean = (BeanCam)this.getIntent().getSerializableExtra("cam");
        // An ID of 0 leaves camDevice null; the fields then stay empty, and OK returns false
        // without closing the screen.
        if(camBean.getID() != 0)
        {
            camDevice = P2PCamManager.getInstance().getCamDevice(camBean.getID());
        }

        providerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, providerNames);
        initViews();

        // Set last and cleared in onDestroy, so getInstance returns null outside this screen's
        // lifetime.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
