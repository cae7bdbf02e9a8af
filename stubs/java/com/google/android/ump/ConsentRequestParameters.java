// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump), an outside library that
// is not served on the registries here. Written from this app's callers; only the members they use.

package com.google.android.ump;

/**
 * Carries nothing: consent is never required here.
 */
public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
