/*
 * Shows the add-device tips screen with three tappable rows (Wi-Fi setup, online add, AP mode) and
 * labels for the app and OS versions. Each row opens another activity without closing this one.
 * The static instance is set after the views are built and cleared in onDestroy.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;

public class CamAddTipsActivity extends Activity implements View.OnClickListener {

    /**
     * Holds the live activity from the end of onCreate until onDestroy, and is null otherwise.
     */
    private static CamAddTipsActivity instance=null;
    private RelativeLayout titleLayout;
    private LinearLayout addWifiLayout;
    private LinearLayout addOnlineLayout;
    private LinearLayout addApLayout;
    private TextView appVerLabel;
    private TextView osVerLabel;

    public static CamAddTipsActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cam_add_tips);


        initViews();
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    private void initViews() {
        titleLayout = (RelativeLayout)findViewById(R.id.layTitle);
        if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM) {
            titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
        }

        this.addWifiLayout = (LinearLayout)findViewById(R.id.layAddSetupWifiDev);
        this.addOnlineLayout = (LinearLayout)findViewById(R.id.layAddOnlineDev);
        this.addApLayout = (LinearLayout)findViewById(R.id.layAddApMode);

        this.addWifiLayout.setOnClickListener(this);
        this.addOnlineLayout.setOnClickListener(this);
        this.addApLayout.setOnClickListener(this);

        this.appVerLabel =(TextView)findViewById(R.id.lbAppVer);
        this.osVerLabel =(TextView)findViewById(R.id.lbOSVer);

        showVersionInfo();

    }


    /**
     * Returns "Ver " plus the package's versionName; if the package cannot be found, the native
     * library's version is appended instead.
     */
    private String getAppVersion( )
    {
        String version = "Ver ";

        try {
            version = version + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version += nvcP2PComm.getVersion();
        }

        return version;
    }


    private void showVersionInfo() {
        appVerLabel.setText("App Version: " + getAppVersion() );
        osVerLabel.setText("OS Version: " + android.os.Build.VERSION.RELEASE);

    }

    @Override
    public void onClick(View v) {
        // The Wi-Fi and AP rows both open Wi-Fi setup with need_check_ap true and an empty
        // uid_cfg, and differ only in is_add_ap. This screen stays open, so Back returns here.
        if ( v == addWifiLayout ) {
            Intent intent = new Intent(this, WIFISetupActivity.class);
            Bundle bd = new Bundle();
            bd.putBoolean("need_check_ap", true);
            bd.putBoolean("is_add_ap", false);
            bd.putString("uid_cfg", "");
            intent.putExtras(bd);
            startActivity(intent);

        }else if ( v == addOnlineLayout ){
            // An empty BeanCam marks the detail screen as adding a new camera.
            Intent intent = new Intent(this, CamDetailActivity.class);
            intent.putExtra("cam", new BeanCam());
            startActivity(intent);

        }else if ( v == addApLayout ) {
            Intent intent = new Intent(this, WIFISetupActivity.class);
            Bundle bd = new Bundle();
            bd.putBoolean("need_check_ap", true);
            bd.putBoolean("is_add_ap", true);
            bd.putString("uid_cfg", "");
            intent.putExtras(bd);
            startActivity(intent);
        }
    }
}
