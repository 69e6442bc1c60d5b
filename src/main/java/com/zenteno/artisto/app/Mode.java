/*
 * Defines three capture modes, each bundling a label and a constant-name string resource, a MIME
 * pattern, a media-store content URI and two flags with its own recording limit, output file,
 * render thread and camera sizes. Size choice goes through the nested SizeSelector. A subclass
 * supplies the candidate capture sizes and a preview-size hint. The base class sorts the
 * candidates by a score that favors 4:3 near 640x480, takes the best one and asks SizeMatcher for
 * a preview size to pair with it. PHOTO works from picture sizes and also writes the chosen size
 * into the parameters, while VIDEO and LOOP work from video sizes.
 */
package com.zenteno.artisto.app;

import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.StringRes;
import android.util.Pair;

import com.smaper.artisto.R;
import com.zenteno.artisto.util.FileUtils2;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public enum Mode {
    /**
     * Image MIME and the images collection URI; the only-auto-stop flag is true and the counter
     * flag is false.
     */
    PHOTO(R.string.mode_photo,  R.string.mode_photo_const, "image/*", true,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false) {
        @SuppressWarnings("deprecation")
        @Override
        public Pair<Camera.Size, Camera.Size> getPreviewSize(final Camera.Parameters parameters) {
            // The returned pair holds the capture size first and the preview size second; the
            // selector also calls setPictureSize on these same parameters.
            return new Mode.SizeSelector.PictureSizeSelector(parameters).selectSizes();
        }

        // Returns a File to write the capture into.
        @Override
        public File createOutputFile(final Context context) {
            return FileUtils2.createImageFile(context);
        }

        @Override
        public long getLimit(final Context context) {
            return BaseSettingsActivity.getVideoLimit(context);
        }
        @Override
        public CameraSurfaceActivity.RenderThread instantiatePreviewThread(CameraSurfaceActivity activity) {
            return activity.createRenderThread();
        }
    },
    /**
     * The only mode whose only-auto-stop flag is false; the counter is allowed.
     */
    VIDEO(R.string.mode_video,  R.string.mode_video_const, "video/*", false,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true) {

        @Override
        public long getLimit(final Context context) {
            return BaseSettingsActivity.getVideoLimit(context);
        }

        @SuppressWarnings("deprecation")
        @Override
        public Pair<Camera.Size, Camera.Size> getPreviewSize(final Camera.Parameters parameters) {
            return new Mode.SizeSelector.VideoSizeSelector(parameters).selectSizes();
        }

        @Override
        public File createOutputFile(final Context context) {
            return FileUtils2.createVideoFile(context);
        }
        @Override
        public CameraSurfaceActivity.RenderThread instantiatePreviewThread(CameraSurfaceActivity activity) {
            return activity.createRenderThread();
        }
    },
    /**
     * Same MIME and URI as VIDEO, but auto-stop only, and its limit comes from a separate
     * boomerang setting.
     */
    LOOP(R.string.mode_loop,  R.string.mode_loop_const, "video/*", true,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true) {
        @Override
        public long getLimit(final Context context) {
            return BaseSettingsActivity.getBoomerangVideoLimit(context);
        }

        @SuppressWarnings("deprecation")
        @Override
        public Pair<Camera.Size, Camera.Size> getPreviewSize(final Camera.Parameters parameters) {
            return new Mode.SizeSelector.VideoSizeSelector(parameters).selectSizes();
        }

        @Override
        public File createOutputFile(final Context context) {
            return FileUtils2.createVideoFile(context);
        }

        @Override
        public CameraSurfaceActivity.RenderThread instantiatePreviewThread(CameraSurfaceActivity activity) {
            return activity.createRenderThread();
        }
    };

    @StringRes
    private final int mLabel;
    private final int mConstName;
    private final String mMime;
    private final boolean mOnlyAutoStop;
    private final boolean mCounterAllowed;
    private final Uri mMediaUri;

    /**
     * The URI comes fifth and the counter flag sixth, so each constant passes the only-auto-stop
     * flag fourth and the counter flag last.
     */
    private Mode(@StringRes final int label,
                 @StringRes final int constName,
                 final String mime,
                 final boolean onlyAutoStop,
                 final Uri mediaUri,
                 final boolean counter) {
        mLabel = label;
        mConstName = constName;
        mMime = mime;
        mOnlyAutoStop = onlyAutoStop;
        mCounterAllowed = counter;
        mMediaUri = mediaUri;
    }

    @StringRes
    public int getLabel() {
        return mLabel;
    }

    @StringRes
    public int getConstName() {
        return mConstName;
    }

    public String getMime() {
        return mMime;
    }

    public boolean onlyAutoStopAllowed() {
        return mOnlyAutoStop;
    }

    public boolean isCounterAllowed() {
        return mCounterAllowed;
    }

    public Uri getMediaUri() {
        return mMediaUri;
    }

    /**
     * Each of the three constants overrides all four abstract methods below.
     */
    public abstract long getLimit(final Context context);

    @SuppressWarnings("deprecation")
    public abstract Pair<Camera.Size, Camera.Size> getPreviewSize(final Camera.Parameters parameters);

    public abstract File createOutputFile(final Context context);

    public abstract CameraSurfaceActivity.RenderThread instantiatePreviewThread(CameraSurfaceActivity activity);

    /**
     * Template for size choice: subclasses give the candidate list and the preview hint, and
     * selectSizes does the scoring and picking.
     */
    private static abstract class  SizeSelector {

        private final Camera.Parameters parameters;

        public SizeSelector(final Camera.Parameters parameters) {
            this.parameters = parameters;
        }

        @SuppressWarnings("deprecation")
        public Camera.Parameters getParameters() {
            return parameters;
        }

        @SuppressWarnings("deprecation")
        public Pair<Camera.Size, Camera.Size> selectSizes() {
            List<Camera.Size> sizes = getSupportedSizes();
            // A null or empty list, such as no separate video sizes, falls back to the preview
            // sizes, so the capture size then comes from the preview list.
            if(sizes == null || sizes.size() == 0) {
                sizes = getParameters().getSupportedPreviewSizes();
            }
            // Sorts ascending by sizeScore, best first. Collections.sort is stable, so sizes with
            // equal scores keep the order the camera reported.
            Collections.sort(sizes, new SizeComparator());
            logSizes(sizes);
            // If the fallback list is empty as well, get(0) throws IndexOutOfBoundsException.
            final Camera.Size first = firstSize(sizes);
            final Camera.Size preview = pickPreviewSize(first);
            return new Pair<>(first, preview);
        }

        protected abstract Camera.Size pickPreviewSize(final Camera.Size first);

        protected abstract List<Camera.Size> getSupportedSizes();

        // lower the better
        @SuppressWarnings("deprecation")
        private static double sizeScore(Camera.Size s) {
            // prefers a 4:3 aspect ratio and a resolution close to 640x480, smaller ones weigh double
            float aspect = ((float)s.width) / ((float)s.height);
            // Example: 1280x720 gives p1 = |1.333 - 1.778| = 0.444 and p2 = (921600 - 307200) /
            // 307200 = 2.0, for a score of 2.444. 320x240 gives p1 = 0 and p2 = 2 * 230400 /
            // 307200 = 1.5, for 1.5. 640x480 scores 0.
            float res = s.width * s.height;
            float p1 = Math.abs(4f/3f - aspect);
            float p2 = res - 640 * 480;
            // Doubling only the shortfall makes a size below 640x480 cost twice as much as one the
            // same number of pixels above it.
            if (p2 < 0) {
                p2 = -2f * p2;
            }
            p2 = p2 / (640 * 480);
            return p1 + p2;
        }

        // best scored size, the list is sorted before this is called
        @SuppressWarnings("deprecation")
        private Camera.Size firstSize(final List<Camera.Size> sizes) {
            return sizes.get(0);
        }

        @SuppressWarnings("deprecation")
        private static void logSizes(final List<Camera.Size> sizes) {
            for (Camera.Size s : sizes) {
                CameraSurfaceActivity.LOG.d("size w = " + s.width + " h = " + s.height + " k = " + sizeScore(s));
            }
        }


        private static final class VideoSizeSelector extends SizeSelector {
            public VideoSizeSelector(final Camera.Parameters params) {
                super(params);
            }

            @SuppressWarnings("deprecation")
            @Override
            protected Camera.Size pickPreviewSize(final Camera.Size picture) {
                // Uses the camera's preferred preview size for video as the hint.
                return SizeMatcher.choosePreviewSize(getParameters(), picture, getParameters().getPreferredPreviewSizeForVideo());
            }

            @SuppressWarnings("deprecation")
            @Override
            protected List<Camera.Size> getSupportedSizes() {
                return getParameters().getSupportedVideoSizes();
            }



        }



        private static final class PictureSizeSelector extends SizeSelector {
            public PictureSizeSelector(final Camera.Parameters params) {
                super(params);
            }

            @SuppressWarnings("deprecation")
            @Override
            protected Camera.Size pickPreviewSize(final Camera.Size picture) {
                // Uses the currently set preview size as the hint.
                return SizeMatcher.choosePreviewSize(getParameters(), picture, getParameters().getPreviewSize());
            }

            @SuppressWarnings("deprecation")
            @Override
            protected List<Camera.Size> getSupportedSizes() {
                return getParameters().getSupportedPictureSizes();
            }

            @SuppressWarnings("deprecation")
            @Override
            public Pair<Camera.Size, Camera.Size> selectSizes() {
                final Pair<Camera.Size, Camera.Size> result = super.selectSizes();
                // Runs only after the base selection, so the picture size stored is the
                // best-scored one.
                getParameters().setPictureSize(result.first.width, result.first.height);
                return result;
            }
        }

        static class SizeComparator implements Comparator {

            @Override
            public int compare(Object lhs, Object rhs) {
                // Raw Comparator, so any element that is not a Camera.Size makes the cast throw
                // ClassCastException.
                return compareSizes((Camera.Size) lhs, (Camera.Size) rhs);
            }

            @SuppressWarnings("deprecation")
            public int compareSizes(Camera.Size lhsSize, Camera.Size rhsSize) {
                double  aScore = sizeScore(lhsSize);
                double bScore = sizeScore(rhsSize);
                // Compares the doubles directly instead of subtracting and casting, so small score
                // gaps such as 0.3 still order correctly rather than truncating to 0.
                return (aScore < bScore) ? -1 : (aScore > bScore) ? 1 : 0;
            }
        }

    }

}
