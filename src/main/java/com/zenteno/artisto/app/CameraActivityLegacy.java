/*
 * Camera screen that puts a CameraPreview into the layout's root frame, wires its buttons, and
 * shows the newest media-store image as a circular thumbnail once camera and storage permissions
 * are held. onCreate writes the use_prisma_api preference as false, creates the output file, binds
 * the views and then sets the listeners. Permissions are checked up front and again in
 * onRequestPermissionsResult, and both paths end in loadMediaFiles, whose loader callback calls
 * showLastImage. Tapping the thumbnail opens MediaPickerActivity for request code 134, and a
 * returned file goes on to CropPhotoAndGalleryActivity. The camera is opened in onResume and
 * released in onPause and onDestroy.
 */
package com.zenteno.artisto.app;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.smaper.artisto.R;
import com.zenteno.artisto.cmd.ArtistoCommand;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.MediaFilesLoader;
import com.zenteno.artisto.fragment.widget.CameraPreview;
import com.zenteno.artisto.fragment.widget.CircularBitmapTarget;
import com.zenteno.artisto.util.CameraUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "CameraActivityLegacy", logLevel = Level.D)
public class CameraActivityLegacy extends AbstractArtistoActivity {
    public static final Log LOG = Log.getLog(CameraActivityLegacy.class);

    private ImageView lastImageView;
    private CheckBox flashlightButton;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_fragment);

        // Written on every creation, so the flag reads false once this screen has been opened;
        // apply() saves it asynchronously.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("use_prisma_api", false).apply();
        // Created once per activity instance; startRecording passes this same file on.
        outputFile = CameraUtils.createImageFile(getApplicationContext());
        // bindViews must run before setClickListeners, which dereferences the bound buttons and
        // cameraView.
        bindViews();
        setClickListeners();

        checkPermissions();
    }

    private void checkPermissions() {
        // Starts with both names and removes each one already granted. The ArrayList copy is
        // needed because a bare Arrays.asList list throws on remove. With only CAMERA granted, the
        // list ends as [WRITE_EXTERNAL_STORAGE] and a request is made. Below API 23 isGranted is
        // always true, so the list ends empty there and the API 23 request path is not reached.
        List<String> permissionsToRequest = new ArrayList<>(Arrays.asList(Permission.CAMERA.getName(), Permission.WRITE_EXTERNAL_STORAGE.getName()));

        if (Permission.CAMERA.isGranted(getApplicationContext())) {
            permissionsToRequest.remove(Permission.CAMERA.getName());
        }

        if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(getApplicationContext())) {
            permissionsToRequest.remove(Permission.WRITE_EXTERNAL_STORAGE.getName());
        }

        if (permissionsToRequest.isEmpty()) {
            loadMediaFiles();
        } else {
            requestMissingPermissions(permissionsToRequest);
        }
    }

    @TargetApi(23)
    private void requestMissingPermissions(List<String> permissions) {
        // 154 is the request code that onRequestPermissionsResult matches.
        requestPermissions(permissions.toArray(new String[permissions.size()]), 154);
    }

    @Override
    public android.support.v4.app.LoaderManager getSupportLoaderManager() {
        return super.getSupportLoaderManager();
    }

    private void loadMediaFiles() {
        // initLoader reuses an existing loader with this id, for example across a configuration
        // change, and delivers its last result again instead of loading anew.
        getSupportLoaderManager().initLoader(Loaders.GET_FILES_FROM_MEDIA_STORE.getId(),
                null, new MediaStoreCallbacks(this));
    }

    /**
     * Millisecond values that timerRunnable compares with System.currentTimeMillis(). -1 in both
     * stops the updates, and limitTime -1 alone makes the label count up from startTime.
     */
    long startTime = 0;
    long limitTime = 5000;
    private long defaultLimitTime = 5000;

    /**
     * A static nested class, so its only link to the activity is the reference that ActivityHolder
     * stores.
     */
    private static class MediaStoreCallbacks extends ActivityHolder {


        protected MediaStoreCallbacks(CameraActivityLegacy cameraActivityLegacy) {
            super(cameraActivityLegacy);
        }

        @Override
        public Loader<CommandStatus<?>> onCreateLoader(int id, Bundle args) {
            // Built with the application context, so the loader, which LoaderManager can keep
            // across activity instances, holds no activity context.
            return new MediaFilesLoader(getActivity().getApplicationContext());
        }


        public void onFilesLoaded(Loader<CommandStatus<?>> loader, CommandStatus<?> data) {
            // Only a successful status is used; otherwise the thumbnail is left untouched.
            if (ArtistoCommand.statusOK(data)) {
                @SuppressWarnings("unchecked") List<Uri> uris = (List<Uri>) data.getData();
                // Shows the first URI of the list. The list must not be empty, because next() on
                // an empty iterator throws NoSuchElementException.
                getActivity().showLastImage(uris.iterator().next());
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onLoadFinished(Loader loader, Object cmdStatus) {
            // This is the raw-typed entry point that LoaderManager calls; it casts the result and
            // forwards it.
            onFilesLoaded(loader, (CommandStatus<?>) cmdStatus);
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    }

    /**
     * Base for loader callbacks that need the activity; it holds the activity strongly for as long
     * as the callbacks object lives.
     */
    private abstract static class ActivityHolder<D> implements LoaderManager.LoaderCallbacks<D> {
        private final CameraActivityLegacy activity;

        protected ActivityHolder(CameraActivityLegacy cameraActivityLegacy) {
            this.activity = cameraActivityLegacy;
        }

        public CameraActivityLegacy getActivity() {
            return activity;
        }
    }

    private void bindViews() {
        lastImageView = (ImageView) findViewById(R.id.last_image_view);
        videoButton = (ImageButton) findViewById(R.id.video);
        flashlightButton = (CheckBox) findViewById(R.id.main_flashlight_btn);


        // Bound to the same view id as lastImageView, so both fields refer to one ImageView. The
        // second click listener set on it replaces the first, with the same effect.
        lastImage = (ImageView) findViewById(R.id.last_image_view);
        facingButton = (ImageButton) findViewById(R.id.facing);
        recordDuration = (TextView) findViewById(R.id.recordDuration);

        // Created in code and added last to rootFrame, so it is drawn above the frame's earlier
        // children.
        cameraView = new CameraPreview(this);
        rootFrame = (RelativeLayout) findViewById(R.id.rootFrame);
        rootFrame.addView(cameraView);
    }

    private void setClickListeners() {

        lastImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMediaPicker();
            }
        });

        // CameraPreview is itself the click listener for the video button.
        videoButton.setOnClickListener(cameraView);

        flashlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap toggles the torch. activated is only ever set to true here.
                cameraView.toggleFlashlight(CameraActivityLegacy.this);
                flashlightButton.setActivated(true);

            }
        });

        lastImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMediaPicker();
            }
        });

        facingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraView.switchCamera();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opened on every resume and released on every pause, so the camera is held only while the
        // screen is in the foreground.
        cameraView.openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.releaseCamera();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 134 is the code openMediaPicker uses. A cancelled pick, or a result with no data, does
        // nothing.
        if (requestCode == 134) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The picker returns its file under bundle_result_file, and it is passed on
                    // under "file", which CropPhotoAndGalleryActivity reads in onCreate.
                    Uri uri = (Uri) data.getParcelableExtra("bundle_result_file");
                    startActivity(new Intent(this, CropPhotoAndGalleryActivity.class).putExtra("file", uri));
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 154) {
            // Both permissions are checked again rather than read from grantResults. A denial is
            // not asked again here, since a refusal with "don't ask again" would be answered at once.
            if (Permission.CAMERA.isGranted(getApplicationContext())
                    && Permission.WRITE_EXTERNAL_STORAGE.isGranted(getApplicationContext())) {
                loadMediaFiles();
            }
        }
    }

    private void openMediaPicker() {
        final Intent intent = new Intent(this, MediaPickerActivity.class);
        intent.putExtra("external_content_uri", android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // Started for a result with 134, which onActivityResult matches.
        startActivityForResult(intent, 134);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void showLastImage(Uri uri) {
        CircularBitmapTarget target = new CircularBitmapTarget(getResources(), lastImage);

        // Loading with the application context ties the request to the app's lifecycle instead of
        // this activity's. centerCrop fills the target's bounds before CircularBitmapTarget draws
        // into lastImage.
        Glide.with(this.getApplicationContext()).load(uri).asBitmap().centerCrop().into(target);
    }

    /**
     * Switches the button to the stop icon and shows the facing button except when
     * CameraUtils.isChromium(). Ends by calling stopTimer.
     */
    public void startRecording(boolean forProcessing) {
        videoButton.setImageResource(R.drawable.mcam_action_stop);
        if (!CameraUtils.isChromium()) {
            facingButton.setVisibility(View.VISIBLE);
        }
        prepareRecording(outputFile, forProcessing);
        stopTimer();
    }

    private Handler handler;

    private void prepareRecording(File anOutName, boolean shouldRedirectToVideoProcessing) {
    }

    // Updates the duration label every second: counts down to limitTime, or up from startTime when there is no limit.
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // While the duration label is null, nothing is shown and nothing is reposted.
            if (recordDuration != null) {
                if (startTime == -1 && limitTime == -1) {
                    return;
                }
                long currentTime = System.currentTimeMillis();
                if (limitTime != -1) {

                    // Once the clock reaches limitTime, startRecording(true) runs and ends with
                    // stopTimer. That clears handler, so this run does not repost.
                    if (currentTime >= limitTime) {
                        startRecording(true);
                    } else {
                        // For example, with limitTime 3000 ms ahead of now, diffTime is 3000 and
                        // the label shows that span as formatted by CameraUtils.formatDuration.
                        long diffTime = limitTime - currentTime;
                        recordDuration.setText(String.format("%s", CameraUtils.formatDuration(diffTime)));
                    }
                } else {
                    // Counting up: a startTime 4000 ms in the past shows 4000 ms.
                    recordDuration.setText(CameraUtils.formatDuration(currentTime - startTime));
                }
                // Reposts every 1000 ms only while handler is set; stopTimer clears it to stop
                // the loop.
                if (handler != null) {
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    private File outputFile;
    /**
     * Package-private so that EnableVideoButtonRunnable can re-enable it.
     */
    ImageButton videoButton;
    private ImageView lastImage;
    private ImageButton facingButton;
    private TextView recordDuration;
    private CameraPreview cameraView;
    private RelativeLayout rootFrame;

    /**
     * Removes any pending run and drops the handler, so a run already executing will not repost.
     * With no handler it does nothing.
     */
    public final void stopTimer() {
        if (handler != null) {
            handler.removeCallbacks(timerRunnable);
            handler = null;
        }
    }
}
