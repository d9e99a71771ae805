/*
 * Takes the current Firebase instance ID token, either when Firebase reports a refresh or when
 * refreshPushToken is called, and passes it to nvcP2PComm.SetMAppPushInfor with the app name and
 * language strings. registerPushToken is the shared path for both callers and splits the token
 * before handing it on.
 */
package com.zenvonia.p2pComm.GCM;

import android.content.Context;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class ESNFirebaseInstanceIDService extends  FirebaseInstanceIdService {



    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        FirebaseInstanceId FBI = FirebaseInstanceId.getInstance();
        String refreshedToken = FBI.getToken();

        sendToken(refreshedToken);
    }

    private void sendToken(String token) {

        registerPushToken( token, this);

    }


    static public  boolean  refreshPushToken(Context context)
    {
        FirebaseInstanceId FBI = FirebaseInstanceId.getInstance();
        // Null or a one-char token means no usable token yet, so nothing is registered.
        String Token  = FBI.getToken();
        if( Token == null || Token.length()<= 1)
            return false;

        registerPushToken( Token, context);

        return true;
    }

    static public void registerPushToken(String Token, Context context)
    {
        byte[] tokenExt = null;
        int length = Token.length();
        int shortLength = length -124;
        StringBuilder builderz = new StringBuilder(128);
        String ssss = null;

        // tokens longer than 124 chars are split; the rest goes into a zero-terminated byte array
        if(shortLength > 0 ) {
            // Example: a 152-character token keeps characters 0 to 123 here and puts the remaining
            // 28 into tokenExt, which gets 29 bytes; the last byte stays 0 because new Java arrays
            // are zero-filled.
            ssss = Token.substring(0, 124);
            tokenExt = new byte[shortLength + 1];
            for( int i=0; i<shortLength; i++ ){
                // The char-to-byte cast keeps only the low 8 bits of each character.
                tokenExt[i] = (byte) Token.charAt( i +124);
                builderz.append(Token.charAt( i +124));
            }
        }else {
            // Short tokens still pass a one-byte array holding only the terminator.
            tokenExt = new byte[1];
            tokenExt[0] = 0;
            ssss = Token;
        }


        nvcP2PComm.SetMAppPushInfor(context.getString(R.string.app_name), ssss, tokenExt,
                context.getString(R.string.app_lang), 1, 1);
    }

}
