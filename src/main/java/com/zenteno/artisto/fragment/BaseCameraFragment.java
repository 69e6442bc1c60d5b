/*
 * Base fragment for video capture screens: it binds the camera controls, restores the output URI
 * and picture parameters, and starts a media store loader whose first video becomes a circular
 * thumbnail that opens a gallery picker. Recording state is split between the recording flag, the
 * mediaRecorder field and the start and end times kept by the host VideoCaptureConfig. Click
 * listeners flip that state through startRecording and stopRecording, while a Handler reposts the
 * Timer every 50 ms to refresh the duration text and progress bar. Subclasses supply the layout,
 * flash control and camera open and release. onAttach must run before onViewCreated, because
 * updateVideoButtonState writes to the host activity.
 */
package com.zenteno.artisto.fragment;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.smaper.artisto.R;
import com.zenteno.artisto.app.BaseSettingsActivity;
import com.zenteno.artisto.app.MediaPickerActivity;
import com.zenteno.artisto.app.Permission;
import com.zenteno.artisto.app.VideoCaptureConfig;
import com.zenteno.artisto.cmd.ArtistoCommand;
import com.zenteno.artisto.cmd.LoadImagesCommand.LoadImagesParams;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.MediaFilesLoader;
import com.zenteno.artisto.content.OffsetAndLimit;
import com.zenteno.artisto.fragment.widget.CircularBitmapTarget;
import com.zenteno.artisto.fragment.widget.media.CameraPictureParameters;
import com.zenteno.artisto.util.CameraController;
import com.zenteno.artisto.util.CameraUtils;
import com.zenteno.artisto.util.FileUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.EventLoggers;
import ru.pelraro.analytics.NullContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Base fragment for video capturing.
 * <p>
 * Binds the camera controls, runs the recording progress timer and loads the thumbnail
 * of the latest video from the media store.
 */
@LogConfig(logLevel = Level.D, logTag = "BaseCameraFragment")
public abstract class BaseCameraFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    public static final Log LOG = Log.getLog(BaseCameraFragment.class);

    /**
     * Activity for capture configuration.
     */
    protected VideoCaptureConfig activity;
    /**
     * Resulting file URI
     */
    protected String outputUri;
    /**
     * Media recorder
     */
    protected MediaRecorder mediaRecorder;
    /**
     * Created lazily by startProgressTimer and set back to null by stopProgressTimer; Timer
     * reposts itself only while this is non-null, so nulling it ends the update loop.
     */
    protected Handler handler;

    /**
     * Video capture button
     */
    protected ImageButton videoButton;
    /**
     * Camera switch button
     */
    protected ImageButton facingButton;
    /**
     * Video recording duration view
     */
    protected TextView durationView;

    /**
     * A single Runnable instance, so removeCallbacks in startProgressTimer and stopProgressTimer
     * can cancel the posts already queued for it.
     */
    private final Runnable timerTask = new Timer();
    /**
     * True between a successful startRecording and a stop; releaseRecorder reads it to decide
     * whether MediaRecorder.stop must be called.
     */
    private boolean recording;

    private ImageView lastImageView;
    private CheckBox flashlightCheckBox;
    /**
     * Created in onCreate with the current orientation, then replaced by the saved copy in
     * onViewCreated when the fragment is recreated.
     */
    private CameraPictureParameters pictureParameters;
    private CameraController cameraController;
    private ProgressBar progressBar;
    private View controlsFrame;
    private ViewGroup rootFrame;
    private View rootView;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cast matches the CommandStatus produced by the loader from onCreateLoader; a loader
        // delivering another type would throw ClassCastException here.
        handleLoadResult(loader, (CommandStatus) data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pictureParameters = new CameraPictureParameters();
        Configuration configuration = getResources().getConfiguration();
        // The portrait flag records the orientation at creation time only; it is not recomputed in
        // the later lifecycle callbacks.
        pictureParameters.portrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        cameraController = new CameraController();
    }

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // VideoCaptureConfig.
        this.activity = (VideoCaptureConfig) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the values under the same keys that onSaveInstanceState writes, and only when
        // the fragment is being recreated.
        if (savedInstanceState != null) {
            outputUri = savedInstanceState.getString("output_uri");
            pictureParameters = savedInstanceState.getParcelable("bundle_decorator_params");
        }
        // bindViews must come before setupListeners and updateVideoButtonState, which dereference
        // the bound view fields.
        bindViews(view);
        setupListeners();

        updateVideoButtonState();
        initPlaceholder();
        hideFacingButtonIfNeeded();
        initMediaLoader();
        View bottomDecor = view.findViewById(R.id.bottom_decor);
        ViewGroup.LayoutParams bottomDecorLayoutParam = bottomDecor.getLayoutParams();
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        // The decor height is the display height minus its width; for example a 1080 x 1920
        // display gives 1920 - 1080 = 840 px.
        bottomDecorLayoutParam.height = point.y - point.x;
    }

    /**
     * Returns true when a request had to be sent, so callers abandon the click; 159 is the request
     * code passed to Permission.requestAll.
     */
    private boolean requestPermissionsIfNeeded() {
        if (!Permission.isAllPermissionsGranted(getContext())) {
            Permission.requestAll(getActivity(), 159);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (requestPermissionsIfNeeded()) {
            return;
        }

        // The facing branch releases the current camera before opening one for the toggled
        // position, so the old one is freed first.
        if (view.getId() == R.id.facing) {
            activity.toggleCameraPosition();
            releaseCamera();
            openCamera();
        } else if (view.getId() == R.id.video) {
            if (recording) {
                stopRecording(false);
                recording = false;
            } else {
                // The flag takes whatever startRecording reports.
                recording = startRecording();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The progress timer and countdown text apply only to captures with a length limit.
        if (activity == null || !activity.hasLengthLimit()) {
            return;
        }

        // A start time of -1 means none is recorded yet. Only then is the current time passed to
        // setRecordingStart.
        if (activity.isCountdownImmediately() || activity.getRecordingStart() > -1) {
            if (activity.getRecordingStart() == -1) {
                long current = System.currentTimeMillis();
                activity.setRecordingStart(current);
            }
            // Posting the Timer right away shows the countdown from the first frame after resume.
            startProgressTimer();
        } else {
            // Without a running timer, the text only shows the length limit once.
            durationView.setText(String.format("%s", CameraUtils.formatDuration(activity.getLengthLimit())));
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("output_uri", outputUri);
        outState.putParcelable("bundle_decorator_params", pictureParameters);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing resets the start time to -1, so onResume then either sets a fresh start or shows
        // the full limit.
        resetRecordingState();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references lets the destroyed hierarchy be collected; Timer checks
        // durationView for null and stops reposting once it is gone.
        videoButton = null;
        facingButton = null;
        durationView = null;
        lastImageView = null;
        flashlightCheckBox = null;
        controlsFrame = null;
        rootFrame = null;
        rootView = null;
    }

    /**
     * Detach from host activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Timer, getCameraPosition and onResume check for a null activity after detach.
        activity = null;
    }

    /**
     * The layout must contain every id used in bindViews and onViewCreated, including
     * bottom_decor; a missing one leaves a null field that fails on its first use.
     */
    protected abstract int getLayoutResId();

    protected abstract void setFlashEnabled(boolean enabled);

    /**
     * Open camera.
     */
    public abstract void openCamera();

    /**
     * Close camera.
     */
    public abstract void releaseCamera();

    protected void initMediaLoader() {
        // Without all permissions the loader is not started, so no thumbnail appears for this
        // view.
        if (Permission.isAllPermissionsGranted(getContext())) {
            getLoaderManager().initLoader(Loaders.GET_FILES_FROM_MEDIA_STORE.getId(), null, BaseCameraFragment.this);
        }
    }

    protected void hideFacingButtonIfNeeded() {
        if (CameraUtils.isChromium()) {
            facingButton.setVisibility(View.GONE);
        }
    }

    private void initPlaceholder() {
    }

    private void bindViews(View view) {
        videoButton = (ImageButton) view.findViewById(R.id.video);
        facingButton = (ImageButton) view.findViewById(R.id.facing);
        lastImageView = (ImageView) view.findViewById(R.id.last_image_view);
        flashlightCheckBox = (CheckBox) view.findViewById(R.id.main_flashlight_btn);
        durationView = (TextView) view.findViewById(R.id.recordDuration);
        controlsFrame = view.findViewById(R.id.controlsFrame);
        rootFrame = (ViewGroup) view.findViewById(R.id.rootFrame);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    }

    private void setupListeners() {
        flashlightCheckBox.setOnCheckedChangeListener(new FlashToggleListener());
        videoButton.setOnClickListener(new VideoClickListener());
        facingButton.setOnClickListener(new FacingClickListener());
        lastImageView.setOnClickListener(new GalleryClickListener());
    }

    private void updateVideoButtonState() {
        // The button is activated only when a recorder exists and the flag is set, and the same
        // value is reported to the host through setRecorded.
        boolean isActivated = mediaRecorder != null && recording;
        videoButton.setActivated(isActivated);
        activity.setRecorded(isActivated);
    }

    /**
     * Return flashlightCheckBox used to enable flash light.
     */
    public CheckBox getFlashlightCheckBox() {
        return flashlightCheckBox;
    }

    public CameraController getCameraController() {
        return cameraController;
    }

    /**
     * Get output file.
     *
     * @return Output file.
     */
    @NonNull
    protected final File getOutputFile() {
        return FileUtils.createVideoFile(getContext());
    }

    //region Recording Control Method

    /**
     * Stop recording and release camera, recorder and progress timer.
     */
    public void resetRecordingState() {
        // -1 is the marker for no start time, checked by onResume, startRecording and Timer.
        activity.setRecordingStart(-1);
        releaseCamera();
        releaseRecorder();
        stopProgressTimer();
    }

    /**
     * Start recording progress timer.
     */
    public final void startProgressTimer() {
        // The bar starts full at 100 and Timer lowers it as the remaining time shrinks.
        progressBar.setProgress(100);
        // Removing pending posts before reposting keeps a single Timer chain running; new
        // Handler() binds to the calling thread's Looper.
        if (handler == null) {
            handler = new Handler();
        } else {
            handler.removeCallbacks(timerTask);
        }
        handler.post(timerTask);
    }

    public final int getCameraPosition() {
        // After detach this falls back to MediaRecorder.VideoSource.DEFAULT instead of reading the
        // host.
        return activity == null ? MediaRecorder.VideoSource.DEFAULT : activity.getCameraPosition();
    }

    public final int getCurrentCameraId() {
        // For camera position 2 the id comes from getBackCameraId, and for any other position from
        // getFrontCameraId.
        if (activity.getCameraPosition() == 2) {
            return activity.getBackCameraId();
        } else {
            return activity.getFrontCameraId();
        }
    }

    public final void stopProgressTimer() {
        if (handler != null) {
            // Nulling the handler also ends the Timer's self-reposting, which checks the field
            // before posting again.
            handler.removeCallbacks(timerTask);
            handler = null;
        }
    }


    public final void releaseRecorder() {
        if (mediaRecorder != null) {
            // stop is called only while recording; MediaRecorder.stop throws a RuntimeException
            // when no valid data was captured, and then the file at outputUri is deleted.
            if (recording) {
                try {
                    mediaRecorder.stop();
                } catch (Exception e) {
                    new File(Uri.parse(outputUri).getPath()).delete();
                    e.printStackTrace();
                }
                recording = false;
            }
            // reset and release free the recorder's native resources; nulling the field lets
            // updateVideoButtonState and later calls see that there is no recorder.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
    public boolean startRecording() {
        // For limited captures without an immediate countdown, the timer starts on the first
        // press; in immediate mode onResume has already started it.
        if (activity != null && activity.hasLengthLimit()) {
            if (!activity.isCountdownImmediately()) {
                if (activity.getRecordingStart() == -1) {
                    long current = System.currentTimeMillis();
                    activity.setRecordingStart(current);
                }
                startProgressTimer();
            }
        }
        activity.setRecorded(true);
        return true;
    }

    /**
     * Only a reached limit resets the bar. With false this does nothing.
     */
    public void stopRecording(boolean limitReached) {
        if (limitReached) {
            progressBar.setProgress(0);
        }
    }

    //endregion

    protected final void setErrorResult(final Exception e) {
        // The local activity shadows the VideoCaptureConfig field; getActivity returns null once
        // detached, so the result is set only while attached.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED,
                    new Intent()
                    .putExtra("mcam_error", e)
            );
        }
    }

    @Override
    public Loader<CommandStatus<?>> onCreateLoader(int i, Bundle bundle) {
        // Requests the first page of external video items: offset 0, limit 20.
        OffsetAndLimit param = new OffsetAndLimit(0, 20);
        final LoadImagesParams params = new LoadImagesParams(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                param);
        return new MediaFilesLoader(getContext(), params);
    }

    private void loadThumbnail(Uri uri) {
        // Glide decodes the first URI as a bitmap, center-crops it and hands it to a
        // CircularBitmapTarget that draws into lastImageView.
        CircularBitmapTarget target = new CircularBitmapTarget(getResources(), lastImageView);
        Glide.with(getContext()).load(uri)
                .asBitmap()
                .centerCrop()
                .into(target);
    }

    public void handleLoadResult(Loader<CommandStatus<?>> loader, CommandStatus<?> data) {
        // A status that is not OK leaves the thumbnail untouched; an empty list disables the
        // gallery shortcut, otherwise the first URI in the list is shown.
        if (ArtistoCommand.statusOK(data)) {
            List<Uri> images = ((List<Uri>) data.getData());
            if (images.isEmpty()) {
                lastImageView.setEnabled(false);
            } else {
                loadThumbnail(images.iterator().next());
            }
        }
    }

    private void openGalleryPicker() {
        Intent intent = new Intent(getActivity(), MediaPickerActivity.class);
        // The picker receives the external video content URI as its source through the extra.
        intent.putExtra("external_content_uri", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivity(intent);
        // Called right after startActivity so the slide animations apply to this transition.
        getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Progress Timer Task
     */
    private class Timer implements Runnable {

        @Override
        public void run() {
            // After detach or view destruction it returns without reposting, which ends the chain.
            if (activity == null || durationView == null) {
                return;
            }

            final long startTime = activity.getRecordingStart();
            final long stopTime = activity.getRecordingEnd();
            // With neither time set it also returns without reposting, so the timer stays off
            // until startProgressTimer posts it again.
            if (startTime == -1 && stopTime == -1) {
                return;
            }

            final long current = System.currentTimeMillis();
            // With an end time the text counts down to it; otherwise it counts up from the start
            // time.
            if (stopTime != -1) {
                if (current >= stopTime) {
                    // Once the end is reached the bar is zeroed, and the task still reposts itself
                    // afterwards.
                    stopRecording(true);
                } else {
                    // Despite the name, elapsedTime holds the time remaining until stopTime.
                    final long elapsedTime = stopTime - current;
                    durationView.setText(String.format("%s", CameraUtils.formatDuration(elapsedTime)));
                    final long maxVideoDuration = activity.getLengthLimit();
                    final float totalDuration = stopTime - startTime;
                    // Remaining share of the whole window: with start 0, end 10000 and current
                    // 4000, the remaining 6000 gives 60.
                    final float percentage = (elapsedTime * 1f) / totalDuration * 100f;
                    // The share of the limit covered by one 50 ms tick: with a limit of 10000 this
                    // is 0.5.
                    float tickPercentage = (50f / maxVideoDuration) * 100f;
                    LOG.d("chunk = " + tickPercentage);
                    LOG.d("progress = " + percentage);
                    // A percentage in [tick, 2 * tick), for example [0.5, 1), forces the bar to 0;
                    // because the next branch needs a non-zero bar, it then stays at 0 for the
                    // rest of the countdown.
                    if (percentage < 2 * tickPercentage && percentage >= tickPercentage) {
                        progressBar.setProgress(0);
                    } else if (progressBar.getProgress() != 0) {
                        // Rounded to the nearest whole percent, so 59.6 becomes 60.
                        int each = Math.round(percentage);
                        progressBar.setProgress(each);
                    }
                }
            } else {
                // Without an end time the text shows the time passed since startTime.
                durationView.setText(CameraUtils.formatDuration(current - startTime));
            }

            // Reposts every 50 ms while the handler exists; stopProgressTimer ends the loop by
            // nulling it.
            if (handler != null) {
                handler.postDelayed(this, 50);
            }
        }
    }

    private class GalleryClickListener implements View.OnClickListener {
        @Analytics(type = Analytics.Type.ACTION)
        @Override
        public void onClick(View v) {
            openGalleryPicker();
            ContextWrapper context;
            // When detached a NullContext is used and the instanceof check skips logging; the map
            // is empty, so the event carries no parameters.
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new NullContext();
            }
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            if (!(context instanceof NullContext)) {
                EventLoggers.getEventLogger(context).logEvent("Video_From_Gallery_Action", map);
            }
        }
    }

    private class FacingClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Same permission gate as the fragment's onClick; the camera is switched only once
            // every permission is granted.
            if (requestPermissionsIfNeeded()) {
                return;
            }
            activity.toggleCameraPosition();
            releaseCamera();
            openCamera();
        }
    }

    private class VideoClickListener implements View.OnClickListener {

        @Analytics(type = Analytics.Type.ACTION)
        @Override
        public void onClick(View v) {
            if (requestPermissionsIfNeeded()) {
                return;
            }
            // In video mode the press toggles recording; otherwise it goes to onVideoIdle, which
            // does nothing here.
            if (BaseSettingsActivity.isVideoMode(getContext())) {
                toggleRecording();
            } else {
                onVideoIdle();
            }
            ContextWrapper context;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new NullContext();
            }
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            if (!(context instanceof NullContext)) {
                EventLoggers.getEventLogger(context).logEvent("Video_Take_New_Action", map);
            }
        }

        protected void onVideoIdle() {

        }

        protected void toggleRecording() {
            if (recording) {
                stopRecording(false);
                recording = false;
                // After a stop the button is disabled and deactivated; nothing in this class sets
                // it enabled again.
                videoButton.setEnabled(false);
                videoButton.setActivated(false);
            } else {
                recording = startRecording();
            }
        }


    }

    private class FlashToggleListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // The subclass applies the flash state, and the checkbox is marked activated for both
            // checked and unchecked states.
            setFlashEnabled(isChecked);
            flashlightCheckBox.setActivated(true);
        }
    }
}
