// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump), an outside library that
// is not served on the registries here. Written from this app's callers; only the members they use.

package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Consent is never required here: an update always succeeds (posted to the main looper) and sets
 * the status to NOT_REQUIRED. Before the first update the status is UNKNOWN.
 */
public final class ConsentInformation {
    private int m_consentStatus = ConsentStatus.UNKNOWN;

    ConsentInformation() {
    }

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;

        private ConsentStatus() {
        }
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public int getConsentStatus() {
        return m_consentStatus;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        Log.i(UserMessagingPlatform.TAG, "requestConsentInfoUpdate");
        new Handler(Looper.getMainLooper()).post(() -> {
            m_consentStatus = ConsentStatus.NOT_REQUIRED;
            Log.i(UserMessagingPlatform.TAG, "consent info updated, not required");
            successListener.onConsentInfoUpdateSuccess();
        });
    }
}
