/*
 * Static helpers for the android.hardware.Camera pipeline: where capture files go, which focus
 * mode and preview size to use, and how sensor and display angles become a rotation. The selection
 * helpers take the lists the camera reports and fall back step by step, ending with the list's
 * first entry or an empty or null result, so callers must handle that. DisplayRotation works in
 * degrees: getDisplayRotation reads the screen rotation, and computeRotation combines it with the
 * sensor orientation through normalizeAngle and getOppositeRotation. Small separate helpers cover
 * storage state, duration text, color darkening and camera presence.
 */
package com.zenteno.artisto.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.smaper.artisto.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CameraUtils {

    private static final String tag = CameraUtils.class.getSimpleName();
    /**
     * Timestamp pattern for capture file names; it resolves only to the second, so two files named
     * in the same second get the same name.
     */
    public static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Returns the path of a new IMG_<timestamp>.jpg in the app's folder under public Pictures, or
     * null when external storage is not mounted (a toast tells the user) or the folder can't be
     * created. The file itself is not created.
     */
    public static File createImageFile(Context context) {
        File file = null;
        if (!CameraUtils.isExternalStorageMounted()) {
            Toast.makeText(context, R.string.photo_sdcard_absence_toast, Toast.LENGTH_SHORT).show();
        } else {
            File pictureDirectory = getPictureDirectory(context);
            if (!pictureDirectory.exists() && !pictureDirectory.mkdirs()) {
                Log.d(tag, "failed to create directory");
            } else {
                String timeStamp = CameraUtils.fileNameFormat.format(new Date());
                file = new File(pictureDirectory.getPath() + File.separator +
                        "IMG_" + timeStamp + ".jpg");
            }
        }
        return file;
    }

    @NonNull
    public static File getPictureDirectory(Context context) {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), context.getResources().getString(R.string.app_name));
    }

    /**
     * Directory for temporary capture files (IMG_/VID_): the app's cache directory.
     */
    @NonNull
    public static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }

    /**
     * Directory of the mask engine: its model and the masks, in the app's files directory. It is
     * created if it does not exist yet.
     */
    @NonNull
    public static File getMasksDirectory(Context context) {
        File dir = new File(context.getFilesDir(), "masks");
        dir.mkdirs();
        return dir;
    }

    /**
     * Writes the bytes as the whole content of the file.
     */
    public static void writeBytesToFile(File file, byte[] bytes) throws IOException {
        org.apache.commons.io.FileUtils.writeByteArrayToFile(file, bytes);
    }

    /**
     * Prefers continuous-picture, then continuous-video, then auto, and otherwise takes the first
     * mode in the list; a null or empty list gives an empty string. Each assignment inside a
     * condition sets focusMode to the mode just tested.
     */
    public static String chooseFocusMode(List<String> supportedFocusModes) {
        String result = "";
        String focusMode;
        if (contains(focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, supportedFocusModes)) {
            result = focusMode;
        } else if (contains(focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, supportedFocusModes)) {
            result = focusMode;
        } else if (contains(focusMode = Camera.Parameters.FOCUS_MODE_AUTO, supportedFocusModes)) {
            result = focusMode;
        } else if (supportedFocusModes != null && supportedFocusModes.size() > 0) {
            result = supportedFocusModes.get(0);
        }
        return result;
    }

    /**
     * Returns null for a null list or a zero surface side. Tries a ratio tolerance of 0.12, then
     * 0.30, then takes the first size in the list, so a non-empty list always yields a size.
     */
    public static Camera.Size chooseOptimalPreviewSize(List<Camera.Size> sizes, int surfaceWidth,
                                                       int surfaceHeight) {
        final double ASPECT_TOLERANCE_COUNT = 0.12;
        final double ASPECT_TOLERANCE_MAX   = 0.30;
        final int MAX_PREVIEW_WIDTH = 1024;

        if (sizes == null || 0 == surfaceWidth || 0 == surfaceHeight) {
            return null;
        }
        Camera.Size optimalSize = null;

        // Height over width of the surface is compared with width over height of each size, so a
        // portrait surface matches landscape camera sizes: a 1080x1920 surface gives 1.78, which
        // matches a 1920x1080 size.
        final double targetRatio = (double) surfaceHeight / surfaceWidth;

        optimalSize = findClosestSize(sizes, targetRatio, ASPECT_TOLERANCE_COUNT, MAX_PREVIEW_WIDTH);
        if (optimalSize == null) {
            optimalSize = findClosestSize(sizes, targetRatio, ASPECT_TOLERANCE_MAX, MAX_PREVIEW_WIDTH);
        }

        if (optimalSize == null && sizes.size() > 0) {
            optimalSize = sizes.get(0);
        }

        return optimalSize;
    }

    /**
     * Keeps the first size within the tolerance, then lets each later match replace it when
     * isBetterSizeCandidate agrees; returns null when no size is within tolerance.
     */
    private static Camera.Size findClosestSize(
            List<Camera.Size> sizes, double targetRatio, double ratioTolerance, int maxWidth) {
        Camera.Size optimalSize = null;
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ratioTolerance) {
                continue;
            }
            if (optimalSize == null ||
                    isBetterSizeCandidate(optimalSize, size, maxWidth)) {
                optimalSize = size;
            }
        }
        return optimalSize;
    }

    // A candidate replaces the current size only if it is at least maxWidth wide and narrower than the current one
    private static boolean isBetterSizeCandidate(Camera.Size current, Camera.Size candidate, int maxWidth) {
        // With maxWidth 1024, a 1280-wide candidate replaces a 1920-wide current size, while an
        // 800-wide candidate never replaces anything.
        boolean suitableSize = candidate.width < maxWidth;
        if (suitableSize) {
            return false;
        } else {
            return candidate.width < current.width;
        }
    }

    /**
     * A null collection counts as not containing the input; matching uses equals through indexOf.
     */
    public static boolean contains(String input, List<String> collection) {
        if (collection == null) {
            return false;
        } else {
            return collection.indexOf(input) >= 0;
        }
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * True only when both brand and manufacturer equal chromium, ignoring case.
     */
    public static boolean isChromium() {
        return Build.BRAND.equalsIgnoreCase("chromium") &&
                Build.MANUFACTURER.equalsIgnoreCase("chromium");
    }

    /**
     * Minutes are not folded into hours: 3725000 ms gives 62:05. Seconds are what remains after
     * the whole minutes.
     */
    public static String formatDuration(long durationMs){
        String duration = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(durationMs),
                TimeUnit.MILLISECONDS.toSeconds(durationMs) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMs)));
        return duration;
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @ColorInt
    public static int darkenColor(@ColorInt int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the value (brightness) is scaled, to 80%; hue and saturation are kept.
        hsv[2] *= .8f; // Darken in HSV space
        color = Color.HSVToColor(hsv);
        return color;
    }

    /**
     * cw is the display rotation in degrees. For a front camera, orientation 270 with cw 90 gives
     * (360 - 360 % 360) % 360 = 0. For a back camera, orientation 90 with cw 0 gives (90 - 0 +
     * 360) % 360 = 90.
     */
    public static int getCameraDisplayOrientation(int cw, Camera.CameraInfo info) {
        int rotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int c = info.orientation + cw;
            rotation = (360 - c % 360) % 360;
        } else {  // back-facing
            rotation = (info.orientation - cw + 360) % 360;
        }
        return rotation;
    }

    public static class DisplayRotation {

        /**
         * Maps 0 to 180, 90 to 270 and 270 to 90; any other value, 180 included, gives 0.
         */
        public static int getOppositeRotation(int rotation) {
            int result = 0;
            switch (rotation) {
                case 0: result = 180; break;
                case 90: result = 270; break;
                case 270: result = 90; break;
                default:
            }
            return result;
        }

        /**
         * Brings an angle into 0..360. 360 becomes 0, values above 360 drop by 360 until they are
         * at most 360 (720 gives 360), and negative values rise by 360 until they are no longer
         * below zero (-90 gives 270).
         */
        public static int normalizeAngle(int angle) {
            if (angle == 360) {
                return 0;
            } else if (angle > 360) {
                do {
                    angle = angle - 360;
                } while (angle > 360);
            } else if (angle < 0) {
                do {
                    angle = angle + 360;
                } while (angle < 0);
            }
            return angle;
        }

        public static int getDisplayRotation(Context context) {
            int result;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:  result = 0; break;
                case Surface.ROTATION_90: result = 90; break;
                case Surface.ROTATION_180: result = 180; break;
                case Surface.ROTATION_270: result = 270; break;
                default: result = 0;
            }
            return result;
        }

        /**
         * A display rotation of 0 is taken as 360 before subtracting, and normalizeAngle folds the
         * result back into range. Orientation 90 with display 0 gives 90 - 360 = -270, normalized
         * to 90. Orientation 180 with display 90 and mirroring gives 90, flipped to 270. Mirroring
         * applies only when the display rotation is 90 or 270.
         */
        public static int computeRotation(int orientation, int displayRotation, boolean mirrorOrientation) {
            boolean verticalRotation = isVerticalRotation(displayRotation);
            displayRotation = displayRotation == 0 ? 360 : displayRotation;
            int rotation = normalizeAngle(orientation - displayRotation);
            if (verticalRotation && mirrorOrientation) {
                rotation = getOppositeRotation(rotation);
            }
            return rotation;
        }

        /**
         * 360 also counts as horizontal, since normalizeAngle can return it.
         */
        public static boolean isHorizontalRotation(int rotation) {
            return rotation == 0 || rotation == 180 || rotation == 360;
        }

        public static boolean isVerticalRotation(int rotation) {
            return rotation == 90 || rotation == 270;
        }
    }
}
