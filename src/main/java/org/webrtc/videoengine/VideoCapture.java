package org.webrtc.videoengine;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.IOException;

import android.util.Log;
import org.webrtc.videoengine.VideoCaptureDeviceInfoAndroid.AndroidVideoCaptureDevice;

/**
 * The engine's camera capturer. The engine creates the one instance when it starts, opens the
 * device it selects and closes it again. The camera preview runs on a surface that
 * SurfaceEventsHandler puts into the frame the app hands over, while that surface exists.
 */
public class VideoCapture implements SurfaceEventsHandler.SurfaceEventsCallback {
	private static String LOG_TAG = "vie@cap:capture";
	private static VideoCapture _self;
	private final SurfaceEventsHandler _surfaceEventsHandler;
	private AndroidVideoCaptureDevice _device;
	private Camera _camera;

	private VideoCapture(Context context) {
		_surfaceEventsHandler = new SurfaceEventsHandler(context);
		_surfaceEventsHandler.setHandler(new Handler(Looper.getMainLooper()));
		_surfaceEventsHandler.setCallback(this);
	}

	/**
	 * Returns the running instance if there is one.
	 */
	static synchronized VideoCapture Create(Context context) {
		if (_self == null) {
			_self = new VideoCapture(context);
		}
		return _self;
	}

	/**
	 * Closes the open device. Get() returns null afterwards.
	 */
	static synchronized void Destroy() {
		if (_self != null) {
			_self.closeDevice(_self._device);
			_self = null;
		}
	}

	/**
	 * Null while the engine has not created the capturer.
	 */
	public static synchronized VideoCapture Get() {
		return _self;
	}

	/**
	 * Puts the camera surface into parentFrame, or takes it out again when parentFrame is null.
	 * UI thread only.
	 */
	public void SetParentFrameForCameraSurface(boolean activityRotationEnabled, ViewGroup parentFrame) {
		_surfaceEventsHandler.setParentFrame(activityRotationEnabled, parentFrame);
		if (parentFrame != null) {
			_surfaceEventsHandler.startListenOrientationEvents();
		} else {
			_surfaceEventsHandler.stopListenOrientationEvents();
		}
	}

	/**
	 * Opens the device's camera in place of the one open before, and returns it. Throws
	 * RuntimeException when the camera can't be opened.
	 */
	synchronized Camera openDevice(AndroidVideoCaptureDevice device) {
		closeDevice(_device);
		_camera = Camera.open(device.index);
		_device = device;
		startPreview(_surfaceEventsHandler.getSurfaceHolder());
		return _camera;
	}

	/**
	 * Does nothing unless device is the open one.
	 */
	synchronized void closeDevice(AndroidVideoCaptureDevice device) {
		if (device == null || device != _device) {
			return;
		}
		_camera.stopPreview();
		_camera.release();
		_camera = null;
		_device = null;
	}

	/**
	 * The open camera, or null.
	 */
	synchronized Camera getCamera() {
		return _camera;
	}

	/**
	 * The parameters of the open camera when it is the named device, else null.
	 */
	synchronized Camera.Parameters getCameraParameters(String deviceUniqueId) {
		if (_device == null || !_device.deviceUniqueName.equalsIgnoreCase(deviceUniqueId)) {
			return null;
		}
		return _camera.getParameters();
	}

	/**
	 * Rounds an angle in degrees to the nearest of 0, 90, 180 and 270. For example, 100 gives 90,
	 * and 330 or -1 give 0.
	 */
	static int nearestAngle(int angle) {
		return (Math.round(angle / 90f) * 90 + 360) % 360;
	}

	private synchronized void startPreview(SurfaceHolder holder) {
		if (_camera == null || holder == null || !_surfaceEventsHandler.cameraSurfaceCreated()) {
			return;
		}
		try {
			_camera.setPreviewDisplay(holder);
			_camera.startPreview();
		} catch (IOException e) {
			Log.e(LOG_TAG, "startPreview error=" + e.getMessage());
		}
	}

	@Override
	public void surfaceReady(SurfaceHolder surfaceHolder) {
		startPreview(surfaceHolder);
	}

	@Override
	public void cameraSurfaceChanged(SurfaceHolder surfaceHolder) {
		startPreview(surfaceHolder);
	}

	@Override
	public void cameraSurfaceOrientationChanged(int screenRotation) {
		Log.e(LOG_TAG, "cameraSurfaceOrientationChanged screenRotation=" + screenRotation);
	}

	@Override
	public synchronized void surfaceDestroyed() {
		if (_camera != null) {
			_camera.stopPreview();
		}
	}
}
