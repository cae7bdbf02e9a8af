// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump), an outside library that
// is not served on the registries here. Written from this app's callers; only the members they use.

package com.google.android.ump;

public class FormError {
    private final int m_errorCode;
    private final String m_message;

    public FormError(int errorCode, String message) {
        m_errorCode = errorCode;
        m_message = message;
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    public String getMessage() {
        return m_message;
    }
}
