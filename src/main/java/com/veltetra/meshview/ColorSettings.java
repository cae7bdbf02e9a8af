/*
 * Stores four display colors (mesh, scene, wireframe and point) as int values in
 * SharedPreferences, each under its own fixed key. Each setter writes its key with apply(), so the
 * disk write is queued rather than awaited. Each getter reads its key and falls back to the
 * matching built-in default when the key has never been written.
 */
package com.veltetra.meshview;

import android.content.SharedPreferences;
import android.graphics.Color;

class ColorSettings {
    private final SharedPreferences m_settings;
    private final String m_meshColorKey = "mesh_color";
    private final String m_sceneColorKey = "scene_color";
    private final String m_wireframeColorKey = "wireframe_color";
    private final String m_pointColorKey = "point_color";

    /**
     * Defaults are packed ARGB ints with full alpha; for example, Color.rgb(230, 127, 76) yields
     * 0xFFE67F4C.
     */
    private final int m_defaultMeshColor = Color.rgb(230, 127, 76);
    private final int m_defaultSceneColor = Color.rgb(92, 155, 204);
    private final int m_defaultWireframeColor = Color.rgb(0, 0, 0);
    private final int m_defaultPointColor = Color.rgb(0, 0, 0);

    ColorSettings(SharedPreferences settings) {
        m_settings = settings;
    }

    /**
     * Writes all four defaults as explicit keys instead of removing them; the getters return the
     * same values either way.
     */
    void SetDefaultColors() {
        SetSceneColor(m_defaultSceneColor);
        SetMeshColor(m_defaultMeshColor);
        SetWireframeColor(m_defaultWireframeColor);
        SetPointColor(m_defaultPointColor);
    }

    void SetMeshColor(int color) {
        m_settings.edit().putInt(m_meshColorKey, color).apply();
    }

    void SetSceneColor(int color) {
        m_settings.edit().putInt(m_sceneColorKey, color).apply();
    }

    void SetWireframeColor(int color) {
        m_settings.edit().putInt(m_wireframeColorKey, color).apply();
    }

    void SetPointColor(int color) {
        m_settings.edit().putInt(m_pointColorKey, color).apply();
    }

    /**
     * A getter called before any setter returns the default, so callers never see a missing value.
     */
    int GetMeshColor() {
        return m_settings.getInt(m_meshColorKey, m_defaultMeshColor);
    }

    int GetSceneColor() {
        return m_settings.getInt(m_sceneColorKey, m_defaultSceneColor);
    }

    int GetWireframeColor() {
        return m_settings.getInt(m_wireframeColorKey, m_defaultWireframeColor);
    }

    int GetPointColor() {
        return m_settings.getInt(m_pointColorKey, m_defaultPointColor);
    }
}
