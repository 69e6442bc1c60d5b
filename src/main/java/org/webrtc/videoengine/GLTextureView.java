/*
 * Runs one GL thread per window attachment; that thread owns every EGL object and is the only
 * caller of the renderer. The UI thread reaches it only through the thread object's lock: surface
 * callbacks, queueEvent and detach set fields and notify. The loop in guardedRun then chooses,
 * under the lock, either the oldest event or a frame to draw, and runs it outside the lock. The
 * EGL display, context and window surface are created lazily in drawFrame and torn down on surface
 * loss or thread exit. surfaceDestroyed and requestExitAndWait block their caller until the thread
 * has let go.
 */
package org.webrtc.videoengine;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.view.TextureView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that draws with a GLSurfaceView.Renderer, with the part of GLSurfaceView's API
 * that RenderView uses. setRenderer starts the GL thread. The thread runs queued events at any
 * time, and draws while the view's SurfaceTexture is available: every frame in
 * RENDERMODE_CONTINUOUSLY, otherwise only when the surface is new or resized.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

	public interface EGLContextFactory {
		EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig);
		void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
	}

	public interface EGLConfigChooser {
		EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
	}

	/**
	 * Both are used only on the GL thread and must be non-null by the first frame, since drawFrame
	 * calls them without checks.
	 */
	private EGLContextFactory _contextFactory;
	private EGLConfigChooser _configChooser;
	private GLSurfaceView.Renderer _renderer;
	/**
	 * Written on the UI thread without the GL thread's lock, so volatile makes the change visible;
	 * setRenderMode does not notify, so a new mode takes effect only when the loop next wakes.
	 */
	private volatile int _renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private volatile boolean _preserveEGLContextOnPause;
	private GLThread _glThread;
	/**
	 * Set on detach so that the next attach starts a fresh thread, since a Java thread cannot be
	 * started twice.
	 */
	private boolean _detached;

	public GLTextureView(Context context) {
		super(context);
		setSurfaceTextureListener(this);
	}

	public void setEGLContextFactory(EGLContextFactory factory) {
		_contextFactory = factory;
	}

	public void setEGLConfigChooser(EGLConfigChooser configChooser) {
		_configChooser = configChooser;
	}

	public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
		_configChooser = new ComponentSizeChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize);
	}

	/**
	 * The context factory and the config chooser must be set before.
	 */
	public void setRenderer(GLSurfaceView.Renderer renderer) {
		_renderer = renderer;
		_glThread = new GLThread();
		_glThread.start();
	}

	public void setRenderMode(int renderMode) {
		_renderMode = renderMode;
	}

	/**
	 * Whether the EGL context outlives the SurfaceTexture. If not, the next surface gets a new
	 * context and the renderer's onSurfaceCreated again.
	 */
	public void setPreserveEGLContextOnPause(boolean preserveOnPause) {
		_preserveEGLContextOnPause = preserveOnPause;
	}

	/**
	 * Runs the event on the GL thread, also while there is no surface.
	 */
	public void queueEvent(Runnable r) {
		// _glThread is null until setRenderer, so no event may be queued before that call.
		_glThread.queueEvent(r);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The thread of the previous attachment ended at its detach.
		if (_detached && _renderer != null) {
			_glThread = new GLThread();
			_glThread.start();
		}
		_detached = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		if (_glThread != null) {
			// Blocks the UI thread until the GL thread has freed its EGL objects and ended.
			_glThread.requestExitAndWait();
		}
		_detached = true;
		super.onDetachedFromWindow();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Surface callbacks go straight to _glThread, so setRenderer must have run before the view
		// gets its texture.
		_glThread.surfaceAvailable(surface, width, height);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// A resize is handled as a new availability: the _sizeChanged flag makes the next frame
		// call onSurfaceChanged.
		_glThread.surfaceAvailable(surface, width, height);
	}

	/**
	 * Returns once the GL thread has let go of the surface.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		_glThread.surfaceDestroyed();
		// The TextureView may free the SurfaceTexture now, because surfaceDestroyed waited until
		// the GL thread dropped its EGL surface.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	private class GLThread extends Thread {
		// All fields but the EGL objects are guarded by this thread object's lock.
		private final ArrayList<Runnable> _events = new ArrayList<Runnable>();
		private SurfaceTexture _surface;
		private int _width;
		private int _height;
		private boolean _sizeChanged;
		private boolean _hasEglSurface;
		private boolean _exitRequested;
		private boolean _exited;
		private EGL10 _egl;
		private EGLDisplay _display;
		private EGLConfig _config;
		private EGLContext _context;
		private EGLSurface _eglSurface;

		GLThread() {
			super("GLTextureView");
		}

		@Override
		public void run() {
			try {
				// An interrupt simply ends the loop; any other exception still passes through
				// finally, so EGL is torn down.
				guardedRun();
			} catch (InterruptedException ignore) {
			} finally {
				// Cleanup runs under the lock, so the waiters in surfaceDestroyed and
				// requestExitAndWait see _exited together with the freed surface.
				synchronized (this) {
					releaseSurface();
					releaseContext();
					_exited = true;
					notifyAll();
				}
			}
		}

		private void guardedRun() throws InterruptedException {
			while (true) {
				Runnable event = null;
				SurfaceTexture surface = null;
				boolean sizeChanged = false;
				int width = 0;
				int height = 0;
				synchronized (this) {
					while (true) {
						// An exit request wins over pending events, which are dropped.
						if (_exitRequested) {
							return;
						}
						// Events come before drawing and run in the order they were queued.
						if (!_events.isEmpty()) {
							event = _events.remove(0);
							break;
						}
						// The SurfaceTexture is gone but the EGL surface is still held: it is
						// freed here, on the GL thread, and notifyAll wakes surfaceDestroyed,
						// which waits on _hasEglSurface.
						if (_surface == null && _hasEglSurface) {
							releaseSurface();
							if (!_preserveEGLContextOnPause) {
								releaseContext();
							}
							notifyAll();
						}
						// Draws when the surface is new to EGL, resized or in continuous mode.
						// Example: in RENDERMODE_WHEN_DIRTY, after the first frame on a new
						// 1080x1920 surface both flags are clear, so the thread waits until an
						// event or a new size arrives.
						if (_surface != null && (_sizeChanged || !_hasEglSurface || _renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
							surface = _surface;
							sizeChanged = _sizeChanged;
							// Cleared under the lock, so a resize that arrives during the draw
							// sets it again and forces another frame.
							_sizeChanged = false;
							width = _width;
							height = _height;
							break;
						}
						wait();
					}
				}
				// Runs outside the lock, so UI-thread calls do not block behind a long event or
				// frame.
				if (event != null) {
					event.run();
				} else {
					drawFrame(surface, sizeChanged, width, height);
				}
			}
		}

		private void drawFrame(SurfaceTexture surface, boolean sizeChanged, int width, int height) {
			boolean contextCreated = false;
			// The context is null at first and after releaseContext; a new one makes the
			// renderer's onSurfaceCreated run again.
			if (_context == null) {
				_egl = (EGL10) EGLContext.getEGL();
				_display = _egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				// The version numbers written into this array are not used.
				_egl.eglInitialize(_display, new int[2]);
				_config = _configChooser.chooseConfig(_egl, _display);
				_context = _contextFactory.createContext(_egl, _display, _config);
				contextCreated = true;
			}
			if (_eglSurface == null) {
				EGLSurface eglSurface = _egl.eglCreateWindowSurface(_display, _config, surface, null);
				// The exception leaves run through its finally block, which frees EGL and ends the
				// thread.
				if (eglSurface == EGL10.EGL_NO_SURFACE) {
					throw new RuntimeException("eglCreateWindowSurface failed: " + _egl.eglGetError());
				}
				_eglSurface = eglSurface;
				// Published under the lock because surfaceDestroyed waits on this flag.
				synchronized (this) {
					_hasEglSurface = true;
				}
				// A new EGL surface always gets onSurfaceChanged, even when its size is unchanged.
				sizeChanged = true;
			}
			_egl.eglMakeCurrent(_display, _eglSurface, _eglSurface, _context);
			GL10 gl = (GL10) _context.getGL();
			if (contextCreated) {
				_renderer.onSurfaceCreated(gl, _config);
			}
			if (sizeChanged) {
				_renderer.onSurfaceChanged(gl, width, height);
			}
			_renderer.onDrawFrame(gl);
			_egl.eglSwapBuffers(_display, _eglSurface);
		}

		private void releaseSurface() {
			if (_eglSurface != null) {
				// Unbinds first, so the surface is no longer current on this thread when it is
				// destroyed.
				_egl.eglMakeCurrent(_display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				_egl.eglDestroySurface(_display, _eglSurface);
				_eglSurface = null;
			}
			// Cleared in every case; both callers hold the lock, and surfaceDestroyed waits for it
			// to turn false.
			_hasEglSurface = false;
		}

		private void releaseContext() {
			if (_context != null) {
				_contextFactory.destroyContext(_egl, _display, _context);
				// Once the display is terminated, drawFrame initialises it again together with the
				// next context.
				_egl.eglTerminate(_display);
				_context = null;
			}
		}

		synchronized void queueEvent(Runnable r) {
			_events.add(r);
			notifyAll();
		}

		synchronized void surfaceAvailable(SurfaceTexture surface, int width, int height) {
			_surface = surface;
			_width = width;
			_height = height;
			// Makes the next frame call onSurfaceChanged, even outside continuous mode.
			_sizeChanged = true;
			notifyAll();
		}

		synchronized void surfaceDestroyed() {
			_surface = null;
			notifyAll();
			try {
				// Also stops once the thread has exited, since its cleanup frees the surface as
				// well.
				while (_hasEglSurface && !_exited) {
					wait();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		synchronized void requestExitAndWait() {
			_exitRequested = true;
			notifyAll();
			try {
				// Waits for the finally block in run; an interrupt ends the wait early and keeps
				// the interrupt flag set.
				while (!_exited) {
					wait();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Takes the first config with exactly the given colour sizes and at least the given depth and
	 * stencil sizes.
	 */
	private static class ComponentSizeChooser implements EGLConfigChooser {
		private final int[] _spec;

		ComponentSizeChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
			_spec = new int[] {
				EGL10.EGL_RED_SIZE, redSize,
				EGL10.EGL_GREEN_SIZE, greenSize,
				EGL10.EGL_BLUE_SIZE, blueSize,
				EGL10.EGL_ALPHA_SIZE, alphaSize,
				EGL10.EGL_DEPTH_SIZE, depthSize,
				EGL10.EGL_STENCIL_SIZE, stencilSize,
				EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE
			};
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int[] numConfigs = new int[1];
			// The first call only counts the matches; the second fills an array of exactly that
			// size.
			egl.eglChooseConfig(display, _spec, null, 0, numConfigs);
			EGLConfig[] configs = new EGLConfig[numConfigs[0]];
			egl.eglChooseConfig(display, _spec, configs, configs.length, numConfigs);
			int[] value = new int[1];
			for (EGLConfig config : configs) {
				boolean exact = true;
				// Only the four colour sizes, at even indexes 0 to 6, must match exactly.
				for (int i = 0; i < 8 && exact; i += 2) {
					// Depth and stencil are left to eglChooseConfig, which already returns only
					// configs with at least those sizes.
					exact = egl.eglGetConfigAttrib(display, config, _spec[i], value) && value[0] == _spec[i + 1];
				}
				if (exact) {
					return config;
				}
			}
			// Reached when no candidate has the exact colour sizes, including when there are zero
			// candidates.
			throw new IllegalArgumentException("No config matches " + numConfigs[0] + " candidates");
		}
	}
}
