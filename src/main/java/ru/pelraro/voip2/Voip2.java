package ru.pelraro.voip2;

import android.graphics.Bitmap;
import android.view.TextureView;

import java.util.List;

/**
 * Public API of the VoIP engine. VoipBuilder2 hands out the one implementation, and the engine
 * reports back through the Observer and VoipConnection given to RegisterObservers. Enum arguments
 * travel to the engine as their Types values.
 */
public interface Voip2 {

    int GetDevicesNumber(Types.DeviceType deviceType);

    DeviceInfo GetDevice(Types.DeviceType deviceType, int deviceID);

    void SetDevice(Types.DeviceType deviceType, String deviceID);

    void SetDeviceMute(Types.DeviceType deviceType, boolean mute);

    boolean GetDeviceMute(Types.DeviceType deviceType);

    void SetDeviceVolume(Types.DeviceType deviceType, float volume);

    float GetDeviceVolume(Types.DeviceType deviceType);

    void SetProxyPrms(Types.ProxyType type, String hostname, String login, String pass);

    void SetSound(Types.SoundEvent eventType, byte[] mp3Sound, int mp3SoundLength);

    void SetSystemSound(Types.SoundEvent eventType, byte[] mp3Sound, int mp3SoundLength, long[] vibroPattern, int vibroRepeat);

    void SetSoundFileUri(Types.SoundEvent eventType, String soundUri);

    void SetSystemSoundFileUri(Types.SoundEvent eventType, String soundUri, long[] vibroPattern, int vibroRepeat);

    void MuteIncomingSoundNotifications(String muid, boolean mute);

    void MuteAllIncomingSoundNotifications(boolean mute);

    void SetLoudspeakerMode(boolean on);

    void ReadVoipMsg(String muid, Types.VoipIncomingMsg type, byte[] data, String cookie);

    void ReadVoipAck(String muid, int seq, boolean sent);

    void EnableOutgoingAudio(boolean enable);

    void EnableOutgoingVideo(boolean enable);

    void CallStart(String cid, String muid);

    void CallAccept(String cid, String extras);

    void CallDecline(String cid, boolean flag);

    void CallStop();

    void StartSnapRecording(String sid, boolean isAvatar, Types.VoipSnapMode snapMode, int layoutType);

    void StopSnapRecording(String sid, boolean isAvatar);

    void SetMaskaradAspectRatio(int x, int y);

    void CaptureStillImage();

    void SetVideoDeviceParams(Types.VideoDeviceFlashFlags flashFlags, Types.VideoDeviceTorchFlags torchFlags, boolean hqCaptureMode);

    void WindowAdd(TextureView tv, WindowSettings s);

    void WindowRemove(TextureView tv);

    void WindowSetBackground(TextureView tv, Bitmap background);

    void WindowSetAvatar(String muid, Bitmap avatar, Types.AvatarType avatarType, Types.WindowThemeType themeType, int serialNumber,
                         int window_height, int window_width);

    void WindowSwitchAspectMode(TextureView tv, String muid);

    void WindowSetPrimary(TextureView tv, String muid);

    void WindowSetControlsStatus(TextureView tv, boolean show, int serialNumber, int window_height, int window_width, int fullWidth, int fullHeight, boolean isPrimary);

    void Crash();

    void WindowSetLayoutType(TextureView tv, Types.LayoutType layoutType);

    void WindowSetTheme(TextureView tv, Types.WindowThemeType themeType);

    int GetMaskEngineVersion();

    void InitMaskEngine(String modelPath);

    void LoadMask(String maskPath);

    List<MaskInfo> EnumerateMasks(String maskDir);

    void WindowChangeOrientation(Types.OrientationMode orientationMode);

    String GetVoipVersion();

    boolean Init() throws VoipException;

    void UserRateLastCall(String muid, String cid, int rating);

    List<String> ShowIncomingConferenceParticipants(String callID);

    void EnableMinimalBandwithMode(boolean enable);

    void EnableRtpDump(boolean enable);

    String GetCipherSAS(String callID, String muid);

    void RegisterObservers(VoipConnection voipConnection, Observer voipObserver);

    void SetUserDefinedRotation(int degrees);

    class VoipException extends Exception {

        public VoipException(final String message) {
            super(message);
        }
    }

    /**
     * A device as the engine lists it. _devUid is the name SetDevice takes.
     */
    class DeviceInfo {
        public String _devUid;
    }

    /**
     * A mask found by EnumerateMasks: its name, its folder (the path LoadMask takes) and its
     * preview image, which is empty when the folder has none.
     */
    class MaskInfo {
        public String maskName;
        public String maskPath;
        public String previewPath;
    }

    /**
     * What the current video device can do and has switched on.
     */
    class VideoDeviceCapability {
        public boolean canFlash;
        public boolean flashOn;
        public boolean flashAuto;
        public boolean canTorch;
        public boolean torchOn;
        public boolean torchAuto;
    }

    /**
     * How WindowAdd shows the local preview in a window.
     */
    class WindowSettings {
        public boolean _previewSelfieMode;
        public boolean _previewSolo;
        public boolean _previewIsButton;
        public boolean _previewDisable;
    }

    /**
     * Carries the engine's signaling messages to the server.
     */
    interface VoipConnection {
        void SendVoipMsg(String muid, Types.VoipOutgoingMsg msgType, byte[] data, int dataLen, int asid);
    }

    /**
     * Engine events. They may arrive on any thread.
     */
    interface Observer {
        void DeviceListChange(Types.DeviceType deviceType);

        void DeviceStatusChanged(Types.DeviceType deviceType, Types.DeviceStatus deviceStatus);

        void FrameSizeChanged(float framediag);

        void AudioDeviceVolumeChange(Types.DeviceType deviceType, float volume);

        void AudioDeviceMuteChange(Types.DeviceType deviceType, boolean mute);

        void AudioDeviceSpeakerphoneChanged(boolean speakerphone);

        void RenderMouseTap(String cid, String muid, Types.MouseTap mouseTap, Types.ViewArea viewArea);

        void MissedCall(String cid, String muid, long timestamp);

        void SessionEvent(String cid, String muid, Types.SessionEvent sessionEvent);

        /**
         * Returns whether the crash dump fileName was handled.
         */
        boolean InternalCrashOccurred(String fileName);

        void LayoutTypeChanged(Types.LayoutType layoutType);

        void VideoStreamChanged(String cid, String muid, boolean videoOn);

        void InterruptByGsmCall(boolean inCall);

        void MinimalBandwidthModeStateChanged(boolean mode);

        void VideoDeviceCapabilityChanged(String muid, VideoDeviceCapability capability);

        /**
         * A still image taken by CaptureStillImage: sizeX by sizeY RGB_565 pixels, or null when
         * none could be taken.
         */
        void StillImageReady(byte[] data, int sizeX, int sizeY);

        /**
         * Progress of the snap recording id, which is the file StartSnapRecording was given.
         */
        void SnapRecordingStatusChanged(String id, Types.SnapRecordingStatus status, int sizeX, int sizeY);

        void MaskModelInitStatusChanged(boolean status);

        void MaskRenderInitStatusChanged(boolean status);

        void MaskLoadStatusChanged(String maskId, Types.MaskLoadStatus status);

        void FirstFramePreviewForSnapReady(byte[] jpegData, int sizeX, int sizeY);

        void SnapChunkReady(String id, int sizeBytes, int chunkNumber);
    }
}
