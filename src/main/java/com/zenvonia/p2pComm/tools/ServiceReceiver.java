/*
 * Starts the P2PCommSev service with an explicit intent each time a broadcast it is registered for
 * arrives, whatever that intent's action or extras.
 */
package com.zenvonia.p2pComm.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvonia.p2pComm.P2PCommSev;

public class ServiceReceiver extends BroadcastReceiver {
    boolean started = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, P2PCommSev.class);
        context.startService(serviceIntent);
    }
}
