package com.zenteno.artisto.app.gles;

import android.hardware.Camera;

import java.util.List;

/**
 * Frame rate choice for the camera preview. Rates are in thousandths of a frame per second, as
 * Camera.Parameters gives them.
 */
public class CameraFpsUtils {

    /**
     * Sets the highest fixed preview rate (a range whose minimum equals its maximum) that is not
     * above the desired one and returns it. Without such a range the parameters stay as they are
     * and the upper bound of their current range is returned.
     */
    public static int chooseFixedPreviewFps(Camera.Parameters parameters, int desiredThousandFps) {
        int[] chosen = null;
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges != null) {
            for (int[] range : ranges) {
                int min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                if (min == max && max <= desiredThousandFps
                        && (chosen == null || max > chosen[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])) {
                    chosen = range;
                }
            }
        }
        if (chosen != null) {
            parameters.setPreviewFpsRange(chosen[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    chosen[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            return chosen[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
        }
        int[] current = new int[2];
        parameters.getPreviewFpsRange(current);
        return current[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
    }
}
