package org.webrtc.videoengine;

/**
 * One capture mode of a camera: a preview size and the highest frame rate.
 */
public class CaptureCapabilityAndroid {
	public int width = 0;
	public int height = 0;
	public int maxFPS = 0;
}
