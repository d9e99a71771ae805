package com.zenvonia.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a piece of the phone's system under Robolectric: Android 15 asks the package
 * manager service whether an activity belongs to the SDK sandbox before it launches an embedded
 * activity (LocalActivityManager, used by the app's tab host), and Robolectric has no such service.
 * No app here runs in the SDK sandbox.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Both arguments are ignored and every intent gives false, where Android's method looks at
        // the intent.
        return false;
    }
}
