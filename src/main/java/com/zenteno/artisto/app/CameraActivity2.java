/*
 * Runs a camera screen that shows a live preview through a Voip2 call session, takes still photos
 * or records clips, and offers masks to apply. onStart checks the camera permission and, when it
 * is granted, starts the engine, the call and the render view; onStop takes them down again, and
 * onDestroy releases the delegate. The shutter either captures a still or toggles a recording, and
 * a non-null recordingFilePath marks a recording in progress. While recording, a 25 ms Handler
 * loop drives the countdown text and the progress bar until the mode's limit ends the clip. Masks
 * arrive through a chain of loaders that merge into the adapter, and a separate loader shows the
 * newest gallery item as a thumbnail.
 */
package com.zenteno.artisto.app;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.smaper.artisto.R;
import com.zenteno.artisto.cmd.BaseCmd;
import com.zenteno.artisto.cmd.LoadImagesCommand;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.MasksLoader;
import com.zenteno.artisto.content.MasksStatusLoader;
import com.zenteno.artisto.content.MediaStoreLoader;
import com.zenteno.artisto.content.OffsetAndLimit;
import com.zenteno.artisto.content.Permission;
import com.zenteno.artisto.content.entity.MaskStream.Mask;
import com.zenteno.artisto.content.entity.PermissionEntry;
import com.zenteno.artisto.fragment.PermissionSettingsDialog;
import com.zenteno.artisto.fragment.adapter.MediaPickerAdapter;
import com.zenteno.artisto.fragment.adapter.SpanningLinearLayoutManager;
import com.zenteno.artisto.fragment.widget.ModeListItemDecoration;
import com.zenteno.artisto.fragment.widget.SpacingItemDecoration;
import com.zenteno.artisto.util.CameraUtils;
import com.zenteno.artisto.util.FileUtils2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.videoengine.RenderView;
import org.webrtc.videoengine.VideoCapture;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.voip2.Types;
import ru.pelraro.voip2.Voip2;

@LogConfig(logTag = "CameraActivity2", logLevel = Level.D)
public class CameraActivity2 extends AbstractArtistoActivity implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, MediaPickerAdapter.Listener<Mask> {

    /**
     * Camera opening states that onDeviceStatusChanged pushes into the delegate: a start failure
     * sets NON_ININTIALIZED and a started device sets DONE.
     */
    public enum CameraOpenStatus {
        NON_ININTIALIZED,
        IN_PROGERSS,
        DONE
    }

    private static final Log LOG = Log.getLog(CameraActivity2.class);
    /**
     * Created at the end of onCreate; every later lifecycle step reaches the Voip2 engine through
     * this delegate.
     */
    private VoipActivityDelegate voipDelegate;
    /**
     * Built on the first successful preview and kept inside videoFrame, so later onStart calls
     * reuse it.
     */
    private RenderView renderView;
    /**
     * Last torch state passed to updateFlashMode; takePhoto sends it again so a still capture
     * keeps the current torch setting.
     */
    private boolean torchOn;
    private RecyclerView modeList;
    private DeviceOrientationListener orientationListener;
    private View videoFrame;
    private RecyclerView maskList;
    private MaskListAdapter maskAdapter;
    /**
     * Masks held locally; updateMaskList places newly loaded masks ahead of these.
     */
    private final List<Mask> masks = new ArrayList<>();
    @Nullable
    private Mask selectedMask;
    @Nullable
    private String recordingFilePath;
    private View localVideoView;
    /**
     * Created lazily by startTimer and set to null by stopTimer; null also stops the Timer from
     * posting itself again.
     */
    private Handler handler;
    /**
     * -1 means unset; setRecordingStartTime also derives recordingEndTime from this value.
     */
    private long recordingStartTime = -1L;
    private long recordingEndTime = -1L;


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Only the media store loader uses the activity as its callbacks, so every result arriving
        // here is treated as a list of media URIs.
        handleMediaStoreLoaded(loader, (CommandStatus<?>) data);
    }

    private void applyDeviceOrientation(int orientation) {
        Voip2 voip = getVoipDelegate().getVoip();
        LOG.d("MaskaradActivity.onOrientationChange orientation=" + orientation);
        // 90 maps to LandscapeRight and 270 to LandscapeLeft; 0, 180 and any other value fall
        // through to Portrait.
        switch (orientation) {
            case 90:
                voip.WindowChangeOrientation(Types.OrientationMode.LandscapeRight);
                break;
            case 270:
                voip.WindowChangeOrientation(Types.OrientationMode.LandscapeLeft);
                break;
            case 0:
            default:
                voip.WindowChangeOrientation(Types.OrientationMode.Portrait);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order of lookups matters: initPermissionViews calls flashlightButton.setChecked, and
        // setupListeners needs requestPermissionView, which initPermissionViews assigns.
        setContentView(R.layout.maskarad_call);
        videoFrame = findViewById(R.id.video_frame);
        localVideoView = findViewById(R.id.video_local);
        facingButton = (CheckableImageView) findViewById(R.id.facing);
        lastImageView = (SimpleDraweeView) findViewById(R.id.last_image_view);
        flashlightButton = (CheckableImageView) findViewById(R.id.main_flashlight_btn);
        hotStreamButton = (ImageView) findViewById(R.id.btn_hot_stream);
        shutterButton = (ImageButton) findViewById(R.id.take_photo);
        recordDuration = (TextView) findViewById(R.id.record_duration);
        recordingProgress = (ProgressBar) findViewById(R.id.video_recording_progress);
        initMaskList();
        initModeList();
        initPermissionViews();
        flashlightButton.setChecked(false);
        shutterButton.setEnabled(Permission.CAMERA.isGranted(getApplicationContext()));
        setupListeners();
        // The delegate and orientation listener are created last; onStart, which runs after
        // onCreate, is what first uses them.
        voipDelegate = new VoipActivityDelegate(this);
        orientationListener = new DeviceOrientationListener(this);
    }

    /**
     * Empty hook that onItemClick calls after a mode change.
     */
    public void onModeSelected() {
    }

    protected void requestCameraPermission() {
        Permission.CAMERA.request(this);
    }

    public void clickedTakePhoto(View view) {
        // No engine means the camera never started, so the error view is shown instead of a
        // capture.
        if (getVoipDelegate().getVoip() == null) {
            showCameraError();
        } else if (modeAdapter.getSelectedMode() == Mode.PHOTO) {
            takePhoto();
        } else if (recordingFilePath == null) {
            startRecording();
        } else {
            finishRecording(false);
        }
    }


    protected void initPermissionViews() {
        shutterButton = (ImageButton) findViewById(R.id.take_photo);
        shutterButton.setEnabled(Permission.CAMERA.isGranted(getApplicationContext()));
        requestPermissionView = findViewById(R.id.request_camera_permission);
        cameraInitErrorView = findViewById(R.id.camera_init_error);
        permissionContainer = findViewById(R.id.permission_container);
        // The container stays visible only while camera permission is missing; it holds the view
        // that asks for the permission.
        permissionContainer.setVisibility(Permission.CAMERA.isGranted(getApplicationContext()) ? View.GONE : View.VISIBLE);
        flashlightButton.setChecked(false);
    }

    private void initMaskList() {
        maskList = (RecyclerView) findViewById(R.id.mask_container);
        // Stays hidden until setMasks or updateMaskList runs, since both make it visible.
        maskList.setVisibility(View.GONE);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        maskList.setLayoutManager(mLayoutManager);
        maskList.addItemDecoration(new SpacingItemDecoration(getApplicationContext()));
        maskAdapter = new MaskListAdapter(this, getApplicationContext());
        maskList.setAdapter(maskAdapter);
    }

    private boolean initVoipFailed() {
        boolean failed = false;
        try {
            // Returns true on failure. The VoipException goes to a service as an intent extra, and
            // startCameraPreview then shows the error view.
            voipDelegate.init(this);
        } catch (Voip2.VoipException e) {
            failed = true;
            startService(new Intent(this, CrashlyticsDataService.class).putExtra("extra_crashlyticsdataservice", e));
        }
        return failed;
    }


    /**
     * Also hides the camera error view. onResume skips this while the error view is shown.
     */
    private void resetRecordingUi() {
        // Puts the controls back to their idle state after a recording: progress at zero,
        // activated flags cleared, and the shutter enabled only if camera permission is granted.
        recordingProgress.setProgress(0);
        recordDuration.setActivated(false);
        shutterButton.setActivated(false);
        shutterButton.setEnabled(Permission.CAMERA.isGranted(getApplicationContext()));
        modeList.setEnabled(true);
        lastImageView.setEnabled(true);
        hotStreamButton.setEnabled(true);
        facingButton.setEnabled(true);
        cameraInitErrorView.setVisibility(View.GONE);
    }

    void showCameraError() {
        // The reset runs first because it re-enables the controls and hides the error view. The
        // lines after it disable facing and the shutter, then show the error view in place of the
        // permission container.
        resetRecordingUi();
        facingButton.setEnabled(false);
        shutterButton.setEnabled(false);
        permissionContainer.setVisibility(View.GONE);
        cameraInitErrorView.setVisibility(View.VISIBLE);
    }

    protected void startCameraPreview() {
        if (initVoipFailed()) showCameraError();
        else {
            VoipActivityDelegate delegateActivity = getVoipDelegate();
            delegateActivity.startCall();
            // The render view is created and added to the frame only once, so repeated starts do
            // not stack several views.
            if (renderView == null) {
                renderView = new RenderView(getApplicationContext(), true);
                ((ViewGroup) videoFrame).addView(renderView);
            }
            delegateActivity.setPreviewView(renderView);
            Voip2 voip2 = delegateActivity.getVoip();
            voip2.EnableOutgoingVideo(true);
            // Attaches the camera surface to the local video view; onStop detaches it by passing
            // null.
            VideoCapture.Get().SetParentFrameForCameraSurface(false, (ViewGroup) localVideoView);
            // The orientation listener runs only while the preview is live; onStop disables it.
            orientationListener.enable();
        }

    }


    private VoipActivityDelegate getVoipDelegate() {
        return voipDelegate;
    }


    private void findHotStreamButton() {
        ImageView hotStreamButton = (ImageView) findViewById(R.id.btn_hot_stream);
    }


    protected void showSystemSettingsSuggest() {
        PermissionSettingsDialog dialogFragment = new PermissionSettingsDialog();
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved, instead of throwing there.
        getSupportFragmentManager().beginTransaction()
                .add(dialogFragment, "system_settings_permission_suggest")
                .commitAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // containsAll needs every name of a group among the answered permissions. Either the
        // camera group or the microphone group triggers a re-check, which starts the preview if
        // the camera is now granted.
        if (Arrays.asList(permissions).containsAll(Permission.CAMERA.getNames())
                || Arrays.asList(permissions).containsAll(Permission.MICROPHONE.getNames())) {
            updateCameraPermissionState();
        }
        // A storage answer either opens the picker straight away or shows a short toast saying the
        // permission is required.
        if (Arrays.asList(permissions).contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
            if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(getApplicationContext())) {
                openGalleryPicker();
            } else {
                Toast.makeText(this, R.string.storage_permission_required, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called from onStart and from permission results, so each time the camera is granted the
     * preview is started again.
     */
    protected final void updateCameraPermissionState() {
        if (Permission.CAMERA.isGranted(getApplicationContext())) {
            startCameraPreview();
            permissionContainer.setVisibility(View.GONE);
        } else {
            permissionContainer.setVisibility(View.VISIBLE);
        }
    }


    private boolean startRecording() {
        // post queues the first tick instead of running it here, so that tick sees the start and
        // end times set a few lines below.
        startTimer();
        recordDuration.setActivated(true);
        shutterButton.setActivated(true);
        modeList.setEnabled(false);
        // For modes that only allow auto stop, the shutter is disabled, so the Timer reaching the
        // limit is the only way the recording ends.
        recordDuration.setEnabled(modeAdapter.getSelectedMode().onlyAutoStopAllowed());
        shutterButton.setEnabled(!modeAdapter.getSelectedMode().onlyAutoStopAllowed());
        // Also sets the end time to now plus the mode limit; a 15000 ms limit puts the end 15 s
        // ahead.
        setRecordingStartTime(System.currentTimeMillis());
        facingButton.setEnabled(false);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Setting the path marks the activity as recording for clickedTakePhoto and isRecording
        // before the engine starts writing to it.
        recordingFilePath = FileUtils2.createVideoFile(getApplicationContext()).getAbsoluteFile().getAbsolutePath();
        getVoipDelegate().getVoip().StartSnapRecording(recordingFilePath, false, Types.VoipSnapMode.SNAP_HIGH_RATE_FOR_REENCODE, 0);
        return true;
    }


    private void stopRecording(boolean createFile) {
        // Does nothing when no recording is active, so finishing twice (Timer and user) sends only
        // one stop to the engine.
        if (recordingFilePath != null) {
            getVoipDelegate().getVoip().StopSnapRecording(recordingFilePath, createFile);
            recordingFilePath = null;
        }
    }

    public boolean isRecording() {
        return recordingFilePath != null;
    }


    @NonNull
    Intent createFiltersIntent(String uri) {
        // Carries the selected mode's settings to the filters screen: whether it is a loop, its
        // name, its duration limit and its MIME type, together with the recorded file and the mask
        // name.
        return new Intent("com.smaper.artisto.OPEN_FILTERS")
                .putExtra("video_file", uri)
                .putExtra("bundle_squared_images", false)
                .putExtra("bundle_mask_name", getSelectedMaskName())
                .putExtra("bundle_cleanup_input_file", false)
                .putExtra("boomerang", modeAdapter.getSelectedMode() == Mode.LOOP)
                .putExtra("media_mode", getMode())
                .putExtra("max_duration", modeAdapter.getSelectedMode().getLimit(getApplicationContext()))
                .setType(modeAdapter.getSelectedMode().getMime())
                .setPackage("com.smaper.artisto");
    }

    private ModeListAdapter modeAdapter;
    private CheckableImageView flashlightButton;
    private CheckableImageView facingButton;
    private ImageView hotStreamButton;
    private SimpleDraweeView lastImageView;
    private ImageButton shutterButton;
    private View cameraInitErrorView;
    private TextView recordDuration;
    private ProgressBar recordingProgress;
    private View permissionContainer;
    private View requestPermissionView;


    private void initModeList() {
        modeList = (RecyclerView) findViewById(R.id.mode_list);
        findViewById(R.id.mode_list_container);
        modeList.setHasFixedSize(true);

        // Horizontal mode strip; SpanningLinearLayoutManager lays out the mode items.
        modeList.setLayoutManager(new SpanningLinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        modeList.addItemDecoration(new ModeListItemDecoration(getApplicationContext()));
        modeAdapter = new ModeListAdapter(this);
        modeList.setAdapter(modeAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraInitErrorView.getVisibility() != View.VISIBLE) {
            resetRecordingUi();
        }
        // Every resume reloads the gallery thumbnail, if storage is granted, and checks whether
        // the cached masks have expired.
        loadGalleryPreview();
        refreshMasks();
    }

    private void setupListeners() {
        lastImageView.setOnClickListener(new GalleryClickListener());
        hotStreamButton.setOnClickListener(new HotStreamClickListener());
        requestPermissionView.setOnClickListener(new CameraPermissionClickListener());
        FlashlightListener flashlightListener = new FlashlightListener();
        // Both listeners are registered, but only the checked-change callback does work; the click
        // callbacks just log or do nothing.
        flashlightButton.setOnCheckedListener(flashlightListener);
        flashlightButton.setOnClickListener(flashlightListener);
        FacingListener facingListener = new FacingListener();
        facingButton.setOnCheckedListener(facingListener);
        facingButton.setOnClickListener(facingListener);
    }

    protected void loadGalleryPreview() {
        if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(getApplicationContext())) {
            lastImageView.getHierarchy().setPlaceholderImage(R.drawable.media_placeholder_rounded);
            // restartLoader drops any earlier loader with this id, so the query uses the media URI
            // of the mode selected now.
            getSupportLoaderManager().restartLoader(Loaders.GET_FILES_FROM_MEDIA_STORE.getId(), null, CameraActivity2.this);
        }
    }


    protected void refreshMasks() {
        // Runs only when the adapter holds more than one item beyond the local list. The last mask
        // in the adapter decides expiry through the cache strategy's last-modified check.
        if (maskAdapter.getItemCount() > masks.size() + 1) {
            Deque<Mask> masks = new ArrayDeque<>(maskAdapter.getMasks());
            Mask mask = masks.peekLast();
            ArtistoApplication application = (ArtistoApplication) getApplicationContext();
            MaskStreamLoaderCallbacks loaderCallbacks;
            if (!application.getFromCacheStrategy().isCacheAllowed(mask.getLastModified())) {
                LOG.d("masks expired, start refreshing");
                loaderCallbacks = new MaskStreamLoaderCallbacks(this);
                // With empty input, updateMaskList resets the adapter to just the locally held
                // masks while the reload runs.
                updateMaskList(Collections.<Mask>emptyList());
                // restartLoader forces a fresh mask stream load even if an earlier load under this
                // id has already finished.
                getSupportLoaderManager().restartLoader(Loaders.GET_MASKS_STREAM.getId(), null, loaderCallbacks);
            }
        }
    }

    @Override
    public Loader<CommandStatus<?>> onCreateLoader(int id, Bundle args) {
        // Ignores id and args: it always loads the first 50 items, from offset 0, of the selected
        // mode's media URI.
        OffsetAndLimit offsetAndLimit = new OffsetAndLimit(0, 50);
        LoadImagesCommand.LoadImagesParams loadParams = new LoadImagesCommand.LoadImagesParams(modeAdapter.getSelectedMode().getMediaUri(), offsetAndLimit);
        return new MediaStoreLoader(getApplicationContext(), loadParams);
    }


    private void showLastImage(Uri uri) {
        lastImageView.setImageURI(uri);
    }


    public void handleMediaStoreLoaded(Loader<CommandStatus<?>> loader, CommandStatus<?> command) {
        if (BaseCmd.statusOK(command)) {
            List<Uri> files = (List<Uri>) command.getData();
            // The first URI becomes the thumbnail; a failed status or an empty list leaves the
            // placeholder in place.
            if (!files.isEmpty()) {
                Uri uri = files.iterator().next();
                showLastImage(uri);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 299 is the request code GalleryClickListener uses for StoragePermissionActivity. The
        // picker opens whatever the result code is, as long as storage is now granted.
        if (requestCode == 299
                && Permission.WRITE_EXTERNAL_STORAGE.isGranted(getApplicationContext())) {
            openGalleryPicker();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // After a mode change, the thumbnail is reloaded for the new mode's media and the
        // recording UI is reset.
        loadGalleryPreview();
        resetRecordingUi();
        onModeSelected();
    }


    private void switchCamera() {
        getVoipDelegate().switchCamera();
    }


    public String getMode() {
        return getString(modeAdapter.getSelectedMode().getConstName());
    }


    private String getSelectedMaskName() {
        return selectedMask == null ? null : selectedMask.getName();
    }


    private void openGalleryPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        // Opens the app's own picker limited to one item, passing the selected mode's MIME type,
        // duration limit, name and loop flag.
        intent.setPackage("com.smaper.artisto")
                .setType(modeAdapter.getSelectedMode().getMime())
                .putExtra("max_duration", modeAdapter.getSelectedMode().getLimit(getApplicationContext()))
                .putExtra("media_mode", getMode())
                .putExtra("EXT_SELECTION_COUNT", 1)
                .putExtra("boomerang", modeAdapter.getSelectedMode() == Mode.LOOP);
        startActivity(intent);
        // Once the picker is launched, any active recording is finished with createFile true, so
        // the clip is kept.
        if (getVoipDelegate() != null && isRecording()) {
            finishRecording(true);
        }
        findHotStreamButton();
    }

    public final void startTimer() {
        recordDuration.setText(R.string.default_duration);
        recordingProgress.setProgress(0);
        // Reusing the handler and removing the pending tick first keeps a restart from running two
        // Timer loops at once.
        if (handler == null) {
            handler = new Handler();
        } else {
            handler.removeCallbacks(timerTask);
        }
        handler.post(timerTask);
    }

    public long getRecordingStartTime() {
        return recordingStartTime;
    }

    public void setRecordingStartTime(long recordingStartTime) {
        this.recordingStartTime = recordingStartTime;
        // Any value above -1 gets an end time of start plus the mode limit; -1 clears the end time
        // as well.
        if (this.recordingStartTime > -1) {
            setRecordingEndTime(this.recordingStartTime + getRecordingLimit());
        } else {
            setRecordingEndTime(-1);
        }
    }

    public final void stopTimer() {
        if (handler != null) {
            // Setting handler to null also stops a tick that is already running, because repost
            // checks for null before scheduling again.
            handler.removeCallbacks(timerTask);
            handler = null;
        }
        recordDuration.setText("");
    }

    public void finishRecording(boolean createFile) {
        // Stops the engine recording, then the timer, then resets the UI; the final line leaves
        // the mode list disabled after the reset had enabled it.
        stopRecording(createFile);
        stopTimer();
        resetRecordingUi();
        modeList.setEnabled(false);
    }

    public long getRecordingEndTime() {
        return recordingEndTime;
    }

    public void setRecordingEndTime(long recordingEndTime) {
        this.recordingEndTime = recordingEndTime;
    }


    public long getRecordingLimit() {
        // The Timer adds this value to System.currentTimeMillis, so it is used as milliseconds.
        return modeAdapter.getSelectedMode().getLimit(getApplicationContext());
    }

    private void updateFlashMode(boolean status, boolean torch) {
        torchOn = torch;
        Types.VideoDeviceFlashFlags flashFlag = status ? Types.VideoDeviceFlashFlags.VideoDevice_FlashOn
                : Types.VideoDeviceFlashFlags.VideoDevice_FlashOff;
        Types.VideoDeviceTorchFlags torchFlag = torch ? Types.VideoDeviceTorchFlags.VideoDevice_TorchOn
                : Types.VideoDeviceTorchFlags.VideoDevice_TorchOff;
        // Each call sends the flash and torch flags together, so the caller must pass the torch
        // state it wants kept.
        getVoipDelegate().getVoip().SetVideoDeviceParams(flashFlag, torchFlag, true);
    }


    private void takePhoto() {
        LOG.d("make photo started");
        if (getVoipDelegate().getVoip() == null) {
            showCameraError();
        } else {
            // Flash follows the button while the torch keeps its last state. onSnapshotTaken does
            // not re-enable the shutter; resetRecordingUi does.
            updateFlashMode(flashlightButton.isChecked(), torchOn);
            shutterButton.setEnabled(false);
            getVoipDelegate().getVoip().CaptureStillImage();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        long total = System.currentTimeMillis();
        LOG.d("onStart start : ");
        // Hiding the error view first means each start tries the camera again; the permission
        // check then starts the preview or shows the permission container.
        cameraInitErrorView.setVisibility(View.GONE);
        updateCameraPermissionState();
        LOG.d("onStart total : " + (System.currentTimeMillis() - total));
    }

    @Override
    protected void onStop() {
        super.onStop();
        long total = System.currentTimeMillis();
        LOG.d("onStop start : ");
        VoipActivityDelegate delegate = getVoipDelegate();
        // Teardown happens only if an engine exists and mirrors startCameraPreview: outgoing video
        // off, surface detached, preview removed, call ended, orientation listener off.
        if (delegate.getVoip() != null) {
            long subStart = System.currentTimeMillis();
            delegate.getVoip().EnableOutgoingVideo(false);
            LOG.d("onStop EnableOutgoingVideo : " + (System.currentTimeMillis() - subStart));
            VideoCapture.Get().SetParentFrameForCameraSurface(false, null);
            delegate.removePreviewView(renderView);
            getVoipDelegate().endCall();
            orientationListener.disable();
        }
        LOG.d("onStop total : " + (System.currentTimeMillis() - total));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the delegate's engine resources once the activity is being destroyed.
        getVoipDelegate().release();
    }


    /**
     * Turns raw sensor angles into a quarter rotation and forwards only changes to the activity.
     * It holds the activity through a WeakReference, so it does not keep a finished activity
     * reachable.
     */
    static class DeviceOrientationListener extends OrientationEventListener {
        // Rounds the sensor angle to a multiple of 90 degrees; exact boundary angles give 0.
        int toRotation(int x) {
            int i = 0;
            // Traced: 100 gives 90, 200 gives 180, 300 gives 270, while 10, 350, 135, 225, 315 and
            // the -1 reported when the device lies flat all give 0.
            if (x <= 315 && x >= 45) {
                if (x <= 225 || x >= 315) {
                    if (x > 45 && x < 135)
                        i = 90;
                    else if (x > 135 && x < 225)
                        i = 180;
                } else {
                    i = 270;
                }
            }
            return i;
        }

        private final WeakReference<CameraActivity2> activityRef;
        /**
         * toRotation never returns -1, so the first reading always differs from this value and
         * gets applied.
         */
        private int lastOrientation = -1;

        public DeviceOrientationListener(CameraActivity2 activity) {
            // Registered with the application context rather than the activity itself.
            super(activity.getApplicationContext());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            int rotation = toRotation(orientation);
            CameraActivity2 activity = activityRef.get();
            // Repeated readings that round to the same rotation are dropped, so the engine only
            // hears about real changes.
            if (activity != null && lastOrientation != rotation) {
                LOG.d("onOrientationChanged _orientation=" + lastOrientation + ", orientation=" + rotation);
                lastOrientation = rotation;
                activity.applyDeviceOrientation(lastOrientation);
            }
        }
    }


    /**
     * A single shared instance, so removeCallbacks(timerTask) can cancel whatever tick is pending.
     */
    private final Runnable timerTask = new Timer();

    /**
     * One recording tick: it updates the duration text and progress, ends the recording at its end
     * time, and posts itself again every 25 ms while the handler exists.
     */
    private class Timer implements Runnable {

        @Override
        public void run() {
            if (recordDuration != null) {
                long startTimeLong = getRecordingStartTime();
                long endTimeLong = getRecordingEndTime();
                // When both times are -1 the loop stops without posting itself again.
                if (startTimeLong != -1 || endTimeLong != -1) {
                    long currentTimeMillis = System.currentTimeMillis();
                    if (endTimeLong != -1) {
                        // Reaching the end time finishes without keeping the file; finishRecording
                        // clears the handler, so the repost below does nothing.
                        if (currentTimeMillis >= endTimeLong) {
                            finishRecording(false);
                        } else {
                            setupNewValue(startTimeLong, endTimeLong, currentTimeMillis);
                        }
                    } else {
                        // With only a start time set, the text counts elapsed time upward instead
                        // of down.
                        recordDuration.setText(CameraUtils.formatDuration(currentTimeMillis - startTimeLong));
                    }
                    repost();
                }
            }
        }

        private void repost() {
            if (handler != null) {
                handler.postDelayed(this, 25);
            }
        }

        private void setupNewValue(long startTimeLong, long endTimeLong, long currentTimeMillis) {
            // Traced with start 0, end 10000 and now 4000: 6000 ms remain, the fraction is 0.6 and
            // the value is 60, so the bar shows 40.
            long diffTime = endTimeLong - currentTimeMillis;
            recordDuration.setText(String.format("%s", CameraUtils.formatDuration(diffTime)));

            long progressMax = getRecordingLimit();
            float progressConstValue = (float) diffTime * 1.0f / (float) (endTimeLong - startTimeLong);
            float progressNewValue = progressConstValue * 100;
            // The share of the limit, in percent, that one 25 ms tick covers; a 10000 ms limit
            // gives 0.25.
            float progressLeftThreshold = 25f / progressMax * 100;

            // When between one and two ticks remain, the bar jumps to 100. Once at 100 the else
            // branch no longer updates it, so it stays full until resetRecordingUi sets it to 0.
            if (progressNewValue < progressLeftThreshold * 2 && progressNewValue >= progressLeftThreshold) {
                recordingProgress.setProgress(100);
            } else if (recordingProgress.getProgress() != 100) {
                int progressValue = Math.round(progressNewValue);
                recordingProgress.setProgress(100 - progressValue);
            }
        }
    }

    public void updateMaskList(List<Mask> itemToAdd) {
        maskList.setVisibility(View.VISIBLE);
        // Changes the caller's list, so it must be mutable. With masks [A,B] and input [C,A,D]: A
        // is removed, [C,D] is sorted, and the result is C, D, A, B, with the LinkedHashSet
        // dropping duplicates.
        itemToAdd.removeAll(masks);
        Collections.sort(itemToAdd);
        Set<Mask> ordered = new LinkedHashSet<>(itemToAdd);
        ordered.addAll(masks);
        List<Mask> items = new ArrayList<>(ordered);
        maskAdapter.setMasks(items);
    }


    @Override
    public void onSelect(Mask mask) {
        selectedMask = mask;
        // The selection is always kept, but the mask is only loaded into the engine once the
        // delegate is ready.
        if (voipDelegate.isReady())
            getVoipDelegate().loadMask(mask.getUzippedArchivePath());

    }


    public void setMasks(List<Mask> masks) {
        // Replaces the local list and hands that same list to the adapter, then starts the mask
        // stream chain.
        this.masks.clear();
        this.masks.addAll(masks);
        maskList.setVisibility(View.VISIBLE);
        maskAdapter.setMasks(this.masks);
        MaskStreamLoaderCallbacks loaderCallback = new MaskStreamLoaderCallbacks(this);
        // initLoader hands back an existing loader with this id, so a load already running or
        // finished is not started again.
        getSupportLoaderManager().initLoader(Loaders.GET_MASKS_STREAM.getId(), null, loaderCallback);
    }


    public void onSnapshotTaken() {

    }

    public void onFileCreated(String filePath) {
        Bundle extras = new Bundle();
        // getPath turns the string into a plain path; the extras bundle added below is empty.
        Intent intent = createFiltersIntent(Uri.parse(filePath).getPath());
        intent.putExtras(extras);
        startActivity(intent);
        LOG.d("file created success : " + filePath);
    }

    public void onDeviceStatusChanged(Types.DeviceStatus status, Types.DeviceType type) {
        // A failed start shows the error view and marks the camera as not initialised; a started
        // device marks it done.
        if (status == Types.DeviceStatus.DeviceStatus_Stopped_StartFail) {
            showCameraError();
            getVoipDelegate().setCameraOpenStatus(CameraOpenStatus.NON_ININTIALIZED);
        } else if (status == Types.DeviceStatus.DeviceStatus_Started) {
            getVoipDelegate().setCameraOpenStatus(CameraOpenStatus.DONE);
        }
    }

    public void onSnapRecordingStatusChanged(Types.SnapRecordingStatus status) {
        // Each of these three destroyed states shows the camera error view; any other status is
        // ignored.
        if (status == Types.SnapRecordingStatus.SnapRecording_Destroyed_CameraFailed
                || status == Types.SnapRecordingStatus.SnapRecording_Destroyed_Error
                || status == Types.SnapRecordingStatus.SnapRecording_Destroyed_CreateError) {
            showCameraError();
        }
    }


    private class GalleryClickListener implements View.OnClickListener {

        @Override
        @Analytics(name = "From_Gallery", params = @Analytics.Param2(name = "mode", getter = "getMode"), type = Analytics.Type.ACTION)
        public void onClick(View v) {
            // Without storage permission, StoragePermissionActivity is opened with request code
            // 299, and onActivityResult opens the picker once it is granted.
            if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(getApplicationContext())) {
                openGalleryPicker();
            } else {
                Intent intent = new Intent(CameraActivity2.this, StoragePermissionActivity.class)
                        .putExtra("bundle_permissions", new ArrayList<>(Arrays.asList(PermissionEntry.createStoragePermission())))
                        .putExtra("bundle_permission_suggest_dialog_text", getString(R.string.system_settings_permission_suggest_storage));
                startActivityForResult(intent, 299);
            }
        }
    }

    private class FlashlightListener implements View.OnClickListener, CheckableImageView.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(boolean status, View v) {
            // Any check change turns the torch off and sets the flash from the new state; the
            // button is marked activated on its first change.
            if (getVoipDelegate().getVoip() != null) {
                updateFlashMode(status, false);
                if (!flashlightButton.isActivated()) {
                    flashlightButton.setActivated(true);
                }
            }
        }

        @Override
        public void onClick(View view) {
            LOG.d("ToggleFlashLight onClick");
        }
    }

    private class HotStreamClickListener implements View.OnClickListener {

        @Override
        @Analytics(name = "AfterShareScreen", params = {
                @Analytics.Param2(name = "type", value = "TheBest"),
                @Analytics.Param2(name = "Watch", value = "true"),
                @Analytics.Param2(name = "fromCamera", value = "true")
        }, type = Analytics.Type.ACTION)
        public void onClick(View v) {
            startActivity(new Intent(v.getContext(), HotListActivity.class));
            // Opening the hot list also finishes any active recording and keeps its file.
            if (getVoipDelegate() != null && isRecording()) {
                finishRecording(true);
            }
        }
    }

    private class FacingListener implements View.OnClickListener, CheckableImageView.OnCheckedChangeListener {

        @Override
        public void onClick(View v) {
        }

        @Override
        public void onCheckedChanged(boolean status, View view) {
            // Every checked change switches the camera, but only once the engine exists.
            if (getVoipDelegate().getVoip() != null) {
                switchCamera();
            }
        }
    }

    private class CameraPermissionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // When the rationale check says yes, permission is requested again; otherwise the user
            // is pointed to system settings through the suggestion dialog.
            if (Permission.CAMERA.shouldShowRequestPermissionRationale(CameraActivity2.this)) {
                requestCameraPermission();
            } else {
                showSystemSettingsSuggest();
            }
        }
    }

    /**
     * Second step of the mask chain: it loads the masks passed in from the stream, then merges
     * them into the adapter or empties it if the load fails.
     */
    private static class FilteredMasksLoaderCallbacks extends BaseLoaderCallbacks {

        private final List<Mask> masks;

        @Override
        public void onLoadFinished(Loader<CommandStatus<?>> loader, CommandStatus<?> data) {
            handleFilteredMasks(loader, data);
        }

        private FilteredMasksLoaderCallbacks(CameraActivity2 activity, List<Mask> masks) {
            super(activity);
            this.masks = masks;
        }

        @Override
        public Loader<CommandStatus<?>> onCreateLoader(int id, Bundle args) {
            File masksDir = CameraUtils.getMasksDirectory(getActivity().getApplication());
            String masksPath = masksDir.getAbsolutePath();
            // MasksLoader gets the engine from the delegate together with the list handed over by
            // handleMaskStream.
            return new MasksLoader(getActivity().getApplicationContext(), getActivity().getVoipDelegate().getVoip(), masks);
        }


        public void handleFilteredMasks(Loader<CommandStatus<?>> loader, CommandStatus<?> command) {
            // A failed load leaves the adapter with an empty list, not the masks that were there
            // before.
            if (BaseCmd.statusOK(command)) {
                List<Mask> files = (List<Mask>) command.getData();
                getActivity().updateMaskList(files);
            } else {
                getActivity().maskAdapter.setMasks(new ArrayList<Mask>());
            }
        }
    }

    private static class MaskStreamLoaderCallbacks extends BaseLoaderCallbacks {

        @Override
        public void onLoadFinished(Loader<CommandStatus<?>> loader, CommandStatus<?> data) {
            handleMaskStream(loader, data);
        }

        private MaskStreamLoaderCallbacks(CameraActivity2 activity) {
            super(activity);
        }

        @Override
        public Loader<CommandStatus<?>> onCreateLoader(int id, Bundle args) {
            return new MasksStatusLoader(getActivity().getApplicationContext());
        }


        /**
         * First step of the mask chain: a successful status merges the streamed masks and then
         * starts the filtered load under CACHE_MASKS_CONTENT with those same masks.
         */
        public void handleMaskStream(Loader<CommandStatus<?>> loader, CommandStatus<?> command) {
            if (BaseCmd.statusOK(command)) {
                List<Mask> files = (List<Mask>) command.getData();
                getActivity().updateMaskList(files);
                FilteredMasksLoaderCallbacks maskStreamLoaderCallbacks = new FilteredMasksLoaderCallbacks(getActivity(), files);
                getActivity().getSupportLoaderManager().initLoader(Loaders.CACHE_MASKS_CONTENT.getId(), null, maskStreamLoaderCallbacks);
            }
        }
    }


    private static abstract class BaseLoaderCallbacks implements LoaderManager.LoaderCallbacks<CommandStatus<?>> {

        /**
         * Holds a strong reference to the activity for as long as the LoaderManager keeps these
         * callbacks.
         */
        private final CameraActivity2 activity;

        private BaseLoaderCallbacks(CameraActivity2 activity) {
            this.activity = activity;
        }

        @Override
        public void onLoaderReset(Loader<CommandStatus<?>> loader) {
        }

        public CameraActivity2 getActivity() {
            return activity;
        }
    }


}
