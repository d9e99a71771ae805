/*
 * Receives Firebase Cloud Messaging messages and reacts to each payload type separately: a data
 * payload schedules a job for ESNMsgJobService through FirebaseJobDispatcher, and a notification
 * payload is shown as a local notification that opens MainActivity. The two checks are
 * independent, so a message carrying both payloads triggers both actions.
 */
package com.zenvonia.p2pComm.GCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ESNFirebaseMessagingService extends FirebaseMessagingService{

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("ESNFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("ESNFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
            // ESNMsgJobService only logs and returns false from onStartJob, so the scheduled job
            // finishes as soon as it starts.
            scheduleMessageJob();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("ESNFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification( remoteMessage.getNotification().getBody());
        }
    }

    private void scheduleMessageJob()
    {
        GooglePlayDriver driver = new GooglePlayDriver(this);
        // The dispatcher runs the job through Google Play services as its driver.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);

        dispatcher.schedule(dispatcher.newJobBuilder()
                .setService(ESNMsgJobService.class)
                .setTag("my-job-tag")
                .build());

    }

    private void showNotification(String body)
    {

        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // removed instead of a new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_launcher)

                        .setContentTitle( getString(R.string.app_name))
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                        (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification posted to a channel that does not exist is not shown,
        // so the channel is created before notify; creating it again with the same id does not add
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    getString(R.string.str_Alarm), NotificationManager.IMPORTANCE_DEFAULT));

        // The fixed id 0 makes each new notification replace the previous one rather than stack
        // up.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
