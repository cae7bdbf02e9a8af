package com.veltetra.meshview.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.os.Process;

import com.veltetra.meshview.MeshViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The host's part of a start under Robolectric: the device reports its OpenGL ES version before
 * onCreate, and the main thread, the GL thread and the app's worker threads are run until quiet.
 */
public final class Host {
    public static final int GLES_32 = 0x30002;

    private Host() {
    }

    /**
     * Builds the activity for the intent on a device with the given GL ES version and starts it.
     */
    public static ActivityController<MeshViewActivity> Start(Intent intent, int glEsVersion) {
        // The device has the app installed under this process's uid, and a shared storage volume.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("storage").toPath());
        ActivityController<MeshViewActivity> controller =
                Robolectric.buildActivity(MeshViewActivity.class, intent);
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        ActivityManager activityManager = (ActivityManager) controller.get()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setDeviceConfigurationInfo(info);
        // As on a device, an activity that finishes in onCreate goes straight to onDestroy.
        controller.create();
        if (controller.get().isFinishing()) {
            controller.destroy();
            return controller;
        }
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        Settle(controller.get());
        return controller;
    }

    /**
     * Runs the main looper, the GL thread and the worker threads until the condition holds.
     */
    public static void WaitFor(MeshViewActivity activity, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            RunOnce(activity);
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting for the app");
            Sleep();
        }
    }

    /**
     * Runs until no app worker thread is alive and neither the GL thread nor the main looper has
     * work left.
     */
    public static void Settle(MeshViewActivity activity) {
        // The GL thread is drained first: its events post to the main looper, checked after it.
        WaitFor(activity, () -> GlIdle(activity) && !WorkersAlive()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static void RunOnce(MeshViewActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        GlIdle(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean GlIdle(MeshViewActivity activity) {
        if (activity.isFinishing())
            return true;
        android.view.View content = activity.findViewById(android.R.id.content);
        android.view.ViewGroup group = (android.view.ViewGroup) content;
        for (int i = 0; group != null && i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof android.opengl.GLSurfaceView) {
                ShadowGlSurfaceView gl = Shadow.extract(group.getChildAt(i));
                try {
                    gl.WaitForGlThread();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return true;
    }

    /**
     * The app starts its loaders and tools on plain new threads, named "Thread-N" by Java. They
     * are listed through their thread groups: Thread.getAllStackTraces leaves out a thread that
     * has just started, so it can miss a worker that hands on to a new one and ends.
     */
    private static boolean WorkersAlive() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null)
            root = root.getParent();
        Thread[] threads = new Thread[root.activeCount() + 16];
        int n = root.enumerate(threads, true);
        for (int i = 0; i < n; i++)
            if (threads[i].getName().matches("Thread-\\d+"))
                return true;
        return false;
    }

    private static void Sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
