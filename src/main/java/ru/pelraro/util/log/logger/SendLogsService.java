/*
 * Takes the request that FileLogger.getSetDirectoryIntent builds and hands FileLogger its file;
 * IntentService runs each request on one worker thread, one after another.
 */
package ru.pelraro.util.log.logger;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.Serializable;

/**
 * The logger's service: sets the log file of FileLogger to <files dir>/<app alias>/<file name>.
 */
public class SendLogsService extends IntentService {
    static final String ACTION_SET_FILE = "ru.pelraro.util.log.SET_FILE";
    static final String EXTRA_APP_ALIAS = "app_alias";
    static final String EXTRA_FILE_NAME = "file_name";

    public SendLogsService() {
        super("SendLogsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored.
        if (intent != null && ACTION_SET_FILE.equals(intent.getAction())) {
            File dir = new File(getFilesDir(), intent.getStringExtra(EXTRA_APP_ALIAS));
            FileLogger.instance().setFile(new File(dir, intent.getStringExtra(EXTRA_FILE_NAME)));
        }
    }

    /**
     * The device lines that head a sent log.
     */
    public static class LogDeviceInfo implements Serializable {
        @Override
        public String toString() {
            // Reads like "<manufacturer> <model>, Android <release>", the line that
            // sendStatisticsToServer puts between the body and the log.
            return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
        }
    }
}
