package com.zenteno.artisto.fragment.widget.media;

import android.net.Uri;

/**
 * Callbacks of a {@link DefaultVideoPlayerImpl}, all on the main thread.
 */
public interface VideoPlayerListener {

    void onPlayerStarted(DefaultVideoPlayerImpl player);

    void onPlayerPaused(DefaultVideoPlayerImpl player);

    void onPlayerPrepared(DefaultVideoPlayerImpl player);

    /**
     * The video played to its end.
     */
    void onPlayerCompleted(DefaultVideoPlayerImpl player);

    /**
     * A source was set (again, on retry) and is being prepared.
     */
    void onPlayerSourceSet(DefaultVideoPlayerImpl player, Uri source);

    /**
     * The user is done with the source: it played to its end, or "use video" was tapped.
     */
    void onPlayerSourceEnded(DefaultVideoPlayerImpl player, Uri source);

    /**
     * Buffering progress in percent.
     */
    void onPlayerProgress(int progress);

    void onPlayerError(DefaultVideoPlayerImpl player, Exception error);
}
