// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an outside library that is
// not served on the registries here. Written from this app's callers; only the members they use.

package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * A blank ad: load succeeds while the device has a connected network and fails without one; show
 * reports shown, then dismissed. All callbacks are posted
 * to the main looper, and the content callback is read when they run. A second show of the same
 * ad fails, as a spent ad does.
 */
public class InterstitialAd {
    private static final String TAG = "MobileAds";
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final String m_adUnitId;
    private FullScreenContentCallback m_callback;
    private boolean m_shown = false;

    private InterstitialAd(String adUnitId) {
        m_adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        Log.i(TAG, "InterstitialAd load " + adUnitId);
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdFailedToLoad(
                    new LoadAdError(2, "Network error.", "com.google.android.gms.ads", null)));
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i(TAG, "InterstitialAd loaded " + adUnitId);
            loadCallback.onAdLoaded(new InterstitialAd(adUnitId));
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        m_callback = callback;
    }

    public void show(Activity activity) {
        Log.i(TAG, "InterstitialAd show " + m_adUnitId);
        if (m_shown) {
            m_handler.post(() -> {
                if (m_callback != null)
                    m_callback.onAdFailedToShowFullScreenContent(new AdError(1,
                            "The ad has already been shown.", "com.google.android.gms.ads"));
            });
            return;
        }
        m_shown = true;
        m_handler.post(() -> {
            Log.i(TAG, "InterstitialAd shown");
            if (m_callback != null)
                m_callback.onAdShowedFullScreenContent();
            m_handler.post(() -> {
                Log.i(TAG, "InterstitialAd dismissed");
                if (m_callback != null)
                    m_callback.onAdDismissedFullScreenContent();
            });
        });
    }
}
