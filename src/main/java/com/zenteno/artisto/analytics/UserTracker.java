/*
 * Records under kind "user" only the events whose names end in "_Action"; a name ending in
 * "_Actions" is not recorded, since the suffix must end the name.
 */
package com.zenteno.artisto.analytics;

import android.content.Context;

import java.util.Map;

/**
 * The user's own actions: the "_Action" events.
 */
public class UserTracker extends Tracker {

    public UserTracker(Context context) {
        super(context);
    }

    @Override public void logEvent(String eventName, Map<String, String> params) {
        if (eventName.endsWith("_Action")) {
            record("user", eventName, params);
        }
    }
}
