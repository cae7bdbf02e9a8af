package com.veltetra.meshview;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

@SuppressWarnings("WeakerAccess")
public class ViewOnTouchListener implements View.OnTouchListener {

    private final float m_xdpi;
    private final float m_ydpi;
    private final float m_maxScaleDistance2;
    private float m_zoomCoefficient;
    private ViewRotation m_viewRotation;
    private float m_downX;
    private float m_downY;
    private StlRenderer m_renderer;
    private StlView m_modelView;
    private SelectionAssist m_selection;

    // Storage for values of smoother navigation controls
    // When user moves the finger, line of motion of the
    // eye remains smooth and continuous.

    private NavigationSmoother m_xRotationSmoother;
    private NavigationSmoother m_yRotationSmoother;
    private NavigationSmoother m_zoomSmoother;
    private NavigationSmoother m_panXSmoother;
    private NavigationSmoother m_panYSmoother;
    private NavigationSmoother m_viewRotationSmoother;

    // Tracking last index values of multitouch event for calculating deltas

    private float m_2FingersTouchDiameterSquared;
    private Point2f m_2FingersTouchCenter;

    public ViewOnTouchListener(Context context, StlRenderer renderer, StlView view) {
        m_renderer = renderer;
        m_modelView = view;
        DisplayMetrics dm = new DisplayMetrics();
        MeshViewActivity activity = (MeshViewActivity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Zoom is scaled by 1/density so the same physical pinch zooms alike on every screen;
        // density 2 gives 0.5.
        m_zoomCoefficient = 1f / dm.density;
        m_xdpi = dm.xdpi;
        m_ydpi = dm.ydpi;

        // we're gonna use this to normalize zoom factor

        float length_diagonal = 0.5f * (activity.getWindowManager().getDefaultDisplay().getWidth() +
                activity.getWindowManager().getDefaultDisplay().getHeight());
        // Uses half of width plus height. For 1080x1920 that is 1500, squared to 2,250,000. The
        // pinch scale is diameter squared over this, capped at 1.
        m_maxScaleDistance2 = length_diagonal * length_diagonal;

        m_selection = new SelectionAssist(view, m_xdpi, m_ydpi);

        m_2FingersTouchCenter = new Point2f();
        m_2FingersTouchDiameterSquared = 0;

        m_viewRotation = new ViewRotation();
        m_xRotationSmoother = new NavigationSmoother(7);
        m_yRotationSmoother = new NavigationSmoother(7);
        m_zoomSmoother = new NavigationSmoother(10);
        m_panXSmoother = new NavigationSmoother(5);
        m_panYSmoother = new NavigationSmoother(5);
        m_viewRotationSmoother = new NavigationSmoother(6);
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent e) {
        // A null event is not consumed.
        if (e != null) {

            final float x = e.getX();
            final float y = e.getY();

            // Reset values of touch tracking if we lift the finger off from the surface
            // or touch with 2+ fingers (multitouch gesture starts)

            if (e.getAction() == MotionEvent.ACTION_UP) {

                // Lifting the last finger clears all smoothing and two-finger state so the next
                // gesture starts fresh.
                m_xRotationSmoother.Reset();
                m_yRotationSmoother.Reset();
                m_zoomSmoother.Reset();
                m_panXSmoother.Reset();
                m_panYSmoother.Reset();
                m_viewRotation.Reset();
                m_viewRotationSmoother.Reset();

                m_2FingersTouchCenter = new Point2f();
                m_2FingersTouchDiameterSquared = 0;

                m_selection.Reset();
            } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // getAction is compared raw. Secondary-pointer down and up events carry
                // pointer-index bits, so they match none of these branches.
                m_2FingersTouchCenter = new Point2f();
                m_2FingersTouchDiameterSquared = 0;
                m_downX = x;
                m_downY = y;
                m_viewRotation.Reset();
                // Do a selection so we could measure distance from the
                // point of first touch (first touch = touch down).
                // OpenGL context has 'jitter' of its own, evaluate exact
                // location of touch down.
                m_selection.Pick(x, y);
            } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                final int pointers = e.getPointerCount();
                // A second finger abandons any pending selection.
                if (pointers > 1)
                    m_selection.Reset();
                else
                    // Measure distance from touchdown and invalidate area if its shape or length
                    // doesn't comply to current touch properties.
                    m_selection.ValidateSelectionArea(x, y);
                // Only exactly two fingers pinch, pan and twist. Three or more fall to the
                // single-finger branch and use the first pointer.
                if (e.getPointerCount() == 2) {
                    // multitouch
                    final float diameter_squared = TouchUtils.GetMultitouchDiameterSquared(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
                    final Point2f current_center = TouchUtils.GetMultitouchCenter(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
                    // normalize to diameter of the screen
                    float scale = diameter_squared / m_maxScaleDistance2;
                    // Capped so (1.1 - scale) stays at least 0.1. Widely spread fingers damp zoom
                    // but never reverse it.
                    if (scale > 1.0f) scale = 1.0f;

                    // if it's the first transition after simple navigation
                    // on the previous frame, set previous center point to
                    // be equal to current center point.

                    if (!m_2FingersTouchCenter.Valid()) {
                        m_2FingersTouchCenter = current_center;
                    }

                    // if it's the first transition after simple navigation
                    // on the previous frame, set previous diameter to
                    // be equal to current diameter of touch area.
                    if (m_2FingersTouchDiameterSquared == 0)
                        m_2FingersTouchDiameterSquared = diameter_squared;

                    // Twist is amplified by 1.75 and scaled by finger spread, so fingers held
                    // close together rotate less.
                    float delta_phi = m_viewRotation.Calculate(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
                    m_viewRotationSmoother.Add(delta_phi * 1.75f * scale);
                    final float final_delta_phi = m_viewRotationSmoother.GetSmoothValue();

                    // Pan is measured from the center applied on the last frame, not from touch
                    // down.
                    m_panXSmoother.Add(current_center.X() - m_2FingersTouchCenter.X());
                    m_panYSmoother.Add(current_center.Y() - m_2FingersTouchCenter.Y());
                    final float newX = m_2FingersTouchCenter.X() + m_panXSmoother.GetSmoothValue();
                    final float newY = m_2FingersTouchCenter.Y() + m_panYSmoother.GetSmoothValue();

                    // Example: coefficient 0.5, scale 0.1 and diameter squared growing by 1000
                    // give 0.5 * 1.0 * 1000 = 500.
                    m_zoomSmoother.Add(m_zoomCoefficient * (1.1f - scale) * (diameter_squared - m_2FingersTouchDiameterSquared));
                    final float zoom = m_zoomSmoother.GetSmoothValue();

                    // The previous center and diameter are updated here, before the renderer
                    // calls are queued for the GL thread, so the next MOVE event measures from
                    // this one however soon it comes.
                    final Point2f previous_center = m_2FingersTouchCenter;
                    m_2FingersTouchDiameterSquared = diameter_squared;
                    m_2FingersTouchCenter = current_center;
                    m_modelView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            m_renderer.OnRotate(final_delta_phi);
                            m_renderer.OnPan(previous_center.X(), newY,
                                    newX, previous_center.Y());
                            m_renderer.OnZoom(zoom);
                        }
                    });

                } else {
                    // if 2 fingers no longer touch the screen surface,
                    // reset all previous values by which we look at
                    // whether gesture is a multitouch or rotation
                    // by a single finger.
                    if (m_2FingersTouchDiameterSquared > 0 || m_2FingersTouchCenter.Valid()) {
                        m_2FingersTouchCenter = new Point2f();
                        m_2FingersTouchDiameterSquared = 0;
                        m_downX = x;
                        m_downY = y;
                        m_xRotationSmoother.Reset();
                        m_yRotationSmoother.Reset();
                        m_viewRotation.Reset();
                        m_viewRotationSmoother.Reset();
                    } else {
                        // Dividing by dpi measures the drag in inches, so rotation speed matches
                        // across screens. 160 px at 320 dpi gives 0.5.
                        m_xRotationSmoother.Add((x - m_downX) / m_xdpi);
                        m_yRotationSmoother.Add((y - m_downY) / m_ydpi);
                        final float deltaX = m_xRotationSmoother.GetSmoothValue();
                        final float deltaY = m_yRotationSmoother.GetSmoothValue();
                        // The origin moves now, so the next MOVE event measures from this one
                        // even before the GL thread applies this drag.
                        m_downX = x;
                        m_downY = y;
                        m_modelView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                m_renderer.handleTouchDrag(deltaX, deltaY);
                            }
                        });
                    }
                }
            }
            // Every non-null event is consumed, including actions none of the branches handle.
            return true;
        } else
            return false;
    }
}
