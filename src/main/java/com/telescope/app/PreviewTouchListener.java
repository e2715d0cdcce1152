/*
 * Only ACTION_DOWN does anything, though every event is consumed. The mark is centred on the
 * touch, the touch is mapped to a focus area set as the only one where the camera supports any,
 * the parameters are applied and one autofocus requested, and the mark's hiding is rescheduled 1.5
 * s ahead.
 */
package com.telescope.app;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import com.rensavex.telescope.MainActivity;

import java.util.Collections;

// A tap on the preview shows the focus mark there and focuses the camera on that spot.
public class PreviewTouchListener implements View.OnTouchListener {
    public final MainActivity activity;

    public PreviewTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return true;
        }
        this.activity.focusImage.setX(event.getX() - this.activity.focusImage.getWidth() / 2F);
        this.activity.focusImage.setY(event.getY() - this.activity.focusImage.getHeight() / 2F);
        this.activity.focusImage.setVisibility(View.VISIBLE);
        Camera camera = this.activity.cameraController.camera;
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                if (params.getMaxNumFocusAreas() > 0) {
                    // Focus areas run from -1000 to 1000 across the preview.
                    int x = (int) (event.getX() / view.getWidth() * 2000F) - 1000;
                    // A 320 × 470 preview tapped at (160, 235) gives x = 0, y = 0 and the area
                    // (-100, -100, 100, 100).
                    int y = (int) (event.getY() / view.getHeight() * 2000F) - 1000;
                    // The 200-unit square is cut at the edges rather than moved: x = -1000 gives
                    // left -1000 and right -900.
                    Rect area = new Rect(Math.max(x - 100, -1000), Math.max(y - 100, -1000), Math.min(x + 100, 1000), Math.min(y + 100, 1000));
                    params.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
                }
                camera.setParameters(params);
                camera.autoFocus(null);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Removing before posting restarts the delay, so a second tap keeps the mark up for a full
        // 1.5 s.
        this.activity.handler.removeCallbacks(this.activity.hideFocusRunnable);
        this.activity.handler.postDelayed(this.activity.hideFocusRunnable, 1500L);
        return true;
    }
}
