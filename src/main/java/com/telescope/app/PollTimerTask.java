/*
 * Each timer run posts to the UI thread, since views may only be changed there. A run does nothing
 * until processing is set and the bar has reached 100; then it clears the flag, hides the overlay,
 * stops the bar's reposting and asks the camera for one autofocus with no callback.
 */
package com.telescope.app;

import android.view.View;

import com.rensavex.telescope.MainActivity;

import java.util.TimerTask;

// Ends the processing overlay once its progress bar is full, and lets the camera focus.
public class PollTimerTask extends TimerTask {
    public final MainActivity activity;

    public PollTimerTask(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (activity.processing && activity.progressBar.progress >= 100) {
                    activity.processing = false;
                    activity.processingLayout.setVisibility(View.INVISIBLE);
                    activity.progressBar.stop();
                    // The camera is null while released, so the focus step is skipped then; a
                    // failing autoFocus only prints its error.
                    if (activity.cameraController.camera != null) {
                        try {
                            activity.cameraController.camera.autoFocus(null);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
