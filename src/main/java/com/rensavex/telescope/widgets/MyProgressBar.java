/*
 * Draws a filled rectangle from the left edge whose width follows progress. progressRunnable
 * recomputes progress from the time since startTime, redraws, and reposts itself every 30 ms until
 * it reaches 100; stop() removes a pending repost, and startTime must be set before the runnable
 * is posted.
 */
package com.rensavex.telescope.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// A bar that fills from 0 to 100 over DURATION milliseconds from startTime.
public class MyProgressBar extends View {
    public static final long DURATION = 1500L;
    public int progress;
    public long startTime;
    public final Paint paint = new Paint();
    public final Runnable progressRunnable = new Runnable() {
        public void run() {
            // Progress comes from the clock, not from a count of runs, so late runs catch up: 750
            // ms after startTime gives 750 * 100 / 1500 = 50, and anything past 1500 ms is capped
            // at 100.
            MyProgressBar.this.progress = (int) Math.min(100L, (System.currentTimeMillis() - MyProgressBar.this.startTime) * 100L / DURATION);
            MyProgressBar.this.invalidate();
            if (MyProgressBar.this.progress < 100) {
                MyProgressBar.this.postDelayed(this, 30L);
            }
        }
    };

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint.setColor(Color.rgb(51, 255, 102));
    }

    public void stop() {
        this.removeCallbacks(this.progressRunnable);
    }

    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0F, 0F, this.getWidth() * this.progress / 100F, this.getHeight(), this.paint);
    }
}
