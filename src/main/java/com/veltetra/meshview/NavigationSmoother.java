package com.veltetra.meshview;

/**
 * Moving average over the last nSamples values, so navigation deltas change smoothly between
 * touch events.
 */
@SuppressWarnings("WeakerAccess")
public class NavigationSmoother {

    private final float[] m_samples;
    private int m_next;
    private int m_count;

    public NavigationSmoother(int nSamples) {
        m_samples = new float[nSamples];
        Reset();
    }

    // Once full, each new value replaces the oldest one.
    public void Add(float value) {
        m_samples[m_next] = value;
        m_next = (m_next + 1) % m_samples.length;
        if (m_count < m_samples.length)
            m_count++;
    }

    /**
     * Mean of the stored values, 0 when nothing was added since the last Reset.
     */
    public float GetSmoothValue() {
        if (m_count == 0)
            return 0;
        float sum = 0;
        for (int i = 0; i < m_count; i++)
            sum += m_samples[i];
        return sum / m_count;
    }

    public void Reset() {
        m_next = 0;
        m_count = 0;
    }
}
