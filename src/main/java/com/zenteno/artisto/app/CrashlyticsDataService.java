/*
 * Takes a Throwable passed as a serializable extra, logs it at debug level and hands it to the
 * process-wide default uncaught exception handler on the service's worker thread, so it is handled
 * as if that thread had crashed.
 */
package com.zenteno.artisto.app;

import android.app.IntentService;
import android.content.Intent;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CrashlyticsDataService")
public class CrashlyticsDataService extends IntentService {

    private static final Log LOG = Log.getLog(CrashlyticsDataService.class);

    public CrashlyticsDataService() {
        super("CrashlyticsDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Throwable t = (Throwable) intent.getSerializableExtra("extra_crashlyticsdataservice");
        LOG.d("CrashlyticsDataService voip exception :" + t);

        // An intent without the extra yields null, which is only logged and never forwarded.
        if(t != null){
            Thread.UncaughtExceptionHandler defHandler = Thread.getDefaultUncaughtExceptionHandler();
            defHandler.uncaughtException(Thread.currentThread(), t);
        }
    }
}
