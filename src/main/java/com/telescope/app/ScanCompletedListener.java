/*
 * The scanner's callback may arrive off the UI thread, so the refresh of the activity's gallery
 * thumbnail is posted there; the scanned path and uri are not passed on.
 */
package com.telescope.app;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.rensavex.telescope.MainActivity;

// Shows the scanned video on the gallery button.
public class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    public final MainActivity activity;

    public ScanCompletedListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onScanCompleted(String path, Uri uri) {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                ScanCompletedListener.this.activity.refreshGalleryThumbnail(false);
            }
        });
    }
}
