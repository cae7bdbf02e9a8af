/*
 * Persists three lighting strengths, ambient, diffuse and specular, as integer percentages in
 * SharedPreferences. A key that has never been written falls back to its default. SetAll writes
 * all three through one editor, and the float getters scale the stored percentage to a fraction.
 */
package com.veltetra.meshview;

import android.content.SharedPreferences;

class LightSettings {

    private final SharedPreferences m_settings;

    // Keys
    private static final String KEY_AMBIENT = "light_ambient";
    private static final String KEY_DIFFUSE = "light_diffuse";
    private static final String KEY_SPECULAR = "light_specular";

    // Defaults
    static final int DEFAULT_AMBIENT = 40;
    static final int DEFAULT_DIFFUSE = 60;
    static final int DEFAULT_SPECULAR = 70;

    LightSettings(SharedPreferences settings) {
        m_settings = settings;
    }

    // Getters - return int (0-100)
    int GetAmbient() {
        return m_settings.getInt(KEY_AMBIENT, DEFAULT_AMBIENT);
    }

    int GetDiffuse() {
        return m_settings.getInt(KEY_DIFFUSE, DEFAULT_DIFFUSE);
    }

    int GetSpecular() {
        return m_settings.getInt(KEY_SPECULAR, DEFAULT_SPECULAR);
    }

    // Setter - save all at once
    void SetAll(int ambient, int diffuse, int specular) {
        // A single editor applies all three keys together; SetDefaults reuses this same path.
        m_settings.edit()
            .putInt(KEY_AMBIENT, ambient)
            .putInt(KEY_DIFFUSE, diffuse)
            .putInt(KEY_SPECULAR, specular)
            .apply(); // asynchronous
    }

    void SetDefaults(){
        SetAll(DEFAULT_AMBIENT, DEFAULT_DIFFUSE, DEFAULT_SPECULAR);
    }

    // Convenience: convert 0-100 int to 0.0-1.0 float
    float GetAmbientFloat() {
        // Example: the default ambient of 40 becomes 0.4f. No clamping is done, so a stored value
        // outside 0–100 passes through scaled.
        return GetAmbient() / 100.0f;
    }

    float GetDiffuseFloat() {
        return GetDiffuse() / 100.0f;
    }

    float GetSpecularFloat() {
        return GetSpecular() / 100.0f;
    }
}
