// Stand-in for the phone's GPU under Robolectric, where a GLSurfaceView never gets a surface.
// No GL thread starts: the renderer draws its frames on the main looper (GLES20 calls do
// nothing there), one when asked, and one every 33 ms while the mode is continuous.
package stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurface extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean created;
    private boolean posted;
    private boolean paused;
    private int width = -1;
    private int height = -1;
    private final Runnable frame = new Runnable() {
        public void run() {
            posted = false;
            if (paused) {
                return;
            }
            if (!created) {
                created = true;
                // The renderer gets null for its GL10 and EGLConfig here, where GLSurfaceView
                // passes real ones from its GL thread.
                renderer.onSurfaceCreated(null, null);
            }
            if (view.getWidth() != width || view.getHeight() != height) {
                width = view.getWidth();
                height = view.getHeight();
                renderer.onSurfaceChanged(null, width, height);
            }
            renderer.onDrawFrame(null);
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                post(33L);
            }
        }
    };

    private void post(long delayMillis) {
        if (renderer != null && !posted) {
            posted = true;
            handler.postDelayed(frame, delayMillis);
        }
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        post(0L);
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        post(0L);
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        handler.post(event);
        post(0L);
    }

    @Implementation
    protected void onPause() {
        paused = true;
    }

    @Implementation
    protected void onResume() {
        paused = false;
        post(0L);
    }
}
