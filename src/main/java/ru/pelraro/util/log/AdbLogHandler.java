/*
 * Forwards messages to the Android system log under a fixed tag, dropping any whose level lies
 * below the threshold given at construction. Each method compares that threshold with its own
 * Level value. A threshold of Level.D's value 2 passes d, i, w and e calls but drops v.
 * Level.ALL's 0 passes everything, and Level.OFF's 6 drops every call.
 */
package ru.pelraro.util.log;

public class AdbLogHandler implements LogHandler {

    private final String mName;
    /**
     * Numeric Level value; a message is written only when this is less than or equal to the
     * message's level value.
     */
    private final int mLevel;

    public AdbLogHandler(int level, String name) {
        mLevel = level;
        mName = name;
    }

    @Override
    public void v(String msg) {
        if (mLevel <= Level.V.getValue()) {
            android.util.Log.v(mName, msg);
        }
    }

    @Override
    public void v(String msg, Throwable e) {
        if (mLevel <= Level.V.getValue()) {
            android.util.Log.v(mName, msg, e);
        }
    }

    @Override
    public void i(String msg) {
        if (mLevel <= Level.I.getValue()) {
            android.util.Log.i(mName, msg);
        }
    }

    @Override
    public void i(String msg, Throwable e) {
        if (mLevel <= Level.I.getValue()) {
            android.util.Log.i(mName, msg, e);
        }
    }

    @Override
    public void d(String msg) {
        if (mLevel <= Level.D.getValue()) {
            android.util.Log.d(mName, msg);
        }
    }

    @Override
    public void d(String msg, Throwable e) {
        if (mLevel <= Level.D.getValue()) {
            android.util.Log.d(mName, msg, e);
        }
    }

    @Override
    public void w(String msg) {
        if (mLevel <= Level.W.getValue()) {
            android.util.Log.w(mName, msg);
        }
    }

    @Override
    public void w(String msg, Throwable e) {
        if (mLevel <= Level.W.getValue()) {
            android.util.Log.w(mName, msg, e);
        }
    }

    @Override
    public void e(String msg) {
        if (mLevel <= Level.E.getValue()) {
            android.util.Log.e(mName, msg);
        }
    }

    @Override
    public void e(String msg, Throwable e) {
        if (mLevel <= Level.E.getValue()) {
            android.util.Log.e(mName, msg, e);
        }
    }
}
