/*
 * Keeps a stored count under its own preferences key, raised on each construction, so ShowAds
 * holds on every sixth count.
 */
package com.veltetra.meshview;

import android.content.SharedPreferences;

class SafFileAddAdsCounter extends ShowAdsCounter
{
    SafFileAddAdsCounter ( InterstitialAds ad, SharedPreferences sharedPreferences )
    {
        super (ad, sharedPreferences, "fsv.saf.add.counter", counter_limit);
    }

    private final static int counter_limit = 6 ;
}
