/*
 * open() opens the camera at cameraId, restores the white balance saved for that id when the
 * camera lists it, records the one in effect, and hands the camera to previewView with its
 * orientation and a horizontal flip for front cameras. release() stops and frees it and sets
 * camera to null, which other code checks before use. previewView must be set before open().
 */
package com.telescope.app.core;

import android.app.Activity;
import android.hardware.Camera;

import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

// Opens the chosen camera for the preview and keeps each camera's white balance.
public class CameraController {
    public Camera camera;
    public int cameraCount;
    public int cameraId;
    public GPUImageView previewView;
    // White balance by camera id; an empty value means none was saved.
    public final HashMap<Integer, String> whiteBalances = new HashMap<>();

    public CameraController(Activity activity) {
        this.cameraCount = Camera.getNumberOfCameras();
    }

    public void open() {
        this.camera = Camera.open(this.cameraId);
        Camera.Parameters params = this.camera.getParameters();
        String saved = this.whiteBalances.get(this.cameraId);
        // Nothing is saved on a camera's first open, and the supported list may be null, so both
        // are checked before applying.
        if (saved != null && params.getSupportedWhiteBalance() != null && params.getSupportedWhiteBalance().contains(saved)) {
            params.setWhiteBalance(saved);
            this.camera.setParameters(params);
        }
        // Recording the value now in effect is what lets the next open of the same id restore it.
        this.whiteBalances.put(this.cameraId, params.getWhiteBalance());

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(this.cameraId, info);
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        this.previewView.setUpCamera(this.camera, info.orientation, front, false);
    }

    public void release() {
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.setPreviewCallback(null);
            this.camera.release();
            this.camera = null;
        }
    }
}
