/*
 * Routes touch gestures from Android views to native code, passing the current _nativeHandler
 * value and the view that was touched. StartObservingViewEvents attaches one touch listener per
 * view. Every listener feeds the same lazily built tap and pinch detectors, so the detectors and
 * _selectedView are shared across all observed views. Destroy zeroes the handler under
 * _nativeLock, and setNativeHandler replaces it under the same lock.
 */
package org.webrtc.videoengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.View;
import android.view.View.OnTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import android.util.Log;

class WindowEventsListener {
	private Context _workingContext;
	private long _nativeHandler;

	private View _selectedView;
	private Handler _handler;
	private GestureDetector _gestureDetector;
	private ScaleGestureDetector _scaleGestureDetector;

	// guards updates of _nativeHandler
	private final ReentrantLock _nativeLock = new ReentrantLock();

	/**
	 * Zoom level accumulated across pinches for the life of this object, kept between 0.1 and 5.
	 */
	private float _scaleFactor = 1.f;

	/**
	 * Views that currently carry this object's touch listener; used to reject duplicate starts and
	 * unknown stops.
	 */
	private List<View> _observableViews = new ArrayList<View>();

	private Map<View, OnTouchListener> _userTouchListener = new HashMap<View, OnTouchListener>();

	private static final String LOG_TAG = "[event_listener]";

	protected WindowEventsListener(Context in_workingContext, long in_nativeHandler) {
		_workingContext = in_workingContext;
		_nativeHandler = in_nativeHandler;
		// Bound to the main looper, so the gesture detector's delayed callbacks, such as long
		// press and confirmed tap, run on the main thread.
		_handler = new Handler(Looper.getMainLooper());
	}

	protected static WindowEventsListener Create(Context in_workingContext, long in_nativeHandler) {
		return new WindowEventsListener(in_workingContext, in_nativeHandler);
	}

	protected void Destroy() {
		_nativeLock.lock();
		_nativeHandler = 0;
		_nativeLock.unlock();
	}

	protected void setNativeHandler(long in_nativeHandler) {
		_nativeLock.lock();
		_nativeHandler = in_nativeHandler;
		_nativeLock.unlock();
	}
	
	/**
	 * Calling this again for the same view does nothing. Any touch listener the view already had
	 * is replaced.
	 */
	protected void StartObservingViewEvents(final View in_view) {

		// check if we've already attached a listener to this view
		if(_observableViews.indexOf(in_view) != -1) {
			return;
		}
		
		// Makes sure the calling thread has a Looper before the detectors are constructed.
		if( Looper.myLooper() == null )
			Looper.prepare();

		if (_gestureDetector == null) {
			_gestureDetector = new GestureDetector(_workingContext,
					new SimpleOnGestureListener() {
						@Override
						public boolean onDown(MotionEvent e) {
							Log.e(LOG_TAG, "onDown");
							// Returning true here makes the detector keep following the rest of
							// this gesture.
							nativeOnMouseDown(_nativeHandler, _selectedView,
									e.getX(), e.getY());
							return true;
						}

						@Override
						public void onLongPress(MotionEvent e) {
							Log.e(LOG_TAG, "onLongPress");
							nativeOnMouseLongPress(_nativeHandler, _selectedView,
							e.getX(), e.getY());
						}

						@Override
						public boolean onSingleTapUp(MotionEvent e) {
							Log.e(LOG_TAG, "onSingleTapUp");
							nativeOnMouseUp(_nativeHandler, _selectedView,
									e.getX(), e.getY());
							return true;
						}

						@Override
						public boolean onSingleTapConfirmed(MotionEvent e) {
							Log.e(LOG_TAG, "onSingleTapConfirmed");
							nativeOnMouseClick(_nativeHandler, _selectedView,
									e.getX(), e.getY());
							return false;
						}

						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {
							Log.e(LOG_TAG, "onScroll");
							nativeOnMouseMoved(_nativeHandler, _selectedView,
									e2.getX(), e2.getY());
							return false;
						}

						@Override
						public boolean onDoubleTap(MotionEvent e) {
							Log.e(LOG_TAG, "onDoubleTap");
							nativeOnMouseDblClick(_nativeHandler, _selectedView,
									e.getX(), e.getY());
							return false;
						};
					}
					, _handler
			);
		}

		if (_scaleGestureDetector == null) {
			_scaleGestureDetector = new ScaleGestureDetector(_workingContext,
					new OnScaleGestureListener() {
						float _startZoomX;
						float _startZoomY;
						float _prevDistance;
						@Override
						public boolean onScale(ScaleGestureDetector detector) {
							if(!detector.isInProgress())
								return true;
							Log.e(LOG_TAG, "onScale _prevDistance=" + _prevDistance);
							float distance = detector.getPreviousSpan();
							if(_prevDistance == 0.f) {
								_prevDistance = distance;
								return true;
							}
							float scale = detector.getScaleFactor();

							float zoomStep = distance - _prevDistance > 0 ? 5.f : -5.f;
							// For example, a factor of 4.0 times a scale of 1.5 gives 6.0, which
							// is clamped to 5.0.
							_scaleFactor *= scale;
							_scaleFactor = Math.max(0.1f,
									Math.min(_scaleFactor, 5.0f));
							_prevDistance = distance;
							nativeOnMouseOnZoom(_nativeHandler, _selectedView,
									_startZoomX, _startZoomY, zoomStep, _scaleFactor);
							return true;
						}

						@Override
						public boolean onScaleBegin(ScaleGestureDetector detector) {
							float focusX = detector.getFocusX();
							float focusY = detector.getFocusY();
							_startZoomX = focusX;
							_startZoomY = focusY;
							// Sends a mouse up at the pinch focus so that a press begun by the
							// first finger is ended before zooming starts.
							nativeOnMouseUp(_nativeHandler, _selectedView,
									focusX, focusY);
							_prevDistance = 0.f;
							return true;
						}

						@Override
						public void onScaleEnd(ScaleGestureDetector detector) {
						}
					});
		}

		in_view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Recorded before either detector runs, because every native callback reports
				// _selectedView.
				_selectedView = v;

				// The pinch detector sees every event, whatever the tap detector later reports.
				_scaleGestureDetector.onTouchEvent(event);

				boolean fireEvent = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP;
				boolean result = _gestureDetector.onTouchEvent(event);
				
				// When the gesture detector does not consume the finger lift, for example after a
				// scroll, the up is sent here so the native side still sees the press end.
				if(fireEvent && !result) {
					nativeOnMouseUp(_nativeHandler,
						_selectedView, event.getX(), event.getY());
				}
				
				Log.e(LOG_TAG, "onTouch: _gestureDetector.onTouchEvent=" + result);

				return result;
			}
		});

		_observableViews.add(in_view);
	}

	/**
	 * Implemented in native code. The first argument is the handler value at call time, which is 0
	 * after Destroy.
	 */
	protected native void nativeOnMouseClick(long in_nativeHandler, View in_view,
			float in_x, float in_y);

	protected native void nativeOnMouseLongPress(long in_nativeHandler, View in_view,
			float in_x, float in_y);

	protected native void nativeOnMouseDblClick(long in_nativeHandler, View in_view,
			float in_x, float in_y);

	protected native void nativeOnMouseDown(long nativeHandler, View view,
			float x, float y);

	protected native void nativeOnMouseUp(long nativeHandler, View view, float x,
			float y);

	protected native void nativeOnMouseMoved(long nativeHandler, View view,
			float x, float y);

	protected native void nativeOnMouseOnZoom(long nativeHandler, View view,
			float x, float y, float zoomFactor, float scaleFactor);

	protected void StopObservingViewEvents(final View in_view) {

		// nothing to do if no listener was attached to this view
		if(_observableViews.indexOf(in_view) == -1) {
			return;
		}
		
		// Clears every touch listener on the view, not only the one added by this class.
		in_view.setOnTouchListener(null);
		
		_observableViews.remove(in_view);
	}

}
