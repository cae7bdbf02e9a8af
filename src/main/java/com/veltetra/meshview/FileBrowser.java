/*
 * A dialog for browsing drives, folders and STL files and picking one. The list shows a drive
 * menu, the recent-files list or a folder listing. Each listing pushes a map from displayed name
 * to path onto m_browsingHistory, and a click looks up the name in the top map to navigate or
 * open. The current location is saved in preferences so the next dialog reopens there. The hosting
 * Context must implement OnEvent, which receives the chosen file or the demo request.
 */
package com.veltetra.meshview;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

public class FileBrowser extends Dialog {
	private final Context m_context;
	private final SharedPreferences m_settings;

	private final String m_deviceRootPath;
	private final String m_deviceName;

	private final String m_internalStorageRootPath;
	private final String m_internalStorageName;

	private final boolean m_sdCardExists;
	private final String m_sdCardRootPath;
	private final String m_sdCardName;

	private final String m_recentFilesName = "recent files";
	private final String m_demoStlName = "demo STL file";
    private final String LAST_BROWSED_DIR_KEY = "com.veltetra.meshview.last_browsed_dir";

	private final boolean m_showFiles;

	/**
	 * The ".." row heads every listing. Its map value is either a parent path or a drive or
	 * recent-files label, and the click handler turns a label into a return to the drive menu.
	 */
	private final String m_parentDirectory;

	/**
	 * Only the top map is ever read. A map is pushed for each listing shown and none is popped.
	 */
	private final Stack<HashMap<String, String>> m_browsingHistory;

	FileBrowser(Context context, SharedPreferences settings, boolean showFiles) {
		super(context, R.style.DialogWithTitle);

		m_context = context;
        m_settings = settings;

		m_parentDirectory = "..";
		m_showFiles = showFiles;

		m_internalStorageRootPath = Environment.getExternalStorageDirectory().getPath();
		m_internalStorageName = "storage - " +   Environment.getExternalStorageDirectory().getName();

		m_deviceRootPath = Environment.getRootDirectory().getParent();
		m_deviceName = "device";

		ExternalStorageDefinition externalStorage = ExternalStorage.GetExternalStorageDefinition();
		m_sdCardExists = externalStorage.mounted;
		m_sdCardRootPath = externalStorage.path;
		// Without a second storage volume the path is empty, so this name is just the prefix; the
		// drive menu hides it because m_sdCardExists is false.
		m_sdCardName = "storage - " +   new File(externalStorage.path).getName();
		m_browsingHistory = new Stack<>();

		// The layout must be set before findViewById below, which would otherwise return null.
		SetLayout();

		ListView listView = findViewById(R.id.list);

		String lastBrowsedDir = m_settings.getString(LAST_BROWSED_DIR_KEY, null);
		// Reopens at the saved location: the drive menu when nothing is saved or the saved folder
		// cannot be read, the recent list when that label was saved, and otherwise the saved
		// folder.
		if (lastBrowsedDir == null || (!lastBrowsedDir.equals(m_recentFilesName) && !(new File(lastBrowsedDir)).canRead()))
			AddDrives(listView);
		else if (lastBrowsedDir.equals(m_recentFilesName))
			AddRecentFiles();
		else
            UpdateListView(lastBrowsedDir);

        listView.setOnItemClickListener(new OnFileClick());

		StateListDrawable listBackground = new StateListDrawable();
		listBackground.setExitFadeDuration(300);
		listBackground.addState(new int[]{}, new ColorDrawable(Color.rgb(51, 102, 153)));
		listView.setBackground(listBackground);
	}

	public void UpdateListView(String directoryString) {
		ListView listView = findViewById(R.id.list);
		AddDirectories(listView, directoryString);
	}

	private void AddDrives(ListView listView) {
		final ArrayList<HashMap<String, String>> mapList = new ArrayList<>();
		mapList.add(GetHashMap(m_deviceName, "root"));
		mapList.add(GetHashMap(m_internalStorageName, "internal storage"));
			
		if (m_sdCardExists)
			mapList.add(GetHashMap(m_sdCardName, "external storage (e.g. SD card)"));
		
		mapList.add(GetHashMap(m_recentFilesName, "last 10 opened files"));
		mapList.add(GetHashMap(m_demoStlName, "show a demo STL file"));

		listView.setAdapter(GetSimpleAdapter(mapList)); 
		
		// Storing null removes the key, so the next dialog starts at the drive menu.
		m_settings.edit().putString(LAST_BROWSED_DIR_KEY, null).apply();
	}

	protected void SetLayout() {
		setContentView(R.layout.list_layout);
		setTitle("STL Files");
	}

	// to sort all files/directories by name regardless their upper or lower case property
	private void SortFiles(File[] files) {
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File file1, File file2) {				
				final String filename1 = file1.getName();
				final String filename2 = file2.getName();
				return filename1.compareToIgnoreCase(filename2);
			}
		});
	}

	/**
	 * Sizes use 1024-based units; for example, 1536 bytes gives 1536 / 1024 = 1.5, shown with the
	 * kb suffix.
	 */
	private String FileSizeString(File file) {
		final double length = file.length();
		String toReturn;
		if (length == 0)
			toReturn = "empty file";
		else if (length < 1024.0)
			toReturn = SystemUtils.ToString(length) + " b";
		else if (length < 1024.0 * 1024.0)
			toReturn = SystemUtils.ToString(length / 1024.0) + " kb";
		else
			toReturn = SystemUtils.ToString(length  / (1024.0 * 1024.0)) + " mb";
		return toReturn;
	}

	/**
	 * Empty files get no suffix, so the native parser is not called on them.
	 */
	private String FileInfoString(File file) {
		if (file.length() == 0)
			return "";

		final int nFaces = CoreUtils.GetNFacesIfBinary(file.getPath());
		return nFaces == -1 ? ", ascii" : ", binary, " + Integer.toString(nFaces) + " faces";
	}

	private HashMap<String, String> GetHashMap(String fileOrPath, String fileInfo) {
		final HashMap<String, String> toReturn = new HashMap<>();
		toReturn.put("singleItem", fileOrPath);
		toReturn.put("fileInfo", fileInfo);
		return toReturn;
	}

	private SimpleAdapter GetSimpleAdapter(ArrayList<HashMap<String, String>> list) {
		return new SimpleAdapter(getContext(), list, R.layout.single_item, new String[]{"singleItem", "fileInfo"}, new int[]{R.id.singleItem, R.id.fileInfo});
	}

	/**
	 * The ".." row maps to the recent-files label, which leads back to the drive menu.
	 */
	private void AddRecentFiles() {
		ListView listView = findViewById(R.id.list);
		ArrayList<HashMap<String, String>> mapList = new ArrayList<>();
		mapList.add(GetHashMap(m_parentDirectory, "recent files"));

		RecentFiles recentFiles = new RecentFiles(m_settings);
		ArrayList<String> recentList = recentFiles.ReadList();

		HashMap<String, String> idDirMap = new HashMap<>();
		idDirMap.put(m_parentDirectory, "recent files");
		// Files are keyed by name alone, so two recent files with the same name share one entry,
		// and both rows open the path added last. A file that no longer exists reports length 0
		// and is shown as an empty file.
		for (String path : recentList) {
            File file = new File(path);
			final String filename = file.getName();
			final String fileInfo = FileSizeString(file) + FileInfoString(file);
			idDirMap.put(filename, file.getPath());
			mapList.add(GetHashMap(filename, fileInfo));
		}

		m_browsingHistory.push(idDirMap);

		listView.setAdapter(GetSimpleAdapter(mapList));

		m_settings.edit().putString(LAST_BROWSED_DIR_KEY, m_recentFilesName).apply();
	}

	private void AddDirectories(ListView listView, String directoryString) {
		final HashMap<String, String> idPathMap = new HashMap<>();
		// At a storage root, ".." maps to the drive label instead of a parent path, so going up
		// from a root returns to the drive menu.
		if (directoryString.equals(m_internalStorageRootPath))
			idPathMap.put(m_parentDirectory, m_internalStorageName);
		else if (directoryString.equals(m_deviceRootPath))
			idPathMap.put(m_parentDirectory, m_deviceName);
		else if (directoryString.equals(m_sdCardRootPath))
			idPathMap.put(m_parentDirectory, m_sdCardName);
		else {		
			File tmp = new File(directoryString);
			String enclosingDirectoryString = tmp.getParent();
			idPathMap.put(m_parentDirectory, enclosingDirectoryString);
		}

		final ArrayList<HashMap<String, String>> mapList = new ArrayList<>();

		// The ".." row shows the current folder's path as its detail text.
		mapList.add(GetHashMap(m_parentDirectory, directoryString));

		final File directoryFile = new File(directoryString);
		// listFiles returns null for an unreadable folder, and the listing then holds only the
		// ".." row.
		File[] entries = directoryFile.listFiles();
		if (entries != null)
			SortFiles(entries);

		if (entries != null) {
			for ( File file : entries) {
				// Folders are listed before files, and anything that is not a regular file counts
				// as a folder.
				if (!file.isFile()) {
					final String directoryName = file.getName();
					idPathMap.put(directoryName, file.getPath());
					mapList.add(GetHashMap(directoryName, "folder"));
				}
			}

			if (m_showFiles)
				for ( File file : entries) {
					if (file.isFile()) {
						final String fileName = file.getName();
						// The match is on the name's ending and ignores case: "part.STL"
						// qualifies, and so does any name ending in "stl" without a dot.
						final boolean isSTLFile = fileName.toLowerCase(Locale.ENGLISH).endsWith("stl");
						if (isSTLFile) {
                            final String fileInfo = FileSizeString(file) + FileInfoString(file);
							idPathMap.put(fileName, file.getPath());
                            mapList.add(GetHashMap(fileName, fileInfo));
						}
				}
			}
		}

		m_browsingHistory.push(idPathMap);

        listView.setAdapter(GetSimpleAdapter(mapList));

        m_settings.edit().putString(LAST_BROWSED_DIR_KEY, directoryString).apply();
    }

	private class OnFileClick implements  AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			@SuppressWarnings("unchecked")
			final HashMap<String, String> map = (HashMap<String, String>) adapterView.getItemAtPosition(i);
			final String selectedItem = map.get("singleItem");

			// Drive-menu labels are matched by display text first, so a folder or file named
			// exactly like a label, such as "device", opens that entry instead.
			if (selectedItem.equals(m_internalStorageName))
				UpdateListView(m_internalStorageRootPath);
			else if (selectedItem.equals(m_deviceName))
				UpdateListView(m_deviceRootPath);
			else if (selectedItem.equals(m_sdCardName))
				UpdateListView(m_sdCardRootPath);
			else if (selectedItem.equals(m_demoStlName)) {
				((OnEvent)m_context).OnDemoStlSelected();
				dismiss();
			}
			else if (selectedItem.equals(m_recentFilesName))
				AddRecentFiles();
			else {
				// Folder names, file names and ".." reach this branch and are resolved against the
				// listing currently shown.
				final HashMap<String, String> currentListing = m_browsingHistory.peek();
				final String fileOrPathPath = currentListing.get(selectedItem);
				if (fileOrPathPath.equals(m_internalStorageName) || fileOrPathPath.equals(m_deviceName) || fileOrPathPath.equals(m_sdCardName) || fileOrPathPath.equals(m_recentFilesName))
					AddDrives(findViewById(R.id.list));
				else {
					final File fileOrPath = new File(fileOrPathPath);
					// A path that is not a directory, including one that no longer exists, is
					// handed to OnFileSelected.
					if (fileOrPath.isDirectory())
						UpdateListView(fileOrPathPath);
					else {
						((OnEvent)m_context).OnFileSelected(fileOrPathPath);
						dismiss();
					}
				}
			}
		}
	}
}
