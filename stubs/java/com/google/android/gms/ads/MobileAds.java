// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an outside library that is
// not served on the registries here. Written from this app's callers; only the members they use.

package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

/**
 * Initialization always completes, posted to the main looper, with one ready stand-in adapter.
 */
public class MobileAds {
    static final String TAG = "MobileAds";

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i(TAG, "initialize");
        AdapterStatus ready = new AdapterStatus() {
            @Override
            public String getDescription() {
                return "Stand-in adapter, ready";
            }

            @Override
            public int getLatency() {
                return 0;
            }
        };
        Map<String, AdapterStatus> statusMap =
                Collections.singletonMap("com.google.android.gms.ads.MobileAds", ready);
        InitializationStatus status = () -> statusMap;
        Post(() -> {
            Log.i(TAG, "initialization complete");
            if (listener != null)
                listener.onInitializationComplete(status);
        });
    }

    // Every callback of the stand-ins runs later on the main thread, as the real SDK does.
    static void Post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
