/*
 * Lets the user pick a time range and crop area in an editor fragment, then runs ffmpeg to cut and
 * crop that range into a new temporary mp4 and opens VideoFiltersActivity with it. onVideoEdited
 * hides the editor, starts a progress animation, builds the argument array and hands it to the
 * ffmpeg library with a callback. The callback holds the activity weakly. On success it restores
 * the views and launches filters; on failure it shows a toast and finishes. A cancelled return
 * from filters rebuilds the editor fragment so the user can edit again.
 */
package com.zenteno.artisto.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.smaper.artisto.R;
import com.zenteno.artisto.external.ui.VideoEditorFragment;
import com.zenteno.artisto.util.FileUtils;
import com.zenteno.artisto.util.resize.ImageResizeUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "TrimVideoActivity")
public class TrimVideoActivity extends AbstractArtistoActivity implements VideoEditorFragment.OnEditListener {

    private static final Log LOG = Log.getLog(TrimVideoActivity.class);

    private View container;
    private View progressView;
    private View messageView;

    /**
     * Kept so onDestroy can detach the running callback from this activity.
     */
    private FfmpegTrimCallback callback;
    /**
     * Set on each edit and read by the success callback, so a later edit replaces the file that
     * callback passes on.
     */
    private File outputFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trim_video_activity);

        container = findViewById(R.id.container);
        progressView = findViewById(R.id.progress);
        messageView = findViewById(R.id.msg_info);

        addEditorFragment();
    }

    private void removeEditorFragment() {
        VideoEditorFragment frag = findEditorFragment();
        if (frag != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(frag)
                    .commit();

            // Applies the removal at once, so the old fragment is gone before onActivityResult
            // adds a new one under the same tag.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    private VideoEditorFragment findEditorFragment() {
        return (VideoEditorFragment) getSupportFragmentManager().findFragmentByTag("video_editor_frag_tag");
    }

    /**
     * The tag lets findEditorFragment locate it; the editor receives the whole launching extras
     * bundle.
     */
    private void addEditorFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container,
                        VideoEditorFragment.newInstance(getIntent().getExtras()), "video_editor_frag_tag")
                .commit();
    }

    @Override
    public void onVideoEdited(final String path, final long startMs, final long endMs,
                              final int desiredBytes,
                              final RectF cropRect) {
        container.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);

        // The background is set and then read back to start it. Both callbacks later cast the same
        // background to stop it, so it must stay an AnimationDrawable.
        AnimationDrawable progressDrawable = ImageResizeUtils.getProgressDrawable(getApplication());
        progressView.setBackground(progressDrawable);
        ((AnimationDrawable) progressView.getBackground()).start();

        // Milliseconds become seconds as decimal strings; for example, startMs 1500 and endMs 4000
        // give "1.5" and "2.5".
        String timeStart = String.valueOf(((double) startMs) / 1000);
        String timeDuration = String.valueOf((((double) (endMs - startMs))) / 1000);

        // The timestamped file is deleted and recreated empty after its parent directories are
        // made. An IOException is only printed, and ffmpeg's -y still allows the output to be
        // written over.
        outputFile = FileUtils.createTimestampedFile(getApplicationContext(), "TEMP_", ".mp4");
        outputFile.delete();
        outputFile.getParentFile().mkdirs();
        try {
            outputFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LOG.d("rect " + cropRect.toString() + " w = " + cropRect.width() + ", h = " + cropRect.height());
        // The bitrate is capped at 5*1024*1024; for example, desiredBytes 8000000 sends 5242880.
        // Any exception while building or starting the run shows the internal-libs toast and
        // finishes.
        try {
            runFfmpeg(buildCropCommand(timeStart,
                    timeDuration, path, outputFile.getAbsolutePath(), cropRect.width(),
                    cropRect.height(),
                    cropRect.left, cropRect.top,
                    Math.min(desiredBytes, 5 * 1024 * 1024)));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    R.string.unable_load_internal_libs, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private static String[] buildCropCommand(final String timeStart, final String timeDuration,
                                             final String inputPath, final String outputPath,
                                             final float width,
                                             final float height,
                                             final float x,
                                             final float y, final int videoBitRate) {
        // Crop size and offset are truncated toward zero; for example, a 320.7 by 240.2 rect at
        // 10.9, 5.5 gives crop=320:240:10:5.
        int intWidth = (int) width;
        int intHeight = (int) height;
        // -ss placed before -i seeks the input and -t limits the duration. Video is re-encoded as
        // mpeg4 at 15 fps with the given bitrate, audio is copied, and -y writes over the
        // pre-created output file.
        return new String[]{"-y", "-hwaccel:v", "auto", "-ss", timeStart, "-t", timeDuration, "-i", inputPath, "-strict",
                "experimental", "-vf",
                "crop=" + intWidth + ":" + intHeight + ":" + ((int) x) + ":" + ((int) y),
                "-r", "15", "-ab", "128k", "-vcodec", "mpeg4", "-acodec",
                "copy",
                "-b:v", String.valueOf(videoBitRate),
                "-sample_fmt", "s16", outputPath};
    }

    /**
     * A null ffmpeg instance finishes the activity with no message. A run already in progress is
     * reported with the compress error toast and also finishes it.
     */
    private void runFfmpeg(final String[] command) {
        FFmpeg instance = getFfmpeg();
        if (instance == null) {
            finish();
            return;
        }
        try {
            // A new callback replaces the field before execute, so onDestroy clears the one tied
            // to the latest run.
            callback = new FfmpegTrimCallback(TrimVideoActivity.this, command);
            instance.execute(command, callback);
        } catch (FFmpegCommandAlreadyRunningException ffe) {
            Toast.makeText(getApplicationContext(), R.string.compress_video_error,
                    Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    /**
     * Clearing the weak reference makes later callbacks do nothing, so a run that ends after
     * onDestroy neither updates views nor opens filters.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (callback != null) {
            callback.activityRef.clear();
            callback = null;
        }
    }

    private static class FfmpegTrimCallback extends ExecuteBinaryResponseHandler {
        /**
         * Application context, so the toast does not depend on the activity still existing.
         */
        private final Context context;
        private final String[] command;
        /**
         * Weak, so a long ffmpeg run keeps no destroyed activity alive; the callbacks that touch
         * views check it for null first.
         */
        private final WeakReference<TrimVideoActivity> activityRef;

        public FfmpegTrimCallback(TrimVideoActivity activity, String[] command) {
            this.context = activity.getApplicationContext();
            this.command = command;
            this.activityRef = new WeakReference<TrimVideoActivity>(activity);
        }

        public Context getContext() {
            return context;
        }

        // command failed
        @Override
        public void onFailure(String s) {
            // Nothing is shown when the activity was destroyed or collected.
            TrimVideoActivity activity = activityRef.get();
            if (activity != null) {
                LOG.d("FAILED with output : " + s);
                Toast.makeText(getContext(), R.string.unable_compressing,
                        Toast.LENGTH_SHORT).show();
                activity.progressView.setVisibility(View.GONE);
                ((AnimationDrawable) activity.progressView.getBackground()).stop();
                activity.finish();
            }
        }

        // command succeeded
        @Override
        public void onSuccess(String s) {
            // Logged even when the activity is gone; only the view and launch steps depend on it.
            LOG.d("SUCCESS with output : " + s);
            TrimVideoActivity activity = activityRef.get();
            if (activity != null) {
                activity.progressView.setVisibility(View.GONE);
                ((AnimationDrawable) activity.progressView.getBackground()).stop();
                activity.messageView.setVisibility(View.GONE);
                activity.container.setVisibility(View.VISIBLE);
                // Reads the outputFile field as it is now, which holds the file of the most recent
                // edit.
                activity.launchFilters(activity.outputFile.getAbsolutePath());
            }
        }

        // command progress
        @Override
        public void onProgress(String s) {
            // Logs the full command again with every progress line.
            LOG.d("Started command : ffmpeg " + Arrays.toString(command));
            LOG.d("progress : " + s);
        }

        // command started
        @Override
        public void onStart() {
            LOG.d("Started command : ffmpeg " + Arrays.toString(command));
        }

        // command finished
        @Override
        public void onFinish() {
            LOG.d("Finished command : ffmpeg " + Arrays.toString(command));
        }
    }

    private void launchFilters(String s) {
        // Request code 177 is matched in onActivityResult to detect a cancelled filters screen.
        startActivityForResult(buildFiltersIntent(new File(s)), 177);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @NonNull
    private Intent buildFiltersIntent(File outputFile) {
        Intent filterActivity = new Intent(this, VideoFiltersActivity.class);
        filterActivity.putExtras(getIntent().getExtras());
        filterActivity.putExtra("video_file", outputFile.getAbsolutePath());
        return filterActivity;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.pop_slide_out, R.anim.pop_slide_in);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On a cancelled filters screen, the editor is removed and re-added from the launching
        // extras, and executePendingTransactions applies the add at once.
        if (requestCode == 177 && resultCode == RESULT_CANCELED) {
            removeEditorFragment();

            addEditorFragment();
            getSupportFragmentManager().executePendingTransactions();
        }
    }
}
