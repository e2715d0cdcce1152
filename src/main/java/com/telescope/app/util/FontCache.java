/*
 * get() loads a typeface from the assets on the first request for a name and returns that same
 * object for the name afterwards; the map is static, so it lasts for the process.
 */
package com.telescope.app.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

// Typefaces from the assets, each loaded once.
public class FontCache {
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    public static Typeface get(Context context, String name) {
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), name);
            cache.put(name, typeface);
        }
        return typeface;
    }
}
