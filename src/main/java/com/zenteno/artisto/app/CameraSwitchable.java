/*
 * Lets a caller ask for the front or back camera, given a Context.
 */
package com.zenteno.artisto.app;

import android.content.Context;

public interface CameraSwitchable {
    void turn(Context context, boolean frontCamera);
}
