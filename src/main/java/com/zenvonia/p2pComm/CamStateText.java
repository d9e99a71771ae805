/*
 * Turns numeric state, alarm and connection-type codes from the camera layer into display text.
 * State and alarm text comes from string resources through the static appContext; while it is null
 * these return an empty string, or "Error " plus the code for an unknown alarm. Connection types
 * use fixed English labels.
 */
package com.zenvonia.p2pComm;

import android.content.Context;

import com.zenvonia.BVCAM.R;

public class CamStateText {
    /**
     * Must be set before the resource-based texts can be returned.
     */
    public static Context appContext = null;

    /**
     * Codes 0 to 5 have their own strings; any other value, negative ones included, gives the
     * unknown-state text.
     */
    public static String getStatusText(int nState){
        String strRet = "";
        switch (nState) {
            case 0:
                strRet = appContext==null ? "" : appContext.getResources().getString(R.string.str_Unconfig);
                break;
            case 1:
                strRet = appContext==null ? "" : appContext.getResources().getString(R.string.str_Logging);
                break;
            case 2:
                strRet = appContext==null ? "" : appContext.getResources().getString(R.string.str_RequSev);
                break;
            case 3:
                strRet = appContext==null ? "" : appContext.getResources().getString(R.string.str_Cnnting);
                break;
            case 4:
                strRet = appContext==null ? "" : appContext.getResources().getString(R.string.str_Online);
                break;
            case 5:
                strRet = appContext==null ? "" : appContext.getResources().getString(R.string.str_Sleep);
                break;
            default:
                strRet = appContext==null ? "" : appContext.getResources().getString(R.string.str_Unknow);
                break;
        }
        return strRet;
    }
    
    public static String getAlarmText(int nAlarm){
        String strRet = "";
        // Alarm 0 means no alarm and gives an empty string even when a context is set.
        switch (nAlarm) {
            case 0:
                strRet = "";
                break;
            case 1:
                strRet = appContext==null ? "" : appContext.getResources().getString(R.string.stralm_UIDInvalid);
                break;
            case 2:
                strRet = appContext==null ? "" : appContext.getResources().getString(R.string.stralm_PwdError);
                break;
            case 3:
                strRet = appContext==null ? "" : appContext.getResources().getString(R.string.stralm_SevError);
                break;
            case 4:
                strRet = appContext==null ? "" : appContext.getResources().getString(R.string.stralm_DevOffline);
                break;
            case 5:
                strRet = appContext==null ? "" : appContext.getResources().getString(R.string.stralm_CnntFull);
                break;
            case 6:
                strRet = appContext==null ? "" : appContext.getResources().getString(R.string.stralm_TalkBusy);
                break;
            case 7:
                strRet = appContext==null ? "" : appContext.getResources().getString(R.string.stralm_TalkError);
                break;
            default:
                // The code is appended to the unknown-error text. For example, alarm 9 with no
                // context gives "Error 9".
                strRet = (appContext==null ? "Error " : appContext.getResources().getString(R.string.stralm_UnknowErr))+nAlarm;
                break;
        }
        return strRet;
    }
    
    public static String getConnTypeText(int nConn){
        String strRet = "";
        // 0 is offline, 1 relay, 2 P2P and 3 LAN; any other value gets a label with its number, so
        // 7 gives "Unknow 7".
        switch (nConn) {
            case 1:
                strRet = "Relay";
                break;
            case 2:
                strRet = "P2P";
                break;
            case 3:
                strRet = "Lan";
                break;
            case 0:
                strRet = "OffLine";
                break;
            default:
                strRet = "Unknow " + nConn;
                break;
        }
        return strRet;
    }

}
