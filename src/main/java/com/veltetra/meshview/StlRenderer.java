/*
 * Adapts GLSurfaceView rendering and user gestures to the native core. Surface, frame, drag, zoom,
 * pan, rotate and drawing-mode calls go straight to StlCoreApi, while colour detection, selection
 * and measurement use this class's private native methods. Results come back through private
 * callback methods, each of which posts its work to the activity's UI thread and reports through
 * OnEvent. Failures in surface creation and measurement are caught and reported the same way.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class StlRenderer implements GLSurfaceView.Renderer {

    private final Context m_context;
    /**
     * Same object as m_context, cast once at construction, so a context that does not implement
     * OnEvent fails here with ClassCastException.
     */
    private final OnEvent m_onOpenGLContextCreated;
    private final int m_sceneColor;


    StlRenderer(Context context, int sceneColor) {
        this.m_context = context;
        this.m_onOpenGLContextCreated = (OnEvent) context;
        this.m_sceneColor = sceneColor;
    }


    /**
     * GLSurfaceView calls this on its rendering thread, which is why the context-created
     * notification is posted to the UI thread.
     */
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {

        Logcat.Print("renderer: onSurfaceCreated");


        try {
            StlCoreApi.on_surface_created(m_sceneColor);
            ((Activity) m_context).runOnUiThread(new Runnable() {
                public void run() {
                    m_onOpenGLContextCreated.OnOpenGLContextCreated();
                }
            });

        } catch (OutOfMemoryError e) {
            // If the native setup runs out of memory, OnOpenGLContextCreated is never posted; only
            // the error message reaches the activity.
            OnException(e.getMessage());
        }

    }


    public void onSurfaceChanged(GL10 unused, int width, int height) {
        StlCoreApi.on_surface_changed(width, height);
    }


    public void onDrawFrame(GL10 unused) {
        StlCoreApi.on_draw_frame();
    }


    void handleTouchDrag(float dx, float dy) {
        StlCoreApi.on_touch_drag(dx, dy);
    }


    void SetDrawingMode(int mode) {
        StlCoreApi.drawing_mode(mode);
    }


    int GetDrawingMode() {
        return StlCoreApi.get_drawing_mode();
    }


    void DetectColorAt(int x, int y) {
        detect_color_at(x,y);
    }


    void OnZoom(float scaleFactor) {
        StlCoreApi.on_zoom( scaleFactor );
    }


    void OnPan( float x1, float y1, float x2, float y2) {
        StlCoreApi.on_pan( x1, y1, x2, y2);
    }


    void OnRotate( float angle) {
        StlCoreApi.on_rotate( angle);
    }


    void OnSelection(float px, float py) {
        on_selection(px,py);
    }


    /**
     * A RuntimeException from the native pick is caught and reported to the activity as text
     * instead of propagating to the caller.
     */
    void MeasurementPick(float px, float py) {
        try {
            measurement_pick( px,py );
        } catch (RuntimeException e) {
            OnException(e.getMessage());
        }
    }


    void ClearMeasurement() {
        try {
            clear_measurement();
        } catch (RuntimeException e) {
            OnException(e.getMessage());
        }
    }


    /**
     * Only hit, distance and complete reach the activity; the pick coordinates are not forwarded.
     */
    private void MeasurementPickCallback(final boolean hit, final float xPick, final float yPick,
                                         final float zPick, final boolean complete,
                                         final float distance) {
        ((Activity) m_context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((OnEvent)m_context).OnMeasurementPick(hit, distance, complete);
            }
        });
    }


    private void MeshSelectedCallback(final int val) {
        ((Activity) m_context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any positive value means a mesh is selected. Zero or a negative value, such as
                // 0, reports deselection.
                if (val > 0) {
                    ((OnEvent)m_context).OnMeshSelected();
                } else {
                    ((OnEvent)m_context).OnMeshDeselected();
                }
            }
        });
    }


    // Reports the detected color on the UI thread
    private void DetectColorAtCallback(final int color_encoded) {
        ((Activity) m_context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((OnEvent)m_context).OnColorDetected(color_encoded);
            }
        });
    }


    private void SelectionErrorCallback(final int color_id) {
        ((Activity) m_context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                // The id is logged as a decimal string, so 7 becomes "7".
                bundle.putString("color_id", Integer.toString(color_id));
                ((OnEvent)m_context).LogEvent("selection_color_mismatch", bundle);
            }
        });
    }


    /**
     * Shared by the surface-creation and measurement error paths. The text may be null, since
     * Throwable.getMessage allows it.
     */
    private void OnException(final String text) {

        // Running callback on UI thread
        ((Activity) m_context).runOnUiThread(new Runnable() {
            public void run() {
                ((OnEvent)m_context).OnException(text);
            }
        });
    }


    private native void detect_color_at(int x, int y);
    private native void measurement_pick(float px, float py);
    private native void on_selection(float px, float py);
    private native void clear_measurement();
}
