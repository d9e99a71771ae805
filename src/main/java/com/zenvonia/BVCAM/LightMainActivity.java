/*
 * Main screen for a light device. Colour picks from ColorPickView are sent to the device at once,
 * and the switch toggles the IR LED state reported in devStatus. The other buttons open the
 * schedule, time setup and password screens, each receiving the "cam" extra; the schedule screen
 * also gets the last colour picked as "rgbclr".
 */
package com.zenvonia.BVCAM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PDevice;
import com.zenvonia.p2pComm.P2PDeviceManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.ColorPickView;

public class LightMainActivity extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    static private LightMainActivity currentInstance = null;

    private ImageView btnSch;
    private ImageView btnSetup;
    private ImageView btnSwitch;
    private ImageView btnPassword;

    private TextView titleText;
    private ColorPickView colorPicker;
    /**
     * -1 until a colour is sent successfully; it is forwarded to the schedule screen as "rgbclr".
     */
    private int ledColor;

    private BeanCam cam = null;
    private P2PDevice device = null;

    void initViews() {
        btnSch = (ImageView)findViewById(R.id.btn_sch);
        btnSetup = (ImageView)findViewById(R.id.btn_Setup);
        btnSwitch = (ImageView)findViewById(R.id.btn_Swh);
        btnPassword = (ImageView)findViewById(R.id.btn_Pwd);
        titleText = (TextView)findViewById(R.id.lbTitle);
        colorPicker = (ColorPickView)findViewById(R.id.color_picker_view);
        // Every colour change in the picker goes straight to setLedColor.
        colorPicker.setOnColorChangedListener(new ColorPickView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                setLedColor(color);
            }
        });

        btnSch.setOnClickListener(this);
        btnSetup.setOnClickListener(this);
        btnSwitch.setOnClickListener(this);
        btnPassword.setOnClickListener(this);

        if( cam != null ) {
            titleText.setText(String.format("%s[%s]",
                    getString(R.string.str_DevLight),
                    cam.getName()));
        }

        updateSwitchIcon();
    }

    void setLedColor(int color) {
        // When the device is offline, only a status toast is shown and ledColor keeps its previous
        // value.
        if (device == null) return;
        if (!device.isOnline()) {
            showToast(device.getStatusString());
        } else {
            titleText.setTextColor(color);
            device.setLedColor(1, color);
            ledColor = color;
            Log.d("SCHITM", String.format("Color Data %08x:", color));
        }
    }

    void showToast(String msg) {
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }

    public void updateSwitchIcon() {
        // Shows the offline icon unless the device is online; without a device the icon is left as
        // it is.
        int nIcon = R.drawable.btn_light_offline;
        if( device != null ) {
            if( device.isOnline() ) {
                nIcon = device.devStatus.IRLED_Opened != 0 ? R.drawable.btn_light_on : R.drawable.btn_light_off;
            }

            btnSwitch.setImageResource(nIcon);
        }
    }

    @Override
    public void onClick(View view) {
        if( device != null ) {
            if (view == btnSch) {
                Intent lightSch = new Intent(this, PulgSchActivity.class);
                lightSch.putExtra("cam", cam);
                lightSch.putExtra("rgbclr",ledColor);
                this.startActivity(lightSch);
            } else if (view == btnSetup) {
                Intent lightSetup = new Intent(this, CamCfgNTPActivity.class);
                lightSetup.putExtra("cam", cam);
                this.startActivity(lightSetup);
            } else if( view == btnSwitch) {
                Log.d("SCHITM",  String.format("LedControl %d", device.devStatus.IRLED_Opened == 0 ? 1 : 0));
                // Requests the opposite of the reported state: 0 sends 1, anything else sends 0.
                device.setIRLed(device.devStatus.IRLED_Opened == 0 ? 1 : 0);
                // Reads devStatus right after the request; when it reports the LED as on, the
                // colour is set to 0x00ffffff.
                if( device.devStatus.IRLED_Opened != 0 )
                    device.setLedColor(1,0x00ffffff);
                updateSwitchIcon();
            } else if( btnPassword == view) {
                Intent camPwdMax = new Intent(this, CAmCfgSetAccPwdActivity.class);
                camPwdMax.putExtra("cam", cam);
                this.startActivity(camPwdMax);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_light_main);

        cam = (BeanCam)getIntent().getSerializableExtra("cam");
        // Only a non-zero ID resolves a device; queryStatus asks it for fresh status, which
        // updateSwitchIcon reads.
        if( cam.getID() != 0 ) {
            device = P2PDeviceManager.getInstance().getDevice(cam.getID());
            device.queryStatus();} // Query Status

        ledColor = -1;
        initViews();

        currentInstance = this;
    }

    @Override
    protected void onDestroy() {
        currentInstance = null;
        super.onDestroy();
    }
}
