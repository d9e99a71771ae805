/*
 * Holds only the Context passed to its constructor and has no other behaviour.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;

public class SharedPreferenceUtil {
    private SharedPreferenceUtil instance = null;
    Context context;

    public SharedPreferenceUtil(Context context) {
        this.context = context;
    }

}
