/*
 * Loads and shows one rewarded ad at a time for the activity, logging outcomes to Firebase
 * Analytics when an instance was given. m_rewardedAd holds the ready ad and is cleared after a
 * dismissal or a failed show or load. ShowWhenReady shows at once, or sets m_pendingShow, starts a
 * load and posts a 10-second timeout. Whichever of load success, load failure or timeout comes
 * first clears the flag, so the later ones skip the pending step. After a dismissal the next ad is
 * loaded.
 */
package com.veltetra.meshview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

public class RewardedAds {

    private static final String TAG = "xyz";

    /**
     * How long a queued show waits for a load before the user is told no ad is available.
     */
    private static final long PENDING_SHOW_TIMEOUT_MS = 10_000;

    // Firebase Analytics event names
    private static final String EVENT_AD_EARNED            = "rewarded_ad_earned";
    private static final String EVENT_AD_FAILED_TO_SHOW    = "rewarded_ad_failed_to_show";
    private static final String EVENT_AD_FAILED_TO_LOAD    = "rewarded_ad_failed_to_load";
    private static final String EVENT_AD_NOT_AVAILABLE     = "rewarded_ad_not_available";
    private static final String EVENT_AD_SHOWN             = "rewarded_ad_shown";
    private final MeshViewActivity m_activity;
    private final FirebaseAnalytics m_firebase;
    private final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * The loaded ad, or null when none is ready; IsLoaded and Show both decide from this.
     */
    private RewardedAd m_rewardedAd;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so that removeCallbacks can cancel the posted timeout when a load
     * finishes first.
     */
    private final Runnable m_timeoutRunnable;
    /**
     * True while a ShowWhenReady request waits for a load to finish.
     */
    private boolean m_pendingShow = false;

    RewardedAds(MeshViewActivity activity, FirebaseAnalytics firebaseAnalytics) {
        m_activity = activity;
        m_firebase = firebaseAnalytics;
        // Acts only if the request is still pending; a load that finished first has already
        // cleared the flag and removed this callback.
        m_timeoutRunnable = () -> {
            if (m_pendingShow) {
                m_pendingShow = false;
                Logcat.de(TAG, className() + " Pending show timed out.");
                m_activity.ShowToast("Ad not available right now", Toast.LENGTH_SHORT);
                if (m_firebase != null) m_firebase.logEvent(EVENT_AD_NOT_AVAILABLE, null);
            }
        };
    }

    private String className() {
        return getClass().getSimpleName();
    }

    // Create a new ad request and load it
    public void RequestAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // Each call starts a new load, and on success the result replaces m_rewardedAd.
        RewardedAd.load(m_activity, AD_UNIT_ID, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                m_rewardedAd = rewardedAd;
                Logcat.de(TAG, className() + " [success] Loaded a rewarded ad.");
                m_rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Logcat.de(TAG, className() + " Ad dismissed.");
                        // A shown rewarded ad cannot be shown again, so it is dropped and the next
                        // one is loaded in advance.
                        m_rewardedAd = null;
                        RequestAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        Logcat.de(TAG, className() + " Failed to show (expired?): " + adError.getMessage());
                        m_rewardedAd = null;
                        if (m_firebase != null) {
                            Bundle params = new Bundle();
                            params.putInt("error_code", adError.getCode());
                            m_firebase.logEvent(EVENT_AD_FAILED_TO_SHOW, params);
                        }
                        // With m_rewardedAd now null, ShowWhenReady takes its queue path: pending
                        // flag, new load, timeout and a "Loading ad..." toast.
                        ShowWhenReady(); // reload + retry
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Logcat.de(TAG, className() + " Ad shown.");
                        if (m_firebase != null) m_firebase.logEvent(EVENT_AD_SHOWN, null);
                    }
                });
                // The ad just loaded serves a queued request. The timeout is cancelled so that no
                // "not available" toast follows. The content callback is attached first, so the
                // show reports to it.
                if (m_pendingShow) {
                    m_pendingShow = false;
                    m_handler.removeCallbacks(m_timeoutRunnable);
                    Logcat.de(TAG, className() + " Pending show fulfilled.");
                    Show();
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Logcat.de(TAG, className() + " Failed to load: " + loadAdError.getMessage());
                m_rewardedAd = null;
                if (m_firebase != null) {
                    Bundle params = new Bundle();
                    params.putInt("error_code", loadAdError.getCode());
                    String msg = loadAdError.getMessage();
                    // Messages longer than 100 characters are cut to their first 100 before
                    // logging; null and shorter messages pass as they are.
                    params.putString("error_message", msg != null && msg.length() > 100 ? msg.substring(0, 100) : msg);
                    m_firebase.logEvent(EVENT_AD_FAILED_TO_LOAD, params);
                }
                // A waiting request ends here with the same toast and event as a timeout, and the
                // timeout is cancelled so they do not appear twice.
                if (m_pendingShow) {
                    m_pendingShow = false;
                    m_handler.removeCallbacks(m_timeoutRunnable);
                    Logcat.de(TAG, className() + " Pending show failed.");
                    m_activity.ShowToast("Ad not available right now", Toast.LENGTH_SHORT);
                    if (m_firebase != null) m_firebase.logEvent(EVENT_AD_NOT_AVAILABLE, null);
                }
            }
        });
    }

    public boolean IsLoaded() {
        return m_rewardedAd != null;
    }

    /** Show immediately if loaded, or queue it: request ad, timeout after 10s, show when load completes. */
    public void ShowWhenReady() {
        if (m_rewardedAd != null) {
            Show();
        } else {
            // The flag is set before the load starts, so the load callbacks see the request.
            m_pendingShow = true;
            RequestAd();
            // Each queued call posts its own delayed timeout.
            m_handler.postDelayed(m_timeoutRunnable, PENDING_SHOW_TIMEOUT_MS);
            Logcat.de(TAG, className() + " Ad not ready, loading...");
            m_activity.ShowToast("Loading ad...", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Does nothing when no ad is loaded; ShowWhenReady is the entry point that loads first.
     */
    public void Show() {
        if (m_rewardedAd == null) {
            return;
        }

        // The reward listener calls OnRewardEarned; clearing the ad and loading the next one
        // happen later, in the dismissed callback.
        m_rewardedAd.show(m_activity, rewardItem -> { // Earn reward.
            Logcat.de(TAG, className() + " User earned reward.");
            if (m_firebase != null) m_firebase.logEvent(EVENT_AD_EARNED, null);
            m_activity.OnRewardEarned();
        });
    }

}
