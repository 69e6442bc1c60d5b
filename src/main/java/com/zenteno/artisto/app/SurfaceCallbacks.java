/*
 * Receives display surface lifecycle events and controls when the camera preview starts and stops.
 */
package com.zenteno.artisto.app;

import android.view.SurfaceHolder;

public interface SurfaceCallbacks {
    void onSurfaceAvailable(SurfaceHolder holder, boolean portrait);

    void onSurfaceChanged(int width, int height);

    void stopCameraPreview();

    void startCameraPreview();

    void onSurfaceDestroyed();

}
