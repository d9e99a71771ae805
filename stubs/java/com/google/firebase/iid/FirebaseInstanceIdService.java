// Stand-in for the old Firebase Instance ID API's FirebaseInstanceIdService (in no served version).
// Nothing refreshes tokens here: onTokenRefresh runs when a caller (or a test) calls it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
