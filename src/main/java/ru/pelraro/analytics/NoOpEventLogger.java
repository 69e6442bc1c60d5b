/*
 * EventLogger whose methods all do nothing; EventLoggers returns it when no Context provides a
 * logger, so lookups without a provider still yield a usable object.
 */
package ru.pelraro.analytics;

import android.content.Context;

import java.util.Map;

public class NoOpEventLogger implements EventLogger {
    @Override
    public void startSession(Context context) {

    }

    @Override
    public void endSession(Context context) {

    }

    @Override
    public void logEvent(String eventName, Map<String, String> params) {

    }

    @Override
    public void logUseCaseEvent(UseCase useCase, String tag) {

    }
}
