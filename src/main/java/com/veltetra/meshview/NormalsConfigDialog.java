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

/**
 * Slider dialog for the normals length, color and thickness. Every move saves the values and
 * pushes them to the renderer live, with no confirm or cancel step.
 */
class NormalsConfigDialog extends Dialog
        implements SeekBar.OnSeekBarChangeListener {

    private final SeekBar m_lengthBar;
    private final SeekBar m_colorBar;
    private final SeekBar m_thicknessBar;
    private final Activity m_activity;
    private final NormalsSettings m_normalsSettings;

    // Labels that show the current values
    private final TextView m_lengthLabel;
    private final TextView m_colorLabel;
    private final TextView m_thicknessLabel;

    NormalsConfigDialog(Context context, NormalsSettings normalsSettings) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.normals_config_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                              WindowManager.LayoutParams.WRAP_CONTENT);

        // The context must be an Activity that also implements OnEvent.
        m_activity = (Activity) context;
        m_normalsSettings = normalsSettings;

        // Progress is set before each listener is attached, so building the dialog pushes nothing.
        m_lengthBar = findViewById(R.id.normals_length);
        m_lengthBar.setProgress(normalsSettings.getLength());
        m_lengthBar.setOnSeekBarChangeListener(this);

        m_colorBar = findViewById(R.id.normals_color);
        m_colorBar.setProgress(normalsSettings.getColor());
        m_colorBar.setOnSeekBarChangeListener(this);

        m_thicknessBar = findViewById(R.id.normals_thickness);
        m_thicknessBar.setProgress(normalsSettings.getThickness());
        m_thicknessBar.setOnSeekBarChangeListener(this);

        m_lengthLabel = findViewById(R.id.length_label);
        m_colorLabel = findViewById(R.id.color_label);
        m_thicknessLabel = findViewById(R.id.thickness_label);
        updateLabels();

        // Reset moves the bars to the defaults; each bar that changes saves and pushes through
        // onProgressChanged.
        Button resetButton = findViewById(R.id.reset_button);
        resetButton.setOnClickListener(v -> {
            m_lengthBar.setProgress(NormalsSettings.DEFAULT_LENGTH);
            m_colorBar.setProgress(NormalsSettings.DEFAULT_COLOR);
            m_thicknessBar.setProgress(NormalsSettings.DEFAULT_THICKNESS);
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int length = m_lengthBar.getProgress();
        int color = m_colorBar.getProgress();
        int thickness = m_thicknessBar.getProgress();

        m_normalsSettings.setAll(length, color, thickness);
        updateLabels();

        // Live preview on every slider move
        ((OnEvent) m_activity).OnNormalsConfigUpdated(length, color, thickness);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    private void updateLabels() {
        m_lengthLabel.setText("Length " + m_lengthBar.getProgress());
        m_colorLabel.setText("Color " + m_colorBar.getProgress());
        m_thicknessLabel.setText("Thickness " + m_thicknessBar.getProgress());
    }
}
