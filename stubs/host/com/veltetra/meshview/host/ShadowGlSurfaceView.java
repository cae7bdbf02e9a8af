package com.veltetra.meshview.host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the device's GL host under Robolectric, which has no EGL: the renderer's calls and
 * queued events run on one single-thread executor (the "GL thread"), and attaching the view to a
 * window creates and sizes its surface as a device would. Nothing is drawn.
 */
@Implements(GLSurfaceView.class)
public class ShadowGlSurfaceView extends ShadowSurfaceView {

    @RealObject
    private GLSurfaceView m_view;
    private GLSurfaceView.Renderer m_renderer;
    private int m_renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private final ExecutorService m_glThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GLThread stand-in");
        thread.setDaemon(true);
        return thread;
    });

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        m_renderer = renderer;
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        m_glThread.execute(r);
    }

    @Implementation
    protected void requestRender() {
        m_glThread.execute(() -> m_renderer.onDrawFrame(null));
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        m_glThread.execute(() -> m_renderer.onSurfaceCreated(null, null));
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        m_glThread.execute(() -> {
            m_renderer.onSurfaceChanged(null, w, h);
            m_renderer.onDrawFrame(null);
        });
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        m_renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return m_renderMode;
    }

    /**
     * A window gives the view its surface: the holder's callbacks (the view itself) hear of its
     * creation, then of its size once laid out.
     */
    @Override
    @Implementation
    protected void onAttachedToWindow() {
        new Handler(Looper.getMainLooper()).post(() -> {
            FakeSurfaceHolder holder = getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks())
                callback.surfaceCreated(holder);
            holder.emitSurfaceChanged(0, m_view.getWidth(), m_view.getHeight());
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
    }

    /**
     * Waits until every event queued so far on the GL thread has run.
     */
    public void WaitForGlThread() throws Exception {
        m_glThread.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }
}
