package org.syswrap.logging;

/**
 * Logging of the engine's Java layer, written to the Android log.
 */
public final class Log {

    private Log() {
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
