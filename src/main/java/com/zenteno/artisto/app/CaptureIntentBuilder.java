/*
 * Collects capture options in a fluent builder and turns them into an Intent whose extras a
 * capture or playback screen reads back. Each setter stores one field and returns the builder so
 * calls can be chained, and build reads each field once. Flags, the length limit, the save dir and
 * the primary color are always written. Numeric tuning values and icon or label resources are
 * written only when set, so the reader's own defaults apply otherwise.
 */
package com.zenteno.artisto.app;

import android.content.Intent;
import android.support.annotation.IntRange;
import android.support.annotation.Nullable;

import java.io.File;

public class CaptureIntentBuilder {

    private long lengthLimit = -1;
    private boolean allowRetry = true;
    private boolean autoSubmit = false;
    private String saveDir;
    private int primaryColor;
    /**
     * Resource ids: 0 means unset, and build then leaves the key out so the reader keeps its
     * default icon or label.
     */
    private int recordIcon;
    private int stopIcon;
    private int frontCameraIcon;
    private int rearCameraIcon;
    private int playIcon;
    private int pauseIcon;
    private int restartIcon;
    private int retryLabel;
    private int useVideoLabel;
    private boolean showPortraitWarning = false;
    private boolean defaultToFrontFacing = false;
    private boolean countdownImmediately = false;
    private boolean retryExits = false;
    private boolean restartTimerOnRetry = false;
    private boolean continueTimerInPlayback = true;
    private boolean keepScreenOn = true;

    /**
     * -1 marks unset for this group. build drops videoBitRate, audioBitRate, videoFrameRate,
     * preferredHeight and preferredAspect unless they are above 0, but keeps maxFileSize and
     * qualityProfile from 0 upward.
     */
    private int videoBitRate = -1;
    private int audioBitRate = -1;
    private int videoFrameRate = -1;
    private int preferredHeight = -1;
    private float preferredAspect = -1;
    private long maxFileSize = -1;
    private int qualityProfile = -1;

    /**
     * Value in milliseconds, -1 by default, and always written as "length_limit".
     */
    public CaptureIntentBuilder setLengthLimit(long lengthLimitMillis) {
        this.lengthLimit = lengthLimitMillis;
        return this;
    }

    public CaptureIntentBuilder setAllowRetry(boolean allow) {
        this.allowRetry = allow;
        return this;
    }

    /**
     * A null folder clears the save dir. Otherwise the absolute path is stored, so a relative File
     * is resolved against the working directory at the time of the call.
     */
    public CaptureIntentBuilder setSaveDir(@Nullable File folder) {
        return folder == null ? setSaveDirPath(null) : setSaveDirPath(folder.getAbsolutePath());
    }

    /**
     * @see #setSaveDir(File)
     */
    public CaptureIntentBuilder setSaveDirPath(@Nullable String path) {
        this.saveDir = path;
        return this;
    }

    public CaptureIntentBuilder setShowPortraitWarning(boolean show) {
        this.showPortraitWarning = show;
        return this;
    }

    public CaptureIntentBuilder setDefaultToFrontFacing(boolean front) {
        this.defaultToFrontFacing = front;
        return this;
    }

    public CaptureIntentBuilder setRetryExits(boolean retry) {
        this.retryExits = retry;
        return this;
    }


    /**
     * The range annotation is only a lint hint. A value of 0 or below is still stored, and build
     * then leaves it out.
     */
    public CaptureIntentBuilder setVideoBitRate(@IntRange(from = 1, to = Integer.MAX_VALUE) int bitRate) {
        this.videoBitRate = bitRate;
        return this;
    }

    public CaptureIntentBuilder setAudioBitRate(@IntRange(from = 1, to = Integer.MAX_VALUE) int bitRate) {
        this.audioBitRate = bitRate;
        return this;
    }

    /**
     * Any value below 0 is dropped by build, while 0 and above are written as "quality_profile".
     */
    public CaptureIntentBuilder setQualityProfile(int qualityProfile) {
        this.qualityProfile = qualityProfile;
        return this;
    }


    public Intent build() {
        // A null saveDir still adds the "save_dir" key with a null value, so readers see the key
        // present.
        Intent intent = new Intent()
                .putExtra("length_limit", lengthLimit)
                .putExtra("allow_retry", allowRetry)
                .putExtra("auto_submit", autoSubmit)
                .putExtra("save_dir", saveDir)
                .putExtra("primary_color", primaryColor)
                .putExtra("show_portrait_warning", showPortraitWarning)
                .putExtra("default_to_front_facing", defaultToFrontFacing)
                .putExtra("countdown_immediately", countdownImmediately)
                .putExtra("retry_exits", retryExits)
                .putExtra("restart_timer_on_retry", restartTimerOnRetry)
                .putExtra("continue_timer_in_playback", continueTimerInPlayback);

        if (videoBitRate > 0) intent.putExtra("video_bit_rate", videoBitRate);
        if (audioBitRate > 0)
            intent.putExtra("audio_encoding_bit_rate", audioBitRate);
        if (videoFrameRate > 0)
            intent.putExtra("video_frame_rate", videoFrameRate);
        if (preferredHeight > 0)
            intent.putExtra("video_preferred_height", preferredHeight);
        if (preferredAspect > 0)
            intent.putExtra("video_preferred_aspect", preferredAspect);
        // This compares against -1 rather than 0, so a maximum of 0 is still sent; for example,
        // maxFileSize 0 is written but videoBitRate 0 is not.
        if (maxFileSize > -1)
            intent.putExtra("max_allowed_file_size", maxFileSize);
        if (qualityProfile > -1)
            intent.putExtra("quality_profile", qualityProfile);
        if (recordIcon != 0)
            intent.putExtra("icon_record", recordIcon);
        if (stopIcon != 0)
            intent.putExtra("icon_stop", stopIcon);
        if (frontCameraIcon != 0)
            intent.putExtra("icon_front_camera", frontCameraIcon);
        if (rearCameraIcon != 0)
            intent.putExtra("icon_rear_camera", rearCameraIcon);
        if (playIcon != 0)
            intent.putExtra("icon_play", playIcon);
        if (pauseIcon != 0)
            intent.putExtra("icon_pause", pauseIcon);
        if (restartIcon != 0)
            intent.putExtra("icon_restart", restartIcon);
        if (retryLabel != 0)
            intent.putExtra("label_retry", retryLabel);
        if (useVideoLabel != 0)
            intent.putExtra("label_use_video", useVideoLabel);
        return intent;
    }

    /**
     * Returns the limit as stored, including the -1 default when no limit was set.
     */
    public long getLengthLimit() {
        return lengthLimit;
    }
}
