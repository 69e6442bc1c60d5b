/*
 * Switches a camera's flash into torch mode and back, and holds a partial wake lock while the
 * torch is lit. State is kept across calls in the torch flag and a lazily created wake lock. Call
 * turnOn before turnOff, because turnOff does nothing unless the flag was set.
 */
package com.zenteno.artisto.util;

import android.content.Context;
import android.hardware.Camera;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "FlashlightController")
public class FlashlightController {
    private static final Log log = Log.getLog(FlashlightController.class);

    private PowerManager.WakeLock wakeLock;
    /**
     * Set by every turnOn with a non-null camera, even when torch mode turns out to be
     * unsupported. It is cleared at the start of turnOff.
     */
    private boolean torchOn;

    /**
     * The wake lock is acquired only when the mode actually changes to torch. If the camera is
     * already in torch mode, or torch is unsupported, no lock is taken.
     */
    public void turnOn(Context context, @Nullable Camera camera) {
        if (camera != null) {
            torchOn = true;
            Camera.Parameters p = getCameraParameters(camera);
            if (p != null) {
                List<String> flashModes = p.getSupportedFlashModes();
                if (flashModes != null) {
                    String flashMode = p.getFlashMode();
                    log.d("Flash mode: " + flashMode);
                    log.d("Flash modes: " + flashModes);
                    if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                        if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(p);
                            acquireWakeLock(context);
                        }
                    }
                }
            }
        }
    }

    /**
     * When parameters can't be read or the camera is null, the lock is released without touching
     * the flash. When the mode is already off, or no flash modes are reported, nothing is
     * released.
     */
    public void turnOff(@Nullable Camera camera) {
        if (torchOn) {
            torchOn = false;

            if (camera != null) {
                Camera.Parameters p = getCameraParameters(camera);
                if (p != null) {
                    List<String> flashModes = p.getSupportedFlashModes();
                    String flashMode = p.getFlashMode();
                    // Check if camera flash exists
                    if (flashModes != null) {
                        log.d("Flash mode: " + flashMode);
                        log.d("Flash modes: " + flashModes);
                        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                            // Turn off the flash
                            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                camera.setParameters(p);
                                // With a usable camera, the lock is released only when OFF was
                                // actually applied. If OFF is unsupported, the lock stays held.
                                releaseWakeLock();
                            } else {
                                log.d("FLASH_MODE_OFF not supported");
                            }
                        }
                    }
                } else {
                    releaseWakeLock();
                }
            } else {
                releaseWakeLock();
            }
        }
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    /**
     * Returns null on any Throwable, so a camera that can't report its parameters is treated as
     * unusable rather than crashing the caller.
     */
    @Nullable
    private Camera.Parameters getCameraParameters(Camera mCamera) {
        Camera.Parameters p = null;
        try {
            p = mCamera.getParameters();
        } catch (Throwable ignored) {
        }
        return p;
    }

    /**
     * Creates one partial wake lock, which keeps the CPU running, on first use and reuses it on
     * later calls.
     */
    private void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            log.d("wakeLock is null, getting a new WakeLock");
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            log.d("PowerManager acquired");
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TORCH_WAKE_LOCK");
            log.d("WakeLock set");
        }
        wakeLock.acquire();
        log.d("WakeLock acquired");
    }

    /**
     * The held check makes extra release calls harmless.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            log.d("WakeLock released");
        }
    }
}
