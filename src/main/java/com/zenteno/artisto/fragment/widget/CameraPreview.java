/*
 * Shows a live camera preview on its own surface and turns a click into a saved photo that opens
 * in CropPhotoAndGalleryActivity. openCamera picks the camera by facing, opens it and calls
 * startPreview, which sets the parameters and may start an autofocus loop. The surface callbacks
 * attach or restart the preview, and releaseCamera tears it down. The previewing and
 * captureRequested flags are shared between the click handler and the autofocus callbacks, so
 * whichever autofocus result comes next after a click takes the picture. openCamera must be called
 * before clicks or the flashlight have any camera to work on.
 */
package com.zenteno.artisto.fragment.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.smaper.artisto.R;
import com.zenteno.artisto.app.CropPhotoAndGalleryActivity;
import com.zenteno.artisto.util.CameraController;
import com.zenteno.artisto.util.CameraUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * A basic Camera preview class
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, View.OnClickListener {
    private static final String TAG = CameraPreview.class.getSimpleName();
    private int ratioWidth;
    private int ratioHeight;
    @Nullable
    private SurfaceHolder holder;
    @Nullable
    private Handler handler;
    /**
     * Volatile because camera callbacks read it; while false, the autofocus loop stops and a
     * pending capture is ignored.
     */
    private volatile boolean previewing = false;
    /**
     * Set by onClick and cleared by the autofocus callback that takes the picture, so one click
     * yields at most one picture.
     */
    private volatile boolean captureRequested = false;
    /**
     * Holds a facing constant, not a camera index; 0 equals CAMERA_FACING_BACK, so the back camera
     * is opened first.
     */
    private int cameraId = 0;
    @Nullable
    private Camera camera;
    @Nullable
    private CameraController controller;
    @Nullable
    private Camera.Size pictureSize;

    /**
     * Writes the JPEG into a new picture file and opens it in CropPhotoAndGalleryActivity.
     * createFile shows a toast when CameraUtils.createImageFile returns null.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, final Camera hCamera) {
            File file = createFile(data);
            if (file != null) {
                getContext().startActivity(new Intent(getContext(), CropPhotoAndGalleryActivity.class)
                        .putExtra("file", Uri.fromFile(file)));
            }
        }

    };

    /**
     * Stays false here, so startPreview sizes the picture from this view's measured width and
     * height.
     */
    private boolean useDisplaySize;

    public CameraPreview(Context context) {
        super(context);

        // Check if the system supports camera.
        checkCameraFeature(context);

        // Set the SurfaceHolder
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        handler = new Handler();
        controller = new CameraController();

        useDisplaySize = false;
    }

    /**
     * The camera may not be open yet; in that case startPreview attaches the holder later.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException error) {
            Log.d("DBG", "Error setting camera preview: " + error.getMessage());
        }
    }

    public void surfaceDestroyed(@SuppressWarnings("UnusedParameters") SurfaceHolder holder) {
        // empty
    }

    public void surfaceChanged(SurfaceHolder holder, @SuppressWarnings("UnusedParameters") int format,
                               @SuppressWarnings("UnusedParameters") int w, @SuppressWarnings("UnusedParameters") int h) {
        try {
            if (camera != null) {
                // Cleared before stopping so that an autofocus callback arriving in between
                // neither captures nor reschedules.
                previewing = false;
                camera.stopPreview();
                startPreview(); // restart preview with new settings
            }

        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    // Check if this device has a camera
    private void checkCameraFeature(@NonNull Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // No camera on this device
        } else {
            // This device has one or more cameras
        }
    }

    /**
     * The camera is released first because openCamera does nothing while a camera is still held.
     */
    public void switchCamera() {
        releaseCamera();

        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        openCamera();
    }

    public void openCamera() {
        // Does nothing when a camera is already open.
        if (camera == null) {
            try {
                // cameraId holds a facing; the camera with that facing may sit at another index.
                int index = cameraId;
                Camera.CameraInfo info = new Camera.CameraInfo();
                // If no camera has the wanted facing, index keeps the facing value; for example, a
                // wanted front facing (1) with no match opens index 1.
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == cameraId) {
                        index = i;
                        break;
                    }
                }
                camera = Camera.open(index);
                startPreview();
            } catch (Exception e) {
                // Open or setup failures, including a context that is not an Activity, are only
                // logged, and camera can stay null.
                Log.w(TAG, e.getMessage(), e);
            }
        }
    }

    private void startPreview() throws IOException {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Rotates the saved JPEG by 90 degrees, which suits a portrait screen.
            parameters.setRotation(90);
            parameters.setJpegQuality(90);
            parameters.setFocusMode(CameraUtils.chooseFocusMode(parameters.getSupportedFocusModes()));

            // The view's context must be an Activity, because the default display is read from its
            // window manager.
            Activity activity = (Activity) getContext();

            Log.d("DEBUG", "getWidth() -> width :" + getWidth() + " height-> " + getHeight());

            Display display = activity.getWindowManager().getDefaultDisplay();
            int width = (useDisplaySize && activity != null) ? display.getWidth() : getWidth();
            int height = (useDisplaySize && activity != null) ? display.getHeight() : getHeight();

            Log.d("DEBUG", "ToMeasure -> width :" + width + " height-> " + height);
            // The picture size is chosen from the supported picture sizes to fit the measured
            // area; if none is chosen, the camera's current picture size is kept.
            pictureSize = CameraUtils.chooseOptimalPreviewSize(parameters.getSupportedPictureSizes(), width, height);
            if (pictureSize != null) {
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
            }
            camera.setParameters(parameters);
            // The holder is set again because surfaceCreated may have run before the camera
            // existed.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            previewing = true;

            // The repeating autofocus loop runs only in FOCUS_MODE_AUTO; other modes focus without
            // it.
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode())) {
                camera.autoFocus(autoFocusCallback);
            }
        }
    }

    private Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // Autofocus is only re-armed while the preview runs, so the loop ends after a release,
            // a capture or a surface change.
            if (previewing) {
                camera.autoFocus(autoFocusCallback);
            }
            Log.d(TAG, "doAutoFocus");
        }
    };

    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(@SuppressWarnings("UnusedParameters") boolean success, final Camera camera) {
            if (camera != null && previewing) {
                // Both flags are cleared before takePicture, which ends the autofocus loop; the
                // preview is not restarted here afterwards.
                if (captureRequested) {
                    previewing = false;
                    captureRequested = false;
                    camera.takePicture(null, null, pictureCallback);
                } else if (Camera.Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode())) {
                    // Schedules the next focus pass 3000 ms later, keeping focus fresh while
                    // nothing is captured.
                    handler.postDelayed(autoFocusRunnable, 3000);
                }
            }
        }
    };



    @Nullable
    private File createFile(byte[] data) {
        // Returns null either when no file can be created (a toast is shown) or when writing
        // fails, so the callback starts no activity in either case.
        File file = CameraUtils.createImageFile(getContext());
        if (file == null) {
            Log.d(TAG, "Error creating media file, check storage permissions: ");
            Toast.makeText(getContext(), R.string.camera_file_missing, Toast.LENGTH_SHORT).show();
        } else {
            try {
                FileUtils.writeByteArrayToFile(file, data);
            } catch (IOException e) {
                Log.d(TAG, "Error writing media file: " + e.getMessage());
                file = null;
            }
        }
        return file;
    }

    public void releaseCamera() {
        if (camera != null) {
            // Cleared first so that late autofocus callbacks and the runnable stop acting on a
            // camera that is being closed.
            previewing = false;
            // The torch goes off while the camera is still open, before stop and release.
            controller.turnOffFlashlight(camera);
            camera.stopPreview();
            // Drops any preview callback before release, and camera is nulled so openCamera can
            // open again.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void toggleFlashlight(Context context) {
        controller.toggleFlashlight(context, camera);
    }

    /**
     * Asks for one picture: the next autofocus callback takes it.
     */
    public void onClick(@SuppressWarnings("UnusedParameters") View v) {
        // Clicks are ignored while no camera is open; the picture is taken in the autofocus
        // callback, not here.
        if (camera != null) {
            captureRequested = true;
            camera.autoFocus(autoFocusCallback);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // When a ratio is set, the view shrinks to it with integer math. For example, a ratio of
        // 4:3 in 1080x1920 gives 1080 < 2560, so the view becomes 1080x810.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth);
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height);
            }
        }
    }
}
