/*
 * Shows a live camera preview through a GPUImage filter chain, and lets the user zoom with a
 * roller, set exposure with a vertical seek bar, toggle the torch, switch cameras, take photos and
 * record video. onResume creates the preview view, opens the camera through CameraController and
 * builds the filter group with applyEffect; onPause takes these down again, stops any recording
 * and saves the settings to the "Telescope" shared preferences that onCreate and onResume read
 * back. updateZoom splits the requested zoom between a hardware zoom step and a digital scale
 * matrix. Photo and video actions first check permissions, using request codes 100 and 200, which
 * onRequestPermissionsResult uses to retry them.
 */
package com.rensavex.telescope;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore.Video;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.rensavex.telescope.widgets.MyProgressBar;
import com.rensavex.telescope.widgets.RollerView;
import com.rensavex.telescope.widgets.VerticalSeekBar;
import com.telescope.app.PollTimerTask;
import com.telescope.app.PreviewTouchListener;
import com.telescope.app.RecordTimerTask;
import com.telescope.app.ScanCompletedListener;
import com.telescope.app.core.CameraController;
import com.telescope.app.core.GalleryManager;
import com.telescope.app.core.MediaManager;
import com.telescope.app.core.TintFilter;
import com.telescope.app.util.FontCache;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTransformFilter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the seek bar, click and sensor listener interfaces itself. onClick dispatches each
 * button wired in onCreate by view id, and onSensorChanged receives the accelerometer. Its own
 * SeekBar callbacks are empty because the exposure bar gets a separate anonymous listener in
 * onCreate.
 */
@SuppressLint({"StaticFieldLeak", "WrongConstant", "ResourceType", "ClickableViewAccessibility"})
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener {
    public static final int zero = 0;
    public MediaManager mediaManager;
    // Exposure value in the -2..5 range kept by setExposure; it survives filter rebuilds because
    // applyEffect reapplies it to each new exposure filter.
    public float exposure;
    // zoomFilter, exposureFilter and videoRecorder point into the current filter group, and are
    // replaced each time applyEffect builds a new one.
    public GPUImageTransformFilter zoomFilter;
    public GPUImageExposureFilter exposureFilter;
    // Set while a camera switch animation and reopen are pending, so repeated taps on the switch
    // button are ignored until the reopen runnable clears it.
    public boolean switchingCamera;
    public View animView;
    public GPUImageView previewView;
    public View effectButton;
    public RelativeLayout rootLayout;
    public GPUImageMovieWriter videoRecorder;
    public CameraController cameraController;
    // True from a successful start in toggleRecording until stopRecording; it blocks effect
    // changes and makes focusAndCapture skip autofocus.
    public boolean recording;
    // Selected effect 0..3; it picks the case in applyEffect and indexes lightImages, offIconIds
    // and onIconIds.
    public int effectIndex;
    // Non-null only while a poll task is scheduled, from onResume until onPause cancels it.
    public Timer pollTimer;
    public View infoLayout;
    public TextView infoText;
    public TextView zoomText;
    public TextView waitText;
    public TextView durationText;
    public int screenWidth;
    public int screenHeight;
    public VerticalSeekBar exposureSeekBar;
    public View processingLayout;
    public MyProgressBar progressBar;
    public TextView processingText;
    public ToggleButton compassToggle;
    public ToggleButton focusToggle;
    // compassEnabled shows or hides compassLayout, and autoFocusEnabled gates the movement check
    // in onSensorChanged; onPause saves both.
    public boolean compassEnabled;
    public boolean autoFocusEnabled;
    public View compassLayout;
    public SensorManager sensorManager;
    public Sensor accelerometer;
    // Previous accelerometer reading, compared with each new one in onSensorChanged.
    public float lastX, lastY, lastZ;
    public boolean sensorInitialized;
    public OrientationEventListener orientationListener;
    // X position of the last roller touch event; each move adds the distance from it to the zoom.
    public float touchX;
    // Digital magnification that the transform filter applies on top of the hardware zoom step
    // chosen in updateZoom.
    public float scale;
    // Requested total magnification, kept between 1 and 45 by setZoom and the roller listener.
    public float zoomLevel;
    // Video file of the current or last recording; stopRecording adds it to the gallery list and
    // the media store.
    public File outputFile;
    public boolean processing;
    public Timer recordTimer;
    public TimerTask recordTimerTask;
    // Recording time shown in durationText; stopRecording resets it to zero.
    public long durationMillis;
    public final Handler handler = new Handler();
    // Hides the focus marker when run; onResume also hides it directly, so the marker is not shown
    // at start.
    public final Runnable hideFocusRunnable = new Runnable() {
        public void run() {
            MainActivity.this.focusImage.setVisibility(View.GONE);
        }
    };
    public long recordStartTime;
    public boolean flashOn;
    public boolean hasFlash;
    public ImageView galleryButton;
    public ImageView focusImage;
    public ImageView flashImageView;
    public ImageView switchCameraButton;
    public ImageView captureButton;
    public ImageView recordButton;
    // The three arrays are indexed alike: slot i holds the light view for effect i and its off and
    // on icons, all filled in onCreate.
    public final ImageView[] lightImages = new ImageView[4];
    public ImageView animImage;
    public final int[] offIconIds = new int[4];
    public final int[] onIconIds = new int[4];

    // Starts with no magnification and neutral exposure; onCreate then overwrites these values
    // from the saved preferences.
    public MainActivity() {
        new BroadcastReceiver() {
            public void onReceive(Context con, Intent intent) {
            }
        };
        this.exposure = 0.0F;
        this.scale = 1.0F;
        this.zoomLevel = 1.0F;
        this.durationMillis = 0L;
    }

    // Acts only when the torch is on. It needs the camera to still be open, which is why onPause
    // and the camera switch call it before the camera is released. A failure is logged and leaves
    // flashOn true.
    public final void disableFlash() {
        if (this.flashOn) {
            try {
                Camera.Parameters params = this.cameraController.camera.getParameters();
                params.setFlashMode("off");
                this.cameraController.camera.setParameters(params);
                this.flashOn = false;
                this.flashImageView.setImageResource(R.drawable.ic_flash);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Rebuilds the preview filter group for effectIndex. Each case chains a new transform filter
    // for zoom, then a new exposure filter, then (for cases 1 to 3 only) a TintFilter with a color
    // that differs per case, and a new movie writer last, so recorded video passes through every
    // filter before it. The new filters start neutral, so setZoom and setExposure then push the
    // stored zoomLevel and exposure into them. An index outside 0..3 leaves the current group in
    // place.
    public final void applyEffect() {
        switch (this.effectIndex) {
            case 0:
                LinkedList filterList = new LinkedList();
                filterList.add(this.zoomFilter = new GPUImageTransformFilter());
                filterList.add(this.exposureFilter = new GPUImageExposureFilter(0F));
                filterList.add(this.videoRecorder = new GPUImageMovieWriter());
                this.previewView.setFilter(new GPUImageFilterGroup(filterList));
                this.setZoom(this.zoomLevel);
                this.setExposure(this.exposure);
                return;
            case 1:
                LinkedList fl = new LinkedList();
                fl.add(this.zoomFilter = new GPUImageTransformFilter());
                fl.add(this.exposureFilter = new GPUImageExposureFilter(0F));
                fl.add(new TintFilter(1.0F, new float[]{1.0F, 0.0F, 0.0F, 1.0F}));
                fl.add(this.videoRecorder = new GPUImageMovieWriter());
                this.previewView.setFilter(new GPUImageFilterGroup(fl));
                this.setZoom(this.zoomLevel);
                this.setExposure(this.exposure);
                return;
            case 2:
                LinkedList fl1 = new LinkedList();
                fl1.add(this.zoomFilter = new GPUImageTransformFilter());
                fl1.add(this.exposureFilter = new GPUImageExposureFilter(0F));
                fl1.add(new TintFilter(1.0F, new float[]{0.39607844F, 1.0F, 0.0F, 1.0F}));
                fl1.add(this.videoRecorder = new GPUImageMovieWriter());
                this.previewView.setFilter(new GPUImageFilterGroup(fl1));
                this.setZoom(this.zoomLevel);
                this.setExposure(this.exposure);
                return;
            case 3:
                LinkedList f1 = new LinkedList();
                f1.add(this.zoomFilter = new GPUImageTransformFilter());
                f1.add(this.exposureFilter = new GPUImageExposureFilter(0F));
                f1.add(new TintFilter(1.0F, new float[]{1.0F, 0.8235294F, 0.0F, 1.0F}));
                f1.add(this.videoRecorder = new GPUImageMovieWriter());
                this.previewView.setFilter(new GPUImageFilterGroup(f1));
                this.setZoom(this.zoomLevel);
                this.setExposure(this.exposure);
        }

    }

    // Camera zoom ratios are in hundredths, so 100 means 1x. Example with ratios 100, 200, 400:
    // zoom 3.0 stops the loop at i=1 (2x to 4x) and sets scale 1, while zoom 10.0 runs past the
    // loop to i=2 and sets scale 10/4 = 2.5.
    public final void updateZoom() {
        try {
            Camera.Parameters params = this.cameraController.camera.getParameters();
            // When zoom is unsupported, or the try block throws, scale keeps the value set before
            // this call; setZoom and the roller set it to zoomLevel, so the whole zoom is then
            // digital.
            if (params.isZoomSupported()) {
                List<Integer> zoomRatios = params.getZoomRatios();
                // A camera that reports no ratios is treated as having a single 1x step, so all of
                // the zoom becomes digital scale.
                if (zoomRatios == null || zoomRatios.size() == 0) {
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }

                // Find the hardware zoom step whose range contains the requested zoom; otherwise use the last one.
                int i;
                for (i = 0; i < zoomRatios.size() - 1; ++i) {
                    double upper = (double) zoomRatios.get(i + 1).intValue() / 100.0;
                    double lower = (double) zoomRatios.get(i).intValue() / 100.0;
                    if (lower <= (double) this.zoomLevel && (double) this.zoomLevel <= upper) {
                        break;
                    }
                }

                // Parameters are written only when the step changes, which avoids a camera call on
                // every roller move within one step.
                if (params.getZoom() != i) {
                    params.setZoom(i);
                    this.cameraController.camera.setParameters(params);
                }

                // Inside the hardware range the filter adds no digital scaling; past the last
                // step, the remaining factor is zoomLevel divided by the largest ratio.
                if (i < zoomRatios.size() - 1) {
                    this.scale = 1.0F;
                } else {
                    this.scale = this.zoomLevel / ((float) zoomRatios.get(i).intValue() / 100.0F);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The uniform scale matrix is always applied to the transform filter; a scale of 1 leaves
        // the image unchanged.
        float[] tempZoomMatrix = new float[16];
        Matrix.setIdentityM(tempZoomMatrix, 0);
        Matrix.scaleM(tempZoomMatrix, 0, this.scale, this.scale, this.scale);
        this.zoomFilter.setTransform3D(tempZoomMatrix);
        // Below 10, a leading space pads the label, so " 3.000 X ZOOM" and "10.000 X ZOOM" have
        // the same width.
        if (this.zoomLevel < 10.0F) {
            this.zoomText.setText(String.format(Locale.US, " %.3f X ZOOM", this.zoomLevel));
        } else {
            this.zoomText.setText(String.format(Locale.US, "%.3f X ZOOM", this.zoomLevel));
        }

    }

    @Override
    public void onBackPressed() {
        // The first Back press only closes the permission info panel. Otherwise an exit dialog
        // appears, and it cannot be dismissed by tapping outside.
        if (this.infoLayout.getVisibility() == View.VISIBLE) {
            this.infoLayout.setVisibility(View.GONE);
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage(R.string.app_message);
            alertDialogBuilder.setTitle(R.string.app_name);
            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.mediaManager.onAction();
                }
            });
            alertDialogBuilder.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.finish();
                }
            });
            alertDialogBuilder.setPositiveButton("Rate 5 Stars", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Tries the Play Store app through the market scheme first; if no activity
                    // handles that, the same listing opens as a web page.
                    Intent viewIntent =
                            new Intent("android.intent.action.VIEW",
                                    Uri.parse(new StringBuilder("market://details?id=")
                                            .append(MainActivity.this.getBaseContext().getPackageName())
                                            .toString()));
                    try {
                        MainActivity.this.startActivity(viewIntent);
                    } catch (ActivityNotFoundException e) {
                        MainActivity.this.startActivity(new Intent("android.intent.action.VIEW",
                                Uri.parse(new StringBuilder("http://play.google.com/store/apps/details?id=")
                                        .append(MainActivity.this.getBaseContext().getPackageName())
                                        .toString())));
                    }
                }
            });
            alertDialogBuilder.create().show();
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // Dispatches every button tap by view id; each view that onCreate registers with this listener
    // has a case here.
    public void onClick(View view) {
        Handler h;
        switch (view.getId()) {
            case R.id.btnEffect:
                boolean recording = this.recording;
                if (!recording) {
                    // Cycles 0, 1, 2, 3, 0. The change is refused while recording, because
                    // applyEffect would replace the movie writer that is doing the recording.
                    this.effectIndex = (this.effectIndex + 1) % 4;
                    this.updateEffectLights();
                    this.applyEffect();
                }
                break;

            case R.id.compassButton:
                // The toggle is set from compassEnabled instead of being read from the widget,
                // which keeps the two in step.
                this.compassEnabled = !this.compassEnabled;
                this.compassToggle.setChecked(this.compassEnabled);
                if (this.compassEnabled) {
                    this.compassLayout.setVisibility(View.VISIBLE);
                } else {
                    this.compassLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.focusButton:
                autoFocusEnabled = !autoFocusEnabled;
                focusToggle.setChecked(autoFocusEnabled);
                break;
            case R.id.flashImageView:
                // hasFlash comes from the system feature check in onCreate; without it, the toast
                // is shown and nothing else changes.
                if (!this.hasFlash) {
                    Toast.makeText(NVApplication.context, "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (this.flashOn) {
                    this.disableFlash();
                } else if (!this.flashOn) {
                    try {
                        Camera.Parameters params = this.cameraController.camera.getParameters();
                        // Torch mode keeps the light on continuously. flashOn is set only after
                        // the camera has accepted the parameters.
                        params.setFlashMode("torch");
                        this.cameraController.camera.setParameters(params);
                        this.flashOn = true;
                        this.flashImageView.setImageResource(R.drawable.ic_flash_on);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.btnSwitchCamera:
                // Refused while a switch is already pending or when no camera is open.
                if (!this.switchingCamera && this.cameraController.camera != null) {
                    this.switchingCamera = true;
                    // The torch is turned off first because disableFlash needs the current camera,
                    // which is released below.
                    if (this.flashOn) {
                        this.disableFlash();
                    }

                    Animation rotateAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.rotate_animation);
                    rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        // The reopen waits for the rotate animation to end, plus 100 ms. Camera
                        // ids advance cyclically, so with two cameras id 1 becomes 0; with one
                        // camera nothing is reopened. updateZoom and updateExposureSeekBar then
                        // reapply zoom and exposure for the camera now open. switchingCamera is
                        // cleared even after a failure, so the button works again.
                        public void onAnimationEnd(Animation animation) {
                            MainActivity.this.switchCameraButton.postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        CameraController t = MainActivity.this.cameraController;
                                        if (t.cameraCount > 1) {
                                            t.release();
                                            t.cameraId = (t.cameraId + 1) % t.cameraCount;
                                            t.open();
                                        }

                                        MainActivity.this.updateZoom();
                                        MainActivity.this.updateExposureSeekBar();
                                    } catch (Exception e) {
                                        Toast.makeText(MainActivity.this, "Unable to open the camera", Toast.LENGTH_LONG).show();
                                    }

                                    MainActivity.this.switchingCamera = false;
                                }
                            }, 100L);
                        }
                    });
                    this.switchCameraButton.startAnimation(rotateAnimation);
                }
                break;
            case R.id.btnRecord:
                try {
                    // Before recording, this selects continuous video focus when supported and
                    // clears any focus areas set earlier. Failures are logged, and recording is
                    // toggled anyway.
                    Camera.Parameters params = cameraController.camera.getParameters();
                    List<String> focusModes = params.getSupportedFocusModes();
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

                    if (params.getMaxNumFocusAreas() > 0)
                        params.setFocusAreas(null);

                    cameraController.camera.setParameters(params);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                toggleRecording();
                break;
            case R.id.btnCapture:
                try {
                    // Same preparation as for recording, but with continuous picture focus, which
                    // also lets focusAndCapture take the photo without an autofocus round trip.
                    Camera.Parameters params = cameraController.camera.getParameters();
                    List<String> focusModes = params.getSupportedFocusModes();
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

                    if (params.getMaxNumFocusAreas() > 0)
                        params.setFocusAreas(null);

                    cameraController.camera.setParameters(params);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.focusAndCapture();
                // mediaManager.onAction runs 500 ms after the capture request, whether or not the
                // photo has been saved by then.
                h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        MainActivity.this.mediaManager.onAction();
                    }
                }, 500L);
                break;
            case R.id.imgGallery:
                this.startActivity(new Intent(this, GalleryActivity.class));
                this.mediaManager.onAction();
        }

    }

    // Window features must be requested before setContentView, and the views can only be looked up
    // after it. The method wires listeners, detects cameras and flash, and restores saved
    // settings, but opens no camera; that happens in onResume.
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_main);

        this.mediaManager = new MediaManager(this.getApplication());
        this.mediaManager.init();
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        this.infoLayout = this.findViewById(R.id.layInfo);
        this.infoText = (TextView) this.findViewById(R.id.txtInfo);
        this.zoomText = (TextView) this.findViewById(R.id.txtZoom);
        this.processingText = (TextView) this.findViewById(R.id.imageProcessingTextView);
        this.waitText = (TextView) this.findViewById(R.id.pleaseWaitTextView);
        this.focusToggle = (ToggleButton) this.findViewById(R.id.focusButton);
        this.effectButton = this.findViewById(R.id.btnEffect);
        this.compassToggle = (ToggleButton) this.findViewById(R.id.compassButton);
        this.compassLayout = this.findViewById(R.id.compassLayout);
        this.durationText = (TextView) this.findViewById(R.id.txtDuration);
        this.animView = this.findViewById(R.id.viewAnim);
        this.rootLayout = (RelativeLayout) this.findViewById(R.id.layRoot);
        this.focusImage = (ImageView) this.findViewById(R.id.imgFocus);
        this.flashImageView = (ImageView) this.findViewById(R.id.flashImageView);
        this.captureButton = (ImageView) this.findViewById(R.id.btnCapture);
        this.recordButton = (ImageView) this.findViewById(R.id.btnRecord);
        this.galleryButton = (ImageView) this.findViewById(R.id.imgGallery);
        this.animImage = (ImageView) this.findViewById(R.id.imgAnim);
        this.processingLayout = this.findViewById(R.id.processingLayout);
        this.progressBar = (MyProgressBar) this.findViewById(R.id.myProgressBar);
        this.lightImages[0] = (ImageView) this.findViewById(R.id.standardLight);
        this.lightImages[1] = (ImageView) this.findViewById(R.id.redLight);
        this.lightImages[2] = (ImageView) this.findViewById(R.id.greenLight);
        this.lightImages[3] = (ImageView) this.findViewById(R.id.yellowLight);
        this.offIconIds[0] = R.drawable.standard_light_off;
        this.offIconIds[1] = R.drawable.red_light_off;
        this.offIconIds[2] = R.drawable.green_light_off;
        this.offIconIds[3] = R.drawable.yellow_light_off;
        this.onIconIds[0] = R.drawable.standard_light_on;
        this.onIconIds[1] = R.drawable.red_light_on;
        this.onIconIds[2] = R.drawable.green_light_on;
        this.onIconIds[3] = R.drawable.yellow_light_on;
        this.processingText.setTypeface(FontCache.get(this, "Digital.ttf"));
        this.waitText.setTypeface(FontCache.get(this, "Digital.ttf"));
        this.durationText.setTypeface(FontCache.get(this, "Digital.ttf"));
        this.zoomText.setTypeface(FontCache.get(this, "Digital.ttf"));
        this.focusToggle.setOnClickListener(this);
        this.effectButton.setOnClickListener(this);
        this.compassToggle.setOnClickListener(this);
        this.flashImageView.setOnClickListener(this);
        this.captureButton.setOnClickListener(this);
        this.recordButton.setOnClickListener(this);
        this.galleryButton.setOnClickListener(this);
        this.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.cameraController = new CameraController(this);
        this.switchCameraButton = (ImageView) this.findViewById(R.id.btnSwitchCamera);
        this.switchCameraButton.setOnClickListener(this);
        // With fewer than two cameras, the switch button is hidden but keeps its space in the
        // layout.
        if (this.cameraController.cameraCount < 2) {
            this.switchCameraButton.setVisibility(View.INVISIBLE);
        }

        this.orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            public void onOrientationChanged(int orientation) {
                // Orientation changes are observed, but no UI rotation is applied.
            }
        };
        this.hasFlash = this.getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.camera.flash");

        // One Timer serves every recording; onDestroy cancels it, so record timer tasks can only
        // be scheduled while the activity exists.
        this.recordTimer = new Timer();
        final RollerView roll = (RollerView) this.findViewById(R.id.roll);
        roll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Roller drag: each move adds the horizontal distance since the last event,
                    // divided by 100, to zoomLevel. A 50 px drag right adds 0.5x, and a drag left
                    // subtracts. Moves under 1 px are discarded, and because touchX has already
                    // moved, they do not add up over several events.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        MainActivity.this.touchX = event.getX();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        float deltaX = event.getX() - MainActivity.this.touchX;
                        MainActivity.this.touchX = event.getX();
                        if (Math.abs(deltaX) < 1.0F) {
                            return false;
                        }

                        MainActivity.this.zoomLevel += deltaX / 100.0F;
                        if (MainActivity.this.zoomLevel > 45.0F) {
                            MainActivity.this.zoomLevel = 45.0F;
                        } else if (MainActivity.this.zoomLevel < 1.0F) {
                            MainActivity.this.zoomLevel = 1.0F;
                        }

                        MainActivity.this.scale = MainActivity.this.zoomLevel;
                        MainActivity.this.updateZoom();
                        // The roller graphic turns only while zoom is strictly inside 1..45, so at
                        // either limit further dragging leaves it still.
                        if (MainActivity.this.zoomLevel > 1.0F && MainActivity.this.zoomLevel < 45.0F) {
                            roll.setStep(deltaX);
                            roll.invalidate();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        });
        this.exposureSeekBar = (VerticalSeekBar) this.findViewById(R.id.exposureSeekBar);
        this.exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (MainActivity.this.exposureFilter != null) {
                    // Maps progress p to 7p/100 - 2, so 0 gives -2, 50 gives 1.5 and 100 gives 5,
                    // matching the clamp in setExposure. The null check skips changes made before
                    // the first applyEffect has built the filter.
                    float newValue = 7.0F * (float) progress / 100.0F + -2.0F;
                    MainActivity.this.setExposure(MainActivity.this.exposure = newValue);
                }

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Every setting saved in onPause is read back here; zoom and exposure reach the filters
        // later, when onResume runs applyEffect.
        this.zoomLevel = getSharedPreferences("Telescope", Activity.MODE_PRIVATE).getFloat("currentZoom", 1.0F);
        this.scale = getSharedPreferences("Telescope", Activity.MODE_PRIVATE).getFloat("currentScale", 1.0F);
        this.autoFocusEnabled = getSharedPreferences("Telescope", Activity.MODE_PRIVATE).getBoolean("autoFocusEnabled", true);
        this.compassEnabled = getSharedPreferences("Telescope", Activity.MODE_PRIVATE).getBoolean("compassEnabled", true);
        this.effectIndex = getSharedPreferences("Telescope", Activity.MODE_PRIVATE).getInt("currentEffect", 0);
        this.exposure = getSharedPreferences("Telescope", Activity.MODE_PRIVATE).getFloat("currentExp", 0.0F);
        focusToggle.setChecked(autoFocusEnabled);
        this.compassToggle.setChecked(this.compassEnabled);
        if (compassEnabled)
            this.compassLayout.setVisibility(View.VISIBLE);
        else
            this.compassLayout.setVisibility(View.GONE);

        this.updateEffectLights();
    }


    // Only the light whose index equals effectIndex shows its on icon; an index outside 0..3
    // leaves all four off.
    public final void updateEffectLights() {
        for (int i = 0; i < 4; i++) {
            this.lightImages[i].setImageResource(this.effectIndex == i ? this.onIconIds[i] : this.offIconIds[i]);
        }

    }

    public void onPause() {
        super.onPause();
        this.disableFlash();
        // recording stays set, so the stopRecording call below also stops the record timer,
        // re-enables the controls and adds the file to the gallery.
        if (this.recording) {
            this.videoRecorder.stopRecording();
        }
        sensorManager.unregisterListener(this);

        // Cancelling and nulling the poll timer lets onResume schedule exactly one new poll task.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
            processingLayout.setVisibility(View.INVISIBLE);
            progressBar.stop();
        }
        this.stopRecording();
        // The preview view is removed from the layout; onResume adds a fresh GPUImageView each
        // time.
        this.cameraController.release();

        if (previewView != null) {
            this.previewView.onPause();
            this.rootLayout.removeView(this.previewView);
        }
        this.orientationListener.disable();
        // Each setting is written with its own editor and apply call, under the keys that onCreate
        // and onResume read.
        getSharedPreferences("Telescope", Activity.MODE_PRIVATE).edit().putFloat("currentZoom", zoomLevel).apply();
        getSharedPreferences("Telescope", Activity.MODE_PRIVATE).edit().putFloat("currentScale", scale).apply();
        SharedPreferences.Editor focusEditor = getSharedPreferences("Telescope", Activity.MODE_PRIVATE).edit();
        focusEditor.putBoolean("autoFocusEnabled", autoFocusEnabled);
        focusEditor.apply();
        SharedPreferences.Editor compassEditor = getSharedPreferences("Telescope", Activity.MODE_PRIVATE).edit();
        compassEditor.putBoolean("compassEnabled", compassEnabled);
        compassEditor.apply();
        SharedPreferences.Editor effectEditor = getSharedPreferences("Telescope", Activity.MODE_PRIVATE).edit();
        effectEditor.putInt("currentEffect", effectIndex);
        effectEditor.apply();
        getSharedPreferences("Telescope", Activity.MODE_PRIVATE).edit().putFloat("currentExp", exposure).apply();

        CameraController r = this.cameraController;
        // The white balance for camera 0 or 1 is written only when present; a missing entry keeps
        // the value saved before.
        String whiteBalance0 = (String) r.whiteBalances.get(0);
        SharedPreferences.Editor balanceEditor0 = getSharedPreferences("Telescope", Activity.MODE_PRIVATE).edit();
        if (whiteBalance0 != null) {
            balanceEditor0.putString("currentWhiteBalanceCam0", whiteBalance0);
        }
        balanceEditor0.apply();
        String whiteBalance1 = (String) r.whiteBalances.get(1);
        SharedPreferences.Editor balanceEditor1 = getSharedPreferences("Telescope", Activity.MODE_PRIVATE).edit();
        if (whiteBalance1 != null) {
            balanceEditor1.putString("currentWhiteBalanceCam1", whiteBalance1);
        }
        balanceEditor1.apply();
        SharedPreferences.Editor cameraEditor = getSharedPreferences("Telescope", Activity.MODE_PRIVATE).edit();
        // The open camera id is saved so that onResume reopens the same camera.
        cameraEditor.putInt("currentCameraId", r.cameraId);
        cameraEditor.apply();
    }

    // The white balances and camera id are put into the controller before it opens, so the saved
    // camera and its settings are used.
    public void onResume() {
        super.onResume();
        CameraController r = this.cameraController;
        r.whiteBalances.put(0, getSharedPreferences("Telescope", Activity.MODE_PRIVATE).getString("currentWhiteBalanceCam0", ""));
        r.whiteBalances.put(1, getSharedPreferences("Telescope", Activity.MODE_PRIVATE).getString("currentWhiteBalanceCam1", ""));
        r.cameraId = getSharedPreferences("Telescope", Activity.MODE_PRIVATE).getInt("currentCameraId", 0);


        this.focusImage.setVisibility(View.GONE);
        // Without camera permission this screen hands off to PermissionsActivity and closes.
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_DENIED) {
            Intent permissionsIntent = new Intent(this, PermissionsActivity.class);

            startActivity(permissionsIntent);
            finish();
        } else {
            try {
                // A new preview view is made on every resume, since onPause removed the old one.
                this.previewView = new GPUImageView(this);
                // Index 0 puts the preview behind all the controls.
                this.rootLayout.addView(this.previewView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                // The controller receives the preview before open, and applyEffect runs
                // afterwards, once the view exists to take the filter group.
                cameraController.previewView = previewView;
                previewView.setOnTouchListener(new PreviewTouchListener(this));
                this.cameraController.open();
                this.updateExposureSeekBar();
                this.applyEffect();
                // The null check keeps a single poll task, which runs at once and then every 500
                // ms until onPause cancels it.
                if (pollTimer == null) {
                    pollTimer = new Timer();
                    pollTimer.schedule(new PollTimerTask(this), 0L, 500L);
                }

                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);

                this.refreshGalleryThumbnail(false);
                GalleryManager.getInstance().refresh();
                if(orientationListener.canDetectOrientation()){
                    orientationListener.enable();
                }
            } catch (Exception e) {
                // Any failure during setup shows this toast and leaves the screen without a
                // working preview.
                Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            }

        }
    }

    // Cancelling the Timer ends its thread, and any pending record task stops with it.
    public void onDestroy() {
        super.onDestroy();
        this.recordTimer.cancel();
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    // Storage permission is checked first. If it is missing, it is requested with code 100 and
    // this call ends; onRequestPermissionsResult calls back in after a grant. While recording, the
    // photo is taken at once, without autofocus. Otherwise, continuous-picture mode captures
    // directly, any other mode autofocuses first and captures in the callback whether or not focus
    // succeeded, and a camera error still captures.
    public final void focusAndCapture() {
        boolean hasPermissions=false;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            hasPermissions=true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
        }
        if (hasPermissions && this.cameraController.camera != null) {
                if (this.recording) {
                    this.takePhoto();
                } else {
                    try {
                        Camera.Parameters params = this.cameraController.camera.getParameters();
                        String focusMode = params.getFocusMode();
                        if (focusMode.equals("continuous-picture"))
                            this.takePhoto();
                        else
                            this.cameraController.camera.autoFocus(new Camera.AutoFocusCallback() {
                                public void onAutoFocus(boolean success, Camera camera) {
                                    MainActivity.this.takePhoto();
                                }

                            });

                    } catch (Exception e) {
                        this.takePhoto();
                    }

                }
        }

    }

    // Saves the filtered preview frame at the view's current width and height, under a millisecond
    // timestamp name in the folder_name folder, so photos include the zoom, exposure and tint.
    public final void takePhoto() {
        this.previewView.saveToPictures(this.getString(R.string.folder_name), System.currentTimeMillis() + ".jpg", this.previewView.getWidth(), this.previewView.getHeight(), new GPUImageView.OnPictureSavedListener() {
            public void onPictureSaved(Uri uri) {
                // The saved photo joins the gallery list and shows on the gallery button.
                GalleryManager.getInstance().refresh();
                MainActivity.this.refreshGalleryThumbnail(true);
            }
        });
    }

    // The flag turns false at the first denied result; an empty result array leaves it true, and
    // the retried call checks its permissions again anyway. Code 100 retries focusAndCapture and
    // code 200 retries toggleRecording, after 1 s and only if a preview exists. A denial shows the
    // info panel with the matching message.
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permission = true;
        int length = grantResults.length;

        for (int i = 0; i < length; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permission = false;
                break;
            }
        }

        switch (requestCode) {
            case 100:
                if (permission) {
                    (new Handler()).postDelayed(new Runnable() {
                        public void run() {
                            if (MainActivity.this.previewView != null) {
                                MainActivity.this.focusAndCapture();
                            }

                        }
                    }, 1000L);
                } else {
                    this.infoText.setText(this.getString(R.string.capture_permission));
                    this.infoLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 200:
                if (permission) {
                    (new Handler()).postDelayed(new Runnable() {
                        public void run() {
                            if (MainActivity.this.previewView != null) {
                                MainActivity.this.toggleRecording();
                            }

                        }
                    }, 1000L);
                } else {
                    this.infoText.setText(this.getString(R.string.record_permission));
                    this.infoLayout.setVisibility(View.VISIBLE);
                }
        }

    }

    // The first event seeds the baseline, so its deltas are zero. After that, a change from the
    // previous event is measured per axis; for example, x going from 0.2 to 0.8 gives 0.6, which
    // passes the 0.5 threshold below.
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        if (!this.sensorInitialized) {
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            this.sensorInitialized = true;
        }

        float deltaX = Math.abs(this.lastX - x);
        float deltaY = Math.abs(this.lastY - y);
        float deltaZ = Math.abs(this.lastZ - z);
        // Noticeable device movement with auto focus on shows the processing overlay
        if (this.autoFocusEnabled && (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5)) {
            this.showProcessing();
        }

        this.lastX = x;
        this.lastY = y;
        this.lastZ = z;
    }

    // Stops an active recording, or starts one when storage and audio permissions are granted and
    // a camera is open. Missing permissions are requested with code 200, and
    // onRequestPermissionsResult calls back in.
    public final void toggleRecording() {
        boolean permissionsReady;

        if (recording) {
            stopRecording();
        } else {
            // Both storage and audio permissions are needed; otherwise request them
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                permissionsReady = true;
            } else {
                int requestCode = 200;
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.RECORD_AUDIO"}, requestCode);
                permissionsReady = false;
            }

            // The file goes in the folder_name folder under the public Pictures directory, created
            // if needed, and is named VID_ plus a timestamp to the second and .mp4. If the folder
            // cannot be created, outputFile is set to null and the toast below is shown.
            if (permissionsReady && !recording && cameraController.camera != null) {
                // Create an output file
                this.outputFile = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        getString(R.string.folder_name)
                );

                if (!outputFile.exists() && !outputFile.mkdirs()) {
                    Log.d("MyCameraApp", "failed to create directory");
                    outputFile = null;
                } else {
                    // Create a media file name
                    String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                    outputFile = new File(outputFile.getPath() + File.separator +
                            "VID_" + timestamp + ".mp4");
                }

                if (outputFile == null) {
                    Toast.makeText(this, "Unable to start recording. Could not create a file.",
                            Toast.LENGTH_LONG).show();
                } else {
                    // recording is set before startRecording, and the writer records at the full
                    // screen size.
                    recording = true;
                    videoRecorder.startRecording(
                            outputFile.getAbsolutePath(),
                            screenWidth,
                            screenHeight
                    );

                    // Gallery and camera switch stay disabled for the length of the recording;
                    // stopRecording enables them again.
                    galleryButton.setEnabled(false);
                    switchCameraButton.setEnabled(false);

                    // Start recording timer
                    if (recordTimerTask != null) {
                        recordTimerTask.cancel();
                    }
                    // Any leftover task was cancelled just above, so only one ticks; the new task
                    // first runs after 1 s and then every second.
                    recordTimerTask = new RecordTimerTask(this);
                    recordTimer.schedule(recordTimerTask, 1000, 1000);
                }
            }
        }
    }


    // Shows the newest gallery entry, which is the last path in GalleryManager, on the gallery
    // button, or the default icon when that path is null. The Glide load is skipped while the
    // activity is finishing. With animation, animView fades to full opacity in 200 ms and then
    // snaps back to transparent, a short flash that marks a new capture.
    public final void refreshGalleryThumbnail(boolean withAnimation) {
        GalleryManager gallery = GalleryManager.getInstance();
        String file = gallery.getPath(gallery.paths.size() - 1);
        if (file == null) {
            this.galleryButton.setImageResource(R.drawable.gallery_btn);
        } else if (!this.isFinishing()) {
            Glide.with(this).load(file).into(this.galleryButton);
        }

        if (withAnimation) {
            this.animView.animate().alpha(1.0F).setDuration(200L).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animator) {
                }

                public void onAnimationEnd(Animator animator) {
                    MainActivity.this.animView.setAlpha(0.0F);
                }

                public void onAnimationCancel(Animator animator) {
                }

                public void onAnimationRepeat(Animator animator) {
                }
            }).start();
        }

    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    // Exposure is clamped to -2..5, the same range the seek bar maps to.
    public void setExposure(float exposure) {
        this.exposure = exposure;
        if (this.exposure > 5.0F) {
            this.exposure = 5.0F;
        } else if (this.exposure < -2.0F) {
            this.exposure = -2.0F;
        }

        // applyEffect creates exposureFilter before calling this, and the seek bar listener checks
        // it first.
        this.exposureFilter.setExposure(this.exposure);
    }

    // Inverse of the seek bar mapping: exposure 1.5 gives (1.5+2)/7*100 = 50. The cast truncates,
    // so exposure 0 gives 28, which maps back to -0.04.
    public final void updateExposureSeekBar() {
        this.exposureSeekBar.setProgress((int) ((this.exposure - -2.0F) / Math.abs(7.0F) * 100.0F));
    }

    // Clamps to 1..45 and resets scale to the whole zoom before updateZoom splits it, so without
    // hardware zoom the transform filter carries all of it.
    public void setZoom(final float zoom) {
        this.zoomLevel = zoom;
        if (this.zoomLevel > 45.0F) {
            this.zoomLevel = 45.0F;
        } else if (this.zoomLevel < 1.0F) {
            this.zoomLevel = 1.0F;
        }

        this.scale = this.zoomLevel;
        this.updateZoom();
    }

    // Restarts the progress bar from zero at the current time. Its progressRunnable is posted only
    // when the bar is attached to a window, since getHandler returns null otherwise. The same time
    // is stored in recordStartTime.
    public final void showProcessing() {
        processing = true;
        this.processingLayout.setVisibility(View.VISIBLE);
        MyProgressBar bar = this.progressBar;
        bar.progress = 0;
        bar.startTime = System.currentTimeMillis();
        if (bar.getHandler() != null) {
            bar.getHandler().post(bar.progressRunnable);
        }
        recordStartTime = new Date().getTime();
    }

    // Hides the info panel and opens this app's system settings page, where denied permissions can
    // be granted.
    public void btnTurnOn_Click(View view) {
        this.infoLayout.setVisibility(View.GONE);
        Intent settingsIntent = new Intent();
        settingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(settingsIntent);
    }

    // Does nothing unless recording. It stops the writer and appends the file path to
    // GalleryManager so the thumbnail can show the video. It then refreshes the thumbnail with the
    // flash at once and again without it after 1 s, resets the duration display and timer task,
    // and enables the buttons again.
    public final void stopRecording() {
        if (recording) {
            recording = false;
            this.videoRecorder.stopRecording();
            GalleryManager galUtils = GalleryManager.getInstance();
            File recordedFile = this.outputFile;
            Log.d("JaneDoe", "uri = " + recordedFile.getAbsolutePath());
            galUtils.paths.add(recordedFile.getAbsolutePath());
            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    MainActivity.this.refreshGalleryThumbnail(false);
                }
            }, 1000L);
            this.refreshGalleryThumbnail(true);
            if (recordTimerTask != null) {
                durationMillis = 0L;
                durationText.setText("00:00:00");
                animImage.setVisibility(View.VISIBLE);
                recordTimerTask.cancel();
                recordTimerTask = null;
            }
            this.galleryButton.setEnabled(true);
            this.switchCameraButton.setEnabled(true);
            boolean success = false;
            // The video is registered in the media store with its title, time taken and file path;
            // the bucket id is the hash of the lowercased full path. If the insert throws, a media
            // scan of the file is requested instead.
            ContentValues values = new ContentValues();
            values.put(Video.Media.TITLE, this.getString(R.string.app_name));
            values.put(Video.Media.DESCRIPTION, this.getString(R.string.app_name));
            values.put(Video.Media.DATE_TAKEN, System.currentTimeMillis());
            String path = outputFile.toString();
            values.put(Video.Media.BUCKET_ID, path.toLowerCase(Locale.US).hashCode());
            values.put(Video.Media.BUCKET_DISPLAY_NAME, outputFile.getName().toLowerCase(Locale.US));
            values.put("_data", outputFile.getAbsolutePath());
            File file = outputFile;
            try {
                ContentResolver cr = this.getContentResolver();
                cr.insert(Video.Media.EXTERNAL_CONTENT_URI, values);
                success = true;
            } catch (Exception e) {

            }
            if (!success) {
                try {
                    MediaScannerConnection.scanFile(this,
                            new String[]{file.getAbsolutePath()}, null,
                            new ScanCompletedListener(this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
