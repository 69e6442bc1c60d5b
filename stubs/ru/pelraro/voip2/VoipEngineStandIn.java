/*
 * Stand-in for the VoIP engine's native library (libvoip_*.so), which can't be had: a Robolectric
 * shadow of VoipImpl2 (robolectric.properties: instrumentedPackages and shadows), so the host
 * routes VoipImpl2's static native methods here. It does plainly the part of the engine's work
 * that the app uses, and reports back through VoipImpl2's own callbacks on the calling thread:
 * - video devices are the host's cameras (org.webrtc.videoengine.CaptureStandIn); SetDevice opens
 *   one, CallStop and NativeDestroy close it;
 * - a still image is a picture taken with the open camera, decoded, cut to the aspect ratio set
 *   and sent as RGB_565 pixels (under Robolectric: its camera's empty picture, which its
 *   BitmapFactory decodes to a blank 100x100 bitmap);
 * - a snap recording is a black clip of the recorded length and size, written by Debian's ffmpeg;
 * - masks are the sub-folders of a folder (preview: the first image in one), and the mask model
 *   is the folder "model".
 * It renders, records and calls nothing else. Natives it leaves out do nothing and return
 * 0, false or null (Robolectric's default for an instrumented native method).
 */
package ru.pelraro.voip2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.videoengine.CaptureStandIn;

@Implements(VoipImpl2.class)
public class VoipEngineStandIn {

    private static VoipImpl2 engine;
    private static boolean maskEngineReady;
    private static int aspectX;
    private static int aspectY;
    private static String recordingId;
    private static long recordingStartMs;
    private static int[] recordingSize;

    @Implementation
    protected static boolean NativeCreate(VoipImpl2 vi2, Context context, String appName, String dataPath, String workDirPath, String crashFileName) {
        engine = vi2;
        CaptureStandIn.start(context.getApplicationContext());
        return true;
    }

    @Implementation
    protected static void NativeDestroy() {
        NativeCallStop();
        CaptureStandIn.stop();
        engine = null;
        maskEngineReady = false;
        aspectX = 0;
        aspectY = 0;
    }

    @Implementation
    protected static boolean NativeInit() {
        return true;
    }

    @Implementation
    protected static int NativeGetDevicesNumber(int deviceType) {
        return deviceType == Types.DeviceType.VideoCapturing.get() ? CaptureStandIn.deviceCount() : 0;
    }

    @Implementation
    protected static Object NativeGetDevice(int deviceType, int deviceID) {
        String uid = deviceType == Types.DeviceType.VideoCapturing.get() ? CaptureStandIn.deviceUid(deviceID) : null;
        if (uid == null) {
            return null;
        }
        Voip2.DeviceInfo info = new Voip2.DeviceInfo();
        info._devUid = uid;
        return info;
    }

    /**
     * Opens the video device and reports it started, or failed to start.
     */
    @Implementation
    protected static void NativeSetDevice(int deviceType, String deviceID) {
        if (deviceType == Types.DeviceType.VideoCapturing.get()) {
            Types.DeviceStatus status = CaptureStandIn.openDevice(deviceID) ? Types.DeviceStatus.DeviceStatus_Started
                    : Types.DeviceStatus.DeviceStatus_Stopped_StartFail;
            // The callback's parameters are named (status, type), but it reads the first as the
            // device type and the second as the status, in the order the observer takes them.
            engine.DeviceStatusChanged(deviceType, status.get());
        }
    }

    /**
     * Ends a recording still running and closes the video device.
     */
    @Implementation
    protected static void NativeCallStop() {
        if (recordingId != null) {
            engine.SnapRecordingStatusChanged(recordingId, Types.SnapRecordingStatus.SnapRecording_Destroyed_SessionClosed.get(), 0, 0);
            recordingId = null;
        }
        if (CaptureStandIn.closeDevice()) {
            engine.DeviceStatusChanged(Types.DeviceType.VideoCapturing.get(), Types.DeviceStatus.DeviceStatus_Stopped.get());
        }
    }

    @Implementation
    protected static void NativeSetMaskaradAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
    }

    /**
     * Applies the flash or torch mode to the open camera where the camera has it.
     */
    @Implementation
    protected static void NativeSetVideoDeviceParams(int videoFlash, int videoTorch, boolean hqCaptureMode) {
        Camera camera = CaptureStandIn.camera();
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        String mode = Camera.Parameters.FLASH_MODE_OFF;
        if (videoTorch == Types.VideoDeviceTorchFlags.VideoDevice_TorchOn.get()) {
            mode = Camera.Parameters.FLASH_MODE_TORCH;
        } else if (videoFlash == Types.VideoDeviceFlashFlags.VideoDevice_FlashOn.get()) {
            mode = Camera.Parameters.FLASH_MODE_ON;
        } else if (videoFlash == Types.VideoDeviceFlashFlags.VideoDevice_FlashAuto.get()) {
            mode = Camera.Parameters.FLASH_MODE_AUTO;
        }
        List<String> supported = parameters.getSupportedFlashModes();
        if (supported != null && supported.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * Takes a picture with the open camera and reports it through StillImageReady, or reports
     * null when no camera is open or the picture can't be decoded.
     */
    @Implementation
    protected static void NativeCaptureStillImage() {
        Camera camera = CaptureStandIn.camera();
        if (camera == null) {
            engine.StillImageReady(null, 0, 0);
            return;
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (picture == null) {
                    engine.StillImageReady(null, 0, 0);
                    return;
                }
                int[] size = frameSize(picture.getWidth(), picture.getHeight());
                int[] argb = new int[size[0] * size[1]];
                // The middle of the picture, in the frame's aspect ratio.
                picture.getPixels(argb, 0, size[0], (picture.getWidth() - size[0]) / 2, (picture.getHeight() - size[1]) / 2, size[0], size[1]);
                byte[] pixels = new byte[argb.length * 2];
                for (int i = 0; i < argb.length; i++) {
                    int rgb565 = ((argb[i] >> 8) & 0xf800) | ((argb[i] >> 5) & 0x07e0) | ((argb[i] >> 3) & 0x001f);
                    // Little-endian, as Bitmap.copyPixelsFromBuffer reads RGB_565.
                    pixels[2 * i] = (byte) rgb565;
                    pixels[2 * i + 1] = (byte) (rgb565 >> 8);
                }
                engine.StillImageReady(pixels, size[0], size[1]);
            }
        });
    }

    /**
     * Starts recording into the file sid at the camera's preview size, cut to the aspect ratio.
     */
    @Implementation
    protected static void NativeStartSnapRecording(String sid, boolean isAvatar, int snapType, int layoutType) {
        Camera camera = CaptureStandIn.camera();
        if (camera == null) {
            engine.SnapRecordingStatusChanged(sid, Types.SnapRecordingStatus.SnapRecording_Destroyed_CameraFailed.get(), 0, 0);
            return;
        }
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        recordingSize = frameSize(previewSize.width, previewSize.height);
        recordingId = sid;
        recordingStartMs = System.currentTimeMillis();
        engine.SnapRecordingStatusChanged(sid, Types.SnapRecordingStatus.SnapRecording_Started.get(), recordingSize[0], recordingSize[1]);
    }

    /**
     * Writes the recording sid and reports it ready, or failed.
     */
    @Implementation
    protected static void NativeStopSnapRecording(String sid, boolean isAvatar) {
        if (recordingId == null || !recordingId.equals(sid)) {
            engine.SnapRecordingStatusChanged(sid, Types.SnapRecordingStatus.SnapRecording_Destroyed_NoSession.get(), 0, 0);
            return;
        }
        recordingId = null;
        // At least one frame of 25 fps.
        float seconds = Math.max(System.currentTimeMillis() - recordingStartMs, 40) / 1000f;
        String clip = "color=c=black:s=" + recordingSize[0] + "x" + recordingSize[1] + ":r=25:d=" + seconds;
        Types.SnapRecordingStatus status = Types.SnapRecordingStatus.SnapRecording_Destroyed_Error;
        try {
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", clip, "-pix_fmt", "yuv420p", sid)
                    .inheritIO().start();
            if (ffmpeg.waitFor() == 0) {
                status = Types.SnapRecordingStatus.SnapRecording_Ready;
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        engine.SnapRecordingStatusChanged(sid, status.get(), recordingSize[0], recordingSize[1]);
    }

    /**
     * The mask model is ready when modelPath holds the folder "model".
     */
    @Implementation
    protected static void NativeInitMaskEngine(String modelPath) {
        maskEngineReady = new File(modelPath, "model").isDirectory();
        engine.MaskModelInitStatusChanged(maskEngineReady);
    }

    /**
     * A mask is a folder. The path is the id the status is reported under.
     */
    @Implementation
    protected static void NativeLoadMask(String maskPath) {
        Types.MaskLoadStatus status = maskEngineReady && new File(maskPath).isDirectory() ? Types.MaskLoadStatus.MaskLoad_Success
                : Types.MaskLoadStatus.MaskLoad_Failed;
        engine.MaskLoadStatusChanged(maskPath, status.get());
    }

    /**
     * One mask per sub-folder, by folder name. Its preview is the first image file in it by name,
     * else the preview path is empty.
     */
    @Implementation
    protected static Object[] NativeEnumerateMasks(String maskDir) {
        File[] folders = new File(maskDir).listFiles();
        List<Voip2.MaskInfo> masks = new ArrayList<>();
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                if (folder.isDirectory()) {
                    Voip2.MaskInfo mask = new Voip2.MaskInfo();
                    mask.maskName = folder.getName();
                    mask.maskPath = folder.getAbsolutePath();
                    mask.previewPath = "";
                    File[] files = folder.listFiles();
                    Arrays.sort(files);
                    for (File file : files) {
                        if (file.isFile() && file.getName().matches("(?i).*\\.(png|jpe?g|webp)")) {
                            mask.previewPath = file.getAbsolutePath();
                            break;
                        }
                    }
                    masks.add(mask);
                }
            }
        }
        return masks.toArray(new Voip2.MaskInfo[0]);
    }

    /**
     * The largest even-sized middle part of width x height in the aspect ratio set; all of it
     * when none is set.
     */
    private static int[] frameSize(int width, int height) {
        if (aspectX > 0 && aspectY > 0) {
            if (width * aspectY > height * aspectX) {
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
        }
        return new int[] {width & ~1, height & ~1};
    }
}
