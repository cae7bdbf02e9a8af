package com.veltetra.meshview;

import android.os.Handler;

// Triggers a selection once a press has been held long enough within a small area.
public class SelectionAssist {

    private StlView m_modelView;

    private final float m_xDpi, m_yDpi;
    private float m_xPick, m_yPick;
    private boolean m_active;

    /**
     * Hold time in milliseconds before a press becomes a selection.
     */
    private final int m_minPickTime = 400;


    // We will only perform an action if enough time has passed since "picking".
    private final Runnable m_handlerRun = new Runnable() {
        @Override
        public void run() {
            TriggerSelectionAction();
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this class must
     * be built on a thread that has one, such as the UI thread.
     */
    private final Handler m_handlerDelayedRun = new Handler();



    public SelectionAssist(StlView modelView, float xDpi, float yDpi) {

        // Saving some references
        m_modelView = modelView;

        // Saving pixel density for unit conversion
        m_xDpi = xDpi;
        m_yDpi = yDpi;

        m_active = false;
    }


    /**
     * The selection fires after m_minPickTime unless Reset or ValidateSelectionArea cancels it
     * first.
     */
    public void Pick(float xPick, float yPick) {

        // We will save the screen coordinates
        m_xPick = xPick;
        m_yPick = yPick;

        // Starting picking event
        m_active = true;
        m_handlerDelayedRun.postDelayed(m_handlerRun, m_minPickTime);

    }

    public void Reset() {
        // Canceling input
        m_active = false;
        m_handlerDelayedRun.removeCallbacks(m_handlerRun);
    }


    // The selection area is fixed, if the user moved it's finger in any direction beyond it, we cancel
    // the selection event
    public void ValidateSelectionArea(float x, float y) {

        // Pixel distance divided by dpi gives inches, and the limit is 0.05 inch per axis.
        // Example: at 400 dpi, a move of more than 20 px cancels.
        float dx = Math.abs(x - m_xPick) / m_xDpi;
        float dy = Math.abs(y - m_yPick) / m_yDpi;

        if (dx > 0.05 || dy > 0.05) {
            Reset();
        }
    }


    private void TriggerSelectionAction() {

        // A Reset that happened after the post has already cleared this flag.
        if (!m_active) {
            return;
        }

        // Resetting first makes a held press trigger only once.
        Reset();

        // Running OnSelection through render thread
        m_modelView.queueEvent(new Runnable() {
            @Override
            public void run() {
                m_modelView.OnSelection(m_xPick, m_yPick);
            }
        });

    }
}
