/*
 * Hosts a GL-rendered video view whose frames are drawn by a native renderer object registered
 * through RegisterNativeObject. The class is its own renderer: onDrawFrame throttles to a static
 * frame period, then either passes the native handle and current view size to nativeOnDrawFrame or
 * clears the surface. A ReentrantLock guards the native handle between the UI thread (register,
 * attach, detach) and the render thread (draw). Window attach and visibility changes go through
 * attachNativeContext, which can queue the native detach onto the render thread and block until it
 * has run.
 */
package org.webrtc.videoengine;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import android.util.Log;

// This is a replacement for SurfaceView which can be included in view hierarchy
public class RenderView extends GLTextureView implements GLSurfaceView.Renderer {
    private static String                         LOG_TAG = "RenderView";
	private final ReentrantLock 				  _nativeRenderLock = new ReentrantLock();
	/**
	 * Shared by all instances, so SetMaxRenderFps changes it for every view; 1000/24
	 * integer-divides to 41 ms.
	 */
	private static int    				          _screen_update_period_ms = 1000/24;
	/**
	 * Client version passed to EGL and to ConfigChooser; the constructor sets it from
	 * nativeUseShaders, so the most recently constructed view decides it for all views.
	 */
	private static int 							  _glesVersion = 2;
	/**
	 * When non-null, ContextFactory creates contexts that share objects with it; ContextFactory
	 * clears it if sharing fails.
	 */
	private static EGLContext 					  _sharedEGLContext = null;
	/**
	 * True while native detach must run on the render thread. Surface creation, surface texture
	 * destruction and deregistration set it; onDrawFrame can only clear it, once nativeOnDrawFrame
	 * returns true, after which detach runs directly on the caller's thread.
	 */
	private volatile boolean 					  _cleanupResourcesInGLThread = true;

	/**
	 * Last state applied by attachNativeContext; null until the first call, so that first call
	 * always goes through.
	 */
	private Boolean								  _attached;
	private boolean                               _opaque;
	private boolean 							  _renderingEnabled;
	private boolean 							  _threadPrioritySet;
	private boolean 							  _surfaceCreated;
	private int 								  _viewWidth;
	private int 								  _viewHeight;
	private long 								  _prevDrawTimeMs;
	/**
	 * Native renderer handle, 0 when none is registered; changed only under _nativeRenderLock.
	 */
	private volatile long 						  _nativeRender; // use only in UI and GL thread
	
	public RenderView(Context context, boolean opaque) { 
		super(context); 
		Log.e(LOG_TAG, "RenderView.c-tor: context=" + context + ", opaque=" + opaque + ", this=" + this);
		_opaque = opaque;
		try{
			// If the native library is not loaded, the link error is logged and the previous
			// static value (2 by default) stays.
			_glesVersion = nativeUseShaders() ? 2 : 1;
		}
		catch(UnsatisfiedLinkError err) {
			Log.e(LOG_TAG, "RenderView.c-tor err=" + err.getMessage());
		}
		
		super.setEGLContextFactory(new ContextFactory());  
		// Opaque views use ConfigChooser (RGB565, no alpha); translucent ones request 8 bits per
		// channel including alpha, 16-bit depth and no stencil.
		if(opaque) {
		  super.setEGLConfigChooser(new ConfigChooser());
		}
		else {
		  super.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		}
		super.setRenderer(this);
		super.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);  
		// Guarded by API level 11; below it the superclass default is left in place.
		if(Build.VERSION.SDK_INT >= 11) {
			setPreserveEGLContextOnPause(false);
		}
    }
	
	/**
	 * Captures whatever EGL context is current on the calling thread as the one later contexts
	 * will share with; null if none is current.
	 */
	private static void SetupSharedEGLContext() {
		_sharedEGLContext = ((EGL10)EGLContext.getEGL()).eglGetCurrentContext();
		Log.e(LOG_TAG, "SetupSharedEGLContext"+((_sharedEGLContext == null) ? "Failed to create shared context" : "Shared context created")); 
	}
	
	private static void ReleaseSharedEGLContext() {
		_sharedEGLContext = null;
		Log.e(LOG_TAG, "ReleaseSharedEGLContext"+((_sharedEGLContext == null) ? "Failed to create shared context" : "Shared context created"));  
	}
    
	@Override
	public void onDrawFrame(GL10 gl) {
		int passedMs = (int)(System.currentTimeMillis() - _prevDrawTimeMs);
		boolean cleanup;
		  
		// Throttle: with the 41 ms default period and 10 ms passed, the sleep is 41 - 10 = 31 ms.
		// A passedMs of 0 or less gives a sleep of 0, and an interrupt only ends the wait early.
		if(passedMs < _screen_update_period_ms) {
	        //frame sent too quickly for Android framework, schedule to send later
			try {
				Thread.sleep(_screen_update_period_ms-(passedMs > 0 ? passedMs : _screen_update_period_ms));
			} 
			catch (InterruptedException e) {}
		}
        
		//hack to get thread priority similar to regular renderer thread
		if(!_threadPrioritySet) {
			try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY); } catch(Exception ex) {}
			// Set after the first attempt whether or not it succeeded, so the priority is
			// requested only once per view.
			_threadPrioritySet = true;
		}

		// Holding the lock stops register, deregister and the detach path from changing the handle
		// in the middle of a draw.
		_nativeRenderLock.lock();
		try {
			if (0 != _nativeRender && _renderingEnabled && _surfaceCreated) {
				// While nativeOnDrawFrame returns false the flag stays true; the first true result
				// drops it to false, and it stays false until something sets it again.
				cleanup = !nativeOnDrawFrame(_nativeRender, _viewWidth, _viewHeight);
				if(_cleanupResourcesInGLThread)
					_cleanupResourcesInGLThread = cleanup;
			}
			else {
				// With nothing native to draw, the surface is cleared to black: fully opaque or
				// fully transparent according to the constructor's opaque flag.
				gl.glViewport (0, 0, _viewWidth, _viewHeight); 
				gl.glClearColor(0.0f, 0.0f, 0.0f, (_opaque ? 1.0f : 0.0f));
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			}
		}
		catch(Throwable ex){}
		finally {
			_nativeRenderLock.unlock();
		}
		// Taken after drawing, so the next period is counted from when this frame finished.
		_prevDrawTimeMs = System.currentTimeMillis();
    }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.e(LOG_TAG, "RenderView.onSurfaceCreated this=" + this);
		// A new surface re-arms render-thread detach until nativeOnDrawFrame succeeds on it.
		_surfaceCreated = true;
		_cleanupResourcesInGLThread = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.e(LOG_TAG, "RenderView.onSurfaceChanged w=" + width + ", h=" + height  + ", this=" + this);
		_viewWidth = width;
        _viewHeight = height;
	}
	  
	/**
	 * Calls the native attach or detach under the lock; a no-op when no native object is
	 * registered.
	 */
	private void doAttachNative(boolean attach) {
		_nativeRenderLock.lock();
		if (_nativeRender == 0) {
			_nativeRenderLock.unlock();
			return;
		}
		if(attach)
			nativeOnAttachedToWindow(_nativeRender);
		else
			nativeOnDetachedFromWindow(_nativeRender);
		_nativeRenderLock.unlock();
	}

	/**
	 * Repeated calls with the same value return early. Detach takes one of two paths depending on
	 * _cleanupResourcesInGLThread, and _attached is updated either way, even with no native object
	 * registered.
	 */
	private void attachNativeContext(boolean attach) {
		Log.e(LOG_TAG, "RenderView.attachNativeContext attach=" + attach + ", _cleanupResourcesInGLThread=" + _cleanupResourcesInGLThread + ", _attached=" + _attached + " this=" + this);
		if(_attached != null) {
			if(_attached.booleanValue() == attach) {
				return;
			}
		}
		if(attach) {
			doAttachNative(true);
		}
		else {
			if(!_cleanupResourcesInGLThread) {
				doAttachNative(false);
			}
			else {
				// native resources must be released in GL thread context, wait until it is done
				final CountDownLatch cleanupLatch = new CountDownLatch(1);
				// This thread blocks on the latch until the queued task runs. The task re-checks
				// the flag because a draw may have cleared it meanwhile, does one last native draw
				// and then detaches; countDown sits outside the if, so the waiter is released in
				// both cases.
				queueEvent(new Runnable() {
					@Override
					public void run() {
						if(_cleanupResourcesInGLThread) {
							Log.e(LOG_TAG, "RenderView.attachNativeContext --> nativeOnDetachedFromWindow (GL Thread context)");
							_nativeRenderLock.lock();
							if (_nativeRender != 0)
								nativeOnDrawFrame(_nativeRender, _viewWidth, _viewHeight);
							_nativeRenderLock.unlock();
							doAttachNative(false);
						}
						cleanupLatch.countDown();
					}
				});
				try {
					cleanupLatch.await();
				}
				catch(Throwable ex) {
					Log.e(LOG_TAG, "onDetachedFromWindow error=" + ex.getMessage());	
				}
			}
		}
		// Recorded only after the attach or detach has finished, including the latch wait.
		_attached = Boolean.valueOf(attach);
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		
		Log.e(LOG_TAG, "RenderView.onWindowVisibilityChanged visible=" + (visibility == VISIBLE) + ", this=" + this);
		// Becoming invisible is handled like a detach, and becoming visible like an attach.
		attachNativeContext(visibility == VISIBLE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.e(LOG_TAG, "RenderView.onAttachedToWindow this=" + this);
		attachNativeContext(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.e(LOG_TAG, "RenderView.onDetachedFromWindow this=" + this);
		// The native detach, including any wait on the render thread, runs before the superclass
		// handles detachment.
		attachNativeContext(false);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
		Log.e(LOG_TAG, "RenderView.onSurfaceTextureDestroyed this=" + this);
		// Makes the next detach wait for the render thread again.
		_cleanupResourcesInGLThread = true;
		return super.onSurfaceTextureDestroyed(st);
	}
	
	protected void EnableRendering(boolean enable) {
		Log.e(LOG_TAG, "RenderView.EnableRendering enable=" + enable + ", this=" + this);
		// Not taken under the lock; onDrawFrame sees the change on its next frame.
		_renderingEnabled = enable;
	}

	protected void RegisterNativeObject(long nativeObject) {
		Log.e(LOG_TAG, "RenderView.RegisterNativeObject nativeObject=" + nativeObject + " this=" + this);
		_nativeRenderLock.lock();
		_nativeRender = nativeObject;
		_nativeRenderLock.unlock();
	}

	protected void DeRegisterNativeObject() {
		Log.e(LOG_TAG, "RenderView.DeRegisterNativeObject this=" + this);
		_nativeRenderLock.lock();
		// From now on draws use the clear path and attach or detach do nothing; the flag is
		// re-armed for a later registration.
		_nativeRender = 0;
		_cleanupResourcesInGLThread = true;
		_nativeRenderLock.unlock();
	}

	protected void SetMaxRenderFps(int maxRenderFps) {
		Log.e(LOG_TAG, "RenderView.SetMaxRenderFps maxRenderFps="+maxRenderFps);
		// Non-positive values are ignored. 30 fps gives 33 ms, and anything above 1000 fps gives
		// 0, which turns off throttling.
		if (maxRenderFps > 0)
			_screen_update_period_ms = 1000 / maxRenderFps;
	}
	
	private native void nativeOnAttachedToWindow(long render);
	private native void nativeOnDetachedFromWindow(long render);
	private native boolean nativeOnDrawFrame(long render, int viewWidth, int viewHeight);
	private native static boolean nativeUseShaders();
	 
	private static class ContextFactory implements EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {  
        	int[] EGLContextAttrs = new int[] {EGL_CONTEXT_CLIENT_VERSION, _glesVersion, EGL10.EGL_NONE};
        	EGLContext eglContext = egl.eglCreateContext(display, eglConfig, _sharedEGLContext != null ? _sharedEGLContext : EGL10.EGL_NO_CONTEXT, EGLContextAttrs);        
        	// On any EGL error the shared context is dropped for all later contexts and creation
        	// is retried without sharing.
        	if(!checkEglError("ContextFactory eglCreateContext", egl)) {
        		_sharedEGLContext = null; 
        		eglContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, EGLContextAttrs);
        	}
        	Log.e(LOG_TAG, "createContext eglContext=" + eglContext + ", _sharedEGLContext=" + _sharedEGLContext);
        	return eglContext;
			  
	    }
	    @Override
	    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {  
	        egl.eglDestroyContext(display, context);
	    }

	    /**
	     * eglGetError also resets the EGL error state; the result is true only for EGL_SUCCESS.
	     */
	    private static boolean checkEglError(String prompt, EGL10 egl) {
	        int error;
	        boolean success = true;
	        if ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
	        	success = false;     
	            Log.e(LOG_TAG, "checkEglError -- error, prompt=" + prompt + ", errCode="+error);
	        }
	        return success;
	    }
	}
	
	private static class ConfigChooser implements EGLConfigChooser {  

	    @Override
	    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

	        // Get the number of minimally matching EGL configurations
	        int[] num_config = new int[1];
	        
	        // Asks for at least 4 bits per colour channel and the renderable type matching
	        // _glesVersion.
	        int s_configAttribs2[] =
	        {
	            EGL10.EGL_RED_SIZE, 4,
	            EGL10.EGL_GREEN_SIZE, 4,
	            EGL10.EGL_BLUE_SIZE, 4,
	            EGL10.EGL_RENDERABLE_TYPE, _glesVersion == 1 ? EGL14.EGL_OPENGL_ES_BIT : EGL14.EGL_OPENGL_ES2_BIT,  
	            EGL10.EGL_NONE
	        };
	        int confSpec[] = s_configAttribs2;
	        // The first call, with a null array, only counts the matches; the second fills an
	        // array of that size.
	        egl.eglChooseConfig(display, confSpec, null, 0, num_config);
	        int numConfigs = num_config[0];
	        
	        if (numConfigs <= 0) {
	            throw new IllegalArgumentException("No configs match configSpec");
	        }
	        
	        // Allocate then read the array of minimally matching EGL configs
	        EGLConfig[] configs = new EGLConfig[numConfigs];
	        egl.eglChooseConfig(display, confSpec, configs, numConfigs, num_config);

	        // Now return the first RGB565 config without alpha
	        for(EGLConfig config : configs) {
	            // Depth and stencil fall back to 0 when unreadable, so they pass the >= 0 test;
	            // what selects a config is an exact 5/6/5 colour layout with no alpha.
	            int d = findConfigAttrib(egl, display, config,
	                    EGL10.EGL_DEPTH_SIZE, 0);
	            int s = findConfigAttrib(egl, display, config,
	                    EGL10.EGL_STENCIL_SIZE, 0);
	            
	            if ((d >= 0) && (s >= 0)) {
	                int r = findConfigAttrib(egl, display, config,
	                		 EGL10.EGL_RED_SIZE, 0);
	                int g = findConfigAttrib(egl, display, config,
	                		 EGL10.EGL_GREEN_SIZE, 0);
	                int b = findConfigAttrib(egl, display, config,
	                		 EGL10.EGL_BLUE_SIZE, 0);
	                int a = findConfigAttrib(egl, display, config,
	                		 EGL10.EGL_ALPHA_SIZE, 0);
	                if ((r == 5) && (g == 6) && (b == 5) && (a == 0)) {
	                    return config;
	                }
	            }
	        }
	        // Reached when no matching config has that RGB565, no-alpha layout.
	        return null;
	    }

	    private static int findConfigAttrib(EGL10 egl, EGLDisplay display,
	            EGLConfig config, int attribute, int defaultValue) {
	    	
	        int[] value = new int[1];
	        // Returns defaultValue when EGL cannot read the attribute.
	        if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
	            return value[0];
	        }
	        return defaultValue;
	    }
	}
}
