/*
 * Base for a cyclic list of colour targets. Next steps through the subclass's labels and wraps
 * around, while Current names the target whose ColorSettings colour GetRgb reads and UpdateColor
 * writes.
 */
package com.veltetra.meshview;

import java.util.List;

abstract class Label {

    private int m_index = 0;
    protected List<String> m_labels;
    protected ColorSettings m_colorSettings;

    Label(ColorSettings colorSettings) {
        m_colorSettings = colorSettings;
    }

    String Next() {
        if (m_labels.isEmpty())
            return "";

        // Because of the pre-increment, the first Next returns the second label; with two labels
        // the index goes 0, 1, 0.
        if (++m_index >= m_labels.size()) {
            m_index = 0;
        }

        return m_labels.get(m_index);
    }

    String Current() {
        return m_labels.get(m_index);
    }

    abstract int GetRgb();

    abstract void UpdateColor(int rgb);
}
