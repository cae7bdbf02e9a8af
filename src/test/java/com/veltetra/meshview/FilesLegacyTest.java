/*
 * Runs the app under Robolectric at SDK 30 and checks the file browser dialog, which lists drives,
 * folders with a per-file info column, a recent list and a bundled demo. Most tests first set the
 * storage grant and the all-files app-op through StartWithStorage, since both must be in place
 * before Start launches the activity. The browser is then taken as the latest dialog, read column
 * by column through Rows and driven by row clicks. Put moves files made by the shared fixtures
 * into a folder under external storage, where the browser can list them.
 */
package com.veltetra.meshview;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The legacy file browser below API 33. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 30)
public class FilesLegacyTest extends AppTest {

    /** Starts with storage reading granted and all-files access on or off. */
    private void StartWithStorage(boolean allFiles) {
        // The grant and the app-op go on the application's shadows before Start, so the activity
        // sees them when it launches; passing false sets the op to MODE_ERRORED, which the last
        // test needs to get the all-files dialog.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(),
                allFiles ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        Start();
    }

    /**
     * Reads one column from every row of the dialog's list: each adapter item is a map keyed by
     * column name, so a row lacking that column makes toString throw a NullPointerException.
     */
    private static List<String> Rows(Dialog browser, String column) {
        ListView list = browser.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            rows.add(((Map<?, ?>) list.getItemAtPosition(i)).get(column).toString());
        return rows;
    }

    /**
     * Files.move relocates rather than copies and keeps the name; without a replace option it
     * throws if the target already exists.
     */
    private File Put(File file, File folder) throws Exception {
        return Files.move(file.toPath(), new File(folder, file.getName()).toPath()).toFile();
    }

    @Test
    public void TheBrowserOpensAtStartOnTheDrivesAndLoadsTheDemo() {
        StartWithStorage(true);
        Click("File");
        for (String title : new String[]{"Open", "Add", "Open (Beta)", "Add (Beta)", "Save (Beta)"})
            assertNotNull(title, Find(m_activity.getWindow().getDecorView(), title));
        // With all-files access granted no AllFilesAccessDialog fragment is added, and the latest
        // dialog is the browser that opened at start.
        assertNull(m_activity.getSupportFragmentManager().findFragmentByTag("AllFilesAccessDialog"));
        Dialog browser = ShadowDialog.getLatestDialog();
        List<String> rows = Rows(browser, "singleItem");
        assertEquals("device", rows.get(0));
        assertEquals("storage - " + Environment.getExternalStorageDirectory().getName(), rows.get(1));
        // Only the first two rows (the device and the external storage, named after its directory)
        // and the last two are checked; rows between them may vary.
        assertEquals(List.of("recent files", "demo STL file"), rows.subList(rows.size() - 2, rows.size()));
        ClickRow(browser, "demo STL file");
        assertFalse(browser.isShowing());
        assertEquals(1616, m_activity.GetNFacesOnScene());
    }

    @Test
    public void TheBrowserListsAFolderLoadsAPickedFileAndKeepsTheLastTen() throws Exception {
        StartWithStorage(true);
        File storage = Environment.getExternalStorageDirectory(), folder = new File(storage, "stl");
        new File(folder, "z").mkdirs();
        Put(Ascii("a.stl", Cube(0, 0, 0, 10)), folder);
        Put(Binary("b.stl", Cube(0, 0, 0, 10)), folder);
        Put(Text("c.txt", "solid"), folder);
        Dialog browser = ShadowDialog.getLatestDialog();
        ClickRow(browser, "storage - " + storage.getName());
        ClickRow(browser, "stl");
        // The folder holds a subfolder and three files, but the list shows only the parent row,
        // the folder and the two .stl files, so c.txt is left out even though its content begins
        // with solid.
        assertEquals(List.of("..", "z", "a.stl", "b.stl"), Rows(browser, "singleItem"));
        // The fileInfo column lines up with singleItem: row 2 is the ascii file, whose size is
        // checked only by its suffix, and row 3 the binary one, where 684 bytes = 84 header bytes
        // + 12 faces × 50 bytes.
        List<String> info = Rows(browser, "fileInfo");
        assertEquals("folder", info.get(1));
        assertTrue(info.get(2), info.get(2).endsWith(" kb, ascii"));
        assertEquals("684 b, binary, 12 faces", info.get(3));
        ClickRow(browser, "b.stl");
        assertEquals(12, m_activity.GetNFacesOnScene());
        // Ten more files, each opened through File > Open, which shows the last folder again.
        for (int i = 0; i < 10; i++) {
            Put(Binary("f" + i + ".stl", Cube(0, 0, 0, 10)), folder);
            Menu(110);
            ClickRow(ShadowDialog.getLatestDialog(), "f" + i + ".stl");
        }
        // Each of these opens replaces the scene, so one model remains after the ten loads.
        assertEquals(1, Models());
        Menu(110);
        browser = ShadowDialog.getLatestDialog();
        // Two parent steps climb from stl back to the drive list, which holds the recent files
        // row.
        ClickRow(browser, "..");
        ClickRow(browser, "..");
        ClickRow(browser, "recent files");
        List<String> recent = Rows(browser, "singleItem");
        // Eleven files were loaded (b.stl, then f0 to f9), yet the list holds ten after its first
        // row, newest first: f9 sits at index 1, f0 at index 10, and b.stl has dropped off.
        assertEquals(11, recent.size());
        assertEquals("f9.stl", recent.get(1));
        assertEquals("f0.stl", recent.get(10));
    }

    @Test
    public void ARefusedStoragePermissionShowsItsSnackbar() {
        // Plain Start grants nothing, so the activity asks for READ_EXTERNAL_STORAGE; the request
        // is answered with a denial and settled before the snackbar text is read.
        Start();
        ShadowActivity.PermissionsRequest request = shadowOf(m_activity).getLastRequestedPermission();
        assertEquals(READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        m_activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Settle();
        assertEquals(m_activity.getString(R.string.read_es_permission_denied), Snackbar());
    }

    @Test
    public void WithoutAllFilesAccessItsDialogOpensTheSettingsScreen() {
        // With the app-op refused, the activity adds the AllFilesAccessDialog fragment, and its
        // positive button must start the system screen for the app's all-files access permission.
        StartWithStorage(false);
        DialogFragment dialog = (DialogFragment) m_activity.getSupportFragmentManager()
                .findFragmentByTag("AllFilesAccessDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(m_activity).getNextStartedActivity().getAction());
    }
}
