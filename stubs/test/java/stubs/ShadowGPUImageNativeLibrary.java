// Stand-in for GPUImage's native library under Robolectric: its .so exists only for Android.
// adjustBitmap leaves the pixels as they were read.
package stubs;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GPUImageNativeLibrary.class)
public class ShadowGPUImageNativeLibrary {
    /**
     * Skips the native library load the real class does here.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void adjustBitmap(Bitmap bitmap) {
    }
}
