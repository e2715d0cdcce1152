/*
 * One shared instance holds the absolute paths of the regular files in the folder_name folder
 * under the public Pictures directory, sorted by modification time. getInstance scans once when it
 * creates the instance; afterwards the list changes only on refresh(). The folder name is read
 * through NVApplication.context, so the application must already be created.
 */
package com.telescope.app.core;

import android.os.Environment;

import com.rensavex.telescope.NVApplication;
import com.rensavex.telescope.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

// The photos and videos in Pictures/<folder_name>, oldest first.
public class GalleryManager {
    private static GalleryManager instance;
    public final List<String> paths = new ArrayList<>();

    public static GalleryManager getInstance() {
        if (instance == null) {
            instance = new GalleryManager();
            instance.refresh();
        }
        return instance;
    }

    public String getPath(int index) {
        return index >= 0 && index < this.paths.size() ? this.paths.get(index) : null;
    }

    public void refresh() {
        this.paths.clear();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                NVApplication.context.getString(R.string.folder_name));
        File[] files = folder.listFiles();
        // listFiles gives null when the folder is missing, which leaves the just-cleared list
        // empty.
        if (files == null) {
            return;
        }
        // Files with the same timestamp fall back to name order, so equal times still give a fixed
        // order.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        for (File file : files) {
            if (file.isFile()) {
                this.paths.add(file.getAbsolutePath());
            }
        }
    }
}
