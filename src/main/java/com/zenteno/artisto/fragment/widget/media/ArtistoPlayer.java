package com.zenteno.artisto.fragment.widget.media;

import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.TextureView;
import android.view.ViewGroup;

/**
 * A video player view: a texture that shows the video, and play/pause, retry and use-video
 * controls.
 */
public interface ArtistoPlayer {

    /**
     * Shows the retry and use-video buttons.
     */
    int RETRY_MODE_RETRY = 2;

    void setVideoSource(Uri source);

    void setPlayerListener(VideoPlayerListener listener);

    boolean isPlaying();

    /**
     * Plays, at once or as soon as the source is prepared.
     */
    void resume();

    void pause();

    void release();

    /**
     * {@link #RETRY_MODE_RETRY} shows the retry and use-video buttons; any other mode hides them.
     */
    void setRetryMode(int mode);

    void setPrimaryColor(int color);

    void setUseVideoLabel(@StringRes int label);

    void setRetryLabel(@StringRes int label);

    void setPlayIcon(@DrawableRes int icon);

    void setPauseIcon(@DrawableRes int icon);

    TextureView getTextureView();

    ViewGroup.LayoutParams getLayoutParams();
}
