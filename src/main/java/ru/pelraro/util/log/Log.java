/*
 * Front-end logger: getLog reads a class's LogConfig annotation and builds an instance that passes
 * every call to three handlers in turn, the Android log, the file log and the HTTP log. Static
 * methods set the global switches those handlers consult. setDebugAll affects only Log objects
 * created afterwards, setFileLogLevel is read on every file log call, and enableDebugMode toggles
 * HTTP sending. configureHttpLogger must be called before debug mode is enabled, or the HTTP
 * handler throws on the next log call.
 */
package ru.pelraro.util.log;

import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.util.log.logger.FileLogger;
import ru.pelraro.util.log.logger.SendLogsService;

public class Log {
    static final String DBG_TAG_DEFAULT = "MailApplication";

    private static boolean DBG_ALL = true;
    /**
     * Copy-on-write, so iterating in the logging methods cannot fail with a concurrent
     * modification; the list is filled once in the constructor.
     */
    private List<LogHandler> mHandlers = new CopyOnWriteArrayList<LogHandler>();
    /**
     * Global file threshold shared by every FileLogHandler; its default 0 equals Level.ALL, so
     * until it is set, the minimum with a class's own level passes every level.
     */
    private static volatile int mFileLogLevel;

    private Log(String name, int logHandlerLevel, int fileLogLevel) {
        mHandlers.add(new AdbLogHandler(logHandlerLevel, name));
        mHandlers.add(new FileLogHandler(fileLogLevel, name));
        mHandlers.add(new HttpLogHandler(name));
    }

    public static void setDebugAll(boolean param) {
        DBG_ALL = param;
    }

    public static void configFileLogger(Context context, String appAlias, String fileName) {
        context.startService(FileLogger.instance().getSetDirectoryIntent(context, appAlias, fileName));
    }

    public static void setFileLogLevel(int level) {
        mFileLogLevel = level;
    }

    public static int getFileLogLevel() {
        return mFileLogLevel;
    }

    public static void enableDebugMode(boolean enable) {
        HttpLogHandler.setEnableHandler(enable);
    }

    public static void sendFileLog(Context context, SendLogsService.LogDeviceInfo deviceInfo,
                                    String toAddr) throws IOException {
        sendFileLog(context, deviceInfo, toAddr, null, null);
    }

    public static void sendFileLog(Context context, SendLogsService.LogDeviceInfo deviceInfo,
                                    String toAddr, String subject, String emailBody)
            throws IOException {
        FileLogger.instance().sendStatisticsToServer(context, deviceInfo, toAddr, subject, emailBody);
    }

    public void v(String msg) {
        for (LogHandler handler : mHandlers) {
            handler.v(msg);
        }
    }

    public void v(String msg, Throwable e) {
        for (LogHandler handler : mHandlers) {
            handler.v(msg, e);
        }
    }

    public void i(String msg) {
        for (LogHandler handler : mHandlers) {
            handler.i(msg);
        }
    }

    public void i(String msg, Throwable e) {
        for (LogHandler handler : mHandlers) {
            handler.i(msg, e);
        }
    }

    public void d(String msg) {
        for (LogHandler handler : mHandlers) {
            handler.d(msg);
        }
    }

    public void d(String msg, Throwable e) {
        for (LogHandler handler : mHandlers) {
            handler.d(msg, e);
        }
    }

    public void w(String msg) {
        for (LogHandler handler : mHandlers) {
            handler.w(msg);
        }
    }

    public void w(String msg, Throwable e) {
        for (LogHandler handler : mHandlers) {
            handler.w(msg, e);
        }
    }

    public void e(String msg) {
        for (LogHandler handler : mHandlers) {
            handler.e(msg);
        }
    }

    public void e(String msg, Throwable e) {
        for (LogHandler handler : mHandlers) {
            handler.e(msg, e);
        }
    }

    public static Log getLog(Class<?> clazz) {
        LogConfig config = clazz.getAnnotation(LogConfig.class);
        int logHandlerLevel = Level.ALL.getValue();
        // With DBG_ALL off, the Android log threshold is OFF whatever the annotation says; with it
        // on, an annotated class uses its logLevel and an unannotated one logs every level.
        if (!DBG_ALL) {
            logHandlerLevel = Level.OFF.getValue();
        } else if (config != null) {
            logHandlerLevel = config.logLevel().getValue();
        }
        // Unannotated classes get OFF (6) here, but FileLogHandler takes the lower of this and the
        // global level, so a global level of 2 still lets d and higher through.
        int fileLogLevel = Level.OFF.getValue();
        if (config != null) {
            fileLogLevel = config.fileLogLevel().getValue();
        }
        String name = config == null ? DBG_TAG_DEFAULT : config.logTag();
        return new Log(name, logHandlerLevel, fileLogLevel);
    }

    public static void configureHttpLogger(String logServerUrl, Context appContext) {
        HttpLogHandler.configure(logServerUrl, appContext);
    }
}
