/*
 * Uses the same scheme on a separate preferences key: each construction adds one, and ShowAds
 * holds on every sixth count.
 */
package com.veltetra.meshview;

import android.content.SharedPreferences;

class SafFileOpenAdsCounter extends ShowAdsCounter
{
    SafFileOpenAdsCounter ( InterstitialAds ad, SharedPreferences sharedPreferences )
    {
        super (ad, sharedPreferences, "fsv.saf.open.counter", counter_limit);
    }

    private final static int counter_limit = 6 ;
}
