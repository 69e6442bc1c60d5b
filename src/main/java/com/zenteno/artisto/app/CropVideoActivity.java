/*
 * Crops a video with ffmpeg and then hands it to VideoFiltersActivity. onCreate reads the path,
 * sizes and rotation from the intent, starts the progress animation and calls startCrop. startCrop
 * turns the sizes into a square crop and an argument list that writes a "cropped_" copy beside the
 * input. FfmpegResponseHandler holds the activity weakly and updates the progress bar. On success
 * it deletes the input and points inputFile at the cropped copy before finishWithResult. A
 * failure, or a command already running, also reaches finishWithResult, which then forwards the
 * uncropped input.
 */
package com.zenteno.artisto.app;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.smaper.artisto.R;
import com.zenteno.artisto.util.resize.ImageResizeUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "CropVideoActivity", logLevel = Level.D)
public class CropVideoActivity extends AbstractArtistoActivity {
    private static final Log LOG = Log.getLog(CropVideoActivity.class);

    /**
     * Switched to the cropped file in onSuccess, so finishWithResult passes on whichever file is
     * current at that moment.
     */
    private File inputFile;
    private FfmpegResponseHandler responseHandler;
    private ProgressBar progressBar;
    /**
     * All three Points come from the intent; startCrop swaps the x and y of size and rect for
     * rotations of 90 and 270.
     */
    private Point size;
    private Point rect;
    private Point surfRect;
    private int rotation;
    private boolean isSelfieForCrop;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_video_activity);
        readIntentExtras();
        progressBar = (ProgressBar) findViewById(R.id.crop_video_progress);

        progressView = findViewById(R.id.progress);
        final AnimationDrawable smartAnimProgress = ImageResizeUtils.getProgressDrawable(getApplicationContext());
        progressView.setBackground(smartAnimProgress);
        // onCreate already runs on the UI thread, so runOnUiThread starts the animation at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                smartAnimProgress.start();
            }
        });

        // Must exist before startCrop, which hands it to ffmpeg.
        responseHandler = new FfmpegResponseHandler(this);

        startCrop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(responseHandler != null) {
            // Clearing the weak reference makes later callbacks find no activity and do nothing,
            // so a crop that finishes after destroy starts no screen.
            responseHandler.activityRef.clear();
        }
    }

    private void readIntentExtras() {
        final String path = getIntent().getStringExtra("file_for_crop");
        if (TextUtils.isEmpty(path)) {
            // A missing or empty path throws, which fails onCreate right after setContentView.
            throw new IllegalArgumentException("file not found");
        }
        isSelfieForCrop = getIntent().getBooleanExtra("is_selfie_for_crop", false);

        inputFile = new File(path);
        size = getIntent().getParcelableExtra("bundle_size");
        rect = getIntent().getParcelableExtra("bundle_rect");
        surfRect = getIntent().getParcelableExtra("bundle_surf_rect");
        rotation = getIntent().getIntExtra("bundle_rotation", 0);
    }

    private void startCrop() {
        final String cmd;
        Point off = new Point();
        // Width and height swap places for portrait rotations
        int sizeX;
        int sizeY;
        if (rotation == 90 || rotation == 270) {
            sizeX = size.y;
        } else {
            sizeX = size.x;
        }
        if (rotation == 90 || rotation == 270) {
            sizeY = size.x;
        } else {
            sizeY = size.y;
        }
        int surfX;
        int surfY;
        if (rotation == 90 || rotation == 270) {
            surfX = rect.y;
        } else {
            surfX = rect.x;
        }
        if (rotation == 90 || rotation == 270) {
            surfY = rect.x;
        } else {
            surfY = rect.y;
        }
        // Half the gap between the frame and surfRect, measured along the height for 90 and 270
        // and along the width otherwise. Example: rotation 90, size (1280,720) and surfRect
        // (720,1000) give 1280 - 1000 = 280, halved to 140.
        int diff;
        if (rotation == 90 || rotation == 270) {
            diff = sizeY - surfRect.y;
        } else {
            diff = sizeX - surfRect.x;
        }
        diff = Math.round(diff / 2.0f);

        // Centres rect in the swapped frame. Continuing with rect (720,720): sizeX is 720 and
        // sizeY is 1280, so off is (0,280).
        off.x = Math.round((sizeX / 2.0f) - (surfX / 2.0f));
        off.y = Math.round((sizeY / 2.0f) - (surfY / 2.0f));

        // The half gap is added on the axis across the one it was measured on, so off.x becomes
        // 140 in the example.
        if (rotation == 90 || rotation == 270) {
            off.x += diff;
        } else {
            off.y += diff;
        }

        // A square whose side is sizeX, the width after any swap: 720 by 720 in the example.
        Point croppedSize = new Point(sizeX, sizeX);

        // For 90 degrees the x offset is mirrored from the width, so 140 becomes 720 - 140 = 580;
        // other rotations keep it. The example ends as crop=w=720:h=720:x=580:y=280.
        if (rotation == 90) {
            off.x = sizeX - off.x;
        } else if (rotation == 270) {
        }

        cmd = buildFfmpegCommand(croppedSize, off);
        try {
            // Trimming and splitting on runs of whitespace turns the spaced option string into
            // separate tokens. opts.length + 3 leaves slots for -i, the input path, and the
            // cropped path as the last element.
            String[] opts = cmd.trim().split("\\s+");
            String[] args = new String[opts.length + 3];
            args[0] = "-i";
            args[1] = inputFile.getAbsolutePath();
            System.arraycopy(opts, 0, args, 2, opts.length);
            args[args.length - 1] = getCroppedFilePath();
            getFfmpeg().execute(args, responseHandler);
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Another ffmpeg command is already running, so the crop is skipped and the uncropped
            // input is forwarded.
            LOG.d("unable to crop video", e);
            finishWithResult();
        }
    }

    private void finishWithResult() {
        final Intent initialIntent = getIntent();
        // Every incoming extra is copied, and video_file is then set to the current input path.
        final Intent filterIntent = new Intent(this, VideoFiltersActivity.class).putExtras(initialIntent.getExtras());
        startActivity(filterIntent.putExtra("video_file", inputFile.getAbsolutePath()));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        // finishWithResult runs after both success and failure, so the caller always sees
        // RESULT_OK.
        setResult(RESULT_OK);
        // The cast requires progressView's background to still be the AnimationDrawable set in
        // onCreate.
        final AnimationDrawable animation = (AnimationDrawable) progressView.getBackground();
        animation.stop();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.pop_slide_out, R.anim.pop_slide_in);
    }

    private String getCroppedFilePath() {
        // Example: /x/clip.mp4 gives /x/cropped_clip.mp4.
        return inputFile.getParentFile().getAbsolutePath() + File.separator + "cropped_" + inputFile.getName();
    }

    /**
     * -y makes ffmpeg overwrite an existing file with the cropped_ name instead of stopping to
     * ask.
     */
    private String buildFfmpegCommand(Point croppedSize, Point off) {
        // 15 fps, mpeg4 video, audio stream copied, and the crop filter as w:h:x:y. The caller adds
        // the input and cropped paths as separate arguments.
        String result = " -y" +
                " -strict experimental" +
                " " + " -r 15 " +
                " " + "-ab 128k" +
                " -vcodec mpeg4" +
                " -acodec " +
                " copy " +
                " " + "-sample_fmt s16" +
                " -vf " +
                " crop=w=" + croppedSize.x + ":h=" + croppedSize.y + ":x=" + off.x + ":y=" + off.y;
        return result;
    }

    /**
     * Holds the activity only weakly, so a long ffmpeg run does not keep a finished activity in
     * memory. Each callback that uses the activity checks it for null first.
     */
    private static class FfmpegResponseHandler implements FFmpegExecuteResponseHandler {
        private final WeakReference<CropVideoActivity> activityRef;

        private FfmpegResponseHandler(CropVideoActivity cropVideoActivity) {
            this.activityRef = new WeakReference<>(cropVideoActivity);
        }

        /**
         * Set in onStart; the time-based fallback in parseProgress measures from it.
         */
        private long startTime;

        @Override
        public void onSuccess(String message) {
            LOG.d("ExecuteResponseHandler OK " + message);
            CropVideoActivity cropVideoActivity = activityRef.get();
            if(cropVideoActivity != null) {
                // The original is deleted first, and the cropped path is then computed from its
                // name. That path must be read before inputFile is reassigned, which this order
                // ensures.
                cropVideoActivity.inputFile.delete();
                cropVideoActivity.inputFile = new File(cropVideoActivity.getCroppedFilePath());
                cropVideoActivity.progressBar.setProgress(100);
                cropVideoActivity.finishWithResult();
            }
        }

        @Override
        public void onProgress(String message) {
            LOG.d("ExecuteResponseHandler onProgress " + message);
            CropVideoActivity cropVideoActivity = activityRef.get();
            if(cropVideoActivity != null) {
                int currentProgress = parseProgress(message, cropVideoActivity, startTime);
                cropVideoActivity.progressBar.setProgress(currentProgress);
            }
        }

        // Estimates progress from the output size reported by ffmpeg, falling back to elapsed time
        private static int parseProgress(String message, CropVideoActivity cropVideoActivity, long startTime) {
            int currentProgress;
            try {
                // Only lines containing size= report output size; other lines keep the current
                // progress.
                if (message.contains("size=")) {
                    String[] split = message.split(" ");
                    LOG.d("split all " + split);
                    int currentBytes = 0;
                    for (String s : split) {
                        // Tokens ending in kb or mb, in any case, are parsed as whole numbers, and
                        // a later match overwrites an earlier one. 512kB gives 512 * 1024 = 524288
                        // bytes.
                        if (s.toLowerCase().endsWith("kb")) {
                            split = s.toLowerCase().split("kb");
                            LOG.d("split kb " + split);
                            currentBytes = Integer.parseInt(split[0]) * 1024;
                        } else if (s.toLowerCase().endsWith("mb")) {
                            split = s.toLowerCase().split("mb");
                            LOG.d("split mb " + split);
                            currentBytes = Integer.parseInt(split[0]) * 1024 * 1024;
                        }
                    }
                    LOG.d("currentBytes : " + currentBytes);
                    // Output bytes over input bytes as a percent: 524288 out of a 2097152-byte
                    // input gives 25.
                    float progress = (currentBytes * 1.f / cropVideoActivity.inputFile.length()) * 100;
                    currentProgress = (int) (progress);

                } else {
                    currentProgress = cropVideoActivity.progressBar.getProgress();
                }
            } catch (Exception e) {
                // A parse failure falls back to time: the current value plus that value per
                // elapsed second. At 20 after 4000 ms, 20 / 4000 * 1000 = 5, giving 25.
                long currentTime = System.currentTimeMillis();
                currentProgress = cropVideoActivity.progressBar.getProgress();
                cropVideoActivity.inputFile.length();
                long timeSpent = (currentTime - startTime);
                currentProgress = (int) (currentProgress * 1.f / (timeSpent * 1.f) * 1000) + currentProgress;
            }
            return currentProgress;
        }

        @Override
        public void onFailure(String message) {
            LOG.d("ExecuteResponseHandler FAIL " + message);
            CropVideoActivity cropVideoActivity = activityRef.get();
            if(cropVideoActivity != null) {
                // A failed crop still moves on, forwarding the uncropped input.
                cropVideoActivity.finishWithResult();
            }
        }

        @Override
        public void onStart() {
            startTime = System.currentTimeMillis();
        }

        @Override
        public void onFinish() {
            LOG.d("ExecuteResponseHandler onFinish ");
            CropVideoActivity cropVideoActivity = activityRef.get();
            if(cropVideoActivity != null) {
                // Sets the bar to full whenever ffmpeg reports that it has finished.
                cropVideoActivity.progressBar.setProgress(100);
            }
        }
    }


}
