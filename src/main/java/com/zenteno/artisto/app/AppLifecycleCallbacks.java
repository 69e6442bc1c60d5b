/*
 * Groups Android's activity lifecycle callbacks under one application-level type and adds no
 * methods.
 */
package com.zenteno.artisto.app;

import android.app.Application;

public interface AppLifecycleCallbacks extends Application.ActivityLifecycleCallbacks {
}
