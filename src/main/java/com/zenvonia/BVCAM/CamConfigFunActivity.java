package com.zenvonia.BVCAM;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * The ids in onFunSelected's switch are the ids passed to funMenu.addItem in buildFunMenu, so a
 * new menu entry needs a matching case.
 */
public class CamConfigFunActivity extends BaseCamActivity {
    private BeanCam cam = null;
    /**
     * Set by buildFunMenu and fetched again for the reboot entry. While it is null, selecting any
     * entry just closes the screen.
     */
    P2PCam camObj = null;
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_cam_config_fun);
        // initTitle and buildFunMenu both read this bean and do nothing useful when it is null, so
        // it has to be set here first.
        cam = (BeanCam) getIntent().getSerializableExtra("cam");
    }
    @Override
    public void onFunSelected(FunMenuItem item) {
        // Screens are opened only for a live, online camera. An offline camera gets a toast and
        // the screen closes instead of opening a settings page.
        if( camObj==null )
            finish();
        else if( camObj.isOffline() ) {
            showToast(getString(R.string.stralm_CameraOffLine));
            finish();
        }else {
            Intent intent;
            switch (item.funId) {
                case 1: // Alarm
                    intent = new Intent(this,CamCfgAlarmActivity.class);
                    // Every settings screen receives the same bean under "cam" and resolves the
                    // live camera from it by itself.
                    intent.putExtra("cam",cam);
                    startActivity(intent);
                    break;
                case 2: // WIFI
                    intent = new Intent(this,CamCfgDevWifiSetupActivity.class);
                    intent.putExtra("cam",cam);
                    startActivity(intent);
                    break;
                case 3: // SD Card Record
                    intent = new Intent(this,CamCfgSDCardRecActivity.class);
                    intent.putExtra("cam",cam);
                    startActivity(intent);
                    break;
                case 4: // Account Password
                    intent = new Intent(this,CAmCfgSetAccPwdActivity.class);
                    intent.putExtra("cam",cam);
                    startActivity(intent);
                    break;
                case 5: // Reboot Device
                    // The reboot entry opens no screen. It shows a one-item list titled with the
                    // camera name: picking the item goes to RebootDialogListener, and the negative
                    // button goes to RebootCancelListener. The list is shown only if the camera is
                    // still known to the manager.
                    camObj = P2PCamManager.getInstance().getCamByID(cam.getID());
                    if( camObj!=null ) {
                        String[] names = {getString(R.string.strfun_rebootdev)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(cam.getName());
                        builder.setItems(names, new RebootDialogListener(this));
                        builder.setNegativeButton(getResources().getString(R.string.str_Cancel),
                                new RebootCancelListener(this));
                        builder.show();
                    }
                    break;
                case 6: // PTZ
                    intent = new Intent(this,CamCfgPTZActivity.class);
                    intent.putExtra("cam", cam);
                    startActivity(intent);
                    break;
                case 7: // IR LED
                    intent = new Intent(this,CamCfgIRLedActivity.class);
                    intent.putExtra("cam", cam);
                    startActivity(intent);
                    break;
                case 8: // NTP
                    intent = new Intent(this,CamCfgNTPActivity.class);
                    intent.putExtra("cam", cam);
                    startActivity(intent);
                    break;
                case 9: // Email
                    intent = new Intent(this,CamCfgEMailActivity.class);
                    intent.putExtra("cam", cam);
                    startActivity(intent);
                    break;
                case 10: // FTP
                    intent = new Intent(this,CamCfgFTPActivity.class);
                    intent.putExtra("cam", cam);
                    startActivity(intent);
                    break;
                case 11: // DDNS
                    intent = new Intent(this,CamCfgDDNSActivity.class);
                    intent.putExtra("cam", cam);
                    startActivity(intent);
                    break;
                case 12: // User Group
                    intent = new Intent(this,CamCfgUserGrpActivity.class);
                    intent.putExtra("cam", cam);
                    startActivity(intent);
                    break;
                case 13: // 433M
                    intent = new Intent(this,CamCfg433MActivity.class);
                    intent.putExtra("cam", cam);
                    startActivity(intent);
                    break;
                case 14: // Misc
                    intent = new Intent(this,CamCfgMiscActivity.class);
                    intent.putExtra("cam", cam);
                    startActivity(intent);
                    break;
            }
        }
    }
    /**
     * Built on the application context; onFunSelected calls finish() right after showing the
     * offline message.
     */
    void showToast(String text){
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void initTitle(){
        super.initTitle();
        if( cam!=null )
            titleText.setText(cam.getName());
    }
    @Override
    void buildFunMenu() {
        // Both early returns skip super.buildFunMenu, so a missing bean or an unknown camera
        // leaves the menu without any items.
        if( cam==null )
            return;
        camObj = P2PCamManager.getInstance().getCamByID(cam.getID());
        if( camObj==null )
            return;
        funMenu.addItem(1, R.drawable.fun_alarm, getString(R.string.strfun_alarm), null);
        funMenu.addItem(2, R.drawable.fun_wifi,  getString(R.string.strfun_wifi), null);
        // The SD card recording entry appears only when the camera does not report a missing card.
        if( camObj.lacksSDCard()==false ){
            funMenu.addItem(3, R.drawable.fun_sdcrd,  getString(R.string.strfun_sdcardrec), null);
        }
        // Items show in the order they are added, not in id order. For example, a camera with a
        // card and extended config gives 1, 2, 3, 8, 9, 10, 11, then 13 if supported, then 14, 4
        // and 5.
        funMenu.addItem(8, R.drawable.fun_ntp,  getString(R.string.strfun_time_setting), null);
        // camObj is fetched again here. loadExtCfg must run before extCfgLoaded is read, and the
        // email, FTP and DDNS entries are added only when that load succeeded.
        if( cam!=null && ((camObj=P2PCamManager.getInstance().getCamByID(cam.getID()))!=null) ){
            camObj.loadExtCfg();
            if( camObj.extCfgLoaded ) {
                if (camObj.supportsEmail())
                    funMenu.addItem(9, R.drawable.fun_email, getString(R.string.strfun_email_cfg), null);
                if (camObj.supportsFtp())
                    funMenu.addItem(10, R.drawable.fun_ftp, getString(R.string.strfun_ftp_cfg), null);
                if (camObj.supportsDdns()) {
                    funMenu.addItem(11, R.drawable.fun_ddns, getString(R.string.strfun_ddns_cfg), null);
                }
            }
            // The 433M sensor entry depends only on the capability flag, and Misc is added whether
            // or not the extended config loaded.
            if( camObj.capability.isSupport433M() )
                funMenu.addItem(13, R.drawable.fun_433m, getString(R.string.str_wireless_sensor), null);
            funMenu.addItem(14, R.drawable.fun_setup, getString(R.string.str_fun_Misc), null);
        }
        funMenu.addItem(4, R.drawable.fun_pwd,   getString(R.string.strfun_accpwd), null);
        funMenu.addItem(5, R.drawable.fun_reboot,  getString(R.string.strfun_rebootdev), null);
        // The base class is called after all items have been added.
        super.buildFunMenu();
    }
}
