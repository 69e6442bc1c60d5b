/*
 * Implemented by a Context to supply the logger that EventLoggers hands out.
 */
package ru.pelraro.analytics;

public interface LoggerProvider {

    EventLogger getAnalyticsLogger();
}
