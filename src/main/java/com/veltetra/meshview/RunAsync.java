/*
 * Runs a Command on a new background thread per call. A RuntimeException from the command is
 * caught, and its message is passed to the activity's OnEvent.OnException on the UI thread. The
 * activity must implement OnEvent, or that cast fails.
 */
package com.veltetra.meshview;

import android.app.Activity;

class RunAsync {

    private final Activity m_activity;

    RunAsync(Activity activity) {
        m_activity = activity;
    }

    void Run(Command command) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    command.Run();
                } catch (RuntimeException e) {
                    // Only the message is forwarded, which may be null; Errors are not caught.
                    RunAsync.this.OnException(e.getMessage());
                }
            }
        });
        worker.start();
    }

    private void OnException(final String exceptionMessage) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((OnEvent) m_activity).OnException(exceptionMessage);
            }
        });
    }
}
