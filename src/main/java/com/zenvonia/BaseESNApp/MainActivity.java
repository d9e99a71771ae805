/*
 * Launcher activity that sets up the app-wide singletons, starts P2PCommSev and shows
 * StartupActivity on top. It hosts four tab screens in contentLayout through the
 * LocalActivityManager. The tab constants 0 to 3 index both tabButtons and tabClasses, so the two
 * arrays must keep the same order. onResume switches to the alarms tab when opened from an alarm
 * notification or when the service reports pending alarms. Key presses go to the tab in front.
 */
package com.zenvonia.BaseESNApp;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.GCM.ESNFirebaseInstanceIDService;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.tools.DBCamStore;

/**
 * Launcher and tab host: the camera list, alarms, recordings and snapshots screens run embedded
 * through the LocalActivityManager, one at a time. The tab screens hand Back to onBackKey.
 */
public class MainActivity extends ActivityGroup implements View.OnClickListener {

    private static MainActivity instance = null;

    static final int TAB_CAMLIST = 0;
    static final int TAB_ALARMS = 1;
    static final int TAB_RECORDS = 2;
    static final int TAB_SNAPSHOTS = 3;

    private FrameLayout contentLayout;
    private TextView[] tabButtons;
    private Class[] tabClasses;
    /**
     * Starts at -1 so the first showTab(TAB_CAMLIST) is not skipped by the same-tab check.
     */
    private int currentTab = -1;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set first: the service and the tab screens reach this activity through getInstance.
        instance = this;

        // AppCustomize comes first, so appType is set before any camera or list reads it.
        AppCustomize appCustomize = AppCustomize.getInstance(this);
        DBCamStore.getInstance(this);
        // The screens in this app then use the no-argument CamManager.getInstance().
        CamManager.getInstance(this);

        // Started rather than bound, so the service keeps running when this activity goes to the
        // background.
        startService(new Intent(this, P2PCommSev.class));

        setContentView(R.layout.activity_main);

        // Opens the splash above the tab host. It calls onStartupShown once it is visible.
        startActivity(new Intent(this, StartupActivity.class));

        // The HDPro-style variants have their own recordings and snapshots screens.
        if (appCustomize.isBvcamOrHdProOrP2p())
            tabClasses = new Class[]{CamListActivity.class, CamAlarmView.class,
                    CamRecordView_HDPro.class, CamSnapshotView_HDPro.class};
        else
            tabClasses = new Class[]{CamListActivity.class, CamAlarmView.class,
                    CamRecordView.class, CamSnapshotView.class};

        contentLayout = (FrameLayout) findViewById(R.id.layTabContent);
        // The order must match the TAB_ constants and tabClasses, because onClick uses the array
        // index as the tab number.
        tabButtons = new TextView[]{(TextView) findViewById(R.id.tabCamList),
                (TextView) findViewById(R.id.tabAlarms),
                (TextView) findViewById(R.id.tabRecords),
                (TextView) findViewById(R.id.tabSnapshots)};
        for (TextView tab : tabButtons)
            tab.setOnClickListener(this);

        showTab(TAB_CAMLIST);
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Called by the splash once it shows. The push token goes to the P2P layer from here, after
     * the service started in onCreate has had time to set that layer up.
     */
    public void onStartupShown() {
        ESNFirebaseInstanceIDService.refreshPushToken(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // singleTask: notifications come back here; onResume reads the new intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An alarm notification sets startup=alarm; the service also flags alarms that came in
        // while the app was away. Either shows the alarms tab.
        boolean showAlarms = "alarm".equals(getIntent().getStringExtra("startup"));
        // Removing the extra means later resumes, such as returning from another screen, do not
        // jump to alarms again.
        getIntent().removeExtra("startup");
        P2PCommSev sev = P2PCommSev.getInstance();
        // The service may not exist yet. In that case only the intent extra decides.
        if (sev != null) {
            if (sev.takeAlarmPending())
                showAlarms = true;
            if (showAlarms)
                sev.cancelAlarmNotification();
        }
        if (showAlarms)
            showTab(TAB_ALARMS);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabButtons.length; i++) {
            // The index of the clicked view is the tab number.
            if (v == tabButtons[i])
                showTab(i);
        }
    }

    void showTab(int tab) {
        if (tab == currentTab)
            return;
        // The same intent again brings the running tab screen back instead of a new one.
        Intent intent = new Intent(this, tabClasses[tab]);
        // Each tab screen is keyed by its simple class name, for example "CamAlarmView".
        Window window = getLocalActivityManager().startActivity(tabClasses[tab].getSimpleName(), intent);
        // Only one tab's view is attached at a time. The others stay alive in the manager.
        contentLayout.removeAllViews();
        contentLayout.addView(window.getDecorView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < tabButtons.length; i++)
            tabButtons[i].setTextColor(getResources().getColor(i == tab ? R.color.clr_tabtxt_a : R.color.clr_tabtxt));
        currentTab = tab;
    }

    /** In touch mode no view of the tab screen has focus, so its keys come here: the tab in front handles them. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns the front tab's own answer, so that tab decides whether the key was handled.
        return getLocalActivityManager().getCurrentActivity().onKeyDown(keyCode, event);
    }

    /**
     * Back from a tab screen: the app goes to the background instead of closing, as the sticky
     * service keeps the cameras connected anyway.
     */
    public void onBackKey() {
        // The true argument moves the whole task back even when this is not the task's root
        // activity.
        moveTaskToBack(true);
    }
}
