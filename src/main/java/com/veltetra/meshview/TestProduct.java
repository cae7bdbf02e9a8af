/*
 * Supplies the demo product's SKU: a Base64 string from StlCoreApi is decoded, then XOR-ed with
 * its same-length key through SystemUtils.Xor.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.util.Base64;

class TestProduct extends PaidProduct {

    TestProduct(Activity activity, int buttonId, int parentMenuIndex) {
        super(activity, "DemoProduct", buttonId, parentMenuIndex);
    }

    @Override
    String GetSku() {
        String encrypted_sku =
                new String(
                        Base64.decode(StlCoreApi.get_sku_subs_test(), Base64.DEFAULT)
                );
        return SystemUtils.Xor(encrypted_sku, StlCoreApi.get_sku_subs_test_xor_key());
    }
}
