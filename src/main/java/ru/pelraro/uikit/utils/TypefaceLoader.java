/*
 * Loads typefaces from the app's assets and caches them by asset path in a static concurrent map,
 * so each path is usually read only once per process. A typeface that fails to load is logged as a
 * warning, and the call returns null.
 */
package ru.pelraro.uikit.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "TypeFaceUtil", logLevel = Level.W)
public class TypefaceLoader {
    private static final Log LOG = Log.getLog(TypefaceLoader.class);
    private static final ConcurrentHashMap<String, Typeface> cache = new ConcurrentHashMap<String, Typeface>();

    private static Typeface get(Context context, String assetPath) {
        // Two threads can both miss here and both create a typeface. putIfAbsent keeps the first
        // one, and the get below returns that cached instance to both.
        if (!cache.containsKey(assetPath)) {
            Typeface t;
            try {
                t = Typeface.createFromAsset(context.getAssets(), assetPath);
            } catch (Exception e) {
                LOG.w("Could not get typeface '" + assetPath + "' because " + e.getMessage());
                // Failures are not cached, so a bad path is tried again on every call.
                return null;
            }
            cache.putIfAbsent(assetPath, t);
        }
        return cache.get(assetPath);
    }

    public static Typeface getTypeface(Context context, String assetPath) {
        return TypefaceLoader.get(context, assetPath);
    }

}
