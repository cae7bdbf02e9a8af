// Stand-in for Google Play Billing (com.android.billingclient), which is not served on the registries
// here. Written from this app's callers: only the members they use.
package com.android.billingclient.api;

public final class BillingResult {
    private final int m_responseCode;
    private final String m_debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        m_responseCode = responseCode;
        m_debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return m_responseCode;
    }

    public String getDebugMessage() {
        return m_debugMessage;
    }
}
