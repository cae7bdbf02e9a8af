// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an outside library that is
// not served on the registries here. Written from this app's callers; only the members they use.

package com.google.android.gms.ads;

/**
 * A stand-in interstitial load fails with this when the device has no connected network.
 */
public class LoadAdError extends AdError {
    private final ResponseInfo m_responseInfo;

    public LoadAdError(int code, String message, String domain, ResponseInfo responseInfo) {
        super(code, message, domain);
        m_responseInfo = responseInfo;
    }

    // May be null.
    public ResponseInfo getResponseInfo() {
        return m_responseInfo;
    }
}
