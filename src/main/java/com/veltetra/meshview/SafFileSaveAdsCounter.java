/*
 * Keeps its own stored count, raised by one per construction, so ShowAds turns true on every
 * fourth count.
 */
package com.veltetra.meshview;

import android.content.SharedPreferences;

class SafFileSaveAdsCounter extends ShowAdsCounter
{
    SafFileSaveAdsCounter ( InterstitialAds ad, SharedPreferences sharedPreferences )
    {
        super (ad, sharedPreferences, "fsv.saf.save.counter", counter_limit);
    }

    private final static int counter_limit = 4 ;
}
