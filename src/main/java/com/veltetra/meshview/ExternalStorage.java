/*
 * Locates storage on the device. CreateFileInDownloads returns a File in the public Downloads
 * folder, or throws when storage is not writable. GetExternalStorageDefinition searches for a
 * second storage volume, such as an SD card. It climbs up from the primary storage directory and
 * scans sibling folders, and it uses SameFolder to skip entries that mirror the primary storage
 * under another path.
 */
package com.veltetra.meshview;

import android.os.Environment;

import java.io.File;

class ExternalStorage {
    static File CreateFileInDownloads(String fileName) {
        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        // Only the File object is built here, and the file itself is not created, although the
        // Downloads folder is created if it is missing. A read-only mount still throws, and the
        // message tells that case apart from an absent medium.
        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            path.mkdirs();
            return new File(path, fileName);
        } else
            throw new RuntimeException(state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) ? "The external storage has read-only access" : "No external storage available");
    }

    static ExternalStorageDefinition GetExternalStorageDefinition() {
        ExternalStorageDefinition result = new ExternalStorageDefinition();

        final String state = Environment.getExternalStorageState();
        // With no mounted medium, the result stays mounted=false with an empty path.
        if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            return result;

        File currentDir = Environment.getExternalStorageDirectory();

        // walk up from the external storage directory looking for another readable, non-empty storage
        while (true) {
            final String parentPathString = currentDir.getParent();
            // Reaching the filesystem root without a match ends the search with an unmounted
            // result.
            if (parentPathString == null)
                return result;
            final File parentDir = new File(parentPathString);
            currentDir = parentDir;
            final File[] parentDirFiles = parentDir.listFiles();
            if (parentDirFiles != null) {
                for (File eachFile : parentDirFiles) {
                    // A candidate must be a readable directory with at least one entry, and it
                    // must not mirror the primary storage.
                    if (eachFile.isDirectory() && eachFile.canRead() && eachFile.listFiles() != null && eachFile.listFiles().length > 0 && !SameFolder(Environment.getExternalStorageDirectory().getAbsolutePath(), eachFile.getAbsolutePath())) {
                        result.mounted = true;
                        result.path = eachFile.getAbsolutePath();
                        return result;
                    }
                }
                // A level with several entries and no match stops the search. A level whose
                // listing is unreadable, or which holds only the folder just climbed from, lets
                // the climb continue.
                if (parentDirFiles.length > 1)
                    return result;
            }
        }
    }

    /**
     * Two paths count as the same folder when the strings are equal, or when both folders list the
     * same number of entries and their names, joined in listing order, match.
     */
    private static boolean SameFolder(String pathString1, String pathString2) {
        if (pathString1.equals(pathString2))
            return true;

        final File dir1 = new File(pathString1);
        final File dir2 = new File(pathString2);

        if (dir1.listFiles().length != dir2.listFiles().length)
            return false;

        String accum1 = "";
        for (File f1 : dir1.listFiles()) {
            accum1 += f1.getName();
        }
        String accum2 = "";
        for (File f2 : dir2.listFiles()) {
            accum2 += f2.getName();
        }
        return accum1.equals(accum2);
    }
}
