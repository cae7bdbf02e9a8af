package com.veltetra.meshview;

import android.app.Activity;
import android.util.Base64;

class VolumeProduct extends PaidProduct {

    VolumeProduct(Activity activity, int buttonId, int parentMenuIndex) {
        super(activity, "Volume", buttonId, parentMenuIndex);
    }

    @Override
    String GetSku() {
        // Decoded from Base64 first, then XORed with its key of the same length.
        String encrypted_sku =
                new String(
                        Base64.decode(StlCoreApi.get_sku_tools_volume(), Base64.DEFAULT)
                );
        return SystemUtils.Xor(encrypted_sku, StlCoreApi.get_sku_tools_volume_xor_key());
    }
}
