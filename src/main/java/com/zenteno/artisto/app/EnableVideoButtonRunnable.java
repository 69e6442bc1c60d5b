/*
 * A Runnable that re-enables CameraActivityLegacy's package-private video button, holding the
 * activity strongly.
 */
package com.zenteno.artisto.app;

class EnableVideoButtonRunnable implements Runnable {
    final CameraActivityLegacy activity;

    EnableVideoButtonRunnable(CameraActivityLegacy activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.videoButton.setEnabled(true);
    }
}
