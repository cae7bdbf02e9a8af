/*
 * A paid feature labeled "Distance"; its SKU comes from a Base64-decoded native value passed, with
 * a native key, to SystemUtils.Xor.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.util.Base64;

class DistanceProduct extends PaidProduct {
    DistanceProduct(Activity activity, int buttonId, int parentMenuIndex) {
        super(activity, "Distance", buttonId, parentMenuIndex);
    }

    String GetSku() {
        return SystemUtils.Xor(new String(Base64.decode(StlCoreApi.get_sku_pro(), 0)), StlCoreApi.get_sku_pro_xor_key());
    }
}
