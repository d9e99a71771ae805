// Stand-in for the old Firebase Instance ID API's FirebaseInstanceId (Google's servers can't be had):
// the token is generated locally, once per process, in the shape of an FCM token (instance id ':' registration).
package com.google.firebase.iid;

import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    public synchronized String getToken() {
        // Never null here, whereas the library's getToken gave null until its first token had been
        // fetched.
        if (token == null)
            token = randomChars(8) + ":APA91b" + randomChars(100);
        return token;
    }

    private static String randomChars(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
