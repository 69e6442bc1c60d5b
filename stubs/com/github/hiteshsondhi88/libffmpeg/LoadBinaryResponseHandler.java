/*
 * Stand-in for FFmpegAndroid 0.3.2's LoadBinaryResponseHandler: the callbacks of
 * FFmpeg.loadBinary (see FFmpeg in this directory); each ignores the call unless overridden.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onSuccess() {
    }

    public void onFailure() {
    }
}
