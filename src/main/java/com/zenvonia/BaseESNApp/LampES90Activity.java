/*
 * Controls a dimmable lamp through a single packed int, device.videoParam.LED_EXTCNT. Brightness
 * sits above bit 8 and the warm rate in the low byte. Slider moves and the lamp button rewrite
 * that field, send it with sendLedExtCnt and redraw the controls from it. Outside callers reach
 * the live screen through getInstance and call onConfigData. When the handle matches, a Handler
 * message refreshes the device and redraws on the main thread. The schedule button opens the
 * schedule screen with the camera and a colour value.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

public class LampES90Activity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set at the end of onCreate and cleared in onDestroy, so it is null whenever no lamp screen
     * exists.
     */
    private static LampES90Activity instance = null;

    private ImageView btnSchedule;
    private ImageView btnSetup;
    private ImageView btnSwitch;
    private ImageView btnPassword;
    private ImageView btnBack;
    private ImageView btnLamp;

    private SeekBar brightnessBar;
    private SeekBar warmBar;
    private RelativeLayout toolsLayout;
    private LinearLayout colorLayout;
    private TextView titleView;
    private LinearLayout warmLayout;
    private LinearLayout brightnessLayout;
    private BeanCam camera = null;

    private CamDevice device = null;

    private int lampState;
    private int previousState;
    int brightness = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_es90lamp_main);

        // The "cam" extra is required, because getID is called on it right away.
        camera = (BeanCam) getIntent().getSerializableExtra("cam");
        // An id of 0 leaves device null, and every click and slider handler then returns early.
        if (camera.getID() != 0) {
            device = CamManager.getInstance().findCamById(camera.getID());
            device.requestDevIPInfor();
            device.refresh();
            device.refresh();
        }

        // -1 marks "not read yet" until updateViews copies LED_EXTCNT into it.
        lampState = -1;
        previousState = lampState;

        initViews();
        instance = this;
    }
    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    void initViews() {
        btnSchedule = (ImageView) findViewById(R.id.btn_sch);
        btnSetup = (ImageView) findViewById(R.id.btn_Setup);
        btnSwitch = (ImageView) findViewById(R.id.btn_Swh);
        btnPassword = (ImageView) findViewById(R.id.btn_Pwd);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnLamp = (ImageView) findViewById(R.id.btn_lampsw);
        brightnessBar = (SeekBar) findViewById(R.id.sekLedBrt);
        warmBar = (SeekBar) findViewById(R.id.sekLedBrtNuan);
        warmLayout = (LinearLayout) findViewById(R.id.layBrtWN);
        brightnessLayout = (LinearLayout) findViewById(R.id.layBrt);
        titleView = (TextView) findViewById(R.id.lbTitle);
        colorLayout = (LinearLayout) findViewById(R.id.layColorItem);

        btnSchedule.setOnClickListener(this);
        btnSetup.setOnClickListener(this);
        btnSwitch.setOnClickListener(this);
        btnPassword.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        brightnessBar.setOnSeekBarChangeListener(this);
        warmBar.setOnSeekBarChangeListener(this);

        btnLamp.setOnClickListener(this);

        if (camera != null) {
            titleView.setText(String.format("%s[%s]", this.getString(R.string.str_DevLight), camera.getName()));
        }

        toolsLayout = (RelativeLayout) findViewById(R.id.layTools);

        // Hiding these leaves only schedule, lamp, back and the sliders usable, even though
        // onClick still handles the hidden buttons.
        btnSetup.setVisibility(View.GONE);
        btnSwitch.setVisibility(View.GONE);
        btnPassword.setVisibility(View.GONE);

        updateViews();

        // brightness keeps the last non-zero level so the lamp button can restore it. A device
        // reading of 0, which is also what a missing device gives, becomes 80.
        brightness = getBrightness();
        if (brightness == 0)
            brightness = 80;

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (device == null)
            return;
        // updateViews calls setProgress, which comes back here with fromUser false. Without this
        // check each redraw would send the values again.
        if (fromUser) {
            if (seekBar == brightnessBar) {
                brightness = progress;
                setBrightness(progress);
            } else if (seekBar == warmBar) {
                setRate(progress);
            }
        }
    }

    /**
     * Uses the last LED_EXTCNT seen by updateViews. For example, 0x0320 has bits 8–15 equal to 3,
     * below 5, so 0x4646 is returned. 0x5020 gives 0x50 = 80 and is returned unchanged.
     */
    int getColorRgb() {
        int rgb = lampState;
        int r = ((rgb >> 8) & 0xff);
        if( r < 5)
            rgb = 0x4646;
        return rgb;
    }

    @Override
    public void onClick(View v) {
        if (device == null)
            return;
        if (v == btnSchedule) {
            Intent i = new Intent(this, PulgSchActivity.class);
            i.putExtra("cam", camera);
            i.putExtra("rgbclr", getColorRgb());
            i.putExtra("schType", 2);
            startActivity(i);

        } else if (v == btnSetup) {
            Intent i = new Intent(this, CamCfgNTPActivity.class);
            i.putExtra("cam", camera);
            startActivity(i);

        } else if (v == btnLamp) {
            // Toggles the lamp. If it is lit, brightness 0 is sent. Otherwise the remembered level
            // is restored, and anything under 50 is raised to 80 (for example, 30 becomes 80).
            int bright = getBrightness();
            if (bright > 0) {
                // The brightness field is not overwritten here, so the previous level survives
                // while the lamp is off.
                setBrightness(0);
            } else {
                if (brightness < 50)
                    brightness = 80;
                setBrightness(brightness);
            }
        } else if (btnPassword == v) {
            Intent i = new Intent(this, CAmCfgSetAccPwdActivity.class);
            i.putExtra("cam", camera);
            startActivity(i);
        } else if (v == btnBack) {
            finish();
        }
    }

    // LED_EXTCNT holds the brightness in the high bits and the warm rate in the low byte
    int getBrightness() {
        int bright = 0;
        if (device != null)
            bright = (device.videoParam.LED_EXTCNT >> 8);
        return bright;
    }

    int getRate() {
        int rate = 0;
        if (device != null)
            rate = (device.videoParam.LED_EXTCNT & 0xff);
        return rate;
    }

    void setBrightness(int val) {
        int rate = getRate();
        // device must be non-null. Every caller checks this first. For example, val 60 with rate
        // 32 packs to 0x3C20.
        device.videoParam.LED_EXTCNT = (val << 8) | rate;
        device.sendLedExtCnt(device.videoParam.LED_EXTCNT);
        Log.d("P2PCam", "SetES90LampBright Brt:" + val + ", Rat:" + rate + ", Valu:" + String.format("%x", device.videoParam.LED_EXTCNT));
        updateViews();
    }

    void setRate(int val) {
        int brt = getBrightness();
        // val should stay within 0–255, because higher bits would mix into the brightness bits.
        device.videoParam.LED_EXTCNT = (brt << 8) | val;
        device.sendLedExtCnt(device.videoParam.LED_EXTCNT);
        Log.d("P2PCam", "SetLampRate Brt:" + brt + ", Rat:" + val + ", Valu:" + String.format("%x", device.videoParam.LED_EXTCNT));
        updateViews();
    }

    public void updateViews() {
        if (device != null) {
            int bright = getBrightness();
            int rate = getRate();
            // The cached value feeds getColorRgb for the schedule screen.
            lampState = device.videoParam.LED_EXTCNT;
            if (bright == 0) {
                btnLamp.setImageResource(R.drawable.es90_close);
            } else {
                btnLamp.setImageResource(R.drawable.es90_open);
            }

            brightnessBar.setProgress(bright);
            warmBar.setProgress(rate);

        }
    }

    /**
     * A Handler created in a field initializer uses the main looper, so the refresh and redraw
     * happen on the UI thread whichever thread calls this.
     */
    public void onConfigData(long handle) {
        if (device != null && device.getHandle() == handle) {
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    public static LampES90Activity getInstance() {
        return instance;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // device is non-null here, because onConfigData posts this message only when
                    // device is set.
                    device.refresh();
                    updateViews();
                }
                break;
                default:
                    break;
            }
        }
    };

}
