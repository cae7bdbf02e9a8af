/*
 * Gathers ad consent through the User Messaging Platform and then initializes the Mobile Ads SDK,
 * after which the supplied callback runs. The constructor starts this chain immediately. The
 * instrumentation shortcut, a successful consent update, a form error and a failed consent request
 * all end in InitializeMobileAds. m_onAdsReady therefore runs after SDK initialization whatever
 * the consent outcome.
 */
package com.veltetra.meshview;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Locale;
import java.util.Map;

public final class FsvAds {
    private static final String TAG = "xyz";
    /**
     * Simple class name, used as a prefix on every log line.
     */
    private String className() { return getClass().getSimpleName(); }
    private final MeshViewActivity m_activity;
    private final Runnable m_onAdsReady;
    /**
     * Left null on the instrumentation path, which never requests consent.
     */
    private ConsentInformation m_consentInformation;
    FsvAds(MeshViewActivity activity, Runnable onAdsReady) {
        m_activity = activity;
        m_onAdsReady = onAdsReady;
        RequestConsent();
    }

    /**
     * Detects a test run by whether the test registry class can be loaded; it returns true
     * whenever that class is on the classpath.
     */
    static boolean isRunningInstrumentation() {
        try {
            Class.forName("androidx.test.InstrumentationRegistry");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private void RequestConsent() {
        if (isRunningInstrumentation()) {
            Logcat.de(TAG, className() + " Instrumentation test detected, skipping consent.");
            InitializeMobileAds();
            return;
        }
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        m_consentInformation = UserMessagingPlatform.getConsentInformation(m_activity);
        // On success, the consent form is shown only if the platform requires one. Its callback
        // gets a null error when nothing failed, and ads are initialized either way.
        m_consentInformation.requestConsentInfoUpdate(m_activity, params,
                () -> {
                    Logcat.de(TAG, className() + " Consent info updated. Status: " + m_consentInformation.getConsentStatus());
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(m_activity,
                            formError -> {
                                if (formError != null)
                                    Logcat.de(TAG, className() + String.format(Locale.getDefault(), " Consent form error: %s (code %d)", formError.getMessage(), formError.getErrorCode()));
                                InitializeMobileAds();
                            });
                },
                formError -> {
                    Logcat.de(TAG, className() + String.format(Locale.getDefault(), " Consent request failed: %s (code %d)", formError.getMessage(), formError.getErrorCode()));
                    InitializeMobileAds();
                });
    }

    private void InitializeMobileAds() {
        // The completion listener logs each adapter's description and latency, skips null status
        // entries, and then signals readiness.
        MobileAds.initialize(m_activity, initializationStatus -> {
            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
            for (String adapterClass : statusMap.keySet()) {
                AdapterStatus status = statusMap.get(adapterClass);
                if (status != null)
                    Logcat.de(TAG, className() + String.format(Locale.getDefault(), " Adapter name: %s, Description: %s, Latency: %d", adapterClass, status.getDescription(), status.getLatency()));
            }
            // The ready callback is optional, so a null one is skipped.
            if (m_onAdsReady != null)
                m_onAdsReady.run();
        });
    }
}
