package com.veltetra.meshview;

/**
 * Tracks the angle of the line between two fingers and returns its change per event, in radians.
 */
@SuppressWarnings("WeakerAccess")
public class ViewRotation {

    private float m_previousAngle;
    private boolean m_hasPrevious;

    public ViewRotation() {
        Reset();
    }

    /**
     * Returns 0 on the first call after Reset. The change is wrapped to (-pi, pi], so a line
     * crossing the +-pi direction gives a small step rather than a full turn.
     */
    public float Calculate(float x1, float y1, float x2, float y2) {
        float angle = (float) Math.atan2(y2 - y1, x2 - x1);
        if (!m_hasPrevious) {
            m_previousAngle = angle;
            m_hasPrevious = true;
            return 0;
        }

        double delta = angle - m_previousAngle;
        if (delta > Math.PI)
            delta -= 2 * Math.PI;
        else if (delta <= -Math.PI)
            delta += 2 * Math.PI;

        m_previousAngle = angle;
        return (float) delta;
    }

    public void Reset() {
        m_previousAngle = 0;
        m_hasPrevious = false;
    }
}
