package com.rensavex.telescope;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

public class NVApplication extends Application {
    // The application context, for toasts and files that outlive one screen.
    @SuppressLint("StaticFieldLeak")
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any screen reads it; GalleryManager.refresh uses it to look up the
        // folder name.
        context = this.getApplicationContext();
    }
}
