/*
 * Stand-in for FFmpegAndroid 0.3.2's ExecuteBinaryResponseHandler: an FFmpegExecuteResponseHandler
 * that ignores every callback, so callers override only the ones they need.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler implements FFmpegExecuteResponseHandler {

    @Override public void onSuccess(String message) {
    }

    @Override public void onProgress(String message) {
    }

    @Override public void onFailure(String message) {
    }

    @Override public void onStart() {
    }

    @Override public void onFinish() {
    }
}
