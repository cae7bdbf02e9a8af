/*
 * Drives the main activity through the system open and save pickers, incoming view and send
 * intents, and the app's own SaveDialog, then checks model and face counts, toasts, snackbars and
 * progress text. Test files come from the AppTest fixtures and are handed over as Uris by Serve,
 * while OpenThroughPicker and SaveThroughPicker pair a menu id with a picker result. Saved output
 * is checked with Facets, which reads the binary STL face count and requires the file length to
 * match it exactly.
 */
package com.veltetra.meshview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The files: picker, saving, files from other apps and the save dialog. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest extends AppTest {
    /**
     * The toast text expected after a successful save, both through the picker and through
     * SaveDialog.
     */
    private static final String SAVED = "The selection is successfully saved";

    /**
     * Searches the whole window for a view showing the text; progress labels must be caught this
     * way before Settle lets the work finish and hide them.
     */
    private View Shown(String text) {
        return Find(m_activity.getWindow().getDecorView(), text);
    }

    /** The facet count of a binary STL, checked against its size. */
    private static int Facets(byte[] stl) {
        // The count is the little-endian int at byte 80, just after the header; each face takes 50
        // bytes, so a 12-face cube gives 84 + 600 = 684 bytes, and any other length fails the
        // test.
        int n = ByteBuffer.wrap(stl).order(ByteOrder.LITTLE_ENDIAN).getInt(80);
        assertEquals(84 + 50 * n, stl.length);
        return n;
    }

    @Test
    public void AddKeepsTheSceneAndOpenReplacesItShowingProgress() throws Exception {
        Start();
        OpenThroughPicker(108, Serve(Binary("a.stl", Cube(0, 0, 0, 10))));
        OpenThroughPicker(108, Serve(Binary("b.stl", Cube(20, 0, 0, 10))));
        // Both loads through id 108 stay in the scene, whereas the load through 107 below leaves
        // one model.
        assertEquals(2, Models());
        Menu(107);
        Intent picker = shadowOf(m_activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(m_activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Serve(Binary("c.stl", Cube(0, 0, 0, 5)))));
        // The label is found before Settle, while the copy is still under way; after Settle the
        // same view is hidden.
        View progress = Shown("Downloading file: c.stl");
        assertNotNull(progress);
        Settle();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(1, Models());
        SelectCentre();
        // The selected mesh is c.stl, and the status bar begins with its name and its 12 faces.
        assertTrue(m_activity.GetStatusBar().startsWith("c.stl  |  12"));

        // A provider that gives no size, and a file larger than one progress step.
        float[][][] cubes = new float[1000][][];
        for (int i = 0; i < cubes.length; i++)
            cubes[i] = Cube(20 * i, 0, 0, 10);
        OpenThroughPicker(107, Uri.parse(Serve(Binary("big.stl", Join(cubes))) + "?nosize=true"));
        // 1000 cubes spaced 20 apart with 12 faces each give 12000 faces, though the served file
        // reports no size.
        assertEquals(12000, m_activity.GetNFacesOnScene());
        // The picked files' copies are gone, so none of them stands in the recent list.
        SharedPreferences settings = m_activity.getSharedPreferences(
                m_activity.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
        for (String recent : new RecentFiles(settings).ReadList())
            assertTrue(recent, new File(recent).exists());
    }

    @Test
    public void SeveralFilesLoadInTurnABadOneIsSkippedAndAnotherTypeRefused() throws Exception {
        Start();
        OpenThroughPicker(107, Serve(Binary("a.stl", Cube(0, 0, 0, 10))),
                Serve(Text("bad.stl", "broken")), Serve(Ascii("c.stl", Cube(20, 0, 0, 10))));
        // The three streams load in turn; the .stl file holding plain text fails to parse and is
        // counted as skipped, so the toast reads 2/3 and two models remain.
        assertEquals("Loaded 2/3 files (1 skipped)", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Models());
        OpenThroughPicker(108, Serve(Text("notes.txt", "solid")));
        // A .txt file picked through 108 is refused by name in a toast, and the scene keeps its
        // two models.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("notes.txt should not be opened via "));
        assertEquals(2, Models());
    }

    @Test
    public void SaveSelectionWritesTheSelectedMesh() throws Exception {
        Start();
        Menu(109);
        // With no selection, saving stops at a snackbar.
        assertEquals(m_activity.getString(R.string.save_no_selection), Snackbar());
        OpenThroughPicker(108, Serve(Binary("a.stl", Cube(0, 0, 0, 10))));
        OpenThroughPicker(108, Serve(Binary("b.stl", Join(Cube(20, 0, 0, 10), Cube(40, 0, 0, 10)))));
        SelectCentre();
        // 24 faces means the centre picked b.stl with its two cubes, and a.stl's 12 faces are not
        // written.
        assertEquals(24, Facets(SaveThroughPicker(109, "selection.stl")));
        assertEquals(SAVED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void SaveAllWritesEveryMeshAndTheFileLoadsAgain() throws Exception {
        Start();
        Menu(111);
        assertEquals(m_activity.getString(R.string.save_no_objects), Snackbar());
        OpenThroughPicker(108, Serve(Binary("a.stl", Cube(0, 0, 0, 10))));
        OpenThroughPicker(108, Serve(Ascii("b.stl", Join(Cube(20, 0, 0, 10), Cube(40, 0, 0, 10)))));
        // Save all joins both meshes, 12 + 24 = 36 faces, and Facets passing shows the output is
        // binary even though b.stl was ascii.
        assertEquals(36, Facets(SaveThroughPicker(111, "scene.stl")));
        assertEquals(SAVED, ShadowToast.getTextOfLatestToast());
        // The saved file reloads through 107 as one model of 36 faces, replacing the two meshes.
        OpenThroughPicker(107, Serve(new File(m_folder.getRoot(), "scene.stl")));
        assertEquals(1, Models());
        assertEquals(36, m_activity.GetNFacesOnScene());

        // The save picker's result reaches an activity of a recreated process, which started no save.
        Menu(111);
        int request = shadowOf(m_activity).getNextStartedActivityForResult().requestCode;
        Start();
        File again = new File(m_folder.getRoot(), "again.stl");
        // The old request code is passed by hand to the new activity, and Settle lets the write
        // finish before the file is read back.
        m_activity.onActivityResult(request, Activity.RESULT_OK, new Intent().setData(Serve(again)));
        Settle();
        assertEquals(36, Facets(Files.readAllBytes(again.toPath())));
    }

    @Test
    public void FilesFromOtherAppsLoadOnceWhenTheSurfaceIsCreated() throws Exception {
        File a = Binary("a.stl", Cube(0, 0, 0, 10)), b = Ascii("b.stl", Cube(20, 0, 0, 10));
        // The cases cover view with a content Uri and with a file Uri, send with one stream, and
        // send-multiple with two streams and with one.
        Intent[] intents = {new Intent(Intent.ACTION_VIEW, Serve(a)),
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(b)),
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Serve(a)),
                new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<>(Arrays.asList(Serve(a), Serve(b)))),
                new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<>(Arrays.asList(Serve(b))))};
        for (Intent intent : intents) {
            EmptyScene();
            Start(intent);
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // Send-multiple expects one model per stream and every other action one;
            // getParcelableArrayListExtra yields null for those actions, but streams is read only
            // on the multiple branch.
            int models = intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE) ? streams.size() : 1;
            assertEquals(intent.toString(), models, Models());
            StlView view = View(m_activity);
            // Calling surfaceCreated by hand recreates the surface, and the model count must not
            // grow, so the intent's files are not loaded a second time.
            view.surfaceCreated(view.getHolder());
            Settle();
            assertEquals(models, Models());
        }
    }

    @Test
    public void TheSaveDialogWritesTheSelectionInThePickedFolder() throws Exception {
        Start();
        OpenThroughPicker(107, Serve(Binary("a.stl", Cube(0, 0, 0, 10))));
        SelectCentre();
        File storage = Environment.getExternalStorageDirectory(), folder = new File(storage, "out");
        assertTrue(folder.mkdir());
        // Menu 140 must open a SaveDialog and leave no view with that id in the activity.
        Menu(140);
        assertNull(m_activity.findViewById(140));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SaveDialog);
        ClickRow(dialog, "storage - " + storage.getName());
        ClickRow(dialog, "out");
        ((TextView) dialog.findViewById(R.id.FileName)).setText("copy.stl");
        dialog.findViewById(R.id.SaveFile).performClick();
        // The progress text carries the full target path, the picked folder plus /copy.stl.
        View progress = Shown("Saving File : " + folder + "/copy.stl");
        assertNotNull(progress);
        Settle();
        assertEquals(12, Facets(Files.readAllBytes(new File(folder, "copy.stl").toPath())));
        assertEquals(SAVED, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, progress.getVisibility());
    }
}
