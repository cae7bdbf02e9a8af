/*
 * Hosts the OpenGL surface for the mesh scene and links it to native code and to the activity. The
 * constructor connects a StlRenderer and a ViewOnTouchListener to the view, and most public
 * methods forward straight to a private native method. Private callbacks post events to the
 * activity, which must be an OnEvent, through runOnUiThread. Saving runs on a fresh thread that
 * opens m_outputStream before it calls the native save, so the write and finish callbacks find the
 * stream already set. That field is the state the save thread shares with those callbacks.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings("WeakerAccess")
public class StlView extends GLSurfaceView {
    /**
     * Assigned by SaveSelection or SaveSelected before their native call, written by
     * WriteStlBinaryBytesCallback, and closed by SelectionSavedCallback or CloseOutputStream.
     */
    private BufferedOutputStream m_outputStream;
    private final Activity m_activity;
    private final StlRenderer m_renderer;
    private final ViewOnTouchListener m_touchListener;
    private String m_saveFilePath;
    /**
     * Read only by OnSelection, to choose between measurement picking and ordinary selection;
     * false until SetMeasurementMode changes it.
     */
    private boolean m_measurementMode = false;

    public StlView(Context context, int sceneColor, int glVersion) {
        super(context);

        // Assign ContentDescription to guide users with
        // talkback enabled on smartphones
        setContentDescription(getResources().getString(R.string.opengl_view));

        // Throws ClassCastException if the context is not an Activity; the OnEvent casts happen
        // later, when events are delivered.
        m_activity = (Activity) context;
        m_renderer = new StlRenderer(context, sceneColor);
        // GLSurfaceView requires the client version to be set before setRenderer, so this order
        // must stay.
        setEGLContextClientVersion(glVersion);
        // Asks GLSurfaceView to keep the EGL context across pause where the device allows it, so
        // GL resources need not be rebuilt on resume.
        setPreserveEGLContextOnPause(true);
        setRenderer(m_renderer);
        // Created after the renderer because the listener drives it with touch input.
        m_touchListener = new ViewOnTouchListener(context, m_renderer, this);
        setOnTouchListener(m_touchListener);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        Logcat.Print("view: surfaceDestroyed");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The superclass call runs first so GLSurfaceView finishes its own surface handling before
        // the activity is told.
        super.surfaceCreated(holder);
        Logcat.Print("view: surfaceCreated");
        ((OnEvent) m_activity).OnGLSurfaceViewCreated();
    }

    public void UpdateMeshColor(int color) {
        update_mesh_color(color);
    }

    public void UpdateSectionView(int min_x, int max_x, int min_y, int max_y,
                                  int min_z, int max_z) {
        update_section_view(min_x, max_x, min_y, max_y,
                min_z, max_z);
    }

    public void UpdateLightSettings(float ambient_level, float diffuse_level, float specular_level) {
        update_light_settings(ambient_level, diffuse_level, specular_level);
    }

    public void UpdateNormalsConfig(int normals_type, int normals_color, int normals_size) {
        update_normals_config(normals_type, normals_color, normals_size);
    }

    public void UpdateSceneColor(int color) {
        update_scene_color(color);
    }

    public void UpdateWireframeColor(int color) {
        update_wireframe_color(color);
    }

    public void UpdatePointColor(int color) {
        update_point_color(color);
    }

    public void EnableOrthographic() {
        enable_orthographic();
    }

    public void EnablePerspective() {
        enable_perspective();
    }

    public void UndrawObjects() {
        undraw_objects();
    }

    public void UpdateScene(final int color, final int drawing_mode,
                            final int line_color) {
        try {
            // A RuntimeException from native code becomes an OnException event on the UI thread
            // and does not reach the caller.
            update_scene(color, drawing_mode, line_color);
        } catch (java.lang.RuntimeException e) {
            OnException(e.getMessage());
        }
    }

    private void UnconnectedDrawnCallback() {

        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                ((OnEvent) m_activity).OnUnconnectedDrawn();
            }
        });
    }

    private void NewMeshAddedToSceneCallback(final int id) {

        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                ((OnEvent) m_activity).OnNewMeshAddedToScene(id);
            }
        });
    }

    private void MeshDeletedFromSceneCallback(final int id) {

        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                ((OnEvent) m_activity).OnMeshDeletedFromScene(id);
            }
        });
    }

    public void SetView(int whichView) {
        set_view(whichView);
    }

    public void SetMeasurementMode(boolean mode) {
        m_measurementMode = mode;
    }

    public void ClearMeasurement() {
        m_renderer.ClearMeasurement();
    }

    public void OnSelection(float x, float y) {
        // In measurement mode a tap becomes a measurement pick, otherwise an ordinary selection;
        // both go to the renderer with the same coordinates.
        if (m_measurementMode)
            m_renderer.MeasurementPick(x, y);
        else
            m_renderer.OnSelection(x, y);
    }

    public void ResetSelection() {
        reset_selection();
    }

    public boolean IsSelected() {
        return is_selected();
    }

    public void SetDrawingMode(int mode) {
        m_renderer.SetDrawingMode(mode);
    }

    int GetDrawingMode() {
        return m_renderer.GetDrawingMode();
    }

    void DetectColorAt(int x, int y) {
        m_renderer.DetectColorAt(x, y);
    }

    private void OnException(final String message) {
        // The message may be null, since getMessage can return null, and it is passed on
        // unchanged.
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                ((OnEvent) m_activity).OnException(message);
            }
        });
    }

    private void ProgressUpdateCallback(final int percentage) {
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                ((OnEvent) m_activity).OnSetProgress(percentage);
            }
        });
    }

    /**
     * Ends a save started by SaveSelection by closing its stream, also when flush throws; the
     * error is reported. The hide-progress and saved events are still posted either way.
     */
    private void SelectionSavedCallback() {
        try (OutputStream outputStream = m_outputStream) {
            // Flushing sends any bytes still held in the BufferedOutputStream buffer to the
            // destination before the resource is closed.
            outputStream.flush();
        } catch (IOException e) {
            OnException(e.getMessage());
        }
        m_activity.runOnUiThread(
                () -> {
                    ((OnEvent) m_activity).OnHideProgress();
                    ((OnEvent) m_activity).OnSelectionSaved();
                }
        );
    }

    /**
     * Releases the stream of a save that failed before SelectionSavedCallback closed it.
     */
    private void CloseOutputStream() {
        try {
            // The null check covers a save whose stream was never assigned.
            if (m_outputStream != null)
                m_outputStream.close();
        } catch (IOException e) {
            OnException(e.getMessage());
        }
    }

    public void DeleteSelectedMesh() {
        delete_selected();
    }

    private void WriteStlBinaryBytesCallback(byte bytes[], int count) {
        try {
            // Writes only the first count bytes of the chunk. An IOException is reported through
            // OnException and not rethrown, so the caller returns normally.
            m_outputStream.write(bytes, 0, count);
        } catch (IOException e) {
            OnException(e.getMessage());
        }
    }

    public void SaveSelection(final Uri saveUri, final boolean as_binary) {
        // Each call starts its own thread, so SaveSelection returns at once; completion and errors
        // come later as activity events.
        new Thread(
                () -> {
                    try {
                        // The stream must be set before save_selection runs, because the write
                        // callback writes to this field. A failure to open, such as
                        // FileNotFoundException, is handled by the catch below.
                        m_outputStream = new BufferedOutputStream(
                                m_activity.getContentResolver().openOutputStream(saveUri));
                        save_selection(as_binary);
                    } catch (IOException | RuntimeException e) {
                        OnException(e.getMessage());
                        // After a failure, closes whatever stream the field holds.
                        CloseOutputStream();
                    }
                }
        ).start();
    }

    public void SaveSelected(final String filename) {
        new Thread(
                () -> {
                    try {
                        m_saveFilePath = filename;
                        // The same path is opened here as a Java stream and is also passed to the
                        // native save.
                        m_outputStream = new BufferedOutputStream(new FileOutputStream(filename));
                        save_selected(filename);
                    } catch (IOException | RuntimeException e) {
                        OnException(e.getMessage());
                        CloseOutputStream();
                    }
                }
        ).start();
    }

    public void RedrawInvertedMesh() {
        redraw_inverted_mesh();
    }

    public void DrawMeshBoundary() {
        try {
            // Reports errors the same way UpdateScene does. DrawPrintabilityOverlay,
            // TogglePrintabilityIssue and ClearPrintabilityOverlay have no catch and let native
            // exceptions propagate.
            draw_mesh_boundary();
        } catch (java.lang.RuntimeException e) {
            OnException(e.getMessage());
        }
    }

    public void DrawPrintabilityOverlay() {
        draw_printability_overlay();
    }

    public void TogglePrintabilityIssue(int issueType, boolean visible) {
        toggle_printability_issue(issueType, visible);
    }

    public void ClearPrintabilityOverlay() {
        clear_printability_overlay();
    }

    public void DrawMeshComponents() {
        try {
            draw_mesh_components();
        } catch (java.lang.RuntimeException e) {
            OnException(e.getMessage());
        }
    }

    private native void delete_selected();

    private native void set_view(int which_view);

    /**
     * Method to merge new color with the scene color.
     *
     * @param color new color to set.
     */
    private native void update_scene_color(int color);

    /**
     * Method to merge new color with the mesh color.
     *
     * @param color mesh color.
     */
    private native void update_mesh_color(int color);

    private native void update_section_view(int min_x, int max_x, int min_y,
                                            int max_y, int min_z, int max_z);

    /**
     * Method to merge new color with the wireframe color.
     *
     * @param color wireframe color.
     */
    private native void update_wireframe_color(int color);

    private native void update_light_settings(float ambient_level, float diffuse_level,
                                              float specular_level);

    private native void update_normals_config(int normals_type, int normals_color,
                                              int normals_size);

    /**
     * Method to merge new color with the point color.
     *
     * @param color new point color.
     */
    private native void update_point_color(int color);

    /**
     * Method used to pass current values of user-controlled shader settings to the native layer.
     * We do this to update meshes rendered in the previous frame with current values (such as
     * current scene color etc). Otherwise, we'd have to use a global setting and apply its
     * value to all meshes on each frame (that's inefficient).
     *
     * @param color        rgb byte[4] block packed to an int (a - most significant byte for padding)
     *                     that stores scene color.
     * @param draw_mode    drawing mode.
     * @param wireframe_color   color for wireframe.
     */
    private native void update_scene(final int color, final int draw_mode, final int wireframe_color);

    /**
     * Deletes all meshes from the scene.
     */
    private native void undraw_objects();

    /**
     * Called on the thread started by SaveSelection after m_outputStream is opened; as_binary is
     * passed through from there unchanged.
     */
    private native void save_selection(boolean as_binary);

    private native void reset_selection();

    /**
     * Receives the path that SaveSelected has already opened as m_outputStream.
     */
    private native void save_selected(String filename);

    private native void enable_orthographic();

    private native void enable_perspective();

    /**
     * Backs IsSelected, which returns its result unchanged.
     */
    private native boolean is_selected();

    private native void redraw_inverted_mesh();

    private native void draw_mesh_boundary();

    private native void draw_printability_overlay();

    private native void toggle_printability_issue(int issueType, boolean visible);

    private native void clear_printability_overlay();

    /**
     * Wrapped by DrawMeshComponents, which reports any RuntimeException through OnException.
     */
    private native void draw_mesh_components();
}
