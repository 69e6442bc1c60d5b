/*
 * Runtime-retained per-class settings read by Log.getLog: Android log level, file log level and
 * tag.
 */
package ru.pelraro.util.log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface LogConfig {

    Level logLevel() default Level.ALL;

    Level fileLogLevel() default Level.OFF;

    String logTag() default Log.DBG_TAG_DEFAULT;

}
