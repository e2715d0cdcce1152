package com.telescope.app;

import android.view.View;

import com.rensavex.telescope.MainActivity;

import java.util.Locale;
import java.util.TimerTask;

// Counts the recording's seconds into txtDuration and blinks imgAnim.
public class RecordTimerTask extends TimerTask {
    public final MainActivity activity;

    public RecordTimerTask(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity a = RecordTimerTask.this.activity;
                if (!a.recording) {
                    return;
                }
                a.durationMillis += 1000L;
                long seconds = a.durationMillis / 1000L;
                a.durationText.setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L));
                a.animImage.setVisibility(a.animImage.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }
}
