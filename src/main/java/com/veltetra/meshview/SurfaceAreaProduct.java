/*
 * Supplies this paid product's SKU: a Base64 string from StlCoreApi is decoded, then XOR-ed with
 * its same-length key through SystemUtils.Xor.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.util.Base64;

class SurfaceAreaProduct extends PaidProduct {

    SurfaceAreaProduct(Activity activity, int buttonId, int parentMenuIndex) {
        super(activity, "Surface Area", buttonId, parentMenuIndex);
    }

    @Override
    String GetSku() {
        String encrypted_sku =
                new String(
                        Base64.decode(StlCoreApi.get_sku_tools_area(), Base64.DEFAULT)
                );
        return SystemUtils.Xor(encrypted_sku, StlCoreApi.get_sku_tools_area_xor_key());
    }

}
