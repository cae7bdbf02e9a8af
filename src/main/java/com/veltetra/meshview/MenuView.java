package com.veltetra.meshview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The app's control surface, drawn as plain views over the GL view with addContentView: a top bar
 * of buttons with one submenu panel each and a progress line below them, and at the bottom a mode
 * prompt above the status line. Every button's view id is its menu id, and every click reaches
 * OnEvent.OnMenuClick with that id, top buttons included. The activity must implement OnEvent.
 */
public class MenuView {

    private static final int BAR_COLOR = 0xCC1A1A2E;
    private static final int SUBMENU_COLOR = 0xE61A1A2E;
    private static final int OPEN_COLOR = 0xFF4488CC;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int MODE_TEXT_COLOR = 0xFFFFCC33;

    private final Activity m_activity;
    private final float m_density;

    // Bar, submenus and progress live in one layout, so AlignButtons moves them together.
    private final LinearLayout m_topLayout;
    private final LinearLayout m_bar;
    private final Button[] m_topButtons;
    private final LinearLayout[] m_subMenus;
    private int m_openSubMenu = -1;

    private final TextView m_progress;
    private String m_progressMessage = "";

    private final TextView m_modeStatus;
    private final TextView m_status;

    // Menu id to its button and its title. A toggle button is kept under both of its ids.
    private final HashMap<Integer, Button> m_buttons = new HashMap<>();
    private final HashMap<Integer, String> m_titles = new HashMap<>();

    MenuView(Activity activity, int nButtons, int topMargin) {
        m_activity = activity;
        m_density = activity.getResources().getDisplayMetrics().density;

        // The bottom views are added first, so an open submenu draws over the status line.
        LinearLayout bottomLayout = new LinearLayout(activity);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);

        m_modeStatus = CreateTextView(MODE_TEXT_COLOR);
        m_modeStatus.setVisibility(View.GONE);
        bottomLayout.addView(m_modeStatus, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        m_status = CreateTextView(TEXT_COLOR);
        m_status.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        m_status.setSingleLine(true);
        m_status.setEllipsize(TextUtils.TruncateAt.END);
        m_status.setTextSize(12);
        bottomLayout.addView(m_status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        activity.addContentView(bottomLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        m_topLayout = new LinearLayout(activity);
        m_topLayout.setOrientation(LinearLayout.VERTICAL);

        m_bar = new LinearLayout(activity);
        m_bar.setOrientation(LinearLayout.HORIZONTAL);
        m_bar.setBackgroundColor(BAR_COLOR);
        m_topButtons = new Button[nButtons];
        for (int i = 0; i < nButtons; i++) {
            final int index = i;
            m_topButtons[i] = CreateButton();
            m_topButtons[i].setOnClickListener(v -> {
                ToggleSubMenu(index);
                ((OnEvent) m_activity).OnMenuClick(v.getId());
            });
            m_bar.addView(m_topButtons[i], new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        m_topLayout.addView(m_bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Closed panels are GONE, so the frame takes no height and passes touches to the GL view.
        FrameLayout subMenuFrame = new FrameLayout(activity);
        m_subMenus = new LinearLayout[nButtons];
        for (int i = 0; i < nButtons; i++) {
            m_subMenus[i] = new LinearLayout(activity);
            m_subMenus[i].setOrientation(LinearLayout.VERTICAL);
            m_subMenus[i].setBackgroundColor(SUBMENU_COLOR);
            m_subMenus[i].setVisibility(View.GONE);
            subMenuFrame.addView(m_subMenus[i], new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        m_topLayout.addView(subMenuFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        m_progress = CreateTextView(TEXT_COLOR);
        m_progress.setVisibility(View.GONE);
        m_topLayout.addView(m_progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP);
        topParams.topMargin = topMargin;
        activity.addContentView(m_topLayout, topParams);
    }

    void SetButtonDetails(int index, String title, int id) {
        Button button = m_topButtons[index];
        button.setText(title);
        Register(button, title, id);
    }

    void AddSubMenu(int parentIndex, String title, int id) {
        Button button = CreateSubMenuButton(title, id);
        m_subMenus[parentIndex].addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * One row split into two equal halves, e.g. Top | Bottom.
     */
    void AddDualSubMenu(int parentIndex, String title1, int id1, String title2, int id2) {
        LinearLayout row = new LinearLayout(m_activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Each half asks for the width of the wider title, so neither title wraps.
        row.setMeasureWithLargestChildEnabled(true);
        row.addView(CreateSubMenuButton(title1, id1), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(CreateSubMenuButton(title2, id2), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        m_subMenus[parentIndex].addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * One button that alternates: it shows title1 and sends id1, then shows title2 and sends
     * id2, and so on.
     */
    void AddSubMenuToggle(int parentIndex, String title1, int id1, String title2, int id2) {
        Button button = CreateButton();
        button.setText(title1);
        Register(button, title2, id2);
        // Registered last, so the button starts with id1.
        Register(button, title1, id1);
        button.setOnClickListener(v -> {
            int clicked = v.getId();
            int next = (clicked == id1) ? id2 : id1;
            v.setId(next);
            ((Button) v).setText(m_titles.get(next));
            CloseSubMenu();
            ((OnEvent) m_activity).OnMenuClick(clicked);
        });
        m_subMenus[parentIndex].addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Changes the title wherever the button is. A toggle keeps the title for when it next shows
     * that id.
     */
    void UpdateMenuText(int id, String title) {
        Button button = m_buttons.get(id);
        if (button == null)
            return;
        m_titles.put(id, title);
        if (button.getId() == id)
            button.setText(title);
    }

    /**
     * Moves the bar, its submenus and the progress line down by topMargin pixels, e.g. below a
     * banner; 0 puts them back at the top.
     */
    void AlignButtons(int topMargin) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_topLayout.getLayoutParams();
        params.topMargin = topMargin;
        m_topLayout.setLayoutParams(params);
    }

    void ShowProgress(String msg) {
        m_progressMessage = msg;
        m_progress.setText(msg);
        m_progress.setVisibility(View.VISIBLE);
    }

    // Shows e.g. "Loading file: part.stl  45%"; a hidden progress line stays hidden.
    void SetProgressValue(int percent) {
        m_progress.setText(m_progressMessage + "  " + percent + "%");
    }

    void HideProgress() {
        m_progress.setVisibility(View.GONE);
    }

    void SetStatus(String status) {
        m_status.setText(status);
    }

    /**
     * Shows the status for an empty selection, e.g. "No Selection  |  ...".
     */
    void ResetStatus(String status) {
        SetStatus(status);
    }

    String GetStatus() {
        return m_status.getText().toString();
    }

    /**
     * Selection status, e.g. "part.stl  |  1616 faces  |  20 x 20 x 20".
     */
    String ToStatus(String fileName, int nFaces, float x, float y, float z) {
        return fileName + "  |  " + nFaces + " faces  |  " + SystemUtils.ToString(x) + " x "
                + SystemUtils.ToString(y) + " x " + SystemUtils.ToString(z);
    }

    // The mode prompt has its own line above the status, so the status text is kept meanwhile.
    void SetModeStatus(String status) {
        m_modeStatus.setText(status);
        m_modeStatus.setVisibility(View.VISIBLE);
    }

    void ClearModeStatus() {
        m_modeStatus.setText("");
        m_modeStatus.setVisibility(View.GONE);
    }

    /**
     * Opens the panel of the given top button and closes any other; a second click closes it. An
     * empty panel is not shown. Panels of the left half hang from their button's left edge, the
     * others from its right edge, so they stay on screen.
     */
    private void ToggleSubMenu(int index) {
        boolean open = m_openSubMenu != index;
        CloseSubMenu();
        if (!open || m_subMenus[index].getChildCount() == 0)
            return;

        Button topButton = m_topButtons[index];
        LinearLayout subMenu = m_subMenus[index];
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) subMenu.getLayoutParams();
        if (index < m_topButtons.length / 2) {
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.leftMargin = topButton.getLeft();
            params.rightMargin = 0;
        } else {
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.leftMargin = 0;
            params.rightMargin = m_bar.getWidth() - topButton.getRight();
        }
        subMenu.setLayoutParams(params);
        subMenu.setMinimumWidth(topButton.getWidth());
        subMenu.setVisibility(View.VISIBLE);

        topButton.setBackground(ButtonBackground(OPEN_COLOR));
        m_openSubMenu = index;
    }

    private void CloseSubMenu() {
        if (m_openSubMenu < 0)
            return;
        m_subMenus[m_openSubMenu].setVisibility(View.GONE);
        m_topButtons[m_openSubMenu].setBackground(ButtonBackground(Color.TRANSPARENT));
        m_openSubMenu = -1;
    }

    private Button CreateSubMenuButton(String title, int id) {
        Button button = CreateButton();
        button.setText(title);
        Register(button, title, id);
        button.setOnClickListener(v -> {
            CloseSubMenu();
            ((OnEvent) m_activity).OnMenuClick(v.getId());
        });
        return button;
    }

    private void Register(Button button, String title, int id) {
        button.setId(id);
        m_buttons.put(id, button);
        m_titles.put(id, title);
    }

    /**
     * A flat button: light text, no shadow, no minimum size, highlighted while pressed.
     */
    private Button CreateButton() {
        Button button = new Button(m_activity);
        button.setAllCaps(false);
        button.setTextColor(TEXT_COLOR);
        button.setBackground(ButtonBackground(Color.TRANSPARENT));
        button.setStateListAnimator(null);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(Dp(12), Dp(10), Dp(12), Dp(10));
        return button;
    }

    private StateListDrawable ButtonBackground(int color) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(OPEN_COLOR));
        background.addState(new int[]{}, new ColorDrawable(color));
        return background;
    }

    private TextView CreateTextView(int textColor) {
        TextView textView = new TextView(m_activity);
        textView.setTextColor(textColor);
        textView.setBackgroundColor(BAR_COLOR);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(Dp(8), Dp(4), Dp(8), Dp(4));
        return textView;
    }

    private int Dp(int dp) {
        return (int) (dp * m_density + 0.5f);
    }
}
