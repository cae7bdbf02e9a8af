/*
 * Shows a two-screen survey: the user picks an industry, then toggles needs drawn from that
 * industry's list. Done logs "survey_completed" and sets the "user_industry" analytics property.
 * Any other dismissal logs "survey_dismissed" with the screen reached and the choices made so far.
 * The click listeners and onDismiss share m_selectedIndustry, m_currentScreen and m_selectedNeeds,
 * and m_completed keeps a completed survey from also logging a dismissal.
 */
package com.veltetra.meshview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class IndustrySurveyDialog extends DialogFragment {

    /**
     * Stays null when the host context isn't an OnEvent, because the failed cast is swallowed in
     * onAttach.
     */
    private OnEvent m_activity;
    /**
     * Set by Done before dismiss(), so onDismiss can tell a completed survey from an abandoned
     * one.
     */
    private boolean m_completed = false;
    private String m_selectedIndustry = "";
    /**
     * Either "industry" or "needs"; reported as the "screen" value when the survey is abandoned.
     */
    private String m_currentScreen = "industry";
    /**
     * Created in onCreateDialog; onDismiss checks for null in case the dialog was never built.
     */
    private Set<String> m_selectedNeeds;

    private static final int SELECTED_COLOR = 0xFF4488CC;
    private static final int TRANSITION_DURATION_MS = 200;

    /**
     * Maps each industry key to pairs of {button label, analytics key}. LinkedHashMap keeps
     * insertion order, and the keys must match industryKeys in onCreateDialog. Some analytics
     * keys, such as "measure", recur across industries, so the same need gets the same value
     * whatever the industry.
     */
    static final Map<String, String[][]> NEEDS_BY_INDUSTRY = new LinkedHashMap<>();

    static {
        NEEDS_BY_INDUSTRY.put("printing", new String[][]{
                {"Check if model is printable", "printability"},
                {"Measure dimensions before printing", "measure"},
                {"View multi-part assemblies", "assemblies"},
                {"Quick preview before slicing", "preview"},
                {"Fix or repair meshes", "repair"}
        });
        NEEDS_BY_INDUSTRY.put("engineering", new String[][]{
                {"Measure parts (dimensions, volume, area)", "measure"},
                {"Inspect mesh quality / errors", "inspect"},
                {"View multi-part assemblies", "assemblies"},
                {"Realistic visualization (materials, rendering)", "visualization"},
                {"Review designs from colleagues / suppliers", "review"}
        });
        NEEDS_BY_INDUSTRY.put("dental_medical", new String[][]{
                {"Measure implants or prosthetics", "measure"},
                {"Check model accuracy before fabrication", "accuracy"},
                {"Realistic visualization (materials, rendering)", "visualization"},
                {"Share models with lab or clinic", "share"},
                {"View patient scans (CT/CBCT exports)", "scans"}
        });
        NEEDS_BY_INDUSTRY.put("education", new String[][]{
                {"Teaching 3D design or CAD", "teaching"},
                {"Research visualization", "research_viz"},
                {"Student projects", "student"},
                {"Measure or analyze models", "measure"},
                {"Realistic visualization (materials, rendering)", "visualization"}
        });
        NEEDS_BY_INDUSTRY.put("jewellery_design", new String[][]{
                {"Check model before casting / production", "pre_production"},
                {"Measure dimensions", "measure"},
                {"Realistic visualization (metals, materials)", "visualization"},
                {"Client presentations", "client"},
                {"View multi-part designs", "assemblies"}
        });
        NEEDS_BY_INDUSTRY.put("architecture", new String[][]{
                {"Measure dimensions and scale", "measure"},
                {"View building components separately", "assemblies"},
                {"Realistic visualization (materials, rendering)", "visualization"},
                {"Client or team presentations", "client"},
                {"Check model for errors", "inspect"}
        });
        NEEDS_BY_INDUSTRY.put("other", new String[][]{
                {"Measure parts or models", "measure"},
                {"Check model quality / errors", "inspect"},
                {"View multi-part models", "assemblies"},
                {"Realistic visualization (materials, rendering)", "visualization"},
                {"Quick preview / casual viewing", "preview"}
        });
    }

    static IndustrySurveyDialog newInstance() {
        return new IndustrySurveyDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            m_activity = (OnEvent) context;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The view is inflated with a null parent because the dialog has no container until the
        // builder attaches it.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.survey_dialog, null);
        builder.setView(view);

        View screenIndustry = view.findViewById(R.id.screen_industry);
        ScrollView screenNeeds = view.findViewById(R.id.screen_needs);
        LinearLayout needsContainer = view.findViewById(R.id.needs_buttons_container);
        Button btnDone = view.findViewById(R.id.btn_done);
        TextView btnBack = view.findViewById(R.id.btn_back);

        btnDone.setBackgroundTintList(ColorStateList.valueOf(SELECTED_COLOR));
        btnDone.setTextColor(Color.WHITE);

        // industryBtnIds and industryKeys are parallel arrays: index k pairs a button with its
        // key, so both lists need the same order and the same length (seven each).
        int[] industryBtnIds = {
                R.id.btn_printing, R.id.btn_engineering, R.id.btn_dental_medical,
                R.id.btn_education, R.id.btn_jewellery_design, R.id.btn_architecture, R.id.btn_other
        };
        String[] industryKeys = {
                "printing", "engineering", "dental_medical",
                "education", "jewellery_design", "architecture", "other"
        };

        m_selectedNeeds = new HashSet<>();
        // Alias of the same set, so every listener clears and fills the object that onDismiss
        // later reads.
        Set<String> selectedNeedsFinal = m_selectedNeeds;

        for (int k = 0; k < industryBtnIds.length; k++) {
            final String industryKey = industryKeys[k];
            View button = view.findViewById(industryBtnIds[k]);
            // Choosing an industry clears earlier needs and rebuilds the buttons, so only this
            // industry's needs can be selected.
            button.setOnClickListener(v -> {
                m_selectedIndustry = industryKey;
                m_currentScreen = "needs";
                selectedNeedsFinal.clear();
                needsContainer.removeAllViews();
                populateNeeds(needsContainer, industryKey, selectedNeedsFinal);
                crossfade(screenIndustry, screenNeeds);
            });
        }

        // Back returns to the initial state, so a later dismissal reports the "industry" screen
        // with no industry or needs.
        btnBack.setOnClickListener(v -> {
            m_currentScreen = "industry";
            m_selectedIndustry = "";
            selectedNeedsFinal.clear();
            needsContainer.removeAllViews();
            crossfade(screenNeeds, screenIndustry);
        });

        btnDone.setOnClickListener(v -> {
            Bundle params = new Bundle();
            params.putString("industry", m_selectedIndustry);
            // HashSet order is not click order, so {"measure", "repair"} may be joined as
            // "repair,measure". An empty selection omits the "needs" parameter.
            String needsList = String.join(",", selectedNeedsFinal);
            if (!needsList.isEmpty()) params.putString("needs", needsList);
            m_activity.LogEvent("survey_completed", params);

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            firebaseAnalytics.setUserProperty("user_industry", m_selectedIndustry);

            // Must be set before dismiss(), which triggers onDismiss.
            m_completed = true;
            dismiss();
        });

        return builder.create();
    }

    /**
     * The incoming view starts at alpha 0 and fades in while the outgoing view fades out. Once
     * hidden, the outgoing view is set to GONE and its alpha reset to 1.
     */
    private void crossfade(View hide, View show) {
        show.setAlpha(0f);
        show.setVisibility(View.VISIBLE);
        show.animate().alpha(1f).setDuration(TRANSITION_DURATION_MS).start();
        hide.animate().alpha(0f).setDuration(TRANSITION_DURATION_MS)
                .withEndAction(() -> {
                    hide.setVisibility(View.GONE);
                    hide.setAlpha(1f);
                }).start();
    }

    private void populateNeeds(LinearLayout container, String industry, Set<String> selectedNeeds) {
        // An industry missing from the map yields no buttons rather than an error.
        String[][] needs = NEEDS_BY_INDUSTRY.get(industry);
        if (needs != null) {
            for (String[] need : needs) {
                addNeedButton(container, need[0], need[1], selectedNeeds);
            }
        }
    }

    private void addNeedButton(LinearLayout container, String text, String key, Set<String> selectedNeeds) {
        addNeedButtonAt(container, text, key, selectedNeeds, -1);
    }

    /**
     * An index of -1 appends the button. Selecting a button restyles it in place; deselecting
     * replaces it with a freshly inflated button at the same position, which brings back the
     * layout's default look without storing the old colours.
     */
    private void addNeedButtonAt(LinearLayout container, String text, String key, Set<String> selectedNeeds, int index) {
        Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.survey_needs_button, container, false);
        button.setText(text);
        button.setOnClickListener(v -> {
            if (selectedNeeds.contains(key)) {
                selectedNeeds.remove(key);
                // The position is read before removal, so a button at index 2 is reinserted at
                // index 2.
                int pos = container.indexOfChild(button);
                container.removeView(button);
                addNeedButtonAt(container, text, key, selectedNeeds, pos);
            } else {
                selectedNeeds.add(key);
                // A check mark and two spaces are prefixed to the label; the replacement button
                // inflated on deselect shows the plain label again.
                button.setText("\u2713  " + text);
                button.setBackgroundTintList(ColorStateList.valueOf(SELECTED_COLOR));
                button.setTextColor(Color.WHITE);
            }
        });
        if (index >= 0) container.addView(button, index);
        else container.addView(button);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!m_completed && m_activity != null) {
            Bundle params = new Bundle();
            params.putString("screen", m_currentScreen);
            if (!m_selectedIndustry.isEmpty()) {
                params.putString("industry", m_selectedIndustry);
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                firebaseAnalytics.setUserProperty("user_industry", m_selectedIndustry);
            }
            if (m_selectedNeeds != null && !m_selectedNeeds.isEmpty()) {
                params.putString("needs", String.join(",", m_selectedNeeds));
            }
            m_activity.LogEvent("survey_dismissed", params);
        }
    }
}
