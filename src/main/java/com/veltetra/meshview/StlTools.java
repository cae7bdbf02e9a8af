/*
 * Runs mesh analyses in native code and passes their results to the hosting activity. Each public
 * command method wraps one native call in a small Command class and hands it to a new RunAsync
 * built on the activity, so the caller gets nothing back. Results arrive through the private On*
 * methods, which post to the UI thread with runOnUiThread and cast the activity to OnEvent there.
 * CalculateDimensions differs: it calls native code directly on the caller's thread and returns
 * the array.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.content.Context;

class StlTools {
    private final Activity m_activity;

    StlTools(Context context) {
        // The context must be an Activity, or this cast throws ClassCastException at construction.
        // It must also implement OnEvent, but that is only checked when a posted callback runs.
        m_activity = (Activity) context;
    }

    private void UpdateProgress(final int percentage) {
        // runOnUiThread runs the Runnable at once if called on the UI thread and queues it
        // otherwise, so these relays can be used from any thread.
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                ((OnEvent) m_activity).OnSetProgress(percentage);
            }
        });
    }

    private void OnBoundaryFound(final int nBoundariesCount) {
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                ((OnEvent) m_activity).OnBoundaryFound(nBoundariesCount);
            }
        });
    }

    private void OnUnconnectedFound(final int nUnconnectedElements) {
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                ((OnEvent) m_activity).OnUnconnectedFound(nUnconnectedElements);
            }
        });
    }

    private void OnNormalsInverted() {
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                ((OnEvent) m_activity).OnNormalsInverted();
            }
        });
    }

    private void OnVolumeCalculated(final float volume) {
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                ((OnEvent) m_activity).OnVolumeCalculated(volume);
            }
        });
    }

    private void OnSurfaceAreaCalculated(final float surfaceArea) {
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                ((OnEvent) m_activity).OnSurfaceAreaCalculated(surfaceArea);
            }
        });
    }

    private void OnPrintabilityResult(final int nOpenEdges, final int nInconsistentNormals,
                                      final int nNonManifoldEdges, final int nDegenerateTriangles,
                                      final int nTotalTriangles, final float dim_x, final float dim_y,
                                      final float dim_z) {
        // All eight values travel in one posted Runnable, so the activity receives the defect
        // counts and the three dimensions together, not one by one.
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                ((OnEvent) m_activity).OnPrintabilityResult(nOpenEdges, nInconsistentNormals, nNonManifoldEdges,
                        nDegenerateTriangles, nTotalTriangles, dim_x, dim_y, dim_z);
            }
        });
    }

    /**
     * Shares its name with the RunPrintabilityCheck method; Java keeps them apart because one is a
     * type and the other a method.
     */
    private class RunPrintabilityCheck implements Command {
        public void Run() {
            run_printability_check();
        }
    }

    void RunPrintabilityCheck() {
        // A new RunAsync is created for every call, and this class keeps no record of tasks
        // already started.
        RunAsync task = new RunAsync(m_activity);
        task.Run(new RunPrintabilityCheck());
    }

    private native void run_printability_check();

    private class FindBoundary implements Command {
        public void Run() {
            find_boundary();
        }
    }

    void FindBoundary() {
        RunAsync task = new RunAsync(m_activity);
        task.Run(new FindBoundary());
    }

    private class FindUnconnected implements Command {
        public void Run() {
            find_unconnected();
        }
    }

    void FindUnconnected() {
        RunAsync task = new RunAsync(m_activity);
        task.Run(new FindUnconnected());
    }

    private class InvertNormals implements Command {
        public void Run() {
            invert_normals();
        }
    }

    void InvertNormals() {
        RunAsync task = new RunAsync(m_activity);
        task.Run(new InvertNormals());
    }

    private class CalculateVolume implements Command {
        public void Run() {
            calculate_volume();
        }
    }

    void CalculateVolume() {
        RunAsync task = new RunAsync(m_activity);
        task.Run(new CalculateVolume());
    }

    private class CalculateSurfaceArea implements Command {
        public void Run() {
            calculate_surface_area();
        }
    }

    void CalculateSurfaceArea() {
        RunAsync task = new RunAsync(m_activity);
        task.Run(new CalculateSurfaceArea());
    }

    /**
     * Synchronous, unlike the other operations: it runs on the calling thread and returns the
     * native array as is, with no UI-thread callback.
     */
    float[] CalculateDimensions() {
        return calculate_dimensions();
    }

    private native void invert_normals();

    private native void find_unconnected();

    private native void find_boundary();

    private native void calculate_volume();

    private native void calculate_surface_area();

    private native float[] calculate_dimensions();
}
