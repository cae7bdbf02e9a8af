/*
 * Paid product for the lighting feature, named "Lighting" in its PaidProduct base. Its SKU is
 * rebuilt at runtime from two values supplied by StlCoreApi, and disabling the product also has
 * the activity reset its light settings.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.util.Base64;

class LightSettingsProduct extends PaidProduct {
    LightSettingsProduct(Activity activity, int buttonId, int parentMenuIndex) {
        super(activity, "Lighting", buttonId, parentMenuIndex);
    }

    @Override
    String GetSku() {
        String sku_encoded = StlCoreApi.get_sku_pro();
        // Flag 0 is Base64.DEFAULT. The decoded bytes become a string in the platform charset
        // before being combined with the key.
        String sku_noise = new String(Base64.decode(sku_encoded, 0));
        String sku_key = StlCoreApi.get_sku_pro_xor_key();
        return SystemUtils.Xor(sku_noise, sku_key); // decode the XOR-obfuscated SKU name
    }

    @Override
    void Disable() {
        // The base disable runs first, and then the activity reset follows.
        super.Disable();
        m_activity.ResetLightSettings();
    }
}
