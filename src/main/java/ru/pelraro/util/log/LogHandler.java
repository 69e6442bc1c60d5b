package ru.pelraro.util.log;

/**
 * One output of a Log: each level with and without a throwable.
 */
public interface LogHandler {

    void v(String msg);

    void v(String msg, Throwable e);

    void i(String msg);

    void i(String msg, Throwable e);

    void d(String msg);

    void d(String msg, Throwable e);

    void w(String msg);

    void w(String msg, Throwable e);

    void e(String msg);

    void e(String msg, Throwable e);
}
