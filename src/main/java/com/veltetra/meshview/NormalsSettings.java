package com.veltetra.meshview;

import android.content.SharedPreferences;

/**
 * Persists the normals drawing config (length, color, thickness) in SharedPreferences. A missing
 * key reads as its default.
 */
class NormalsSettings {

    private final SharedPreferences m_settings;

    // Keys
    private static final String KEY_LENGTH = "normals_length";
    private static final String KEY_COLOR = "normals_color";
    private static final String KEY_THICKNESS = "normals_thickness";

    // Defaults, the same values MeshViewActivity.ResetNormals pushes to the renderer
    static final int DEFAULT_LENGTH = 50;
    static final int DEFAULT_COLOR = 0x21;
    static final int DEFAULT_THICKNESS = 50;

    NormalsSettings(SharedPreferences settings) {
        m_settings = settings;
    }

    int getLength() {
        return m_settings.getInt(KEY_LENGTH, DEFAULT_LENGTH);
    }

    int getColor() {
        return m_settings.getInt(KEY_COLOR, DEFAULT_COLOR);
    }

    int getThickness() {
        return m_settings.getInt(KEY_THICKNESS, DEFAULT_THICKNESS);
    }

    // Saves all three at once; apply makes the getters see them immediately.
    void setAll(int length, int color, int thickness) {
        m_settings.edit()
            .putInt(KEY_LENGTH, length)
            .putInt(KEY_COLOR, color)
            .putInt(KEY_THICKNESS, thickness)
            .apply();
    }

    void reset() {
        setAll(DEFAULT_LENGTH, DEFAULT_COLOR, DEFAULT_THICKNESS);
    }
}
