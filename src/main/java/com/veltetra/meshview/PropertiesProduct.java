package com.veltetra.meshview;

import android.app.Activity;
import android.util.Base64;

class PropertiesProduct extends PaidProduct {

    PropertiesProduct(Activity activity, int layout_background, int layout_overlay) {
        super(activity, "Properties", layout_background, layout_overlay);
    }

    @Override
    String GetSku() {
        return SystemUtils.Xor(new String(Base64.decode(StlCoreApi.get_sku_pro(), Base64.DEFAULT)), StlCoreApi.get_sku_pro_xor_key());
    }
}
