/*
 * Takes the text after a filename's last dot and checks it, ignoring case, against stl.
 */
package com.veltetra.meshview;

class ValidateExtension {

    static String GetExtension(String filename) {
        if (filename == null || filename.isEmpty()) {
            return null;
        }
        //noinspection SpellCheckingInspection
        int index = filename.lastIndexOf(".");
        // A trailing dot counts as no extension, so "model." yields null and IsStl returns false.
        if (index < 0 || index == filename.length() - 1) {
            return null;
        }
        return filename.substring(index + 1);
    }

    static boolean IsStl(String fileName) {
        if (fileName == null) {
            return false;
        }
        String ext = GetExtension(fileName);
        //noinspection SpellCheckingInspection
        return (ext != null && ext.toLowerCase().equals("stl"));
    }
}
