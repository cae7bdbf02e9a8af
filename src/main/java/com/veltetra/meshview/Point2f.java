package com.veltetra.meshview;

/**
 * A screen point. The no-argument point is invalid and marks "no point yet".
 */
@SuppressWarnings("WeakerAccess")
public class Point2f {

    private final float m_x;
    private final float m_y;
    private final boolean m_valid;

    public Point2f() {
        m_x = 0;
        m_y = 0;
        m_valid = false;
    }

    public Point2f(float x, float y) {
        m_x = x;
        m_y = y;
        m_valid = true;
    }

    public float X() {
        return m_x;
    }

    public float Y() {
        return m_y;
    }

    public boolean Valid() {
        return m_valid;
    }
}
