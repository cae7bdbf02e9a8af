// Stand-in for Firebase Analytics (com.google.firebase.analytics), an outside library that is not
// served on the registries here. Written from this app's callers; only the members they use.

package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

/**
 * Sends nothing: each event and user property is written to Logcat under the tag
 * "FirebaseAnalytics" at INFO level, e.g. "event on_menu_click {item_id=107}" (parameters sorted
 * by name, "{}" for a null bundle) and "user_property user_industry=printing".
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics s_instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (s_instance == null)
            s_instance = new FirebaseAnalytics();
        return s_instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + " " + ToText(params));
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "user_property " + name + "=" + value);
    }

    @SuppressWarnings("deprecation")
    private static String ToText(Bundle params) {
        StringBuilder text = new StringBuilder("{");
        if (params != null) {
            for (String key : new TreeSet<>(params.keySet())) {
                if (text.length() > 1)
                    text.append(", ");
                text.append(key).append('=').append(params.get(key));
            }
        }
        return text.append('}').toString();
    }
}
