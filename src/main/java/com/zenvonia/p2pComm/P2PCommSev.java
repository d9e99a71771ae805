/*
 * Runs an Android service that starts the P2P layer, an audio recorder and four audio playback
 * channels, and keeps itself in the foreground with a notification. onCreate builds the audio
 * objects and publishes the static instance; the first onStartCommand runs initP2PComm, listens
 * for connectivity changes, starts the audio and runs a one-time log cleanup thread, and started
 * stops this from repeating. Callers route incoming audio by session id through sendFrame and
 * raise alarm notifications through postAlarm. onDestroy releases all of these and clears the
 * instance.
 */
package com.zenvonia.p2pComm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.MainActivity;
import com.zenvonia.p2pComm.opengl.FrameRenderer;
import com.zenvonia.p2pComm.opengl.H264Decoder;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.FileCleaner;
import com.zenvonia.p2pComm.tools.Logger;
import com.zenvonia.p2pComm.tools.NotificationUtils;
import com.zenvonia.p2pComm.tools.SDCardTool;

public class P2PCommSev extends Service
{
    /**
     * Set in onCreate and onStartCommand and cleared in onDestroy, so getInstance returns null
     * before creation and after destruction.
     */
    private static P2PCommSev instance = null;

    /**
     * Counts posted alarms; each value is both a notification id and a PendingIntent request code,
     * and cancelAlarmNotification cancels every id below it.
     */
    int alarmCount = 0;
    /**
     * Keeps initialization to one run per service instance.
     */
    private boolean started = false;

    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;
    private NotificationUtils notificationUtils;

    public AudioRecorder audioRecorder = null;
    /**
     * Four playback channels, each tied to a session id; connectChannel, disconnectChannel and
     * setChannelPaused act on channel 0 only.
     */
    AudioPlayer[] channels = null;

    /**
     * True after setChannelIds; decides whether sendFrame searches all four channels or only
     * channel 0.
     */
    boolean channelsReady = false;
    /**
     * Set by postAlarm and read-and-cleared by takeAlarmPending.
     */
    public boolean alarmPending = false;
    public int lastAlarmId;
    public int renderMode = 0;

    private Toast toast = null;

    /**
     * Returned from onBind; LocalBinder has no members, so binding gives a client no methods of
     * this service.
     */
    private final IBinder binder = new LocalBinder();
    class LocalBinder extends Binder {
    }

    /**
     * Returns the Wi-Fi IPv4 address in the int form of WifiInfo.getIpAddress, or 0 when Wi-Fi is
     * off, and starts a Wi-Fi scan on the way. The value goes to the P2P layer at init and on each
     * connectivity change.
     */
    int getWifiIpAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipAddress = 0;

        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            wifiManager.startScan();
            ipAddress = wifiInfo.getIpAddress();
        }

        return ipAddress;
    }

    /**
     * Picks the decoder, shows the version, trims stored records, starts the alarm manager and P2P
     * server, sets the decode mode, starts every camera and only then marks the P2P layer
     * initialized. Hardware decoding needs a stored h264dec_type value not ending in S, an API
     * level above 16 and H264Decoder support. For example, a value ending in S forces software
     * mode 1 on any device.
     */
    public void initP2PComm() {
        MainActivity mainAct = MainActivity.getInstance();

        boolean bUseHWDecoder = false;
        DBCamStore cdb = DBCamStore.getInstance(this);

        if (cdb.findSysCfgByKey("h264dec_type").m_strValue.endsWith("S")) {
            bUseHWDecoder = false;
        } else if (Build.VERSION.SDK_INT > 16) {
            bUseHWDecoder = H264Decoder.isHardwareSupported();
        } else {
            bUseHWDecoder = false;
        }

        if (mainAct != null) {
            // Show the version string in a toast
            String strVer = "Ver ";
            // If the package lookup fails, the version falls back to nvcP2PComm.getVersion; an H
            // or S suffix then shows the decoder choice.
            PackageInfo info = null;
            try {
                info = mainAct.getPackageManager().getPackageInfo(mainAct.getPackageName(), 0);
                strVer += info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                strVer += nvcP2PComm.getVersion();
            }

            if (bUseHWDecoder) {
                strVer += " H";
                showToast(mainAct, strVer);
            } else {
                strVer += " S";
                showToast(mainAct, strVer);
            }
        }

        cdb.trimOldRecords();

        AlarmManager.initInstance(this);

        // P2P Server Start
        String dnsStr = "203.0.113.1";
        String ipStr = "203.0.113.2";
        String serverStr = "relay-a.example";
        String username = "relay-b.example";
        short nPort = 10200;
        nvcP2PComm.InitP2PServer(dnsStr, ipStr, serverStr, username, nPort, getWifiIpAddress());

        Logger.logMessage("Android Ver:" + Build.VERSION.SDK_INT);

        if (bUseHWDecoder) {
            // Hardware decoding
            nvcP2PComm.m_nDecodeMode = 2;
            nvcP2PComm.setH264DecoderMode(2);
        } else {
            // Software decoding
            nvcP2PComm.m_nDecodeMode = 1;
            nvcP2PComm.setH264DecoderMode(1);
        }

        // The renderer flag follows the same decoder choice as the decode mode.
        FrameRenderer.enableDecoder = bUseHWDecoder;

        // Start all cameras
        CamManager.getInstance().startAllCams();

        onP2PInited();
    }

    /**
     * Reuses one Toast so that a new message replaces the text instead of queuing another toast;
     * the toast keeps the context it was first made with.
     */
    void showToast(Context context, String msg)
    {
        if (toast == null)
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        else
            toast.setText(msg);

        toast.setGravity(Gravity.CENTER, 0, 100);
        toast.show();
    }

    void onP2PInited()
    {
        nvcP2PComm.m_bInitOK = true;
    }

    void onP2PDestroyed()
    {
        nvcP2PComm.m_bInitOK = false;
    }

    public static P2PCommSev getInstance()
    {
        return instance;
    }

    public boolean isStarted()
    {
        return started;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate()
    {
        started = false;

        CamManager.appContext = this;
        CamStateText.appContext = this;

        channels = new AudioPlayer[4];
        for (int nIdx = 0; nIdx < channels.length; nIdx++) {
            channels[nIdx] = new AudioPlayer();
        }

        audioRecorder = new AudioRecorder();

        instance = this;

        notificationUtils = new NotificationUtils(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        instance = this;
        if (!started) {
            initP2PComm();

            registerNetworkReceiver();

            audioRecorder.start(8000, 2);

            for (int nIdx = 0; nIdx < channels.length; nIdx++) {
                channels[nIdx].start(8000, 2);
            }

            started = true;

            startForegroundNotification();

            new Thread(new CrashLogTask()).start();
        }

        return START_STICKY;
    }

    /**
     * Keeps the service in the foreground with a notification whose tap opens MainActivity.
     */
    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification;

        notification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();
        startForeground(12346, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterNetworkReceiver();

        CamManager.release();

        nvcP2PComm.DestoryP2PComm();
        onP2PDestroyed();

        audioRecorder.stop();
        audioRecorder = null;

        if (channels != null) {
            for (int nIdx = 0; nIdx < channels.length; nIdx++) {
                channels[nIdx].stop();
                channels[nIdx] = null;
            }

            channels = null;
        }

        cancelAlarmNotification();

        instance = null;
    }

    /**
     * Gives each channel one session id, in order, and switches sendFrame to search all four.
     */
    public void setChannelIds(long id0, long id1, long id2, long id3)
    {
        channels[0].setSessionId(id0);
        channels[1].setSessionId(id1);
        channels[2].setSessionId(id2);
        channels[3].setSessionId(id3);
        channelsReady = true;
    }

    /**
     * Zeroes every channel's session id and sends sendFrame back to channel 0 only; returns false
     * when the channels are already gone after onDestroy.
     */
    public boolean resetChannelIds()
    {
        boolean bRet = false;

        channelsReady = false;
        if (channels != null) {
            channels[0].setSessionId(0);
            channels[1].setSessionId(0);
            channels[2].setSessionId(0);
            channels[3].setSessionId(0);

            bRet = true;
        }

        return bRet;
    }

    /**
     * Writes data to the first channel whose session id matches and returns that write's result,
     * or false when none matches. Example: with ids 11, 22, 33 and 44 set, a frame for 33 goes to
     * channel 2. Before setChannelIds only channel 0 is checked.
     */
    public boolean sendFrame(long sessionId, byte[] data)
    {
        boolean bRet = false;

        if (channelsReady) {
            for (int nIdx = 0; nIdx < channels.length; nIdx++) {
                if (channels[nIdx].getSessionId() == sessionId) {
                    bRet = channels[nIdx].writeFrame(sessionId, data, data.length);
                    break;
                }
            }
        } else {
            if (channels[0].getSessionId() == sessionId) {
                bRet = channels[0].writeFrame(sessionId, data, data.length);
            }
        }

        return bRet;
    }

    public boolean isChannelsReady()
    {
        return channelsReady;
    }

    public void setChannelPaused(boolean paused)
    {
        channels[0].setPaused(paused);
    }

    public boolean connectChannel(long userValue)
    {
        return channels[0].setSessionId(userValue);
    }

    public boolean disconnectChannel(long userValue)
    {
        return channels[0].releaseSession(userValue);
    }

    /**
     * Reports whether an alarm came since the last call and clears the flag, so each alarm is seen
     * once.
     */
    public boolean takeAlarmPending()
    {
        boolean bRet = alarmPending;
        alarmPending = false;
        return bRet;
    }

    /**
     * Each alarm gets its own notification id and request code from alarmCount, so older alarms
     * stay listed and each intent keeps its own almid. Tapping opens MainActivity with startup set
     * to alarm.
     */
    public void postAlarm(String title, String message, int almid)
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("startup", "alarm");
        intent.putExtra("almid", almid);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, alarmCount, intent, 0);
        notificationUtils.showNotification(alarmCount, title, message, pendingIntent);
        alarmCount++;

        lastAlarmId = almid;
        alarmPending = true;
        Log.d("MainActivity", "New AlarmInfor :" + lastAlarmId);
    }

    public void cancelAlarmNotification()
    {
        for (int nIdx = 0; nIdx < alarmCount; nIdx++)
            notificationUtils.cancelNotification(nIdx);
    }

    void registerNetworkReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * The field is nulled in finally, so a second call does nothing; an exception from
     * unregistering is only printed.
     */
    void unregisterNetworkReceiver()
    {
        try {
            if (networkReceiver != null)
                unregisterReceiver(networkReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            networkReceiver = null;
        }
    }

    /**
     * On each connectivity change it logs the active network type, then on a new thread waits 500
     * ms and resets the P2P connections with the current Wi-Fi address.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo != null) {
                    Log.i("P2PCommSev", String.format("NetworkInfo Changed: %s", networkInfo.getTypeName()));
                } else {
                    Log.i("P2PCommSev", "NetworkInfo Changed: NULL");
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        nvcP2PComm.ResetNetworkCnnt(getWifiIpAddress());
                    }
                }).start();
            }
        }
    };

    // Inner: Crash log task
    class CrashLogTask implements Runnable {
        /**
         * run sets this at the end of its first pass, so the loop body runs once.
         */
        public volatile boolean finished = false;
        private SDCardTool sdCardTool;

        @Override
        public void run() {
            while (!finished) {
                if (sdCardTool == null) {
                    sdCardTool = new SDCardTool(instance);
                }

                long nTimeNow = System.currentTimeMillis();
                Log.i("CrashTrace", sdCardTool.getCrashLogPath());
                // Deletes old files from the crash log folder and from each camera's log folder,
                // all measured against one timestamp.
                FileCleaner.deleteOldFiles(sdCardTool.getCrashLogPath(), nTimeNow);

                CamManager camMgr = CamManager.getInstance();
                for (int nIdx = 0; nIdx < camMgr.getCamCount(); nIdx++) {
                    FileCleaner.deleteOldFiles(sdCardTool.getCamLogPath(camMgr.getCamAt(nIdx).getUid()), nTimeNow);
                }

                finished = true;
            }
        }
    }
}
