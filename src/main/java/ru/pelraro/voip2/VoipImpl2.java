/*
 * Wraps a native voice and video call engine as a single process-wide instance. Create loads a
 * native library chosen by a CPU feature check, builds the one instance and hands it to native
 * code together with an app version string and a data directory; Destroy tears it down. Most
 * public methods convert enum arguments to their int values and forward them to static native
 * methods. The callback methods work in the other direction: they turn ints back into enums and
 * relay events to the registered connection or observer, dropping them when none is set. Static
 * helpers also collect crash dump files and probe the CPU for NEON and clock speed.
 */
package ru.pelraro.voip2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.TextureView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class VoipImpl2 implements Voip2 {

    /**
     * The instance handed out by Create. It is read and written only under the class lock in
     * Create and Destroy, and it is null before the first successful Create, after Destroy, and
     * after a failed native creation.
     */
    private static VoipImpl2 _self = null;
    /**
     * Set only after a library load succeeds and never reset, so a Create that follows Destroy
     * skips loading the library again.
     */
    private static boolean _nativeLibsLoaded = false;
    private final Context _context;
    /**
     * Receives outgoing VoIP messages from SendVoipMsg. It is set by RegisterObservers and cleared
     * by destroy.
     */
    private VoipConnection _voipConnection;
    /**
     * Receives every callback event other than outgoing messages. It is set by RegisterObservers
     * and cleared by destroy.
     */
    private Observer _voipObserver;
    /**
     * Cached result of HasNeon. It is boxed so that null can mean /proc/cpuinfo has not been read
     * yet, as distinct from a cached false.
     */
    private static Boolean _hasNeon = null;

    private VoipImpl2(final Context context) {
        _context = context;
    }

    /**
     * Once an instance exists, it is returned as is and the new context, dataPath and
     * crashFileName are ignored. If the library load fails, the exception type depends on HasNeon:
     * LoadLibrary is thrown when NEON is reported and NoNeonInstructionSet otherwise.
     */
    protected static Voip2 Create(final Context context, final String dataPath, final String crashFileName) throws VoipException {
        synchronized (VoipImpl2.class) {

            if (null != _self) {
                return _self;
            }

            if (!loadLibraries(context)) {
                if (HasNeon()) {
                    throw new VoipException2.LoadLibrary();
                }
                throw new VoipException2.NoNeonInstructionSet();
            }

            // The field is assigned before native creation runs and set back to null if that
            // fails, so a failed attempt leaves no instance behind and a later Create starts over.
            _self = new VoipImpl2(context);

            // The crash dump folder is handed to native code before NativeCreate runs.
            NativeSetCrashDumpFolder(getCrashFolder(context));

            // If the package lookup fails, the version string stays empty. Otherwise it is
            // package, space, versionName, dot, versionCode; for example "com.example.app", "1.2"
            // and 34 give "com.example.app 1.2.34".
            String appVersion = "";
            String dd;
            // A null or empty dataPath falls back to the application's data directory.
            if (dataPath == null || dataPath.isEmpty()) {
                dd = context.getApplicationInfo().dataDir;
            } else {
                dd = dataPath;
            }

            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = context.getPackageName() + " " + pi.versionName + "." + pi.versionCode;
            } catch (PackageManager.NameNotFoundException ignore) {
            }

            // The work directory is always passed as an empty string.
            final boolean res = _self.create(context, appVersion, dd, "", crashFileName);

            if (!res) {
                _self = null;
                // Because the instance has already been cleared, the caller never receives a
                // half-created engine.
                throw new VoipException2.CreateError();
            }
        }
        return _self;
    }

    /**
     * Does nothing when no instance exists. The native library stays loaded, so a later Create
     * only has to rebuild the instance.
     */
    protected static void Destroy() {
        synchronized (VoipImpl2.class) {

            if (null != _self) {
                _self.destroy();
                _self = null;
            }
        }
    }

    protected boolean create(final Context context, final String appVersion, final String dataPath, final String workDirPath, final String crashFileName) {
        // Hands this instance to native code along with the version string, the paths and the
        // crash file name. The boolean result decides whether Create keeps the instance.
        return (NativeCreate(this, context, appVersion, dataPath, workDirPath, crashFileName));
    }

    protected void destroy() {
        // Native teardown runs before the callback targets are cleared.
        NativeDestroy();
        // Callbacks check the observer and connection for null, so callbacks arriving after
        // these lines are dropped.
        _voipObserver = null;
        _voipConnection = null;
    }

    @Override
    public int GetDevicesNumber(final Types.DeviceType deviceType) {
        // Like the other forwarding methods, this passes each enum argument to native code as the
        // int from its get().
        return NativeGetDevicesNumber(deviceType.get());
    }

    @Override
    public DeviceInfo GetDevice(final Types.DeviceType deviceType, final int deviceID) {
        // The cast assumes native code returns a DeviceInfo or null; an object of any other type
        // throws ClassCastException.
        return (DeviceInfo) NativeGetDevice(deviceType.get(), deviceID);
    }

    @Override
    public void SetDevice(final Types.DeviceType deviceType, final String deviceID) {
        NativeSetDevice(deviceType.get(), deviceID);
    }

    @Override
    public void SetDeviceMute(final Types.DeviceType deviceType, final boolean mute) {
        NativeSetDeviceMute(deviceType.get(), mute);
    }

    @Override
    public boolean GetDeviceMute(final Types.DeviceType deviceType) {
        return NativeGetDeviceMute(deviceType.get());
    }

    @Override
    public void SetDeviceVolume(final Types.DeviceType deviceType, final float volume) {
        NativeSetDeviceVolume(deviceType.get(), volume);
    }

    @Override
    public float GetDeviceVolume(final Types.DeviceType deviceType) {
        return (NativeGetDeviceVolume(deviceType.get()));
    }

    @Override
    public void SetProxyPrms(final Types.ProxyType type, final String hostname, final String login, final String pass) {
        NativeSetProxyPrms(type.get(), hostname, login, pass);
    }

    @Override
    public void SetSound(final Types.SoundEvent eventType, final byte[] mp3Sound, final int mp3SoundLength) {
        // The length is passed separately from the array and is not checked against data.length
        // here.
        NativeSetSound(eventType.get(), mp3Sound, mp3SoundLength);
    }

    @Override
    public void SetSystemSound(final Types.SoundEvent eventType, final byte[] mp3Sound, final int mp3SoundLength, final long[] vibroPattern, final int vibroRepeat) {
        // The vibration pattern and repeat value are forwarded unchanged.
        NativeSetSystemSound(eventType.get(), mp3Sound, mp3SoundLength, vibroPattern, vibroRepeat);
    }

    @Override
    public void SetSoundFileUri(final Types.SoundEvent eventType, final String soundUri) {
        // The sound is given as a URI string, not as raw bytes.
        NativeSetSoundFile(eventType.get(), soundUri);
    }

    @Override
    public void SetSystemSoundFileUri(final Types.SoundEvent eventType, final String soundUri, final long[] vibroPattern, final int vibroRepeat) {
        NativeSetSystemSoundFile(eventType.get(), soundUri, vibroPattern, vibroRepeat);
    }

    @Override
    public void MuteIncomingSoundNotifications(final String muid, final boolean mute) {
        NativeMuteIncomingSoundNotifications(muid, mute);
    }

    @Override
    public void MuteAllIncomingSoundNotifications(final boolean mute) {
        NativeMuteAllIncomingSoundNotifications(mute);
    }

    @Override
    public void SetLoudspeakerMode(final boolean on) {
        NativeSetLoudspeakerMode(on);
    }

    @Override
    public void ReadVoipMsg(final String muid, final Types.VoipIncomingMsg type, final byte[] data, final String cookie) {
        // A null payload is forwarded as a null array with length 0, so native code always
        // receives a consistent pair.
        final int dataLen = (data == null) ? 0 : data.length;
        NativeReadVoipMsg(muid, type.get(), data, dataLen, cookie);
    }

    @Override
    public void ReadVoipAck(final String muid, final int seq, final boolean sent) {
        NativeReadVoipAck(muid, seq, sent);
    }

    @Override
    public void EnableOutgoingAudio(final boolean enable) {
        NativeEnableOutgoingAudio(enable);
    }

    @Override
    public void EnableOutgoingVideo(final boolean enable) {
        NativeEnableOutgoingVideo(enable);
    }

    @Override
    public void CallStart(final String cid, final String muid) {
        NativeCallStart(cid, muid);
    }

    @Override
    public void CallAccept(final String cid, final String extras) {
        NativeCallAccept(cid, extras);
    }

    @Override
    public void CallDecline(final String cid, final boolean flag) {
        // flag is forwarded as the native parameter named busy.
        NativeCallDecline(cid, flag);
    }

    @Override
    public void CallStop() {
        NativeCallStop();
    }

    @Override
    public void StartSnapRecording(String sid, boolean isAvatar, Types.VoipSnapMode snapMode, int layoutType) {
        NativeStartSnapRecording(sid, isAvatar, snapMode.get(), layoutType);
    }

    @Override
    public void StopSnapRecording(String sid, boolean isAvatar) {
        NativeStopSnapRecording(sid, isAvatar);
    }

    @Override
    public void SetMaskaradAspectRatio(int x, int y) {
        NativeSetMaskaradAspectRatio(x, y);
    }

    @Override
    public void CaptureStillImage() {
        NativeCaptureStillImage();
    }

    @Override
    public void SetVideoDeviceParams(Types.VideoDeviceFlashFlags flashFlags, Types.VideoDeviceTorchFlags torchFlags, boolean hqCaptureMode) {
        NativeSetVideoDeviceParams(flashFlags.get(), torchFlags.get(), hqCaptureMode);
    }

    @Override
    public void WindowAdd(final TextureView tv, final WindowSettings s) {
        // The view is passed to native code as a plain Object. The later Window calls that take a
        // TextureView pass such a view in the same way.
        NativeWindowAdd(tv, s);
    }

    @Override
    public void WindowRemove(final TextureView tv) {
        NativeWindowRemove(tv);
    }

    @Override
    public void WindowSetBackground(final TextureView tv, final Bitmap background) {
        NativeWindowSetBackground(tv, background);
    }

    @Override
    public void WindowSetAvatar(final String muid, final Bitmap avatar, final Types.AvatarType avatarType, Types.WindowThemeType themeType, int serialNumber,
                                int window_height, int window_width) {
        // Height is passed before width, matching the native parameter order.
        NativeWindowSetAvatar(muid, avatar, avatarType.get(), themeType.get(), serialNumber, window_height, window_width);
    }

    @Override
    public void WindowSwitchAspectMode(final TextureView tv, final String muid) {
        NativeWindowSwitchAspectMode(tv, muid);
    }

    @Override
    public void WindowSetPrimary(final TextureView tv, final String muid) {
        NativeWindowSetPrimary(tv, muid);
    }

    @Override
    public void WindowSetControlsStatus(TextureView tv, boolean show, int serialNumber, int window_height, int window_width, int fullWidth, int fullHeight, boolean isPrimary) {
        NativeWindowSetControlsStatus(tv, show, serialNumber, window_height, window_width, fullWidth, fullHeight, isPrimary);
    }

    @Override
    public void Crash() {
        NativeCrash();
    }

    @Override
    public void WindowSetLayoutType(final TextureView tv, final Types.LayoutType layoutType) {
        NativeWindowSetLayoutType(tv, layoutType.get());
    }

    @Override
    public void WindowSetTheme(TextureView tv, Types.WindowThemeType themeType) {
        NativeWindowSetTheme(tv, themeType.get());
    }

    @Override
    public int GetMaskEngineVersion() {
        return NativeGetMaskEngineVersion();
    }

    @Override
    public void InitMaskEngine(String modelPath) {
        NativeInitMaskEngine(modelPath);
    }

    @Override
    public void LoadMask(String maskPath) {
        NativeLoadMask(maskPath);
    }

    @Override
    public List<MaskInfo> EnumerateMasks(String maskDir) {
        // The cast below requires the runtime type of the native array to be MaskInfo[]; a plain
        // Object[] would throw ClassCastException.
        Object[] arr = NativeEnumerateMasks(maskDir);
        MaskInfo[] arr2 = (MaskInfo[]) arr;
        // A null or empty result becomes a new empty list, so callers never receive null.
        if (arr2 == null || arr2.length == 0) {
            return new ArrayList<MaskInfo>();
        }
        // The items are copied into an ArrayList so the returned list can be resized, which the
        // fixed-size list from Arrays.asList cannot be.
        return new ArrayList<MaskInfo>(Arrays.asList(arr2));
    }

    @Override
    public void WindowChangeOrientation(final Types.OrientationMode orientationMode) {
        NativeWindowChangeOrientation(orientationMode.get());
    }

    @Override
    public String GetVoipVersion() {
        return NativeGetVoipVersion();
    }

    @Override
    public boolean Init() throws VoipException {
        // The message queue is enabled and signaling is started only when native init reports
        // success, and in that order. On failure neither happens and false is returned.
        final boolean res = NativeInit();
        if (res) {
            NativeEnableMsgQueue();
            NativeStartSignaling();
        }
        return res;
    }

    @Override
    public void UserRateLastCall(final String muid, final String cid, int rating) {
        NativeUserRateLastCall(muid, cid, rating);
    }

    @Override
    public List<String> ShowIncomingConferenceParticipants(String callID) {
        final String res = NativeShowIncomingConferenceParticipants(callID);
        // An empty string becomes an empty ArrayList. Otherwise the string is split on newlines;
        // for example "a\nb\n" gives [a, b], because split drops trailing empty strings. That
        // result comes from Arrays.asList and has a fixed size, unlike the empty case.
        if (res.length() == 0)
            return new ArrayList<String>();
        return Arrays.asList(res.split("\n"));
    }

    @Override
    public void EnableMinimalBandwithMode(boolean enable) {
        NativeEnableMinimalBandwithMode(enable);
    }

    @Override
    public void EnableRtpDump(boolean enable) {
        NativeEnableRtpDump(enable);
    }

    @Override
    public String GetCipherSAS(String callID, String muid) {
        return NativeGetCipherSAS(callID, muid);
    }

    @Override
    public void RegisterObservers(VoipConnection voipConnection, Observer voipObserver) {
        // Replaces any earlier targets. Passing null for either one makes the matching callbacks
        // drop their events.
        this._voipConnection = voipConnection;
        this._voipObserver = voipObserver;
    }

    @Override
    public void SetUserDefinedRotation(int degrees) {
        NativeSetUserDefinedRotation(degrees);
    }

    private static String getCrashFolder(final Context context) {
        // The result ends in a slash and points at a vpcrash folder inside the application's data
        // directory.
        return context.getApplicationInfo().dataDir + "/vpcrash/";
    }

    public static String[] GetCrashDumpFiles(final Context context) {
        // Dump files are gathered from the current crash folder and also from the
        // /data/data/<package>/vpcrash/ path.
        final String[] filenames = processDumpFolder(getCrashFolder(context));
        final String[] filenames_old = processDumpFolder("/data/data/" + context.getPackageName() + "/vpcrash/");

        // Entries are deduplicated by their canonical path string, with names from the current
        // folder first. When both locations resolve to the same directory, each dump therefore
        // appears once.
        final List<String> filenames_all = new ArrayList<String>();
        for (final String fn : filenames) {
            if (!filenames_all.contains(fn))
                filenames_all.add(fn);
        }
        for (final String fn : filenames_old) {
            if (!filenames_all.contains(fn))
                filenames_all.add(fn);
        }
        return filenames_all.toArray(new String[filenames_all.size()]);
    }

    /**
     * Creates the last directory level if it is missing, then lists the files ending in .dmp and
     * turns each name into its canonical path. A null path, or a listing that fails and returns
     * null, yields an empty array.
     */
    private static String[] processDumpFolder(final String path) {
        String[] filenames = new String[0];

        if (path != null) {
            final File dir = new File(path + "/");
            // mkdir returns false when the folder already exists, so exists() covers that case.
            // The folder is listed only if it is present after this check.
            if (dir.mkdir() || dir.exists()) {
                filenames = dir.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".dmp");
                    }
                });
            }
            if (filenames != null) {
                for (int i = 0; i < filenames.length; i++) {
                    try {
                        File f = new File(path + "/" + filenames[i]);
                        // If canonicalizing fails, the bare file name is kept in place of the full
                        // path.
                        filenames[i] = f.getCanonicalPath();
                    } catch (final Exception e) {
                    }
                }
            } else {
                filenames = new String[0];
            }
        }
        return (filenames);
    }

    // core native methods
    protected native static boolean NativeCreate(VoipImpl2 vi2, Context context, String appName, String dataPath, String workDirPath, String crashFileName);

    protected native static void NativeDestroy();

    protected native static int NativeGetDevicesNumber(int deviceType);

    protected native static Object NativeGetDevice(int deviceType, int deviceID);

    protected native static void NativeSetDevice(int deviceType, String deviceID);

    protected native static void NativeSetDeviceMute(int deviceType, boolean mute);

    protected native static boolean NativeGetDeviceMute(int deviceType);

    protected native static void NativeSetDeviceVolume(int deviceType, float volume);

    protected native static float NativeGetDeviceVolume(int deviceType);

    protected native static void NativeSetProxyPrms(int type, String hostname, String login, String pass);

    protected native static void NativeSetSound(int eventType, byte[] mp3Sound, int mp3SoundLength);

    protected native static void NativeSetSystemSound(int eventType, byte[] mp3Sound, int mp3SoundLength, long[] vibroPattern, int vibroRepeat);

    protected native static void NativeSetSoundFile(int eventType, String soundUri);

    protected native static void NativeSetSystemSoundFile(int eventType, String soundUri, long[] vibroPattern, int vibroRepeat);

    protected native static void NativeMuteIncomingSoundNotifications(String muid, boolean mute);

    protected native static void NativeMuteAllIncomingSoundNotifications(boolean mute);

    protected native static void NativeSetLoudspeakerMode(boolean on);

    protected native static void NativeReadVoipMsg(String muid, int type, byte[] data, int dataLen, String cookie);

    protected native static void NativeReadVoipAck(String muid, int seq, boolean sent);

    protected native static void NativeEnableOutgoingAudio(boolean enable);

    protected native static void NativeEnableOutgoingVideo(boolean enable);

    protected native static void NativeCallStart(String muid, String extras);

    protected native static void NativeCallAccept(String cid, String extras);

    protected native static void NativeCallDecline(String cid, boolean busy);

    protected native static void NativeCallStop();

    protected native static void NativeStartSnapRecording(String sid, boolean isAvatar, int snapType, int layoutType);

    protected native static void NativeStopSnapRecording(String sid, boolean isAvatar);

    protected native static void NativeSetMaskaradAspectRatio(int x, int y);

    protected native static void NativeCaptureStillImage();

    protected native static void NativeSetVideoDeviceParams(int videoFlash, int videoTorch, boolean hqCaptureMode);

    protected native static void NativeWindowAdd(Object tv, Object s);

    protected native static void NativeWindowRemove(Object tv);

    protected native static void NativeWindowSetBackground(Object tv, Object background);

    protected native static void NativeWindowSetAvatar(String muid, Object bitmap, int avatarType, int themeType, int serialNumber, int window_height, int window_width);

    protected native static void NativeWindowSwitchAspectMode(Object tv, String muid);

    protected native static void NativeWindowSetPrimary(Object tv, String muid);

    protected native static void NativeCrash();

    protected native static void NativeSetCrashDumpFolder(String path);

    protected native static void NativeWindowSetLayoutType(Object tv, int type);

    protected native static void NativeWindowSetTheme(Object tv, int type);

    protected native static void NativeSetUserDefinedRotation(int degrees);

    protected native static int NativeGetMaskEngineVersion();

    protected native static void NativeInitMaskEngine(String modelPath);

    protected native static void NativeLoadMask(String maskPath);

    protected native static Object[] NativeEnumerateMasks(String maskDir);

    protected native static void NativeWindowChangeOrientation(int mode);

    protected native static void NativeWindowSetControlsStatus(Object tv, boolean show, int serialNumber, int window_height, int window_width, int fullWidth, int fullHeight, boolean isPrimary);

    protected native static String NativeGetVoipVersion();

    protected native static boolean NativeInit();

    protected native static void NativeUserRateLastCall(String muid, String cid, int rating);

    protected native static void NativeEnableMinimalBandwithMode(boolean enable);

    protected native static void NativeEnableRtpDump(boolean enable);

    protected native static String NativeGetCipherSAS(String cid, String muid);

    protected native static void NativeEnableMsgQueue();

    protected native static void NativeStartSignaling();

    // additional native methods
    protected native String NativeShowIncomingConferenceParticipants(String cid);

    // callback methods
    protected void SendVoipMsg(final String muid, final int cmdType, final byte[] data, final int dataLen, final int asid) {
        // cmdType is mapped back to a VoipOutgoingMsg. Without a registered connection the message
        // is dropped.
        if (_voipConnection != null) {
            _voipConnection.SendVoipMsg(muid, Types.EnumUtil.getEnumByValue(Types.VoipOutgoingMsg.class, cmdType), data, dataLen, asid);
        }
    }

    protected void DeviceListChange(final int deviceType) {
        if (_voipObserver != null) {
            // The int from native code is mapped back to a DeviceType before it reaches the
            // observer.
            _voipObserver.DeviceListChange(Types.DeviceType.getByValue(deviceType));
        }
    }

    protected void DeviceStatusChanged(final int status, final int type) {
        if (_voipObserver != null) {
            // The first int is converted to a DeviceType and the second to a DeviceStatus.
            _voipObserver.DeviceStatusChanged(Types.DeviceType.getByValue(status), Types.EnumUtil.getEnumByValue(Types.DeviceStatus.class, type));
        }
    }

    protected void FrameSizeChanged(final float framediag) {
        if (_voipObserver != null) {
            _voipObserver.FrameSizeChanged(framediag);
        }
    }

    protected void AudioDeviceVolumeChange(final int deviceType, final float volume) {
        if (_voipObserver != null) {
            _voipObserver.AudioDeviceVolumeChange(Types.DeviceType.getByValue(deviceType), volume);
        }
    }

    protected void AudioDeviceMuteChange(final int deviceType, final boolean mute) {
        if (_voipObserver != null) {
            _voipObserver.AudioDeviceMuteChange(Types.DeviceType.getByValue(deviceType), mute);
        }
    }

    protected void AudioDeviceSpeakerphoneChanged(final boolean speakerphone) {
        if (_voipObserver != null) {
            _voipObserver.AudioDeviceSpeakerphoneChanged(speakerphone);
        }
    }

    protected void RenderMouseTap(final String cid, final String muid, final int mousetap, final int viewpos) {
        if (_voipObserver != null) {
            // Both ints are mapped back to enums: mousetap to a MouseTap and viewpos to a
            // ViewArea.
            _voipObserver.RenderMouseTap(cid, muid, Types.EnumUtil.getEnumByValue(Types.MouseTap.class, mousetap), Types.EnumUtil.getEnumByValue(Types.ViewArea.class, viewpos));
        }
    }

    protected void MissedCall(final String cid, final String muid, final long timestamp) {
        if (_voipObserver != null) {
            _voipObserver.MissedCall(cid, muid, timestamp);
        }
    }

    protected void SessionEvent(final String cid, final String muid, final int sessionEvent) {
        if (_voipObserver != null) {
            // The int event code is mapped to a SessionEvent before it is delivered.
            _voipObserver.SessionEvent(cid, muid, Types.EnumUtil.getEnumByValue(Types.SessionEvent.class, sessionEvent));
        }
    }

    protected boolean InternalCrashOccurred(String fileName) {
        // The observer's answer is returned to the caller. With no observer registered, the result
        // is false.
        if (_voipObserver != null) {
            return _voipObserver.InternalCrashOccurred(fileName);
        }
        return false;
    }

    protected void LayoutTypeChanged(int layoutType) {
        if (_voipObserver != null) {
            // The int is mapped back to a LayoutType.
            _voipObserver.LayoutTypeChanged(Types.EnumUtil.getEnumByValue(Types.LayoutType.class, layoutType));
        }
    }

    protected void VideoStreamChanged(final String cid, final String muid, final boolean videoOn) {
        if (_voipObserver != null) {
            _voipObserver.VideoStreamChanged(cid, muid, videoOn);
        }
    }

    protected void InterruptByGsmCall(final boolean inCall) {
        if (_voipObserver != null) {
            _voipObserver.InterruptByGsmCall(inCall);
        }
    }

    protected void MinimalBandwidthModeStateChanged(final boolean mode) {
        if (_voipObserver != null) {
            _voipObserver.MinimalBandwidthModeStateChanged(mode);
        }
    }

    protected void VideoDeviceCapabilityChanged(final String muid, final VideoDeviceCapability capability) {
        if (_voipObserver != null) {
            _voipObserver.VideoDeviceCapabilityChanged(muid, capability);
        }
    }

    void StillImageReady(final byte[] jpegData, int sizeX, int sizeY) {
        if (_voipObserver != null) {
            // The JPEG bytes and frame size are passed on unchanged.
            _voipObserver.StillImageReady(jpegData, sizeX, sizeY);
        }
    }

    void SnapRecordingStatusChanged(final String id, int status, int sizeX, int sizeY) {
        if (_voipObserver != null) {
            // The int status is mapped to a SnapRecordingStatus, and the frame size is passed
            // through.
            _voipObserver.SnapRecordingStatusChanged(id, Types.EnumUtil.getEnumByValue(Types.SnapRecordingStatus.class, status), sizeX, sizeY);
        }
    }

    void MaskModelInitStatusChanged(boolean status) {
        if (_voipObserver != null) {
            _voipObserver.MaskModelInitStatusChanged(status);
        }
    }

    void MaskRenderInitStatusChanged(boolean status) {
        if (_voipObserver != null) {
            _voipObserver.MaskRenderInitStatusChanged(status);
        }
    }

    void MaskLoadStatusChanged(String maskId, int status) {
        if (_voipObserver != null) {
            // The int status is mapped to a MaskLoadStatus for the given mask id.
            _voipObserver.MaskLoadStatusChanged(maskId, Types.EnumUtil.getEnumByValue(Types.MaskLoadStatus.class, status));
        }
    }

    void FirstFramePreviewForSnapReady(final byte[] jpegData, int sizeX, int sizeY) {
        if (_voipObserver != null) {
            _voipObserver.FirstFramePreviewForSnapReady(jpegData, sizeX, sizeY);
        }
    }

    void SnapChunkReady(final String id, int sizeBytes, int chunkNumber) {
        if (_voipObserver != null) {
            // The chunk size in bytes and the chunk number are forwarded unchanged.
            _voipObserver.SnapChunkReady(id, sizeBytes, chunkNumber);
        }
    }

    protected static boolean HasNeon() {
        // The first call reads /proc/cpuinfo; every later call returns the cached answer.
        if (_hasNeon != null) {
            return _hasNeon;
        }

        // All lines of /proc/cpuinfo are joined with spaces into one string, which is then
        // lowercased so the search ignores case. If the file is missing or a read error occurs,
        // the text gathered so far is used.
        StringBuilder buffer = new StringBuilder();
        File sun = new File("/proc/cpuinfo");
        if (sun.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(sun));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + " ");
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String cpuInfo = buffer.toString().toLowerCase();
        // A match on "neon" or "aarch64" counts as support. An empty buffer gives false, and that
        // false is cached.
        _hasNeon = cpuInfo.contains("neon") || cpuInfo.contains("aarch64");
        return _hasNeon;
    }

    /**
     * Returns true when NEON is present. Otherwise it reads cpu0's maximum frequency in kHz,
     * preferring scaling_max_freq when that file exists and is readable and falling back to
     * cpuinfo_max_freq; if neither file exists, the result is false.
     */
    protected static boolean VideoSupported() {
        if (HasNeon()) {
            return true;
        }

        File maxFreqFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
        if (!maxFreqFile.exists() || !maxFreqFile.canRead()) {
            maxFreqFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            if (!maxFreqFile.exists()) {
                return false;
            }
        }

        BufferedReader reader = null;
        int maxFreq = 0;
        try {
            reader = new BufferedReader(new FileReader(maxFreqFile));
            final String strMaxFreq = reader.readLine();
            if (strMaxFreq != null) {
                // The value is converted from kHz to MHz by integer division. For example, 1200000
                // becomes 1200 and passes the check, while 528000 becomes 528 and fails.
                maxFreq = Integer.parseInt(strMaxFreq) / 1000;
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }

        return maxFreq >= 600;
    }

    /**
     * Chooses the NEON or the armv5te library variant using HasNeon. When the libraries are
     * already loaded, it returns true without loading again.
     */
    private static boolean loadLibraries(final Context context) {

        boolean res = true;
        if (!_nativeLibsLoaded) {
            try {
                if (HasNeon()) {
                    res = LibLoader2.LoadLibrary("voip_armv7-a-neon", context);
                } else {
                    res = LibLoader2.LoadLibrary("voip_armv5te", context);
                }

                if (res) {
                    _nativeLibsLoaded = true;
                }
            } catch (final UnsatisfiedLinkError e) {
                res = false;
            }
        }
        return res;
    }
}
