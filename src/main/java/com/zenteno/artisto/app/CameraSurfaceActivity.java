/*
 * Shows a live camera preview drawn with OpenGL on a SurfaceView and records it to a video file.
 * The activity runs on the main thread and drives a RenderThread through RenderHandler messages
 * (surface lifecycle, start and stop of the recorder, shutdown). The RenderThread owns the Camera,
 * the EGL context, the SurfaceTexture and the MediaRecorder, and reports back through MainHandler
 * with the preview size and the recording results. A Timer runnable updates a countdown or an
 * elapsed time every 50 ms from startTime and stopTime, which come from the configured video
 * limit. onResume starts the render thread only when every permission is granted, and onPause
 * stops that thread and joins it.
 */
package com.zenteno.artisto.app;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.smaper.artisto.R;
import com.zenteno.artisto.app.gles.CameraFpsUtils;
import com.zenteno.artisto.app.gles.Drawable2d;
import com.zenteno.artisto.app.gles.EglCore;
import com.zenteno.artisto.app.gles.GlRectRenderer;
import com.zenteno.artisto.app.gles.ShapeDrawable;
import com.zenteno.artisto.app.gles.Texture2dProgram;
import com.zenteno.artisto.app.gles.WindowSurface;
import com.zenteno.artisto.cmd.ArtistoCommand;
import com.zenteno.artisto.cmd.LoadImagesCommand;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.MediaFilesLoader;
import com.zenteno.artisto.content.OffsetAndLimit;
import com.zenteno.artisto.fragment.widget.CircularBitmapTarget;
import com.zenteno.artisto.util.CameraController;
import com.zenteno.artisto.util.CameraUtils;
import com.zenteno.artisto.util.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CameraSurfaceActivity")
public class CameraSurfaceActivity extends AbstractArtistoActivity
        implements LoaderManager.LoaderCallbacks, SurfaceHolder.Callback {

    /**
     * Static so the nested static handler and thread classes can log through it as well.
     */
    static final Log LOG = Log.getLog(CameraSurfaceActivity.class);
    /**
     * Created lazily by startTimer on the main thread. Null means no timer chain is running, and
     * Timer stops reposting itself once stopTimer clears it.
     */
    protected Handler timerHandler;
    protected ImageButton recordButton;
    protected CheckBox facingCheckBox;
    protected TextView durationText;
    /**
     * String form of outputUri, refreshed in onResume and put into every RecordResult that the
     * activity sends to the render thread.
     */
    protected String videoUri;
    /**
     * Non-null only between startRenderThread and stopRenderThread, so UI actions test it before
     * sending messages.
     */
    private RenderThread renderThread;
    private CheckBox flashlightCheckBox;
    private MainHandler mainHandler;
    private ImageView lastImageView;
    private CameraController cameraController;
    /**
     * Written only on the main thread, by startRecording and by MainHandler when start or stop
     * results arrive.
     */
    private boolean recording;
    /**
     * Epoch milliseconds. -1 means unset. setStartTime derives stopTime from it when a limit
     * exists.
     */
    private long startTime = -1L;
    private long stopTime = -1L;
    /**
     * From settings; -1 means unlimited. With a limit of 15000 and a start at T, stopTime becomes
     * T + 15000.
     */
    private long maxDuration = -1L;
    private ProgressBar progressBar;
    private SurfaceHolder surfaceHolder;
    private View controlsView;
    /**
     * Made once per activity instance, so every recording and every RenderThread created by this
     * instance writes to the same path.
     */
    private Uri outputUri;

    /**
     * A single instance, so removeCallbacks can cancel whichever post of it is pending.
     */
    private final Runnable timerRunnable = new Timer();

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader made in onCreateLoader delivers a CommandStatus, so the raw data can be cast
        // to it.
        handleLoaderResult(loader, (CommandStatus) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_texture_from_camera);
        // Read once per creation; a changed setting takes effect only when the activity is created
        // again.
        maxDuration = BaseSettingsActivity.getVideoLimit(getApplicationContext());
        // Must exist before any RenderThread is built, because createRenderThread passes it in for
        // results.
        mainHandler = new MainHandler(this);

        initViews();
        applyPrimaryColor();
        cameraController = new CameraController();
        // The output file is created up front; onResume copies its string into videoUri.
        outputUri = Uri.fromFile(createOutputFile());
    }

    private void initViews() {
        initSurfaceCallback();
        recordButton = (ImageButton) findViewById(R.id.video);
        facingCheckBox = (CheckBox) findViewById(R.id.facing);
        lastImageView = (ImageView) findViewById(R.id.last_image_view);
        flashlightCheckBox = (CheckBox) findViewById(R.id.main_flashlight_btn);
        durationText = (TextView) findViewById(R.id.recordDuration);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        controlsView = findViewById(R.id.full_controls_container);
        initListeners();
    }

    /**
     * Surface callbacks may arrive before or after the render thread starts. The cached
     * surfaceHolder covers the case where the thread starts later.
     */
    private void initSurfaceCallback() {
        ((SurfaceView) findViewById(R.id.cameraOnTexture_surfaceView))
                .getHolder().addCallback(this);
    }


    private void initListeners() {
        flashlightCheckBox.setOnCheckedChangeListener(new FlashlightCheckListener());
        recordButton.setOnClickListener(new RecordClickListener());
        facingCheckBox.setOnCheckedChangeListener(new FacingCheckListener());
        lastImageView.setOnClickListener(new OpenMediaPickerListener());
    }

    /**
     * Cancels the pending tick and drops the handler so that Timer does not repost itself. A
     * second call does nothing.
     */
    public final void stopTimer() {
        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler = null;
        }
    }

    /**
     * The checked state selects the front lens. It feeds getCameraId for messages and the lens
     * choice in createRenderThread.
     */
    public boolean isFrontCamera() {
        return facingCheckBox.isChecked();
    }

    /**
     * Resets only startTime, so a later stop result does not open the filters again. The filters
     * screen opens only while a render thread exists. After onPause the stop result arrives once
     * stopRenderThread has cleared renderThread, so nothing is launched then.
     */
    public void onVideoRecorded(@Nullable String videoFile) {
        setStartTimeReset(-1);
        if (renderThread != null) {
            Bundle extras = new Bundle();
            Intent intent = createVideoFiltersIntent(Uri.parse(videoFile)
                    .getPath());
            intent.putExtras(extras);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    @NonNull
    private Intent createVideoFiltersIntent(String videoFile) {
        Intent intent = new Intent(CameraSurfaceActivity.this, VideoFiltersActivity.class);
        intent.putExtra("video_file", videoFile);
        intent.putExtra("bundle_squared_images", false);
        return intent;
    }

    /**
     * Returns the controls to idle but leaves the record button disabled. A stop result, or the
     * failed-start branch in MainHandler, enables it again. A stop is sent only while recording is
     * set.
     */
    public void resetRecordingUi() {
        getProgressBar().setProgress(0);
        recordButton.setActivated(false);
        recordButton.setEnabled(false);
        stopRecordingIfNeeded();
        if (!CameraUtils.isChromium()) {
            facingCheckBox.setVisibility(View.VISIBLE);
        }
        stopTimer();
    }

    /**
     * With no limit the elapsed-time timer starts here at once. With a limit the countdown waits
     * for the start confirmation in MainHandler, so its clock begins only once the recorder runs.
     */
    private boolean prepareRecordingUi() {
        recordButton.setActivated(true);
        getProgressBar().setProgress(100);
        if (!CameraUtils.isChromium()) {
            facingCheckBox.setVisibility(View.GONE);
        }
        if (isUnlimitedDuration()) {
            setStartTime(System.currentTimeMillis());
            startTimer();
        }
        recordButton.setEnabled(false);
        flashlightCheckBox.setEnabled(false);
        return true;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    @NonNull
    protected final File createOutputFile() {
        return FileUtils.createVideoFile(getApplication());
    }

    /**
     * recording becomes true before the recorder confirms. In this RecordResult, success holds the
     * previous recording flag.
     */
    public void startRecording() {
        // Nothing happens when the render thread is not running, for example before permissions
        // are granted.
        if (renderThread != null) {
            recordButton.setEnabled(false);
            prepareRecordingUi();
            renderThread.getHandler()
                    .sendStartRecorder(
                            new RecordResult(videoUri, recording, getCameraId(), null));
            recording = true;
        }
    }

    /**
     * Returns a facing constant, not a camera index; RenderThread looks up the matching index
     * itself.
     */
    public int getCameraId() {
        return isFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Any pending tick is removed before posting, so only one Timer chain runs at a time. The
     * handler binds to the calling thread's looper, which is the main thread for every caller
     * here.
     */
    public final void startTimer() {
        progressBar.setProgress(100);
        if (timerHandler == null) {
            timerHandler = new Handler();
        } else {
            timerHandler.removeCallbacks(timerRunnable);
        }
        timerHandler.post(timerRunnable);
    }

    /**
     * Sends the current path, flag and facing. The render thread ignores the message when no
     * recorder exists.
     */
    private void sendStopRecording() {
        renderThread.getHandler().sendStopRecorder(
                new RecordResult(videoUri, recording, getCameraId(), null));
    }

    public final void stopRecordingIfNeeded() {
        if (recording) {
            sendStopRecording();
        }
    }

    /**
     * Example: start 1000000 with a 30000 limit gives stop 1030000. When start is -1 or there is
     * no limit, stopTime becomes -1 and Timer shows elapsed time instead of a countdown.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        if (startTime > -1L && hasMaxDuration()) {
            setStopTime(this.startTime + getMaxDuration());
        } else {
            setStopTime(-1L);
        }
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    public boolean hasMaxDuration() {
        // Any value above -1 counts as a limit, including 0, which makes the countdown end on its
        // first tick.
        return getMaxDuration() > -1L;
    }

    public boolean isUnlimitedDuration() {
        return !hasMaxDuration();
    }

    @Override
    protected void onResume() {
        LOG.d("onResume");
        super.onResume();
        // Without permissions no render thread is started, so the surface callbacks only cache the
        // holder.
        if (Permission.isAllPermissionsGranted(getApplicationContext())) {
            videoUri = outputUri.toString();
            initMediaLoader();
            startRenderThread();
            LOG.d("onResume");
        }
    }

    /**
     * start() must come before getHandler, because RenderHandler needs the thread's looper, and
     * HandlerThread.getLooper waits until that looper exists.
     */
    private void startRenderThread() {
        renderThread = createRenderThread();
        renderThread.setName("Cam Render");
        renderThread.start();
        // Posted first so it runs before any surface message on the same queue. RenderHandler
        // drops surface messages while no camera is open. A posted Runnable is run directly and
        // does not pass through handleMessage, so it is not filtered.
        renderThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    renderThread.openCamera(200);
                } catch (RuntimeException e) {
                    // A failure is reported with success false and camera id 0.
                    mainHandler.notifyRecordStartFailed(
                            new RecordResult(outputUri.getPath(), false, 0, e));
                }
            }
        });

        RenderHandler rh = renderThread.getHandler();
        // Set when the surface was created before this thread started. newSurface false makes the
        // thread read the size and start the preview itself, because no surfaceChanged will follow
        // for this thread.
        if (surfaceHolder != null) {
            rh.sendSurfaceAvailable(surfaceHolder, false);
        }
    }

    @Override
    protected void onPause() {
        LOG.d("onPause");
        super.onPause();
        // Runs after super.onPause. It blocks until the render thread has released the camera and
        // quit.
        stopRenderThread();
    }

    /**
     * The camera's render thread, not started yet: with sound when the microphone may be used.
     */
    RenderThread createRenderThread() {
        boolean useAudio = Permission.MICROPHONE.isGranted(getApplicationContext());
        // Read once here; the thread keeps this value for its whole life.
        int displayOrientation = CameraUtils.DisplayRotation.getDisplayRotation(getApplicationContext());
        return new RenderThread(mainHandler, outputUri, displayOrientation, useAudio, isFrontCamera());
    }

    private void stopRenderThread() {
        if (renderThread != null) {
            // Stops the timer first, so no tick runs while the thread is torn down.
            stopTimer();

            // Read from the main thread; mCamera is volatile, so the latest value set by the
            // render thread is seen here.
            Camera cam = renderThread.mCamera;
            if (cam != null) {
                cameraController.turnOffFlashlight(cam);
            }

            RenderHandler rh = renderThread.getHandler();
            // The stop is queued before shutdown, and the looper handles messages in order, so any
            // active recorder is stopped before the camera is released.
            renderThread.getHandler().sendStopRecorder(
                    new RecordResult(videoUri, recording, getCameraId(), null));
            rh.sendShutdown();
            try {
                // Returns once shutdown calls quit and the looper ends. The stop result is handled
                // on the main thread afterwards, when renderThread is already null.
                renderThread.join();
            } catch (InterruptedException ie) {
                // not expected
            }
            renderThread = null;
        }
    }

    @Override   // SurfaceHolder.Callback
    public void surfaceCreated(SurfaceHolder holder) {
        LOG.d("surfaceCreated holder=" + holder + " (static=" + this.surfaceHolder + ")");
        // Cached so that a render thread started later in onResume can be given this surface.
        surfaceHolder = holder;
        if (renderThread != null) {
            // newSurface true means the thread waits for surfaceChanged before reading the size
            // and starting the preview.
            renderThread.getHandler().sendSurfaceAvailable(holder, true);
        } else {
            LOG.d("render thread not running");
        }
    }

    @Override   // SurfaceHolder.Callback
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        if (renderThread != null) {
            // Only width and height reach the thread; the format is not put into the message.
            renderThread.getHandler().sendSurfaceChanged(format, width, height);
        }
    }

    /**
     * A new Handler on the main looper re-enables the button 2000 ms later, which keeps the user
     * from stopping right after the start.
     */
    private void enableRecordButtonDelayed() {
        new Handler()
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recordButton.setEnabled(true);
                    }
                }, 2000);
    }

    @Override   // SurfaceHolder.Callback
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (renderThread != null) {
            // The render thread releases its GL objects for this surface but keeps the camera
            // open.
            renderThread.getHandler().sendSurfaceDestroyed();
        }
        LOG.d("surfaceDestroyed holder=" + holder);
        // Cleared so a later startRenderThread does not hand over a destroyed surface.
        surfaceHolder = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        motionEvent.getX();
        motionEvent.getY();
        // Every touch that reaches the activity is reported as handled.
        return true;
    }

    private void openMediaPicker() {
        Intent intent = new Intent(CameraSurfaceActivity.this, MediaPickerActivity.class);
        // Passes the video content uri, which tells the picker which media store collection to
        // use.
        intent.putExtra("external_content_uri", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public Loader<CommandStatus<?>> onCreateLoader(int id, Bundle args) {
        // id and args are ignored; every loader asks for the first 50 entries of the video
        // collection.
        OffsetAndLimit offsetAndLimit = new OffsetAndLimit(0, 50);
        LoadImagesCommand.LoadImagesParams inputParams =
                new LoadImagesCommand.LoadImagesParams(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, offsetAndLimit);

        Loader<?> loader = new MediaFilesLoader(getApplicationContext(),
                inputParams);
        return (Loader<CommandStatus<?>>) loader;
    }

    private void loadLastImage(Uri imageUri) {
        // Glide decodes the media as a bitmap, crops it to the centre and hands it to a target
        // that draws it round into lastImageView.
        CircularBitmapTarget target = new CircularBitmapTarget(getResources(), lastImageView);
        Glide.with(getApplicationContext()).load(imageUri)
                .asBitmap().centerCrop().into(target);
    }

    /**
     * A non-OK status changes nothing. An empty list disables the thumbnail click; otherwise the
     * first uri in the list is shown.
     */
    public void handleLoaderResult(Loader<CommandStatus<?>> loader, CommandStatus<?> state) {
        if (ArtistoCommand.statusOK(state)) {
            List<Uri> uriList = (List<Uri>) state.getData();
            if (uriList.isEmpty()) {
                lastImageView.setEnabled(false);
            } else {
                Uri uri = uriList.iterator().next();
                loadLastImage(uri);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Unlike setStartTime, this leaves stopTime untouched.
     */
    public void setStartTimeReset(int startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    protected void initMediaLoader() {
        // initLoader reuses an existing loader with the same id, so a resume gets the cached
        // result rather than a new query.
        getSupportLoaderManager().initLoader(Loaders.GET_FILES_FROM_MEDIA_STORE.getId(), null, this);
    }

    /**
     * Stopping resets the UI (which sends the stop) and keeps the button disabled until the stop
     * result returns. Starting goes through startRecording.
     */
    protected void toggleRecording() {
        if (recording) {
            resetRecordingUi();
            recordButton.setEnabled(false);
        } else {
            startRecording();
        }
    }

    /**
     * Returns true when the permission dialog was requested, so callers skip their action this
     * time. 159 is the request code.
     */
    protected boolean requestPermissionsIfNeeded() {
        boolean dialogVisible = false;
        if (!Permission.isAllPermissionsGranted(getApplicationContext())) {
            dialogVisible = true;
            Permission.requestAll(this, 159);
        }
        return dialogVisible;
    }

    protected void updateFlashlight() {
        // Acts only while the render thread has an open camera; the Camera object is used directly
        // from the main thread.
        if (renderThread != null && renderThread.mCamera != null) {
            cameraController.toggleFlashlight(getApplication(), renderThread.mCamera);
        }
    }

    private class OpenMediaPickerListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            openMediaPicker();
        }
    }

    /**
     * isChecked is not read; what the light does is left to cameraController.
     */
    private class FlashlightCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!requestPermissionsIfNeeded()) {
                updateFlashlight();
                flashlightCheckBox.setActivated(true);
            }
        }
    }

    /**
     * The new RenderThread reads the checkbox to pick the lens. stopRenderThread first stops any
     * recording and waits for the old camera to be released.
     */
    private class FacingCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (!requestPermissionsIfNeeded()) {
                stopRenderThread();
                startRenderThread();
            }
        }
    }

    /**
     * Requires granted permissions and video mode in the settings; otherwise the click is ignored.
     */
    private class RecordClickListener implements View.OnClickListener {
        @Override
        @Analytics(type = Analytics.Type.ACTION)
        public void onClick(View v) {
            if (!requestPermissionsIfNeeded()
                    && BaseSettingsActivity.isVideoMode(getApplicationContext())) {
                toggleRecording();
            }
        }
    }

    /**
     * Lower is better: distance from a 4:3 ratio plus the weighted distance
     * from a 1280x960 area, where smaller areas are penalised twice as much.
     */
    private static double getSizeScore(Camera.Size size) {
        final float preferredRatio = 4f / 3f;
        final int preferredArea = 1280 * 960;
        float ratio = size.width * 1.0f / size.height;
        float area = size.width * size.height;
        float dr = Math.abs(preferredRatio - ratio);
        // Smaller areas have their difference doubled and made positive, so falling short of
        // 1280x960 costs twice as much as exceeding it.
        float da = area - preferredArea;
        da = da < 0 ? da * -2 : da;

        // Examples: 1280x960 scores 0. 1920x1080 scores about 0.444 + 844800/1228800 ≈ 1.13.
        // 640x480 scores 0 + 1843200/1228800 = 1.5, so 1920x1080 ranks ahead of 640x480.
        return dr + da / (preferredArea * 1.0f);
    }


    /**
     * Sorts sizes by ascending score, best first. Collections.sort is stable, so sizes with equal
     * scores keep the camera's order.
     */
    private static class CameraSizeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareBySize((Camera.Size) o1, (Camera.Size) o2);
        }

        public int compareBySize(Camera.Size lhs, Camera.Size rhs) {
            double lk = getSizeScore(lhs);
            double rk = getSizeScore(rhs);
            return lk < rk ? -1 : (lk > rk ? 1 : 0);
        }
    }

    /**
     * Carries a recording request or result between threads. From the activity, outputPath is the
     * uri string; from the render thread, it is the file path. The render thread reads cameraId,
     * and MainHandler reads success.
     */
    private static class RecordResult {
        private final String outputPath;
        private final int cameraId;
        private final boolean success;
        private final Exception error;

        public RecordResult(String outputPath, boolean success,
                            int cameraId, Exception error) {
            this.outputPath = outputPath;
            this.success = success;
            this.cameraId = cameraId;
            this.error = error;
        }
    }

    /**
     * Built on the main thread with the no-argument Handler constructor, so it handles messages on
     * the main looper. The render thread calls the notify methods. The weak reference keeps queued
     * messages from holding a finished activity.
     */
    private static class MainHandler extends Handler {
        private static final int MSG_SHOW_CAMERA_PREVIEW_SIZE = 0;
        private static final int MSG_COMMAND_START_RECORDING = 5;
        private static final int MSG_COMMAND_STOP_RECORDING_RESULT = 6;
        private static final int MSG_COMMAND_RECORDING_START_FAILED = 7;

        private WeakReference<CameraSurfaceActivity> activityRef;

        public MainHandler(CameraSurfaceActivity activity) {
            activityRef = new WeakReference<CameraSurfaceActivity>(activity);
        }

        /**
         * Tells the main thread the camera preview size, so the controls
         * can be shown.
         */
        public void notifyPreviewSize(int cameraPreviewWidth, int cameraPreviewHeight,
                                      float cameraPreviewFps) {
            // Width and height travel in arg1 and arg2.
            sendMessage(obtainMessage(MSG_SHOW_CAMERA_PREVIEW_SIZE, cameraPreviewWidth,
                    cameraPreviewHeight));
        }

        public void notifyRecordingStarted(RecordResult recordResult) {
            sendMessage(obtainMessage(MSG_COMMAND_START_RECORDING, recordResult));
        }

        public void notifyRecordStartFailed(RecordResult recordResult) {
            sendMessage(obtainMessage(MSG_COMMAND_RECORDING_START_FAILED, recordResult));
        }

        public void notifyRecordingStopped(RecordResult recordResult) {
            sendMessage(obtainMessage(MSG_COMMAND_STOP_RECORDING_RESULT, recordResult));
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages can outlive the activity; once it is collected, they are dropped.
            CameraSurfaceActivity activity = activityRef.get();
            if (activity == null) {
                LOG.d("Got message for dead activity");
                return;
            }

            switch (msg.what) {
                case MSG_SHOW_CAMERA_PREVIEW_SIZE: {
                    int cameraPreviewWidth = msg.arg1;
                    int cameraPreviewHeight = msg.arg2;
                    // A zero size leaves the controls as they are.
                    if (cameraPreviewWidth != 0 && cameraPreviewHeight != 0) {
                        activity.controlsView.requestLayout();
                        activity.controlsView.setVisibility(View.VISIBLE);
                        activity.flashlightCheckBox.setVisibility(View.VISIBLE);
                        activity.flashlightCheckBox.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // Sets recording when the result reports success; a failed start restores the
                // idle controls. With a max duration the countdown starts here; unlimited
                // recordings get their start time in prepareRecordingUi. The record button comes
                // back 2 seconds later.
                case MSG_COMMAND_START_RECORDING: {
                    RecordResult result = (RecordResult) msg.obj;
                    if (!result.success) {
                        // Nothing records, so the reset sends no stop; the controls come back
                        // as a stop result brings them back.
                        activity.recording = false;
                        activity.setStartTime(-1L);
                        activity.resetRecordingUi();
                        activity.recordButton.setEnabled(true);
                        activity.flashlightCheckBox.setEnabled(true);
                        activity.durationText.setText("00:00");
                        break;
                    }
                    activity.recording = true;
                    activity.enableRecordButtonDelayed();
                    if (activity.hasMaxDuration()) {
                        if (activity.getStartTime() == -1L) {
                            activity.setStartTime(System.currentTimeMillis());
                        }
                        activity.startTimer();
                    }
                    break;
                }
                case MSG_COMMAND_STOP_RECORDING_RESULT: {
                    // With a limit, the start time was set on start confirmation; with no limit,
                    // it was set in prepareRecordingUi. Either way a started recording opens the
                    // filters screen. The controls come back whatever error the result carries.
                    activity.recording = false;
                    if (activity.getStartTime() > -1L) {
                        activity.onVideoRecorded(activity.videoUri);
                    }
                    activity.recordButton.setEnabled(true);
                    activity.flashlightCheckBox.setEnabled(true);
                    activity.progressBar.setProgress(0);
                    activity.durationText.setText("00:00");
                    break;
                }
                case MSG_COMMAND_RECORDING_START_FAILED: {
                    // Results of a failed camera open end here and change nothing on screen.
                    break;
                }
                default:
                    // Thrown on the main thread for any unexpected what.
                    throw new RuntimeException("Unknown message " + msg.what);
            }
        }
    }

    /**
     * Turns a lens facing into the rotation angle of the preview quad. For a display orientation
     * of 90, the back camera gets 270 and the front gets 90, which mirrors the turn.
     */
    private enum CameraFacing {
        BACK(Camera.CameraInfo.CAMERA_FACING_BACK) {
            @Override
            int getAngle(int displayRotation, Camera.CameraInfo info) {
                return 360 - Math.round(
                        CameraUtils.getCameraDisplayOrientation(displayRotation, info));
            }
        },
        FRONT(Camera.CameraInfo.CAMERA_FACING_FRONT) {
            @Override
            int getAngle(int displayRotation, Camera.CameraInfo info) {
                return Math.round(
                        CameraUtils.getCameraDisplayOrientation(displayRotation, info));
            }
        };
        private final int mCameraId;

        CameraFacing(int cameraId) {
            mCameraId = cameraId;
        }

        /**
         * A linear search over both constants. getCurrentCameraId only yields front or back, so it
         * never reaches the throw from there.
         */
        static CameraFacing getOrient(int cameraId) {
            for (CameraFacing ori : CameraFacing.values()) {
                if (ori.mCameraId == cameraId) {
                    return ori;
                }
            }
            throw new IllegalArgumentException("cameraId not found; id " + cameraId);
        }

        abstract int getAngle(int displayRotation, Camera.CameraInfo info);
    }

    /**
     * Built on the render thread's looper, so handleMessage runs on that thread. A weak reference
     * points back to the thread.
     */
    private static class RenderHandler extends Handler {
        private static final int MSG_SURFACE_AVAILABLE = 0;
        private static final int MSG_SURFACE_CHANGED = 1;
        private static final int MSG_SURFACE_DESTROYED = 2;
        private static final int MSG_SHUTDOWN = 3;
        private static final int MSG_SET_ROTATION = 7;
        private static final int MSG_COMMAND_STOP_RECORDING = 10;
        private static final int MSG_COMMAND_START_RECORDING = 11;

        private WeakReference<RenderThread> renderThreadRef;

        public RenderHandler(RenderThread looper) {
            super(looper.getLooper());
            renderThreadRef = new WeakReference<RenderThread>(looper);
        }

        public void sendSurfaceAvailable(SurfaceHolder holder, boolean newSurface) {
            // arg1 carries the newSurface flag as 1 or 0.
            sendMessage(obtainMessage(MSG_SURFACE_AVAILABLE, (newSurface ? 1 : 0),
                    0, holder));
        }

        public void sendSurfaceChanged(int format, int width, int height) {
            sendMessage(obtainMessage(MSG_SURFACE_CHANGED, width, height));
        }

        public void sendSurfaceDestroyed() {
            sendMessage(obtainMessage(MSG_SURFACE_DESTROYED));
        }

        public void sendShutdown() {
            sendMessage(obtainMessage(MSG_SHUTDOWN));
        }

        public void sendStartRecorder(RecordResult recordResult) {
            sendMessage(obtainMessage(MSG_COMMAND_START_RECORDING, recordResult));
        }

        public void sendStopRecorder(RecordResult recordResult) {
            sendMessage(obtainMessage(MSG_COMMAND_STOP_RECORDING, recordResult));
        }


        @Override
        public void handleMessage(Message msg) {

            int what = msg.what;
            RenderThread renderThread = renderThreadRef.get();
            if (renderThread == null) {
                LOG.d("RenderHandler.handleMessage: weak ref is null");
                return;
            }
            // Every message but shutdown is dropped while no camera is open, so openCamera has to
            // succeed before any of these take effect.
            if (renderThread.mCamera == null && what != MSG_SHUTDOWN) {
                return;
            }

            switch (what) {
                case MSG_SURFACE_AVAILABLE:
                    renderThread.surfaceAvailable((SurfaceHolder) msg.obj, msg.arg1 != 0);
                    break;
                case MSG_SURFACE_CHANGED:
                    renderThread.surfaceChanged(msg.arg1, msg.arg2);
                    break;
                case MSG_SURFACE_DESTROYED:
                    renderThread.surfaceDestroyed();
                    break;
                case MSG_SET_ROTATION:
                    renderThread.setRotation(msg.arg1);
                    break;
                case MSG_SHUTDOWN:
                    renderThread.shutdown();
                    break;
                case MSG_COMMAND_STOP_RECORDING:
                    // A stop without a RecordResult throws on the render thread.
                    if (msg.obj != null) {
                        renderThread.stopRecorder((RecordResult) msg.obj);
                    } else {
                        throw new IllegalArgumentException("MessageHolder not found");
                    }
                    break;
                case MSG_COMMAND_START_RECORDING:
                    if (msg.obj != null) {
                        renderThread.startRecorder((RecordResult) msg.obj);
                    } else {
                        throw new IllegalArgumentException("MessageHolder not found");
                    }
                    break;
                default:
                    throw new RuntimeException("unknown message " + what);
            }
        }
    }

    /**
     * Owns every camera, GL and recorder object and uses them on its own looper. onFrameAvailable
     * may be called elsewhere, so it reposts to this looper. mCamera is volatile because the main
     * thread reads it for the flashlight.
     */
    static class RenderThread extends HandlerThread
            implements SurfaceTexture.OnFrameAvailableListener {

        /**
         * Milliseconds between one finished focus pass and the next in "auto" mode.
         */
        public static final int AUTO_FOCUS_TIMEOUT = 3000;
        private final Uri mOutputUri;
        private final int mDisplayOrientationFromContext;
        private final boolean mCanUseAudio;
        private final boolean mIsFrontCamera;
        private MainHandler mMainHandler;
        private EglCore mEglCore;
        private SurfaceTexture mCameraTexture;
        private int mWidth;
        private int mHeight;
        private float[] mDisplayProjectionMatrix = new float[16];
        private final GlRectRenderer mRect = new GlRectRenderer(new ShapeDrawable(Drawable2d.Prefab.RECTANGLE));
        /**
         * A starting value only; openCamera replaces it with the facing-based angle before any
         * geometry is computed.
         */
        private int mRotation = 75;
        @Nullable
        private volatile Camera mCamera;
        private int mCameraIndex;
        private int mDisplayOrientation;
        private com.zenteno.artisto.app.gles.Texture2dProgram mTexProgram;
        @Nullable
        private Camera.Size mPreviewSize;
        private Camera.Size mVideoSize;

        /**
         * While a recorder exists the call is skipped, and with no autoFocus call no callback
         * follows, so the repeat chain ends until the next finishSurfaceSetup.
         */
        private Runnable doAutoFocus = new Runnable() {
            @Override
            public void run() {
                if (mMediaRecorder == null)
                    mCamera.autoFocus(autoFocusCB);
                LOG.d("doAutoFocus");
            }
        };

        /**
         * Reschedules focusing only when the mode is "auto", so continuous modes focus without
         * this loop.
         */
        private Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if ("auto".equals(camera.getParameters().getFocusMode())) {
                    getHandler().postDelayed(doAutoFocus, AUTO_FOCUS_TIMEOUT);
                }
            }
        };
        private WindowSurface mWindowSurface;
        /**
         * Non-null from prepareMediaRecorder until stopRecorder releases it.
         */
        private MediaRecorder mMediaRecorder;

        public RenderThread(MainHandler looper, Uri outputUri,
                            int displayOrientation, boolean canUseAudio, boolean isFrontCamera) {
            super("Render Preview");
            mMainHandler = looper;
            mOutputUri = outputUri;
            mDisplayOrientationFromContext = displayOrientation;
            mCanUseAudio = canUseAudio;
            mIsFrontCamera = isFrontCamera;
        }

        /**
         * Order matters: the camera is released, then the GL objects on the EGL core, then the
         * core itself. quit ends the looper, which lets join return on the main thread.
         */
        private void shutdown() {
            LOG.d("shutdown");
            releaseCamera();
            releaseGl();
            mEglCore.release();
            quit();
        }

        /**
         * Each call returns a new handler. All of them share this looper's single queue, so
         * messages still run in the order they were sent.
         */
        public RenderHandler getHandler() {
            return new RenderHandler(this);
        }

        public int getCurrentCameraId() {
            return mIsFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT
                    : Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        /**
         * The window surface must be current before the texture program and texture id are
         * created, since GL calls need a current context. The frame listener is attached last,
         * once the texture exists.
         */
        private void surfaceAvailable(SurfaceHolder holder, boolean newSurface) {
            Surface surface = holder.getSurface();
            mWindowSurface = new WindowSurface(mEglCore, surface, false);
            mWindowSurface.makeCurrent();

            mTexProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
            final int textureId = mTexProgram.createTextureObject();
            mCameraTexture = new SurfaceTexture(textureId);
            mRect.setTexture(textureId);

            // For a surface that already existed, the size is read now and the preview starts; a
            // new surface waits for surfaceChanged.
            if (!newSurface) {
                mWidth = mWindowSurface.getWidth();
                mHeight = mWindowSurface.getHeight();
                finishSurfaceSetup();
            }
            mCameraTexture.setOnFrameAvailableListener(this);
        }

        /**
         * Each object is released and nulled, so repeated calls skip it. The EGL core stays alive
         * for the next surface.
         */
        private void releaseGl() {
            if (mWindowSurface != null) {
                mWindowSurface.release();
                mWindowSurface = null;
            }
            if (mCameraTexture != null) {
                mCameraTexture.release();
                mCameraTexture = null;
            }
            if (mTexProgram != null) {
                mTexProgram.release();
                mTexProgram = null;
            }
            mEglCore.makeNothingCurrent();
        }

        private void surfaceChanged(int width, int height) {
            LOG.d("RenderThread surfaceChanged " + width + "x" + height);
            mWidth = width;
            mHeight = height;
            finishSurfaceSetup();
        }

        private void surfaceDestroyed() {
            LOG.d("RenderThread surfaceDestroyed");
            releaseGl();
        }

        /**
         * Sets a pixel-space orthographic projection with the origin at the bottom left, fits the
         * quad, then binds the camera texture and starts the preview. Preview failures are logged,
         * not rethrown.
         */
        private void finishSurfaceSetup() {
            int width = mWidth;
            int height = mHeight;
            LOG.d("finishSurfaceSetup size=" + width + "x" + height +
                    " camera=" + mPreviewSize.width + "x" + mPreviewSize.height);

            GLES20.glViewport(0, 0, width, height);
            Matrix.orthoM(mDisplayProjectionMatrix, 0, 0, (float) width, 0, (float) height, -1, 1);
            updateGeometry();

            if (mCamera == null) {
                mMainHandler.notifyRecordStartFailed(null);
            }

            LOG.d("starting camera preview");
            try {
                mCamera.setPreviewTexture(mCameraTexture);
                mCamera.startPreview();
            } catch (Exception ioe) {
                LOG.e("starting camera preview failed", ioe);
            }
            try {
                // Starts the focus loop; autoFocusCB keeps it going in "auto" mode.
                if ("auto".equals(mCamera.getParameters().getFocusMode()))
                    mCamera.autoFocus(autoFocusCB);
            } catch (RuntimeException e) {
                LOG.e("auto focus failed", e);
            }
        }

        /**
         * Scales the quad to the preview fitted into the rotated view and centres it, using
         * integer halves of the view size. A negative height on the front camera flips the quad.
         */
        private void updateGeometry() {
            if (mCamera != null) {
                RectF r1 = getMappedRect();

                if (mIsFrontCamera) {
                    mRect.setScale(r1.width(), -r1.height());
                } else {
                    mRect.setScale(r1.width(), r1.height());
                }
                mRect.setPosition(mWidth / 2, mHeight / 2);
                mRect.setRotation(mRotation);

                LOG.d("mRect " + mRect);
            }
        }

        @NonNull
        private RectF getMappedRect() {
            // Example: a 1080x1920 view rotated 90° about its centre maps to bounds of 1920x1080.
            // setRectToRect then replaces the rotation and fits 1280x960 by the smaller scale,
            // min(1.5, 1.125) = 1.125, giving 1440x1080.
            RectF r1 = new RectF(0, 0, mPreviewSize.width, mPreviewSize.height);
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            RectF r2 = new RectF(0, 0, mWidth, mHeight);
            matrix.postRotate(mRotation, r2.centerX(), r2.centerY());
            matrix.mapRect(r2);
            matrix.setRectToRect(r1, r2, android.graphics.Matrix.ScaleToFit.CENTER);
            matrix.mapRect(r1);
            return r1;
        }

        @Override
        public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    surfaceTexture.updateTexImage();
                    draw();
                }
            });
        }

        /**
         * success is true only when both prepare and start succeed. A result is always sent, so
         * the UI leaves its waiting state either way.
         */
        public void startRecorder(RecordResult msg) {
            boolean success = false;
            Exception error = null;

            if (prepareMediaRecorder()) {
                try {
                    mMediaRecorder.start();
                    success = true;
                } catch (Exception e) {
                    error = e;
                }
            }
            mMainHandler.notifyRecordingStarted(
                    new RecordResult(mOutputUri.getPath(), success, msg.cameraId, error));
        }

        /**
         * With no recorder nothing is sent. When stop throws, the partial file is deleted. Results
         * carry success false in every case.
         */
        public void stopRecorder(RecordResult msg) {
            if (mMediaRecorder != null) {
                Exception error = null;

                try {
                    mMediaRecorder.stop();
                } catch (Exception e) {
                    error = e;
                    File file = new File(mOutputUri.getPath());
                    file.delete();
                }

                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;

                mMainHandler.notifyRecordingStopped(
                        new RecordResult(mOutputUri.getPath(), false, msg.cameraId, error));
            }
        }

        /**
         * Any Throwable from prepare, including errors, becomes false.
         */
        private boolean prepareMediaRecorderSafely() {
            boolean prepared;
            try {
                mMediaRecorder.prepare();
                prepared = true;
            } catch (Throwable e) {
                prepared = false;
            }
            return prepared;
        }

        /**
         * The profile is looked up by the index found when the camera opened. Sources are set in
         * onCreateMediaRecorder, then the output format, then the encoders, which is the order
         * MediaRecorder requires. Audio encoding is configured only with microphone permission.
         */
        private boolean prepareMediaRecorder() {
            boolean prepared;
            try {
                mMediaRecorder = onCreateMediaRecorder();
                CamcorderProfile cp = CamcorderProfile
                        .get(mCameraIndex, CamcorderProfile.QUALITY_HIGH);

                initVideoChannelParams(cp);
                if (mCanUseAudio) {
                    initAudioChannelParams(cp);
                }
                prepared = prepareMediaRecorderSafely();
            } catch (Exception e) {
                e.printStackTrace();
                prepared = false;
            }
            return prepared;
        }

        /**
         * The preview is stopped, resized for the video size and started again before unlock().
         * MediaRecorder needs the camera unlocked before setCamera, and the sources set before the
         * output format.
         */
        private MediaRecorder onCreateMediaRecorder() {
            MediaRecorder mediaRecorder = new MediaRecorder();
            mCamera.stopPreview();
            CameraPreviewSizer.applyPreviewSize(mCamera, mVideoSize, mPreviewSize);
            updateGeometry();
            mCamera.startPreview();
            mCamera.unlock();

            mediaRecorder.setCamera(mCamera);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setOutputFile(mOutputUri.getPath());
            return mediaRecorder;
        }

        /**
         * Frame rate, container and codec come from the profile. The size is the chosen
         * mVideoSize, and the bit rate is fixed at 5242880 bits per second. The orientation hint
         * stores the computed rotation in the file.
         */
        @NonNull
        private CamcorderProfile initVideoChannelParams(CamcorderProfile camcorderProfile) {
            mMediaRecorder.setOutputFormat(camcorderProfile.fileFormat);
            mMediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
            mMediaRecorder.setVideoSize(mVideoSize.width, mVideoSize.height);
            mMediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
            mMediaRecorder.setVideoEncoder(camcorderProfile.videoCodec);
            mMediaRecorder.setOrientationHint(mDisplayOrientation);
            return camcorderProfile;
        }

        private void initAudioChannelParams(CamcorderProfile camcorderProfile) {
            mMediaRecorder.setAudioEncodingBitRate(camcorderProfile.audioBitRate);
            mMediaRecorder.setAudioChannels(camcorderProfile.audioChannels);
            mMediaRecorder.setAudioSamplingRate(camcorderProfile.audioSampleRate);
            mMediaRecorder.setAudioEncoder(camcorderProfile.audioCodec);
        }

        private void draw() {
            // Clears to opaque black so that the areas outside the fitted quad stay black.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            mRect.draw(mTexProgram, mDisplayProjectionMatrix);
            mWindowSurface.swapBuffers();
        }

        private void setRotation(int rotation) {
            mRotation = rotation;
            updateGeometry();
        }


        /**
         * Creates the EGL core, opens the matching lens, and sets the recording hint, focus,
         * sizes, orientations and fps before applying the parameters. The fps is given in
         * thousandths, as camera fps ranges use, so 200 becomes 200000; a returned 30000 is
         * reported as 30.0.
         */
        private void openCamera(int desiredFps) {
            if (mCamera != null) {
                throw new RuntimeException("camera already initialized");
            }

            mEglCore = new EglCore(null, 0);
            Camera.CameraInfo info = new Camera.CameraInfo();
            openCameraOrThrow(info);

            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setRecordingHint(true);
            setCameraAutoFocus(parameters);

            initVideoParams(parameters);
            initDisplayOrient(parameters, info);
            initDefaultRotation(info);

            int thousandFps = CameraFpsUtils.chooseFixedPreviewFps(parameters,
                    desiredFps * 1000);
            mCamera.setParameters(parameters);
            mMainHandler.notifyPreviewSize(mPreviewSize.width, mPreviewSize.height,
                    thousandFps / 1000.0f);
        }

        /**
         * Opens the first camera whose facing matches. If none matches, Camera.open() falls back
         * to the first back-facing camera and mCameraIndex stays at its earlier value. info then
         * describes the last camera queried.
         */
        private void openCameraOrThrow(Camera.CameraInfo info) {
            int numCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == getCurrentCameraId()) {
                    mCamera = Camera.open(i);
                    mCameraIndex = i;
                    break;
                }
            }
            if (mCamera == null) {
                mCamera = Camera.open();
            }
            if (mCamera == null) {
                throw new RuntimeException("Unable to open camera");
            }
        }

        /**
         * The result is later used as the recorder's orientation hint.
         */
        private void initDisplayOrient(Camera.Parameters parameters, Camera.CameraInfo info) {
            mDisplayOrientation = CameraUtils.DisplayRotation
                    .computeRotation(info.orientation, mDisplayOrientationFromContext,
                            getCurrentCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        private void initDefaultRotation(Camera.CameraInfo info) {
            mRotation = CameraFacing.getOrient(getCurrentCameraId())
                    .getAngle(mDisplayOrientationFromContext, info);
        }

        /**
         * getSupportedVideoSizes returns null when video and preview share sizes, so the preview
         * list is used then. After sorting by score, the first size becomes the video size, and
         * CameraPreviewSizer picks the preview size for it.
         */
        private void initVideoParams(Camera.Parameters parameters) {
            List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
            if (sizes == null || sizes.size() == 0) {
                sizes = parameters.getSupportedPreviewSizes();
            }
            Collections.sort(sizes, new CameraSizeComparator());
            print(sizes);
            mVideoSize = chooseVideoSize(sizes);
            mPreviewSize = CameraPreviewSizer.chooseSize(parameters, mVideoSize);
        }

        private Camera.Size chooseVideoSize(List<Camera.Size> sizes) {
            // Relies on the list being sorted best first; an empty list would throw here.
            return sizes.get(0);
        }

        private static void print(List<Camera.Size> sizes) {
            for (Camera.Size size : sizes) {
                LOG.d("size w = " + size.width + " h = " + size.height +
                        " k = " + getSizeScore(size));
            }
        }

        private void setCameraAutoFocus(Camera.Parameters parameters) {
            parameters.setFocusMode(
                    CameraUtils.chooseFocusMode(parameters.getSupportedFocusModes()));
        }

        private void releaseCamera() {
            // Guarded by the null check, so shutdown can call it after the camera is already gone.
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                LOG.d("releaseCamera -- done");
            }
        }
    }

    /**
     * Runs on timerHandler and reposts itself every 50 ms while that handler is set. With a
     * stopTime it counts down and drives the progress bar; otherwise it shows the time elapsed
     * since start.
     */
    private class Timer implements Runnable {
        @Override
        public void run() {
            if (durationText != null) {
                long start = getStartTime();
                long stop = getStopTime();
                // With both times unset the chain ends here without reposting.
                if (start == -1L && stop == -1L) {
                    return;
                }
                long millis = System.currentTimeMillis();
                if (stop != -1L) {
                    if (millis >= stop) {
                        // At the limit, resetRecordingUi stops the recorder and clears
                        // timerHandler, so no further tick is posted.
                        resetRecordingUi();
                    } else {
                        millis = stop - millis;
                        durationText.setText(String.format("%s",
                                CameraUtils.formatDuration(millis)));
                        long maxDuration = getMaxDuration();
                        // Example: a 10000 ms limit with 6000 ms left gives v = 60 and step = 0.5.
                        // Only v in [0.5, 1) zeroes the bar, and a bar at 0 then stays at 0.
                        float v = 1.0f * millis
                                / (stop - start) * 100.0f;
                        float step = 50.0f
                                / maxDuration * 100.0f;

                        if (v < 2 * step && v >= step) {
                            progressBar.setProgress(0);
                        } else if (progressBar.getProgress() != 0) {
                            int v1 = Math.round(v);
                            progressBar.setProgress(v1);
                        }
                    }
                } else {
                    // Unlimited mode: shows the time since the start set in prepareRecordingUi.
                    durationText.setText(CameraUtils.formatDuration(millis - start));
                }
                if (timerHandler != null) {
                    timerHandler.postDelayed(this, 50L);
                }
            }
        }
    }
}
