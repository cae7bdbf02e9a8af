// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an outside library that is
// not served on the registries here. Written from this app's callers; only the members they use.

package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The banner: a plain placeholder view, one solid grey fill with the word "Ad" centred. loadAd
 * always succeeds (onAdLoaded posted to the main looper) unless the view was destroyed. Each
 * call logs a line under the tag "MobileAds".
 */
public class AdView extends TextView {
    private static final int FILL_COLOR = 0xFFD0D0D0;
    private AdSize m_adSize;
    private String m_adUnitId;
    private AdListener m_adListener;
    private boolean m_destroyed = false;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(FILL_COLOR);
    }

    // Like the real view, size and unit id can be set only once.
    public void setAdSize(AdSize adSize) {
        if (m_adSize != null)
            throw new IllegalStateException("The ad size can only be set once on AdView.");
        m_adSize = adSize;
    }

    public AdSize getAdSize() {
        return m_adSize;
    }

    public void setAdUnitId(String adUnitId) {
        if (m_adUnitId != null)
            throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
        m_adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        m_adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (m_adSize == null || m_adUnitId == null)
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        Log.i(MobileAds.TAG, "AdView load " + m_adUnitId + " " + m_adSize);
        MobileAds.Post(() -> {
            if (m_destroyed)
                return;
            Log.i(MobileAds.TAG, "AdView loaded");
            if (m_adListener != null)
                m_adListener.onAdLoaded();
        });
    }

    public void pause() {
        Log.i(MobileAds.TAG, "AdView pause");
    }

    public void resume() {
        Log.i(MobileAds.TAG, "AdView resume");
    }

    public void destroy() {
        Log.i(MobileAds.TAG, "AdView destroy");
        m_destroyed = true;
        m_adListener = null;
    }
}
