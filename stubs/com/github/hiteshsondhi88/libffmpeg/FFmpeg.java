/*
 * Stand-in for FFmpegAndroid 0.3.2's FFmpeg (com.github.hiteshsondhi88.libffmpeg): the library's
 * own ffmpeg binary is built for Android devices and can't run on this host, so this class hands
 * the same arguments to the host's ffmpeg (Debian's /usr/bin/ffmpeg). Only the members the app
 * calls are here.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    static final String BINARY = "/usr/bin/ffmpeg";
    private static final int START = 0, PROGRESS = 1, SUCCESS = 2, FAILURE = 3, FINISH = 4;

    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Thread running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Reports on the main looper: onSuccess when the host binary is there and runnable,
     * onFailure otherwise.
     */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        final boolean loaded = new File(BINARY).canExecute();
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (loaded) {
                    handler.onSuccess();
                } else {
                    handler.onFailure();
                }
            }
        });
    }

    /**
     * Runs ffmpeg with the given arguments on a background thread. Each output line goes to
     * onProgress; the whole output goes to onSuccess (exit code 0) or onFailure. All callbacks run
     * on the main looper, onStart first and onFinish last.
     */
    public synchronized void execute(final String[] cmd, final FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running != null) {
            throw new FFmpegCommandAlreadyRunningException("ffmpeg is already running a command");
        }
        final List<String> command = new ArrayList<>();
        command.add(BINARY);
        command.addAll(Arrays.asList(cmd));
        running = new Thread("ffmpeg") {
            @Override public void run() {
                post(handler, START, null);
                StringBuilder output = new StringBuilder();
                boolean success = false;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        post(handler, PROGRESS, line);
                    }
                    success = process.waitFor() == 0;
                } catch (IOException | InterruptedException e) {
                    output.append(e);
                }
                synchronized (FFmpeg.this) {
                    running = null;
                }
                post(handler, success ? SUCCESS : FAILURE, output.toString());
                post(handler, FINISH, null);
            }
        };
        running.start();
    }

    private void post(final FFmpegExecuteResponseHandler handler, final int callback, final String message) {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                switch (callback) {
                    case START: handler.onStart(); break;
                    case PROGRESS: handler.onProgress(message); break;
                    case SUCCESS: handler.onSuccess(message); break;
                    case FAILURE: handler.onFailure(message); break;
                    default: handler.onFinish();
                }
            }
        });
    }
}
