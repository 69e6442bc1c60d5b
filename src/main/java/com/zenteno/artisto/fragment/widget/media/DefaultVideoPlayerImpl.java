/*
 * Keeps a single MediaPlayer for the current source, rebuilt by setVideoSource and by the retry
 * button, and forwards its prepared, completion, error and buffering callbacks to the one
 * VideoPlayerListener. Two flags tie the asynchronous prepare to user calls: prepared gates every
 * start, pause and isPlaying query, and playWhenPrepared records whether resume or pause came
 * last, so onPrepared starts playback only when it should. The Surface lives apart from the
 * player: it is made when the texture appears, handed to any player that exists then or later, and
 * released when the texture is destroyed or on release().
 */
package com.zenteno.artisto.fragment.widget.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.smaper.artisto.R;
import com.zenteno.artisto.fragment.widget.AutoFitTextureView;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Plays one video with a MediaPlayer on an AutoFitTextureView, below a bar with play/pause and,
 * in retry mode, retry and use-video buttons. Playback starts once the source is prepared; the
 * texture's surface is handed to the player whenever it is there.
 */
@LogConfig(logLevel = Level.D, logTag = "DefaultVideoPlayerImpl")
public class DefaultVideoPlayerImpl extends FrameLayout implements ArtistoPlayer,
        TextureView.SurfaceTextureListener {

    private static final Log LOG = Log.getLog(DefaultVideoPlayerImpl.class);

    private final AutoFitTextureView textureView;
    private final View controls;
    private final ImageButton playPauseButton;
    private final Button retryButton;
    private final Button useVideoButton;

    /**
     * Null before the first source and after release; setVideoSource replaces it entirely.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Null while the texture is not available; a player made then starts without a surface and
     * receives it in onSurfaceTextureAvailable.
     */
    private Surface surface;
    private Uri source;
    /**
     * True only between onPrepared and the next releasePlayer, since MediaPlayer must be prepared
     * before start or pause.
     */
    private boolean prepared;
    /**
     * Starts true so that a first source plays on its own; pause() clears it, so a pause during
     * preparation keeps the video stopped once it is prepared.
     */
    private boolean playWhenPrepared = true;
    private VideoPlayerListener listener;
    /**
     * Drawable ids from setPlayIcon and setPauseIcon; 0 until they are set.
     */
    private int playIcon;
    private int pauseIcon;

    public DefaultVideoPlayerImpl(Context context) {
        this(context, null);
    }

    public DefaultVideoPlayerImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.video_player_view, this, true);
        textureView = (AutoFitTextureView) findViewById(R.id.player_texture);
        controls = findViewById(R.id.player_controls);
        playPauseButton = (ImageButton) findViewById(R.id.player_play_pause_btn);
        retryButton = (Button) findViewById(R.id.player_retry_btn);
        useVideoButton = (Button) findViewById(R.id.player_use_video_btn);

        textureView.setSurfaceTextureListener(this);
        playPauseButton.setOnClickListener(new PlayPauseClickListener());
        retryButton.setOnClickListener(new RetryClickListener());
        useVideoButton.setOnClickListener(new UseVideoClickListener());
    }

    /**
     * Drops the previous player, if any, and prepares the new source; it plays when prepared.
     */
    @Override
    public void setVideoSource(Uri source) {
        this.source = source;
        // Releasing first also resets prepared, so no state from the old player carries into the
        // new one.
        releasePlayer();
        // Every new source plays when ready, even after a pause on the previous one.
        playWhenPrepared = true;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new PreparedListener());
        mediaPlayer.setOnCompletionListener(new CompletionListener());
        mediaPlayer.setOnErrorListener(new ErrorListener());
        mediaPlayer.setOnBufferingUpdateListener(new BufferingListener());
        // With no texture yet, onSurfaceTextureAvailable attaches the surface later.
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        // On failure the new, unprepared player stays in the field, and onPlayerSourceSet is not
        // sent.
        try {
            mediaPlayer.setDataSource(getContext(), source);
            // Asynchronous: playback begins in PreparedListener, not here.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            LOG.e("error", e);
            if (listener != null) {
                listener.onPlayerError(this, e);
            }
            return;
        }
        if (listener != null) {
            listener.onPlayerSourceSet(this, source);
        }
    }

    @Override
    public void setPlayerListener(VideoPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isPlaying() {
        // Checking prepared first keeps a player that is still preparing from being queried.
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    @Override
    public void resume() {
        // Set before the early return, so a resume during preparation takes effect in onPrepared.
        playWhenPrepared = true;
        if (mediaPlayer == null || !prepared) {
            return;
        }
        mediaPlayer.start();
        playPauseButton.setImageResource(pauseIcon);
        if (listener != null) {
            listener.onPlayerStarted(this);
        }
    }

    @Override
    public void pause() {
        // Cleared even when nothing plays, so a later onPrepared does not start playback.
        playWhenPrepared = false;
        if (!isPlaying()) {
            return;
        }
        mediaPlayer.pause();
        playPauseButton.setImageResource(playIcon);
        if (listener != null) {
            listener.onPlayerPaused(this);
        }
    }

    @Override
    public void release() {
        releasePlayer();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Reset even when there was no player, so resume and isPlaying stay inactive until the
        // next onPrepared.
        prepared = false;
    }

    @Override
    public void setRetryMode(int mode) {
        // GONE rather than INVISIBLE, so hidden buttons take no space in the bar.
        int visibility = mode == RETRY_MODE_RETRY ? VISIBLE : GONE;
        retryButton.setVisibility(visibility);
        useVideoButton.setVisibility(visibility);
    }

    @Override
    public void setPrimaryColor(int color) {
        controls.setBackgroundColor(color);
    }

    @Override
    public void setUseVideoLabel(int label) {
        useVideoButton.setText(label);
    }

    @Override
    public void setRetryLabel(int label) {
        retryButton.setText(label);
    }

    @Override
    public void setPlayIcon(int icon) {
        playIcon = icon;
        // The icon shows now only if it fits the current state; otherwise pause or completion
        // applies it later.
        if (!isPlaying()) {
            playPauseButton.setImageResource(icon);
        }
    }

    @Override
    public void setPauseIcon(int icon) {
        pauseIcon = icon;
        // Same rule as setPlayIcon: shown now only while playing, otherwise applied by the next
        // resume.
        if (isPlaying()) {
            playPauseButton.setImageResource(icon);
        }
    }

    @Override
    public TextureView getTextureView() {
        return textureView;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Kept even with no player, so the next setVideoSource can attach it.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            // Detached before the Surface is released, so the player never renders into a freed
            // surface.
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // True lets the TextureView release the SurfaceTexture itself; this view keeps no
        // reference to it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    private class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set before the listener call, so a listener that calls resume there already starts
            // playback.
            prepared = true;
            if (listener != null) {
                listener.onPlayerPrepared(DefaultVideoPlayerImpl.this);
            }
            // resume() also switches to the pause icon and sends onPlayerStarted.
            if (playWhenPrepared) {
                resume();
            }
        }
    }

    private class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The player has stopped, so the icon returns to play; a tap then calls resume, and
            // MediaPlayer restarts a completed stream from its start.
            playPauseButton.setImageResource(playIcon);
            if (listener != null) {
                listener.onPlayerCompleted(DefaultVideoPlayerImpl.this);
                // At a natural end both callbacks fire, onPlayerCompleted first.
                listener.onPlayerSourceEnded(DefaultVideoPlayerImpl.this, source);
            }
        }
    }

    private class ErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (listener != null) {
                listener.onPlayerError(DefaultVideoPlayerImpl.this,
                        new Exception("MediaPlayer error " + what + ", " + extra));
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    }

    private class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (listener != null) {
                // percent is how much of the stream is buffered, from 0 to 100.
                listener.onPlayerProgress(percent);
            }
        }
    }

    private class PlayPauseClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (isPlaying()) {
                pause();
            } else {
                resume();
            }
        }
    }

    /**
     * Sets the same source again, so it plays from its start.
     */
    private class RetryClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (source != null) {
                // Runs the full setup again, so the listener receives onPlayerSourceSet once more.
                setVideoSource(source);
            }
        }
    }

    private class UseVideoClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Stops playback before the listener takes the source over; it gets the same
            // onPlayerSourceEnded as at a natural end.
            pause();
            if (listener != null && source != null) {
                listener.onPlayerSourceEnded(DefaultVideoPlayerImpl.this, source);
            }
        }
    }
}
