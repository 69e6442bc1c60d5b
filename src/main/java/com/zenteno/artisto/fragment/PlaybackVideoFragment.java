/*
 * Plays a recorded video from the "output_uri" argument in an ArtistoPlayer view and reports to
 * the host activity, which must implement VideoCaptureConfig. onAttach stores the host, onCreate
 * reads the decor heights, and onViewCreated then configures the player from arguments and host,
 * sizes its texture from the display width and the host's aspect, sets the decor heights and
 * finally sets the video source. The player is paused and resumed with the fragment and released
 * in onDestroyView. Reaching the end of the source or pressing Next calls the host's onVideoSaved
 * with the same URI.
 */
package com.zenteno.artisto.fragment;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.smaper.artisto.R;
import com.zenteno.artisto.app.VideoCaptureConfig;
import com.zenteno.artisto.fragment.widget.AutoFitTextureView;
import com.zenteno.artisto.fragment.widget.media.ArtistoPlayer;
import com.zenteno.artisto.fragment.widget.media.DefaultVideoPlayerImpl;
import com.zenteno.artisto.fragment.widget.media.VideoPlayerListener;

public class PlaybackVideoFragment extends Fragment implements VideoPlayerListener {
    private ArtistoPlayer player;
    private Handler handler;
    private String outputUri;
    /**
     * Set in onAttach by casting the activity, so an activity that does not implement
     * VideoCaptureConfig fails there with ClassCastException; onViewCreated reads it without a
     * null check.
     */
    private VideoCaptureConfig host;

    /**
     * Reused across calls to updateDisplaySize and only allocated the first time.
     */
    private Point displaySize;
    private boolean isFrontOrient;

    @NonNull
    private DecoratorSize decorSize;
    private View rootView;
    private View nextButton;

    private final CountDownEvent countDown = new CountDownEvent();

    @Override
    public void onResume() {
        super.onResume();

        // player is null before onViewCreated and after onDestroyView, and resume is only
        // requested when it is not already playing.
        if (player != null && !player.isPlaying()) {
            player.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void applyRetryPolicy() {
        // Defaults to true when the key is absent; attachArguments always writes it, so the
        // default only matters for arguments built elsewhere.
        boolean allowRetries = getArguments().getBoolean("allow_retry", true);
        if (allowRetries) {
            player.setRetryMode(2);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The inflated layout must contain an ArtistoPlayer with id playbackView, otherwise this
        // cast or the next call fails; subclasses that inflate their own layout share this
        // requirement.
        player = (ArtistoPlayer) view.findViewById(R.id.playbackView);

        player.setPlayerListener(this);
        // Bundle.getInt returns 0 when "primary_color" was never put into the params bundle.
        player.setPrimaryColor(getArguments().getInt("primary_color"));
        player.setUseVideoLabel(host.getUseVideoLabel());
        player.setRetryLabel(host.getRetryLabel());
        player.setPlayIcon(host.getPlayIcon());
        player.setPauseIcon(host.getPauseIcon());

        nextButton = view.findViewById(R.id.next_btn);
        // Must be read before playVideo parses it; attachArguments always stores it.
        outputUri = getArguments().getString("output_uri");

        setupPlayerSize(view);

        applyRetryPolicy();

        nextButton.setOnClickListener(new NextClickListener());

        applyDecorHeights(view);

        // Runs last, after the listener, size, retry mode and decor heights have been applied.
        playVideo();
    }

    protected void setupPlayerSize(View view) {
        updateDisplaySize();
        AutoFitTextureView fitTextureView = (AutoFitTextureView) player.getTextureView();
        // Using the computed display size as the aspect ratio keeps the texture in the host's
        // preferred proportions.
        fitTextureView.setAspectRatio(displaySize.x, displaySize.y);
    }

    private void updateDisplaySize() {
        if (displaySize == null) {
            displaySize = new Point();
        }
        getActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);
        // The real display height is discarded and replaced by width times the host's aspect; a
        // 1080-pixel-wide display with aspect 1.5 gives 1080 x 1620.
        displaySize.y = Math.round(displaySize.x * host.getPreferredAspect());
    }

    protected void applyDecorHeights(View root) {
        View topDecor = root.findViewById(R.id.top_decor);
        View bottomDecor = root.findViewById(R.id.bottom_decor);
        // The bottom decor is shortened by the player's bottom margin: top 100, bottom 300 and
        // margin 50 give decor heights of 100 and 250. The player's layout params must be
        // MarginLayoutParams for this cast.
        int deltaBottom = ((ViewGroup.MarginLayoutParams) player.getLayoutParams()).bottomMargin;
        topDecor.getLayoutParams().height = decorSize.topHeight;
        bottomDecor.getLayoutParams().height = decorSize.bottomHeight - deltaBottom;
        // The layout params were changed in place, so a new layout pass is needed for the heights
        // to take effect.
        root.requestLayout();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.host = (VideoCaptureConfig) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes from the params bundle given to newInstance or newProcessedInstance; null when
        // that bundle has no such entry.
        decorSize = getArguments().getParcelable("bundle_decor_heights");
        isFrontOrient = getArguments().getBoolean("is_front_orient", false);

        if (decorSize == null) {
            decorSize = createDefaultDecorSize();
        }
    }

    @NonNull
    protected DecoratorSize createDefaultDecorSize() {
        return new DecoratorSize(0, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.media_player_fragment, container, false);
        return rootView;
    }

    private void playVideo() {
        player.setVideoSource(Uri.parse(outputUri));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing the pending count-down and clearing handler keep CountDownEvent from running or
        // rescheduling after the view is gone.
        if (handler != null) {
            handler.removeCallbacks(countDown);
            handler = null;
        }

        // The instance is retained across recreation (see attachArguments) but the view is not, so
        // the player is released with the view and nulled; onResume, onPause and the count-down
        // then skip it until onViewCreated sets a new one.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPlayerStarted(DefaultVideoPlayerImpl player) {
    }

    @Override
    public void onPlayerSourceEnded(DefaultVideoPlayerImpl player, Uri videoSource) {
        // Reaching the end of the source has the same effect as pressing Next.
        finishPlayback();
    }

    private void finishPlayback() {
        if (player != null) {
        }

        // host is assigned in onAttach; the check covers calls made before attachment.
        if (host != null) {
            host.onVideoSaved(outputUri);
        }
    }

    @Override
    public void onPlayerPaused(DefaultVideoPlayerImpl player) {
    }

    @Override
    public void onPlayerCompleted(DefaultVideoPlayerImpl player) {
    }

    @Override
    public void onPlayerPrepared(DefaultVideoPlayerImpl player) {
    }

    @Override
    public void onPlayerProgress(int progress) {
    }

    @Override
    public void onPlayerError(DefaultVideoPlayerImpl player, Exception error) {
    }

    /**
     * Called on every source change, so the host's onRetry runs again each time.
     */
    @Override
    public void onPlayerSourceSet(DefaultVideoPlayerImpl player, Uri source) {
        if (host != null) {
            host.onRetry(outputUri);
        }
    }

    private class NextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finishPlayback();
        }
    }

    /**
     * Polls every 200 ms until the time from host.getRecordingEnd() is reached, then finishes
     * playback. For example, 1000 ms left means about five polls. It stops rescheduling once the
     * player or the handler has been cleared.
     */
    private class CountDownEvent implements Runnable {
        @Override
        public void run() {
            if (player != null) {
                long timeLeft = host.getRecordingEnd() - System.currentTimeMillis();
                if (timeLeft <= 0L) {
                    finishPlayback();
                } else {
                    if (handler != null) {
                        handler.postDelayed(countDown, 200L);
                    }
                }
            }
        }
    }

    public static PlaybackVideoFragment newInstance(String uri, boolean allowRetry, Bundle params) {
        return attachArguments(new PlaybackVideoFragment(), uri, allowRetry, params);
    }

    /**
     * Generic so that subclasses such as the processed-video fragment get their own type back. The
     * caller's params bundle itself becomes the arguments and is modified, so it must not be null,
     * and any existing "output_uri" or "allow_retry" entries are overwritten. Retaining the
     * instance keeps the fragment and its fields across activity recreation.
     */
    public static <T extends PlaybackVideoFragment> T attachArguments(T target, String uri, boolean allowRetry, Bundle params) {
        target.setRetainInstance(true);
        params.putString("output_uri", uri);
        params.putBoolean("allow_retry", allowRetry);
        target.setArguments(params);
        return target;
    }

    /**
     * Parcelable pair of heights for the top and bottom decor views, in pixels since they are
     * assigned directly to layout params.
     */
    public static class DecoratorSize implements Parcelable {
        public static final Parcelable.Creator<DecoratorSize>
                CREATOR = new Parcelable.Creator<DecoratorSize>() {
            @Override
            public DecoratorSize createFromParcel(Parcel in) {
                return readFromParcel(in);
            }

            @Override
            public DecoratorSize[] newArray(int size) {
                return newDecoratorArray(size);
            }

            public DecoratorSize readFromParcel(Parcel in) {
                return new DecoratorSize(in);
            }

            public DecoratorSize[] newDecoratorArray(int size) {
                return new DecoratorSize[size];
            }
        };

        private final int topHeight;
        private final int bottomHeight;

        public DecoratorSize(int topHeight, int bottomHeight) {
            this.topHeight = topHeight;
            this.bottomHeight = bottomHeight;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written top first, then bottom; the Parcel constructor must read them back in this
            // same order.
            dest.writeInt(topHeight);
            dest.writeInt(bottomHeight);
        }

        protected DecoratorSize(Parcel in) {
            topHeight = in.readInt();
            bottomHeight = in.readInt();
        }
    }
}
