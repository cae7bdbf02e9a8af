// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an outside library that is
// not served on the registries here. Written from this app's callers; only the members they use.

package com.google.android.gms.ads;

public class ResponseInfo {
    private final String m_mediationAdapterClassName;

    public ResponseInfo(String mediationAdapterClassName) {
        m_mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName() {
        return m_mediationAdapterClassName;
    }
}
