/*
 * Records every event that reaches it under kind "event", with its parameters; session starts and
 * ends fall through to Tracker's empty methods.
 */
package com.zenteno.artisto.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Events: every event, with its parameters.
 */
public class EventTracker extends Tracker {

    public EventTracker(Context context) {
        super(context);
    }

    @Override public void logEvent(String eventName, Map<String, String> params) {
        record("event", eventName, params);
    }
}
