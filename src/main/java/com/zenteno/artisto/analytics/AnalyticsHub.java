package com.zenteno.artisto.analytics;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.analytics.EventLogger;
import ru.pelraro.analytics.UseCaseEventLogger;

/**
 * The application's analytics logger (what EventLoggers returns): hands every session change and
 * event to each tracker added to it. Use-case timing ends in logEvent too, so it reaches them
 * the same way.
 */
public class AnalyticsHub extends UseCaseEventLogger {
    private final List<EventLogger> trackers = new CopyOnWriteArrayList<>();

    public void addTracker(EventLogger tracker) {
        trackers.add(tracker);
    }

    @Override public void startSession(Context context) {
        for (EventLogger tracker : trackers) {
            tracker.startSession(context);
        }
    }

    @Override public void endSession(Context context) {
        for (EventLogger tracker : trackers) {
            tracker.endSession(context);
        }
    }

    @Override public void logEvent(String eventName, Map<String, String> params) {
        for (EventLogger tracker : trackers) {
            tracker.logEvent(eventName, params);
        }
    }
}
