package com.telescope.app.core;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;

// Tints the picture with one RGBA colour at the given intensity.
public class TintFilter extends GPUImageMonochromeFilter {
    public TintFilter(float intensity, float[] rgba) {
        // Intensity and the four colour parts go straight to the monochrome filter.
        super(intensity, rgba);
    }
}
