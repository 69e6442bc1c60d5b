/*
 * A Command that also carries a mutable map of string logger parameters, returned directly rather
 * than copied.
 */
package ru.pelraro.mailbox.cmd;

import java.util.HashMap;
import java.util.Map;

public abstract class LoggedCommand<P, V> extends Command<P, V> {

    private final Map<String, String> mLoggerParams = new HashMap<String, String>();

    public LoggedCommand(P params) {
        super(params);
    }

    public Map<String, String> getParamsForLogger() {
        return mLoggerParams;
    }
}
