// Stand-in for the phone under Robolectric: a back and a front camera with zoom, torch and
// focus modes, a flash, an accelerometer, OpenGL ES 2.0, an H.264 encoder whose buffers hold a whole frame, and
// the permissions a user grants.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaFormat;
import android.os.Looper;

import com.rensavex.telescope.MainActivity;
import com.telescope.app.core.GalleryManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class Phone {
    public static final String[] PERMISSIONS = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"};

    public static Application setUp(String... granted) {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf(app.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gl);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            params.set("zoom-supported", "true");
            params.set("max-zoom", "3");
            params.set("zoom-ratios", "100,200,300,400");
            params.set("zoom", "0");
            params.set("whitebalance", "auto");
            params.set("whitebalance-values", "auto,daylight");
            shadowOf(params).setSupportedFlashModes("off", "torch");
            shadowOf(params).setSupportedFocusModes("auto", "continuous-picture", "continuous-video");
            shadowOf(params).setMaxNumFocusAreas(1);
            camera.setParameters(params);
            camera.release();
        }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 22, 1 << 22, (in, out) -> out.put(in)));
        shadowOf(app).grantPermissions(granted);
        // A new app process: no gallery loaded yet.
        ReflectionHelpers.setStaticField(GalleryManager.class, "instance", null);
        return app;
    }

    // Opens the app from the launcher, as far as its first frames.
    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100L);
        return controller;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Lets the main looper and the real time of background threads run until done, or 10 s.
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle(20L);
            Thread.sleep(20L);
        }
        return done.getAsBoolean();
    }
}
