/*
 * Shows a title-less dialog with six seek bars, one positive and one negative cut for each of the
 * X, Y and Z axes. The bars start from the shared SectionSettings values. Every user drag clamps
 * the opposite bar of the same axis, refreshes the six percent labels, writes all six values back
 * to the settings and reports them to the activity through OnEvent. The reset button zeroes the
 * settings and bars and sends an all-zero update. The context given must be an Activity that
 * implements OnEvent.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Section view, which allows to slice a model.
 */
class SectionView extends Dialog implements SeekBar.OnSeekBarChangeListener {

    /**
     * Same object as the constructor's context, cast to OnEvent each time an update is reported,
     * so a context that is not an OnEvent fails with ClassCastException only at the first update.
     */
    private Activity m_activity;
    /**
     * Shared settings object: overwritten with all six bar values after each user drag, and
     * cleared by the reset button.
     */
    private SectionSettings m_settings;
    private SeekBar m_xPlaneBar;
    private SeekBar m_xPlaneNegativeBar;
    private SeekBar m_yPlaneBar;
    private SeekBar m_yPlaneNegativeBar;
    private SeekBar m_zPlaneBar;
    private SeekBar m_zPlaneNegativeBar;
    private TextView m_xPositiveLabel;
    private TextView m_xNegativeLabel;
    private TextView m_yPositiveLabel;
    private TextView m_yNegativeLabel;
    private TextView m_zPositiveLabel;
    private TextView m_zNegativeLabel;


    /**
     * Throws ClassCastException at once if the context is not an Activity.
     */
    SectionView(Context context, SectionSettings settings) {

        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.section_view);
        // A transparent window background and a cleared dim flag leave the model behind the dialog
        // visible and undimmed. The layout spans the full width, with its height fitted to the
        // content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Saving some references
        this.m_activity = (Activity) context;
        this.m_settings = settings;

        // Initializing UI elements
        m_xPositiveLabel = findViewById(R.id.x_positive_label);
        m_xNegativeLabel = findViewById(R.id.x_negative_label);
        m_yPositiveLabel = findViewById(R.id.y_positive_label);
        m_yNegativeLabel = findViewById(R.id.y_negative_label);
        m_zPositiveLabel = findViewById(R.id.z_positive_label);
        m_zNegativeLabel = findViewById(R.id.z_negative_label);

        m_xPlaneBar = findViewById(R.id.x_plane_seekbar);
        m_xPlaneNegativeBar = findViewById(R.id.x_plane_negative_seekbar);
        m_yPlaneBar = findViewById(R.id.y_plane_seekbar);
        m_yPlaneNegativeBar = findViewById(R.id.y_plane_negative_seekbar);
        m_zPlaneBar = findViewById(R.id.z_plane_seekbar);
        m_zPlaneNegativeBar = findViewById(R.id.z_plane_negative_seekbar);

        // We are going to catch progress bar changes
        m_xPlaneBar.setProgress(m_settings.getXPlane());
        // Each bar gets its stored value before its listener is attached, and onProgressChanged
        // ignores non-user changes anyway, so loading the settings neither writes them back nor
        // notifies the activity.
        m_xPlaneBar.setOnSeekBarChangeListener(this);
        m_xPlaneNegativeBar.setProgress(m_settings.getXPlaneNegative());
        m_xPlaneNegativeBar.setOnSeekBarChangeListener(this);
        m_yPlaneBar.setProgress(m_settings.getYPlane());
        m_yPlaneBar.setOnSeekBarChangeListener(this);
        m_yPlaneNegativeBar.setProgress(m_settings.getYPlaneNegative());
        m_yPlaneNegativeBar.setOnSeekBarChangeListener(this);
        m_zPlaneBar.setProgress(m_settings.getZPlane());
        m_zPlaneBar.setOnSeekBarChangeListener(this);
        m_zPlaneNegativeBar.setProgress(m_settings.getZPlaneNegative());
        m_zPlaneNegativeBar.setOnSeekBarChangeListener(this);

        // The labels are filled explicitly because the setProgress calls above never reach the
        // listener's label refresh.
        UpdateSeekBarValues();

        Button resetButton = findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The setProgress calls below arrive with fromUser false, so onProgressChanged
                // returns early for them. That is why the labels and the all-zero notification are
                // issued directly here.
                m_settings.reset();
                m_xPlaneBar.setProgress(0);
                m_xPlaneNegativeBar.setProgress(0);
                m_yPlaneBar.setProgress(0);
                m_yPlaneNegativeBar.setProgress(0);
                m_zPlaneBar.setProgress(0);
                m_zPlaneNegativeBar.setProgress(0);
                UpdateSeekBarValues();
                ((OnEvent)m_activity).OnSectionPlaneUpdated(0, 0, 0, 0, 0, 0);
            }
        });
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Programmatic setProgress calls, including the clamping below and the reset button, stop
        // here. A clamp on one bar therefore never re-runs the clamping, saving or notification
        // for the other.
        if (!fromUser) {
            return;
        }

        // The positive and negative cuts of one axis together never exceed 100%
        if (seekBar == m_xPlaneBar) {
            // Example: X- is at 40 and the user drags X+ to 70. Since 40 > 100 - 70 = 30, X- is
            // lowered to 30 and the pair sums to 100. With X- at 20, nothing changes.
            if(m_xPlaneNegativeBar.getProgress() > (100 - progress)) {
                m_xPlaneNegativeBar.setProgress(100 - progress);
            }
        } else if (seekBar == m_xPlaneNegativeBar) {
            if(m_xPlaneBar.getProgress() > (100 - progress)) {
                m_xPlaneBar.setProgress(100 - progress);
            }
        } else if (seekBar == m_yPlaneBar) {
            if(m_yPlaneNegativeBar.getProgress() > (100 - progress)) {
                m_yPlaneNegativeBar.setProgress(100 - progress);
            }
        } else if (seekBar == m_yPlaneNegativeBar) {
            if (m_yPlaneBar.getProgress() > (100 - progress)) {
                m_yPlaneBar.setProgress(100 - progress);
            }
        } else if (seekBar == m_zPlaneBar) {
            if(m_zPlaneNegativeBar.getProgress() > (100 - progress)) {
                m_zPlaneNegativeBar.setProgress(100 - progress);
            }
        } else if (seekBar == m_zPlaneNegativeBar) {
            if(m_zPlaneBar.getProgress() > (100 - progress)) {
                m_zPlaneBar.setProgress(100 - progress);
            }

        }

        // Labels, settings and the callback all read the bars after clamping, so they include the
        // adjusted opposite bar. All six values are rewritten even though at most two changed.
        UpdateSeekBarValues();
        m_settings.setXPlane(m_xPlaneBar.getProgress());
        m_settings.setXPlaneNegative(m_xPlaneNegativeBar.getProgress());
        m_settings.setYPlane(m_yPlaneBar.getProgress());
        m_settings.setYPlaneNegative(m_yPlaneNegativeBar.getProgress());
        m_settings.setZPlane(m_zPlaneBar.getProgress());
        m_settings.setZPlaneNegative(m_zPlaneNegativeBar.getProgress());

        // Notifying callback
        ((OnEvent)m_activity).OnSectionPlaneUpdated(
                m_xPlaneBar.getProgress(),
                m_xPlaneNegativeBar.getProgress(),
                m_yPlaneBar.getProgress(),
                m_yPlaneNegativeBar.getProgress(),
                m_zPlaneBar.getProgress(),
                m_zPlaneNegativeBar.getProgress()
        );
    }


    /**
     * Each label shows its axis, its sign and the bar's progress as a percent; for example,
     * progress 35 on the X+ bar reads X+ 35%.
     */
    private void UpdateSeekBarValues() {
        m_xPositiveLabel.setText("X+ " + Integer.toString(m_xPlaneBar.getProgress()) + "%");
        m_xNegativeLabel.setText("X- " + Integer.toString(m_xPlaneNegativeBar.getProgress()) + "%");
        m_yPositiveLabel.setText("Y+ " + Integer.toString(m_yPlaneBar.getProgress()) + "%");
        m_yNegativeLabel.setText("Y- " + Integer.toString(m_yPlaneNegativeBar.getProgress()) + "%");
        m_zPositiveLabel.setText("Z+ " + Integer.toString(m_zPlaneBar.getProgress()) + "%");
        m_zNegativeLabel.setText("Z- " + Integer.toString(m_zPlaneNegativeBar.getProgress()) + "%");
    }


    /**
     * Only progress changes matter here; the start and end of a drag need no handling.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Nothing
    }

}
