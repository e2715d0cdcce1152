/*
 * Fills the galleryList layout with one ImageView per path in the shared GalleryManager. The
 * manager keeps paths oldest first, so the loop runs from the end; each view is labelled with its
 * file name and added to the list before Glide loads the file into it.
 */
package com.rensavex.telescope;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.telescope.app.core.GalleryManager;

import java.io.File;

// The app's photos and videos, newest first, one thumbnail each.
public class GalleryActivity extends AppCompatActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_gallery);
        LinearLayout list = this.findViewById(R.id.galleryList);
        GalleryManager gallery = GalleryManager.getInstance();
        // getInstance scans only when it first creates the manager, so this rescan picks up files
        // saved since then.
        gallery.refresh();
        for (int i = gallery.paths.size() - 1; i >= 0; i--) {
            File file = new File(gallery.getPath(i));
            ImageView thumbnail = new ImageView(this);
            thumbnail.setAdjustViewBounds(true);
            thumbnail.setContentDescription(file.getName());
            list.addView(thumbnail);
            Glide.with(this).load(file).into(thumbnail);
        }
    }
}
