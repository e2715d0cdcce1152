/*
 * Robolectric tests for taking a photo, listing the gallery, recording video and refusing
 * permissions on the main screen. Each prepares the environment with Phone.setUp and a permission
 * list and starts the activity with Phone.start; results that come after a click are waited for
 * with Phone.await or Phone.idle.
 */
package com.rensavex.telescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaActionSound;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import com.telescope.app.core.GalleryManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaActionSound;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * The name must equal the folder_name resource, since the tests compare this folder with paths
     * GalleryManager builds from that resource.
     */
    private static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Telescope");
    }

    /**
     * Gives the resource id the button's drawable was made from, so the default gallery_btn icon
     * can be told apart from a thumbnail made from a file.
     */
    private static int thumbnail(MainActivity a) {
        return shadowOf(a.galleryButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void captureSavesAPhotoThatTheGalleryButtonShows() throws Exception {
        Phone.setUp(Phone.PERMISSIONS);
        MainActivity a = Phone.start().get();
        assertEquals(R.drawable.gallery_btn, thumbnail(a));
        // Read before the click, so the photo's numeric name, read as milliseconds, cannot be
        // earlier.
        long before = System.currentTimeMillis();
        a.captureButton.performClick();
        // Saving ends after the click returns, so the test waits until the shared list holds
        // exactly one path.
        assertTrue(Phone.await(() -> GalleryManager.getInstance().paths.size() == 1));
        File photo = new File(GalleryManager.getInstance().getPath(0));
        assertEquals(folder(), photo.getParentFile());
        assertTrue(photo.getName().matches("\\d+\\.jpg"));
        assertTrue(Long.parseLong(photo.getName().replace(".jpg", "")) >= before);
        assertTrue(photo.length() > 0);
        assertTrue(Phone.await(() -> a.galleryButton.getDrawable() != null));
        assertNotEquals(R.drawable.gallery_btn, thumbnail(a));
        Phone.idle(500L);
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void galleryListsTheFolderNewestFirst() throws Exception {
        Phone.setUp(Phone.PERMISSIONS);
        folder().mkdirs();
        File older = new File(folder(), "VID_20260101_100000.mp4");
        File newer = new File(folder(), "1000.jpg");
        assertTrue(older.createNewFile() && newer.createNewFile());
        older.setLastModified(1000L);
        newer.setLastModified(2000L);
        MainActivity a = Phone.start().get();
        assertTrue(Phone.await(() -> a.galleryButton.getDrawable() != null));
        assertNotEquals(R.drawable.gallery_btn, thumbnail(a));
        // Name order would put 1000.jpg first, since "1" sorts before "V", while the modification
        // times put it last, so finding it at index 1 proves the time sort.
        assertEquals(newer.getAbsolutePath(), GalleryManager.getInstance().getPath(1));
        assertEquals(null, GalleryManager.getInstance().getPath(2));
        a.galleryButton.performClick();
        // The shadow records the started intent without launching it, so the gallery screen is
        // built from that intent here.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        LinearLayout list = gallery.findViewById(R.id.galleryList);
        assertEquals(2, list.getChildCount());
        // GalleryActivity reverses the manager's order, so the newer file is the first child.
        assertEquals("1000.jpg", list.getChildAt(0).getContentDescription());
        assertEquals("VID_20260101_100000.mp4", list.getChildAt(1).getContentDescription());
    }

    @Test
    public void recordingWritesTheFramesAndCountsTheSeconds() throws Exception {
        Phone.setUp(Phone.PERMISSIONS);
        ActivityController<MainActivity> controller = Phone.start();
        MainActivity a = controller.get();
        a.recordButton.performClick();
        assertTrue(a.recording);
        assertTrue(a.outputFile.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(folder(), a.outputFile.getParentFile());
        assertFalse(a.galleryButton.isEnabled() || a.switchCameraButton.isEnabled());
        // Two timer ticks must pass before the text reads two seconds.
        assertTrue(Phone.await(() -> a.durationText.getText().toString().equals("00:00:02")));
        assertEquals(View.VISIBLE, a.animImage.getVisibility());
        a.recordButton.performClick();
        Phone.idle(100L);
        File video = a.outputFile;
        // One frame is one and a half bytes per pixel of the even-rounded screen size: 1080 × 1920
        // gives 1080 * 1920 * 3 / 2 = 3,110,400, and a width of 1081 is first cut to 1080 by & ~1.
        int frame = (a.screenWidth & ~1) * (a.screenHeight & ~1) * 3 / 2;
        // At least ten whole frames, and the check below allows no partial frame after them.
        assertTrue(video.length() >= 10L * frame);
        assertEquals(0, video.length() % frame);
        assertEquals("00:00:00", a.durationText.getText().toString());
        assertTrue(a.galleryButton.isEnabled() && a.switchCameraButton.isEnabled());
        // The new video is the newest file, so it is last in the manager's oldest-first list.
        assertEquals(video.getAbsolutePath(), GalleryManager.getInstance().getPath(GalleryManager.getInstance().paths.size() - 1));
        // Pausing while recording stops the recording as the second tap does.
        a.recordButton.performClick();
        assertTrue(Phone.await(() -> a.durationText.getText().toString().equals("00:00:01")));
        // The pause comes while the second recording runs; after resuming, the state must match a
        // normal stop.
        controller.pause().resume();
        Phone.idle(1500L);
        assertFalse(a.recording);
        assertEquals("00:00:00", a.durationText.getText().toString());
        assertTrue(a.galleryButton.isEnabled() && a.switchCameraButton.isEnabled());
        assertEquals(a.outputFile.getAbsolutePath(), GalleryManager.getInstance().getPath(GalleryManager.getInstance().paths.size() - 1));
    }

    @Test
    public void refusedStoragePermissionsShowTheInfoPanel() {
        Phone.setUp("android.permission.CAMERA");
        MainActivity a = Phone.start().get();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        a.captureButton.performClick();
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(100, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, denied);
        assertEquals(View.VISIBLE, a.infoLayout.getVisibility());
        assertEquals(a.getString(R.string.capture_permission), a.infoText.getText().toString());
        a.recordButton.performClick();
        assertFalse(a.recording);
        assertEquals(200, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(200, new String[]{"android.permission.RECORD_AUDIO"}, denied);
        assertEquals(a.getString(R.string.record_permission), a.infoText.getText().toString());
        // Neither denied action may leave a file: the folder is missing or empty.
        assertTrue(folder().list() == null || folder().list().length == 0);
    }
}
