package ru.pelraro.voip2;

import android.content.Context;

/**
 * Public entry to the engine: creates and destroys the one Voip2 instance.
 */
public final class VoipBuilder2 {

    private VoipBuilder2() {
    }

    /**
     * Returns the running instance if there is one. A null or empty dataPath means the
     * application's data folder.
     */
    public static Voip2 Create(final Context context, final String dataPath, final String crashFileName) throws Voip2.VoipException {
        return VoipImpl2.Create(context, dataPath, crashFileName);
    }

    public static void Destroy() {
        VoipImpl2.Destroy();
    }

    /**
     * The crash dumps (.dmp) that the engine wrote when it crashed.
     */
    public static String[] GetCrashDumpFiles(final Context context) {
        return VoipImpl2.GetCrashDumpFiles(context);
    }
}
