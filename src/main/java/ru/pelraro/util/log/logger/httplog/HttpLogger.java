/*
 * Sends log lines to a server, each line as its own HTTP POST, queued on a single background
 * thread so they go out in the order send was called.
 */
package ru.pelraro.util.log.logger.httplog;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts each log line as a text body to the log server's url, one request at a time off the
 * caller's thread.
 */
public class HttpLogger {
    private final String mUrl;
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();

    public HttpLogger(String url, Context appContext) {
        mUrl = url;
    }

    public void send(final String line) {
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A malformed url throws MalformedURLException, which is an IOException, so it
                    // is caught below and logged for each line.
                    HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
                    try {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        try {
                            out.write(line.getBytes("UTF-8"));
                        } finally {
                            out.close();
                        }
                        // Reading the response code waits for the server's answer, so the request
                        // is complete before the next queued line starts; the code itself is not
                        // checked.
                        connection.getResponseCode();
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    // Any failure drops the line after a warning; nothing is retried.
                    android.util.Log.w("HttpLogger", "cannot send to " + mUrl, e);
                }
            }
        });
    }
}
