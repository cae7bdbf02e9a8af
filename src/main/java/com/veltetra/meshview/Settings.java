/*
 * Shows a title-less colour dialog with red, green and blue seek bars for one label, whose type is
 * chosen by the drawing mode. A Label built from the drawing mode and ColorSettings supplies the
 * current label name and its RGB value, and the bars are loaded from it. Every progress change
 * recombines the three bars into one colour, stores it in the label and reports it, with the label
 * name, to the activity through OnEvent. The button steps to the next label and loads that label's
 * colour into the bars.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * RGB color picker.
 */
class Settings extends Dialog implements SeekBar.OnSeekBarChangeListener {

    private Activity m_activity;
    private Label m_label;
    private SeekBar m_redBar;
    private SeekBar m_greenBar;
    private SeekBar m_blueBar;
    private TextView m_redValue;
    private TextView m_greenValue;
    private TextView m_blueValue;

    /**
     * Throws ClassCastException if the context is not an Activity, and RuntimeException from
     * CreateLabel for an unsupported drawing mode.
     */
    Settings(Context context, ColorSettings colorSettings, int drawingMode) {

        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.color_picker);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);


        // Saving some references
        m_activity = (Activity)context;
        m_label = CreateLabel(drawingMode, colorSettings);

        // Grabbing color RGB values, and applying to colors
        int rgb = m_label.GetRgb();
        m_redBar = findViewById(R.id.red);
        // Each bar is set before its listener is attached, so loading the initial colour reports
        // nothing to the activity.
        m_redBar.setProgress(Color.red(rgb));
        m_redBar.setOnSeekBarChangeListener(this);
        // SRC_IN tints each bar's progress drawable in the colour of its own channel.
        m_redBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

        m_greenBar = findViewById(R.id.green);
        m_greenBar.setProgress(Color.green(rgb));
        m_greenBar.setOnSeekBarChangeListener(this);
        m_greenBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);

        m_blueBar = findViewById(R.id.blue);
        m_blueBar.setProgress(Color.blue(rgb));
        m_blueBar.setOnSeekBarChangeListener(this);
        m_blueBar.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);

        // Saving references of seekbar values
        m_redValue = findViewById(R.id.red_value);
        m_greenValue = findViewById(R.id.green_value);
        m_blueValue = findViewById(R.id.blue_value);

        UpdateSeekBarsValues();

        // Label button
        final Button labelButton = findViewById(R.id.button);
        labelButton.setText(m_label.Current());

        labelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switching to the next label and loading its color
                String newLabel = m_label.Next();
                labelButton.setText(newLabel);
                int rgb = m_label.GetRgb();
                // Each of these setProgress calls fires onProgressChanged, which does not check
                // fromUser. The new label's colour is stored and reported through that path, one
                // channel at a time.
                m_redBar.setProgress(Color.red(rgb));
                m_greenBar.setProgress(Color.green(rgb));
                m_blueBar.setProgress(Color.blue(rgb));
            }
        });

    }

    /**
     * Maps the drawing mode to a label type: 0 is shaded, 1 and 5 are combined, 2 is wireframe and
     * 4 is point. Any other value, such as 3, throws.
     */
    private Label CreateLabel(int viewMode, ColorSettings colorSettings) {
        if (viewMode == 0) {
            return new LabelShaded(colorSettings);
        } else if (viewMode == 1 || viewMode == 5) {
            return new LabelCombined(colorSettings);
        } else if (viewMode == 2) {
            return new LabelWireframe(colorSettings);
        } else if (viewMode == 4) {
            return new LabelPoint(colorSettings);
        } else {
            throw new RuntimeException("Unexpected view mode index given: " + Integer.toString(viewMode));
        }
    }


    /**
     * Runs for user drags and for programmatic setProgress calls alike. It builds an opaque colour
     * from all three bars (for example 255, 128, 0), refreshes the numeric labels, stores the
     * colour in the current label and reports it with the label name.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Updating element
        int rgb = Color.rgb(
                m_redBar.getProgress(), m_greenBar.getProgress(), m_blueBar.getProgress()
        );
        UpdateSeekBarsValues();
        m_label.UpdateColor(rgb);
        ((OnEvent)m_activity).OnRgbUpdated(rgb, m_label.Current());
    }


    /**
     * Shows each channel's progress as a plain decimal number beside its bar.
     */
    private void UpdateSeekBarsValues() {
        m_redValue.setText(Integer.toString(m_redBar.getProgress()));
        m_greenValue.setText(Integer.toString(m_greenBar.getProgress()));
        m_blueValue.setText(Integer.toString(m_blueBar.getProgress()));
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Nothing
    }
}
