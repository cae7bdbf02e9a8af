// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump), an outside library that
// is not served on the registries here. Written from this app's callers; only the members they use.

package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * One ConsentInformation per process. Since consent is not required, no form is shown and the
 * dismissal listener gets a null error (posted to the main looper). Logs under the tag "UMP".
 */
public final class UserMessagingPlatform {
    static final String TAG = "UMP";
    private static ConsentInformation s_consentInformation;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (s_consentInformation == null)
            s_consentInformation = new ConsentInformation();
        return s_consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        Log.i(TAG, "loadAndShowConsentFormIfRequired: not required, no form");
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
