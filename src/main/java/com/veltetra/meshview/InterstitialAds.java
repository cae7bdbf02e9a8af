/*
 * Loads full-screen interstitial ads through the Google Mobile Ads SDK, shows them on request, and
 * reports load and show outcomes to Firebase Analytics when an analytics instance was supplied.
 * ShowWhenReady shows an already loaded ad at once, or it records a pending show and starts a
 * load. The load callback then attaches the full-screen callbacks and shows the ad if that request
 * is still pending. Once an ad is dismissed or fails to show, the held reference is dropped and
 * the next ad is requested. The enabled and pending flags are shared between the public calls and
 * the SDK callbacks.
 */
package com.veltetra.meshview;

import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

public class InterstitialAds {

    /**
     * Holds the most recently loaded ad. It is null until a load succeeds, and it is reset to null
     * after each dismissal, show failure or load failure.
     */
    private InterstitialAd m_interstitialAd;
    private final MeshViewActivity m_activity;
    private final FirebaseAnalytics m_firebase;
    private final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Gates only ShowWhenReady. RequestAd and the callbacks do not check it, so loads still run
     * while the flag is false.
     */
    private boolean m_enabled = true;
    /**
     * True while a ShowWhenReady call waits for a load. It stops repeated calls from starting more
     * loads, and it is cleared when the load succeeds, fails or is cancelled.
     */
    private boolean m_pendingShow = false;
    private static final String TAG = "xyz";

    // Event names
    private static final String EVENT_AD_FAILED_TO_SHOW = "interstitial_ad_failed_to_show";
    private static final String EVENT_AD_SHOWN = "interstitial_ad_shown";
    private static final String EVENT_AD_FAILED_TO_LOAD = "interstitial_ad_failed_to_load";
    private static final String EVENT_AD_PENDING_SHOW = "interstitial_ad_pending_show";

    InterstitialAds(MeshViewActivity activity, FirebaseAnalytics firebase) {
        m_activity = activity;
        m_firebase = firebase;
    }

    /**
     * Uses the runtime class name, so log lines from a subclass carry the subclass name.
     */
    private String className() {
        return this.getClass().getSimpleName();
    }

    public boolean Enabled() {
        return m_enabled;
    }

    /**
     * Clearing a waiting show means an in-flight load only stores its ad instead of displaying it.
     * An ad that is already loaded is kept.
     */
    public void Disable() {
        m_enabled = false;
        CancelPendingShow();
    }

    /**
     * Leaves the pending state untouched; the next ShowWhenReady decides whether to show or to
     * load.
     */
    public void Enable() {
        m_enabled = true;
    }

    /**
     * The load is asynchronous. Its result arrives only through the callbacks below, which update
     * m_interstitialAd and m_pendingShow.
     */
    public void RequestAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(
                m_activity,
                AD_UNIT_ID,
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // Each successful load replaces whatever ad was held before.
                        m_interstitialAd = interstitialAd;
                        Logcat.de(TAG, className() + " [success] Loaded an interstitial ad.");

                        m_interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        Logcat.de(TAG, className() + " Ad dismissed.");
                                        m_interstitialAd = null;
                                        // Preloading the next ad here lets a later ShowWhenReady
                                        // show at once instead of waiting for a load.
                                        RequestAd();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        Logcat.de(TAG, className() + " Failed to show: " + adError.getMessage());
                                        m_interstitialAd = null;
                                        RequestAd();

                                        if (m_firebase != null) {
                                            Bundle bundle = new Bundle();
                                            // The error code is stored as a string here, unlike
                                            // the integer code logged for load failures.
                                            bundle.putString("error_code", String.valueOf(adError.getCode()));
                                            m_firebase.logEvent(
                                                    EVENT_AD_FAILED_TO_SHOW, bundle);
                                        }
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                        Logcat.de(TAG, className() + " Ad shown.");

                                        if (m_firebase != null) {
                                            m_firebase.logEvent(
                                                    EVENT_AD_SHOWN, null);
                                        }
                                    }
                                });

                        // The content callback is attached first, so the show reports to it.
                        // The flag is cleared before showing, so a later load does not display a
                        // second ad for the same request.
                        if (m_pendingShow) {
                            m_pendingShow = false;
                            Logcat.de(TAG, className() + " Pending show fulfilled.");
                            // Shows the callback's ad, which is the same object just stored in
                            // m_interstitialAd.
                            interstitialAd.show(m_activity);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Logcat.de(TAG, className() + " Failed to load: " + loadAdError.getMessage());
                        m_interstitialAd = null;
                        // A waiting show ends with the failed load, so a later ShowWhenReady asks
                        // again.
                        m_pendingShow = false;

                        if (m_firebase != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("error_code", loadAdError.getCode());
                            bundle.putString("error_domain", loadAdError.getDomain());
                            // Truncate message to 100 characters
                            String message = loadAdError.getMessage();
                            // Example: a 250-character message is cut to its first 100 characters,
                            // while a null message is passed on unchanged.
                            if (message != null && message.length() > 100) {
                                message = message.substring(0, 100);
                            }
                            bundle.putString("error_message", message);
                            // Log adapter if available
                            if (loadAdError.getResponseInfo() != null) {
                                // The mediation adapter name is logged only when the SDK supplied
                                // response info.
                                bundle.putString("adapter_class",
                                    loadAdError.getResponseInfo().getMediationAdapterClassName());
                            }
                            m_firebase.logEvent(EVENT_AD_FAILED_TO_LOAD, bundle);
                        }
                    }
                });
    }

    public void ShowWhenReady() {

        if (!m_enabled) return;

        // A show is already waiting on a load, so a second call neither loads again nor logs
        // another pending event.
        if (m_pendingShow)
            return;

        if (m_interstitialAd != null) {
            // The reference is not cleared here. The dismissal or show-failure callback clears it
            // and requests the next ad.
            m_interstitialAd.show(m_activity);
        } else {
            // Ad not ready yet - set pending flag and trigger load
            m_pendingShow = true;
            RequestAd();
            Logcat.de(TAG, className() + " Ad not ready, pending show registered.");

            if (m_firebase != null) {
                m_firebase.logEvent(EVENT_AD_PENDING_SHOW, null);
            }
        }
    }

    /**
     * Does nothing when no show is waiting, so it logs only when a pending show is actually
     * dropped.
     */
    public void CancelPendingShow() {
        if (m_pendingShow) {
            m_pendingShow = false;
            Logcat.de(TAG, className() + " Pending show cancelled.");
        }
    }
}
