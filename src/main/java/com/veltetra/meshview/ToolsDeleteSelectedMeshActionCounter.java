/*
 * Raises a stored per-key count on each construction, and ShowAds returns true whenever that count
 * is a multiple of five.
 */
package com.veltetra.meshview;

import android.content.SharedPreferences;

class ToolsDeleteSelectedMeshActionCounter extends ShowAdsCounter
{
    ToolsDeleteSelectedMeshActionCounter ( InterstitialAds ad, SharedPreferences sharedPreferences )
    {
        super (ad, sharedPreferences, "fsv.tools.delete.selected.counter", counter_limit);
    }

    private final static int counter_limit = 5 ;
}
