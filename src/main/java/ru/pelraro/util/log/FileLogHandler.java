/*
 * Writes events to the shared FileLogger when their level reaches the lower of this handler's
 * threshold and the global file log level.
 */
package ru.pelraro.util.log;

import ru.pelraro.util.log.logger.Event;
import ru.pelraro.util.log.logger.FileLogger;

public class FileLogHandler extends EventLogHandler{
    private final int mLevel;

    public FileLogHandler(int level, String name) {
        super(name);
        mLevel = level;
    }

    @Override
    protected void send(Event event) {
        FileLogger.instance().log(event);
    }

    @Override
    protected boolean enableSendLog(Level level) {
        return Math.min(Log.getFileLogLevel(), mLevel) <= level.getValue();
    }

}
