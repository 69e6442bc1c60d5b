/*
 * Analytics sink contract: Context-bound session start and end, named events with string
 * parameters, and use-case step events.
 */
package ru.pelraro.analytics;

import android.content.Context;

import java.util.Map;

public interface EventLogger {

    void startSession(Context context);

    void endSession(Context context);

    void logEvent(String eventName, Map<String, String> params);

    void logUseCaseEvent(UseCase useCase, String tag);
}
