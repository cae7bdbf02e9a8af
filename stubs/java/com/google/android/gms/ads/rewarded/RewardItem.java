// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an outside library that is
// not served on the registries here. Written from this app's callers; only the members they use.

package com.google.android.gms.ads.rewarded;

/**
 * No reward is ever granted by the stand-ins, so no caller reads one.
 */
public interface RewardItem {
}
