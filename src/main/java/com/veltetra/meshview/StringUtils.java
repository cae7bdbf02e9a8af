package com.veltetra.meshview;

public final class StringUtils {
    private StringUtils() {
        // disable instantiations of this class.
    }

    /**
     * Returns the text after the last '.', e.g. "mesh.v2.stl" gives "stl". Returns "" for null or
     * when there is no dot.
     */
    public static String GetLastTokenAfterSplit(String str) {
        if (str == null) {
            return "";
        }
        int last = str.lastIndexOf('.');
        if (last < 0) { // no such separator in str
            return "";
        }
        return str.substring(last + 1);
    }
}
