/*
 * Paid product for removing ads, with its own SKU built from StlCoreApi's remove-ads value and
 * key. Enable and Disable run the base behavior first, then hide or show ads on the activity.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.util.Base64;

class RemoveAdsProduct extends PaidProduct {

    RemoveAdsProduct(Activity activity, int buttonId, int parentMenuIndex) {
        super(activity, "Remove Ads", buttonId, parentMenuIndex);
    }

    @Override
    String GetSku() {
        return SystemUtils.Xor(new String(Base64.decode(StlCoreApi.get_sku_file_remove_ads(), Base64.DEFAULT)), StlCoreApi.get_sku_file_remove_ads_xor_key());
    }

    @Override
    void Disable() {
        super.Disable();
        this.m_activity.ShowAds();
    }

    @Override
    void Enable() {
        super.Enable();
        this.m_activity.HideAds();
    }
}
