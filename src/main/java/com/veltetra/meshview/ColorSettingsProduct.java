/*
 * A paid feature labeled "Colors" that supplies its SKU and, when it is disabled, also resets the
 * activity's color scheme.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.util.Base64;

class ColorSettingsProduct extends PaidProduct {
    ColorSettingsProduct(Activity activity, int buttonId, int parentMenuIndex) {
        super(activity, "Colors", buttonId, parentMenuIndex);
    }

    String GetSku() {
        return SystemUtils.Xor(new String(Base64.decode(StlCoreApi.get_sku_file_colors(), 0)), StlCoreApi.get_sku_file_colors_xor_key());
    }

    /**
     * Runs the base disabling first, then restores the activity's colors.
     */
    void Disable() {
        super.Disable();
        m_activity.ResetColorScheme();
    }
}
