/*
 * Robolectric tests of the main screen's preview, filter chain, zoom roller, exposure bar,
 * effects, compass, motion-triggered focus overlay, flash, camera switch and tap-to-focus. Before
 * each test setUp starts a fresh activity with Phone.PERMISSIONS; tests that need other conditions
 * destroy it and start another.
 */
package com.rensavex.telescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.rensavex.telescope.widgets.RollerView;
import com.telescope.app.core.TintFilter;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTransformFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void setUp() {
        Phone.setUp(Phone.PERMISSIONS);
        controller = Phone.start();
        a = controller.get();
    }

    /**
     * Down time and event time are the same moment and no modifier keys are set;
     * dispatchTouchEvent sends the event through the view's touch listener and onTouchEvent as a
     * real touch would.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Throws ClassCastException if the preview's filter is not a group.
     */
    private List<GPUImageFilter> chain() {
        return ((GPUImageFilterGroup) a.previewView.getFilter()).getFilters();
    }

    /**
     * Resource id behind one effect light image, to tell its on and off icons apart.
     */
    private int lightResource(int index) {
        return shadowOf(a.lightImages[index].getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startOpensTheCameraBehindTheControlsWithTheFilterChain() {
        assertNotNull(a.cameraController.camera);
        assertTrue(shadowOf(a.cameraController.camera).isPreviewing());
        // Index 0 is drawn first, so the preview lies under every other child.
        assertSame(a.previewView, a.rootLayout.getChildAt(0));
        List<GPUImageFilter> chain = chain();
        assertEquals(3, chain.size());
        assertTrue(chain.get(0) instanceof GPUImageTransformFilter);
        assertTrue(chain.get(1) instanceof GPUImageExposureFilter);
        // The recorder comes last, so recorded frames carry the zoom and exposure filters.
        assertSame(a.videoRecorder, chain.get(2));
        // The leading space pads 1.000 to the width of 37.500 seen later.
        assertEquals(" 1.000 X ZOOM", a.zoomText.getText().toString());
        assertEquals(R.drawable.standard_light_on, lightResource(0));
    }

    @Test
    public void settingsComeBackAfterPauseAndRestart() {
        a.onClick(a.effectButton);
        a.onClick(a.compassToggle);
        a.onClick(a.focusToggle);
        a.setZoom(2.5F);
        a.setExposure(1.5F);
        a.onClick(a.switchCameraButton);
        // Gives the switch time to finish so the second camera is open before the restart.
        Phone.idle(1000L);
        assertEquals(1, a.cameraController.cameraId);
        controller.pause().stop().destroy();
        MainActivity b = Phone.start().get();
        assertEquals(2.5F, b.zoomLevel, 0.001F);
        // The bar holds whole steps over -2 to 5, and 1.5 sits at (1.5 + 2) / 7 * 100 = 50, so
        // exposure coming back through progress explains the looser tolerance.
        assertEquals(1.5F, b.exposure, 0.05F);
        assertEquals(50, b.exposureSeekBar.getProgress());
        assertEquals(1, b.effectIndex);
        assertFalse(b.compassEnabled);
        assertFalse(b.autoFocusEnabled);
        assertEquals(1, b.cameraController.cameraId);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("auto", b.cameraController.whiteBalances.get(1));
    }

    @Test
    public void rollerDragZoomsWithTheHardwareStepsThenDigitallyWithinTheLimits() {
        RollerView roll = a.findViewById(R.id.roll);
        // In these numbers each pixel of drag adds 0.01x: 150 px gives 1 + 1.5 = 2.5, and 3500 px
        // more reach 37.5.
        touch(roll, MotionEvent.ACTION_DOWN, 0F, 10F);
        touch(roll, MotionEvent.ACTION_MOVE, 150F, 10F);
        assertEquals(" 2.500 X ZOOM", a.zoomText.getText().toString());
        // 2.5x lies between the ratios 200 and 300: hardware step 1, nothing digital.
        assertEquals(1, a.cameraController.camera.getParameters().getZoom());
        assertEquals(1F, a.zoomFilter.getTransform3D()[0], 0.001F);
        // The drag has moved the ridges 150 px net, and 150 mod 24 is 6.
        assertEquals(6F, roll.offset, 0.001F);
        touch(roll, MotionEvent.ACTION_MOVE, 3650F, 10F);
        // 37.5x: the last step gives 4x, the transform filter the other 9.375x.
        assertEquals("37.500 X ZOOM", a.zoomText.getText().toString());
        assertEquals(3, a.cameraController.camera.getParameters().getZoom());
        assertEquals(9.375F, a.zoomFilter.getTransform3D()[0], 0.001F);
        float offset = roll.offset;
        // Another 1350 px would give 51x; zoom stops at 45 and the roller does not move.
        touch(roll, MotionEvent.ACTION_MOVE, 5000F, 10F);
        assertEquals(45F, a.zoomLevel, 0F);
        assertEquals("roller stops at the limit", offset, roll.offset, 0F);
        touch(roll, MotionEvent.ACTION_MOVE, -5000F, 10F);
        assertEquals(" 1.000 X ZOOM", a.zoomText.getText().toString());
        assertEquals(0, a.cameraController.camera.getParameters().getZoom());
    }

    @Test
    public void exposureBarMapsItsRangeAndClamps() {
        // Height of the laid-out bar, so the second touch lands on its bottom edge.
        int height = a.exposureSeekBar.getHeight();
        // VerticalSeekBar maps y = 0 to the maximum, which is exposure 5; the bottom maps to 0,
        // exposure -2.
        touch(a.exposureSeekBar, MotionEvent.ACTION_DOWN, 5F, 0F);
        assertEquals(100, a.exposureSeekBar.getProgress());
        assertEquals(5F, a.exposure, 0.001F);
        touch(a.exposureSeekBar, MotionEvent.ACTION_MOVE, 5F, height);
        assertEquals(-2F, a.exposure, 0.001F);
        a.setExposure(9F);
        assertEquals(5F, a.exposure, 0F);
    }

    @Test
    public void effectButtonCyclesTheTintsExceptWhileRecording() {
        // One click selects effect 1, lights its indicator and puts a TintFilter in front of the
        // recorder, so recordings are tinted too.
        a.onClick(a.effectButton);
        assertEquals(1, a.effectIndex);
        assertEquals(R.drawable.red_light_on, lightResource(1));
        assertEquals(R.drawable.standard_light_off, lightResource(0));
        assertTrue(chain().get(2) instanceof TintFilter);
        assertSame(a.videoRecorder, chain().get(3));
        a.onClick(a.effectButton);
        a.onClick(a.effectButton);
        a.onClick(a.effectButton);
        // Clicks two to four bring the index back to 0, so four effects cycle, and the tint filter
        // is gone again.
        assertEquals(0, a.effectIndex);
        assertEquals(3, chain().size());
        // Only the flag is set, with no real recording; the click must leave the effect and the
        // recorder object unchanged.
        a.recording = true;
        GPUImageMovieWriter recorder = a.videoRecorder;
        a.onClick(a.effectButton);
        assertEquals(0, a.effectIndex);
        assertSame(recorder, a.videoRecorder);
    }

    @Test
    public void compassToggleShowsAndHidesTheCompass() {
        a.compassToggle.performClick();
        assertEquals(View.GONE, a.compassLayout.getVisibility());
        a.compassToggle.performClick();
        assertEquals(View.VISIBLE, a.compassLayout.getVisibility());
    }

    @Test
    public void movementWithAutoFocusShowsTheOverlayUntilThePollEndsIt() throws Exception {
        ShadowSensorManager sensors = shadowOf(a.sensorManager);
        // A still reading, then one moved by 2 on x: with auto focus on, this change brings up the
        // overlay.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(a.accelerometer).setValues(new float[]{0F, 0F, 9.8F}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(a.accelerometer).setValues(new float[]{2F, 0F, 9.8F}).build());
        assertEquals(View.VISIBLE, a.processingLayout.getVisibility());
        // Once processing ends, the full bar, the hidden overlay and the focus request are what
        // PollTimerTask leaves behind.
        assertTrue(Phone.await(() -> !a.processing));
        assertEquals(100, a.progressBar.progress);
        assertEquals(View.INVISIBLE, a.processingLayout.getVisibility());
        assertTrue(shadowOf(a.cameraController.camera).hasRequestedAutoFocus());
        a.focusToggle.performClick();
        // With auto focus off, even a change of 5 starts no processing.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(a.accelerometer).setValues(new float[]{5F, 0F, 9.8F}).build());
        assertFalse(a.processing);
    }

    @Test
    public void flashTurnsTheTorchOnAndOff() {
        a.flashImageView.performClick();
        assertEquals("torch", a.cameraController.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_on, shadowOf(a.flashImageView.getDrawable()).getCreatedFromResId());
        a.flashImageView.performClick();
        assertEquals("off", a.cameraController.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash, shadowOf(a.flashImageView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutAFlashATapOnlyExplains() {
        controller.pause().stop().destroy();
        // The flash feature is removed after the first activity is gone, and a new one is started
        // without it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        a = Phone.start().get();
        a.flashImageView.performClick();
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());
        assertFalse(a.flashOn);
    }

    @Test
    public void switchButtonRotatesThenOpensTheNextCamera() {
        // Set first so the test can check that the new camera gets the same hardware step, 1 for
        // 2.5x.
        a.setZoom(2.5F);
        Camera back = a.cameraController.camera;
        a.switchCameraButton.performClick();
        assertNotNull(a.switchCameraButton.getAnimation());
        Phone.idle(1000L);
        // The back camera object itself must be released, not only replaced.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, a.cameraController.cameraId);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, a.cameraController.camera.getParameters().getZoom());
        assertFalse(a.switchingCamera);
    }

    @Test
    public void tapOnThePreviewFocusesThereAndTheMarkHidesAgain() {
        // Focus-area centres of (0, 0) from a tap at (160, 235) need a 320 × 470 preview under
        // PreviewTouchListener's mapping.
        touch(a.previewView, MotionEvent.ACTION_DOWN, 160F, 235F);
        assertEquals(View.VISIBLE, a.focusImage.getVisibility());
        assertEquals(160F, a.focusImage.getX() + a.focusImage.getWidth() / 2F, 1F);
        Camera.Area area = a.cameraController.camera.getParameters().getFocusAreas().get(0);
        assertEquals(0, area.rect.centerX());
        assertEquals(0, area.rect.centerY());
        assertTrue(shadowOf(a.cameraController.camera).hasRequestedAutoFocus());
        // Longer than the 1.5 s hide delay PreviewTouchListener posts, after which the mark is
        // GONE.
        Phone.idle(2000L);
        assertEquals(View.GONE, a.focusImage.getVisibility());
    }
}
