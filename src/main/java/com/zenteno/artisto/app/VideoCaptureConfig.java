/*
 * Declares what a capture or playback screen provides to its fragments: icon and label resources,
 * encoding options, recording timing, camera selection state, and callbacks for retry, stop and
 * save. The getters that take an argument return it when nothing is configured, as
 * PlaybackVideoActivity does through intent extras.
 */
package com.zenteno.artisto.app;

import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

public interface VideoCaptureConfig {

    @DrawableRes
    int getPauseIcon();

    @DrawableRes
    int getPlayIcon();

    @DrawableRes
    int getStopIcon();

    @DrawableRes
    int getRecordIcon();

    @StringRes
    int getRetryLabel();

    @StringRes
    int getUseVideoLabel();

    void setCameraPosition(int cameraPosition);

    void setRecordingStart(long startTime);

    void onRetry(@Nullable String outputUri);

    void onRecordingStopped(@Nullable String outputUri, boolean limitReached);

    void setRecorded(boolean recorded);

    void setFrontCameraId(int cameraId);

    void onVideoSaved(String outputUri);

    void setBackCameraId(int cameraId);

    int getAudioBitRate(int defaultBitRate);

    int getVideoFrameRate(int defaultFrameRate);

    long getRecordingStart();

    long getRecordingEnd();

    boolean hasLengthLimit();

    boolean isCountdownImmediately();

    long getLengthLimit();

    void toggleCameraPosition();

    int getCameraPosition();

    int getFrontCameraId();

    int getBackCameraId();

    boolean shouldAutoSubmit();

    boolean isRecorded();

    float getPreferredAspect();

    int getPreferredHeight();

    long getMaxFileSize();

    int getQualityProfile();
}
