// The start on the phone stand-in: sets the phone up with the permissions granted, opens the
// app from the launcher, prints what the main screen shows and writes target/screenshot.png.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.rensavex.telescope.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Phone.setUp(Phone.PERMISSIONS);
        MainActivity a = Phone.start().get();
        String[] effects = {"standard", "red", "green", "yellow"};
        System.out.println("Zoom label:   " + a.zoomText.getText());
        System.out.println("Effect light: " + effects[a.effectIndex] + " lit");
        System.out.println("Exposure:     " + a.exposure + " (seek bar " + a.exposureSeekBar.getProgress() + ")");
        System.out.println("Compass:      " + (a.compassToggle.isChecked() ? "on" : "off") + ", focus: " + (a.focusToggle.isChecked() ? "on" : "off"));
        System.out.println("Camera:       " + (a.cameraController.camera != null ? "open, id " + a.cameraController.cameraId + " of " + a.cameraController.cameraCount : "closed"));
        System.out.println("Preview:      " + a.previewView.getFilter().getClass().getSimpleName() + " of " + a.previewView.getWidth() + "x" + a.previewView.getHeight());
        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot:   target/screenshot.png");
    }
}
