package com.zenteno.artisto.analytics;

import android.content.Context;
import android.os.SystemClock;

/**
 * Sessions: a session starts with the first started screen and ends when the last one stops.
 */
public class SessionTracker extends Tracker {
    private int startedScreens;
    private long sessionStart;

    public SessionTracker(Context context) {
        super(context);
    }

    @Override public synchronized void startSession(Context screen) {
        if (startedScreens++ == 0) {
            sessionStart = SystemClock.elapsedRealtime();
            record("session", "started", null);
        }
    }

    @Override public synchronized void endSession(Context screen) {
        if (startedScreens > 0 && --startedScreens == 0) {
            record("session", "ended after " + (SystemClock.elapsedRealtime() - sessionStart) + " ms", null);
        }
    }
}
