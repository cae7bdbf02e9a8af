/*
 * Colour-target cycle for point rendering. It alternates between the point colour and the scene
 * colour in ColorSettings, and GetRgb and UpdateColor follow the label Current selects.
 */
package com.veltetra.meshview;

import java.util.Arrays;

class LabelPoint extends Label {
    LabelPoint(ColorSettings colorSettings) {
        super(colorSettings);
        // Starts on "Point", and each Next flips to the other label. These strings must match the
        // branches below, or the methods throw.
        m_labels = Arrays.asList("Point", "Scene");
    }

    @Override
    int GetRgb() {
        String label = Current();
        if (label.equals("Point")) {
            return m_colorSettings.GetPointColor();
        } else if (label.equals("Scene")) {
            return m_colorSettings.GetSceneColor();
        } else
            throw new RuntimeException("Unknown label: " + label);
    }

    @Override
    void UpdateColor(int rgb) {
        String label = Current();
        if (label.equals("Point")) {
            m_colorSettings.SetPointColor(rgb);
        } else if (label.equals("Scene")) {
            m_colorSettings.SetSceneColor(rgb);
        } else
            throw new RuntimeException("Unknown label: " + label);
    }
}
