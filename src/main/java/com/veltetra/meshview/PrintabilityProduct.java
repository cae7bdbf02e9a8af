/*
 * Paid product labelled "Printability". GetSku decodes the same StlCoreApi pro values with the
 * same key as ProProduct, so it returns the same SKU.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.util.Base64;

class PrintabilityProduct extends PaidProduct {

    PrintabilityProduct(Activity activity, int buttonId, int parentMenuIndex) {
        super(activity, "Printability", buttonId, parentMenuIndex);
    }

    @Override
    String GetSku() {
        return SystemUtils.Xor(new String(Base64.decode(StlCoreApi.get_sku_pro(), Base64.DEFAULT)), StlCoreApi.get_sku_pro_xor_key());
    }
}
