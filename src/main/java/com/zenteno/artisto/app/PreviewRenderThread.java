/*
 * Runs a camera session on its own handler thread. It sends the camera preview into an OpenGL
 * external texture and draws that texture as a scaled, rotated sprite on a window surface. It also
 * takes photos through an autofocus pass and records video with MediaRecorder. The surface
 * callbacks build the window surface and SurfaceTexture, and finishSurfaceSetup opens the camera
 * if needed, sets the viewport and projection, computes the geometry and starts the preview. Each
 * new frame posts an update-and-draw task to this thread. mEglCore is created only by openCamera,
 * so the camera must be opened, for example by startCameraPreview, before onSurfaceAvailable
 * builds the window surface. Results and camera errors are posted back through the callback
 * executor.
 */
package com.zenteno.artisto.app;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.zenteno.artisto.app.gles.Drawable2d;
import com.zenteno.artisto.app.gles.Texture2dProgram;
import com.zenteno.artisto.util.CameraHelper;
import com.zenteno.artisto.util.FlashController;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Log;

/**
 * 1. Create Camera and SurfaceTexture with camera preview.
 * 2. Create  {@link MediaRecorder} for shooting video and set to it camera, video and audio source, output file.
 */
public class PreviewRenderThread<T extends RenderListener> extends HandlerThread implements
        SurfaceTexture.OnFrameAvailableListener, RenderSurfaceListener, RecorderControl,
        ThreadExecutor<PreviewRenderThread>, CameraPreviewControl, FlashlightControl {

    private static final Log LOG = Log.getLog(PreviewRenderThread.class);

    public static final float DEFAULT_ASPECT = 4.0f / 3.0f;
    public static final int REQ_CAMERA_WIDTH = 1280;
    public static final int REQ_CAMERA_HEIGHT = 960;
    /**
     * Delay in milliseconds before another focus pass is started while the camera is in "auto"
     * focus mode.
     */
    public static final int AUTO_FOCUS_TIMEOUT = 3000;
    /**
     * Initial value of mRotation, used as the rotation angle in degrees until openCamera replaces
     * it with the value from initDefaultRotation.
     */
    private static final int DEFAULT_ROTATE_PERCENT = 75;

    /**
     * Created lazily by doOnItsThread on this thread's looper, so every task posted through it
     * runs on the render thread.
     */
    private Handler mHandler;
    private com.zenteno.artisto.app.gles.EglCore mEglCore;
    private com.zenteno.artisto.app.gles.WindowSurface mWindowSurface;
    private int mWidth;
    private int mHeight;
    /**
     * Orthographic projection rebuilt in finishSurfaceSetup so that sprite coordinates are surface
     * pixels.
     */
    private float[] mDisplayProjectionMatrix = new float[16];
    private Texture2dProgram mTexProgram;
    /**
     * Sprite that shows the camera texture; updateGeometry sets its scale, position and rotation.
     */
    private final com.zenteno.artisto.app.gles.Sprite2d mRect =
            new com.zenteno.artisto.app.gles.Sprite2d(new com.zenteno.artisto.app.gles.ScaledDrawable2d(Drawable2d.Prefab.RECTANGLE));
    private int mRotation = PreviewRenderThread.DEFAULT_ROTATE_PERCENT;
    /**
     * Receives camera preview frames; created in onSurfaceAvailable and released in releaseGl.
     */
    private SurfaceTexture mCameraTexture;
    private final boolean mCanUseAudio;
    private final boolean mIsFrontCamera;
    private final int mDisplayOrientationFromContext;
    private final Uri mOutputUri;
    private final ThreadExecutor<T> mCallback;
    /**
     * Passed to MediaRecorder.setMaxDuration, so a recording stops on its own after this many
     * milliseconds.
     */
    private final int mBoomerangVideoLimitInMillis;
    private FlashController mFlashlight;

    /**
     * Refocuses only while no recorder exists, because during recording the camera is unlocked and
     * handed to the MediaRecorder.
     */
    private Runnable doAutoFocus = new Runnable() {
        @Override
        public void run() {
            if (mMediaRecorder == null) {
                mCamera.autoFocus(autoFocusCB);
            }
            LOG.d("doAutoFocus");
        }
    };

    /**
     * The success flag is ignored; a pending photo request takes the picture, and otherwise "auto"
     * mode schedules the next pass, which gives a repeating refocus loop.
     */
    private Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean mSuccess, Camera camera) {
            if (mTakePictureDone) {
                tryTakePicture(camera);
            } else if ("auto".equals(camera.getParameters().getFocusMode())) {
                mHandler.postDelayed(doAutoFocus, AUTO_FOCUS_TIMEOUT);
            }
        }
    };

    /**
     * Set by takePhoto and cleared by startRecorder; it decides whether autoFocusCB takes a
     * picture or schedules another focus pass.
     */
    private boolean mTakePictureDone;

    /**
     * Saves the JPEG bytes synchronously inside the camera callback, then posts the resulting
     * status to the listener.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            final CommandStatus status = savePhotoBlocking(data);
            getCallback().doOnItsThread(new Action<T>() {
                @Override
                public void perform(T instance) {
                    instance.onPhotoSaved(status);
                }
            });
        }
    };
    private Mode mMode;

    /**
     * Null until openCamera succeeds and again after releaseCamera.
     */
    @Nullable
    private volatile Camera mCamera;
    /**
     * Index of the camera whose facing matched; it stays 0 when the fallback Camera.open() is
     * used, and it selects the CamcorderProfile.
     */
    private int mCameraIndex;

    /**
     * Only stores configuration; the camera, EGL and GL objects are created later by openCamera
     * and the surface callbacks.
     */
    public PreviewRenderThread(ThreadExecutor<T> callback, Uri outputUri,
                               int displayOrientation, boolean canUseAudio, boolean isFrontCamera,
                               long boomerangVideoLimitInMillis, Mode mode) {
        super("Render preview");
        mCallback = callback;
        mOutputUri = outputUri;
        mDisplayOrientationFromContext = displayOrientation;
        mCanUseAudio = canUseAudio;
        mIsFrontCamera = isFrontCamera;
        mMode = mode;
        // Narrowing cast, so values above Integer.MAX_VALUE wrap around.
        mBoomerangVideoLimitInMillis = (int) boomerangVideoLimitInMillis;
        mFlashlight = new FlashController();
    }

    /**
     * The camera is released before GL, and mEglCore is released last because releaseGl still
     * calls makeNothingCurrent on it; quit() then discards any tasks still queued.
     */
    private void shutdown() {
        LOG.d("shutdown");
        releaseCamera();
        releaseGl();
        mEglCore.release();
        quit();
    }

    /**
     * Returns a facing constant, not a camera index, so it can be compared with CameraInfo.facing.
     */
    public int getCurrentCameraId() {
        return mIsFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public ThreadExecutor<T> getCallback() {
        return mCallback;
    }

    public Uri getOutputUri() {
        return mOutputUri;
    }

    @Override
    public void onSurfaceAvailable(SurfaceHolder holder, boolean deferSetup) {
        Surface surface = holder.getSurface();
        LOG.d("surfaceAvailable surface.isValid() = " + surface.isValid());
        if (surface.isValid()) {

            // The window surface is made current before the program and texture are created, so
            // those GL objects belong to this EGL context.
            mWindowSurface = new com.zenteno.artisto.app.gles.WindowSurface(mEglCore, surface, false);
            mWindowSurface.makeCurrent();

            mTexProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
            final int textureId = mTexProgram.createTextureObject();
            // The camera texture and the sprite share this texture id, so drawing the sprite
            // samples the latest camera frame.
            mCameraTexture = new SurfaceTexture(textureId);
            mRect.setTexture(textureId);

            // When setup is deferred, the size, the camera start and the projection wait for
            // onSurfaceChanged.
            if (!deferSetup) {
                mWidth = mWindowSurface.getWidth();
                mHeight = mWindowSurface.getHeight();
                finishSurfaceSetup();
            }
            // The listener is attached last, so no frame triggers a draw before the texture and
            // sprite exist.
            mCameraTexture.setOnFrameAvailableListener(this);
        }
    }

    /**
     * Each step is null-guarded and nulls its field, so repeated calls, such as onSurfaceDestroyed
     * followed by shutdown, release each object once.
     */
    private void releaseGl() {
        if (mWindowSurface != null) {
            mWindowSurface.release();
            mWindowSurface = null;
        }
        if (mCameraTexture != null) {
            mCameraTexture.release();
            mCameraTexture = null;
        }
        if (mTexProgram != null) {
            mTexProgram.release();
            mTexProgram = null;
        }
        mEglCore.makeNothingCurrent();
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        LOG.d("RenderThread surfaceChanged " + width + "x" + height);
        mWidth = width;
        mHeight = height;
        finishSurfaceSetup();
    }

    @Override
    public void onSurfaceDestroyed() {
        LOG.d("RenderThread surfaceDestroyed");
        releaseGl();
    }

    private void finishSurfaceSetup() {
        int width;
        int height;
        try {
            // If opening fails, the error is shown and the method returns before mPreviewSize,
            // which openCamera sets, is read.
            if (mCamera == null) {
                openCamera();
            }
        } catch (RuntimeException e) {
            onShowError();
            return;
        }
        width = mWidth;
        height = mHeight;
        LOG.d("finishSurfaceSetup size=" + width + "x" + height + " camera=" + mPreviewSize.width + "x" + mPreviewSize.height);

        // Set the OpenGL viewport to fill the entire surface.
        GLES20.glViewport(0, 0, width, height);
        // Maps x from 0 to width and y from 0 to height into clip space, with the origin at the
        // bottom-left.
        Matrix.orthoM(mDisplayProjectionMatrix, 0, 0, width, 0, height, -1, 1);

        updateGeometry();

        // Ready to go, start the camera.
        if (mCamera == null) {
            onShowError();
        } else {
            LOG.d("starting camera preview");
            // Failures to attach the texture or start the preview are reported as a camera error.
            try {
                mCamera.setPreviewTexture(mCameraTexture);
                mCamera.startPreview();
            } catch (Exception e) {
                LOG.e("start preview failed", e);
                onShowError();
            }
            try {
                // Starts the refocus loop only in "auto" mode; a focus failure is only logged and
                // does not show the camera error.
                if ("auto".equals(mCamera.getParameters().getFocusMode())) {
                    mCamera.autoFocus(autoFocusCB);
                }
            } catch (RuntimeException e) {
                LOG.e("auto focus failed", e);
            }
        }
    }

    private void onShowError() {
        // Posts showCameraError(true) to the listener's thread.
        mCallback.doOnItsThread(new Action<T>() {
            @Override
            public void perform(T instance) {
                instance.showCameraError(true);
            }
        });
    }

    private void updateGeometry() {
        if (mCamera != null) {
            RectF rect = getMappedRect();
            // A negative height flips the sprite, so the front camera image is mirrored.
            if (mIsFrontCamera) {
                mRect.setScale(rect.width(), -rect.height());
            } else {
                mRect.setScale(rect.width(), rect.height());
            }
            // Centers the sprite with integer division; for example, a 1080x1920 surface gives the
            // position (540, 960).
            mRect.setPosition(mWidth / 2, mHeight / 2);
            mRect.setRotation((float) mRotation);
            LOG.d("mRect " + mRect);
        }
    }

    @NonNull
    private RectF getMappedRect() {
        RectF src = new RectF(0, 0, mPreviewSize.width, mPreviewSize.height);
        android.graphics.Matrix matrix = new android.graphics.Matrix();

        RectF dst = new RectF(0, 0, mWidth, mHeight);
        matrix.postRotate(mRotation, dst.centerX(), dst.centerY());
        matrix.mapRect(dst);

        // fitStart calls setScale, which discards the rotation, so only scale and offset are
        // applied to src.
        fitStart(src, dst, matrix);
        matrix.mapRect(src);
        return src;
    }

    private void fitStart(RectF src, RectF dst, android.graphics.Matrix matrix) {
        // Scales so that src covers dst: a relatively wider src is matched on height, and
        // otherwise on width. For 1280x960 against 1920x1080, 1280*1080 is not greater than
        // 1920*960, so scale = 1920/1280 = 1.5 and dy = (1080-1440)/2 = -180.
        float scale;
        float dx = 0;
        float dy = 0;
        if (src.width() * dst.height() > dst.width() * src.height()) {
            scale = dst.height() / src.height();
            dx = (dst.width() - src.width() * scale) * 0.5f;
        } else {
            scale = dst.width() / src.width();
            dy = (dst.height() - src.height() * scale) * 0.5f;
        }
        matrix.setScale(scale, scale);
        // The extra 0.5 shifts both edges equally, so it does not change the width and height used
        // by getMappedRect.
        matrix.postTranslate(dx + 0.5f, dy + 0.5f);
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        // The callback can arrive on another thread, so the update is posted here, where the EGL
        // context that owns the texture is current; errors such as a released texture are only
        // logged.
        doOnItsThread(new Action<PreviewRenderThread>() {
            @Override
            public void perform(PreviewRenderThread instance) {
                try {
                    surfaceTexture.updateTexImage();
                    draw();
                } catch (Exception e) {
                    LOG.d("error", e);
                }
            }
        });
    }

    /**
     * Clears the photo flag so a pending focus callback does not take a picture.
     * onRecordingStarted is posted only when prepare and start succeed; otherwise an error is shown.
     */
    @Override
    public void startRecorder() {
        mTakePictureDone = false;
        boolean started = false;
        if (prepareMediaRecorder()) {
            try {
                mMediaRecorder.start();
                started = true;
            } catch (Exception e) {
                LOG.d("" + e);
            }
        }
        if (!started) {
            onShowError();
            return;
        }
        getCallback().doOnItsThread(new Action<RenderListener>() {
            @Override
            public void perform(RenderListener instance) {
                instance.onRecordingStarted();
            }
        });
    }

    @Override
    public void takePhoto() {
        mTakePictureDone = true;
        mHandler.removeCallbacks(doAutoFocus);
        mCamera.autoFocus(autoFocusCB);
    }

    @Override
    public void stopRecorder() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (Exception e) {
                LOG.d("stopRecorder : file will be deleted");
            }
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;

            getCallback().doOnItsThread(new Action<T>() {
                @Override
                public void perform(T instance) {
                    instance.onVideoRecorded(getOutputUri().getPath());
                }
            });
        }
    }

    private boolean prepareMediaRecorderSafely() {
        // Any Throwable, not only IOException, is turned into false.
        try {
            mMediaRecorder.prepare();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean prepareMediaRecorder() {
        // onCreateMediaRecorder sets the sources before the output format, encoders and sizes are
        // set here, which is the order MediaRecorder's state machine requires.
        boolean success;
        try {
            mMediaRecorder = onCreateMediaRecorder();

            // The profile for the matched camera gives the format, frame rate and codecs; the
            // video size comes from mVideoSize instead.
            CamcorderProfile profile = CamcorderProfile.get(mCameraIndex, CamcorderProfile.QUALITY_HIGH);
            initVideoChannelParams(profile);
            // Audio parameters are applied only when an audio source was set in
            // onCreateMediaRecorder.
            if (mCanUseAudio) {
                initAudioChannelParams(profile);
            }

            success = prepareMediaRecorderSafely();
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    private MediaRecorder onCreateMediaRecorder() {
        MediaRecorder mediaRecorder = new MediaRecorder();
        // The preview is stopped so the video and preview sizes can be applied, and the geometry
        // is recomputed for them before the preview starts again.
        mCamera.stopPreview();
        CameraSizeUtils.applySizes(mCamera, mVideoSize, mPreviewSize);
        updateGeometry();
        mCamera.startPreview();
        // Unlocking lets the MediaRecorder take the camera given to setCamera on the next line.
        mCamera.unlock();
        mediaRecorder.setCamera(mCamera);
        if (mCanUseAudio) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        mediaRecorder.setOutputFile(mOutputUri.getPath());
        mediaRecorder.setMaxDuration(mBoomerangVideoLimitInMillis);
        return mediaRecorder;
    }

    @NonNull
    private CamcorderProfile initVideoChannelParams(CamcorderProfile profile) {
        mMediaRecorder.setOutputFormat(profile.fileFormat);
        mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
        mMediaRecorder.setVideoSize(mVideoSize.width, mVideoSize.height);
        // A fixed 5 * 1024 * 1024 = 5,242,880 bits per second replaces the profile's bit rate.
        mMediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
        mMediaRecorder.setVideoEncoder(profile.videoCodec);
        // Tags the video with the orientation computed in openCamera.
        mMediaRecorder.setOrientationHint(mDisplayOrientation);
        return profile;
    }

    private void initAudioChannelParams(CamcorderProfile profile) {
        mMediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
        mMediaRecorder.setAudioChannels(profile.audioChannels);
        mMediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
        mMediaRecorder.setAudioEncoder(profile.audioCodec);
    }

    private void draw() {
        // Clears to opaque black, draws the sprite, then swaps; the window surface must exist and
        // be current.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        mRect.draw(mTexProgram, mDisplayProjectionMatrix);
        mWindowSurface.swapBuffers();
    }

    private void setRotation(int rotation) {
        mRotation = rotation;
        updateGeometry();
    }

    @Nullable
    private Camera.Size mPreviewSize;
    /**
     * Used both as the recorder orientation hint and as a parameter when saving a photo.
     */
    private int mDisplayOrientation;
    private Camera.Size mVideoSize;
    private MediaRecorder mMediaRecorder;

    private void openCamera() {
        // Callers check mCamera first; the exception guards against a second open.
        if (mCamera != null) {
            throw new RuntimeException("camera already initialized");
        }

        mEglCore = new com.zenteno.artisto.app.gles.EglCore(null, 0);

        Camera.CameraInfo info = new Camera.CameraInfo();
        openCameraOrThrow(info);
        // Clears any camera error shown earlier once a camera is open.
        mCallback.doOnItsThread(new Action<T>() {
            @Override
            public void perform(T instance) {
                instance.showCameraError(false);
            }
        });

        // All parameter changes are collected on one Parameters object and applied with a single
        // setParameters call.
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setRecordingHint(true);
        setCameraAutoFocus(parameters);
        initVideoParams(parameters);
        initDisplayOrient(parameters, info);
        initDefaultRotation(info);
        mCamera.setParameters(parameters);
    }

    private void openCameraOrThrow(Camera.CameraInfo info) {
        // Opens the first camera whose facing matches, leaving its data in info for the
        // orientation steps; if none matches, it falls back to Camera.open().
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == getCurrentCameraId()) {
                mCamera = Camera.open(i);
                mCameraIndex = i;
                break;
            }
        }
        if (mCamera == null) {
            mCamera = Camera.open();
        }
        if (mCamera == null) {
            throw new RuntimeException("Unable to open camera");
        }
    }

    private void initDisplayOrient(Camera.Parameters parameters, Camera.CameraInfo info) {
        // Combines the sensor orientation, the display orientation and the facing through
        // CameraHelper.
        mDisplayOrientation =
                CameraHelper.Orientation.getDisplayOrientation(info.orientation, mDisplayOrientationFromContext, getCurrentCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private void initDefaultRotation(Camera.CameraInfo info) {
        // getOrient cannot throw here, because getCurrentCameraId returns only the back or front
        // facing constant.
        mRotation = CameraAngle.getOrient(getCurrentCameraId()).getAngle(mDisplayOrientationFromContext, info);
    }

    private void initVideoParams(Camera.Parameters parameters) {
        // The pair holds the video size first and the preview size second.
        Pair<Camera.Size, Camera.Size> videoParams = mMode.getPreviewSize(parameters);
        mVideoSize = videoParams.first;
        mPreviewSize = videoParams.second;
        // Captured JPEGs get a fixed 90 degree rotation and quality 90 on the 1 to 100 scale.
        parameters.setRotation(90);
        parameters.setJpegQuality(90);
    }

    private void setCameraAutoFocus(Camera.Parameters parameters) {
        String whichFocusMode = CameraHelper.chooseFocusMode(parameters.getSupportedFocusModes());
        parameters.setFocusMode(whichFocusMode);
    }

    private void releaseCamera() {
        // Null-guarded, so it is harmless when no camera is open.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            LOG.d("releaseCamera -- done");
        }
    }

    private void tryTakePicture(Camera camera) {
        // Failures are swallowed, so in that case no onPhotoSaved is posted.
        try {
            camera.takePicture(null, null, mPicture);
        } catch (Exception ignored) {
        }
    }

    private CommandStatus<?> savePhotoBlocking(byte[] data) {
        // Writes to the file at the output Uri's path and passes the facing and orientation so the
        // command can orient the image.
        com.zenteno.artisto.cmd.SavePhotoCommand.Params params = new
                com.zenteno.artisto.cmd.SavePhotoCommand.Params(new File(mOutputUri.getPath()), data, mIsFrontCamera, mDisplayOrientation);
        com.zenteno.artisto.cmd.SavePhotoCommand command = new com.zenteno.artisto.cmd.SavePhotoCommand(params);
        return (CommandStatus) command.execute();
    }

    @Override
    public void startCameraPreview() {
        try {
            if (mCamera == null) {
                openCamera();
            }
        } catch (RuntimeException e) {
            onShowError();
        }
    }

    @Override
    public void stopCameraPreview() {
        // Stops the whole thread, not just the preview.
        shutdown();
    }

    private static double mScore(Camera.Size size) {
        float bpp = 1.0f;
        float currentSize = size.width * size.height;
        float currentRatio = (size.width * bpp) / (size.height);
        float ratioDif = (float) Math.abs(DEFAULT_ASPECT - currentRatio);
        float sizeDif = (float) (currentSize - REQ_CAMERA_WIDTH * REQ_CAMERA_HEIGHT);
        if (sizeDif < 0) {
            sizeDif = -2 * sizeDif;
        }
        return ratioDif + (sizeDif * bpp) / (REQ_CAMERA_WIDTH * REQ_CAMERA_HEIGHT);
    }

    @Override
    public void turn(Context context, boolean turnOn) {
        if (turnOn) {
            mFlashlight.turnOn(context, mCamera);
        } else {
            mFlashlight.turnOff(mCamera);
        }

    }

    @Override
    public void doOnItsThread(Action<? super PreviewRenderThread> task) {
        // getLooper blocks until the thread has prepared its looper, so the thread must be started
        // before the first task is posted.
        if (mHandler == null) {
            mHandler = new Handler(getLooper());
        }
        mHandler.post(createRunnable(task));
    }

    public void doOnItsThread(Action<? super PreviewRenderThread> task, int delayMs) {
        if (mHandler == null) {
            mHandler = new Handler(getLooper());
        }
        mHandler.postDelayed(createRunnable(task), delayMs);
    }

    @NonNull
    private Runnable createRunnable(final Action<? super PreviewRenderThread> task) {
        return new Runnable() {
            @Override
            public void run() {
                task.perform(PreviewRenderThread.this);
            }
        };
    }

    /**
     * Turns the preview angle into a sprite rotation: the back camera uses 360 minus the rounded
     * angle and the front camera uses it as is, so an angle of 90 gives 270 for the back and 90
     * for the front.
     */
    private enum CameraAngle {
        BACK(Camera.CameraInfo.CAMERA_FACING_BACK) {
            @Override
            int getAngle(int orientation, Camera.CameraInfo info) {
                return 360 - Math.round(CameraHelper.getPreviewAngle(orientation, info));
            }
        }, FRONT(Camera.CameraInfo.CAMERA_FACING_FRONT) {
            @Override
            int getAngle(int orientation, Camera.CameraInfo info) {
                return Math.round(CameraHelper.getPreviewAngle(orientation, info));
            }
        };

        private final int mCameraId;

        CameraAngle(int cameraId) {
            mCameraId = cameraId;
        }

        abstract int getAngle(int orientation, Camera.CameraInfo info);

        /**
         * Linear search over both constants; an unmatched id throws IllegalArgumentException.
         */
        static CameraAngle getOrient(int cameraId) {
            CameraAngle[] values = CameraAngle.values();
            for (CameraAngle value : values) {
                if (value.mCameraId == cameraId) {
                    return value;
                }
            }
            throw new IllegalArgumentException("cameraId not found; id " + cameraId);
        }
    }
}
