/*
 * Plays a video in a looping preview, lets the user pick a trim range on a timeline and a crop
 * window, then hands path, range, bitrate and crop rectangle to the host activity, which must
 * implement TrimListener. Metadata read from the MP4 boxes gives duration, bitrate, rotation and
 * frame size, and the duration turns timeline fractions into milliseconds. The MediaPlayer
 * prepares asynchronously and draws to a Surface made from the TextureView's SurfaceTexture.
 * Playback starts only once prepared and resumed, and each frame update jumps back to the trim
 * start past the right handle. After the first layout the rotated video size is fitted to the crop
 * view.
 */
package com.zenteno.artisto.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.googlecode.mp4parser.util.Path;
import com.smaper.artisto.R;
import com.zenteno.artisto.app.BaseSettingsActivity;
import com.zenteno.artisto.fragment.widget.AutoFitTextureView;
import com.zenteno.artisto.fragment.widget.VideoTimelineView;
import com.zenteno.artisto.fragment.widget.crop.CropImageView;

import java.io.File;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "VideoEditorFragment", logLevel = Level.D)
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoEditorFragment extends Fragment implements TextureView.SurfaceTextureListener {
    private static final Log LOG = Log.getLog(VideoEditorFragment.class);

    private AutoFitTextureView textureView;
    private VideoTimelineView timelineView;
    private View rootView;
    private CropImageView cropView;
    /**
     * Set true by the prepared listener and never reset; seeks and starts are skipped until then.
     */
    private boolean prepared;
    /**
     * Holds seconds while readVideoMetadata runs and milliseconds after it returns true; timeline
     * fractions are multiplied by it, so 0.25 of 10000 ms is 2500 ms.
     */
    private float durationMs;
    /**
     * Bits per second rounded down to a multiple of 100000, passed on with the trim request.
     */
    private int bitrate;
    /**
     * Trim bounds in milliseconds: trimStartMs follows the left handle, and trimEndMs is
     * recomputed from the right handle when trimming finishes.
     */
    private long trimEndMs;
    private long trimStartMs;
    /**
     * Set when a handle moves, so startPlayback re-seeks to the left handle before starting.
     */
    private boolean seekPending;

    private String filePath;
    private MediaPlayer mediaPlayer;
    private Surface videoSurface;
    /**
     * Clockwise degrees taken from the track matrix: 0, 90, 180 or 270.
     */
    private int rotation;
    private int videoWidth;
    private int videoHeight;

    /**
     * Set from the host activity in onAttach and cleared in onDetach, so no trim request is sent
     * while detached.
     */
    private TrimListener listener;

    public static VideoEditorFragment newInstance(Bundle args) {
        VideoEditorFragment fragment = new VideoEditorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement TrimListener, or this cast throws ClassCastException.
        listener = (TrimListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set, as newInstance does; a missing extra_file leaves filePath null,
        // and then no player is created.
        filePath = getArguments().getString("extra_file");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The player is created once and kept when the view is recreated. Metadata is read first
        // because durationMs feeds both the seeks and the timeline. A player prepared while
        // paused starts in onResume.
        if (mediaPlayer == null && filePath != null) {
            if (readVideoMetadata()) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setLooping(true);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        prepared = true;
                        if (timelineView != null && mediaPlayer != null) {
                            mediaPlayer.seekTo((int) (timelineView.getLeftProgress() * durationMs));
                        }
                        if (isResumed()) startPlayback();
                    }
                });
                try {
                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    LOG.e("error", e);
                    return;
                }
            }
        }

        // Without a player the surface listener and the timeline duration are never set, so the
        // screen shows no preview. The max_duration extra overrides the video limit from settings.
        if (mediaPlayer != null) {
            textureView.setSurfaceTextureListener(this);

            Intent intent = getActivity().getIntent();
            final boolean isBoomerang = intent.getBooleanExtra("boomerang", false);
            timelineView.setBoomerang(isBoomerang);
            long maxDuration = intent.getLongExtra("max_duration",
                    BaseSettingsActivity.getVideoLimit(getContext().getApplicationContext()));
            timelineView.setDuration(durationMs, maxDuration);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            try {
                // pause can throw in some player states, so errors are logged and ignored.
                mediaPlayer.pause();
            } catch (Exception e) {
                LOG.e("error", e);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Thumbnails are dropped when the fragment stops; onLayoutReady clears them again after
        // the next layout.
        timelineView.clearFrames();
    }

    @Override
    public void onDestroy() {
        // Teardown order is timeline first, then detach the display and stop the player, then
        // release it and null the field so later callbacks see no player.
        if (timelineView != null) {
            timelineView.release();
        }
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                LOG.e("error", e);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.video_editor_layout, container, false);
        cropView = (CropImageView) rootView.findViewById(R.id.cropperView);
        timelineView = (VideoTimelineView) rootView.findViewById(R.id.video_timeline_view);
        timelineView.setVideoPath(filePath);
        timelineView.setProgressListener(new VideoTimelineView.ProgressListener() {
            @Override
            public void onLeftProgressChanged(float progress) {
                // Progress is a fraction of the duration: with durationMs 10000 and progress 0.25
                // the trim start becomes 2500 ms, and the preview starts if paused and jumps
                // there.
                trimStartMs = (long) (durationMs * progress);
                if (mediaPlayer != null && prepared) {
                    try {
                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                        }

                        mediaPlayer.setOnSeekCompleteListener(null);
                        mediaPlayer.seekTo((int) (durationMs * progress));
                    } catch (Exception e) {
                        LOG.e("error", e);
                    }
                    seekPending = true;
                }
            }

            @Override
            public void onRightProgressChanged(float progress) {
                // Moving the right handle restarts the preview at the trim start; the trimEndMs
                // set here is overwritten in finishTrimming from the handle's final position.
                trimEndMs = (long) (durationMs * progress);
                if (mediaPlayer != null && prepared) {
                    try {
                        mediaPlayer.setOnSeekCompleteListener(null);
                        mediaPlayer.seekTo((int) trimStartMs);
                    } catch (Exception e) {
                        LOG.e("error", e);
                    }
                    seekPending = true;
                }
            }
        });

        textureView = (AutoFitTextureView) rootView.findViewById(R.id.video_view);

        return rootView;
    }

    private void attachSurface() {
        if (textureView != null && textureView.isAvailable() && mediaPlayer != null) {
            try {
                // A new Surface wraps the SurfaceTexture each time the texture becomes available,
                // and onSurfaceTextureDestroyed releases it.
                videoSurface = new Surface(textureView.getSurfaceTexture());
                mediaPlayer.setSurface(videoSurface);

                // If preparation already finished, playback is repositioned to the left handle for
                // the new surface.
                if (prepared) {
                    mediaPlayer.seekTo((int) (timelineView.getLeftProgress() * durationMs));
                }
            } catch (Exception e) {
                LOG.e("error", e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback starts here only if the player is already prepared; otherwise onPrepared starts
        // it once the fragment is resumed.
        setHasOptionsMenu(true);
        addLayoutListener();
        startPlayback();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        attachSurface();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mediaPlayer == null) {
        }
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself, after the Surface
        // wrapper has been released above.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Loop back to the trim start once playback passes the right handle
        if (mediaPlayer.getCurrentPosition() > timelineView.getRightProgress() * durationMs) {
            mediaPlayer.seekTo((int) trimStartMs);
        }
    }

    private void applyCropIfAttached() {
        if (rootView == null || getHostActivity() == null) {
            return;
        }
        applyVideoRect();
    }

    private RectF getScaledVideoRect() {
        Matrix matrix = new Matrix();
        // Rotating about the origin and mapping gives the rotated frame's bounding box, so
        // 1920x1080 at 90 degrees becomes 1080 wide and 1920 high. setRectToRect with CENTER then
        // scales it uniformly into the crop view, so in a 1080x1080 view it ends at 607.5x1080,
        // centred.
        matrix.postRotate(rotation);
        RectF videoRect = new RectF(0, 0, videoWidth, videoHeight);
        matrix.mapRect(videoRect);
        matrix.setRectToRect(videoRect, new RectF(0, 0, cropView.getWidth(), cropView.getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.mapRect(videoRect);

        return videoRect;
    }

    private void applyVideoRect() {
        RectF videoRect = getScaledVideoRect();
        // The texture view and the crop image area both take the fitted size truncated to ints,
        // and cropping is switched on only once these sizes exist.
        textureView.setAspectRatio((int) videoRect.width(), (int) videoRect.height());
        cropView.setImageRect(new Rect(0, 0, (int) videoRect.width(), (int) videoRect.height()));
        cropView.setCropEnabled(true);
    }

    /**
     * Runs after layout because getScaledVideoRect reads the crop view's measured width and
     * height, which are zero before layout.
     */
    private void onLayoutReady() {
        if (getActivity() == null) {
            return;
        }

        applyCropIfAttached();
        timelineView.clearFrames();
    }

    private void addLayoutListener() {
        if (rootView != null) {
            // The listener removes itself after its first call, so the crop setup runs once per
            // onResume; the older remove method is used below JELLY_BEAN.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    onLayoutReady();

                    if (rootView != null) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
        }
    }

    private void startPlayback() {
        // Does nothing until prepared or while already playing, so repeated onResume calls and the
        // prepared callback never restart it.
        if (mediaPlayer == null || !prepared || mediaPlayer.isPlaying()) {
            return;
        }

        try {
            if (seekPending) {
                mediaPlayer.seekTo((int) (durationMs * timelineView.getLeftProgress()));
                seekPending = false;
            }
            mediaPlayer.start();
        } catch (Exception e) {
            LOG.e("error", e);
        }
    }

    // Reads duration, bitrate, rotation and size from the last track that has a picture size
    private boolean readVideoMetadata() {
        IsoFile isoFile = null;
        try {
            File file = new File(filePath);
            isoFile = new IsoFile(filePath);
            List<Box> boxes = Path.getPaths(isoFile, "/moov/trak/");
            boolean hasAudio = Path.getPath(isoFile, "/moov/trak/mdia/minf/stbl/stsd/mp4a/") != null;
            boolean hasVideo = Path.getPath(isoFile, "/moov/trak/mdia/minf/stbl/stsd/avc1/") != null;
            TrackHeaderBox trackHeaderPrimary = null;

            for (Box box : boxes) {
                TrackBox trackBox = (TrackBox) box;

                // Per track, bitrate is the total sample bytes times 8 divided by the track
                // duration in seconds, so 1250000 bytes over 40 s gives 250000. A track whose
                // boxes fail to read is logged and keeps a bitrate of 0.
                long sampleSizes = 0;
                long trackBitrate = 0;
                try {
                    MediaBox mediaBox = trackBox.getMediaBox();
                    MediaHeaderBox mediaHeaderBox = mediaBox.getMediaHeaderBox();
                    for (long size : mediaBox.getMediaInformationBox().getSampleTableBox().getSampleSizeBox().getSampleSizes()) {
                        sampleSizes += size;
                    }
                    // durationMs is overwritten for every track that reads without error, so it
                    // ends as the last such track's duration, whether or not that track has a
                    // picture size.
                    durationMs = (float) mediaHeaderBox.getDuration() / mediaHeaderBox.getTimescale();
                    trackBitrate = (int) (sampleSizes * 8 / durationMs);
                } catch (Exception e) {
                    LOG.e("error", e);
                }

                TrackHeaderBox trackHeader = trackBox.getTrackHeaderBox();
                // Tracks with zero width or height are skipped for size and bitrate.
                if (trackHeader.getWidth() == 0 || trackHeader.getHeight() == 0) {

                } else {
                    // Rounds down to a multiple of 100000: 250000 becomes 200000, and anything
                    // under 100000 becomes 0.
                    bitrate = (int) (trackBitrate / 100000 * 100000);
                    trackHeaderPrimary = trackHeader;
                }
            }

            if (trackHeaderPrimary == null) {
                return false;
            }

            com.googlecode.mp4parser.util.Matrix matrix = trackHeaderPrimary.getMatrix();
            // Only the three exact rotation matrices are recognised; any other matrix leaves
            // rotation at its current value, which is 0 for a new fragment.
            if (matrix.equals(com.googlecode.mp4parser.util.Matrix.ROTATE_90)) {
                rotation = 90;
            } else if (matrix.equals(com.googlecode.mp4parser.util.Matrix.ROTATE_180)) {
                rotation = 180;
            } else if (matrix.equals(com.googlecode.mp4parser.util.Matrix.ROTATE_270)) {
                rotation = 270;
            }

            videoWidth = (int) trackHeaderPrimary.getWidth();
            videoHeight = (int) trackHeaderPrimary.getHeight();
        } catch (Exception e) {
            LOG.e("error", e);
            return false;
        } finally {
            // The file is closed on both the success and the failure path.
            if (isoFile != null) {
                try {
                    isoFile.close();
                } catch (Exception e) {
                    LOG.e("error", e);
                }
            }
        }

        // Seconds become milliseconds only on success; after a false return durationMs stays in
        // seconds or unset, and no player is created.
        durationMs *= 1000;

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.video_editor_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.confirm_trim_video) {
            // Removing this fragment's menu hides the confirm item so it cannot start a second
            // trim; onResume turns the menu back on.
            setHasOptionsMenu(false);
            finishTrimming();
        }
        return super.onOptionsItemSelected(item);
    }

    private void finishTrimming() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                LOG.e("error", e);
            }
        }
        // Without a listener, as after onDetach, the player is paused but no trim is requested.
        if (listener != null) {
            RectF cropFaceRect = getCropRect();
            // The end comes from the right handle's final position, while the start keeps the
            // value last set by the left-handle listener.
            trimEndMs = (long) (durationMs * timelineView.getRightProgress());
            timelineView.release();
            listener.onTrimRequested(filePath, trimStartMs, trimEndMs, bitrate, cropFaceRect);
        }
    }

    // Maps the crop window from view coordinates to the rotated video frame
    private RectF getCropRect() {
        // rectF is the full-resolution frame after rotation, and the fitted rect from
        // getScaledVideoRect gives the on-screen image size that the crop window is measured in.
        RectF rectF = new RectF(0, 0, videoWidth, videoHeight);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        matrix.mapRect(rectF);

        RectF scaledRect = getScaledVideoRect();
        int width = (int) scaledRect.width();
        int height = (int) scaledRect.height();

        RectF cropRect = cropView.getCropWindowRect();
        // Each edge is scaled per axis from image area size to rotated frame size. For example, in
        // a 540-wide image area over a 1080-wide frame, left 100 becomes 200.
        return new RectF(cropRect.left * rectF.width() / width, cropRect.top * rectF.height() / height,
                cropRect.right * rectF.width() / width, cropRect.bottom * rectF.height() / height);
    }

    /**
     * Implemented by the host activity: times are milliseconds from the start, bitrate is bits per
     * second, and cropRect is in rotated frame pixels.
     */
    public interface TrimListener {
        void onTrimRequested(String path, long startMs, long endMs, int bitrate, RectF cropRect);
    }
}
