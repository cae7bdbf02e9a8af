/*
 * Colour-target cycle over mesh, wireframe and scene. Each label maps to a getter and setter pair
 * on ColorSettings, so GetRgb and UpdateColor act on whichever target Current selects.
 */
package com.veltetra.meshview;

import java.util.Arrays;

class LabelCombined extends Label {
    LabelCombined(ColorSettings colorSettings) {
        super(colorSettings);
        // The list order sets the cycle: starting at "Mesh", Next gives "Wireframe", then "Scene",
        // then "Mesh" again. The strings must match the comparisons below exactly.
        m_labels = Arrays.asList("Mesh", "Wireframe", "Scene");
    }

    @Override
    int GetRgb() {
        String label = Current();
        if (label.equals("Mesh")) {
            return m_colorSettings.GetMeshColor();
        } else if (label.equals("Wireframe")) {
            return m_colorSettings.GetWireframeColor();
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
        } else if (label.equals("Wireframe")) {
            m_colorSettings.SetWireframeColor(rgb);
        } else if (label.equals("Scene")) {
            m_colorSettings.SetSceneColor(rgb);
        } else
            throw new RuntimeException("Unknown label: " + label);
    }
}
