// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push as FCM delivers it, read from its
// Bundle with the library's keys ("from", "gcm.n.title", "gcm.n.body"; other keys are the data payload).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key"))
                data.put(key, (String) value);
        }
        return data;
    }

    public Notification getNotification() {
        if (bundle.getString("gcm.n.title") == null && bundle.getString("gcm.n.body") == null)
            return null;
        return new Notification(bundle);
    }

    public static class Notification {

        /**
         * Only the body is kept here; the library's Notification also gives the title and more.
         */
        private final String body;

        Notification(Bundle bundle) {
            body = bundle.getString("gcm.n.body");
        }

        public String getBody() {
            return body;
        }
    }
}
