/*
 * Resolves the EventLogger for a Context by asking the Context itself, then its application
 * Context, to act as a LoggerProvider, and falls back to a shared no-op logger when neither does.
 */
package ru.pelraro.analytics;

import android.content.Context;

public class EventLoggers {

    /**
     * Single shared fallback, returned whenever neither Context supplies a logger.
     */
    private static EventLogger sDefaultEventLogger = new NoOpEventLogger();

    public static EventLogger getEventLogger(Context context) {
        if (context instanceof LoggerProvider) {
            LoggerProvider loggerProvider = (LoggerProvider) context;
            return loggerProvider.getAnalyticsLogger();
        } else {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext instanceof LoggerProvider) {
                LoggerProvider loggerProvider = (LoggerProvider) applicationContext;
                return loggerProvider.getAnalyticsLogger();
            }
        }

        return sDefaultEventLogger;
    }

}
