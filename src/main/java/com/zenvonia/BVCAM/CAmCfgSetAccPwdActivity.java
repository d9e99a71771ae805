/*
 * Lets the user change a camera's access password. The old password field is prefilled from the
 * caller. On OK, the new password must match its confirmation before it is sent to the device, and
 * the device is rebooted when the change cannot take effect without a restart. The screen closes
 * only after a successful change or on cancel.
 */
package com.zenvonia.BVCAM;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CAmCfgSetAccPwdActivity extends Activity implements View.OnClickListener
{
    private EditText oldPwdEdit = null;
    private EditText newPwdEdit = null;
    private EditText confirmPwdEdit = null;
    private Button okButton = null;
    private Button cancelButton = null;

    private BeanCam cam = null;
    private CamDevice camControl = null;
    private String currentPwd;	//从上层传入的当前密码

    void bindViews()
    {
        oldPwdEdit = (EditText)findViewById(R.id.edOldPwd);		//旧密码
        newPwdEdit = (EditText)findViewById(R.id.edNewPwd);		//新密码
        confirmPwdEdit = (EditText)findViewById(R.id.edCfmPwd);	//新密码重复确认
        okButton = (Button)findViewById(R.id.btnOK);
        cancelButton = (Button)findViewById(R.id.btnCancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        oldPwdEdit.setText(currentPwd);	//从上层传入当前密码
    }

    //toast提示信息
    void showToast(String msg)
    {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    //提交密码修改到设备
    boolean submitPassword()
    {
        // Returns true only when changePassword returns 0. A mismatch between the new and confirm
        // fields is caught here, without contacting the device. A result below -1 is reported as a
        // wrong old password, and -1 gives false with no message.
        String oldPwd = oldPwdEdit.getText().toString();
        String newPwd = newPwdEdit.getText().toString();
        String cfmPwd = confirmPwdEdit.getText().toString();
        if(newPwd.compareTo(cfmPwd) != 0)	//新密码和确认密码不一致
        {
            showToast(getString(R.string.stralm_newpwd_err));
            return false;
        }

        int ret = camControl.changePassword(oldPwd, newPwd);
        if(ret == 0)
        {
            // When the device cannot apply the new password without a restart, it is rebooted and
            // the user is told.
            if(!camControl.canApplyWithoutReboot())
            {
                camControl.rebootDevice();
                showToast(getString(R.string.strfun_rebootdev));
            }
        }
        else if(ret < -1)	//原密码错误
        {
            showToast(getString(R.string.stralm_oldpwd_err));
            return false;
        }

        return (ret == 0);
    }

    @Override
    public void onClick(View v)
    {
        if(v == okButton)
        {
            if(submitPassword())
                finish();
        }
        else if(v == cancelButton)
        {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_set_acc_pwd);

        //从上层传递过来的设备信息
        cam = (BeanCam)CAmCfgSetAccPwdActivity.this.getIntent().getSerializableExtra("cam");

        //生成当前设备控制类
        if(cam.getID() != 0)
        {
            // camControl is looked up only for a non-zero camera ID and stays null otherwise.
            CamManager service = CamManager.getInstance();
            camControl = service.getCamById(cam.getID());
        }

        //从上层传入当前密码
        currentPwd = (String)this.getIntent().getSerializableExtra("curr_pwd");
        // A missing curr_pwd leaves the old password field empty.
        if(currentPwd == null)
            currentPwd = "";

        bindViews();
    }
}
