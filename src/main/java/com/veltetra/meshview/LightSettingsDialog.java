/*
 * Shows a borderless, full-width dialog with three sliders for ambient, diffuse and specular
 * light, starting from the values stored in LightSettings. Any slider change re-reads all three
 * sliders, saves them, refreshes the percentage labels and pushes the values as fractions to the
 * owning activity for a live preview, so there is no separate apply step. The reset button only
 * moves the sliders, and the save and preview follow through the same change callback. The context
 * passed in must be an Activity that implements OnEvent, because of the casts below.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

class LightSettingsDialog extends Dialog
        implements SeekBar.OnSeekBarChangeListener {

    private final SeekBar m_ambientBar;
    private final SeekBar m_diffuseBar;
    private final SeekBar m_specularBar;
    private final Activity m_activity;
    private final LightSettings m_lightSettings;

    // Labels that show current percentage values
    private final TextView m_ambientLabel;
    private final TextView m_diffuseLabel;
    private final TextView m_specularLabel;

    LightSettingsDialog(Context context, LightSettings lightSettings) {
        super(context);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.light_settings_dialog);
        // A transparent background with no dimming keeps the view behind the dialog visible while
        // the sliders move.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                              WindowManager.LayoutParams.WRAP_CONTENT);

        m_activity = (Activity) context;
        m_lightSettings = lightSettings;

        // Ambient SeekBar
        m_ambientBar = findViewById(R.id.ambient);
        // Each bar's progress is set before its listener is attached, so construction fires no
        // change callback. This matters because the labels are still unassigned at this point, and
        // updateLabels would fail on them.
        m_ambientBar.setProgress(lightSettings.GetAmbient());
        m_ambientBar.setOnSeekBarChangeListener(this);

        // Diffuse SeekBar
        m_diffuseBar = findViewById(R.id.diffuse);
        m_diffuseBar.setProgress(lightSettings.GetDiffuse());
        m_diffuseBar.setOnSeekBarChangeListener(this);

        // Specular SeekBar
        m_specularBar = findViewById(R.id.specular);
        m_specularBar.setProgress(lightSettings.GetSpecular());
        m_specularBar.setOnSeekBarChangeListener(this);

        // Initialize labels
        m_ambientLabel = findViewById(R.id.ambient_label);
        m_diffuseLabel = findViewById(R.id.diffuse_label);
        m_specularLabel = findViewById(R.id.specular_label);
        // Fills the labels once with the starting values, since no change callback has run yet.
        updateLabels();

        // Reset button sets all sliders back to defaults
        Button resetButton = findViewById(R.id.reset_button);
        resetButton.setOnClickListener(v -> {
            // setProgress fires onProgressChanged only for a bar whose value actually changes. So
            // up to three saves and previews run, and a bar already at its default triggers none.
            m_ambientBar.setProgress(LightSettings.DEFAULT_AMBIENT);
            m_diffuseBar.setProgress(LightSettings.DEFAULT_DIFFUSE);
            m_specularBar.setProgress(LightSettings.DEFAULT_SPECULAR);
            // Progress change triggers onProgressChanged which cascades to preview
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Read current slider values
        int ambient  = m_ambientBar.getProgress();
        int diffuse  = m_diffuseBar.getProgress();
        int specular = m_specularBar.getProgress();

        // Runs on every progress tick. SetAll uses apply, so the repeated writes are queued rather
        // than written synchronously on the UI thread.
        m_lightSettings.SetAll(ambient, diffuse, specular);
        updateLabels();

        // Live preview: push changes to the activity on every slider move
        ((OnEvent) m_activity).OnLightSettingsUpdated(
            ambient / 100.0f,
            diffuse / 100.0f,
            specular / 100.0f
        );
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    private void updateLabels() {
        m_ambientLabel.setText("Ambient " + m_ambientBar.getProgress() + "%");
        m_diffuseLabel.setText("Diffuse " + m_diffuseBar.getProgress() + "%");
        m_specularLabel.setText("Specular " + m_specularBar.getProgress() + "%");
    }
}
