/*
 * Defines the slice view purchase: it hands its display name, button id and parent menu index to
 * PaidProduct and supplies its SKU on demand.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.util.Base64;

/**
 * Class that represents an in-app purchase for slice view.
 */
class SliceViewProduct extends PaidProduct {

    SliceViewProduct(Activity activity, int buttonId, int parentMenuIndex) {
        super(activity, "Slice View", buttonId, parentMenuIndex);
    }

    /**
     * Builds the SKU by Base64-decoding the string from the native core into a String with the
     * platform charset, then passing it to SystemUtils.Xor with the matching native key.
     */
    @Override
    String GetSku() {
        String skuEncoded = StlCoreApi.get_sku_file_sliceview();
        String skuKey = StlCoreApi.get_sku_file_sliceview_xor_key();
        return SystemUtils.Xor(new String(Base64.decode(skuEncoded, Base64.DEFAULT)), skuKey);
    }
}
