package com.veltetra.meshview;

@SuppressWarnings("WeakerAccess")
public class TouchUtils {

    /**
     * Midpoint of the two touches, e.g. (0,0) and (4,2) give (2,1).
     */
    public static Point2f GetMultitouchCenter(float x1, float y1, float x2, float y2) {
        float sx = (x1 + x2) * 0.5f;
        float sy = (y1 + y2) * 0.5f;
        return new Point2f(sx, sy);
    }

    /**
     * Finds a square of the distance between points A(x1,y1) and B(x2,y2) in 2D.
     *
     * @param x1 X coordinate of point A.
     * @param y1 Y coordinate of point A.
     * @param x2 X coordinate of point B.
     * @param y2 Y coordinate of point B.
     * @return a square of the distance between points A and B.
     */

    public static float GetMultitouchDiameterSquared(float x1, float y1, float x2, float y2) {
        // Kept squared to avoid a square root, e.g. (0,0) and (3,4) give 25.
        float a = (x2 - x1);
        float b = (y2 - y1);
        return a * a + b * b;
    }
}
