/*
 * Chooses and applies a camera preview size through one strategy object picked per process from
 * the device's manufacturer and model. The static methods pass every call to that shared strategy.
 * chooseSize writes the chosen size into the given Camera.Parameters and returns it.
 * applyPreviewSize pushes a size into the live camera and copies it into a Size object the caller
 * owns. One device key maps to a subclass that takes a 16:9 requested size directly; all other
 * devices use the base rules.
 */
package com.zenteno.artisto.app;

import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

class CameraPreviewSizer {

    /**
     * Keys are the manufacturer and model joined by one space, matching the lookup in the static
     * block, so only an exact, case-sensitive match selects an entry.
     */
    private static final Map<String, PreviewSizeStrategy> DEVICE_STRATEGIES = new LinkedHashMap<String, PreviewSizeStrategy>() {
        {
            put("samsung GT-I9300", new SamsungPreviewSizeStrategy());
        }
    };

    /**
     * Set once in the static initializer and never reassigned, so every call in the process shares
     * this strategy.
     */
    private static PreviewSizeStrategy strategy;

    static {
        PreviewSizeStrategy deviceStrategy = DEVICE_STRATEGIES.get(Build.MANUFACTURER + " " + Build.MODEL);
        if (deviceStrategy != null) {
            strategy = deviceStrategy;
        } else {
            // Any device not in the map falls back to the base strategy, including one whose key
            // differs only in case or spacing.
            strategy = new PreviewSizeStrategy();
        }
    }

    public static Camera.Size chooseSize(final Camera.Parameters parameters,
                                         final Camera.Size cameraPreviewSize) {
        return strategy.chooseSize(parameters, cameraPreviewSize);
    }

    public static void applyPreviewSize(final Camera camera,
                                        final Camera.Size cameraPreviewSize,
                                        final Camera.Size currentPreviewSize) {
        strategy.applyPreviewSize(camera, cameraPreviewSize, currentPreviewSize);
    }

    private static class PreviewSizeStrategy {

        public Camera.Size chooseSize(final Camera.Parameters parameters,
                                      final Camera.Size cameraPreviewSize) {
            Camera.Size preferredPreviewSizeForVideo = parameters.getPreferredPreviewSizeForVideo();
            if (preferredPreviewSizeForVideo != null) {
                Log.d("Preview Adapter",
                        "Camera preferred preview size for video is " +
                                preferredPreviewSizeForVideo.width + "x" + preferredPreviewSizeForVideo.height);
            }

            Camera.Size result = null;
            // The video-preferred size always wins. The requested size is tried only when the
            // platform reports none: for example, with no preferred size and 1280x720 requested,
            // 1280x720 is chosen if it is in the supported list.
            if (preferredPreviewSizeForVideo != null) {
                parameters.setPreviewSize(preferredPreviewSizeForVideo.width, preferredPreviewSizeForVideo.height);
                result = preferredPreviewSizeForVideo;
            } else {
                for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                    if (size.width == cameraPreviewSize.width && size.height == cameraPreviewSize.height) {
                        parameters.setPreviewSize(cameraPreviewSize.width, cameraPreviewSize.height);
                        result = size;
                        break;
                    }
                }
            }

            // When no supported size matches, the parameters keep their current preview size and
            // that size is returned.
            if (result == null) {
                result = parameters.getPreviewSize();
            }

            return result;
        }

        public void applyPreviewSize(final Camera camera,
                                     final Camera.Size cameraPreviewSize,
                                     final Camera.Size currentPreviewSize) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(cameraPreviewSize.width, cameraPreviewSize.height);
            camera.setParameters(parameters);
            // The result is copied into the caller's Size rather than returned, so the caller's
            // reference sees the applied size. This happens after setParameters, so a throw there
            // leaves the copy unchanged.
            currentPreviewSize.width = cameraPreviewSize.width;
            currentPreviewSize.height = cameraPreviewSize.height;
        }
    }

    private static class SamsungPreviewSizeStrategy extends PreviewSizeStrategy {

        @Override
        public Camera.Size chooseSize(final Camera.Parameters parameters,
                                      final Camera.Size cameraPreviewSize) {
            Camera.Size result;
            // Both sides are cast to float before dividing. Because 1920/1080 and 1280/720 produce
            // the same float as 16f/9f, such sizes are taken without checking the supported list.
            // A zero height gives infinity or NaN, which never equals the ratio and falls through
            // to the base rules.
            float cameraPreviewAspectRatio = ((float) cameraPreviewSize.width) / ((float) cameraPreviewSize.height);
            if (cameraPreviewAspectRatio == (16f / 9f)) {
                parameters.setPreviewSize(cameraPreviewSize.width, cameraPreviewSize.height);
                result = cameraPreviewSize;
            } else {
                result = super.chooseSize(parameters, cameraPreviewSize);
            }

            return result;
        }
    }
}
