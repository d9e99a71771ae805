/*
 * Shows one smart plug, found by the ID of the "cam" extra. The switch button sends the opposite
 * of the current switch state with setIRLed and redraws on success. The schedule button opens
 * PulgSchActivity for the same camera. updateViews draws the state on open, after a toggle and
 * whenever the camera list calls onCamStatusChanged through getInstance.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * Smart plug: switch it on or off and open its schedules (schedule type 1).
 */
public class PlugMacinActivity extends Activity implements View.OnClickListener {

    /**
     * Set at the end of onCreate and cleared in onDestroy. This is how the camera list reaches the
     * open screen.
     */
    private static PlugMacinActivity instance = null;

    private ImageView btnBack;
    private ImageView btnSwitch;
    private ImageView btnSchedule;
    private TextView titleView;
    private TextView stateView;

    private BeanCam camera = null;
    private CamDevice device = null;

    public static PlugMacinActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_plug_main);

        camera = (BeanCam) getIntent().getSerializableExtra("cam");
        // An id of 0 leaves device null, and the buttons then do nothing.
        if (camera.getID() != 0) {
            device = CamManager.getInstance().findCamById(camera.getID());
            // The answer comes back through the camera list (onCamStatusChanged).
            device.requestDevIPInfor();
            // Until the refreshed state comes back, the screen shows what the device object
            // already holds.
            device.refresh();
        }

        initViews();
        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    void initViews() {
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnSwitch = (ImageView) findViewById(R.id.btn_plugsw);
        btnSchedule = (ImageView) findViewById(R.id.btn_sch);
        titleView = (TextView) findViewById(R.id.lbTitle);
        stateView = (TextView) findViewById(R.id.lbPlugState);

        btnBack.setOnClickListener(this);
        btnSwitch.setOnClickListener(this);
        btnSchedule.setOnClickListener(this);

        titleView.setText(String.format("%s[%s]", getString(R.string.str_DevSwitch), camera.getName()));

        // The first drawing uses the device's current state.
        updateViews();
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            finish();
        } else if (device == null) {
            return;
        } else if (v == btnSwitch) {
            if (!device.isOnline()) {
                Toast.makeText(this, device.getStatusText(), Toast.LENGTH_SHORT).show();
            } else if (device.setIRLed(!device.isSwitchOn() ? 1 : 0)) {
                updateViews();
            }
        } else if (v == btnSchedule) {
            Intent i = new Intent(this, PulgSchActivity.class);
            // The same camera object is passed on, so the schedule screen works on this plug.
            i.putExtra("cam", camera);
            i.putExtra("schType", 1);
            startActivity(i);
        }
    }

    void updateViews() {
        // Without a device, the images and text from the layout stay as they are.
        if (device == null)
            return;
        // Being offline takes precedence, so the state text shows the device status instead of on
        // or off.
        if (!device.isOnline()) {
            btnSwitch.setImageResource(R.drawable.swh_offline);
            stateView.setText(device.getStatusText());
        } else if (device.isSwitchOn()) {
            btnSwitch.setImageResource(R.drawable.swh_on);
            stateView.setText(R.string.str_On);
        } else {
            btnSwitch.setImageResource(R.drawable.swh_off);
            stateView.setText(R.string.str_Off);
        }
    }

    /**
     * Called on the UI thread by the camera list when a device's state changes. A camId of 0 comes
     * from a plain list refresh and refreshes too; other cameras are ignored.
     */
    public void onCamStatusChanged(int camId) {
        if (camId == 0 || camId == camera.getID())
            updateViews();
    }
}
