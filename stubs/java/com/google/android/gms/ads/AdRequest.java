// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an outside library that is
// not served on the registries here. Written from this app's callers; only the members they use.

package com.google.android.gms.ads;

/**
 * Carries nothing: every stand-in load succeeds.
 */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
