/*
 * Base for handlers that turn each log call into an Event object and hand it to a subclass's send
 * method. Every v, i, d, w and e call passes the handler's name and its Level to a private writer.
 * The writer asks the subclass's enableSendLog whether that level is wanted and, if so, builds the
 * event and sends it. Calls with a Throwable add the throwable's message and its full stack trace
 * text as two extra parameters.
 */
package ru.pelraro.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;

import ru.pelraro.util.log.logger.Event;

abstract class EventLogHandler implements LogHandler {

    private final String mName;

    protected EventLogHandler(String name) {
        mName = name;
    }

    @Override
    public void v(String msg) {
        writeToLog(mName, Level.V, msg);
    }

    @Override
    public void v(String msg, Throwable e) {
        writeToFileLog(mName, Level.V, msg, e);
    }

    @Override
    public void i(String msg) {
        writeToLog(mName, Level.I, msg);
    }

    @Override
    public void i(String msg, Throwable e) {
        writeToFileLog(mName, Level.I, msg, e);
    }

    @Override
    public void d(String msg) {
        writeToLog(mName, Level.D, msg);
    }

    @Override
    public void d(String msg, Throwable e) {
        writeToFileLog(mName, Level.D, msg, e);
    }

    @Override
    public void w(String msg) {
        writeToLog(mName, Level.W, msg);
    }

    @Override
    public void w(String msg, Throwable e) {
        writeToFileLog(mName, Level.W, msg, e);
    }

    @Override
    public void e(String msg) {
        writeToLog(mName, Level.E, msg);
    }

    @Override
    public void e(String msg, Throwable e) {
        writeToFileLog(mName, Level.E, msg, e);
    }

    private void writeToLog(String name, Level type, String msg) {
        if (enableSendLog(type)) {
            send(getEvent(name, type, msg));
        }
    }

    private void writeToFileLog(String name, Level type, String msg, Throwable thr) {
        if (enableSendLog(type)) {
            send(getEvent(name, type, msg, thr));
        }
    }

    /**
     * The event carries the handler name plus string params type, the Level's enum name such as
     * "W", and message.
     */
    protected static Event getEvent(String name, Level type, String msg) {
        Event event = new Event(name);
        event.addParam("type", type.toString());
        event.addParam("message", msg);
        return event;
    }

    /**
     * The throwable must be non-null, since getMessage is called on it directly.
     */
    protected static Event getEvent(String name, Level type, String msg, final Throwable thr) {
        Event event = getEvent(name, type, msg);
        event.addParam("throwableMessage", thr.getMessage());
        event.addParam("throwableStackTrace", throwableToString(thr));
        return event;
    }

    /**
     * Prints the stack trace into an in-memory writer so the whole trace, including any causes
     * printStackTrace prints, becomes one string.
     */
    protected static String throwableToString(final Throwable e) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);

        return sw.toString();
    }

    protected abstract void send(Event event);

    protected abstract boolean enableSendLog(Level level);
}
