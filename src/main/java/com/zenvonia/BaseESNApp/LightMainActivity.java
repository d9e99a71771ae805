/*
 * Controls a network-connected LED through the CamDevice found by the id of the BeanCam passed in
 * the "cam" extra. A color wheel, eight fixed color buttons and one or two brightness bars all end
 * in applyColor or sendLedBrightness, which send a value to the device, and setLedState then
 * records the on/off state both in ledOn and lastToggleTime and in the device's videoParam.
 * pickedColor holds the base color that brightness changes scale from, and ledColor holds the last
 * value built or sent. Device events reach onDeviceEvent, which posts to a Handler so checkLedBug
 * runs on the activity's thread, compares the reported state with ledOn and may persist a
 * per-camera flag that changes how isLightOn reads the state. The device encodings are chosen by
 * the videoParam tests SupportLEDRGBW, isPwmLedHCRGBV0 and isPwmLedRGBW2.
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
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.ColorPickView;
import com.zenvonia.p2pComm.tools.DBCamStore;

public class LightMainActivity extends Activity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null while no
     * screen is live.
     */
    private static LightMainActivity instance = null;

    private BeanCam cam = null;
    private CamDevice p2pCam = null;

    private ImageView btnSchedule;
    private ImageView btnSetup;
    private ImageView btnSwitch;
    private ImageView btnPassword;
    private ImageView btnBack;

    private ColorPickView colorPickView;
    private SeekBar brightnessSeek;
    private SeekBar warmBrightnessSeek;
    private LinearLayout brightnessLayout;
    private LinearLayout warmBrightnessLayout;
    private LinearLayout colorItemLayout;

    private TextView titleText;

    private ImageView btnColorRed;
    private ImageView btnColorOrange;
    private ImageView btnColorYellow;
    private ImageView btnColorGreen;
    private ImageView btnColorBlue;
    private ImageView btnColorLightBlue;
    private ImageView btnColorPink;
    private ImageView btnColorWhite;

    private RelativeLayout toolsLayout;

    /**
     * Starts at -1, which is 0xFFFFFFFF, and is passed to the schedule screen as "rgbclr".
     */
    private int ledColor;
    /**
     * Base color that brightness changes are scaled from; 0 is replaced by 0x00FFFFFF (white)
     * before use.
     */
    private int pickedColor;
    private int lastColor;
    private int brightnessValue;

    /**
     * True once the user moves a bar, false again after the wheel picks a color; the switch button
     * uses it to choose between replaying the bar and resending pickedColor.
     */
    boolean userAdjusting = false;
    boolean ledOn = true;
    /**
     * Time of the last setLedState call in milliseconds; checkLedBug only compares states within
     * 3000 ms of it.
     */
    long lastToggleTime = 0;
    /**
     * Hysteresis counter for checkLedBug: mismatches count up, agreements count down, and the
     * value is pinned at 5 or -5 once it passes 3 or -3.
     */
    int ledBugCounter = 0;

    public static LightMainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the framework throws.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_light_main);

        Intent intent = getIntent();
        cam = (BeanCam) intent.getSerializableExtra("cam");
        // With an id of 0 no device is looked up and p2pCam stays null; onClick, onProgressChanged
        // and refreshUi return early in that case.
        if (cam.getID() != 0) {
            p2pCam = CamManager.getInstance().findCamById(cam.getID());
            p2pCam.requestDevIPInfor();
            p2pCam.refresh();
        }

        ledColor = -1;
        lastColor = ledColor;

        updatingFromCode = false;
        lastToggleTime = 0;

        initViews();

        // Published only after the views exist, so code reaching the activity through getInstance
        // finds them set.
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

        brightnessSeek = (SeekBar) findViewById(R.id.sekLedBrt);
        warmBrightnessSeek = (SeekBar) findViewById(R.id.sekLedBrtNuan);
        warmBrightnessLayout = (LinearLayout) findViewById(R.id.layBrtWN);
        brightnessLayout = (LinearLayout) findViewById(R.id.layBrt);

        titleText = (TextView) findViewById(R.id.lbTitle);

        colorPickView = (ColorPickView) findViewById(R.id.color_picker_view);
        colorPickView.setOnColorChangedListener(new ColorPickView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                setLedColor(color);
            }
        });

        colorItemLayout = (LinearLayout) findViewById(R.id.layColorItem);
        // On this app type the fixed-color row is hidden but keeps its space, since INVISIBLE,
        // unlike GONE, still takes part in layout.
        if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_IMINICAM
                ) {
            colorItemLayout.setVisibility(View.INVISIBLE);
        }

        btnColorRed = (ImageView) findViewById(R.id.imgClrRed);
        btnColorOrange = (ImageView) findViewById(R.id.imgClrOrg);
        btnColorYellow = (ImageView) findViewById(R.id.imgClrYellow);
        btnColorGreen = (ImageView) findViewById(R.id.imgClrGreen);
        btnColorBlue = (ImageView) findViewById(R.id.imgClrBlue);
        btnColorLightBlue = (ImageView) findViewById(R.id.imgClrBll);
        btnColorPink = (ImageView) findViewById(R.id.imgclrPink);
        btnColorWhite = (ImageView) findViewById(R.id.imgClrWht);

        btnColorRed.setOnClickListener(this);
        btnColorOrange.setOnClickListener(this);
        btnColorYellow.setOnClickListener(this);
        btnColorGreen.setOnClickListener(this);
        btnColorBlue.setOnClickListener(this);
        btnColorLightBlue.setOnClickListener(this);
        btnColorPink.setOnClickListener(this);
        btnColorWhite.setOnClickListener(this);

        btnSchedule.setOnClickListener(this);
        btnSetup.setOnClickListener(this);
        btnSwitch.setOnClickListener(this);
        btnPassword.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        brightnessSeek.setOnSeekBarChangeListener(this);
        warmBrightnessSeek.setOnSeekBarChangeListener(this);

        if (cam != null) {
            titleText.setText(String.format("%s[%s]", getString(R.string.str_DevLight), cam.getName()));
        }

        toolsLayout = (RelativeLayout) findViewById(R.id.layTools);

        // RGBW devices get no setup or password buttons.
        if (p2pCam.videoParam.SupportLEDRGBW()) {
            btnSetup.setVisibility(View.GONE);
            btnPassword.setVisibility(View.GONE);
        }

        // Sets the switch icon and the warm-bar visibility from the device state before the user
        // touches anything.
        refreshUi();
    }

    void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called by the color wheel. When the device is offline only its status text is shown and
     * nothing is sent.
     */
    void setLedColor(int color) {
        if (!p2pCam.isOnline()) {
            showToast(p2pCam.getStatusText());
            return;
        }

        // 0xFFFDFDFD, and any color on a device where isPwmLedHCWhite is true, is sent as full
        // white 0xFFFFFFFF.
        if (color == 0xFFFDFDFD || p2pCam.videoParam.isPwmLedHCWhite())
            color = 0xFFFFFFFF;

        // Makes onProgressChanged return at once while the bars are moved below, so resetting them
        // sends no second command.
        updatingFromCode = true;
        pickedColor = color;

        // The bars are set before applyColor reads them: on RGBW2 both at 0 keep the RGB channels,
        // which applyColor clears when either bar exceeds 30; elsewhere 99 keeps the HCRGBV0
        // branch from blanking weak colors, which it does below 70.
        if (p2pCam.videoParam.isPwmLedRGBW2()) {
            brightnessSeek.setProgress(0);
            warmBrightnessSeek.setProgress(0);
        } else {
            brightnessSeek.setProgress(99);
        }

        titleText.setTextColor(color);
        applyColor(color);

        lastColor = ledColor;

        updatingFromCode = false;
        userAdjusting = false;
    }

    /**
     * Encodes a color for the device type, sends it with sendLedCtl(1, ...), stores the sent value
     * in ledColor and marks the LED on. The channels are masked in place: clr_r as 0xRR0000, clr_g
     * as 0xGG00, clr_b as 0xBB.
     */
    void applyColor(int clr) {
        int clr_g = clr & 0xFF00;
        int clr_b = clr & 0xFF;
        int clr_r = clr & 0xFF0000;
        int colorNew = 0;

        // RGBW devices receive the color unchanged, alpha byte included.
        if (p2pCam.videoParam.SupportLEDRGBW()) {
            p2pCam.sendLedCtl(1, colorNew = clr);
            ledColor = colorNew;

            titleText.setTextColor(p2pCam.videoParam.MakeLedShowColor(colorNew));

            setLedState(true);

            return;
        }

        boolean needbrt = false;
        int otherBrt = 0;
        // HCRGBV0 snaps channels: green below 60 becomes 0 and 60 to 204 becomes 205; blue below
        // 70 becomes 0 and 70 to 189 becomes 190; red below 40 is cleared in clr_r. E.g.
        // 0xFF336699: green 102 becomes 205, blue 153 becomes 190, red 51 stays, giving
        // 0xFF33CDBE.
        if (p2pCam.videoParam.isPwmLedHCRGBV0()) {
            clr_g >>= 8;

            if (clr_g < 205) {
                needbrt = true;
                if (clr_g < 60) {
                    if (clr_g > 15)
                        ++otherBrt;
                    clr_g = 0;
                } else
                    clr_g = 205;
            }

            if (clr_b < 190) {
                needbrt = true;
                if (clr_b < 70) {
                    if (clr_b > 20)
                        ++otherBrt;
                    clr_b = 0;
                } else
                    clr_b = 190;
            }

            if (clr_r < 40 * 0x10000)
                clr_r = 0;

            // A green of 16 to 59 or a blue of 21 to 69 counts as a weak channel; with any weak
            // channel and the brightness bar below 70, all three channels become 0.
            if (otherBrt > 0) {
                if (brightnessSeek.getProgress() < 70)
                    clr_r = clr_g = clr_b = 0;
            }
        }
        // Rebuilds an opaque color only when green or blue was snapped; otherwise clr goes on as
        // it came, so a cleared clr_r alone is not applied here.
        if (needbrt) {
            clr = 0xFF000000 | (clr_r & 0x00FF0000) | (clr_g & 0x000000FF) << 8
                    | (clr_b & 0x000000FF);
        }
        // RGBW2 packs the two bar levels into the top byte, one nibble each, and zeroes RGB when
        // either bar exceeds 30. E.g. bars 60 and 0: w1 is 60 / 6 = 10, w2 is 0, w is 0xA0, RGB is
        // cleared and clr becomes 0xA0000000; above 95 a nibble is 15.
        if (p2pCam.videoParam.isPwmLedRGBW2()) {
            int brt1 = brightnessSeek.getProgress();
            int brt2 = warmBrightnessSeek.getProgress();
            if (brt1 > 30 || brt2 > 30) {
                clr_r = clr_g = clr_b = 0;
            }
            byte w1 = (byte) (brt1 > 95 ? 0xF : brt1 / 6);
            byte w2 = (byte) (brt2 > 95 ? 0xF : brt2 / 6);
            byte w = (byte) (w1 << 4 | w2);
            // Channels below 5 are cleared, each compared in its masked position.
            if (clr_g < 5 * 0x100)
                clr_g = 0;
            if (clr_b < 5)
                clr_b = 0;
            if (clr_r < 5 * 0x10000)
                clr_r = 0;
            // w is a byte, so 0xA0 widens to a negative int, but shifting it left by 24 drops the
            // sign-extended bits and leaves 0xA0 in the top byte.
            clr = w << 24 | clr_r | (clr_g) | clr_b & 0xFF;
            Log.d("SCHITM", String.format("W2 Color %x - %d.%d.%d ==>, %x", w,
                    clr_r >> 16, clr_g >> 8, clr_b, clr));
        }
        colorNew = clr;
        p2pCam.sendLedCtl(1, colorNew);

        ledColor = colorNew;
        // Brightness is recorded as full after any color is sent.
        brightnessValue = 100;

        setLedState(true);

        titleText.setTextColor(p2pCam.videoParam.MakeLedShowColor(ledColor));
    }

    /**
     * Like applyColor, but when the device is offline it shows the status text instead of sending.
     */
    void applyColorOrSet(int clr) {
        if (!p2pCam.isOnline()) {
            showToast(p2pCam.getStatusText());
            return;
        }
        applyColor(clr);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Outputs of rgbToHsv, read straight after the call by onProgressChanged.
     */
    float hue;
    float saturation;
    float valueBrightness;

    /**
     * Converts the RGB bits of rgbValue, alpha ignored, to hue in degrees and saturation and value
     * in 0..1. Hue lies in 0..360: a smallest red gives 120 to 240, a smallest green 240 to 360,
     * otherwise 0 to 120. E.g. 0xFF0000: green is smallest, base 5, diff -1, hue (5 + 1) * 60 =
     * 360, saturation 1, value 1.
     */
    public void rgbToHsv(int rgbValue) {
        // RGB值取得red，green，blue的值
        int red = (rgbValue >> 16) & 0xFF;
        int green = (rgbValue >> 8) & 0xFF;
        int blue = (rgbValue) & 0xFF;

        int rgbMax = Math.max(red, blue);
        rgbMax = Math.max(rgbMax, green);
        int rgbMin = Math.min(red, blue);
        rgbMin = Math.min(rgbMin, green);

        valueBrightness = (rgbMax / 255.0f);
        float v = valueBrightness;
        // Equal channels are gray: hue and saturation are 0 and only value matters, so white
        // scaled by the bar stays white.
        if (rgbMax == rgbMin) {
            hue = 0;// 灰色
            saturation = 0;
        } else {
            float min = rgbMin / 255.0f;
            float r = red / 255.0f;
            float g = green / 255.0f;
            float b = blue / 255.0f;

            // the hue sector is chosen by the smallest component
            float base = (r == min) ? 3.0f : ((g == min) ? 5.0f : 1.0f);
            float diff = (r == min) ? g - b : ((g == min) ? b - r : r - g);
            hue = (base - diff / (v - min)) * 60.0f;
            saturation = (v - min) / v;
        }
    }

    /**
     * Inverse of rgbToHsv: h / 60 picks one of six sectors and f is the position within it. The
     * result has an alpha byte of 0, and channels are truncated, so a value of 0.5 gives 127. Hue
     * 360 maps through % 6 to sector 0, so the red example above comes back as 0xFF0000.
     */
    public int hsvToRgb(float h, float s, float vb) {

        float r, g, b;

        int index = (int) (h / 60.0f) % 6;
        float f = h / 60.0f - (int) (h / 60.0f);
        float a = vb * (1.0f - s);
        float b2 = vb * (1.0f - s * f);
        float c = vb * (1.0f - s * (1.0f - f));

        switch (index) {
            case 0: {
                r = vb;
                g = c;
                b = a;
            }
            break;
            case 1: {
                r = b2;
                g = vb;
                b = a;
            }
            break;
            case 2: {
                r = a;
                g = vb;
                b = c;
            }
            break;
            case 3: {
                r = a;
                g = b2;
                b = vb;
            }
            break;
            case 4: {
                r = c;
                g = a;
                b = vb;
            }
            break;
            case 5: {
                r = vb;
                g = a;
                b = b2;
            }
            break;
            default: {
                r = 0.0f;
                g = 0.0f;
                b = 0.0f;
            }
        }
        int nr = (int) (r * 255.0);
        int ng = (int) (g * 255.0);
        int nb = (int) (b * 255.0);

        return nb | ng << 8 | nr << 16;
    }

    boolean updatingFromCode;

    /**
     * Ignores bar changes made by code, and any change when no device was found.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        if (updatingFromCode)
            return;
        if (p2pCam == null)
            return;
        if (!fromUser)
            return;
        userAdjusting = true;

        // On ESNAPP_PROICAM every bar move resets the base to white, replacing a picked color.
        if ((AppCustomize.appType == AppCustomize.CamType.ESNAPP_PROICAM)) {
            pickedColor = 0x00FFFFFF;
        } else {
            if (pickedColor == 0)
                pickedColor = 0x00FFFFFF;
        }
        if (p2pCam.videoParam.SupportLEDRGBW()) {
            // White on an RGBW device is sent as a brightness level rather than a color. E.g.
            // progress 50: fv 127.5, cv 127, ledColor 0x7F7F7F7F, and sendLedBrightness gets 50;
            // below 10 ledColor is 0, and the icon shows on only above 10.
            if ((pickedColor & 0xFFFFFF) == 0xFFFFFF) {
                float fv = 0;
                int cv = 0;
                if (progress < 10) {
                } else if (progress < 99)
                    fv = 255.0f * progress / 100.0f;
                else
                    fv = 255.0f;
                brightnessValue = progress;
                cv = (int) (fv);
                ledColor = (cv << 24) | (cv << 16) | (cv << 8)
                        | cv;

                titleText.setTextColor(p2pCam.videoParam.MakeLedShowColor(ledColor));

                p2pCam.sendLedBrightness(progress);
                boolean lighton = progress > 10;
                setLedState(lighton);
            } else {
                // Other colors keep hue and saturation and take the bar as value from 10 to 100
                // percent; below 10 the value is 0.
                rgbToHsv(pickedColor);
                if (progress < 10)
                    progress = 0;
                else if (progress > 100)
                    progress = 100;
                float vb = progress / 100.0f;

                ledColor = hsvToRgb(hue, saturation, vb);

                applyColor(ledColor);
            }
        } else if (p2pCam.videoParam.isPwmLedRGBW2()) {
            applyColorOrSet(pickedColor);
            setLedState(true);
        } else {
            // Other devices scale as in the RGBW color case, but the result is made opaque and
            // goes through the online check.
            if (pickedColor == 0)
                pickedColor = 0x00FFFFFF;
            rgbToHsv(pickedColor);
            if (progress < 10)
                progress = 0;
            else if (progress > 100)
                progress = 100;
            float vb = progress / 100.0f;
            lastColor = hsvToRgb(hue, saturation, vb);
            // The OR sets the alpha to 255, as the colour buttons send.
            int clr = (lastColor) | 0xFF000000;
            boolean lighton = progress > 10;
            setLedState(lighton);
            applyColorOrSet(clr);
        }
    }

    /**
     * Sets the switch icon and mirrors the state into videoParam, so isLedOn, which reads those
     * fields, agrees with the command just sent; it also stamps lastToggleTime for checkLedBug.
     */
    void setLedState(boolean on) {
        int imgResource = 0;
        if (on) {
            imgResource = R.drawable.btn_light_on;
        } else
            imgResource = R.drawable.btn_light_off;
        ledOn = on;
        lastToggleTime = System.currentTimeMillis();
        p2pCam.videoParam.IRLED_Opened = ledOn ? 100 : 0;
        p2pCam.videoParam.LED_EXTCNT = !ledOn ? 0 : 100;

        btnSwitch.setImageResource(imgResource);
    }

    @Override
    public void onClick(View v) {
        if (p2pCam == null)
            return;

        if (v == btnSchedule) {
            Intent intent = new Intent(this, PulgSchActivity.class);
            intent.putExtra("cam", cam);
            intent.putExtra("rgbclr", ledColor);
            intent.putExtra("schType", 2);
            startActivity(intent);
        } else if (v == btnSetup) {
            Intent intent = new Intent(this, CamCfgNTPActivity.class);
            intent.putExtra("cam", cam);
            startActivity(intent);
        } else if (v == btnSwitch) {
            // Turning off sends sendLedCtl(0, 0); turning on replays the bar if the user moved it,
            // or else resends the base color.
            if (isLightOn()) {
                p2pCam.sendLedCtl(0, 0);
                setLedState(false);
            } else {
                if (pickedColor == 0)
                    pickedColor = 0x00FFFFFF;
                if (userAdjusting) {
                    onProgressChanged(brightnessSeek,
                            brightnessSeek.getProgress(), true);
                } else
                    applyColorOrSet(pickedColor);
            }
            refreshUi();
        } else if (btnPassword == v) {
            Intent intent = new Intent(this, CAmCfgSetAccPwdActivity.class);
            intent.putExtra("cam", cam);
            startActivity(intent);
        } else if (btnColorRed == v) {
            applyColor(0xFFFF0000);
            // The stored base is the value applyColor actually built, so HCRGBV0 snapping or RGBW2
            // packing carries into later brightness changes.
            pickedColor = ledColor;
        } else if (btnColorOrange == v) {
            applyColor(0xFFFF9C00);
            pickedColor = ledColor;
        } else if (btnColorYellow == v) {
            applyColor(0xFFFFFF00);
            pickedColor = ledColor;
        } else if (btnColorGreen == v) {
            applyColor(0xFF00FF00);
            pickedColor = ledColor;
        } else if (btnColorBlue == v) {
            applyColor(0xFF00FFFF);
            pickedColor = ledColor;
        } else if (btnColorLightBlue == v) {
            applyColor(0xFF0000FF);
            pickedColor = ledColor;
        } else if (btnColorPink == v) {
            applyColor(0xFFFF00FF);
            pickedColor = ledColor;
        } else if (btnColorWhite == v) {
            applyColor(0xFFFFFFFF);
            pickedColor = ledColor;
        } else if (v == btnBack) {
            finish();
        }
    }

    /**
     * Offline counts as off. With SupportLedCtl any bit of LED_EXTCNT except bit 0 means on, so 1
     * is off and 100 is on; otherwise bits 1 to 23 of LED_EXTCNT or a nonzero IRLED_Opened mean
     * on.
     */
    boolean isLedOn() {
        boolean lighton = false;
        if (p2pCam.isOnline()) {
            if (p2pCam.videoParam.SupportLedCtl()) {
                lighton = (p2pCam.videoParam.LED_EXTCNT & (~1)) != 0;
            } else if ((p2pCam.videoParam.LED_EXTCNT & 0XFFFFFE) != 0 || p2pCam.videoParam.IRLED_Opened != 0)
                lighton = true;
        }
        return lighton;
    }

    /**
     * Once a mismatch has been counted (counter above 0), or the camera's flag is set, the light
     * counts as on if either the device or ledOn says so.
     */
    boolean isLightOn() {
        boolean lighton = isLedOn();
        if (ledBugCounter > 0 || p2pCam.getCamBean().isDevRGBLedClsBugEnb()) {
            if (!lighton && !ledOn)
                lighton = false;
            else
                lighton = true;
        }
        return lighton;
    }

    /**
     * Sets the switch icon from isLightOn and shows the warm bar only on RGBW2.
     */
    public void refreshUi() {
        if (p2pCam == null)
            return;

        warmBrightnessLayout.setVisibility(p2pCam.videoParam.isPwmLedRGBW2() ? View.VISIBLE : View.GONE);

        boolean lighton = isLightOn();
        int imgResource = 0;
        if (lighton) {
            imgResource = R.drawable.btn_light_on;
        } else
            imgResource = R.drawable.btn_light_off;
        btnSwitch.setImageResource(imgResource);
    }

    /**
     * Only within 3000 ms of a setLedState that left ledOn true, each event where the device
     * disagrees with ledOn counts up and each agreement counts down. From 0 the fourth mismatch
     * pins the counter at 5 and sets the camera's flag; from 5 it takes nine agreements to reach
     * -4, pin at -5 and clear it. The flag is saved through DBCamStore only when it changes.
     */
    void checkLedBug() {
        boolean voChg = false;
        p2pCam.refresh();
        if (System.currentTimeMillis() < lastToggleTime + 3000 && ledOn) {
            if (ledOn != isLedOn()) {
                ++ledBugCounter;
                if (ledBugCounter > 3) {
                    Log.d("P2PCam", "!!! Get A Camera-Led-Bug");
                    ledBugCounter = 5;
                    if (!p2pCam.getCamBean().isDevRGBLedClsBugEnb()) {
                        p2pCam.getCamBean().SetDevRGBLedClsBug(true);
                        voChg = true;
                    }
                }
            } else {
                --ledBugCounter;
                if (ledBugCounter < -3) {
                    ledBugCounter = -5;
                    Log.d("P2PCam", "Camera-Led-Bug -- OK ");
                    if (p2pCam.getCamBean().isDevRGBLedClsBugEnb()) {
                        p2pCam.getCamBean().SetDevRGBLedClsBug(false);
                        voChg = true;
                    }
                }
            }
            if (voChg) {
                DBCamStore.getInstance().saveCamera(p2pCam.getCamBean());
            }
        }

        refreshUi();
    }

    /**
     * Created with the activity, so messages from onDeviceEvent run checkLedBug on that thread,
     * where views may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    checkLedBug();
                    break;
            }
        }

    };

    /**
     * Events for any session handle other than this device's are ignored.
     */
    public void onDeviceEvent(long sid) {
        if (p2pCam != null && p2pCam.getHandle() == sid) {
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

}
