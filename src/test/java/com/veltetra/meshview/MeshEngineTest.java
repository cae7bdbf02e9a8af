/*
 * Drives the native mesh engine through the app's own menus under Robolectric. Each test starts
 * the activity, serves STL bytes built in memory to the file picker and selects the model at the
 * view's centre. It then reads the result from a toast, the snackbar, the status bar, a dialog or
 * a saved file. Tool and Toast are small helpers over the Tools menu and the latest toast. Start,
 * Serve, the picker calls and the mesh builders come from AppTest.
 */
package com.veltetra.meshview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.espresso.IdlingResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** The native mesh engine as the app joins it: loading, the free tools and the checks. */
@RunWith(RobolectricTestRunner.class)
public class MeshEngineTest extends AppTest {

    /**
     * Reaches a tool as a user would: first the Tools menu, then the item with that title.
     */
    private void Tool(String title) {
        Click("Tools");
        Click(title);
    }

    private String Toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void BinaryAndAsciiCubesLoadAndABrokenFileAddsNothing() throws Exception {
        Start();
        // A closed cube of side 10 is 12 triangles, two per face.
        OpenThroughPicker(107, Serve(Binary("b.stl", Cube(0, 0, 0, 10))));
        assertEquals(12, m_activity.GetNFacesOnScene());
        // Opening a second file replaces the scene rather than adding to it, so there is still one
        // model of 12 faces.
        OpenThroughPicker(107, Serve(Ascii("a.stl", Cube(0, 0, 0, 10))));
        assertEquals(1, Models());
        assertEquals(12, m_activity.GetNFacesOnScene());
        // Text that is neither binary nor ASCII STL is refused with a toast, and the model already
        // open stays.
        OpenThroughPicker(108, Serve(Text("bad.stl", "no mesh here")));
        assertEquals("bad.stl is not a valid STL file", Toast());
        assertEquals(1, Models());
    }

    @Test
    public void TheSelectedClosedCubeMeasuresHasNoBoundaryNorPartsAndIsDeleted() throws Exception {
        Start();
        OpenThroughPicker(107, Serve(Binary("cube.stl", Cube(0, 0, 0, 10))));
        SelectCentre();
        // Volume and area of the side-10 cube: 10³ = 1000 and 6 faces × 10² = 600, within a small
        // float tolerance.
        assertArrayEquals(new float[]{1000, 600}, new StlTools(m_activity).CalculateDimensions(), 0.01f);
        Tool("Boundaries");
        assertEquals("No boundaries found", Toast());
        Tool("Separate");
        assertEquals("There is a single mesh only", Toast());
        // Delete removes the only model, which empties the selection, as the status bar shows.
        Tool("Delete");
        assertEquals(0, Models());
        assertTrue(m_activity.GetStatusBar().startsWith("No Selection"));
    }

    @Test
    public void ToolsWithoutASelectionOrOnASingleMeshLeaveTheAppIdle() throws Exception {
        // The resource is asked for before Start, so that the activity counts the tool runs that
        // this test checks.
        IdlingResource idle = MeshViewActivity.GetIdlingResource("stl operation");
        try {
            Start(new Intent(Intent.ACTION_VIEW, Serve(Binary("cube.stl", Cube(0, 0, 0, 10)))));
            assertTrue(idle.isIdleNow());
            // With no selection, all three tools refuse with the same snackbar, and none of them
            // leaves the counter busy.
            for (String tool : new String[]{"Boundaries", "Separate", "Delete"})
                Tool(tool);
            assertEquals("Select a mesh first", Snackbar());
            assertTrue(idle.isIdleNow());
            SelectCentre();
            // Separate on the one selected cube finds a single mesh and must still release the
            // counter.
            Tool("Separate");
            assertTrue(idle.isIdleNow());
        } finally {
            // The counter is static: the other tests run without it, as the app does.
            Field counter = MeshViewActivity.class.getDeclaredField("m_stlOperationIsIdle");
            counter.setAccessible(true);
            counter.set(null, null);
        }
    }

    @Test
    public void AnOpenBoxHasOneBoundaryAndTwoApartCubesAreTwoMeshes() throws Exception {
        Start();
        // The cube without its two facets at x = 10.
        OpenThroughPicker(107, Serve(Binary("box.stl", Arrays.copyOf(Cube(0, 0, 0, 10), 10))));
        SelectCentre();
        Tool("Boundaries");
        // Ten facets leave a square hole at x = 10, and its four edges form one loop.
        assertEquals("1 boundaries found", Toast());
        // The second cube starts at z = 20, so a gap of 10 separates the two cubes and they share
        // no facet.
        OpenThroughPicker(107, Serve(Binary("two.stl", Join(Cube(0, 0, 0, 10), Cube(0, 0, 20, 10)))));
        SelectCentre();
        Tool("Separate");
        assertEquals("2 unconnected meshes found", Toast());
    }

    @Test
    public void ThePrintabilityCheckCountsNonManifoldAndDegenerateFacets() throws Exception {
        Start();
        // A fin on the cube's edge (0,0,0)-(10,0,0) gives that edge three facets; the last facet
        // has no area.
        float[] fin = Facet(new float[]{0, 0, 0}, new float[]{10, 0, 0}, new float[]{5, -5, -5});
        float[] flat = Facet(new float[]{5, 5, 5}, new float[]{5, 5, 5}, new float[]{6, 5, 5});
        OpenThroughPicker(107, Serve(Binary("p.stl", Join(Cube(0, 0, 0, 10), new float[][]{fin, flat}))));
        SelectCentre();
        // Settle lets the check finish and its dialog appear before the dialog is read.
        new StlTools(m_activity).RunPrintabilityCheck();
        Settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // All three facets on that edge are counted.
        assertEquals("3 bad faces", Row(dialog, R.id.row_manifold));
        assertEquals("1 zero-area", Row(dialog, R.id.row_degenerate));
        assertEquals("Pass", Row(dialog, R.id.row_watertight));
        // The 12 cube triangles plus the fin and the flat facet.
        assertEquals("14", ((TextView) dialog.findViewById(R.id.triangles_value)).getText().toString());
    }

    /**
     * Reads the status text inside one issue row of the printability dialog.
     */
    private static String Row(Dialog dialog, int row) {
        return ((TextView) dialog.findViewById(row).findViewById(R.id.issue_status)).getText().toString();
    }

    @Test
    public void InvertFlipsTheWindingAndNormalsOfTheSelection() throws Exception {
        Start();
        OpenThroughPicker(107, Serve(Binary("cube.stl", Cube(0, 0, 0, 10))));
        SelectCentre();
        Tool("Invert");
        // Binary STL has an 80-byte header and a 4-byte triangle count, so the first facet starts
        // at byte 84; all values are little-endian.
        ByteBuffer saved = ByteBuffer.wrap(SaveThroughPicker(109, "inverted.stl")).order(ByteOrder.LITTLE_ENDIAN);
        // The first facet was (0,0,0) (0,10,0) (10,10,0) with the normal (0,0,-1).
        float[] facet = new float[12];
        // Each facet is 12 floats: the normal, then three vertices.
        for (int i = 0; i < 12; i++)
            facet[i] = saved.getFloat(84 + 4 * i);
        // Inverting swaps the second and third vertices and negates the normal.
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 0, 10, 10, 0, 0, 10, 0}, facet, 0);
    }
}
