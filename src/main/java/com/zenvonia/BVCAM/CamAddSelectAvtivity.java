/*
 * Offers two ways to add a camera: the camera detail screen, opened with a new, empty BeanCam, or
 * the WIFI setup screen. Either choice finishes this screen, so going back does not return here.
 */
package com.zenvonia.BVCAM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zenvonia.p2pComm.bean.BeanCam;

public class CamAddSelectAvtivity extends Activity implements View.OnClickListener
{
    private Button addCamButton = null;
    private Button setupWifiButton = null;

    void bindViews()
    {
        addCamButton = (Button)findViewById(R.id.btnAddOnlineCam);
        setupWifiButton = (Button)findViewById(R.id.btnSetupCamWIFI);
        addCamButton.setOnClickListener(this);
        setupWifiButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if(v == addCamButton)
        {
            Intent intent = new Intent(CamAddSelectAvtivity.this,CamDetailActivity.class);
            intent.putExtra("cam", new BeanCam());
            startActivity(intent);
            finish();
        }
        else if(v == setupWifiButton)
        {
            Intent intent = new Intent(CamAddSelectAvtivity.this,WIFISetupActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The no-title feature is requested before setContentView, which Android requires for
        // window features.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_add_select);
        bindViews();
    }
}
