package com.veltetra.meshview;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The last opened files, newest first and without duplicates, kept in SharedPreferences as one
 * string. Paths cannot hold a newline, so it separates the entries.
 */
class RecentFiles {

    private final SharedPreferences m_settings;

    private static final String RECENT_FILES_KEY = "com.veltetra.meshview.recent_files";
    private static final String SEPARATOR = "\n";
    private static final int MAX_FILES = 10;

    RecentFiles(SharedPreferences settings) {
        m_settings = settings;
    }

    ArrayList<String> ReadList() {
        ArrayList<String> list = new ArrayList<>();
        String stored = m_settings.getString(RECENT_FILES_KEY, "");
        if (!stored.isEmpty())
            list.addAll(Arrays.asList(stored.split(SEPARATOR)));
        return list;
    }

    /**
     * A path opened again moves to the front; the oldest entry drops out past MAX_FILES.
     */
    void UpdateList(String path) {
        ArrayList<String> list = ReadList();
        list.remove(path);
        list.add(0, path);
        while (list.size() > MAX_FILES)
            list.remove(list.size() - 1);
        m_settings.edit().putString(RECENT_FILES_KEY, String.join(SEPARATOR, list)).apply();
    }
}
