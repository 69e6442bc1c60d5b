/*
 * Stand-in for the capture part of the VoIP engine's native library, which can't be had. The
 * engine stand-in (ru.pelraro.voip2.VoipEngineStandIn) calls it where the library would call the
 * Java glue of this package: it lists the host's cameras through VideoCaptureDeviceInfoAndroid
 * and opens and closes them through VideoCapture. It captures no frames.
 */
package org.webrtc.videoengine;

import android.content.Context;
import android.hardware.Camera;

import org.webrtc.videoengine.VideoCaptureDeviceInfoAndroid.AndroidVideoCaptureDevice;

public final class CaptureStandIn {

    private static VideoCaptureDeviceInfoAndroid devices;
    private static AndroidVideoCaptureDevice openDevice;

    private CaptureStandIn() {
    }

    public static void start(Context context) {
        VideoCapture.Create(context);
    }

    public static void stop() {
        VideoCapture.Destroy();
        devices = null;
        openDevice = null;
    }

    /**
     * The cameras are listed on the first query and kept until stop.
     */
    public static int deviceCount() {
        if (devices == null) {
            devices = VideoCaptureDeviceInfoAndroid.CreateVideoCaptureDeviceInfoAndroid(0);
        }
        return devices == null ? 0 : devices.GetNumberOfDevices();
    }

    /**
     * Null for a position out of range.
     */
    public static String deviceUid(int position) {
        return deviceCount() == 0 ? null : devices.GetDeviceUniqueName(position);
    }

    /**
     * Opens the named camera in place of the open one; false if there is no such camera or it
     * can't be opened.
     */
    public static boolean openDevice(String deviceUid) {
        AndroidVideoCaptureDevice device = deviceCount() == 0 ? null : devices.prepareDevice(0, deviceUid);
        if (device == null) {
            return false;
        }
        try {
            VideoCapture.Get().openDevice(device);
            openDevice = device;
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns whether a camera was open.
     */
    public static boolean closeDevice() {
        boolean open = camera() != null;
        if (open) {
            VideoCaptureDeviceInfoAndroid.CloseDevice(openDevice);
        }
        openDevice = null;
        return open;
    }

    /**
     * The open camera, or null.
     */
    public static Camera camera() {
        VideoCapture capture = VideoCapture.Get();
        return capture == null ? null : capture.getCamera();
    }
}
