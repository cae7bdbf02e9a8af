/*
 * Exercises each paid tool and settings dialog with the pro subscription owned. StartPro makes the
 * store report pro; each test then opens a menu item and reads or drives the dialog that appears.
 * Menu, Snackbar, Find, LongPress and the mesh builders come from AppTest. Text, Progress, Drag
 * and Pref read the dialogs and the saved preferences back; Pref goes through StoreTest's
 * preferences. The @After step clears what was owned, so each test starts unpaid.
 */
package com.veltetra.meshview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Arrays;

/** The paid tools and dialogs, with pro owned. */
@RunWith(RobolectricTestRunner.class)
public class PaidToolsTest extends AppTest {

    @After
    public void NoPurchases() {
        // Clears what the test made owned, so the next test starts with nothing bought.
        Store.Clear();
    }

    /** Starts the app, then the store reports pro owned at the next resume. */
    void StartPro() {
        Start();
        // Ownership is set after Start, so the pause and resume make the app ask the store again.
        Store.Own(ProductType.SUBS, new ProProduct(m_activity, 160, 0).GetSku());
        m_controller.pause().resume();
        // Settle lets the store's answer reach the menus before the test goes on.
        Settle();
    }

    void OpenAndSelect(float[][] facets) throws IOException {
        // The file name carries the facet count.
        OpenThroughPicker(107, Serve(Binary("m" + facets.length + ".stl", facets)));
        SelectCentre();
    }

    static String Text(Dialog dialog, int... ids) {
        // Joins the texts of the views in the order given, one space apart, with no trailing
        // space.
        StringBuilder text = new StringBuilder();
        for (int id : ids)
            text.append(((TextView) dialog.findViewById(id)).getText()).append(' ');
        return text.toString().trim();
    }

    static int Progress(Dialog dialog, int id) {
        return ((SeekBar) dialog.findViewById(id)).getProgress();
    }

    /** A drag of the bar to that value, as its listener hears it from the user. */
    static void Drag(Dialog dialog, int id, int progress) {
        SeekBar bar = dialog.findViewById(id);
        bar.setProgress(progress);
        // The listener is then called with fromUser set to true, the flag a drag by hand carries.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    int Pref(String key) {
        // -1 stands for a key that was never saved.
        return StoreTest.Prefs().getInt(key, -1);
    }

    /**
     * The value and unit label for each unit, in the order mm, cm, in, as Text reads them.
     */
    static final int[] TABLE = {R.id.value_mm, R.id.label_mm, R.id.value_cm, R.id.label_cm,
            R.id.value_in, R.id.label_in};

    @Test
    public void VolumeAndAreaShowEveryUnitWhicheverIsChosen() throws IOException {
        StartPro();
        OpenAndSelect(Cube(0, 0, 0, 10));
        Menu(450);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For the side-10 cube: 1000 mm³ = 1 cm³, and 1000 / 16387.064 ≈ 0.061 in³.
        assertEquals("1,000 mm³ 1 cm³ 0.061 in³", Text(dialog, TABLE));
        // Choosing cm changes no value, only which row stands out: full alpha for the chosen unit,
        // 0.6 for the others.
        dialog.findViewById(R.id.unit_cm).performClick();
        assertEquals("1,000 mm³ 1 cm³ 0.061 in³", Text(dialog, TABLE));
        assertEquals(1f, dialog.findViewById(R.id.value_cm).getAlpha(), 0);
        assertEquals(0.6f, dialog.findViewById(R.id.value_mm).getAlpha(), 0);
        dialog.dismiss();

        Menu(460);
        dialog = ShadowDialog.getLatestDialog();
        // 600 mm² = 6 cm², and 600 / 645.16 ≈ 0.93 in².
        assertEquals("600 mm² 6 cm² 0.93 in²", Text(dialog, TABLE));
        // The unit chosen in the volume dialog is still chosen in the area dialog.
        assertEquals(1f, dialog.findViewById(R.id.value_cm).getAlpha(), 0);
    }

    @Test
    public void PropertiesShowTrianglesBoxVolumeAndArea() throws IOException {
        StartPro();
        // Two side-10 cubes touching at x = 10 make a 20 × 10 × 10 box of 24 triangles.
        OpenAndSelect(Join(Cube(0, 0, 0, 10), Cube(10, 0, 0, 10)));
        Menu(480);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dim_unit_in).performClick();
        assertEquals("Triangles: 24", Text(dialog, R.id.triangles));
        // Each axis is shown in all three units whatever unit is clicked: 20 mm = 2 cm ≈ 0.787 in,
        // and 10 mm ≈ 0.394 in.
        assertEquals("mm cm in 20 2 0.787 10 1 0.394 10 1 0.394", Text(dialog, R.id.bbox_label_0,
                R.id.bbox_label_1, R.id.bbox_label_2, R.id.bbox_x_0, R.id.bbox_x_1, R.id.bbox_x_2,
                R.id.bbox_y_0, R.id.bbox_y_1, R.id.bbox_y_2, R.id.bbox_z_0, R.id.bbox_z_1, R.id.bbox_z_2));
        // The volume is 2 × 1000 = 2000 mm³ ≈ 0.122 in³. The area of 1200 mm² counts all twelve
        // faces, the two touching ones included, and is ≈ 1.86 in².
        assertEquals("2,000 2 0.122 1,200 12 1.86", Text(dialog, R.id.vol_0, R.id.vol_1, R.id.vol_2,
                R.id.area_0, R.id.area_1, R.id.area_2));
    }

    @Test
    public void PrintabilityTellsAClosedFromAnOpenMesh() throws IOException {
        StartPro();
        // Facets 2 to 11 of the cube: leaving out the first two opens one hole.
        OpenAndSelect(Arrays.copyOfRange(Cube(0, 0, 0, 10), 2, 12));
        Menu(490);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Issues Found", Text(dialog, R.id.status_text));
        View row = dialog.findViewById(R.id.row_watertight);
        assertEquals("1 open edge loops", ((TextView) row.findViewById(R.id.issue_status)).getText().toString());
        TextView eye = row.findViewById(R.id.eye_toggle);
        assertEquals("HIDE", eye.getText().toString());
        eye.performClick();
        Settle();
        assertEquals("SHOW", eye.getText().toString());

        // Opening the whole cube replaces the open one, and the check then passes.
        OpenAndSelect(Cube(0, 0, 0, 10));
        Menu(490);
        TextView status = ShadowDialog.getLatestDialog().findViewById(R.id.status_text);
        assertEquals("Printable", status.getText().toString());
        assertEquals(0xFF33CC33, status.getCurrentTextColor());
    }

    @Test
    public void DistanceMeasuresBetweenTwoTaps() throws IOException {
        StartPro();
        Menu(470);
        // Without a model, the distance tool refuses with a snackbar.
        assertEquals("Open a model first to measure", Snackbar());

        OpenThroughPicker(107, Serve(Binary("cube.stl", Cube(0, 0, 0, 10))));
        Menu(470);
        float w = View(m_activity).getWidth(), y = View(m_activity).getHeight() / 2f;
        // A long press at the corner hits no mesh.
        LongPress(1, 1);
        assertNotNull(Find(m_activity.getWindow().getDecorView(), "No mesh detected, try again"));
        // The two presses are on the middle row at a quarter and three quarters of the width, so
        // they are half the width apart.
        LongPress(w / 4, y);
        assertNotNull(Find(m_activity.getWindow().getDecorView(), "First point set · Tap second point"));
        // The second press completes the measurement: half of the 11 mm span is 5.5 mm = 0.55 cm,
        // and 5.5 / 25.4 ≈ 0.217 in.
        LongPress(3 * w / 4, y);
        // The scene box (10 mm, fitted with a 10% margin) spans 11 mm over the view's width.
        String result = "5.5 mm  ·  0.55 cm  ·  0.217 in";
        assertNotNull(Find(m_activity.getWindow().getDecorView(), result));
        // A press on empty space clears the shown result.
        LongPress(1, 1);
        assertNull(Find(m_activity.getWindow().getDecorView(), result));
    }

    @Test
    public void ColorsSavePerLabelAndReachTheRenderer() throws IOException {
        StartPro();
        OpenThroughPicker(107, Serve(Binary("cube.stl", Cube(0, 0, 0, 10))));
        Menu(130);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog opens on the mesh colour, and its button switches it to the scene colour.
        assertEquals("Mesh", Text(dialog, R.id.button));
        ((SeekBar) dialog.findViewById(R.id.red)).setProgress(10);
        // Only the red bar moved, so green and blue keep the values the dialog opened with.
        int mesh = Color.rgb(10, 127, 76);
        dialog.findViewById(R.id.button).performClick();
        assertEquals("Scene", Text(dialog, R.id.button));
        // The blue bar now shows the scene colour's blue, 204, before it is set to 20.
        assertEquals(204, Progress(dialog, R.id.blue));
        ((SeekBar) dialog.findViewById(R.id.blue)).setProgress(20);
        int scene = Color.rgb(92, 155, 20);
        // Settle lets both colours reach the preferences and the renderer.
        Settle();
        assertEquals(mesh, Pref("mesh_color"));
        assertEquals(scene, Pref("scene_color"));
        StlView view = View(m_activity);
        // A sample at the view's centre hits the cube and reads the mesh colour, while a corner
        // pixel reads the scene colour.
        m_activity.DetectColorAt(view.getWidth() / 2, view.getHeight() / 2);
        Settle();
        assertEquals(mesh, m_activity.GetColorDetected());
        m_activity.DetectColorAt(1, 1);
        Settle();
        assertEquals(scene, m_activity.GetColorDetected());
    }

    @Test
    public void LightingSavesAndResets() {
        StartPro();
        Menu(131);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Drag(dialog, R.id.ambient, 10);
        Drag(dialog, R.id.specular, 90);
        // Each drag is saved at once, with no confirm step.
        assertEquals(10, Pref("light_ambient"));
        assertEquals("Ambient 10%", Text(dialog, R.id.ambient_label));
        dialog.findViewById(R.id.reset_button).performClick();
        // Reset restores ambient 40, diffuse 60 and specular 70, and saves them.
        assertEquals("40 60 70", Pref("light_ambient") + " " + Pref("light_diffuse") + " " + Pref("light_specular"));
    }

    @Test
    public void SliceCutsOfAnAxisStayWithin100AndReset() {
        StartPro();
        Menu(125);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Drag(dialog, R.id.x_plane_seekbar, 70);
        // The two cuts of one axis add up to at most 100: X+ at 70 followed by X- at 50 lowers X+
        // to 50.
        Drag(dialog, R.id.x_plane_negative_seekbar, 50);
        Drag(dialog, R.id.z_plane_negative_seekbar, 90);
        // Z- at 90 followed by Z+ at 30 lowers Z- to 70, because the later drag wins.
        Drag(dialog, R.id.z_plane_seekbar, 30);
        assertEquals("X+ 50% X- 50% Z+ 30% Z- 70%", Text(dialog, R.id.x_positive_label,
                R.id.x_negative_label, R.id.z_positive_label, R.id.z_negative_label));
        // Reset sets all six bars back to 0, and the labels follow.
        dialog.findViewById(R.id.reset_button).performClick();
        int[] bars = {R.id.x_plane_seekbar, R.id.x_plane_negative_seekbar, R.id.y_plane_seekbar,
                R.id.y_plane_negative_seekbar, R.id.z_plane_seekbar, R.id.z_plane_negative_seekbar};
        for (int bar : bars)
            assertEquals(0, Progress(dialog, bar));
        assertEquals("X+ 0%", Text(dialog, R.id.x_positive_label));
    }

    @Test
    public void NormalsModeOnAndTheDialogSaves() {
        StartPro();
        Menu(360);
        // The menu item switches the drawing mode as well as opening its dialog.
        assertEquals(5, View(m_activity).GetDrawingMode());
        Dialog dialog = ShadowDialog.getLatestDialog();
        Drag(dialog, R.id.normals_length, 80);
        Drag(dialog, R.id.normals_thickness, 20);
        // The colour bar was not dragged and still reads 33.
        assertEquals("80 33 20", Pref("normals_length") + " " + Pref("normals_color") + " " + Pref("normals_thickness"));
        assertEquals("Length 80", Text(dialog, R.id.length_label));
    }
}
