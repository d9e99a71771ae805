// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (push needs Google's servers).
// Nothing delivers pushes here: a test delivers a RemoteMessage by calling onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
