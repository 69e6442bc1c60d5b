package com.zenteno.artisto.util;

import android.content.Context;
import android.hardware.Camera;
import android.support.annotation.Nullable;

/**
 * Switches the torch of the open camera on and off through a FlashlightController.
 */
public class CameraController {

    private final FlashlightController flashlight = new FlashlightController();

    /**
     * Turns the torch on when it is off and off when it is on.
     */
    public void toggleFlashlight(Context context, @Nullable Camera camera) {
        if (flashlight.isTorchOn()) {
            flashlight.turnOff(camera);
        } else {
            flashlight.turnOn(context, camera);
        }
    }

    public void turnOffFlashlight(@Nullable Camera camera) {
        flashlight.turnOff(camera);
    }
}
