/*
 * Lets the stock SeekBar lay out and draw as if horizontal: sizes and measure specs are swapped
 * going in, the measured result is swapped back, and the canvas is turned before the base draws.
 * Touches are turned into progress here from y alone.
 */
package com.rensavex.telescope.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

// A SeekBar turned upright: the bottom is 0 and the top is the maximum.
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        this.setMeasuredDimension(this.getMeasuredHeight(), this.getMeasuredWidth());
    }

    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90F);
        // After turning by -90°, the drawing would land above the view; shifting by the height
        // moves it back inside, with the track starting at the bottom.
        canvas.translate(-this.getHeight(), 0F);
        super.onDraw(canvas);
    }

    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!this.isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // y is 0 at the top: with max 100 and height 400, y = 100 gives 100 - 25 = 75, y =
                // 0 gives 100 and y = 400 gives 0; touches past either end give values the base
                // setProgress clamps.
                this.setProgress(this.getMax() - (int) (this.getMax() * event.getY() / this.getHeight()));
                return true;
        }
        return false;
    }
}
