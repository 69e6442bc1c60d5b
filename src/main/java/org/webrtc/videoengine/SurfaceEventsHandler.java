/*
 * Manages a SurfaceView for camera preview and turns display orientation into a screen rotation of
 * 0, 90 or 270, which it reports to a SurfaceEventsCallback. setParentFrame, run on the UI thread,
 * adds the view to a parent and registers a surface listener; the listener forwards created,
 * changed and destroyed events and resets rotation state on destroy. Orientation sensor events are
 * limited to one every 33 ms, and later ones are deferred through the Handler from setHandler,
 * which must be set before events arrive. updateCameraSurfaceRotation reports on each change when
 * auto-rotation is on, otherwise once per cycle.
 */
package org.webrtc.videoengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

import android.util.Log;

public class SurfaceEventsHandler extends OrientationEventListener {
    private static String                  LOG_TAG = "vie@cap:surfaceHandler";
	private final Context                  _context;
	private WeakReference<ViewGroup>       _parentFrameRef;
	private CameraSurface                  _cameraSurface;
	private SurfaceHolder                  _cameraSurfaceHolder;
	private volatile boolean               _cameraSurfaceCreated;
	/**
	 * Same value as ORIENTATION_UNKNOWN (-1), so _rotationCheckProc treats a reset _sensorAngle as
	 * unknown.
	 */
	private static int                     kUnitialized = -1;
	private SurfaceEventsCallback          callback;
	private Handler                        _handler;
	/**
	 * Forces the next rotation update to be reported even when the rotation has not changed; set
	 * by layout, surface change and reset, cleared once reported.
	 */
	private volatile boolean               _uiRotated = true;
	private int 					       _screenRotation = kUnitialized;
	private int                            _sensorAngle = kUnitialized;
	private int                            _nearestSensorAngle = kUnitialized;
	private boolean                        _activityRotationEnabled = true;
	/**
	 * With auto-rotation off, the display rotation is evaluated only while this is true; the first
	 * evaluation clears it, and reset, stop and surface destruction re-arm it.
	 */
	private boolean                        _rotateOnceToBindNativeCameraOrientation = true;
	/**
	 * Uptime of the last orientation event that was handled at once; deferred events leave it
	 * unchanged.
	 */
	private long                           _deviceAnglePrevMs;
	/**
	 * Cached auto-rotation result; null means it has not been read yet.
	 */
	private Boolean                        _systemAutoRotationEnabled;
	private Display                        _display;

	private final SurfaceHolder.Callback _surfaceTextureListener = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {           
        	Log.e(LOG_TAG, "surfaceCreated holder=" + holder);
            _cameraSurfaceCreated = true;
            if(callback != null)
            	callback.surfaceReady(holder);
        }
        
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        	Log.e(LOG_TAG, String.format("onSurfaceTextureSizeChanged: w=%d,h=%d", width, height));
        	_uiRotated = true;
        	if(callback != null && _cameraSurface != null)
        		callback.cameraSurfaceChanged(_cameraSurface.getHolder());
        }
        
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        	Log.e(LOG_TAG, "onSurfaceTextureDestroyed");
            _cameraSurfaceCreated = false;
            _uiRotated = false;
            _screenRotation = kUnitialized;
            _sensorAngle = kUnitialized;
            _nearestSensorAngle = kUnitialized;
            _systemAutoRotationEnabled = null;
            _rotateOnceToBindNativeCameraOrientation = true;
            // Cancels any deferred check, and all rotation state is cleared so the next surface
            // reports its rotation again.
            unscheduleProc(_rotationCheckProc);
            if(callback != null)
            	callback.surfaceDestroyed();
        }
	};
	
	/**
	 * Deferred check run by the handler, using the latest angle stored by onOrientationChanged.
	 */
	private final Runnable _rotationCheckProc = new Runnable() {
        @Override
        public void run() {
        	if(_sensorAngle != OrientationEventListener.ORIENTATION_UNKNOWN)
        		updateCameraSurfaceRotation(_sensorAngle); // sync check
        }
    };
    
	private class CameraSurface extends SurfaceView {
		private CameraSurface(Context context) {
			super(context);
		}
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// Every layout pass marks the UI as rotated, so the next orientation update reports
			// again.
			_uiRotated = true;
		}
	}
	
	SurfaceEventsHandler(Context context) {
		super(context);
		this._context = context;
	}
	
	void setCallback(SurfaceEventsCallback callback) {
		this.callback = callback;
	}
	
	void setHandler(Handler handler) {
		this._handler = handler; 
	}
	
	// its supposed to be called in UI thread context only !!!
	void setParentFrame(boolean activityRotationEnabled, ViewGroup parentFrame) {
		Log.e(LOG_TAG, "SetParentFrameForCameraSurface parentFrame=" + parentFrame + ", UiThread=" + UiThread());
		if(!UiThread())
			throw new RuntimeException("Must be called in Ui thread context only!");
		
		// A non-null parent creates and inserts a new surface view. Null removes the current view
		// from the parent, if the weak reference still reaches it, and drops all references.
		boolean rendererCreated = parentFrame != null;
		if(rendererCreated) {
			this._parentFrameRef = new WeakReference<ViewGroup>(parentFrame);
			_cameraSurface = new CameraSurface(this._context); 
			insertCameraSurfaceIntoParent(parentFrame, true);
			_cameraSurfaceHolder = _cameraSurface.getHolder();
			_cameraSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// The listener then reports the holder through surfaceReady once the surface is
			// created.
			_cameraSurfaceHolder.addCallback(_surfaceTextureListener);
		}
		else {
			ViewGroup actualParentFrame = _parentFrameRef != null ? _parentFrameRef.get() : null;
			insertCameraSurfaceIntoParent(actualParentFrame, false);
			this._cameraSurface = null;
			this._cameraSurfaceHolder = null;
			if(_parentFrameRef != null) {
				_parentFrameRef.clear();
			}
			this._parentFrameRef = null;
		}
		this._activityRotationEnabled = activityRotationEnabled;
	}
	/**
	 * Clears display, rotation and once-flag state, but keeps _sensorAngle and the cached
	 * auto-rotation setting.
	 */
	void reset() {
		_display = null;
		_uiRotated = true;
		_screenRotation = kUnitialized;
		_nearestSensorAngle = kUnitialized;
		_activityRotationEnabled = true;
		_rotateOnceToBindNativeCameraOrientation = true;
	}
	
	void startListenOrientationEvents() {
		// After sensor delivery is enabled, the current display orientation is fed through the
		// same throttled path.
		enable();
		onOrientationChanged(getDefaultDisplayOrientation()); // do this trick to receive OrientationEvents if getSystemAutoRotation disabled  
	}
	
	/**
	 * Returns 360 minus the display rotation in degrees: ROTATION_0 gives 360, ROTATION_90 gives
	 * 270 and ROTATION_270 gives 90; -1 when there is no context.
	 */
	private int getDefaultDisplayOrientation() {
    	int defaultScreenOrientation = 0;
    	if(_context == null)
    		return kUnitialized;
        WindowManager wind = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wind.getDefaultDisplay();
        switch (display.getRotation()) {
        case Surface.ROTATION_90:
        	defaultScreenOrientation = 90;
            break;
        case Surface.ROTATION_180:
        	defaultScreenOrientation = 180;
            break;
        case Surface.ROTATION_270:
        	defaultScreenOrientation = 270;
            break;
        default:
        	defaultScreenOrientation = 0;
            break;
        }
        return 360 - defaultScreenOrientation;
    }
	
    void stopListenOrientationEvents() {
		// Stops sensor delivery and clears rotation state, so a later start reports the rotation
		// again.
		disable();
		_screenRotation = kUnitialized; //reset it
		_sensorAngle = kUnitialized;
		_nearestSensorAngle = kUnitialized;
		_rotateOnceToBindNativeCameraOrientation = true;
	}
	
	final SurfaceHolder getSurfaceHolder() {
		return _cameraSurfaceHolder;
	}
	
	final boolean cameraSurfaceCreated() {
		return _cameraSurfaceCreated;
	}
	
	/**
	 * True only on the main looper's thread.
	 */
	static boolean UiThread() {
		return Looper.getMainLooper() == Looper.myLooper();
	}
	
	private void insertCameraSurfaceIntoParent(ViewGroup parentFrame, boolean insert) {
		// A no-op when either side is null; the indexOfChild checks make repeated inserts or
		// removals harmless.
		if(parentFrame == null || this._cameraSurface == null)
			return;

		if(insert) {
			if(parentFrame.indexOfChild(this._cameraSurface) < 0) {
				parentFrame.addView(this._cameraSurface);
			}
		}
		else {
			if(parentFrame.indexOfChild(this._cameraSurface) >= 0) {
				parentFrame.removeView(this._cameraSurface);
			}
		}
	}
	
	@Override 
	public void onOrientationChanged(int orientation) {
			long timeNow = SystemClock.uptimeMillis(); 
			
			// Events within 33 ms of the last handled one only store the angle and reschedule a
			// check 33 ms later. Example: events at 0, 10 and 20 ms; 0 is handled, 10 schedules a
			// check at 43, and 20 replaces it with one at 53 that uses the angle from 20.
			if(timeNow-_deviceAnglePrevMs < 33) { //30fps
				_sensorAngle = orientation;
				scheduleProc(_rotationCheckProc, 33);
			}
			else {
				_deviceAnglePrevMs = timeNow;
				updateCameraSurfaceRotation(orientation);
			}
	}
	
    private void scheduleProc(Runnable proc, int delayInMs) {
    	// Removing first keeps at most one pending instance of proc.
    	unscheduleProc(proc);
		_handler.postDelayed(proc, delayInMs);	
	}
	
	private void unscheduleProc(Runnable proc) {
		_handler.removeCallbacks(proc);
	}
	
	private void updateCameraSurfaceRotation(int sensorAngle) {
		if(_display == null)
			_display = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screenOrientationAngle = _display.getRotation(); 
        int screenRotationPrev = OrientationEventListener.ORIENTATION_UNKNOWN;
        boolean needToUpdateScreenRotation = false;
        
		if(isSystemAutoRotationEnabled()) {
			// Surface.ROTATION_90 maps to 270 and ROTATION_270 to 90, while ROTATION_0 and
			// ROTATION_180 both map to 0. The value is reported if the UI was marked rotated or it
			// differs from the last report.
			switch (screenOrientationAngle) {
	        case Surface.ROTATION_90:
	        	screenRotationPrev = 270;
	            break;
	        case Surface.ROTATION_270:
	        	screenRotationPrev = 90;
	            break;
	        default:
	        	screenRotationPrev = 0;
	            break;
	        }
			needToUpdateScreenRotation = (_uiRotated || (screenRotationPrev != _screenRotation));
		}
		else if(_rotateOnceToBindNativeCameraOrientation) { //perf: do it once per activity life cycle
			// Without auto-rotation, the rotation constant is passed through
			// VideoCapture.nearestAngle and reported only if the result differs from the stored
			// one; here 90 and 270 keep their values and anything else becomes 0.
			int nearestAngle = VideoCapture.nearestAngle(screenOrientationAngle);
			if(nearestAngle != _nearestSensorAngle) {
				switch(nearestAngle) {
				case 90:
					screenRotationPrev = 90;
					break;
				case 270:
					screenRotationPrev = 270;
					break;
				default:
					screenRotationPrev = 0;
					break;
				}
				_nearestSensorAngle = screenRotationPrev;
				needToUpdateScreenRotation = true;
		    }
			else 
				screenRotationPrev = nearestAngle; 
			_rotateOnceToBindNativeCameraOrientation = false;
			// Replaced with the display rotation constant used in the log line below.
			sensorAngle = screenOrientationAngle;
		}

		if(needToUpdateScreenRotation) {
			Log.e(LOG_TAG, "updateCameraSurfaceRotation sensorAngle=" + sensorAngle + ", screenRotationPrev=" + screenRotationPrev + ", _screenRotation=" + _screenRotation + ", _uiRotated=" + _uiRotated);
			// The reported value is always 0, 90 or 270.
			_screenRotation = screenRotationPrev;
			_uiRotated = false;
			if(callback != null)
				callback.cameraSurfaceOrientationChanged(_screenRotation);
		}
	}
	
	private boolean isSystemAutoRotationEnabled() {
		boolean systemAutoRotationEnabled = false;
		// False whenever activity rotation is disabled, without reading settings.
		if(_activityRotationEnabled) {
			if(_systemAutoRotationEnabled != null) {
				systemAutoRotationEnabled = _systemAutoRotationEnabled.booleanValue();
			}
			else {
				// -1 means the setting is missing. Auto-rotation counts as on only for a nonzero
				// value when the listener can detect orientation, and the result stays cached
				// until surfaceDestroyed clears it.
				int accelerometerRotationSetting = Settings.System.getInt(_context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
				systemAutoRotationEnabled = 
						accelerometerRotationSetting != -1 && accelerometerRotationSetting != 0 && 
						canDetectOrientation();
				_systemAutoRotationEnabled = Boolean.valueOf(systemAutoRotationEnabled);
				Log.e(LOG_TAG, "isSystemAutoRotationEnabled enabled=" + _systemAutoRotationEnabled + ", _activityRotationEnabled=" + _activityRotationEnabled);
			}
		}
		return systemAutoRotationEnabled;
	}
	
	static interface SurfaceEventsCallback
	{
	    void cameraSurfaceChanged(SurfaceHolder surfaceHolder);
	    void cameraSurfaceOrientationChanged(int screenRotation);
	    void surfaceReady(SurfaceHolder surfaceHolder);
	    void surfaceDestroyed();
	}
}
