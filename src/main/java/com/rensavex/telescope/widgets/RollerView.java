/*
 * Draws vertical lines SPACING pixels apart, the first at offset; setStep shifts offset by a drag
 * step so the lines appear to scroll, but it does not redraw, so the caller has to invalidate.
 */
package com.rensavex.telescope.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// The zoom roller: ridges across its width that move with each step of a drag.
public class RollerView extends View {
    public static final float SPACING = 24F;
    public float offset;
    public final Paint paint = new Paint();

    public RollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint.setColor(Color.LTGRAY);
        this.paint.setStrokeWidth(4F);
        this.setBackgroundColor(Color.DKGRAY);
    }

    public void setStep(float step) {
        // Java's % keeps the sign of the left side, so the second add-and-mod brings negatives
        // into 0..24: offset 6 with step -10 gives -4, then 20; a step of 150 from 0 gives 6.
        this.offset = ((this.offset + step) % SPACING + SPACING) % SPACING;
    }

    protected void onDraw(Canvas canvas) {
        for (float x = this.offset; x < this.getWidth(); x += SPACING) {
            canvas.drawLine(x, 0F, x, this.getHeight(), this.paint);
        }
    }
}
