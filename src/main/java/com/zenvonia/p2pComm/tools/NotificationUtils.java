/*
 * Wraps a Context to post and cancel notifications, and on Android 8.0 and later registers one
 * channel at construction so that builders made afterwards can use its ID. createBuilder assembles
 * the content, showNotification builds it and posts it under an ID the caller chooses, and
 * cancelNotification removes one notification or all of them. All three share a
 * NotificationManager that is fetched on first use.
 */
package com.zenvonia.p2pComm.tools;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zenvonia.BVCAM.R;

public class NotificationUtils extends ContextWrapper {
    private NotificationManager notificationManager;
    public static final String channelID = "p2p_cam";
    public static final String channelName = "P2P Camera Channel";

    public NotificationUtils(Context base) {
        super(base);
        // On API 26+ a channel must exist before notifications aimed at it are posted, so it is
        // created before any builder can be used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel2();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel2() {
        // The settings below take effect only when the channel is first created; after that the
        // system keeps the existing channel's settings.
        NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

        channel.canBypassDnd();//可否绕过，免打扰模式
        channel.enableLights(false);//闪光
        channel.setLightColor(Color.RED);//指示灯颜色

        // VISIBILITY_SECRET hides these notifications entirely on a secure lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);//锁屏不显示通知
        channel.canShowBadge();//桌面launcher消息角标
        channel.enableVibration(true);//振动
        channel.getAudioAttributes();//获取系统通知响铃声音配置
        channel.getGroup();//获取通知渠道组

        channel.setBypassDnd(false);//设置不可绕过免打扰模式
        // The pattern alternates delay and vibration: wait 100 ms, vibrate 100 ms, pause 200 ms.
        channel.setVibrationPattern(new long[]{100, 100, 200});//设置震动模式

        getNotificationManager().createNotificationChannel(channel);
    }

    private NotificationManager getNotificationManager() {
        // Looked up on the first call and cached for later calls.
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager;
    }

    public NotificationCompat.Builder createBuilder(String title, String text, PendingIntent pi) {
        NotificationCompat.Builder builder;
        // On API 26+ the channel decides importance; older releases get PRIORITY_DEFAULT on the
        // builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(getApplicationContext(),channelID);
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        // DEFAULT_ALL asks for the default sound, vibration and lights.
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(text);
        if (pi != null)
            builder.setContentIntent(pi);
        builder.setOngoing(false);//Ongoing，持续的，不能清除的
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setColor(getApplicationContext().getResources().getColor(R.color.clr_hdminipro_theme_green));
        // Auto-cancel removes the notification when the user taps it.
        builder.setAutoCancel(true);
        return builder;
    }

    public void showNotification(int id, String title, String text, PendingIntent pi) {
        Notification noti = createBuilder(title, text, pi).build();
        // This assignment replaces every flag the builder set with FLAG_AUTO_CANCEL alone.
        noti.flags = Notification.FLAG_AUTO_CANCEL;
        noti.defaults = Notification.DEFAULT_ALL;
        //发送该通知
        getNotificationManager().notify(id, noti);
    }

    public void cancelNotification(int id) {
        // A negative id cancels every notification this app has posted.
        if (id < 0) {
            getNotificationManager().cancelAll();
        } else {
            getNotificationManager().cancel(id);
        }
    }
}
