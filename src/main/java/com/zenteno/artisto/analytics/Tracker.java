package com.zenteno.artisto.analytics;

import android.content.Context;

import java.util.Map;

import ru.pelraro.analytics.EventLogger;
import ru.pelraro.analytics.UseCase;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A tracker records its kind of analytics through the app's log (tag "Analytics"); what it does
 * not override it ignores. Use cases reach trackers as events, through AnalyticsHub.
 */
@LogConfig(logLevel = Level.D, fileLogLevel = Level.D, logTag = "Analytics")
abstract class Tracker implements EventLogger {
    static final Log log = Log.getLog(Tracker.class);

    /**
     * The application hands each tracker its context; none keeps it: they record through the log.
     */
    Tracker(Context context) {
    }

    void record(String kind, String what, Map<String, String> params) {
        log.i(kind + ": " + what + (params == null || params.isEmpty() ? "" : " " + params));
    }

    @Override public void startSession(Context context) {
    }

    @Override public void endSession(Context context) {
    }

    @Override public void logEvent(String eventName, Map<String, String> params) {
    }

    @Override public final void logUseCaseEvent(UseCase useCase, String tag) {
    }
}
