// Stand-in for the phone under Robolectric: a back and a front camera with zoom, torch and
// focus modes, a flash, OpenGL ES 2.0, an H.264 encoder whose buffers hold a whole frame, and
// the permissions a user grants.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaFormat;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

public class Phone {
    public static final String[] PERMISSIONS = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"};

    public static Application setUp(String... granted) {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gl);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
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
        return app;
    }
}
