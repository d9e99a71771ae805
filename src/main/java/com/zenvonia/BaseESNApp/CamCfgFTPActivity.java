/*
 * Edits a camera's FTP upload settings (server, port, user, password, directory) and, when a
 * server is set, has the device run an upload test after saving. The form is filled from the
 * device's ftpCfg, and a copy kept in ftpCfg is the baseline for spotting unsaved edits on Back.
 * OK validates the port, writes the form into the device config and saves; a test is then polled
 * every two seconds through messageHandler until onTestEvent reports a result or about 400 seconds
 * pass. onConfigData and onTestEvent hand device events to that handler so the views change on its
 * thread.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataFtpCfg;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.FieldComparer;
import com.zenvonia.p2pComm.tools.StyleableToast.StyleableToast;

public class CamCfgFTPActivity extends Activity implements View.OnClickListener {

    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null outside
     * that span.
     */
    static CamCfgFTPActivity instance = null;

    public static CamCfgFTPActivity getInstance() { return instance; }

    private EditText serverEdit = null;
    private EditText portEdit = null;
    private EditText userEdit = null;
    private EditText pwdEdit = null;
    private EditText dirEdit = null;
    private TextView resultText = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private Button helpButton = null;
    private FieldComparer cfgHelper;
    /**
     * Baseline copy of device.ftpCfg taken in fillForm; compared with the edited config on Back
     * and copied back on discard.
     */
    private P2PDataFtpCfg ftpCfg;
    private RelativeLayout titleLayout = null;

    /**
     * Set by a test result of 1 and cleared when a new test starts; it switches pollTestResult
     * from waiting to closing.
     */
    private boolean testPassed = false;
    /**
     * Remaining poll rounds: 200 while a test is waiting, 1 after a pass so the next tick closes
     * the screen, 0 once the wait dialog is dismissed.
     */
    private int countdown = 0;

    private ProgressDialog progressDialog = null;
    private BeanCam cam = null;
    private CamDevice device = null;

    /**
     * Message 1 refills the form after a config reply, 2 is the two-second poll tick, 3 a test
     * result.
     */
    private Handler messageHandler = new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what){
                case 1:
                    fillForm();
                    break;
                case 2:
                    pollTestResult();
                    break;
                case 3:
                    handleTestResult();
                    break;
            }
        }
    };

    /**
     * Dismissing also zeroes countdown and clears progressDialog, so the next tick while waiting
     * does nothing and queues no further tick.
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
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_ftp);
        cam = (BeanCam) getIntent().getSerializableExtra("cam");
        // An ID of 0 leaves device null: the form stays empty, Back just closes and OK does
        // nothing.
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
        serverEdit = (EditText) findViewById(R.id.edFTPSev);
        portEdit = (EditText) findViewById(R.id.edFTPPort);
        userEdit = (EditText) findViewById(R.id.edFTPUser);
        pwdEdit = (EditText) findViewById(R.id.edFTPPwd);
        dirEdit = (EditText) findViewById(R.id.edFTPDir);
        resultText = (TextView) findViewById(R.id.lbTestRes);
        okButton = (Button) findViewById(R.id.btnOK);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        helpButton = (Button) findViewById(R.id.btnHelp);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        helpButton.setVisibility(View.GONE);
        resultText.setText("");

        if (device != null) {
            // The reply arrives later through onConfigData; meanwhile the form shows the values
            // already held and takes the first baseline.
            device.requestFtpCfg();
            fillForm();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            validateAndSave();
        } else if (v == cancelButton) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true stops the system from closing the screen; saveFormToConfig either
            // closes or asks whether to keep the edits.
            saveFormToConfig();
            ret = true;
        } else
            ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    /**
     * Writes the form into device.ftpCfg without sending it, then compares with the baseline.
     * Unlike OK, the port is not range checked here, and text that is not a number shows a toast
     * and keeps the screen open. Tag becomes 1 only when the trimmed server text is longer than
     * one character, e.g. "ftp.x" gives 1 while "a" or blanks give 0.
     */
    private void saveFormToConfig() {
        // An empty port field falls back to 21.
        int port = 21;
        if (device == null) {
            finish();
            return;
        }
        String s = portEdit.getText().toString();
        if (s.length() > 0) {
            try {
                port = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                showToast(getString(R.string.str_port_error));
                return;
            }
        }
        device.ftpCfg.FTPServer = serverEdit.getText().toString().trim();
        device.ftpCfg.Port = port;
        device.ftpCfg.User = userEdit.getText().toString();
        device.ftpCfg.Pwd = pwdEdit.getText().toString();
        device.ftpCfg.Dir = dirEdit.getText().toString();
        if (device.ftpCfg.FTPServer.length() > 1)
            device.ftpCfg.Tag = 1;
        else
            device.ftpCfg.Tag = 0;
        // Any difference, a changed Tag included, opens the keep-or-discard dialog and dims the
        // window to 0.6.
        if (!cfgHelper.fieldsEqual(ftpCfg, device.ftpCfg)) {
            showSaveFailDialog();
            setWindowAlpha(0.6f);
        } else
            finish();
    }

    private void setWindowAlpha(float v) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = v;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * The dialog cannot be cancelled, so one button must be chosen. Its width is 60% of the
     * display in landscape and 80% in portrait, e.g. 864 px on a 1080 px wide portrait screen.
     */
    private void showSaveFailDialog(){
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lay_alertdialog_green);
        dialog.setCancelable(false);
        ((Button)dialog.findViewById(R.id.btnReject)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Discarding copies the snapshot back into the device config before closing.
                cfgHelper.copyFields(ftpCfg, device.ftpCfg);
                finish();
            }
        });
        ((Button)dialog.findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Reuses the OK path, which can still reject the port and leave the screen open,
                // then undoes the dimming.
                CamCfgFTPActivity.this.onClick(okButton);
                setWindowAlpha(1.0f);
            }
        });

        dialog.show();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        int oriention = getResources().getConfiguration().orientation;
        if (oriention == Configuration.ORIENTATION_LANDSCAPE)
            layoutParams.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6);
        else
            layoutParams.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Shows the device's ftpCfg, with the port printed in decimal, and retakes the baseline. Each
     * config reply thus overwrites unsaved edits in the form and resets what Back compares
     * against.
     */
    public void fillForm() {
        if (device != null) {
            serverEdit.setText(device.ftpCfg.FTPServer);
            portEdit.setText(String.format("%d", device.ftpCfg.Port));
            userEdit.setText(device.ftpCfg.User);
            pwdEdit.setText(device.ftpCfg.Pwd);
            dirEdit.setText(device.ftpCfg.Dir);
            if (ftpCfg == null)
                ftpCfg = new P2PDataFtpCfg();
            if (cfgHelper == null)
                cfgHelper = new FieldComparer();
            cfgHelper.copyFields(device.ftpCfg, ftpCfg);
        }
    }

    /**
     * countdown is zeroed with the dialog, so pollTestResult, which acts only after a pass or
     * while a dialog exists, stops queuing ticks.
     */
    void dismissProgress(){
        if (progressDialog != null) {
            countdown = 0;
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Any earlier wait is cleared first, so the progressDialog check passes whenever device is
     * set. Offline: a failure toast with the device status, then the screen closes. Online: the
     * pass flag is reset, 200 poll rounds are allowed, the first tick is queued for 2000 ms, the
     * device is asked to test and a cancelable wait dialog titled with the device name opens.
     */
    void startTest(){
        dismissProgress();
        if (progressDialog == null && device != null) {
            if (!device.isOnline()) {
                showToast(String.format("%s\n%s: %s", getResources().getString(R.string.str_SaveFail),
                        getResources().getString(R.string.str_DevState), device.getStatusText()));
                finish();
            } else {
                testPassed = false;
                countdown = 200;
                Message msg = Message.obtain();
                msg.what = 2;
                messageHandler.sendMessageDelayed(msg, 2000);
                device.checkFtpTest();
                progressDialog = ProgressDialog.show(this, device.getName(),
                        getString(R.string.str_ftp_test_wait), true, true, cancelListener);
            }
        }
    }

    /**
     * Ticks run 2000 ms apart. After a pass it counts down and finishes at zero; with countdown 1
     * from handleTestResult that is the next tick. While waiting it stops on an offline device,
     * otherwise it asks the device again and either reschedules or reports a timeout. Trace from
     * 200: ticks 1 to 200 reschedule and bring countdown to 0, tick 201 shows the timeout, about
     * 402 seconds after the test began.
     */
    public void pollTestResult() {
        if (testPassed) {
            if (countdown > 0){
                --countdown;
                if (countdown == 0){
                    finish();
                } else {
                    Message msg = Message.obtain();
                    msg.what = 2;
                    messageHandler.sendMessageDelayed(msg, 2000);
                }
            }
        } else if (progressDialog != null){
            if (!device.isOnline()) {
                dismissProgress();
                showToast(getString(R.string.str_oper_failed));
            } else {
                device.checkFtpTest();
                if (countdown < 1) {
                    dismissProgress();
                    showToast(getString(R.string.stralm_oper_timeout));
                } else {
                    Message msg = Message.obtain();
                    msg.what = 2;
                    messageHandler.sendMessageDelayed(msg, 2000);
                    --countdown;
                }
            }
        }
    }

    /**
     * Long white toast on the theme colour in the bundled bold font; every message on this screen
     * goes through it.
     */
    void showToast(String info) {
        StyleableToast st = new StyleableToast.Builder(this)
                .length(Toast.LENGTH_LONG)
                .text(info)
                .textColor(Color.WHITE)
                .typeface(Typeface.createFromAsset(getAssets(), "fonts/HanHei-SC-bold.otf"))
                .backgroundColor(getResources().getColor(R.color.clr_AppTheme))
                .build();
        if (st != null)
            st.show();
    }

    /**
     * An offline device fails the save with a status toast and closes the screen. A blank port
     * gives 21, otherwise only 1 to 32767 passes, so "0", "40000" or "abc" show a toast and
     * nothing is written. The form then goes into device.ftpCfg with the same Tag rule as Back. An
     * accepted save with Tag 0 closes at once, with Tag 1 it starts the test; a rejected save
     * returns false and the screen stays as it is.
     */
    boolean validateAndSave() {
        boolean ret = false;
        int port = 21;
        if (device == null)
            return false;
        if (!device.isOnline()) {
            showToast(String.format("%s\n%s: %s", getResources().getString(R.string.str_SaveFail),
                    getResources().getString(R.string.str_DevState), device.getStatusText()));
            finish();
            return false;
        }
        try {
            String s = portEdit.getText().toString();
            if (s.length() > 0) {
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
        device.ftpCfg.FTPServer = serverEdit.getText().toString().trim();
        device.ftpCfg.Port = port;
        device.ftpCfg.User = userEdit.getText().toString();
        device.ftpCfg.Pwd = pwdEdit.getText().toString();
        device.ftpCfg.Dir = dirEdit.getText().toString();
        if (device.ftpCfg.FTPServer.length() > 1)
            device.ftpCfg.Tag = 1;
        else
            device.ftpCfg.Tag = 0;

        if (device.saveFtpCfg()){
            if (device.ftpCfg.Tag == 0) {
                showToast(getString(R.string.str_oper_ok));
                finish();
            } else {
                startTest();
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Replies for other device handles are ignored; message 1 makes fillForm touch the views on
     * the handler's thread.
     */
    public void onConfigData(long devHandle) {
        if (device != null && devHandle == device.getHandle()) {
            Message msg = Message.obtain();
            msg.what = 1;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Result 0 leaves the wait running. 1 ends the wait, marks a pass and sets countdown to 1 so
     * the next poll tick closes the screen. Any other value ends the wait and shows the device's
     * message under the form and as a toast, leaving the screen open for edits.
     */
    void handleTestResult() {
        if (device.ftpTestResult.Result == 0) {
        } else if (device.ftpTestResult.Result == 1) {
            dismissProgress();
            testPassed = true;
            countdown = 1;
            showToast(getString(R.string.str_oper_ok));
        } else {
            dismissProgress();
            resultText.setText(device.ftpTestResult.Msg);
            showToast(device.ftpTestResult.Msg);
        }
    }

    /**
     * Events for other device handles are ignored; message 3 makes handleTestResult read the
     * result on the handler's thread.
     */
    public void onTestEvent(long devHandle){
        if (device != null && devHandle == device.getHandle()) {
            Message msg = Message.obtain();
            msg.what = 3;
            messageHandler.sendMessage(msg);
        }
    }

}
