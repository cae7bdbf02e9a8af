// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump), an outside library that
// is not served on the registries here. Written from this app's callers; only the members they use.

package com.google.android.ump;

/**
 * No form is ever shown here; only the dismissal listener type is used.
 */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        // formError is null when no error happened.
        void onConsentFormDismissed(FormError formError);
    }
}
