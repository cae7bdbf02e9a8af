package com.veltetra.meshview;

import android.app.Activity;
import android.util.Base64;

class NormalsProduct extends PaidProduct {

    NormalsProduct(Activity activity, int buttonId, int parentMenuIndex) {
        super(activity, "Normals", buttonId, parentMenuIndex);
    }

    /**
     * Backed by the pro SKU, like ProProduct.
     */
    @Override
    String GetSku() {
        return SystemUtils.Xor(new String(Base64.decode(StlCoreApi.get_sku_pro(), Base64.DEFAULT)), StlCoreApi.get_sku_pro_xor_key());
    }

    /**
     * Losing this product also resets the normals settings and leaves the normals drawing mode.
     */
    @Override
    void Disable() {
        super.Disable();
        m_activity.ResetNormals();
    }
}
