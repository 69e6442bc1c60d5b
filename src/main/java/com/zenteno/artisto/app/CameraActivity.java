/*
 * Runs the app's camera screen on top of CameraActivityBase, with a horizontal list of capture
 * modes. The mode currently selected in ModeListAdapter sets the recording limit, the media
 * factory, the MIME type and the media query used by every intent and loader here. Pressing the
 * shutter locks the controls. Recording start launches a 50 ms Handler loop that counts elapsed or
 * remaining time and calls onAutoStop once the end time passes. A captured photo or picked media
 * goes to a separate filters or picker activity. onResume restores idle controls and reloads the
 * gallery thumbnail through a loader. Gallery access needs storage permission, which is requested
 * through StoragePermissionActivity under request code 299.
 */
package com.zenteno.artisto.app;

import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.smaper.artisto.R;
import com.zenteno.artisto.cmd.ArtistoCommand;
import com.zenteno.artisto.cmd.media.MediaQueryCommand;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.MediaStoreLoader;
import com.zenteno.artisto.content.QueryRange;
import com.zenteno.artisto.content.entity.PermissionEntry;
import com.zenteno.artisto.fragment.SystemSettingsSuggestFragment;
import com.zenteno.artisto.fragment.adapter.SpanningLinearLayoutManager;
import com.zenteno.artisto.fragment.widget.ModeItemDecoration;
import com.zenteno.artisto.util.DurationFormatter;
import com.zenteno.artisto.util.FlashController;
import com.zenteno.camera.BaseSettingsActivity;
import com.zenteno.camera.CameraActivityBase;
import com.zenteno.camera.cameracontroller.CameraController;
import com.zenteno.camera.content.Permission;
import com.zenteno.camera.preview.Preview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.analytics.NoTracking;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.uikit.view.CheckableImageView;

/**
 * The activity passes itself as the loader callback for the thumbnail query and to
 * ModeListAdapter.
 */
public class CameraActivity extends CameraActivityBase implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {
    private CheckableImageView flashlightButton;
    private CheckableImageView facingButton;
    private SimpleDraweeView lastImageView;
    private ImageButton takePhotoButton;
    private FlashController flashController;
    private ProgressBar recordingProgress;
    private TextView durationText;
    private RecyclerView modeList;
    private View modeListContainer;

    /**
     * Created lazily by startTimer and set back to null by stopTimer; Timer.repost checks for
     * null, so clearing it ends the update loop.
     */
    protected Handler handler;
    /**
     * A value of -1 means no recording is timed. setStartTime derives endTime from this field, and
     * Timer treats both fields at -1 as idle.
     */
    private long startTime = -1;
    private long endTime = -1;
    /**
     * Kept as a single instance so removeCallbacks in startTimer and stopTimer can cancel the
     * exact Runnable that was posted.
     */
    private final Runnable timerRunnable = new Timer();

    private ModeListAdapter modeAdapter;
    private ImageView hotStreamButton;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cast matches onCreateLoader, which only ever builds a MediaStoreLoader that yields
        // CommandStatus results.
        handleLoadResult(loader, (CommandStatus<?>) data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_camera_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        facingButton = (CheckableImageView) findViewById(R.id.facing);
        lastImageView = (SimpleDraweeView) findViewById(R.id.last_image_view);
        flashlightButton = (CheckableImageView) findViewById(R.id.main_flashlight_btn);
        hotStreamButton = (ImageView) findViewById(R.id.btn_hot_stream);

        SwitchCameraListener switchCameraListener = new SwitchCameraListener();
        facingButton.setOnCheckedChangeListener(switchCameraListener);
        facingButton.setOnClickListener(switchCameraListener);
        takePhotoButton = (ImageButton) findViewById(R.id.take_photo);
        durationText = (TextView) findViewById(R.id.record_duration);
        recordingProgress = (ProgressBar) findViewById(R.id.video_recording_progress);
        final FlashlightListener flashlightListener = new FlashlightListener();
        // The button is unchecked before its listener is attached, so this initial state never
        // reaches FlashlightListener and never toggles the flash.
        flashlightButton.setChecked(false);
        flashlightButton.setOnCheckedChangeListener(flashlightListener);
        flashlightButton.setOnClickListener(flashlightListener);

        findViewById(R.id.options_container).setVisibility(View.GONE);

        // Without camera permission the shutter stays disabled; resetControls applies the same
        // rule every time the controls are restored.
        takePhotoButton.setEnabled(Permission.CAMERA.isGranted(getApplicationContext()));
        lastImageView.setOnClickListener(new GalleryClickListener());
        hotStreamButton.setOnClickListener(new HotListClickListener());
        initListeners();
        // FlashlightListener reads this controller on each check change, so it must exist before
        // the user can press the flashlight button.
        flashController = new FlashController();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((ArtistoApplication) getApplicationContext()).getActivityTracker().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((ArtistoApplication) getApplicationContext()).getActivityTracker().unregister(this);
    }

    @Override
    public void updateLayout() {
        super.updateLayout();
        // Depends on setupModeList, run from initViews, having already set modeListContainer.
        boolean overlapping = isBottomContainerOverlapping();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // When the controls would cover the preview, the mode list sits above bottom_container;
        // otherwise it is aligned to the bottom edge of the preview.
        params.addRule(overlapping ? RelativeLayout.ABOVE : RelativeLayout.ALIGN_BOTTOM, overlapping ? R.id.bottom_container : R.id.preview);
        modeListContainer.setLayoutParams(params);
    }

    /**
     * Without camera permission the measurement is skipped and overlap is assumed. Example: window
     * 1920, preview 1440 with offset 0, bottom 400 and status bar 63 give 1920 < 1903, which is
     * false, so no shift.
     */
    private boolean isBottomContainerOverlapping() {
        View bottomContainer = findViewById(R.id.bottom_container);
        View previewView = findViewById(R.id.preview);
        boolean needToShift = true;
        if (Permission.CAMERA.isGranted(getApplicationContext())) {
            int windowHeight = getWindow().getDecorView().getHeight();
            int previewHeight = previewView.getHeight() + getSystemBarOffset();
            int bottomHeight = bottomContainer.getHeight();
            needToShift = windowHeight < previewHeight + bottomHeight + getStatusBarHeight();
        }
        return needToShift;
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the framework's own status bar dimension by name; an identifier of 0 means it
        // was not found, and the height then stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getSystemBarOffset() {
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        // The absolute gap between the display size and the decor view height. For example, a
        // display of 1920 and a decor view of 2016 give 96, whichever of the two is larger.
        return Math.abs(point.y - getWindow().getDecorView().getHeight());
    }

    /**
     * Returns every control to its idle state after a capture ends, after an auto stop, or when
     * the activity resumes.
     */
    private void resetControls() {
        recordingProgress.setProgress(0);
        durationText.setActivated(false);
        takePhotoButton.setActivated(false);
        takePhotoButton.setEnabled(Permission.CAMERA.isGranted(getApplicationContext()));
        modeList.setEnabled(true);
        lastImageView.setEnabled(true);
        hotStreamButton.setEnabled(true);
    }

    @Override
    public long getMaxDuration() {
        return modeAdapter.getCurrentMode().getLimit(getApplicationContext());
    }

    @Override
    protected Preview.MediaFactory createMediaFactory() {
        return modeAdapter.getCurrentMode().getMediaFactory(getPreview());
    }

    @Override
    public void clickedTakePhoto(View v) {
        // The counter flag is read before the base capture starts; it decides whether the duration
        // text is shown once super has run.
        boolean counterAllowed = modeAdapter.getCurrentMode().isCounterAllowed();
        modeList.setEnabled(false);
        // Saves the current mode's limit through BaseSettingsActivity before delegating to the
        // base capture.
        BaseSettingsActivity.saveMaxDuration(getApplicationContext(), modeAdapter.getCurrentMode().getLimit(getApplicationContext()));
        v.setEnabled(false);
        hotStreamButton.setEnabled(false);
        lastImageView.setEnabled(false);
        super.clickedTakePhoto(v);
        durationText.setVisibility(counterAllowed ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCaptureStarted() {
        super.onCaptureStarted();
        updateLayout();
    }

    @Override
    public void onRecordingStarted() {
        super.onRecordingStarted();
        // startTimer only posts the Runnable, so setStartTime below still runs before the first
        // pass when this runs on the handler's thread. A pass that finds both times at -1 returns
        // without reposting itself.
        startTimer();
        durationText.setActivated(true);
        takePhotoButton.setActivated(true);
        modeList.setEnabled(false);
        // In modes that allow only an automatic stop, the shutter is disabled so the recording can
        // end only through the timer.
        durationText.setEnabled(modeAdapter.getCurrentMode().onlyAutoStopAllowed());
        takePhotoButton.setEnabled(!modeAdapter.getCurrentMode().onlyAutoStopAllowed());
        setStartTime(System.currentTimeMillis());
    }

    private void refreshHotStreamButton() {
        ImageView btnHotStream = (ImageView) findViewById(R.id.btn_hot_stream);
    }

    public void openEditor(@Nullable String mediaPath) {
        // The timer is stopped before leaving for the editor so that no countdown keeps posting in
        // the background.
        stopTimer();
        Bundle extras = new Bundle();
        // Reduces the given string to the path part of its parsed Uri before it is placed in the
        // intent extras.
        Intent intent = createFiltersIntent(Uri.parse(mediaPath).getPath());
        intent.putExtras(extras);
        startActivity(intent);
        resetControls();
        refreshHotStreamButton();
    }

    @Override
    public void onPhotoCaptured(Uri uri) {
        Log.d("CameraActivity", "onPictureComplete");
        super.onPhotoCaptured(uri);
        // Passes only the path of the captured Uri, which openEditor parses again.
        openEditor(uri.getPath());
    }

    @Override
    protected void showSystemSettingsSuggest() {
        SystemSettingsSuggestFragment fragment = new SystemSettingsSuggestFragment();
        // commitAllowingStateLoss lets the suggestion be added even after the activity has saved
        // its state, where a plain commit would throw.
        getSupportFragmentManager().beginTransaction()
                .add(fragment, "system_settings_permission_suggest")
                .commitAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reacts only when storage was among the requested permissions, and checks the actual
        // grant state instead of grantResults.
        if (Arrays.asList(permissions).contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
            if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(getApplicationContext())) {
                openGalleryPicker();
            } else {
                Toast.makeText(this, R.string.storage_permission_required, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @NonNull
    private Intent createFiltersIntent(String mediaPath) {
        // An implicit action restricted to the app's own package. The boomerang flag is true only
        // for Mode.LOOP, and the type, mode name and max duration all come from the current mode.
        return new Intent("com.smaper.artisto.OPEN_FILTERS")
                .putExtra("video_file", mediaPath)
                .putExtra("bundle_squared_images", false)
                .putExtra("bundle_cleanup_input_file", false)
                .putExtra("boomerang", modeAdapter.getCurrentMode() == Mode.LOOP)
                .putExtra("media_mode", getMediaModeName())
                .putExtra("max_duration", modeAdapter.getCurrentMode().getLimit(getApplicationContext()))
                .setType(modeAdapter.getCurrentMode().getMime())
                .setPackage("com.smaper.artisto");
    }

    @Override
    protected void initViews() {
        super.initViews();
        setupModeList();
    }

    private void setupModeList() {
        modeList = (RecyclerView) findViewById(R.id.mode_list);
        modeListContainer = findViewById(R.id.mode_list_container);
        // The mode list keeps a fixed size and scrolls sideways; the decoration spaces its items.
        modeList.setHasFixedSize(true);
        // 0 stands for a horizontal orientation
        modeList.setLayoutManager(new SpanningLinearLayoutManager(getApplicationContext(), 0, false));
        modeList.addItemDecoration(new ModeItemDecoration(getApplicationContext()));
        // The activity is handed to the adapter, which holds the current mode that every other
        // method reads.
        modeAdapter = new ModeListAdapter(this);
        modeList.setAdapter(modeAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resetControls();
        loadGalleryThumbnail();
    }

    private void initListeners() {
    }

    protected void loadGalleryThumbnail() {
        if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(getApplicationContext())) {
            lastImageView.getHierarchy().setPlaceholderImage(R.drawable.media_placeholder_rounded);
            // restartLoader rather than initLoader, so each call runs a fresh query against the
            // media URI of the mode that is current at that moment. Without storage permission the
            // thumbnail is left as it was.
            getSupportLoaderManager().restartLoader(Loaders.GET_FILES_FROM_MEDIA_STORE.getId(), null, this);
        }
    }

    @Override
    public Loader<CommandStatus<?>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored: the query always targets the current mode's media URI with
        // QueryRange(0, 50).
        return new MediaStoreLoader(getApplicationContext(),
                new MediaQueryCommand(modeAdapter.getCurrentMode().getMediaUri(), new QueryRange(0, 50)));
    }

    private void showLastImage(Uri uri) {
        lastImageView.setImageURI(uri);
    }

    /**
     * A failed status or an empty list leaves the thumbnail unchanged; only the first Uri of the
     * result is shown.
     */
    public void handleLoadResult(Loader<CommandStatus<?>> loader, CommandStatus<?> status) {
        if (ArtistoCommand.statusOK(status)) {
            List<Uri> photos = (List<Uri>) status.getData();
            if (!photos.isEmpty()) {
                showLastImage(photos.iterator().next());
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
        // permission is checked directly instead of resultCode.
        if (requestCode == 299) {
            if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(getApplicationContext())) {
                openGalleryPicker();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Runs when a mode is picked. The thumbnail is reloaded for the new mode's media, and the
        // capture state and controls are cleared.
        loadGalleryThumbnail();
        getPreview().setTakingPhoto(false);
        resetControls();
        // The camera is reopened only when the preview has no controller, before the new mode's
        // openMode runs.
        if (getPreview().getCameraController() == null) {
            getPreview().openCamera();
        }
        modeAdapter.getCurrentMode().openMode(this);
    }

    public String getMediaModeName() {
        return getString(modeAdapter.getCurrentMode().getConstName());
    }

    private void openGalleryPicker() {
        Intent intent = new Intent("android.intent.action.PICK_ACTIVITY");
        // Carries the same mode-derived extras as createFiltersIntent, so the picker applies the
        // same type, limit and boomerang flag.
        intent.setPackage("com.smaper.artisto")
                .setType(modeAdapter.getCurrentMode().getMime())
                .putExtra("max_duration", modeAdapter.getCurrentMode().getLimit(getApplicationContext()))
                .putExtra("media_mode", getMediaModeName())
                .putExtra("boomerang", modeAdapter.getCurrentMode() == Mode.LOOP);
        startActivity(intent);
        refreshHotStreamButton();
    }

    private class SwitchCameraListener implements View.OnClickListener, CheckableImageView.OnCheckedChangeListener {
        @Override
        public void onClick(View v) {

        }

        @Override
        public void onCheckedChanged(boolean checked, View v) {
            // Camera switching happens only on a checked change; the click callback above does
            // nothing.
            clickedSwitchCamera(v);
        }
    }

    private class GalleryClickListener implements View.OnClickListener {

        @Override
        @Analytics
        public void onClick(View v) {
            // With storage permission the picker opens at once. Otherwise
            // StoragePermissionActivity is started, and onActivityResult opens the picker if the
            // permission has been granted by then.
            if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(getApplicationContext())) {
                openGalleryPicker();
            } else {
                Intent intent = new Intent(CameraActivity.this, StoragePermissionActivity.class)
                        .putExtra("bundle_permissions", new ArrayList<PermissionEntry>(Arrays.asList(PermissionEntry.createStoragePermission())))
                        .putExtra("bundle_permission_suggest_dialog_text", getString(R.string.system_settings_permission_suggest_storage));
                startActivityForResult(intent, 299);
            }
            CameraActivity activity = CameraActivity.this;
            // The event is logged whichever permission branch ran, unless the activity implements
            // NoTracking.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("mode", String.valueOf(getMediaModeName()));
            if (!((Object) activity instanceof NoTracking)) {
                AnalyticsLogger.getInstance(activity).logEvent("From_Gallery_Action", params);
            }
        }
    }

    private class HotListClickListener implements View.OnClickListener {

        @Override
        @Analytics
        public void onClick(View v) {
            startActivity(new Intent(v.getContext(), HotListActivity.class));
            CameraActivity activity = CameraActivity.this;
            Map<String, String> params = new LinkedHashMap<>();
            // Fixed parameters that mark this view of the hot list as coming from the camera
            // screen.
            params.put("type", String.valueOf("TheBest"));
            params.put("Watch", String.valueOf("true"));
            params.put("fromCamera", String.valueOf("true"));
            if (!((Object) activity instanceof NoTracking)) {
                AnalyticsLogger.getInstance(activity).logEvent("AfterShareScreen_Action", params);
            }
        }
    }

    private class FlashlightListener implements View.OnClickListener, CheckableImageView.OnCheckedChangeListener {
        @Override
        public void onClick(View v) {
        }

        @Override
        public void onCheckedChanged(boolean checked, View v) {
            // The flash toggles only when both a camera controller and an open Camera exist;
            // otherwise the check change has no effect.
            CameraController cameraController = getPreview().getCameraController();
            if (cameraController != null) {
                Camera camera = cameraController.getCamera();
                if (camera != null) {
                    flashController.toggle(getApplicationContext(), camera);
                    // The activated state, not the checked state, tracks the flash. It is flipped
                    // after every toggle without reading the flash back.
                    boolean isOn = flashlightButton.isActivated();
                    if (!isOn) {
                        flashlightButton.setActivated(true);
                    } else {
                        flashlightButton.setActivated(false);
                    }
                }
            }
        }
    }

    /**
     * Each pass either counts up from startTime when no end time is set, or counts down to endTime
     * and stops the recording once it passes.
     */
    private class Timer implements Runnable {
        @Override
        public void run() {
            final long start = getStartTime();
            final long end = getEndTime();
            // Returns without reposting, so an idle timer stops its own loop.
            if (durationText == null || (start == -1 && end == -1)) {
                return;
            }
            final long now = System.currentTimeMillis();
            // Example: with end at 16000 and now at 16010, now >= end, so onAutoStop runs. Its
            // stopTimer clears the handler, so the repost below does nothing.
            if (end != -1) {
                if (now >= end) {
                    onAutoStop();
                } else {
                    setupNewValue(start, end, now);
                }
            } else {
                durationText.setText(DurationFormatter.format(now - start));
            }
            repost();
        }

        private void repost() {
            if (handler != null) {
                handler.postDelayed(this, 50L);
            }
        }

        /**
         * Example with a limit of 15000 and start 0: at now 5000 the progress is 66.67 and the bar
         * is set to 100 - 67 = 33. The barrier is 50/15000*100 = 0.333 and delta is 0.667. With 75
         * ms left the progress is 0.5, inside the window, so the bar jumps to 100 and stays there.
         */
        private void setupNewValue(long start, long end, long now) {
            final long scrollMax = end - start;
            final long millisUntilFinished = end - now;
            durationText.setText(String.format("%s", DurationFormatter.format(millisUntilFinished)));
            final long limit = getLimitMillis();
            final long limitProgressMax = 50L;
            // share of the recording time that is still left, in percent
            final float progress = 1.0f * millisUntilFinished / scrollMax * 100;
            // The window from barrier to delta spans one 50 ms repost interval, so roughly one
            // pass lands in it and fills the bar just before the end.
            final float percentBarrier = 1.f * limitProgressMax / limit * 100;
            final float delta = percentBarrier * 2;
            if (progress < delta && progress >= percentBarrier) {
                recordingProgress.setProgress(100);
            } else {
                // Once the bar has reached 100 it is never lowered again during this recording;
                // only resetControls or startTimer set it back to 0.
                if (recordingProgress.getProgress() != 100) {
                    final int r = Math.round(progress);
                    recordingProgress.setProgress(100 - r);
                }
            }
        }
    }

    public final void startTimer() {
        durationText.setText(R.string.default_duration);
        recordingProgress.setProgress(0);
        if (handler == null) {
            handler = new Handler();
        } else {
            // Removing any pending pass before posting keeps two update loops from running at once
            // on the same handler.
            handler.removeCallbacks(timerRunnable);
        }
        handler.post(timerRunnable);
    }

    public long getStartTime() {
        return startTime;
    }

    public final void stopTimer() {
        if (handler != null) {
            handler.removeCallbacks(timerRunnable);
            handler = null;
        }
        // Only the handler and the text are cleared; startTime and endTime keep their values until
        // setStartTime is called again.
        durationText.setText("");
    }

    public void onAutoStop() {
        stopTimer();
        resetControls();
        // resetControls re-enables the mode list, so it is disabled again right after.
        modeList.setEnabled(false);
    }

    /**
     * Any value above -1 sets the end to start plus the mode limit; for example, start 1000 with a
     * 15000 limit gives an end of 16000. Otherwise the end is reset to -1, so the timer counts up
     * or goes idle.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        if (startTime > -1) {
            setEndTime(this.startTime + getLimitMillis());
        } else {
            setEndTime(-1);
        }
    }

    public void setEndTime(long mEndTime) {
        this.endTime = mEndTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * The same value as getMaxDuration; Timer treats it as milliseconds for both the end time and
     * the progress barrier.
     */
    public long getLimitMillis() {
        return modeAdapter.getCurrentMode().getLimit(getApplicationContext());
    }
}
