/*
 * Writes a "screen" line each time a context's session starts or ends, naming the context's class,
 * and records the events whose names end in "_View".
 */
package com.zenteno.artisto.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Screens: each screen that starts and stops, and the "_View" events.
 */
public class ScreenTracker extends Tracker {

    public ScreenTracker(Context context) {
        super(context);
    }

    @Override public void startSession(Context screen) {
        // The simple class name stands for the screen: a context of class X gives "screen: shown
        // X". The params are null, so record adds nothing after it.
        record("screen", "shown " + screen.getClass().getSimpleName(), null);
    }

    @Override public void endSession(Context screen) {
        record("screen", "hidden " + screen.getClass().getSimpleName(), null);
    }

    @Override public void logEvent(String eventName, Map<String, String> params) {
        if (eventName.endsWith("_View")) {
            record("screen", eventName, params);
        }
    }
}
