/*
 * Copies a user-picked content URI or a bundled asset into the app cache directory on a background
 * thread, reports copy progress, then hands the local path to the native load_file on a second
 * thread. Control runs DownloadFile(Uri) → the threaded DownloadFile(Uri, size, File) → the
 * stream-copying DownloadFile → onFileDownloaded → LoadFile → load_file. Every UI notification is
 * posted with runOnUiThread and goes through the activity cast to OnEvent, so the activity must
 * implement that interface. m_filePath is shared state: LoadFile sets it, the loader thread reads
 * it, and the finish and error callbacks delete it when it lies inside the cache directory.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager implements OnFileDownloaded {

    private final Activity m_activity;
    private SharedPreferences m_settings;
    /**
     * Path of the file most recently passed to LoadFile; stays null until the first load.
     */
    private String m_filePath;

    FileManager(Activity activity, SharedPreferences settings) {
        m_activity = activity;
        m_settings = settings;
    }

    /**
     * Worker threads call this, so the percentage is posted to the UI thread rather than delivered
     * directly.
     */
    private void ProgressUpdateCallback(final int filePercentageDownloaded) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnEvent activity = (OnEvent) m_activity;
                activity.OnSetProgress(filePercentageDownloaded);
            }
        });
    }

    @Override
    public void onFileDownloaded(File savedTo) {
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                OnEvent activity = (OnEvent) m_activity;
                activity.OnHideProgress();
            }
        });
        LoadFile(savedTo.getPath());
    }

    /**
     * Besides reporting the message, removes the cached copy named by m_filePath; the null check
     * covers failures that happen before any LoadFile call.
     */
    private void OnException(final String msg) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnEvent activity = (OnEvent) m_activity;
                activity.OnHideProgress();
                activity.OnException(msg);
                if (m_filePath != null && isCachedFile(m_filePath))
                    new File(m_filePath).delete();
            }
        });
    }

    /**
     * The activity receives the path before the cached copy is deleted, because both steps run in
     * order inside the same posted runnable.
     */
    private void FileLoadedCallback(final double elapsed) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnEvent activity = (OnEvent) m_activity;
                activity.OnFileLoaded(elapsed, m_filePath);
                activity.OnHideProgress();
                if (m_filePath != null && isCachedFile(m_filePath))
                    new File(m_filePath).delete();
            }
        });
    }

    /**
     * A null cursor or an empty result throws a RuntimeException naming the URI; DownloadFile(Uri)
     * catches it and routes it to OnException. The finally block closes the cursor on both the
     * return and the throw paths.
     */
    private String GetFileName(Uri uri) {
        Cursor cursor = GetCursor(uri);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            } else throw new RuntimeException(String.format("Failed to read the file name of %s", uri.toString()));
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private Cursor GetCursor(Uri uri) {
        ContentResolver contentResolver = m_activity.getContentResolver();
        return contentResolver.query(uri, null, null, null, null);
    }

    /**
     * Queries the same provider row as GetFileName and fails the same way when no row comes back.
     */
    private long GetFileSize(Uri uri) {
        Cursor cursor = GetCursor(uri);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            } else throw new RuntimeException(String.format("Failed to get the size of %s", uri.toString()));
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Copies a bundled asset into the cache under its own name; the caller supplies the size,
     * because an asset stream gives no length for progress reporting.
     */
    void LoadDemoStl(final String fileName, final long fileSize) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream inputStream = m_activity.getAssets().open(fileName)) {
                    DownloadFile(inputStream, fileSize, GetPathInternalAppDir(fileName));
                } catch (IOException e) {
                    OnException(e.getMessage());
                }
            }
        }).start();
    }

    private void ShowProgressInUi(final String msg, final String filePath) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnEvent activity = (OnEvent) m_activity;
                activity.OnShowProgress(msg + new File(filePath).getName());
            }
        });
    }

    /**
     * Opens the provider stream on a new thread so the caller is not blocked; any failure,
     * including a null or unopenable stream, ends in OnException.
     */
    private void DownloadFile(final Uri fileUri, final long fileSize, final File filePathInAppCacheDir) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try (InputStream inputStream = m_activity.getContentResolver().openInputStream(fileUri)) {
                        DownloadFile(inputStream, fileSize, filePathInAppCacheDir);
                    }
                } catch (Exception e) {
                    OnException(e.getMessage());
                }
            }
        }).start();
    }

    private void DownloadFile(InputStream in, long fileSize, File filePathInAppCacheDir) {
        final long threshold_500KB = 512000L;
        // Progress is reported at most every 1% of the file, but never more often than every
        // 512,000 bytes. For example, 10,485,760 / 100 = 104,857 gives a step of 512,000 bytes
        // (about 20 reports), while 209,715,200 / 100 = 2,097,152 gives a step of 1%.
        long maximumReportProgressPermissableBytesChange = Math.max(fileSize / 100, threshold_500KB);
        try (InputStream bufferedIn = new BufferedInputStream(in, 65536);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(filePathInAppCacheDir), 65536)) {
            byte[] buf = new byte[65536];
            int len;
            long readTotal = 0, readSinceLastReport = 0;
            while (true) {
                if ((len = bufferedIn.read(buf)) == -1) break;
                readTotal += len;
                readSinceLastReport += len;
                out.write(buf, 0, len);
                // A provider that reports no size gives 0, and then no percentage can be told.
                if (fileSize > 0 && readSinceLastReport >= maximumReportProgressPermissableBytesChange) {
                    // The counter is reset to zero rather than reduced by the step, so any
                    // overshoot from a 64 KB chunk is dropped and reports can drift slightly past
                    // each step.
                    readSinceLastReport = 0;
                    // The multiply happens in long, so it does not overflow for large files; for
                    // example, 524,288 * 100 / 10,485,760 = 5.
                    ProgressUpdateCallback((int) (readTotal * 100 / fileSize));
                }
            }
            // the file is loaded from disk right away, so everything buffered must be written first
            out.flush();
            // 100 is sent even when fileSize is 0 and no intermediate report was made.
            ProgressUpdateCallback(100);
            // This runs inside the try, so an exception thrown while starting the load also
            // reaches the catch and OnException.
            onFileDownloaded(filePathInAppCacheDir);
        } catch (Exception e) {
            OnException(e.getMessage());
        }
    }

    private File GetPathInternalAppDir(String fileName) {
        // Only the bare name decides the target, so two sources with the same name overwrite each
        // other's copy.
        return new File(m_activity.getCacheDir(), fileName);
    }

    private boolean IsStlFile(Uri uri, String fileName) {
        // The MIME type is checked first; getType may return null, which equals handles without
        // throwing. Otherwise the extension decides.
        if ("application/vnd.ms-pki.stl".equals(m_activity.getContentResolver().getType(uri)))
            return true;
        return ValidateExtension.IsStl(fileName);
    }

    /**
     * The provider queries and the type check run on the caller's thread, and only the copy itself
     * moves to a worker thread. Any failure here is reported through OnException rather than
     * thrown to the caller.
     */
    void DownloadFile(Uri uri) {
        try {
            String fileName = GetFileName(uri);
            long fileSize = GetFileSize(uri);
            if (!IsStlFile(uri, fileName))
                throw new RuntimeException(fileName + " should not be opened via Fast STL Viewer");
            ShowProgressInUi("Downloading file: ", fileName);
            // getName strips any directory parts from the provider's display name, so
            // "parts/a.stl" becomes "a.stl" and the copy lands directly in the cache directory.
            File path = GetPathInternalAppDir(new File(fileName).getName());
            DownloadFile(uri, fileSize, path);
        } catch (Exception e) {
            OnException(e.getMessage());
        }
    }

    private String GetSizeInMb(String filePath) {
        final long Mega = 1024 * 1024;
        try {
            // Integer division truncates: 1,900,000 bytes gives "0". A missing file has length 0,
            // which also gives "0".
            return java.lang.Long.toString(new File(filePath).length() / Mega);
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Logs the file size, records the path in the recent-files list, and then loads the file on a
     * new thread. Only OutOfMemoryError is caught around the native call.
     */
    void LoadFile(String filePath) {
        Bundle params = new Bundle();
        params.putString("mb", GetSizeInMb(filePath));
        OnEvent activity = (OnEvent) m_activity;
        activity.LogEvent("stl_size", params);
        // A cached copy is deleted once loading ends, so it can't be opened again from the list.
        if (!isCachedFile(filePath))
            new RecentFiles(m_settings).UpdateList(filePath);
        m_filePath = filePath;
        ShowProgressInUi("Loading file: ", new File(m_filePath).getName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    load_file(m_filePath);
                } catch (OutOfMemoryError outOfMemoryError) {
                    OnException(outOfMemoryError.getMessage());
                }
            }
        }).start();
    }

    /**
     * Deletes every plain file directly inside the cache directory; subdirectories and their
     * contents are left alone. listFiles returns null when the directory can't be read, and then
     * nothing happens.
     */
    static void cleanOrphanedCacheFiles(Activity activity) {
        File cacheDir = activity.getCacheDir();
        File[] cachedFiles = cacheDir.listFiles();
        if (cachedFiles != null)
            for (File cacheFile : cachedFiles)
                if (cacheFile.isFile())
                    cacheFile.delete();
    }

    /**
     * Canonical paths resolve symlinks and ".." segments before the prefix comparison. An
     * IOException counts as "not cached", so such a file is never deleted.
     */
    private boolean isCachedFile(String filePath) {
        File file = new File(filePath);
        File cacheDir = m_activity.getCacheDir();
        try {
            String cacheDirPath = cacheDir.getCanonicalPath();
            String filePathCanonical = file.getCanonicalPath();
            return filePathCanonical.startsWith(cacheDirPath);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * Implemented in native code; the argument is the local file path set in LoadFile.
     */
    private native void load_file(String loadArgs);
}
