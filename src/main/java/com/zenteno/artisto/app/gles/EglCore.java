/*
 * Sets up EGL for GL ES 2 drawing. The constructor gets and initializes the default display, takes
 * the first config with 8 bits per RGBA channel that can render ES 2, and creates a context on it,
 * sharing with another context if one is given. WindowSurface uses the package methods to create,
 * bind, swap, query and destroy its surface on this display and config. EGL failures are logged,
 * not thrown, so callers go on with whatever EGL returned.
 */
package com.zenteno.artisto.app.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * An EGL display with a GL ES 2 context (RGBA 8888). Its window surfaces are WindowSurfaces. The
 * context is current only on the thread that made it so; release it there.
 */
@LogConfig(logLevel = Level.D, logTag = "EglCore")
public class EglCore {
    private static final Log LOG = Log.getLog(EglCore.class);

    private EGLDisplay display;
    private EGLContext context;
    private EGLConfig config;

    /**
     * @param sharedContext a context to share textures with, or null
     * @param flags         0: no flag is known here
     */
    public EglCore(EGLContext sharedContext, int flags) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version to index 0 and the minor version to index 1 of
        // the same array.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            LOG.e("unable to initialize EGL14");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        // Only one config is requested, so the first match EGL returns is the one used.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, configs.length, numConfigs, 0)) {
            LOG.e("unable to find an RGBA8888 ES2 EGL config");
        }
        config = configs[0];
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // EGL_CONTEXT_CLIENT_VERSION 2 asks for an ES 2 context; EGL_NO_CONTEXT means no textures
        // are shared.
        context = EGL14.eglCreateContext(display, config,
                sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        logEglError("eglCreateContext");
    }

    /**
     * Destroys the context and lets go of the display. Call it on the thread that used it.
     */
    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound before it is destroyed. eglReleaseThread then frees this
            // thread's EGL state, and eglTerminate lets go of the display.
            makeNothingCurrent();
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        // The fields are reset even when the display was already gone, so a second release skips
        // the EGL calls.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }

    public void makeNothingCurrent() {
        if (!EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            logEglError("eglMakeCurrent none");
        }
    }

    EGLSurface createWindowSurface(Surface surface) {
        int[] attributes = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, attributes, 0);
        logEglError("eglCreateWindowSurface");
        return eglSurface;
    }

    void makeCurrent(EGLSurface eglSurface) {
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            logEglError("eglMakeCurrent");
        }
    }

    void swapBuffers(EGLSurface eglSurface) {
        EGL14.eglSwapBuffers(display, eglSurface);
    }

    int querySurface(EGLSurface eglSurface, int what) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(display, eglSurface, what, value, 0);
        return value[0];
    }

    void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(display, eglSurface);
    }

    private static void logEglError(String call) {
        // eglGetError returns and clears the calling thread's last error, so it must come right
        // after the EGL call it reports on.
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            LOG.e(call + ": EGL error 0x" + Integer.toHexString(error));
        }
    }
}
