/*
 * Colour-target cycle for wireframe rendering. It alternates between the wireframe colour and the
 * scene colour in ColorSettings, and GetRgb and UpdateColor follow the label Current selects.
 */
package com.veltetra.meshview;

import java.util.Arrays;

class LabelWireframe extends Label {
    LabelWireframe(ColorSettings colorSettings) {
        super(colorSettings);
        // Starts on "Wireframe", and each Next flips to the other label. These strings must match
        // the branches below, or the methods throw.
        m_labels = Arrays.asList("Wireframe", "Scene");
    }

    @Override
    int GetRgb() {
        String label = Current();
        if (label.equals("Wireframe")) {
            return m_colorSettings.GetWireframeColor();
        } else if (label.equals("Scene")) {
            return m_colorSettings.GetSceneColor();
        } else
            throw new RuntimeException("Unknown label: " + label);
    }

    @Override
    void UpdateColor(int rgb) {
        String label = Current();
        if (label.equals("Wireframe")) {
            m_colorSettings.SetWireframeColor(rgb);
        } else if (label.equals("Scene")) {
            m_colorSettings.SetSceneColor(rgb);
        } else
            throw new RuntimeException("Unknown label: " + label);
    }
}
