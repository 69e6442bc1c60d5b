/*
 * Records under kind "error" only the events whose names end in "_Error"; other events and all
 * session changes reach Tracker's empty methods and are dropped.
 */
package com.zenteno.artisto.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Errors: the "_Error" events.
 */
public class CrashTracker extends Tracker {

    public CrashTracker(Context context) {
        super(context);
    }

    @Override public void logEvent(String eventName, Map<String, String> params) {
        // A name such as "Save_Error" is recorded, while "Save_Errors" is not, because the suffix
        // must end the name.
        if (eventName.endsWith("_Error")) {
            record("error", eventName, params);
        }
    }
}
