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
                MainActivity a = PollTimerTask.this.activity;
                if (a.processing && a.progressBar.progress >= 100) {
                    a.processing = false;
                    a.processingLayout.setVisibility(View.INVISIBLE);
                    a.progressBar.stop();
                    if (a.cameraController.camera != null) {
                        try {
                            a.cameraController.camera.autoFocus(null);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
