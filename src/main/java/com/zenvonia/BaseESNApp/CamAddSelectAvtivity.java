/*
 * Offers three ways to add a camera: add an online device, add one by hand, or set up the camera's
 * Wi-Fi. Each choice opens another activity, and every path except the recorder-family search
 * closes this menu.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamAddSelectAvtivity extends Activity implements View.OnClickListener {
    private Button addOnlineButton = null;

    private Button addMenuButton = null;

    private Button setupWifiButton = null;
    private AppCustomize appCustomize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_add_select);

        // Read before initViews because the visibility rules depend on the app type.
        appCustomize = AppCustomize.getInstance(this);

        initViews();
    }

    void initViews() {
        this.addOnlineButton = (Button)findViewById(R.id.btnAddOnlineCam);
        this.addMenuButton = (Button)findViewById(R.id.btnAddCamMnu);
        this.setupWifiButton = (Button)findViewById(R.id.btnSetupCamWIFI);

        // The HD mini-cam family hides both the manual-add and the Wi-Fi setup buttons. The later
        // check shows manual add again for the HD mini-cam and iMini-cam types, and it wins
        // because it runs last.
        if (appCustomize.isHdMiniCamFamily()){
            addMenuButton.setVisibility(View.GONE);
            setupWifiButton.setVisibility(View.GONE);
        }

        this.addOnlineButton.setOnClickListener(this);

        this.addMenuButton.setOnClickListener(this);

        this.setupWifiButton.setOnClickListener(this);

        if ( appCustomize.appType == AppCustomize.CamType.ESNAPP_HDMINICAM
                || appCustomize.appType == AppCustomize.CamType.ESNAPP_IMINICAM)
            addMenuButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {

        // Recorder-family apps open the search screen and keep this menu on the back stack. Other
        // apps open the detail screen with an empty BeanCam and close the menu.
        if ( v == this.addOnlineButton ) {
            if ( appCustomize.isRecorderFamily() ) {
                Intent intent = new Intent(this, CamSehActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, CamDetailActivity.class);
                intent.putExtra("cam", new BeanCam());
                startActivity(intent);
                finish();
            }
        } else if ( v == this.addMenuButton ) {
            Intent intent = new Intent(this, CamDetailActivity.class);
            intent.putExtra("cam", new BeanCam());
            startActivity(intent);
            finish();
        } else if ( v == this.setupWifiButton ) {
            // Asks the Wi-Fi setup screen to check the access point.
            Intent intent = new Intent(this, WIFISetupActivity.class);
            intent.putExtra("need_check_ap", true);
            startActivity(intent);
            finish();
        }
    }

}
