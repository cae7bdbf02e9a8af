/*
 * Each construction raises this counter's stored total by one, and ShowAds is true when the total
 * divides evenly by three.
 */
package com.veltetra.meshview;

import android.content.SharedPreferences;

class ToolsSeparateSelectedMeshActionCounter extends ShowAdsCounter
{
    ToolsSeparateSelectedMeshActionCounter ( InterstitialAds ad, SharedPreferences sharedPreferences )
    {
        super (ad, sharedPreferences, "fsv.tools.separate.selected.counter", counter_limit);
    }

    private final static int counter_limit = 3 ;
}
