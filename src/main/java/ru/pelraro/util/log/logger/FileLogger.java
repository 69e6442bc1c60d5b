/*
 * Turns Events into lines of one log file. log queues each write on a single worker thread, so
 * lines land in the order log was called, while SendLogsService sets the file from its own thread
 * and sendStatisticsToServer later reads the whole file back into a mail intent.
 */
package ru.pelraro.util.log.logger;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

/**
 * Appends every event it is given to the log file, one line each, on its own thread. The file is
 * set through SendLogsService (getSetDirectoryIntent); events that come before it is set are
 * dropped.
 */
public class FileLogger {
    private static final FileLogger sInstance = new FileLogger();

    /**
     * One thread for all writes, so each line is appended before the next one starts and lines
     * never interleave.
     */
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor();
    /**
     * Volatile because setFile runs on the service's worker thread while log and
     * sendStatisticsToServer read it from other threads.
     */
    private volatile File mFile;

    public static FileLogger instance() {
        return sInstance;
    }

    public void log(final Event event) {
        // Read once, so an event queued now goes to this file even if setFile picks another before
        // the write runs.
        final File file = mFile;
        if (file == null) {
            return;
        }
        mWriter.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Opened in append mode and closed after each line, so nothing stays buffered
                    // between events.
                    Writer writer = new FileWriter(file, true);
                    try {
                        writer.write(event.toString() + "\n");
                    } finally {
                        writer.close();
                    }
                } catch (IOException e) {
                    android.util.Log.w("FileLogger", "cannot write " + file, e);
                }
            }
        });
    }

    public Intent getSetDirectoryIntent(Context context, String appAlias, String fileName) {
        return new Intent(context, SendLogsService.class)
                .setAction(SendLogsService.ACTION_SET_FILE)
                .putExtra(SendLogsService.EXTRA_APP_ALIAS, appAlias)
                .putExtra(SendLogsService.EXTRA_FILE_NAME, fileName);
    }

    void setFile(File file) {
        // Creates the alias folder before any write needs it.
        file.getParentFile().mkdirs();
        mFile = file;
    }

    /**
     * Hands the log, with the device info, to a mail app addressed to the given address.
     */
    public void sendStatisticsToServer(Context context, SendLogsService.LogDeviceInfo deviceInfo,
                                       String to, String subject, String body) throws IOException {
        File file = mFile;
        if (file == null || !file.exists()) {
            throw new IOException("no log file");
        }
        // The mail text is the body and a blank line when a body is given, then the device line, a
        // blank line and the whole log.
        String text = (body == null ? "" : body + "\n\n") + deviceInfo + "\n\n"
                + FileUtils.readFileToString(file, Charset.forName("UTF-8"));
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{to})
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text);
        // NEW_TASK lets a context that is not an activity start the chooser.
        context.startActivity(Intent.createChooser(send, subject)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
