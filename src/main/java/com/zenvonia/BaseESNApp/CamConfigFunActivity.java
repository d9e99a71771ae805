/*
 * Shows a list of configuration functions for one camera and opens the matching settings screen,
 * or a reboot or reset dialog, when an entry is picked. The camera arrives as the "cam" intent
 * extra in initViews. setupAdapter resolves it to a live CamDevice through CamManager by ID,
 * refreshes it, and fills the list with populateFunctions, which uses the device's capabilities to
 * decide which numbered entries appear. onFunItemSelected maps each number back to an action and
 * passes the same camera along as "cam". The device field is shared by all these methods and
 * reassigned by several lookups, and onCameraUpdated rebuilds the list when the matching device
 * changes.
 */
package com.zenvonia.BaseESNApp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.StyleableToast.StyleableToast;

public class CamConfigFunActivity extends FunListBaseActivity   {

    /**
     * Set only once initData has run and cleared in onDestroy, so getInstance returns null before
     * setup and after the screen is destroyed.
     */
    private static CamConfigFunActivity instance = null;
    public static CamConfigFunActivity getInstance() {
        return instance;
    }

    private RelativeLayout titleLayout;
    /**
     * Looked up again from CamManager in setupAdapter, populateFunctions and the reboot and reset
     * cases; null means the camera is not managed, and then any selection just closes the screen.
     */
    CamDevice device = null;
    private BeanCam camera = null;
    /**
     * When true, initData shows the back button.
     */
    private boolean fromLiveView = false;

    @Override
    protected void initViews(){
        setContentView(R.layout.activity_cam_config_fun);
        titleLayout = (RelativeLayout)findViewById(R.id.layTitle);
        if( AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM ) {
            titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
        }

        // initData only sets the title and back button when this extra was present, so it relies
        // on this having run first.
        camera = (BeanCam)getIntent().getSerializableExtra("cam");
        fromLiveView = getIntent().getBooleanExtra("is_from_liveview", false);
    }

    @Override
    protected void initData(){
        super.initData();
        if( camera != null) {
            titleView.setText(getResources().getString(R.string.str_advance));
            if( fromLiveView ){
                backButton.setVisibility(View.VISIBLE);
            }
        }

        instance = this;
    }

    @Override
    protected void onDestroy()   {
        instance = null;
        super.onDestroy();
    }
    @Override
    public void onFunItemSelected( TaggedValue subItem )
    {
        // Every selection checks the device first. A missing device closes the screen, and an
        // offline one closes it after a toast with the device's status text, instead of opening a
        // settings page.
        if( device == null ) {
            finish();
            return;
        }

        if( !device.isOnline() ) {
            showToast(String.format("%s: %s", getResources().getString(R.string.str_DevState), device.getStatusText()));
            finish();
            return;
        }

        // Both configs are requested for every selection that reaches here. This includes codes
        // that open neither the alarm nor the IR screen, and codes with no case below, which then
        // do nothing further.
        device.requestIRLedConfig();
        device.requestAlarmConfig();

        Intent activeIntent = null;
        AlertDialog.Builder dlg;
        switch( subItem.code )
        {
            case 1: //alarm
                // The HomeMinder app type gets its own alarm screen; every other type shares
                // CamCfgAlarmActivity.
                if( AppCustomize.appType != AppCustomize.CamType.ESNAPP_HOMEMINDER )
                    activeIntent = new Intent(this, CamCfgAlarmActivity.class);
                else
                    activeIntent = new Intent(this, CamCfgAlarmActivity_HomeMinder.class);
                activeIntent.putExtra("cam", camera);
                startActivity(activeIntent);
                break;

            case 2: //devwifi setup
                activeIntent = new Intent(this, CamCfgDevWifiSetupActivity.class);
                activeIntent.putExtra("cam", camera);
                startActivity(activeIntent);
                break;

            case 3: //sdcrdrec
                activeIntent = new Intent(this, CamCfgSDCardRecActivity.class);
                activeIntent.putExtra("cam", camera);
                startActivity(activeIntent);
                break;

            case 4: //acc pwd
                activeIntent = new Intent(this, CAmCfgSetAccPwdActivity.class);
                activeIntent.putExtra("cam", camera);
                startActivity(activeIntent);
                break;

            case 5: //reboot
                // A fresh lookup, so the dialog acts on the current device; if the lookup fails,
                // no dialog is shown.
                device = CamManager.getInstance().findCamById(camera.getID());
                if (device != null) {
                    String[] operits = {getString(R.string.strfun_rebootdev)};

                    dlg = new AlertDialog.Builder(this, R.style.DialogStyle);
                    dlg.setTitle(camera.getName());
                    // The list has one entry, so index 0 is the only choice and means reboot. The
                    // device field is read when the entry is tapped, not when the dialog is built.
                    // On success a toast is shown and the screen closes; on failure it stays open.
                    dlg.setItems(operits, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    if (device.reboot()) {
                                        showToast(getString(R.string.str_oper_ok));
                                        finish();
                                    } else {
                                        showToast(getString(R.string.str_oper_failed));
                                    }
                                    break;
                            }
                        }
                    });

                    // Cancel does nothing beyond the dialog's own dismissal.
                    dlg.setNegativeButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    dlg.show();
                }
                break;

            case 6: //ptz
                activeIntent = new Intent(this, CamCfgPTZActivity.class);
                activeIntent.putExtra("cam", camera);
                startActivity(activeIntent);
                break;

            case 7: //ir
                activeIntent = new Intent(this, CamCfgIRLedActivity.class);
                activeIntent.putExtra("cam", camera);
                startActivity(activeIntent);
                break;

            case 8: //time setup
                activeIntent = new Intent(this, CamCfgNTPActivity.class);
                activeIntent.putExtra("cam", camera);
                startActivity(activeIntent);
                break;

            case 9: //email
                activeIntent = new Intent(this, CamCfgEMailActivity.class);
                activeIntent.putExtra("cam", camera);
                startActivity(activeIntent);
                break;

            case 10: //ftp
                activeIntent = new Intent(this, CamCfgFTPActivity.class);
                activeIntent.putExtra("cam", camera);
                startActivity(activeIntent);
                break;

            case 11: //ddns
                activeIntent = new Intent(this, CamCfgDDNSActivity.class);
                activeIntent.putExtra("cam", camera);
                startActivity(activeIntent);
                break;

            case 12: //user group
                activeIntent = new Intent(this, CamCfgUserGrpActivity.class);
                activeIntent.putExtra("cam", camera);
                startActivity(activeIntent);
                break;

            case 13: //433M
                activeIntent = new Intent(this, CamCfg433MActivity.class);
                activeIntent.putExtra("cam", camera);
                startActivity(activeIntent);
                break;

            case 14: //misc
                activeIntent = new Intent(this, CamCfgMiscActivity.class);
                activeIntent.putExtra("cam", camera);
                startActivity(activeIntent);
                break;

            case 15: // Reset Camera
                device = CamManager.getInstance().findCamById(camera.getID());
                if (device != null) {
                    // Unlike reboot, reset asks a yes/no question titled with the device name.
                    // Only OK calls resetToDefault, and success closes the screen.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CamConfigFunActivity.this, R.style.DialogStyle);
                    dialogBuilder.setMessage(CamConfigFunActivity.this.getString(R.string.strask_ResetCamera));
                    dialogBuilder.setTitle(device.getName());
                    dialogBuilder.setPositiveButton(getString(R.string.str_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dilg, int which) {
                            if( device.resetToDefault() ) {
                                showToast(getString(R.string.str_oper_ok));
                                finish();
                            } else {
                                showToast(getString(R.string.str_oper_failed));
                            }
                        }
                    });

                    dialogBuilder.setNegativeButton(getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialogBuilder.create().show();
                }

                break;

            case 16: //cam pir settings
                activeIntent = new Intent(this, CamCfgES90PirMode.class);
                activeIntent.putExtra("cam", camera);
                startActivity(activeIntent);
                break;

            case 17: //alarm clock
                activeIntent = new Intent(this, PulgSchActivity.class);
                activeIntent.putExtra("cam", camera);
                // Besides the camera, PulgSchActivity receives schType 3; no other entry passes a
                // type.
                activeIntent.putExtra("schType", 3);
                startActivity(activeIntent);
                break;

            case 18: //cloud
                activeIntent = new Intent(this, CamCfgCloudActivity.class);
                activeIntent.putExtra("cam", camera);
                startActivity(activeIntent);
                break;

            case 19: //sleep mode
                activeIntent = new Intent(this, CamCfgSleepModeActivity.class);
                activeIntent.putExtra("cam", camera);
                startActivity(activeIntent);
                break;
        }
    }

    /**
     * Clearing first lets this run again from onCameraUpdated without duplicating entries. The
     * device must be non-null on entry, since it is used unchecked; setupAdapter and
     * onCameraUpdated both ensure that. Entries 1, 2, 8, 4 and 5 are always added; the rest depend
     * on capabilities.
     */
    void populateFunctions(){
        funAdapter.clear();
        funAdapter.addItem(1, R.drawable.fun_alarm, getString(R.string.strfun_alarm), null);
        funAdapter.addItem(2, R.drawable.fun_wifi, getString(R.string.strfun_wifi), null);

        // The recording, PTZ, IR, PIR and alarm clock entries are offered only for video devices.
        if ( device.isVideoDevice() ) {
            funAdapter.addItem(3, R.drawable.fun_sdcrd, getString(R.string.strfun_sdcardrec), null);

            // PTZ needs all three: the device reports PTZ support, the app is not the strict
            // ProICam type, and the device info lists the PTZ function.
            if (device.supportsPTZ() && AppCustomize.getInstance(this).isNotProICamStrict()) {
                if (device.devInfo.isSupportCamFunPTZ()) {
                    funAdapter.addItem(6, R.drawable.fun_ptz, getString(R.string.strfun_ptzcfg), null);
                }
            }

            if( camera != null ) {
                // device is reassigned here and below; if the lookup returns null, the later
                // device.devInfo and supportsReset checks are skipped.
                device = CamManager.getInstance().findCamById(camera.getID());
                if( device != null ) {
                    device.loadDevInfo();

                    // PIR devices get the PIR mode entry instead of the IR LED entry, never both.
                    if( device.devInfo.isDeviceES90PIR() ) {
                        funAdapter.addItem(16, R.drawable.fun_ircfg, getString(R.string.str_es90_pirmode), null);
                    } else {
                        // The IR LED config is loaded before isIRLedFixed is tested. The entry
                        // appears if any of the three conditions holds. A fixed-LED device that is
                        // not HD H264 but supports an IR schedule still gets it; a fixed LED with
                        // neither gets none.
                        device.loadIRLedConfig();
                        if (!device.isIRLedFixed() || device.videoParam.ISHDH264Device() || device.videoParam.SupportIRSch() )
                            funAdapter.addItem(7, R.drawable.fun_ircfg, getString(R.string.strfun_irledcfg), null);
                    }

                    if( device.devInfo.isDeviceSupportSchAlarmClock() )
                        funAdapter.addItem(17, R.drawable.fun_almclock, getString(R.string.str_fun_AlarmClock), null);
                }
            }
        }

        funAdapter.addItem(8, R.drawable.fun_ntp, getString(R.string.strfun_time_setting), null);
        if (camera != null) {
            device = CamManager.getInstance().findCamById(camera.getID());
            if( device != null ) {
                device.loadDevInfo();
                // Email, FTP and DDNS are left out until the misc config is ready; a later rebuild
                // from onCameraUpdated can add them.
                if( device.miscCfgReady ) {
                    if (device.supportsEmail()) {
                        funAdapter.addItem(9, R.drawable.fun_email, getString(R.string.strfun_email_cfg), null);
                    }
                    if (device.supportsFtp()) {
                        funAdapter.addItem(10, R.drawable.fun_ftp, getString(R.string.strfun_ftp_cfg), null);
                    }
                    if (device.supportsDdns()) {
                        funAdapter.addItem(11, R.drawable.fun_ddns, getString(R.string.strfun_ddns_cfg), null);
                    }
                }
                funAdapter.addItem(12, R.drawable.usr_admin, getString(R.string.strfun_user_cfg), null);

                // Cloud is never offered in the ProICam app type, whatever the device supports.
                if( AppCustomize.appType != AppCustomize.CamType.ESNAPP_PROICAM && device.isCloudSupported()) {
                    funAdapter.addItem(18, R.drawable.fun_cloud, getString(R.string.str_fun_cloud), null);
                }

                if( device.alarmSettings.isSupport433M() )
                    funAdapter.addItem(13, R.drawable.fun_433m, getString(R.string.str_wireless_sensor), null);

                funAdapter.addItem(14, R.drawable.fun_setup, getString(R.string.str_fun_Misc), null);

            }
        }

        // Uses whatever device the last lookup left. If that lookup returned null, neither sleep
        // mode nor reset below is offered. The sleep mode config is loaded before the entry is
        // added.
        if( device != null && device.devInfo.isSupportCamSleepMode() ) {
            device.loadSleepModeConfig();
            funAdapter.addItem(19, R.drawable.fun_sleep, getString(R.string.str_fun_Sleep), null);
        }

        funAdapter.addItem(4, R.drawable.fun_pwd, getString(R.string.strfun_accpwd), null);
        funAdapter.addItem(5, R.drawable.fun_reboot, getString(R.string.strfun_rebootdev), null);
        // Reset comes after the account password and reboot entries and is added only when the
        // device reports support.
        if( device != null && device.supportsReset() )
            funAdapter.addItem(15, R.drawable.fun_reset, getString(R.string.str_ResetCamera), null);
    }

    @Override
    void setupAdapter(){
        // With no camera extra or an unmanaged device, nothing is set up and the list stays
        // unfilled. The device is refreshed and its info loaded before populateFunctions reads
        // capability flags from it, and the base setupAdapter runs after the list is filled.
        if( camera != null ) {
            device = CamManager.getInstance().findCamById(camera.getID());
            if( device != null ) {
                device.refreshStatus();
                device.refresh();
                device.loadDevInfo();

                populateFunctions();

                super.setupAdapter();
            }
        }
    }

    /**
     * The typeface is read from the assets on every call.
     */
    void showToast( String txt ){
        StyleableToast toast = new StyleableToast.Builder(this).length( Toast.LENGTH_LONG).text(txt)
                .textColor(Color.WHITE).typeface( Typeface.createFromAsset(this.getAssets(), "fonts/HanHei-SC-bold.otf"))
                .backgroundColor(getResources().getColor(R.color.clr_AppTheme)).build();

        if( toast != null )
            toast.show();
    }

    /**
     * Matches on the device handle, not the camera ID. runOnUiThread runs the rebuild on the UI
     * thread: directly if already there, otherwise posted.
     */
    public void onCameraUpdated(long id) {
        if( device != null && id == device.getHandle() ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    populateFunctions();
                }
            });
        }

    }

}
