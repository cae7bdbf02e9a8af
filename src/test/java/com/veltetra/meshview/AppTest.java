/*
 * Base class for the app's Robolectric tests. It starts MeshViewActivity through Host with a test
 * document provider registered, builds STL files in a temporary folder, and drives the UI by
 * finding views by their text. Files written under m_folder reach the app as content URIs built by
 * Serve, and Documents resolves them against s_served, the current test's folder. Click, Menu,
 * PickerReturns and LongPress call Settle after acting, so queued work finishes before the next
 * assertion. EmptyScene runs after each test to clear the native scene.
 */
package com.veltetra.meshview;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veltetra.meshview.host.Host;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Shared test helpers: starts the app as its host does, makes STL files, serves them as a document
 * provider would, and drives the app through its own views.
 */
abstract class AppTest {
    /**
     * This must match both the authority in the URIs that Serve builds and the authority
     * registered in Start.
     */
    static final String AUTHORITY = "com.veltetra.meshview.test.files";
    /**
     * This is static because Documents is created by the framework with no way to pass the folder
     * in; Start points it at the current test's folder.
     */
    static File s_served;

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    ActivityController<MeshViewActivity> m_controller;
    MeshViewActivity m_activity;

    /** Starts the app from its launcher intent on an OpenGL ES 3.2 device, with an empty scene. */
    MeshViewActivity Start() {
        return Start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    MeshViewActivity Start(Intent intent) {
        intent.setClassName(RuntimeEnvironment.getApplication(), MeshViewActivity.class.getName());
        // It is set before the provider is registered, so every query and open resolves inside
        // this test's temporary folder.
        s_served = m_folder.getRoot();
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        m_controller = Host.Start(intent, Host.GLES_32);
        m_activity = m_controller.get();
        return m_activity;
    }

    @After
    public void EmptyScene() {
        // The native scene lives as long as the process, so each test leaves it empty.
        if (m_activity != null && !m_activity.isFinishing()) {
            StlView view = View(m_activity);
            // UndrawObjects runs on the GL thread's queue, so Settle waits for it. A finished
            // activity is skipped.
            view.queueEvent(view::UndrawObjects);
            Settle();
        }
    }

    static StlView View(Activity activity) {
        // The GL view is assumed to be the first child of the content frame.
        return (StlView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    void Settle() {
        Host.Settle(m_activity);
    }

    void WaitFor(java.util.function.BooleanSupplier condition) {
        Host.WaitFor(m_activity, condition);
    }

    /** A click on the visible menu button with that title. */
    void Click(String title) {
        View button = Find(m_activity.getWindow().getDecorView(), title);
        assertNotNull("no visible button " + title, button);
        button.performClick();
        Settle();
    }

    /**
     * A depth-first search that skips hidden views together with all their children. It returns
     * the first TextView whose text equals the string exactly, or null.
     */
    static View Find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // Button extends TextView, so this also matches menu buttons by their title.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = Find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    void Menu(int id) {
        m_activity.OnMenuClick(id);
        Settle();
    }

    /** Answers the picker that the app launched last, as the system delivers its result. */
    void PickerReturns(Intent data) {
        ShadowActivity shadow = shadowOf(m_activity);
        // The request's own intent is handed back to receiveResult, so the result reaches the
        // launcher that started it.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertNotNull("no picker launched", request);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data);
        Settle();
    }

    /** Opens the files through File > Open (107) or Add (108) and the document picker. */
    void OpenThroughPicker(int menuId, Uri... uris) {
        Menu(menuId);
        Intent data = new Intent();
        // One URI goes in setData, as a single-choice picker returns it. Several go in ClipData:
        // the first seeds the clip and the rest are added as items.
        if (uris.length == 1)
            data.setData(uris[0]);
        else {
            data.setClipData(android.content.ClipData.newRawUri("", uris[0]));
            for (int i = 1; i < uris.length; i++)
                data.getClipData().addItem(new android.content.ClipData.Item(uris[i]));
        }
        PickerReturns(data);
    }

    int Models() {
        return m_activity.GetNModelsOnScene();
    }

    /** A long press at the point: down, held 400 ms, up, as the view's touch listener sees it. */
    void LongPress(float x, float y) {
        StlView view = View(m_activity);
        // Both events share the down time t. The looper is advanced 400 ms while the finger is
        // down, so the long-press timeout can fire before the up arrives stamped t + 450.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Settle();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, x, y, 0));
        Settle();
    }

    void SelectCentre() {
        StlView view = View(m_activity);
        // For example, on a 1080 by 1920 view the press lands at (540, 960).
        LongPress(view.getWidth() / 2f, view.getHeight() / 2f);
    }

    String Snackbar() {
        TextView text = m_activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null when no snackbar text view is present.
        return text == null ? null : text.getText().toString();
    }

    Uri Serve(File file) {
        // Only the file name goes into the URI, so the file must sit directly in the served
        // folder: a.stl becomes the authority followed by /a.stl.
        return Uri.parse("content://" + AUTHORITY + "/" + file.getName());
    }

    /** Saves through File > Save Selection (109) or Save All (111) into a served file: its bytes. */
    byte[] SaveThroughPicker(int menuId, String name) throws IOException {
        // The file need not exist yet. The app writes it through the provider's openFile, and the
        // bytes are read back once the picker answer has settled.
        File file = new File(m_folder.getRoot(), name);
        Menu(menuId);
        PickerReturns(new Intent().setData(Serve(file)));
        return Files.readAllBytes(file.toPath());
    }

    /** A tap on the row of the file browser's list that shows that name. */
    void ClickRow(android.app.Dialog browser, String name) {
        android.widget.ListView list = browser.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(((java.util.Map<?, ?>) list.getItemAtPosition(i)).get("singleItem"))) {
                list.performItemClick(null, i, i);
                Settle();
                return;
            }
        throw new AssertionError("no row " + name);
    }

    // ---- STL files ----

    /** The 12 facets of an axis-aligned cube, wound outward. */
    static float[][] Cube(float x0, float y0, float z0, float size) {
        // Corner i takes its x, y and z offsets from bits 0, 1 and 2. For example, corner 5
        // (binary 101) sits at (x0 + size, y0, z0 + size).
        float[][] p = new float[8][];
        for (int i = 0; i < 8; i++)
            p[i] = new float[]{x0 + ((i & 1) != 0 ? size : 0), y0 + ((i & 2) != 0 ? size : 0),
                    z0 + ((i & 4) != 0 ? size : 0)};
        // Each quad is split into triangles q0,q1,q2 and q0,q2,q3, which keeps its winding, so 6
        // faces give 12 facets.
        int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
        float[][] facets = new float[12][];
        for (int f = 0; f < 6; f++) {
            int[] q = faces[f];
            facets[2 * f] = Facet(p[q[0]], p[q[1]], p[q[2]]);
            facets[2 * f + 1] = Facet(p[q[0]], p[q[2]], p[q[3]]);
        }
        return facets;
    }

    static float[] Facet(float[] a, float[] b, float[] c) {
        return new float[]{a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2]};
    }

    static float[][] Join(float[][]... parts) {
        int n = 0;
        for (float[][] part : parts)
            n += part.length;
        float[][] all = new float[n][];
        int i = 0;
        for (float[][] part : parts)
            for (float[] facet : part)
                all[i++] = facet;
        return all;
    }

    File Binary(String name, float[][] facets) throws IOException {
        // Binary STL layout: an 80-byte header, a little-endian 4-byte facet count, then 50 bytes
        // per facet (12 floats and a 2-byte attribute). A cube's 12 facets give 84 + 600 = 684
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocate(84 + 50 * facets.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(80);
        buffer.putInt(facets.length);
        for (float[] f : facets) {
            for (float n : Normal(f))
                buffer.putFloat(n);
            for (float v : f)
                buffer.putFloat(v);
            buffer.putShort((short) 0);
        }
        File file = new File(m_folder.getRoot(), name);
        Files.write(file.toPath(), buffer.array());
        return file;
    }

    File Ascii(String name, float[][] facets) throws IOException {
        File file = new File(m_folder.getRoot(), name);
        try (PrintWriter out = new PrintWriter(file)) {
            out.println("solid test");
            for (float[] f : facets) {
                float[] n = Normal(f);
                out.printf("facet normal %f %f %f%n outer loop%n", n[0], n[1], n[2]);
                for (int v = 0; v < 9; v += 3)
                    out.printf("  vertex %f %f %f%n", f[v], f[v + 1], f[v + 2]);
                out.println(" endloop\nendfacet");
            }
            out.println("endsolid test");
        }
        return file;
    }

    File Text(String name, String content) throws IOException {
        File file = new File(m_folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    static float[] Normal(float[] f) {
        // The normal is the normalised cross product of the edges a to b and a to c. For the
        // cube's first bottom facet, (0,0,0), (0,s,0), (s,s,0), it is (0, 0, -s²), which
        // normalises to (0, 0, -1), pointing outward.
        float ux = f[3] - f[0], uy = f[4] - f[1], uz = f[5] - f[2];
        float vx = f[6] - f[0], vy = f[7] - f[1], vz = f[8] - f[2];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Collinear points give length 0. They get a zero normal rather than dividing by zero,
        // which would produce NaN.
        return len == 0 ? new float[3] : new float[]{nx / len, ny / len, nz / len};
    }

    /** Serves the test's files as a document provider: name, size, type and content. */
    public static class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        private static File FileOf(Uri uri) {
            // getLastPathSegment ignores the query, so a ?nosize=true URI still opens the same
            // file.
            return new File(s_served, uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // A URI that asks for it gets no size, as some providers give.
            cursor.addRow(new Object[]{uri.getLastPathSegment(),
                    uri.getBooleanQueryParameter("nosize", false) ? null : FileOf(uri).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode the app asks for is passed through, so both reads and writes go to the file
            // in the test folder.
            return ParcelFileDescriptor.open(FileOf(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update change nothing. Only query and openFile serve files.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
