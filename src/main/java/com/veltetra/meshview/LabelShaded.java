/*
 * Colour-target cycle for shaded rendering. It alternates between the mesh colour and the scene
 * colour in ColorSettings, and GetRgb and UpdateColor follow the label Current selects.
 */
package com.veltetra.meshview;

import java.util.Arrays;

class LabelShaded extends Label {
    LabelShaded(ColorSettings colorSettings) {
        super(colorSettings);
        // Starts on "Mesh", and each Next flips to the other label. These strings must match the
        // branches below, or the methods throw.
        m_labels = Arrays.asList("Mesh", "Scene");
    }

    @Override
    int GetRgb() {
        String label = Current();
        if (label.equals("Mesh")) {
            return m_colorSettings.GetMeshColor();
        } else if (label.equals("Scene")) {
            return m_colorSettings.GetSceneColor();
        } else
            throw new RuntimeException("Unknown label: " + label);
    }

    @Override
    void UpdateColor(int rgb) {
        String label = Current();
        if (label.equals("Mesh")) {
            m_colorSettings.SetMeshColor(rgb);
        } else if (label.equals("Scene")) {
            m_colorSettings.SetSceneColor(rgb);
        } else
            throw new RuntimeException("Unknown label: " + label);
    }
}
