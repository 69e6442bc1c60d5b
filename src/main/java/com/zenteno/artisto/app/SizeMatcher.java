package com.zenteno.artisto.app;

import android.hardware.Camera;

/**
 * Matches a camera preview size to a capture size.
 */
class SizeMatcher {

    /**
     * The supported preview size with the capture size's aspect ratio that is nearest in area to
     * the preferred size; the preferred size when no preview size has that aspect ratio.
     */
    @SuppressWarnings("deprecation")
    static Camera.Size choosePreviewSize(Camera.Parameters parameters, Camera.Size picture, Camera.Size preferred) {
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width * picture.height == size.height * picture.width
                    && (best == null || areaDistance(size, preferred) < areaDistance(best, preferred))) {
                best = size;
            }
        }
        return best == null ? preferred : best;
    }

    @SuppressWarnings("deprecation")
    private static long areaDistance(Camera.Size a, Camera.Size b) {
        return Math.abs((long) a.width * a.height - (long) b.width * b.height);
    }
}
