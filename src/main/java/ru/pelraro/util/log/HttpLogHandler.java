/*
 * Sends each event's string form through one HttpLogger shared by all instances, gated by a global
 * switch rather than by level. configure must run before any enabled log call, because getLogger
 * throws IllegalStateException while no logger exists. The shared lock makes configure and the
 * lookup see the same logger reference.
 */
package ru.pelraro.util.log;

import android.content.Context;

import ru.pelraro.util.log.logger.Event;
import ru.pelraro.util.log.logger.httplog.HttpLogger;

public class HttpLogHandler extends EventLogHandler {
    private static volatile boolean sEnableHandler;
    private static HttpLogger sHttpLogger;
    private static Object sLock = new Object();

    public HttpLogHandler(String name) {
        super(name);
    }

    public static void setEnableHandler(boolean enableHandler) {
        sEnableHandler = enableHandler;
    }

    @Override
    protected void send(Event event) {
        getLogger().send(event.toString());
    }

    private HttpLogger getLogger() {
        synchronized (sLock) {
            if (sHttpLogger == null) {
                throw new IllegalStateException("configure first!");
            }
            return sHttpLogger;
        }
    }

    @Override
    protected boolean enableSendLog(Level level) {
        return sEnableHandler;
    }

    public static void configure(String serverUrl, Context appContext) {
        synchronized (sLock) {
            sHttpLogger = new HttpLogger(serverUrl, appContext);
        }
    }
}
