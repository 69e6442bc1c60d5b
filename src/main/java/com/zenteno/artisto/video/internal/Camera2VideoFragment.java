package com.zenteno.artisto.video.internal;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera.CameraInfo;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import com.smaper.artisto.R;
import com.zenteno.artisto.app.BaseSettingsActivity;
import com.zenteno.artisto.app.Permission;
import com.zenteno.artisto.fragment.BaseCameraFragment;
import com.zenteno.artisto.fragment.widget.AutoFitTextureView;
import com.zenteno.artisto.util.CameraUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Uses the Camera2 API, which needs Lollipop or later.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2VideoFragment extends BaseCameraFragment {

	/**
	 * Passed to MediaRecorder as the orientation hint, in degrees.
	 */
	private int sensorOrientation;
	/**
	 * An {@link AutoFitTextureView} for camera preview.
	 */
	private AutoFitTextureView textureView;

	/**
	 * Guards opening and closing of the camera device.
	 */
	private final Semaphore cameraOpenCloseLock = new Semaphore(1);

	/**
	 * A {@link CameraDevice} for camera preview.
	 */
	private CameraDevice cameraDevice;

	/**
	 * A reference to the opened {@link CameraCaptureSession} for preview.
	 */
	private CameraCaptureSession captureSession;

	/**
	 * The {@link Size} of camera preview.
	 */
	private Size previewSize;
	/**
	 * The {@link Size} of video recording.
	 */
	private Size videoSize;

	/**
	 * Builder for the camera preview
	 */
	private CaptureRequest.Builder previewRequestBuilder;

	/**
	 * Handles background tasks.
	 */
	private Handler backgroundHandler;

	/**
	 * An additional thread for running tasks that shouldn't block the UI.
	 */
	private HandlerThread backgroundThread;

	@Override
	protected int getLayoutResId() {
		return R.layout.camera_fragment;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		textureView = (AutoFitTextureView) view.findViewById(R.id.texture);
	}

	/**
	 * Both branches replace the repeating request. They need previewRequestBuilder and
	 * captureSession, which are set only once the capture session is configured.
	 */
	@Override
	protected void setFlashEnabled(boolean enabled) {
		if (enabled) {
			turnOnTorch();
		} else {
			turnOffTorch();
		}
	}

	public void turnOnTorch() {
		try {
			// Torch mode keeps the flash lit on every frame of the repeating request.
			previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
			captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
		} catch (final CameraAccessException e) {
			e.printStackTrace();
		}
	}

	public void turnOffTorch() {
		try {
			previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
			captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
		} catch (final CameraAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		try {
			// The surface texture may be null or already released, so any throwable here is
			// ignored.
			textureView.getSurfaceTexture()
					.release();
		} catch (final Throwable ignored) {
		}

		// Cleared so that later camera callbacks, which check for null, skip view work.
		textureView = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The background thread must exist before the camera opens, because session callbacks and
		// repeating requests post to backgroundHandler.
		startBackgroundThread();
		// When the screen is turned off and turned back on, the SurfaceTexture is already
		// available, and "onSurfaceTextureAvailable" will not be called. In that case, we can open
		// a camera and start preview from here (otherwise, we wait until the surface is ready in
		// the SurfaceTextureListener).
		if (textureView.isAvailable()) {
			openCamera();
		} else {
			textureView.setSurfaceTextureListener(surfaceTextureListener);
		}
	}

	@Override
	public void onPause() {
		// if flash light is on, turn it off
		getFlashlightCheckBox().setChecked(false);
		// Stops the progress timer and the background thread before the fragment pauses.
		stopBackgroundThread();
		super.onPause();
	}

	private void startBackgroundThread() {
		backgroundThread = new HandlerThread("CameraBackground");
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper());
	}

	private void stopBackgroundThread() {
		stopProgressTimer();
		// quitSafely lets messages already queued run, and join then waits for the thread to end.
		// If interrupted, the fields keep the old thread and handler.
		backgroundThread.quitSafely();
		try {
			backgroundThread.join();
			backgroundThread = null;
			backgroundHandler = null;
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the front and back cameras on the first call and starts on the back one. The chosen
	 * camera gives the video size (the preferred aspect, up to the preferred height), the preview
	 * size (the video's aspect) and the sensor orientation; stateCallback then gets the device.
	 */
	@Override
	public void openCamera() {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		final CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
		try {
			// Released by stateCallback once the device is opened or fails.
			cameraOpenCloseLock.acquire();
			if (this.activity.getFrontCameraId() == -1 && this.activity.getBackCameraId() == -1) {
				for (final String id : manager.getCameraIdList()) {
					final Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
					if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
						this.activity.setFrontCameraId(Integer.parseInt(id));
					} else {
						this.activity.setBackCameraId(Integer.parseInt(id));
					}
				}
			}
			if (this.activity.getCameraPosition() == 0) {
				this.activity.setCameraPosition(this.activity.getBackCameraId() != -1 ? 2 : 1);
			}
			final String cameraId = String.valueOf(getCurrentCameraId());
			final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
			final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			videoSize = chooseSize(map.getOutputSizes(MediaRecorder.class), this.activity.getPreferredAspect(),
					this.activity.getPreferredHeight());
			previewSize = chooseSize(map.getOutputSizes(SurfaceTexture.class),
					(float) videoSize.getWidth() / videoSize.getHeight(), videoSize.getHeight());
			sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
			} else {
				textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
			}
			configureTransform(textureView.getWidth(), textureView.getHeight());
			// The device reports on the background thread, so the main thread may wait for the
			// lock in releaseCamera while the camera opens.
			manager.openCamera(cameraId, stateCallback, backgroundHandler);
		} catch (final CameraAccessException e) {
			cameraOpenCloseLock.release();
			setErrorResult(new Exception("Cannot access the camera.", e));
		} catch (final InterruptedException e) {
			setErrorResult(new Exception("Interrupted while trying to lock camera opening.", e));
		}
	}

	/**
	 * The largest size with the given aspect ratio and at most maxHeight lines, or the first one
	 * when none has that ratio.
	 */
	private static Size chooseSize(final Size[] choices, final float aspect, final int maxHeight) {
		Size chosen = null;
		for (final Size size : choices) {
			if (Math.abs((float) size.getWidth() / size.getHeight() - aspect) < 0.01f && size.getHeight() <= maxHeight
					&& (chosen == null || size.getHeight() > chosen.getHeight())) {
				chosen = size;
			}
		}
		return chosen != null ? chosen : choices[0];
	}

	@Override
	public void releaseCamera() {
		try {
			// Deletes the output file when it is zero bytes long.
			if (outputUri != null) {
				final File outputFile = new File(Uri.parse(outputUri)
						.getPath());
				if (outputFile.length() == 0) {
					// drop an empty output file
					outputFile.delete();
				}
			}
			// Blocks until a pending open has finished, since onOpened, onDisconnected and onError
			// each release the lock.
			cameraOpenCloseLock.acquire();
			if (null != cameraDevice) {
				cameraDevice.close();
				cameraDevice = null;
			}
			if (null != mediaRecorder) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
		} catch (final InterruptedException e) {
			setErrorResult(new Exception("Interrupted while trying to lock camera opening.", e));
		} finally {
			cameraOpenCloseLock.release();
		}
	}

	/**
	 * Opens the camera once the preview surface is available and keeps the transform in sync with its size.
	 */
	private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

		@Override
		public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
			// Without all permissions the camera is not opened from this callback.
			if (Permission.isAllPermissionsGranted(getContext())) {
				openCamera();
			}
		}

		@Override
		public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {
			configureTransform(width, height);
		}

		@Override
		public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
			// Returning true lets the TextureView release the SurfaceTexture itself.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {
		}
	};

	/**
	 * The {@link CameraDevice.StateCallback} is called when {@link CameraDevice} changes its status.
	 */
	private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

		@Override
		public void onOpened(@NonNull final CameraDevice cameraDevice) {
			Camera2VideoFragment.this.cameraDevice = cameraDevice;
			// The session is built while the lock is still held, so releaseCamera cannot close the
			// device in the middle of setup.
			createCameraPreviewSession();
			cameraOpenCloseLock.release();
			if (textureView != null) {
				configureTransform(textureView.getWidth(), textureView.getHeight());
			}
		}

		@Override
		public void onDisconnected(@NonNull final CameraDevice cameraDevice) {
			// The lock is released first so that a waiting releaseCamera can go on, then the
			// device is closed and the field cleared.
			cameraOpenCloseLock.release();
			cameraDevice.close();
			Camera2VideoFragment.this.cameraDevice = null;
		}

		@Override
		public void onError(@NonNull final CameraDevice cameraDevice, final int error) {
			cameraOpenCloseLock.release();
			cameraDevice.close();
			Camera2VideoFragment.this.cameraDevice = null;
			String msg = "Unknown camera error";
			// Codes not listed here keep the "Unknown camera error" message.
			switch (error) {
				case ERROR_CAMERA_IN_USE:
					msg = "Camera is already in use.";
					break;
				case ERROR_MAX_CAMERAS_IN_USE:
					msg = "Max number of cameras are open, close previous cameras first.";
					break;
				case ERROR_CAMERA_DISABLED:
					msg = "Camera is disabled, e.g. due to device policies.";
					break;
				case ERROR_CAMERA_DEVICE:
					msg = "Camera device has encountered a fatal error, please try again.";
					break;
				case ERROR_CAMERA_SERVICE:
					msg = "Camera service has encountered a fatal error, please try again.";
					break;
			}
			setErrorResult(new Exception(msg));
		}

	};

	private void createCameraPreviewSession() {
		// Needs an open device, an available texture and a known preview size, and otherwise does
		// nothing.
		if (cameraDevice != null && textureView.isAvailable() && previewSize != null) {
			try {
				// MediaRecorder.getSurface is valid only after prepare(), so preparation must
				// succeed first.
				if (!prepareMediaRecorder()) {
					return;
				}
				final SurfaceTexture texture = textureView.getSurfaceTexture();
				assert texture != null;

				// We configure the size of default buffer to be the size of camera preview we want.
				texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

				// This is the output Surface we need to start preview.
				previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

				// Each surface is both in the session list and a request target, so every frame
				// goes to the preview and to the recorder.
				final List<Surface> surfaces = new ArrayList<>();

				// Set up Surface for the camera preview
				final Surface previewSurface = new Surface(texture);
				surfaces.add(previewSurface);
				previewRequestBuilder.addTarget(previewSurface);

				// Set up Surface for the MediaRecorder
				final Surface recorderSurface = mediaRecorder.getSurface();
				surfaces.add(recorderSurface);
				previewRequestBuilder.addTarget(recorderSurface);

				// Start a capture session
				cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

					@Override
					public void onConfigured(@NonNull final CameraCaptureSession cameraCaptureSession) {
						// captureSession is assigned only here, so flash changes and updatePreview
						// depend on this callback having run.
						captureSession = cameraCaptureSession;
						updatePreview();
					}

					@Override
					public void onConfigureFailed(@NonNull final CameraCaptureSession cameraCaptureSession) {
						setErrorResult(new Exception("Camera configuration failed"));
					}
				}, backgroundHandler);
			} catch (final CameraAccessException e) {
				e.printStackTrace();
				setErrorResult(new Exception("Cannot access the camera.", e));
			}
		}
	}

	/**
	 * Starts the repeating preview request on the capture session.
	 */
	private void updatePreview() {
		if (null == cameraDevice && null != backgroundHandler) {
			return;
		}
		try {
			// Automatic control mode for the preview
			setControlModeAuto(previewRequestBuilder);
			// The repeating request keeps streaming to both targets until it is replaced.
			captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
		} catch (final CameraAccessException e) {
			e.printStackTrace();
		}
	}

	private void setControlModeAuto(final CaptureRequest.Builder requestBuilder) {
		requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
	}

	private void configureTransform(final int viewWidth, final int viewHeight) {
		final Activity activity = getActivity();
		if (textureView == null || previewSize == null || activity == null) {
			return;
		}
		final int rotation = activity.getWindowManager()
				.getDefaultDisplay()
				.getRotation();
		final Matrix matrix = new Matrix();
		final RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
		// Width and height are swapped because the preview buffer is in sensor orientation, which
		// is turned 90 degrees from the display in these rotations.
		final RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
		final float centerX = viewRect.centerX();
		final float centerY = viewRect.centerY();
		if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
			bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
			matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
			// The larger ratio is taken so the preview fills the view and crops the overflow.
			final float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
			matrix.postScale(scale, scale, centerX, centerY);
			// ROTATION_90 (1) gives 90 * (1 - 2) = -90 degrees, and ROTATION_270 (3) gives +90.
			matrix.postRotate(90 * (rotation - 2), centerX, centerY);
		} else if (Surface.ROTATION_180 == rotation) {
			matrix.postRotate(180, centerX, centerY);
		}
		textureView.setTransform(matrix);
	}

	private boolean prepareMediaRecorder() {
		final Activity activity = getActivity();
		if (activity == null) {
			return false;
		}
		boolean audioStreamAllowed = true;
		if (mediaRecorder == null) {
			mediaRecorder = new MediaRecorder();
		}
		// The runtime audio permission is checked only on M and later. The user setting also has
		// to allow audio.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			audioStreamAllowed = (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
					PackageManager.PERMISSION_GRANTED && BaseSettingsActivity.isAudioStreamAllowed(getContext()));
		}
		if (audioStreamAllowed) {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		} else {
			// Without audio, no audio source or encoder is set, so the recording is video-only.
			Toast.makeText(getActivity(), R.string.mcam_no_audio_access, Toast.LENGTH_LONG).show();
		}
		// MediaRecorder needs its sources set before the output format, the format before sizes
		// and encoders, and all of these before prepare().
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

		// The back-camera 720p profile supplies the format, codecs and audio parameters, while the
		// frame size comes from videoSize.
		final CamcorderProfile profile = CamcorderProfile.get(CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_720P);
		mediaRecorder.setOutputFormat(profile.fileFormat);
		mediaRecorder.setVideoFrameRate(this.activity.getVideoFrameRate(profile.videoFrameRate));
		mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
		// 5 * 1024 * 1024 = 5,242,880 bits per second.
		mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
		mediaRecorder.setVideoEncoder(profile.videoCodec);
		if (audioStreamAllowed) {
			mediaRecorder.setAudioEncodingBitRate(this.activity.getAudioBitRate(profile.audioBitRate));
			mediaRecorder.setAudioChannels(profile.audioChannels);
			mediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
			mediaRecorder.setAudioEncoder(profile.audioCodec);
		}

		final Uri fileUri = Uri.fromFile(getOutputFile());
		// Kept so releaseCamera can delete an empty file and stopRecording can report the path.
		outputUri = fileUri.toString();
		mediaRecorder.setOutputFile(fileUri.getPath());

		// A size limit is set only when it is positive. Reaching it shows a toast and calls
		// stopRecording(false).
		if (this.activity.getMaxFileSize() > 0) {
			mediaRecorder.setMaxFileSize(this.activity.getMaxFileSize());
			mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

				@Override
				public void onInfo(final MediaRecorder mediaRecorder, final int what, final int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
						// notify a toast
						Toast.makeText(getActivity(), R.string.mcam_file_size_limit_reached, Toast.LENGTH_SHORT).show();
						stopRecording(false);
					}
				}
			});
		}

		mediaRecorder.setOrientationHint(sensorOrientation);
		try {
			// Any failure becomes an error result and false, so no capture session is created.
			mediaRecorder.prepare();
		} catch (final Throwable e) {
			setErrorResult(new Exception("Failed to prepare the media recorder: " + e.getMessage(), e));
			return false;
		}
		return true;
	}

	@Override
	public boolean startRecording() {
		boolean recStarted = false;
		super.startRecording();
		try {
			videoButton.setImageResource(activity.getStopIcon());
			if (!CameraUtils.isChromium()) {
				facingButton.setVisibility(View.GONE);
			}

			if (!activity.hasLengthLimit()) {
				activity.setRecordingStart(System.currentTimeMillis());
				startProgressTimer();
			}
			mediaRecorder.start();
			// The button stays disabled for 200 ms after recording starts.
			videoButton.setEnabled(false);
			videoButton.postDelayed(new Runnable() {

				@Override
				public void run() {
					videoButton.setEnabled(true);
				}
			}, 200);
			recStarted = true;
		} catch (final Throwable e) {
			e.printStackTrace();
			// On failure the recording start is set to -1 and the recording is stopped before the
			// error is reported. The method then returns false.
			activity.setRecordingStart(-1);
			stopRecording(false);
			setErrorResult(new Exception("Failed to start recording: " + e.getMessage(), e));
		}
		return recStarted;
	}

	@Override
	public void stopRecording(boolean limitReached) {
		super.stopRecording(limitReached);

		// With a length limit and auto-submit, when the start time is negative or the recorder is
		// already released, outputUri is handed over unchanged.
		if (activity.hasLengthLimit() && activity.shouldAutoSubmit() && (activity.getRecordingStart() < 0 || mediaRecorder == null)) {
			stopProgressTimer();
			releaseRecorder();

			activity.onRecordingStopped(outputUri, limitReached);
			Log.d("mOutputUri = ", outputUri);
		} else {
			// Unless isRecorded is true, outputUri is cleared here, so onRecordingStopped below may
			// receive null.
			if (!activity.isRecorded()) {
				outputUri = null;
			}

			releaseRecorder();
			videoButton.setImageResource(activity.getRecordIcon());
			if (!CameraUtils.isChromium()) {
				facingButton.setVisibility(View.VISIBLE);
			}

			// Reported only when a start time has been recorded and the fragment is still
			// attached.
			if (activity.getRecordingStart() > -1 && getActivity() != null) {
				activity.onRecordingStopped(outputUri, limitReached);
			}
			stopProgressTimer();
		}
	}
}
