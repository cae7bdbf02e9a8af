/*
 * Holds six integer section-plane values, a positive and a negative one for each of the X, Y and Z
 * axes, all starting at 0. Setters store values unchanged with no range check, and reset returns
 * all six to 0.
 */
package com.veltetra.meshview;

class SectionSettings {

    private int m_xPlane = 0;
    private int m_xPlaneNegative = 0;
    private int m_yPlane = 0;
    private int m_yPlaneNegative = 0;
    private int m_zPlane = 0;
    private int m_zPlaneNegative = 0;

    int getXPlane() {
        return m_xPlane;
    }

    int getXPlaneNegative() {
        return m_xPlaneNegative;
    }

    int getYPlane() {
        return m_yPlane;
    }

    int getYPlaneNegative() {
        return m_yPlaneNegative;
    }

    int getZPlane() {
        return m_zPlane;
    }

    int getZPlaneNegative() {
        return m_zPlaneNegative;
    }

    void setXPlane(int plane) {
        m_xPlane = plane;
    }

    void setXPlaneNegative(int plane) {
        m_xPlaneNegative = plane;
    }

    void setYPlane(int plane) {
        m_yPlane = plane;
    }

    void setYPlaneNegative(int plane) {
        m_yPlaneNegative = plane;
    }

    void setZPlane(int plane) {
        m_zPlane = plane;
    }

    void setZPlaneNegative(int plane) {
        m_zPlaneNegative = plane;
    }

    /**
     * Restores the same all-zero state that a new instance starts with.
     */
    void reset() {
        m_xPlane = 0;
        m_xPlaneNegative = 0;
        m_yPlane = 0;
        m_yPlaneNegative = 0;
        m_zPlane = 0;
        m_zPlaneNegative = 0;
    }
}
