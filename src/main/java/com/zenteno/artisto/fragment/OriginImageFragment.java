/*
 * Crop screen for a single photo passed as extra_file in the activity's intent. DecodeBitmapTask
 * decodes the picture off the main thread, with the screen size as its target. The result is shown
 * in a CropTransformerView with the confirm menu enabled; a failed decode shows the error view
 * instead. Confirm hides the image and menu, shows the animated progress and restarts the crop
 * loader, whose result opens the filters screen with the cropped file path. At crop time and on
 * decode failure, crop details are built into a text report that is logged only when the crop size
 * truncates to zero.
 */
package com.zenteno.artisto.fragment;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.smaper.artisto.R;
import com.zenteno.artisto.cmd.BaseCmd;
import com.zenteno.artisto.cmd.CropPhotoCommand;
import com.zenteno.artisto.cmd.DecodeBitmapCmd;
import com.zenteno.artisto.content.CustomCommandLoader;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.fragment.widget.CropTransformerView;
import com.zenteno.artisto.util.resize.ImageResizeUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.EventLoggers;
import ru.pelraro.analytics.NullContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class OriginImageFragment extends ShareIntentFragment implements LoaderManager.LoaderCallbacks<CommandStatus<?>> {


    private View rootView;
    private CropTransformerView imageView;
    private Uri fileUri;
    private View progressView;
    /**
     * Created once by showProgress and reused for every later progress display; hideProgress stops
     * it.
     */
    private AnimationDrawable progressAnimation;
    private View errorView;

    public OriginImageFragment() {
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The path is read from the activity's intent, not the fragment arguments. A missing extra
        // makes creation fail with IllegalArgumentException.
        final String file = getActivity().getIntent().getExtras().getString("extra_file");
        if (file == null) {
            throw new IllegalArgumentException("File id not found");
        }
        fileUri = Uri.fromFile(new File(file));
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.image_fragment, null, false);

        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        progressView = rootView.findViewById(R.id.progress);
        imageView = (CropTransformerView) rootView.findViewById(R.id.image);
        // The image stays hidden until the decode result arrives.
        imageView.setVisibility(View.GONE);
        errorView = rootView.findViewById(R.id.error_message);

        // The decode result is delivered through onPostExecute on the main thread, which cannot
        // run before this method returns. So showProgress runs before the task's hideProgress.
        loadBitmap();
        showProgress();

        return rootView;
    }

    private void loadBitmap() {
        final DecodeBitmapCmd.DecodeParams params = new DecodeBitmapCmd.DecodeParams
                (getScreenSize(), new File(fileUri.getPath()));

        final DecodeBitmapTask decodeTask = new DecodeBitmapTask(OriginImageFragment.this);
        decodeTask.execute(params);
    }

    /**
     * The display's pixel size, for example 1080 by 1920, is the size handed to the decoder.
     */
    private DecodeBitmapCmd.ImageSize getScreenSize() {
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new DecodeBitmapCmd.ImageSize(metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    public Uri getFileUri() {
        return fileUri;
    }

    @Override
    public Loader<CommandStatus<?>> onCreateLoader(final int id, final Bundle args) {

        // The crop uses the bitmap and matrix currently in the view, so the loader must be created
        // after a successful decode. The minimum side is truncated to int here.
        final CropPhotoCommand.CropParams cropParams =
                new CropPhotoCommand.CropParams(imageView.getBitmap(),
                        imageView.getCropMatrix(), (int) imageView.getMinSide(), getFileUri());
        // Every crop attempt also builds the zero-size report. It is logged only when getMinSide
        // truncates to 0, for example when it is 0.7.
        reportCropError(new CropParams(imageView.getDrawable(), imageView.getBitmap(), fileUri, imageView.getMinSide()));
        return new CustomCommandLoader(getContext().getApplicationContext(), cropParams);
    }

    @Override
    public void onLoadFinished(final Loader<CommandStatus<?>> loader, final CommandStatus<?> data) {
        handleLoadResult(loader, data);
    }

    public void handleLoadResult(final Loader<CommandStatus<?>> loader, final CommandStatus<?> data) {
        // Any finished crop hides the progress and shows the image again. A failed crop also
        // brings the menu back so confirm can be pressed again.
        if (BaseCmd.statusOK(data)) {
            // A successful status carries a CropResult, and its path is sent to the filters screen
            // before the progress is cleared.
            final CropPhotoCommand.CropResult cropResult = (CropPhotoCommand.CropResult) data.getData();
            openFilters(cropResult.getPath());
            hideProgress();
            imageView.setVisibility(View.VISIBLE);
        } else {
            hideProgress();
            imageView.setVisibility(View.VISIBLE);
            setHasOptionsMenu(true);
        }
    }

    private void openFilters(final String path) {
        // The filters screen gets the cropped path under the video_file extra, on the intent from
        // getActivityIntent with the OPEN_FILTERS action.
        startActivity(getActivityIntent().setAction("com.smaper.artisto.OPEN_FILTERS")
                .putExtra("video_file", path));
    }

    /**
     * Expects showProgress to have installed the animated background. This method stops that
     * animation and clears the background, so each call must follow a showProgress.
     */
    private void hideProgress() {
        ((AnimationDrawable) progressView.getBackground()).stop();
        progressView.setBackground(null);
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(final Loader<CommandStatus<?>> loader) {
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.video_editor_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The image and menu stay hidden until the crop finishes, so confirm cannot be pressed
        // twice. restartLoader, not initLoader, makes each confirm build a new crop from the
        // current matrix instead of reusing an old result.
        if (item.getItemId() == R.id.confirm_trim_video) {
            imageView.setVisibility(View.GONE);
            setHasOptionsMenu(false);
            showProgress();
            getLoaderManager().restartLoader(Loaders.CROP_MEDIA_LOADER.getId(), null, this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu is offered only while the image is visible, that is, after a successful decode
        // and outside a running crop.
        setHasOptionsMenu(imageView.getVisibility() == View.VISIBLE);
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);

        // The animation drawable is built on first use, from the application context.
        if (progressAnimation == null) {
            progressAnimation = ImageResizeUtils.getProgressDrawable(getContext().getApplicationContext());
        }
        progressView.setBackground(progressAnimation);
        progressAnimation.start();
    }


    @Analytics(
            name = "Crop_Photo",
            type = Analytics.Type.ERROR
    )
    private void reportCropError(@Analytics.Param2(evaluatorClass = "com.zenteno.artisto.fragment.OriginImageFragment.CropErrorEvaluator", name = "data") final CropParams cropParams) {

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        // A new reporter is made per call. Its isSizeNonZero is set only by describeCrop, so the
        // description must be built before the flag is read.
        final CropErrorReporter cropErrorReporter = new CropErrorReporter();
        params.put("data", String.valueOf(cropErrorReporter.describeCrop(cropParams)));
        boolean sizeNotZero = cropErrorReporter.isSizeNonZero();
        // only a zero crop size is reported, and only while attached to an activity
        if (!(context instanceof NullContext) && !sizeNotZero) {
            EventLoggers.getEventLogger(context).logEvent("Crop_Photo_Error", params);
        }
    }


    /**
     * Decodes the bitmap on a background thread and applies it to the fragment on the main thread.
     * It holds the fragment weakly and the application context strongly, so a closed screen can be
     * collected while decoding continues.
     */
    private static class DecodeBitmapTask extends AsyncTask<DecodeBitmapCmd.DecodeParams, Void, CommandStatus<?>> {

        private final WeakReference<OriginImageFragment> fragmentRef;
        private final Context appContext;

        public DecodeBitmapTask(final OriginImageFragment fragment) {
            this.fragmentRef = new WeakReference<OriginImageFragment>(fragment);
            // The fragment must be attached when the task is created, because its context is read
            // here.
            appContext = fragment.getContext().getApplicationContext();
        }


        @Override
        protected CommandStatus<?> doInBackground(final DecodeBitmapCmd.DecodeParams... params) {
            return executeDecode(params);
        }

        @Override
        protected void onCancelled() {
            super.onPostExecute(null);
        }

        @Override
        protected void onPostExecute(final CommandStatus<?> result) {
            applyResult(result);
        }

        protected CommandStatus<?> executeDecode(final DecodeBitmapCmd.DecodeParams... params) {
            // Only the first params entry is decoded; any extra entries are ignored.
            final DecodeBitmapCmd.DecodeParams first = params[0];
            return (CommandStatus<?>) new DecodeBitmapCmd(appContext, first).execute();
        }

        protected void applyResult(final CommandStatus<?> result) {

            super.onPostExecute(result);
            final OriginImageFragment fragment = fragmentRef.get();
            // Results for a collected or detached fragment are dropped.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            if (BaseCmd.statusOK(result)) {
                // On success the data is a pair of the decoded drawable and the image orientation,
                // and the orientation goes to setImageOrientation.
                final Pair<BitmapDrawable, Integer> data = (Pair<BitmapDrawable, Integer>) result.getData();
                final BitmapDrawable drawable = data.first;
                fragment.imageView.applyDrawable(drawable);
                fragment.imageView.setVisibility(View.VISIBLE);
                fragment.imageView.setImageOrientation(data.second);
                fragment.setHasOptionsMenu(true);
                fragment.hideProgress();
            } else {

                // The failure branch reads the same pair from the status, so a failed decode is
                // expected to still carry the drawable. It is reported with size 0, which passes
                // the zero-size check, so it is logged whenever the fragment is attached.
                final Pair<BitmapDrawable, Integer> data = (Pair<BitmapDrawable, Integer>) result.getData();
                final BitmapDrawable drawable = data.first;
                fragment.reportCropError(new CropParams(drawable, drawable.getBitmap(), fragment.fileUri, 0));
                fragment.imageView.setVisibility(View.GONE);
                fragment.setHasOptionsMenu(false);
                fragment.imageView.setImageOrientation(data.second);
                fragment.hideProgress();
                fragment.errorView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Snapshot of what was on screen, used only to build the text report. size is the view's
     * minimum side as a float.
     */
    static class CropParams {

        private final Drawable drawable;
        private final Bitmap bitmap;
        private final Uri fileUri;
        private final float size;

        public CropParams(final Drawable drawable, final Bitmap bitmap, final Uri fileUri, final float size) {
            this.drawable = drawable;
            this.bitmap = bitmap;
            this.fileUri = fileUri;
            this.size = size;
        }
    }

    static class CropErrorReporter {

        private boolean sizeNonZero;

        public CropErrorReporter() {
        }

        /**
         * Takes an Object and casts it to CropParams, so any other type throws ClassCastException.
         */
        public String describe(Object object) {
            return describeCrop((CropParams) object);
        }

        /**
         * Sets sizeNonZero from the truncated size and returns one line of details. For example,
         * size 0.7 gives "Size : 0.7 Size(int) : 0", followed by the bitmap's width and height (0
         * and 0 when the bitmap is null), the drawable's intrinsic size, the file path and its
         * length in bytes (0 if the file is absent). drawable and fileUri must be non-null.
         */
        public String describeCrop(final CropParams cropParams) {

            sizeNonZero = (int) cropParams.size != 0;
            final StringBuilder stringBuilder = new StringBuilder();
            return stringBuilder.append("Size : ").append(cropParams.size).append(" Size(int) : ").append((int) cropParams.size)
                    .append(" Bitmap : ").append(cropParams.bitmap).append("  w=").append(cropParams.bitmap == null ? 0 : cropParams.bitmap.getWidth())
                    .append("  h=").append(cropParams.bitmap != null ? cropParams.bitmap.getHeight() : 0).append(" Drawable w=")
                    .append(cropParams.drawable.getIntrinsicWidth()).append("Xh=").append(cropParams.drawable.getIntrinsicHeight())
                    .append("Xh= File=").append(cropParams.fileUri.getPath()).append(" FileSize=").append(new File
                            (cropParams.fileUri.getPath()).length()).toString();
        }

        public boolean isSizeNonZero() {
            return sizeNonZero;
        }
    }
}
