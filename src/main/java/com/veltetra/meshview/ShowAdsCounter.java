/*
 * Counts how often an action happens by keeping a per-key integer in shared preferences, so the
 * count outlives the process. Each construction raises it by one, and ShowAds reports whether it
 * is a multiple of the cadence.
 */
package com.veltetra.meshview;

import android.content.SharedPreferences;

abstract class ShowAdsCounter
{
    private String className () { return getClass().getSimpleName() ; }

    ShowAdsCounter( InterstitialAds ads, SharedPreferences sharedPreferences, String key, int cadence )
    {
        m_sharedPreferences = sharedPreferences ;
        m_key = key ;
        m_cadence = cadence ;

        Increment();
        // Asks for an ad one count early. With cadence 6, the fifth construction (count 5) calls
        // RequestAd, and the sixth (count 6) makes ShowAds true.
        if ( ( ( Read() + 1 ) % m_cadence ) == 0 && ads != null )
        {
            ads.RequestAd();
        }
    }

    private void Increment  ()
    {
        // apply writes to disk later but updates the in-memory value at once, so the Read that
        // follows already sees the new count.
        m_sharedPreferences.edit().putInt(m_key, Read() + 1 ).apply();
    }

    private int Read ()
    {
        return m_sharedPreferences.getInt(m_key, 0 );
    }

    public boolean ShowAds ()
    {
        Logcat.de ( TAG, className() + " " + Read () ) ;
        return ( ( Read() % m_cadence ) == 0 ) ;
    }

    private final static String TAG = "lmn" ;

    private final SharedPreferences m_sharedPreferences ;
    private final String m_key ;
    private final int m_cadence ;
}
