/*
 * Checks the menu bar, view directions and projection, drawing modes, touch gestures and selection
 * against the running activity. Menu clicks are read back from the analytics events that
 * Robolectric's ShadowLog captures, and picks are read from the status bar, which names the
 * selected mesh or begins with No Selection. The touch tests build multi-pointer MotionEvents with
 * Event and move the main looper clock forward to time long presses. Gesture swaps in a recording
 * renderer to compare the calls a drag and a pinch produce when the GL queue keeps up and when it
 * is held back. Because that state carries over between tests, the @After method sets view, mode
 * and projection back after each one.
 */
package com.veltetra.meshview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** The menu bar and the view: menu, directions, projection, touch, selection, modes. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTest {

    // Two 2.5 mm cubes stacked with a 5 mm gap: seen from the top the centre is on the mesh,
    // from the sides it falls in the gap.
    static final String TOWER = "tower.stl  |  24 faces  |  2.5 x 2.5 x 10";

    /**
     * Runs after each test while the activity is still alive and clicks ids 210, 310 and 510; 510
     * is the id the Orthographic item logs in ProjectionAlternatesItsTitleAndId.
     */
    @After
    public void TopShadedOrthographic() {
        // The native view, mode and projection outlive the activity.
        if (m_activity != null && !m_activity.isFinishing()) {
            for (int id : new int[]{210, 310, 510})
                m_activity.OnMenuClick(id);
            Settle();
        }
    }

    /**
     * The first cube spans 0 to 2.5 in z and the second 7.5 to 10, giving bounds of 2.5 x 2.5 x 10
     * with a 5 mm gap between them.
     */
    void OpenTower() throws IOException {
        Start();
        OpenThroughPicker(107, Serve(Binary("tower.stl", Join(Cube(0, 0, 0, 2.5f), Cube(0, 0, 7.5f, 2.5f)))));
    }

    View Decor() {
        return m_activity.getWindow().getDecorView();
    }

    String Status() {
        return m_activity.GetStatusBar();
    }

    /** The ids of the on_menu_click events logged so far, in order. */
    static String Clicks() {
        // Every digit is kept from each matching message, so a message with digits beyond the id
        // would merge them into it; ids are joined by spaces and the trailing space is trimmed.
        StringBuilder ids = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            if (item.msg.startsWith("event on_menu_click"))
                ids.append(item.msg.replaceAll("\\D", "")).append(' ');
        return ids.toString().trim();
    }

    void Menu(String top, String item) {
        Click(top);
        Click(item);
    }

    @Test
    public void TopButtonsOpenOneSubmenuAndEveryButtonSendsItsId() {
        Start();
        String[][] menus = {{"File", "Save All"}, {"View", "Back"}, {"Mode", "Points"}, {"Tools", "Delete"}};
        // Each top button must show its own submenu and close the previous one, judged by whether
        // one of that submenu's items is found.
        for (int i = 0; i < menus.length; i++) {
            assertNull(Find(Decor(), menus[i][1]));
            Click(menus[i][0]);
            assertNotNull(Find(Decor(), menus[i][1]));
            if (i > 0)
                assertNull(Find(Decor(), menus[i - 1][1]));
        }
        // Clicking the open top button a second time closes its submenu.
        Click("Tools");
        assertNull(Find(Decor(), "Delete"));

        Menu("Mode", "Combined");
        // Choosing an item closes the submenu.
        assertNull(Find(Decor(), "Combined"));
        Menu("View", "Left");
        Menu("View", "Right");
        // A paid product sits under the parent that it names.
        Menu("Tools", "Volume");
        Menu("Mode", "Normals");
        // Only the item clicks log on_menu_click events, in order; the earlier top-button clicks
        // add none.
        assertEquals("320 230 240 450 360", Clicks());
    }

    @Test
    public void ProjectionAlternatesItsTitleAndId() {
        Start();
        Menu("View", "Orthographic");
        Menu("View", "Perspective");
        Menu("View", "Orthographic");
        Click("View");
        assertNotNull(Find(Decor(), "Perspective"));
        // The single item alternates: after Orthographic it reads Perspective, and each click logs
        // the id of the title it showed, 510 or 520.
        assertEquals("510 520 510", Clicks());
    }

    @Test
    public void LoadingShowsItsProgressThenHidesIt() throws IOException {
        Start();
        m_activity.OnMenuClick(107);
        ShadowActivity shadow = shadowOf(m_activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Serve(Binary("tower.stl", Cube(0, 0, 0, 1)))));
        TextView progress = (TextView) Find(Decor(), "Downloading file: tower.stl");
        assertNotNull(progress);
        Settle();
        assertEquals(View.GONE, progress.getVisibility());
        // The same label moves from Downloading to Loading and ends hidden at 100%.
        assertEquals("Loading file: tower.stl  100%", progress.getText().toString());
    }

    @Test
    public void PickingLooksAlongTheViewDirection() throws IOException {
        OpenTower();
        String none = Status();
        Menu("View", "Top");
        SelectCentre();
        assertEquals(TOWER, Status());
        // From the top or the bottom the centre ray hits the tower, while each side view looks
        // through the 5 mm gap and leaves the status as it was before any pick.
        for (String side : new String[]{"Front", "Back", "Left", "Right"}) {
            Menu("View", side);
            SelectCentre();
            assertEquals(side, none, Status());
        }
        Menu("View", "Bottom");
        SelectCentre();
        assertEquals(TOWER, Status());
    }

    @Test
    public void LongPressSelectsAndAPressOnEmptySpaceDeselects() throws IOException {
        OpenTower();
        String none = Status();
        assertTrue(none.startsWith("No Selection  |  "));
        SelectCentre();
        assertEquals(TOWER, Status());
        // A long press at pixel 2,2 lands on empty space and returns the status to its first text.
        LongPress(2, 2);
        assertEquals(none, Status());
    }

    /**
     * Dispatches through the view as a real touch would, then settles so any work it posts runs.
     */
    void Touch(int action, float... xy) {
        View(m_activity).dispatchTouchEvent(Event(action, xy));
        Settle();
    }

    /**
     * Builds an event from x,y pairs, pointer i getting id i; the action may carry a pointer index
     * from bit 8 upward. Down time and event time are both now, and meta, button, device, edge,
     * source and flags are zero, with x and y precision 1.
     */
    static MotionEvent Event(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    void Hold(long ms) {
        // Advancing the main looper clock runs every delayed message due by then, which is how the
        // 400 ms press time is reached without waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Settle();
    }

    @Test
    public void DragAndPinchReachTheRendererAndCancelAHeldPress() throws IOException {
        OpenTower();
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread are collected rather than lost and must be none at the
        // end; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        try {
            DisplayMetrics dm = new DisplayMetrics();
            m_activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The ydpi and xdpi values turn inches into pixels, so the moves below scale with the
            // display density.
            float x = View(m_activity).getWidth() / 2f, y = View(m_activity).getHeight() / 2f;
            String none = Status();

            // A drag beyond 0.05 in.
            Touch(MotionEvent.ACTION_DOWN, x, y);
            Touch(MotionEvent.ACTION_MOVE, x, y + 0.06f * dm.ydpi);
            // Holding 400 ms after the drag checks that the drag cancelled the press, so nothing
            // is selected.
            Hold(400);
            Touch(MotionEvent.ACTION_UP, x, y + 0.06f * dm.ydpi);
            assertEquals(none, Status());

            // A pinch: the first finger stays put, the second spreads away from it.
            Touch(MotionEvent.ACTION_DOWN, x, y);
            // Pointer index 1 in the action bits marks the second finger going down while the
            // first stays at x,y.
            Touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, x, y, x + 20, y + 20);
            Touch(MotionEvent.ACTION_MOVE, x, y, x + 60, y + 60);
            Touch(MotionEvent.ACTION_MOVE, x, y, x + 90, y + 90);
            Hold(400);
            Touch(MotionEvent.ACTION_POINTER_UP | 1 << 8, x, y, x + 90, y + 90);
            Touch(MotionEvent.ACTION_UP, x, y);
            assertEquals(none, Status());

            // Within 0.05 in the press holds and selects after 400 ms.
            Touch(MotionEvent.ACTION_DOWN, x, y);
            Touch(MotionEvent.ACTION_MOVE, x + 0.04f * dm.xdpi, y + 0.04f * dm.ydpi);
            // At 399 ms nothing is selected yet, and one more millisecond reaches the 400 ms press
            // time.
            Hold(399);
            assertEquals(none, Status());
            Hold(1);
            assertEquals(TOWER, Status());
            assertEquals("[]", errors.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** The renderer calls of a drag and a pinch, with the GL thread keeping up or held until the end. */
    List<String> Gesture(boolean glThreadHeld) throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // Overriding the three renderer methods records their arguments in call order instead of
        // acting on them.
        StlRenderer renderer = new StlRenderer(m_activity, 0) {
            @Override
            void handleTouchDrag(float dx, float dy) {
                calls.add("drag " + dx + " " + dy);
            }

            @Override
            void OnPan(float dx, float dy, float sx, float sy) {
                calls.add("pan " + dx + " " + dy + " " + sx + " " + sy);
            }

            @Override
            void OnZoom(float scale) {
                calls.add("zoom " + scale);
            }
        };
        StlView view = View(m_activity);
        ViewOnTouchListener listener = new ViewOnTouchListener(m_activity, renderer, view);
        CountDownLatch held = new CountDownLatch(glThreadHeld ? 1 : 0);
        view.queueEvent(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        int down = MotionEvent.ACTION_DOWN, move = MotionEvent.ACTION_MOVE, up = MotionEvent.ACTION_UP;
        // A 120 px drag in three 40 px steps, then a second finger whose offset from the first
        // grows from 20,20 to 140,210, and a final up.
        float[][] events = {{down, 100, 100}, {move, 100, 140}, {move, 100, 180}, {move, 100, 220},
                {up, 100, 220}, {down, 100, 100}, {MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 100, 100, 120, 120},
                {move, 100, 100, 160, 170}, {move, 100, 100, 200, 240}, {move, 100, 100, 240, 310}, {up, 100, 100}};
        for (float[] event : events) {
            // copyOfRange drops the action in the first slot, leaving only the x,y pairs.
            listener.onTouch(view, Event((int) event[0], Arrays.copyOfRange(event, 1, event.length)));
            if (!glThreadHeld)
                Settle();
        }
        // Opening the latch lets the blocking task end, so the queued work runs before the calls
        // are returned.
        held.countDown();
        Settle();
        return calls;
    }

    @Test
    public void DragAndPinchMoveAsFarWhenTheGlThreadLags() throws Exception {
        Start();
        List<String> keepingUp = Gesture(false);
        // Nine calls arrive when each event is settled at once, and holding the GL queue must give
        // the same calls with the same values in the same order.
        assertEquals(9, keepingUp.size());
        assertEquals(keepingUp, Gesture(true));
    }

    @Test
    public void AnOverlayShownAgainAfterHidingHoldsOneSetOfViews() {
        Start();
        android.view.ViewGroup content = m_activity.findViewById(android.R.id.content);
        int views = content.getChildCount();
        UserViewDialog overlay = new UserViewDialog(m_activity, "a", "b", "c", "OK", 1, 2);
        overlay.Show();
        overlay.Hide();
        overlay.Show();
        // Showing, hiding and showing again must add six children in all, so a second Show does
        // not stack another set of views.
        assertEquals(views + 6, content.getChildCount());
    }

    @Test
    public void ModesSetTheDrawingModeAndColorsEditsItsLabels() {
        Start();
        String[] modes = {"Combined", "Points", "Shaded", "Wireframe"};
        int[] values = {1, 4, 0, 2};
        for (int i = 0; i < modes.length; i++) {
            Menu("Mode", modes[i]);
            // Each mode must set the drawing mode value at the same index: 1, 4, 0 and 2.
            assertEquals(modes[i], values[i], StlCoreApi.get_drawing_mode());
        }
        // Locked, Colors offers pro; the rewarded ad's reward then unlocks it.
        Menu("File", "Colors");
        m_activity.OnRewardEarned();
        Menu("File", "Colors");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Settings here is the app's own dialog class from this package, since this file does not
        // import android.provider.Settings.
        assertTrue(dialog instanceof Settings);
        TextView label = dialog.findViewById(R.id.button);
        assertEquals("Wireframe", label.getText().toString());
        // Each click moves the label on; from Wireframe, two clicks pass through Scene and come
        // back.
        label.performClick();
        assertEquals("Scene", label.getText().toString());
        label.performClick();
        assertEquals("Wireframe", label.getText().toString());
    }
}
