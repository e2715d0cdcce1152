/*
 * init() creates the sound player and preloads the shutter click; onAction() plays it, so init()
 * must run first or sound is still null.
 */
package com.telescope.app.core;

import android.app.Application;
import android.media.MediaActionSound;

// Plays the camera's action sound.
public class MediaManager {
    public MediaActionSound sound;

    public MediaManager(Application application) {
    }

    public void init() {
        this.sound = new MediaActionSound();
        this.sound.load(MediaActionSound.SHUTTER_CLICK);
    }

    public void onAction() {
        this.sound.play(MediaActionSound.SHUTTER_CLICK);
    }
}
