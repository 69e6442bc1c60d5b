/*
 * Stand-in for FFmpegAndroid 0.3.2's FFmpegExecuteResponseHandler: the callbacks of one ffmpeg
 * run (see FFmpeg in this directory, which runs the host's ffmpeg).
 */
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler {

    /** Called with the whole output when ffmpeg exits with code 0. */
    void onSuccess(String message);

    /** Called with each output line while ffmpeg runs. */
    void onProgress(String message);

    /** Called with the whole output when ffmpeg fails. */
    void onFailure(String message);

    void onStart();

    void onFinish();
}
