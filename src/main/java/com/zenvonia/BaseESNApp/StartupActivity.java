/*
 * Shows a full-screen splash that, 50 ms after creation, tells MainActivity it is visible and then
 * closes itself 3 s later. Both steps run as delayed messages on the activity's handler, so
 * message 1 always comes before message 2.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.zenvonia.BVCAM.R;

public class StartupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_startup);

        Message message = Message.obtain();
        message.what = 1;
        handler.sendMessageDelayed(message, 50);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.startup, menu);
        return true;
    }

    void scheduleFinish(){
        Message message = Message.obtain();
        message.what = 2;
        handler.sendMessageDelayed(message, 3000);
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                {
                    // Depends on MainActivity having set its instance before this splash starts.
                    MainActivity.getInstance().onStartupShown();
                    scheduleFinish();
                }
                break;
                case 2:
                {
                    finish();
                }
                break;
            }
        }
    };
}
