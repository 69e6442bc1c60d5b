/*
 * Camera screen that records a video and hands it to the filters screen. onCreate forces video
 * mode, builds a CaptureIntentBuilder config, copies its extras into the intent for the config
 * getters and restores timing and camera state. Each resume puts a fresh camera fragment in place
 * when all permissions are granted and removes it otherwise. Through the VideoCaptureConfig
 * callbacks, setRecordingStart derives the end time from the length limit and onRetry resets state
 * and reopens the camera. onRecordingStopped either finishes with an error, saves the result or
 * opens VideoFiltersActivity.
 */
package com.zenteno.artisto.app;

import android.content.Intent;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.smaper.artisto.R;
import com.zenteno.artisto.fragment.BaseCameraFragment;
import com.zenteno.artisto.fragment.CameraFragmentFactory;
import com.zenteno.artisto.fragment.CameraMissingDialogFragment;
import com.zenteno.artisto.util.CameraUtils;
import com.zenteno.artisto.util.TimeLimitReachedException;

import java.io.File;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CameraActivityImpl")
public class CameraActivityImpl extends AbstractArtistoActivity implements VideoCaptureConfig {
    private static final Log log = Log.getLog(CameraActivityImpl.class);

    /**
     * Kept for the activity's whole life and rebuilt into extras for every new camera fragment, so
     * later setters such as setSaveDir and setRetryExits affect the fragments created after them.
     */
    private CaptureIntentBuilder cameraConfig;
    /**
     * Starts at 0, which is neither 1 nor 2. From 0, toggleCameraPosition moves to 1 only if a
     * front camera id is stored.
     */
    private int cameraPosition = 0;


    /**
     * -1 in these timing fields means unset: no recording started, no end time or no length limit.
     */
    private long recordingStart = -1;
    private long recordingEnd = -1;
    private long lengthLimit = -1;
    private int frontCameraId = -1;
    private int backCameraId = -1;
    private boolean recorded = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.d("onCreate"+ CameraActivityImpl.this);
        // Must run before restoreState, which reads the length limit from cameraConfig on a fresh
        // start.
        initCameraConfig();
        setContentView(R.layout.camera_activity);
        applyPrimaryColor();
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if(savedInstanceState == null) {
            // A fresh start takes the limit from the config, which holds the saved video limit
            // setting. A restore keeps the saved limit instead, and a missing camera_position
            // reads as -1.
            lengthLimit = cameraConfig.getLengthLimit();
        } else {
            cameraPosition = savedInstanceState.getInt("camera_position", -1);
            recordingStart = savedInstanceState.getLong("recording_start", -1);
            recordingEnd = savedInstanceState.getLong("recording_end", -1);
            lengthLimit = savedInstanceState.getLong("length_limit", -1);
            // getInt is used without a default here, so a missing key gives 0 rather than -1.
            frontCameraId = savedInstanceState.getInt("front_camera_id_int");
            backCameraId = savedInstanceState.getInt("back_camera_id_int");
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("camera_position", cameraPosition);
        outState.putLong("recording_start", recordingStart);
        outState.putLong("recording_end", recordingEnd);
        outState.putLong("length_limit", lengthLimit);
        outState.putInt("front_camera_id_int", frontCameraId);
        outState.putInt("back_camera_id_int", backCameraId);
    }

    private void initCameraConfig() {
        // Writes video mode as true into the shared preferences each time this screen is created.
        BaseSettingsActivity.setVideoMode(getApplicationContext(), true);
        // The length limit comes from the settings (6000 when unset). Both bit rates are 32 * 15 =
        // 480.
        cameraConfig = new CaptureIntentBuilder()
                .setLengthLimit(BaseSettingsActivity.getVideoLimit(getApplicationContext()))
                .setDefaultToFrontFacing(false)
                .setShowPortraitWarning(true)
                .setAllowRetry(true)
                .setRetryExits(false).setDefaultToFrontFacing(false)
                .setQualityProfile(CamcorderProfile.QUALITY_1080P)
                .setAudioBitRate(32 * 15)
                .setVideoBitRate(32 * 15);
        // The config getters below read it from the intent.
        getIntent().putExtras(cameraConfig.build().getExtras());
    }

    @Override protected void onResume() {
        super.onResume();
        updateCameraView();
    }

    private void updateCameraView() {
        // Checked on every resume, so permissions granted or revoked elsewhere add or remove the
        // camera fragment when the screen comes back.
        if (Permission.isAllPermissionsGranted(getApplicationContext())) {
            replaceCameraFragment();
        } else {
            removeCameraFragment();
        }
    }

    private void removeCameraFragment() {
        Fragment oldCameraFrag =  getSupportFragmentManager().findFragmentByTag("camera_frag_tag");
        if (oldCameraFrag != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(oldCameraFrag)
                    .commit();
        }
    }

    @Override public void finish() {
        super.finish();
    }

    @Override public void onBackPressed() {
        // When a camera fragment is present, its recording state is cleared before the default
        // back handling runs.
        BaseCameraFragment baseCameraFragment = (BaseCameraFragment)getSupportFragmentManager()
                .findFragmentByTag("camera_frag_tag");

        if(baseCameraFragment != null) {
            baseCameraFragment.resetRecordingState();
        }

        super.onBackPressed();
    }

    @NonNull
    public Fragment createCameraFragment() {
        return CameraFragmentFactory.newInstance();
    }

    public final Fragment createFragmentWithArgs() {
        Fragment frag = createCameraFragment();
        // The extras are built again on every call, so each fragment gets the config's current
        // values, including a save directory set after the permission result.
        Bundle bundle = cameraConfig.build().getExtras();
        frag.setArguments(bundle);
        return frag;
    }

    @Override public void setRecordingStart(long startTime) {
        recordingStart = startTime;
        // Example: a start of 1000 with a limit of 6000 gives an end of 7000. A start of -1, or no
        // limit, sets the end to -1.
        if (recordingStart > -1 && hasLengthLimit()) {
            setRecordingEnd(recordingStart + getLengthLimit());
        } else {
            setRecordingEnd(-1);
        }
    }

    @Override public long getRecordingStart() {
        return recordingStart;
    }

    public void setRecordingEnd(long end) {
        this.recordingEnd = end;
    }

    @Override public long getRecordingEnd() {
        return recordingEnd;
    }

    @Override public long getLengthLimit() {
        return lengthLimit;
    }

    @Override public boolean hasLengthLimit() {
        // -1 means no limit.
        return getLengthLimit() > -1;
    }

    @Override public boolean isCountdownImmediately() {
        return getIntent().getBooleanExtra("countdown_immediately", false);
    }

    @Override public void setCameraPosition(int cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    @Override public void toggleCameraPosition() {
        // From the front (1), the position moves to the back (2) only if a back camera id is
        // stored. Otherwise it moves to the front only if a front camera id is stored.
        if (getCameraPosition() == 1) {
            if(getBackCameraId() != -1)
                setCameraPosition(2);
        } else {
            if(getFrontCameraId() != -1)
                setCameraPosition(1);
        }
    }

    @Override public int getCameraPosition() {
        return cameraPosition;
    }

    @Override public void setFrontCameraId(int cameraId) {
        this.frontCameraId = cameraId;
    }

    @Override public int getFrontCameraId() {
        return frontCameraId;
    }

    @Override public void setBackCameraId(int cameraId) {
        this.backCameraId = cameraId;
    }

    @Override public int getBackCameraId() {
        return backCameraId;
    }

    protected void replaceCameraFragment() {
        // Runs on each resume, so with no camera the missing-camera dialog is shown again each
        // time and no fragment is added.
        if (!CameraUtils.hasCamera(this)) {
            showMissingCameraDialog();
            return;
        }
        // A new fragment is created on every resume and replaces the one under camera_frag_tag.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, createFragmentWithArgs(), "camera_frag_tag")
                .commitAllowingStateLoss();
    }

    private void showMissingCameraDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        new CameraMissingDialogFragment().show(fragmentManager, "camera_missing_dialog_frag_tag");
    }

    @Override public final void onRetry(@Nullable String file) {
        // The file is a URI string; the file at its path is deleted.
        if (file != null) {
            deleteRecordedFile(file);
        }
        // The timer is kept only when auto-submit is on and restart_timer_on_retry is false.
        if (!shouldAutoSubmit() || isRestartTimerOnRetry()) {
            setRecordingStart(-1);
        }

        // With retry_exits set, the screen finishes with RESULT_OK and mcam_status 2. Otherwise a
        // fresh camera fragment replaces the old one.
        if (getIntent().getBooleanExtra("retry_exits", false)) {
            this.setResult(RESULT_OK, new Intent().putExtra("mcam_status", 2));
            finish();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, createFragmentWithArgs())
                    .commit();
        }
    }

    @Override public final void onRecordingStopped(@Nullable String outputUri,
            boolean limitReached) {
        // && binds tighter than ||, so a null outputUri alone selects the first branch. Otherwise
        // that branch needs auto-submit and one of: limitReached, retry not allowed, or no limit.
        if (shouldAutoSubmit() && (limitReached || !isRetryAllowed() || !hasLengthLimit())
                || outputUri == null) {
            if (outputUri == null) {
                // A null uri is reported as a time-limit error with RESULT_CANCELED. The activity
                // then finishes.
                this.setResult(RESULT_CANCELED, new Intent()
                        .putExtra("mcam_error", new TimeLimitReachedException()));
                finish();
            } else {
                onVideoSaved(outputUri);
            }
        } else {
            // Reached when a uri exists and either auto-submit is off, or it is on with retry
            // allowed, a limit set and the limit not hit. The timer is cleared unless
            // continue_timer_in_playback is set and a limit exists.
            if (!isContinueTimerInPlayback() || !hasLengthLimit()) {
                setRecordingStart(-1);
            }

            // setRetryExits(false) changes the shared builder too, so camera fragments created
            // later also get that value. The config extras travel to the filters screen with the
            // recorded file's path.
            Bundle extras = cameraConfig.setRetryExits(false).build().getExtras();
            Intent intent = createFiltersIntent(Uri.parse(outputUri).getPath());
            intent.putExtras(extras);
            startActivity(intent);

            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    public final boolean isRetryAllowed() {
        return getIntent().getBooleanExtra("allow_retry", true);
    }

    @Override public final boolean shouldAutoSubmit() {
        return getIntent().getBooleanExtra("auto_submit", false);
    }

    /**
     * The result of delete is ignored, so a file that is already gone causes no error.
     */
    private void deleteRecordedFile(@Nullable String file) {
        if (file != null) {
            //noinspection ResultOfMethodCallIgnored
            new File(Uri.parse(file).getPath()).delete();
        }
    }

    @Override protected final void onActivityResult(int requestCode, int
            resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public final void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 159, the code passed by the base onResume, sets up the picture
        // directory, and only when every permission is granted. The mkdirs result is ignored, so
        // the save dir is set even if creating it failed.
        if(requestCode == 159 && Permission.isAllPermissionsGranted(getApplicationContext())) {
            File directory = CameraUtils.getPictureDirectory(getApplicationContext());
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
            cameraConfig.setSaveDir(directory);
        }
    }

    @Override public void onVideoSaved(String path) {
        // A null path does nothing. Otherwise this activity's own intent is changed in place to
        // carry mcam_status 1 and the uri typed video/mp4, set as the result, and the filters
        // screen opens.
        if(path != null) {
            Uri uri = Uri.parse(path);
            setResult(RESULT_OK,
                    getIntent()
                            .putExtra("mcam_status", 1)
                            .setDataAndType(uri, "video/mp4")
            );

            openVideoFilters(uri);
        }
    }

    private void openVideoFilters(Uri uri) {
        // The uri's path becomes an absolute file path for the video_file extra. Unlike the
        // playback branch of onRecordingStopped, no config extras are added here.
        startActivity(createFiltersIntent(new File(uri.getPath()).getAbsolutePath()));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @NonNull private Intent createFiltersIntent(String file) {
        final Intent intent = new Intent(this,  VideoFiltersActivity.class);
        intent.putExtra("video_file", file);
        // Position 1 is passed to the filters screen as front orientation.
        intent.putExtra("is_front_orient", getCameraPosition()
                == 1);
        return intent;
    }

    @Override public void setRecorded(boolean flag) {
        recorded = flag;
    }

    @Override public boolean isRecorded() {
        return recorded;
    }

    public boolean isRestartTimerOnRetry() {
        return getIntent().getBooleanExtra("restart_timer_on_retry",
                false);
    }

    public boolean isContinueTimerInPlayback() {
        return getIntent().getBooleanExtra("continue_timer_in_playback",
                false);
    }

    @Override public int getAudioBitRate(int def) {
        return getIntent().getIntExtra("audio_encoding_bit_rate", def);
    }

    @Override public int getVideoFrameRate(int def) {
        return getIntent().getIntExtra("video_frame_rate", def);
    }

    @Override public float getPreferredAspect() {
        // Each getter from here falls back to its default when the extra is absent; the max file
        // size default of -1 comes first below.
        return getIntent().getFloatExtra("video_preferred_aspect", 4f / 3f);
    }

    @Override public int getPreferredHeight() {
        return  getIntent().getIntExtra("video_preferred_height", 720);
    }

    @Override public long getMaxFileSize() {
        return getIntent().getLongExtra("max_allowed_file_size", -1);
    }

    @Override public int getQualityProfile() {
        Intent intent = getIntent();
        return intent.getIntExtra("quality_profile", CamcorderProfile.QUALITY_HIGH);
    }

    @Override @DrawableRes
    public int getPauseIcon() {
        return getIntent().getIntExtra("icon_pause", R.drawable.evp_action_pause);
    }

    @Override @DrawableRes
    public int getPlayIcon() {
        return getIntent().getIntExtra("icon_play", R.drawable.evp_action_play);
    }

    @Override @DrawableRes
    public int getStopIcon() {
        return getIntent().getIntExtra("icon_stop", R.drawable.mcam_action_stop);
    }

    @Override @DrawableRes
    public int getRecordIcon() {
        return getIntent().getIntExtra("icon_record", R.drawable.mcam_action_capture);
    }

    @Override @StringRes
    public int getRetryLabel() {
        return getIntent().getIntExtra("label_retry", R.string.mcam_retry);
    }

    @Override @StringRes
    public int getUseVideoLabel() {
        return getIntent().getIntExtra("label_use_video", R.string.mcam_use_video);
    }
}
