package ru.pelraro.voip2;

import android.content.Context;

/**
 * Loads the engine's native library from the application's library path.
 */
final class LibLoader2 {

    private LibLoader2() {
    }

    /**
     * Returns true once the library is loaded, and throws UnsatisfiedLinkError when it can't be.
     */
    static boolean LoadLibrary(final String lib, final Context context) {
        System.loadLibrary(lib);
        return true;
    }
}
