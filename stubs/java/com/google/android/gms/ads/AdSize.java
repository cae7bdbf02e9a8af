// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an outside library that is
// not served on the registries here. Written from this app's callers; only the members they use.

package com.google.android.gms.ads;

import android.content.Context;

/**
 * A banner size in dp.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int m_width;
    private final int m_height;

    public AdSize(int width, int height) {
        m_width = width;
        m_height = height;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(m_height * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public String toString() {
        return m_width + "x" + m_height + "_as";
    }
}
