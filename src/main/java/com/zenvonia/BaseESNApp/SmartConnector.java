/*
 * Runs a repeating native smart-connection broadcast that sends a network name and password
 * through nvcP2PComm. The start and stop methods call the native layer and set the running and
 * started flags. onTimerTick, called from outside on a timer, uses those flags and retryCount to
 * pause and restart the broadcast for as long as running stays true.
 */
package com.zenvonia.BaseESNApp;

import android.util.Log;

import com.zenvonia.p2pComm.nvcP2PComm;

public class SmartConnector {
    public String smartConnKey = "";
    public String ssid = "";
    public String password = "";
    byte smartConnMode = 8;
    int retryCount = 0;
    /**
     * Set only by startSmartConnection and cleared only by stopSmartConnection; onTimerTick does
     * nothing while it is false.
     */
    boolean running = false;
    boolean started = false;
    boolean pending = false;

    public void startSmartConnection(String _ssid, String _pwd){
        password = _pwd;
        // Initialisation runs before every start, including each timed restart.
        nvcP2PComm.ELAINInitSmartConnection(null, 0, 1);
        // The password is stored here and passed to the native start call.
        nvcP2PComm.ELAINStartSmartConnection(smartConnKey, _ssid, _pwd, smartConnMode);
        started = true;
        running = true;
        // The ssid is stored so that onTimerTick can restart with the same network values.
        ssid = _ssid;
        Log.d("SCHITM","ELain StartSmartCnnt");
    }

    public void stopSmartConnection(){
        nvcP2PComm.ELAINStopSmartConnection();
        started = false;
        running = false;
        Log.d("SCHITM","ELain StopSmartCnnt");
    }

    public void resetState(){
        // Leaves running alone, so if it is still true, the next ticks count toward a restart.
        retryCount = 0;
        started = false;
    }

    // Alternates between stopping and restarting the smart connection every 20 ticks
    public void onTimerTick(){
        if(running){
            if(started){
                // Starting from 0, twenty-one ticks raise retryCount to 21, and the twenty-second
                // tick stops the broadcast and sets the count back to 0.
                if(retryCount> 20 ){
                    Log.d("SCHITM","Auto ELAINStopSmartConnection");
                    // Stops only the native side; running stays true, so ticks keep counting
                    // toward the restart below.
                    nvcP2PComm.ELAINStopSmartConnection();
                    started = false;
                    retryCount = 0;
                    return;
                }
            }
            else{
                if(retryCount> 20 ){
                    startSmartConnection(ssid, password);
                    retryCount = 0;
                    return;
                }
            }
            retryCount++;
        }
    }
}
