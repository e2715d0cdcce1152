/*
 * Each run moves to the UI thread and, while recording, adds a fixed 1000 ms to durationMillis, so
 * the count is right only if the timer fires once a second. After recording ends, runs change
 * nothing until the flag is set again.
 */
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
                if (!activity.recording) {
                    return;
                }
                activity.durationMillis += 1000L;
                long seconds = activity.durationMillis / 1000L;
                // 3725 s shows as 01:02:05; Locale.US keeps the digits ASCII.
                activity.durationText.setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L));
                activity.animImage.setVisibility(activity.animImage.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }
}
