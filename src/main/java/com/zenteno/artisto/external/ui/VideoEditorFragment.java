/*
 * A video trimming and cropping screen: it reads the MP4's track metadata, loops the video through
 * a MediaPlayer drawing on a TextureView, and lets a timeline choose the start and end while a
 * crop overlay chooses the frame area. The timeline handles give fractions of the duration, which
 * become startMs and endMs and drive seeks. Each rendered frame checks whether playback has passed
 * the right handle and jumps back to the start. Export pauses playback, turns the crop window from
 * view pixels into rotated-video pixels, and hands path, range, rounded bitrate and crop to the
 * host activity. Metadata must be read before the player is built, since onPrepared, the timeline
 * and the layout math all use durationMs, rotation and the video size.
 */
package com.zenteno.artisto.external.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.googlecode.mp4parser.util.Path;
import com.smaper.artisto.R;
import com.zenteno.artisto.fragment.widget.AutoFitTextureView;
import com.zenteno.artisto.fragment.widget.crop.CropImageView;

import java.io.File;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "VideoEditorFragment")
@TargetApi(16)
public class VideoEditorFragment extends Fragment implements TextureView.SurfaceTextureListener {

    /**
     * The bundle must carry "videoPath", or the video picker's "extra_file"; onCreate reads it
     * from the arguments.
     */
    public static VideoEditorFragment newInstance(Bundle bundle) {
        VideoEditorFragment editor = new VideoEditorFragment();
        editor.setArguments(bundle);
        return editor;
    }

    /**
     * Created once per fragment instance and released only in onDestroy, so it outlives view
     * recreation.
     */
    private MediaPlayer mediaPlayer = null;
    private Surface surface = null;
    private VideoTimelineView timelineView = null;
    private AutoFitTextureView textureView = null;
    /**
     * Set by onPrepared; seeks and starts are skipped until then because the player would reject
     * them before preparation.
     */
    private boolean prepared = false;

    private OnEditListener editListener;

    private String videoPath = null;
    /**
     * Set when a handle moves; startPlayback then seeks back to the left handle before restarting.
     */
    private boolean seekPending = false;

    private View rootView;
    private CropImageView cropView;

    private int rotation = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Bits per second of the last track with a nonzero width and height, rounded down to a
     * multiple of 100000.
     */
    private int bitrate = 0;
    /**
     * Holds seconds while readVideoMetadata runs and milliseconds after it returns.
     */
    private float durationMs = 0;

    private long startMs = 0;
    private long endMs = 0;

    private static final Log LOG = Log.getLog(VideoEditorFragment.class);

    public Activity getHostActivity() {
        return getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement OnEditListener fails here with a ClassCastException.
        editListener = (OnEditListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        editListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoPath = getArguments().getString("videoPath", getArguments().getString("extra_file"));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The null check keeps a recreated view from building a second player, while each new
        // view is wired to it. Metadata is read first because onPrepared and the timeline need
        // durationMs. A player prepared while paused starts in onResume.
        if (mediaPlayer == null && videoPath != null && readVideoMetadata()) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    if (timelineView != null && mediaPlayer != null) {
                        mediaPlayer.seekTo((int) (timelineView.getLeftPosition() * durationMs));
                    }
                    if (isResumed()) startPlayback();
                }
            });
            try {
                mediaPlayer.setDataSource(videoPath);
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                LOG.e("error", e);
                // Returning here skips wiring the texture listener and the export button for this
                // view.
                return;
            }
        }
        if (mediaPlayer != null) {
            textureView.setSurfaceTextureListener(this);
            timelineView.setSelectedDuration(durationMs);
            ((Button) rootView.findViewById(R.id.upload_media_btn)).setOnClickListener(new ExportClickListener());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            try {
                // pause can throw IllegalStateException if the player is not in a playable state,
                // so the error is only logged.
                mediaPlayer.pause();
            } catch (Exception e) {
                LOG.e("error", e);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        timelineView.resetFrames();
    }

    @Override
    public void onDestroy() {
        if (timelineView != null) {
            timelineView.releaseFrames();
        }
        if (mediaPlayer != null) {
            // The player is detached from output before stop and release.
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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.video_editor_layout, container, false);
        cropView = (CropImageView) rootView.findViewById(R.id.cropperView);
        timelineView = (VideoTimelineView) rootView.findViewById(R.id.video_timeline_view);
        timelineView.setVideoPath(videoPath);
        timelineView.setListener(new VideoTimelineView.TimelineListener() {
            
            @Override
            public void onLeftChanged(float l) {
            	// l is a fraction of the duration: l = 0.25 on a 10000 ms video gives startMs =
            	// 2500.
            	startMs = (long) (l * durationMs);
                if (mediaPlayer != null && prepared) {
                    try {
                        // A paused player is started so the new start frame is shown moving at
                        // once.
                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                        }
                        // Clearing the listener leaves no earlier seek-complete callback attached.
                        mediaPlayer.setOnSeekCompleteListener(null);
                        mediaPlayer.seekTo((int) (l * durationMs));
                    } catch (Exception e) {
                        LOG.e("error", e);
                    }
                    seekPending = true;
                }
            }

            @Override
            public void onRightChanged(float r) {
                endMs = (long) (r * durationMs);
                if (mediaPlayer != null && prepared) {
                    try {
                        mediaPlayer.setOnSeekCompleteListener(null);
                        // Moving the end handle restarts from the chosen start so the new range
                        // plays from its beginning.
                        mediaPlayer.seekTo((int) startMs);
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
        // Needs both a ready SurfaceTexture and a player; it runs when the texture becomes
        // available.
        if (textureView == null || !textureView.isAvailable() || mediaPlayer == null) return;
        try {
            surface = new Surface(textureView.getSurfaceTexture());
            mediaPlayer.setSurface(surface);
            // Once prepared, seeking to the left handle shows the selection start on the new
            // surface.
            if (prepared) mediaPlayer.seekTo((int) (timelineView.getLeftPosition() * durationMs));
        } catch (Exception e) {
            LOG.e("error", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Layout math needs the crop view's measured size, so it waits for the next layout pass.
        addLayoutListener();
        startPlayback();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
        attachSurface();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (mediaPlayer == null) {
            // Returning true tells the TextureView to release the SurfaceTexture itself; both
            // paths return true.
            return true;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Runs on each drawn frame: once position passes the right handle, for example 8000 ms
        // when r = 0.8 on a 10000 ms video, playback jumps back to startMs, looping the selected
        // range.
        if (mediaPlayer.getCurrentPosition() > timelineView.getRightPosition() * durationMs) {
            mediaPlayer.seekTo((int) startMs);
        }
    }

    private void updateLayout() {
        if (rootView == null || getHostActivity() == null) return;
        applyCropRect();
        if (textureView != null) updateScreenSize();
    }

    /**
     * Rotates the video's bounds, then fits them centered inside the crop view keeping the aspect
     * ratio. Example: 1920x1080 with rotation 90 becomes 1080x1920; in a 1080x1080 view the scale
     * is 1080/1920 = 0.5625, giving about 607.5x1080.
     */
    private RectF computeVideoRect() {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        RectF videoRect = new RectF(0, 0, videoWidth, videoHeight);
        matrix.mapRect(videoRect);
        matrix.setRectToRect(videoRect, new RectF(0, 0, cropView.getWidth(), cropView.getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.mapRect(videoRect);
        return videoRect;
    }

    private void applyCropRect() {
        RectF videoRect = computeVideoRect();

        // The casts truncate, so 607.5 becomes 607.
        textureView.setAspectRatio((int) videoRect.width(), (int) videoRect.height());
        cropView.setImageRect(new Rect(0, 0, (int) videoRect.width(), (int) videoRect.height()));
        cropView.setCropEnabled(true);
    }

    private Point screenSize;

    private void updateScreenSize() {
        if (screenSize == null) screenSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
        // The height is replaced by a 4:3 value from the width: a width of 1080 gives 1440.
        screenSize.y = Math.round(screenSize.x * 4f / 3f);
    }

    private void onLayoutReady() {
        if (getActivity() != null) {
            updateLayout();
            // Frames are reset only after sizes are known from the layout.
            timelineView.resetFrames();
        }
    }

    private void addLayoutListener() {
        if (rootView == null) return;
        // A one-shot listener: it removes itself after its first callback.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onLayoutReady();
                if (rootView != null) {
                    // Below API 16 only the older remove method name exists.
                    if (Build.VERSION.SDK_INT < 16) {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });
    }

    private void startPlayback() {
        if (mediaPlayer == null || !prepared) return;
        if (!mediaPlayer.isPlaying()) {
            try {
                // Re-seeks only after a handle moved, so an ordinary resume continues from where
                // it paused.
                if (seekPending) {
                    mediaPlayer.seekTo((int) (durationMs * timelineView.getLeftPosition()));
                    seekPending = false;
                }
                mediaPlayer.start();
            } catch (Exception e) {
                LOG.e("error", e);
            }
        }
    }

    private class ExportClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.pause();
                } catch (Exception e) {
                    LOG.e("error", e);
                }
            }
            // Disabling blocks repeated exports; with no listener attached the button stays
            // disabled.
            view.setEnabled(false);
            if (editListener != null) {
                // The crop is read before frames are released, and the host then gets the selected
                // range.
                RectF cropRect = getCropRect();
                timelineView.releaseFrames();
                editListener.onVideoEdited(videoPath, startMs, endMs, bitrate, cropRect);
            }
        }
    }

    private boolean readVideoMetadata() {
        IsoFile isoFile = null;
        try {
            File file = new File(videoPath);
            isoFile = new IsoFile(videoPath);
            // Every track box under moov is visited; durationMs is overwritten per track, so the
            // last track read sets it.
            List<Box> boxes = Path.getPaths(isoFile, "/moov/trak/");
            TrackHeaderBox headerBox = null;

            Path.getPath(isoFile, "/moov/trak/mdia/minf/stbl/stsd/mp4a/");
            Path.getPath(isoFile, "/moov/trak/mdia/minf/stbl/stsd/avc1/");
            for (Box box : boxes) {
                TrackBox trackBox = (TrackBox) box;
                long sampleSizes = 0;
                long bitrate = 0;
                try {
                    MediaBox mdia = trackBox.getMediaBox();
                    MediaHeaderBox mediaHeaderBox = mdia.getMediaHeaderBox();

                    SampleSizeBox sampleSizeBox = mdia.getMediaInformationBox().getSampleTableBox().getSampleSizeBox();
                    for (long size : sampleSizeBox.getSampleSizes()) {
                        sampleSizes += size;
                    }
                    // Duration in seconds: 300000 units at a timescale of 30000 gives 10.0.
                    durationMs = (float) mediaHeaderBox.getDuration() / mediaHeaderBox.getTimescale();
                    // Total sample bytes times 8 over seconds: 3030000 bytes over 10.0 s gives
                    // 2424000 bits per second.
                    bitrate = (int) (sampleSizes * 8 / durationMs);
                } catch (Exception e) {
                    LOG.e("error", e);
                }

                TrackHeaderBox headerBox2 = trackBox.getTrackHeaderBox();
                if (headerBox2.getWidth() != 0 && headerBox2.getHeight() != 0) {
                    headerBox = headerBox2;
                    // bitrate rounded down to a multiple of 100000
                    this.bitrate = (int) (bitrate / 100000 * 100000);
                }
            }
            if (headerBox == null) return false;
            com.googlecode.mp4parser.util.Matrix matrix = headerBox.getMatrix();
            // Any other matrix leaves rotation unchanged.
            if (matrix.equals(com.googlecode.mp4parser.util.Matrix.ROTATE_90)) {
                rotation = 90;
            } else if (matrix.equals(com.googlecode.mp4parser.util.Matrix.ROTATE_180)) {
                rotation = 180;
            } else if (matrix.equals(com.googlecode.mp4parser.util.Matrix.ROTATE_270)) {
                rotation = 270;
            }
            videoWidth = (int) headerBox.getWidth();
            videoHeight = (int) headerBox.getHeight();
        } catch (Exception e) {
            LOG.e("error", e);
            return false;
        } finally {
            if (isoFile != null) {
                try {
                    isoFile.close();
                } catch (Exception e) {
                    LOG.e("error", e);
                }
            }
        }
        // Converts the seconds computed above into milliseconds, for example 10.0 to 10000.
        durationMs *= 1000;
        return true;
    }

    private RectF getCropRect() {
        float height = videoHeight;
        float width = videoWidth;
        RectF videoRect = new RectF(0, 0, width, height);
        // Only the rotated size matters here, so the offset from rotating about the origin is
        // ignored.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        matrix.mapRect(videoRect);

        int viewHeight = cropView.getHeight();
        int viewWidth = cropView.getWidth();
        RectF cropRect = cropView.getCropWindowRect();
        // Each edge scales by the ratio of rotated video size to view size: a left edge of 100 in
        // a 540-wide view over a 1080-wide rotated video gives 200.
        float l = (cropRect.left * videoRect.width()) / viewWidth;
        float t = (cropRect.top * videoRect.height()) / viewHeight;
        float r = (cropRect.right * videoRect.width()) / viewWidth;
        float b = (cropRect.bottom * videoRect.height()) / viewHeight;

        return new RectF(l, t, r, b);
    }

    public interface OnEditListener {
        void onVideoEdited(String path, long startMs, long endMs, int bitrate, RectF cropRect);
    }

}
