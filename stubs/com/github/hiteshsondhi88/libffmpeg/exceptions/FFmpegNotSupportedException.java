/*
 * Stand-in for FFmpegAndroid 0.3.2's FFmpegNotSupportedException: ffmpeg can't run on this device.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
