/*
 * Thin wrapper over android.util.Log. It prefixes messages with the process and thread IDs and
 * puts in a default tag when null is given. Debug output appears only when the tag is loggable at
 * DEBUG level, while info and warning always go through.
 */
package com.veltetra.meshview;

import android.util.Log;

public class Logcat {

    private static long getPid() {
        return android.os.Process.myPid();
    }

    private static long getTid() {
        return android.os.Process.myTid();
    }

    private static String enhanceMessage(String message) {
        return "PID: {" + getPid() + "} TID: [" + getTid() + "] MSG: " + message;
    }

    private static String setTagIfNull(String tag) {
        return tag != null ? tag : "fsv";
    }

    public static void in(String tag, String message) {
        Log.i(setTagIfNull(tag), enhanceMessage(message));
    }

    public static void wa(String tag, String message) {
        Log.w(setTagIfNull(tag), enhanceMessage(message));
    }

    public static void de(String tag, String message) {
        String resolvedTag = setTagIfNull(tag);

        // Android's default level for a tag is INFO, so debug lines stay hidden unless the tag's
        // level is raised, for example through a log.tag system property.
        if (Log.isLoggable(resolvedTag, Log.DEBUG)) {
            Log.d(resolvedTag, enhanceMessage(message));
        }
    }

    public static void Print(String s) {
        // Skips the tag default and the PID/TID prefix, and logs whatever isLoggable would say.
        Log.d("java", s);
    }
}
