/*
 * Changes a camera's access password. The camera comes from the "cam" extra and the current
 * password from the optional "curr_pwd" extra, which prefills the old-password field. On OK the
 * new password must match the confirmation, the device applies the change, and the device is
 * rebooted when it cannot apply the change without one. The screen closes only after a successful
 * change or on Cancel.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.StyleableToast.StyleableToast;

public class CAmCfgSetAccPwdActivity extends Activity implements View.OnClickListener {
    private RelativeLayout titleLayout;
    private EditText oldPwdEdit = null;
    private EditText newPwdEdit = null;
    private EditText confirmPwdEdit = null;
    private Button okButton = null;
    private Button cancelButton = null;

    private BeanCam cam = null;
    private CamDevice device = null;
    private String currentPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_set_acc_pwd);

        cam = (BeanCam)getIntent().getSerializableExtra
                ("cam");
        // An id of 0 leaves device null, and savePassword then returns false without showing a
        // message.
        if ( cam.getID() != 0 )
            device = CamManager.getInstance().findCamById(cam.getID());

        currentPwd = (String)getIntent().getSerializableExtra("curr_pwd");
        if ( currentPwd == null )
            currentPwd = "";

        initViews();
    }

    void initViews(){
        titleLayout = (RelativeLayout) findViewById(R.id.layTitle);
        // Only the P2P live-cam app type gets the themed title bar.
        if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM) {
            titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
        }

        oldPwdEdit = (EditText)findViewById(R.id.edOldPwd);
        newPwdEdit = (EditText)findViewById(R.id.edNewPwd);
        confirmPwdEdit = (EditText)findViewById(R.id.edCfmPwd);

        okButton = (Button)findViewById(R.id.btnOK);
        cancelButton = (Button)findViewById(R.id.btnCancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        oldPwdEdit.setText(currentPwd);
    }

    @Override
    public void onClick(View v) {
        if ( v == okButton ) {
            if ( savePassword() ) {
                showToast(getResources().getString(R.string.str_oper_ok));
                finish();
            }
        } else if ( v == cancelButton )
            finish();
    }


    /**
     * Shows a long toast with white text in a bundled font on the app theme colour; nothing is
     * shown if build returns null.
     */
    void showToast(String message) {
        StyleableToast.Builder stb = new StyleableToast.Builder(this)
                .length(Toast.LENGTH_LONG)
                .text(message)
                .textColor(Color.WHITE)
                .typeface(Typeface.createFromAsset(getAssets(), "fonts/HanHei-SC-bold.otf"))
                .backgroundColor(getResources().getColor(R.color.clr_AppTheme))
                ;
        StyleableToast toast = stb.build();
        if (toast != null)
            toast.show();
    }

    /**
     * Returns true only when changePassword returns 0. An offline device reports its status, and
     * mismatched new passwords are rejected before any call is made. A result below -1 reports a
     * wrong old password, while -1 or any positive result fails without a message.
     */
    boolean savePassword()
    {
        boolean ret = false;

        if ( device != null ) {
            if (device.isOnline() == false) {
                showToast(String.format("%s\n%s: %s",
                        getResources().getString(R.string.str_SaveFail),
                        getResources().getString(R.string.str_DevState),
                        device.getStatusText() ));
            }
            else {
                String oldPwd =  oldPwdEdit.getText().toString();
                String newPwd =  newPwdEdit.getText().toString();
                String confirmPwd =  confirmPwdEdit.getText().toString();
                // compareTo needs an exact, case-sensitive match between the new and the confirmed
                // password.
                if ( newPwd.compareTo(confirmPwd) != 0 ) {
                    showToast( getString(R.string.stralm_newpwd_err) );
                } else {
                    int len = device.changePassword(oldPwd, newPwd);
                    if ( len == 0 ) {
                        if ( device.isApplyWithoutReboot() == false ) {
                            device.reboot();
                            showToast( getString(R.string.strfun_rebootdev) );
                        }

                        ret = true;
                    } else if (len < -1) {
                        showToast( getString(R.string.stralm_oldpwd_err) );
                    }
                }

            }
        }

        return ret;
    }

}
