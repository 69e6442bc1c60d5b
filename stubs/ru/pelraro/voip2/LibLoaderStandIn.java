/*
 * Stand-in for loading the VoIP engine's native library, which can't be had: a Robolectric
 * shadow of LibLoader2 (see robolectric.properties). Under the host the engine is
 * VoipEngineStandIn, which stands in this library's place, so loading it loads nothing.
 */
package ru.pelraro.voip2;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LibLoader2.class)
public class LibLoaderStandIn {

    /**
     * Only the engine's own library has a stand-in.
     */
    @Implementation
    protected static boolean LoadLibrary(String lib, Context context) {
        if (!lib.startsWith("voip_")) {
            throw new UnsatisfiedLinkError("no stand-in for " + lib);
        }
        return true;
    }
}
