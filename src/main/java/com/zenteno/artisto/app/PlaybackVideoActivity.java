/*
 * Hosts a playback fragment built from the "output_uri" extra. When the fragment reports a saved
 * video, it sets an OK result and starts VideoFiltersActivity for a result with request code 177.
 * If the filters screen returns cancelled, the playback fragment is removed and a fresh one added
 * over the same uri. The quality, bitrate, size, icon and label getters read the extra keys that
 * CaptureIntentBuilder writes, each with its own local default.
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

import com.smaper.artisto.R;
import com.zenteno.artisto.fragment.PlaybackVideoFragment;

import java.io.File;

/**
 * Plays back a recorded video and hands it on to VideoFiltersActivity. The recording side of
 * VideoCaptureConfig does nothing here: setters are empty and timer and camera getters return
 * fixed values.
 */
public class PlaybackVideoActivity extends AbstractArtistoActivity implements VideoCaptureConfig {

    /**
     * Kept so reloadFragment can remove the current instance; each createPlaybackFragment call
     * replaces it.
     */
    private PlaybackVideoFragment playbackFragment;
    /**
     * Only written through setRecorded and not saved across recreation.
     */
    private boolean recorded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);
        applyPrimaryColor();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, createPlaybackFragment()).commit();
    }

    @NonNull
    public Fragment createPlaybackFragment() {
        // getExtras() must be non-null here. A missing "output_uri" fails fast with the exception
        // below rather than starting playback with no source.
        String outputUri = getIntent().getExtras().getString("output_uri");
        if (outputUri == null) {
            throw new IllegalArgumentException("activity cannot be started without uri");
        }
        boolean autoPlay = isAutoPlay();
        // The full extras bundle goes along so the fragment reads the same options; autoPlay is
        // always false in this class.
        playbackFragment = PlaybackVideoFragment.newInstance(outputUri, autoPlay, getIntent().getExtras());
        return playbackFragment;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so closing uses the pop slide animations.
        overridePendingTransition(R.anim.pop_slide_out, R.anim.pop_slide_in);
    }

    @Override
    public void onRetry(@Nullable String outputUri) {
    }

    @Override
    public void onRecordingStopped(@Nullable String outputUri, boolean limitReached) {
    }

    @Override
    public void setRecordingStart(long startTime) {
    }

    @Override
    public long getRecordingStart() {
        return 0;
    }

    @Override
    public long getRecordingEnd() {
        return 0;
    }

    @Override
    public boolean hasLengthLimit() {
        return false;
    }

    @Override
    public boolean isCountdownImmediately() {
        return false;
    }

    @Override
    public long getLengthLimit() {
        return 0;
    }

    @Override
    public void setCameraPosition(int cameraPosition) {
    }

    @Override
    public void toggleCameraPosition() {
    }

    @Override
    public int getCameraPosition() {
        return 2;
    }

    @Override
    public void setFrontCameraId(int cameraId) {
    }

    @Override
    public void setBackCameraId(int cameraId) {
    }

    @Override
    public int getFrontCameraId() {
        return -1;
    }

    @Override
    public int getBackCameraId() {
        return -1;
    }

    @Override
    public void onVideoSaved(String outputUri) {
        if (outputUri != null) {
            // The result is the launching intent itself, with the status extra and the video Uri
            // added, so the caller gets its own extras back. A null uri sets no result and opens
            // nothing.
            setResult(RESULT_OK, getIntent()
                    .putExtra("mcam_status", 1)
                    .setDataAndType(Uri.parse(outputUri), "video/mp4"));
            launchFilters(Uri.parse(outputUri));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 177 is the request code launchFilters uses. Only a cancelled return rebuilds playback;
        // an OK return changes nothing here.
        if (requestCode == 177 && resultCode == RESULT_CANCELED) {
            reloadFragment();
        }
    }

    private void reloadFragment() {
        // Removal and add are two separate transactions, committed asynchronously in that order.
        getSupportFragmentManager().beginTransaction().remove(playbackFragment).commit();
        getSupportFragmentManager().beginTransaction().add(R.id.container, createPlaybackFragment()).commit();
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
    }

    private void launchFilters(Uri outputUri) {
        startActivityForResult(buildFiltersIntent(new File(outputUri.getPath())), 177);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @NonNull
    private Intent buildFiltersIntent(File file) {
        Intent filterActivity = new Intent(this, VideoFiltersActivity.class);
        // Copies every incoming extra so the capture options reach the filters screen;
        // "video_file" then holds the absolute path.
        filterActivity.putExtras(getIntent().getExtras());
        filterActivity.putExtra("video_file", file.getAbsolutePath());
        return filterActivity;
    }

    @Override
    public boolean shouldAutoSubmit() {
        return false;
    }

    public boolean isAutoPlay() {
        return false;
    }

    @Override
    public void setRecorded(boolean recorded) {
        this.recorded = recorded;
    }

    @Override
    public boolean isRecorded() {
        return this.recorded;
    }

    @Override
    public int getAudioBitRate(int defaultValue) {
        return getIntent().getIntExtra("audio_encoding_bit_rate", defaultValue);
    }

    @Override
    public int getVideoFrameRate(int defaultValue) {
        return getIntent().getIntExtra("video_frame_rate", defaultValue);
    }

    @Override
    public float getPreferredAspect() {
        // Falls back to 4:3 and, in the next getter, 720 when the builder left these unset.
        return getIntent().getFloatExtra("video_preferred_aspect", 4f / 3f);
    }

    @Override
    public int getPreferredHeight() {
        return getIntent().getIntExtra("video_preferred_height", 720);
    }

    @Override
    public long getMaxFileSize() {
        // -1 means no maximum, matching the builder's unset marker.
        return getIntent().getLongExtra("max_allowed_file_size", -1);
    }

    @Override
    public int getQualityProfile() {
        return getIntent().getIntExtra("quality_profile", CamcorderProfile.QUALITY_HIGH);
    }

    @Override
    @DrawableRes
    public int getPauseIcon() {
        return getIntent().getIntExtra("icon_pause", R.drawable.evp_action_pause);
    }

    @Override
    @DrawableRes
    public int getPlayIcon() {
        return getIntent().getIntExtra("icon_play", R.drawable.evp_action_play);
    }

    @Override
    @DrawableRes
    public int getStopIcon() {
        return getIntent().getIntExtra("icon_stop", R.drawable.mcam_action_stop);
    }

    @Override
    @DrawableRes
    public int getRecordIcon() {
        return getIntent().getIntExtra("icon_record", R.drawable.mcam_action_capture);
    }

    @Override
    @StringRes
    public int getRetryLabel() {
        return getIntent().getIntExtra("label_retry", R.string.mcam_retry);
    }

    @Override
    @StringRes
    public int getUseVideoLabel() {
        return getIntent().getIntExtra("label_use_video", R.string.mcam_use_video);
    }
}
