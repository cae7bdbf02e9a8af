package com.veltetra.meshview;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The banner at the top of the screen, above the content. It appears once loaded unless hidden,
 * and the menu bar moves down by its height. m_firebase may be null, so every event log checks it
 * first.
 */
public class BannerAds {

    private static final String TAG = "xyz";
    private final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    // Event names
    private static final String EVENT_AD_LOADED = "banner_ad_loaded";
    private static final String EVENT_AD_FAILED_TO_LOAD = "banner_ad_failed_to_load";

    private final MeshViewActivity m_activity;
    private final FirebaseAnalytics m_firebase;
    private AdView m_adView;
    private boolean m_loaded = false;
    /**
     * Set by Hide, cleared by Show. A load that finishes while hidden keeps the banner off screen.
     */
    private boolean m_hidden = false;
    private boolean m_destroyed = false;

    BannerAds(MeshViewActivity activity, FirebaseAnalytics firebase) {
        m_activity = activity;
        m_firebase = firebase;
    }

    private String className() {
        return getClass().getSimpleName();
    }

    /**
     * Creates the view on the first call; every call requests a new ad for it.
     */
    public void LoadAd() {
        if (m_destroyed)
            return;

        if (m_adView == null) {
            m_adView = new AdView(m_activity);
            m_adView.setAdSize(AdSize.BANNER);
            m_adView.setAdUnitId(AD_UNIT_ID);
            m_adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    m_loaded = true;
                    Logcat.de(TAG, className() + " [success] Loaded a banner ad.");
                    if (m_firebase != null)
                        m_firebase.logEvent(EVENT_AD_LOADED, null);
                    if (!m_hidden)
                        Show();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Logcat.de(TAG, className() + " Failed to load: " + loadAdError.getMessage());
                    if (m_firebase != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("error_code", loadAdError.getCode());
                        bundle.putString("error_domain", loadAdError.getDomain());
                        // Analytics values are limited to 100 characters.
                        String message = loadAdError.getMessage();
                        if (message != null && message.length() > 100)
                            message = message.substring(0, 100);
                        bundle.putString("error_message", message);
                        if (loadAdError.getResponseInfo() != null)
                            bundle.putString("adapter_class",
                                    loadAdError.getResponseInfo().getMediationAdapterClassName());
                        m_firebase.logEvent(EVENT_AD_FAILED_TO_LOAD, bundle);
                    }
                }
            });
        }

        m_adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Places the banner at the top and moves the menu bar below it. Before the ad has loaded it
     * only records that the banner should show. Calling it again re-applies the layout, e.g.
     * after a configuration change.
     */
    public void Show() {
        m_hidden = false;
        if (m_adView == null || !m_loaded)
            return;

        int heightPx = m_adView.getAdSize().getHeightInPixels(m_activity);
        if (m_adView.getParent() == null) {
            m_activity.addContentView(m_adView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, heightPx, Gravity.TOP));
        } else {
            ViewGroup.LayoutParams params = m_adView.getLayoutParams();
            params.height = heightPx;
            m_adView.setLayoutParams(params);
        }
        m_activity.UpdateMenuBarTopMargin(heightPx);
    }

    /**
     * Takes the banner off the screen and moves the menu bar back to the top. The view is kept, so
     * Show can bring it back without a new load.
     */
    public void Hide() {
        m_hidden = true;
        if (m_adView != null) {
            ViewParent parent = m_adView.getParent();
            if (parent instanceof ViewGroup)
                ((ViewGroup) parent).removeView(m_adView);
        }
        m_activity.UpdateMenuBarTopMargin(0);
    }

    public void OnPause() {
        if (m_adView != null)
            m_adView.pause();
    }

    public void OnResume() {
        if (m_adView != null)
            m_adView.resume();
    }

    /**
     * After this, LoadAd and Show do nothing.
     */
    public void OnDestroy() {
        m_destroyed = true;
        if (m_adView != null) {
            m_adView.destroy();
            m_adView = null;
        }
        m_loaded = false;
    }
}
