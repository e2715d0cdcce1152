// Stand-in for the phone's media scanner under Robolectric: each scanned path is reported
// back to the listener, as the system's scanner does.
package stubs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener listener) {
        for (String path : paths) {
            if (listener != null) {
                // Called at once with a file Uri, unlike Android's content Uri.
                listener.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }
}
