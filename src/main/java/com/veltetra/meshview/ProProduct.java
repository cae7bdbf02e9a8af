/*
 * Pro product whose SKU is built by Base64-decoding StlCoreApi.get_sku_pro() and passing it with
 * its key to SystemUtils.Xor. Its button reads "Pro" once IsPurchased() reports true.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.util.Base64;

/**
 * Subscription product for the pro entitlement.
 */
class ProProduct extends PaidProduct {

    ProProduct(Activity activity, int buttonId, int parentMenuIndex) {
        super(activity, "★ Go Pro", buttonId, parentMenuIndex);
    }

    @Override
    String GetSku() {
        return SystemUtils.Xor(new String(Base64.decode(StlCoreApi.get_sku_pro(), Base64.DEFAULT)), StlCoreApi.get_sku_pro_xor_key());
    }

    @Override
    String GetButtonText() {
        return IsPurchased() ? "Pro" : "★ Go Pro";
    }
}
