/*
 * Edits a camera's alarm e-mail settings. On open it requests them, and onConfigData later posts
 * message 1, which reads them into emailCfg and fills the form. OK checks the port, copies the
 * form into emailCfg and sends it. If a server is set, a mail test starts under a progress dialog.
 * The test result is requested again every 2 s through message 2. onTestEvent posts message 3,
 * which reads the result. testPassed, countdown and progressDialog are shared by pollTestResult,
 * handleTestResult and dismissProgress. Clearing the dialog is what stops the poll loop, and after
 * a pass the loop finishes by closing the screen.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataEMailCfg;
import com.zenvonia.p2pComm.P2PDataEMailTestRes;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;

/**
 * Alarm e-mail settings of a camera: load them, save them, and let the camera send a test mail.
 * The FTP twin is CamCfgFTPActivity.
 */
public class CamCfgEMailActivity extends Activity implements View.OnClickListener {

    /**
     * Set at the end of onCreate and cleared in onDestroy. onConfigData and onTestEvent are
     * reached through it.
     */
    static CamCfgEMailActivity instance = null;

    public static CamCfgEMailActivity getInstance() { return instance; }

    private EditText serverEdit = null;
    private EditText portEdit = null;
    private CheckBox sslCheck = null;
    private EditText userEdit = null;
    private EditText pwdEdit = null;
    private EditText senderEdit = null;
    private EditText receiversEdit = null;
    private TextView resultText = null;
    private Button okButton = null;
    private ImageView backButton = null;
    private RelativeLayout titleLayout = null;

    /**
     * The same object is handed to the read, kept from its return value, filled from the form and
     * sent on save.
     */
    private P2PDataEMailCfg emailCfg = new P2PDataEMailCfg();
    private P2PDataEMailTestRes testRes = new P2PDataEMailTestRes();

    /**
     * Becomes true only on a test result of 1. From then on, the poll counts down to closing the
     * screen instead of asking again.
     */
    private boolean testPassed = false;
    /**
     * The number of polls left while a test runs. A value of 0 with a dialog open means the test
     * has timed out.
     */
    private int countdown = 0;

    private ProgressDialog progressDialog = null;
    private BeanCam cam = null;
    private CamDevice device = null;

    /**
     * Message 1 reads the settings the camera sent. Message 2 is the 2 s poll timer while a test
     * runs. Message 3 reads a test result.
     */
    private Handler messageHandler = new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what){
                case 1:
                    // device is non-null here, because onConfigData posts this message only for a
                    // matching device.
                    emailCfg = nvcP2PComm.readP2PDevEMailConfigData(device.getHandle(), emailCfg);
                    fillForm();
                    break;
                case 2:
                    pollTestResult();
                    break;
                case 3:
                    // Test results are read with the same device handle and into the same reused
                    // object.
                    testRes = nvcP2PComm.readP2PDevEMailTestResData(device.getHandle(), testRes);
                    handleTestResult();
                    break;
            }
        }
    };

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dismissProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_email);
        cam = (BeanCam) getIntent().getSerializableExtra("cam");
        // An ID of 0 leaves device null, and nothing is loaded or saved.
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
        serverEdit = (EditText) findViewById(R.id.edSMTPSev);
        portEdit = (EditText) findViewById(R.id.edSMTPPort);
        sslCheck = (CheckBox) findViewById(R.id.chkSSL);
        userEdit = (EditText) findViewById(R.id.edSMTPUser);
        pwdEdit = (EditText) findViewById(R.id.edSMTPPwd);
        senderEdit = (EditText) findViewById(R.id.edSender);
        receiversEdit = (EditText) findViewById(R.id.edReceivers);
        resultText = (TextView) findViewById(R.id.lbTestRes);
        okButton = (Button) findViewById(R.id.btnOK);
        backButton = (ImageView) findViewById(R.id.btnBack);

        okButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // Clears any failure text so no stale message shows.
        resultText.setText("");

        // The form is filled when the camera's answer arrives (onConfigData).
        if (device != null)
            nvcP2PComm.reqDevEMailConfig(device.getHandle());
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            validateAndSave();
        } else if (v == backButton) {
            finish();
        }
    }

    void fillForm() {
        serverEdit.setText(emailCfg.SMTPServer);
        portEdit.setText(String.format("%d", emailCfg.SMTPPort));
        // Any non-zero SSLEnabled value ticks the box.
        sslCheck.setChecked(emailCfg.SSLEnabled != 0);
        userEdit.setText(emailCfg.User);
        pwdEdit.setText(emailCfg.Pwd);
        senderEdit.setText(emailCfg.Sender);
        receiversEdit.setText(emailCfg.Receivers);
    }

    void dismissProgress(){
        // Without a dialog, countdown is left alone. That lets handleTestResult set it to 1 after
        // dismissing.
        if (progressDialog != null) {
            // Resetting countdown also stops the poll from rescheduling itself.
            countdown = 0;
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    void startTest(){
        // Closes any dialog from an earlier test before a new one opens.
        dismissProgress();
        testPassed = false;
        // 200 polls at 2 s each give the test up to about 400 s before it times out.
        countdown = 200;
        Message msg = Message.obtain();
        msg.what = 2;
        // The first poll runs 2 s after the request below is sent.
        messageHandler.sendMessageDelayed(msg, 2000);
        nvcP2PComm.reqDevEMailTestRes(device.getHandle());
        progressDialog = ProgressDialog.show(this, device.getName(),
                getString(R.string.str_email_test_wait), true, true, cancelListener);
    }

    void pollTestResult() {
        if (testPassed) {
            // After a pass, countdown is 1, so the next poll closes the screen about 2 s after
            // the success toast.
            if (countdown > 0) {
                --countdown;
                if (countdown == 0)
                    finish();
            }
        } else if (progressDialog != null) {
            if (!device.isOnline()) {
                dismissProgress();
                showToast(getString(R.string.str_oper_failed));
            } else if (countdown < 1) {
                dismissProgress();
                showToast(getString(R.string.stralm_oper_timeout));
            } else {
                // Each poll asks again, schedules the next one and uses up one count. Starting
                // from 200, the poll that sees 0 reports the timeout.
                nvcP2PComm.reqDevEMailTestRes(device.getHandle());
                Message msg = Message.obtain();
                msg.what = 2;
                messageHandler.sendMessageDelayed(msg, 2000);
                --countdown;
            }
        }
    }

    void showToast(String info) {
        Toast.makeText(this, info, Toast.LENGTH_LONG).show();
    }

    boolean validateAndSave() {
        // An empty port field saves port 25.
        int port = 25;
        // With no device, nothing is saved and no message is shown.
        if (device == null)
            return false;
        if (!device.isOnline()) {
            showToast(String.format("%s\n%s: %s", getString(R.string.str_SaveFail),
                    getString(R.string.str_DevState), device.getStatusText()));
            // An offline camera closes the screen after the toast, without saving.
            finish();
            return false;
        }
        try {
            String s = portEdit.getText().toString();
            if (s.length() > 0) {
                // Non-digit input makes parseInt throw, and the catch below reports it. Values
                // from 1 to 32767 pass. For example, 465 is accepted, while 0 or 70000 are
                // rejected.
                port = Integer.parseInt(s);
                if (port < 1 || port > 32767) {
                    showToast(getString(R.string.str_port_error));
                    return false;
                }
            }
        } catch (Exception e) {
            showToast(getString(R.string.str_port_error));
            return false;
        }
        emailCfg.SMTPServer = serverEdit.getText().toString().trim();
        emailCfg.SMTPPort = port;
        emailCfg.SSLEnabled = sslCheck.isChecked() ? 1 : 0;
        // The user name and password are kept exactly as typed. The server, sender and receiver
        // fields are trimmed.
        emailCfg.User = userEdit.getText().toString();
        emailCfg.Pwd = pwdEdit.getText().toString();
        emailCfg.Sender = senderEdit.getText().toString().trim();
        emailCfg.Receivers = receiversEdit.getText().toString().trim();
        // As with FTP, Tag 1 enables alarm mails when a server is given; Tag 0 disables them and
        // there is nothing to test.
        if (emailCfg.SMTPServer.length() > 1)
            emailCfg.Tag = 1;
        else
            emailCfg.Tag = 0;

        // A non-zero return is a failure. The form stays open so the user can save again.
        if (nvcP2PComm.setP2PDevEMailConfig(device.getHandle(), emailCfg) != 0) {
            showToast(getString(R.string.str_SaveFail));
            return false;
        }
        if (emailCfg.Tag == 0) {
            showToast(getString(R.string.str_oper_ok));
            finish();
        } else {
            startTest();
        }
        // Returns true once the settings are saved, whether or not a test was started.
        return true;
    }

    void handleTestResult() {
        // Result 0 means still pending, so polling continues. 1 means passed. Any other value is a
        // failure, and its message is shown on screen and as a toast.
        if (testRes.Result == 0) {
        } else if (testRes.Result == 1) {
            dismissProgress();
            testPassed = true;
            // The poll already scheduled then closes the screen.
            countdown = 1;
            showToast(getString(R.string.str_oper_ok));
        } else {
            // Dismissing the dialog zeroes countdown, so the poll loop stops. The failure text
            // stays in resultText after the toast.
            dismissProgress();
            resultText.setText(testRes.Msg);
            showToast(testRes.Msg);
        }
    }

    public void onConfigData(long devHandle) {
        // Events for other devices are ignored.
        if (device != null && devHandle == device.getHandle()) {
            Message msg = Message.obtain();
            msg.what = 1;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Signals that a test result is ready. It is posted as message 3 so the read and the dialog
     * handling happen on the UI thread.
     */
    public void onTestEvent(long devHandle){
        if (device != null && devHandle == device.getHandle()) {
            Message msg = Message.obtain();
            msg.what = 3;
            messageHandler.sendMessage(msg);
        }
    }

}
