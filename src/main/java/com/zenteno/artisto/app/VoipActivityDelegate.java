/*
 * Drives a voip engine for a camera activity: it creates and initializes the engine, picks a
 * capture device, attaches a preview view, starts and ends a call and loads masks. Results the
 * activity needs are wrapped in WrappedRunnable events and posted to a main-looper Handler. Each
 * event reaches the activity only through weak references, so after release or garbage collection
 * it does nothing. Mask setup runs in MaskInitTask, which copies asset folders to the masks
 * directory and then starts the engine's mask model; MaskModelInitStatusChanged then records the
 * state and posts the mask list. init must have succeeded before the call, camera, preview and
 * mask methods are used, since they dereference voip.
 */
package com.zenteno.artisto.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.TextureView;

import com.zenteno.artisto.cmd.CrashlyticsVoipCommand;
import com.zenteno.artisto.cmd.BaseCmd;
import com.zenteno.artisto.content.entity.MaskStream;
import com.zenteno.artisto.util.CameraUtils;
import com.zenteno.artisto.util.FileUtils2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.webrtc.videoengine.RenderView;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.voip2.Types;
import ru.pelraro.voip2.Types.DeviceStatus;
import ru.pelraro.voip2.Types.DeviceType;
import ru.pelraro.voip2.Types.LayoutType;
import ru.pelraro.voip2.Types.MaskLoadStatus;
import ru.pelraro.voip2.Types.MouseTap;
import ru.pelraro.voip2.Types.SnapRecordingStatus;
import ru.pelraro.voip2.Types.ViewArea;
import ru.pelraro.voip2.Types.VoipOutgoingMsg;
import ru.pelraro.voip2.Voip2;
import ru.pelraro.voip2.Voip2.DeviceInfo;
import ru.pelraro.voip2.Voip2.MaskInfo;
import ru.pelraro.voip2.Voip2.Observer;
import ru.pelraro.voip2.Voip2.VideoDeviceCapability;
import ru.pelraro.voip2.Voip2.VoipConnection;
import ru.pelraro.voip2.Voip2.WindowSettings;
import ru.pelraro.voip2.VoipBuilder2;

@SuppressWarnings("CodeBlock2Expr")
@LogConfig(logLevel = Level.D, logTag = "VoipActivityDelegate")
public class VoipActivityDelegate implements Observer, VoipConnection {

    public static final Log LOG = Log.getLog(VoipActivityDelegate.class);

    /**
     * -1 means capture devices have not been queried yet; loadDevices sets it once and caches it
     * together with deviceUids.
     */
    private int deviceCount = -1;
    private String[] deviceUids;
    /**
     * The wanted camera side: switchCamera flips it, and selectCamera resets it from the uid of
     * the device it actually chose.
     */
    private boolean frontCamera = true;
    /**
     * Holds an InitState ordinal and is written from MaskInitTask's background thread and from the
     * status callback. Its compareAndSet(get(), x) calls replace the value unless another thread
     * changed it between the read and the write.
     */
    private AtomicInteger initState = new AtomicInteger(InitState.NotInitialized.ordinal());
    /**
     * Weak, so the delegate, its queued events and its task do not keep the activity alive.
     */
    private final WeakReference<CameraActivity2> activityRef;
    private final Handler mainHandler;
    private final Context appContext;
    /**
     * Set by the activity through setCameraOpenStatus; switchCamera marks it in progress and
     * refuses to switch again until it changes.
     */
    private CameraActivity2.CameraOpenStatus cameraOpenStatus = CameraActivity2.CameraOpenStatus.NON_ININTIALIZED;
    @Nullable
    private Voip2 voip;
    private WeakReference<RenderView> previewView;

    /**
     * The application context serves the file, asset and service work, and every event is posted
     * to a Handler on the main looper.
     */
    public VoipActivityDelegate(CameraActivity2 activity) {
        activityRef = new WeakReference<>(activity);
        appContext = activity.getApplication();

        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * True only after the mask model has reported success.
     */
    boolean isReady() {
        return initState.get() == InitState.Ok.ordinal();
    }

    public void init(Context context) throws Voip2.VoipException{
        // A second call does nothing while an engine exists; the masks directory path is handed to
        // the engine when it is created.
        if (voip == null) {
            voip = VoipBuilder2.Create(context, CameraUtils.getMasksDirectory(context).getAbsolutePath(), null);

            // On failure the engine is destroyed and voip reset to null before throwing, so a
            // later init can try again from scratch.
            if (!voip.Init()) {
                LOG.d("VoipBuilder2.Destroy ");
                VoipBuilder2.Destroy();
                voip = null;
                throw new Voip2.VoipException("VoipBuilder2.Destroy VoipInit = false");
            }
            // This object is registered as both observer and connection, so the engine calls back
            // into the overrides below.
            voip.RegisterObservers(this, this);
            voip.SetMaskaradAspectRatio(1, 1);

            voip.EnableRtpDump(false);

            selectCamera();
            initMaskEngine();

        }
    }

    /**
     * Returns false only when there is no engine. When video is requested it stays on only if
     * selectCamera found a capture device, so with zero cameras the call goes ahead with outgoing
     * video off. Both steps log how long they took in milliseconds.
     */
    private boolean prepareCall(boolean enableOutgoingVideo) {
        if (voip == null) {
            LOG.d("voip = false");
            return false;
        }
        if (enableOutgoingVideo) {
            long time = System.currentTimeMillis();
            enableOutgoingVideo = selectCamera();
            LOG.d("prepareCall selectCamera : " + (System.currentTimeMillis() - time));
        }
        long time = System.currentTimeMillis();
        voip.EnableOutgoingVideo(enableOutgoingVideo);
        LOG.d("prepareCall EnableOutgoingVideo : " + (System.currentTimeMillis() - time));
        return true;
    }


    /**
     * Always requests outgoing video, and returns false only when there is no engine. The peer id
     * passed to CallStart is the same fixed mask peer that endCall declines.
     */
    public boolean startCall() {
        boolean result = prepareCall(true); //must be false to disable camera
        if (!result) {
            LOG.d("VoipActivityDelegate to false");
            return false;
        }

        final String yourMail = "caller@host.example";
        final String peerMail = "@maskarad";
        voip.CallStart(yourMail, peerMail);
        LOG.d("VoipActivityDelegate to Called");
        return true;
    }


    /**
     * Declines and then stops the call with that same fixed peer; it needs a non-null engine.
     */
    public void endCall() {
        final String peerMail = "@maskarad";
        voip.CallDecline(peerMail, false);
        voip.CallStop();
    }


    /**
     * Drops every callback queued on the main handler and clears the preview and activity
     * references. The engine is not destroyed here, and events posted after this find the activity
     * cleared and do nothing.
     */
    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
        if (previewView != null) {
            previewView.clear();
        }
        activityRef.clear();
    }

    /**
     * NotInitialized until initMaskEngine runs, Initializing while MaskInitTask works, then Ok or
     * Error from MaskModelInitStatusChanged.
     */
    private enum InitState {
        Initializing, Ok, Error, NotInitialized;
    }

    @Override
    public void SendVoipMsg(String muid, VoipOutgoingMsg voipOutgoingMsg, byte[] bytes, int dataLen, int asid) {

    }

    @Override
    public void DeviceListChange(DeviceType deviceType) {

    }

    @Override
    public void DeviceStatusChanged(DeviceType deviceType, DeviceStatus deviceStatus) {
        LOG.d("type  = "+deviceType+ " status = "+deviceStatus);
        // Moves the status to the main thread, where DeviceStatusChangedEvent passes it to the
        // activity.
        mainHandler.post(new DeviceStatusChangedEvent(this, deviceType, deviceStatus));
    }


    @Override
    public void AudioDeviceVolumeChange(DeviceType deviceType, float volume) {

    }

    @Override
    public void AudioDeviceMuteChange(DeviceType deviceType, boolean mute) {

    }

    @Override
    public void AudioDeviceSpeakerphoneChanged(boolean speakerphone) {

    }

    @Override
    public void RenderMouseTap(String cid, String muid, MouseTap mouseTap, ViewArea viewArea) {

    }

    @Override
    public void MissedCall(String cid, String muid, long timestamp) {

    }

    @Override
    public void SessionEvent(String cid, String muid, Types.SessionEvent sessionEvent) {
        LOG.d("userId = "+muid + "session Event = "+sessionEvent);
        // Of the four outgoing events handled, only SE_OUTGOING_STARTED_VIDEO passes true for
        // video; other events are only logged.
        switch(sessionEvent) {
            case SE_OUTGOING_ACCEPTED_AUDIO:
                onOutgoingSession(muid, false);
                break;
            case SE_OUTGOING_STARTED_VIDEO:
                onOutgoingSession(muid, true);
                break;
            case SE_OUTGOING_ACCEPTED_VIDEO:
                onOutgoingSession(muid, false);
                break;
            case SE_OUTGOING_STARTED_AUDIO:
                onOutgoingSession(muid, false);
                break;
        }
        if (sessionEvent.get() >= Types.SessionEvent.SE_CLOSED_BY_REMOTE_DECLINE.get()){
        }
    }

    private void onOutgoingSession(String muid, boolean hasVideo) {
    }

    @Override
    public void VideoDeviceCapabilityChanged(String muid, VideoDeviceCapability videoDeviceCapability) {

    }

    @Override
    public boolean InternalCrashOccurred(String fileName) {
        return false;
    }

    /**
     * The buffer is read as RGB_565, which takes two bytes per pixel, so 640x480 needs 614,400
     * bytes. If compressing or writing fails, the error is logged and null is returned.
     */
    private File saveBitmapToFile(byte[] result, int resolutionWidth, int resolutionHeight) {
        File photoFile = FileUtils2.createImageFile(appContext);
        Bitmap bm = Bitmap.createBitmap(resolutionWidth, resolutionHeight, Bitmap.Config.RGB_565);
        bm.copyPixelsFromBuffer(ByteBuffer.wrap(result));

        FileOutputStream fot = null;
        boolean saved = false;
        try {
            fot = new FileOutputStream(photoFile);
            // JPEG at quality 90. If compress returns false, saved stays false, so a partly
            // written file is not returned.
            saved = bm.compress(Bitmap.CompressFormat.JPEG, 90, fot);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fot != null) {
                try {
                    fot.close();
                } catch (IOException e) {
                    LOG.d("error", e);
                    // A failed close also discards the result, since the JPEG may not be fully
                    // written.
                    saved = false;
                }
            }
        }
        return saved ? photoFile : null;

    }

    @Override
    public void StillImageReady(byte[] bytes, int sizeX, int sizeY) {

        LOG.d("StillImageReady call w X h = "+sizeX +" X "+sizeY);
        // Encoding and writing run on the calling thread and only the path is posted; null bytes
        // or a failed save post nothing.
        if (bytes != null) {
            File photoFile = saveBitmapToFile(bytes, sizeX, sizeY);
            LOG.d("compressBitmap done");
            if (photoFile != null) {
                mainHandler.post(new ShowPreviewEvent(this, photoFile.getAbsolutePath()));
            }
        }
    }

    @Override
    public void SnapRecordingStatusChanged(String resultFileName, SnapRecordingStatus snapRecordingStatus, int sizeX, int sizeY) {
        // Compares ordinals: Ready posts the result file as a preview, statuses declared after
        // Ready go to the activity as status changes, and those declared before Ready are ignored.
        if (snapRecordingStatus.ordinal() == SnapRecordingStatus.SnapRecording_Ready.ordinal()) {
            mainHandler.post(new ShowPreviewEvent(this, resultFileName));
        } else if (snapRecordingStatus.ordinal() > SnapRecordingStatus.SnapRecording_Ready.ordinal()) {
            mainHandler.post(new SnapRecordingStatusChangedEvent(this, snapRecordingStatus));
        }
    }

    @Override
    public void FirstFramePreviewForSnapReady(byte[] bytes, int sizeX, int sizeY) {

    }

    @Override
    public void SnapChunkReady(String id, int sizeBytes, int chunkNumber) {

    }

    @Override
    public void MaskRenderInitStatusChanged(boolean status) {

    }

    @Override
    public void MaskLoadStatusChanged(String maskId, MaskLoadStatus maskLoadStatus) {
        LOG.d("mask path = "+maskId + " MaskLoadStatus  = "+maskLoadStatus);
    }

    @Override
    public void MaskModelInitStatusChanged(boolean status ) {
        // Also called directly from MaskInitTask's background thread with false when an asset copy
        // failed. It stores Ok or Error, then lists the masks in the masks_urho3d folder under the
        // masks directory even on failure. The list is converted on this thread inside the
        // InitMasksEvent constructor before posting.
        initState.compareAndSet(initState.get(), status ? InitState.Ok.ordinal() : InitState.Error.ordinal());

        File dir = CameraUtils.getMasksDirectory(appContext);
        String path = new File(dir, "masks_urho3d").getAbsolutePath();
        final List<MaskInfo> maskInfos = voip.EnumerateMasks(path);

        mainHandler.post(new InitMasksEvent(this, initState.get() == InitState.Ok.ordinal(), Collections.unmodifiableList(maskInfos)));
    }

    @Override
    public void VideoStreamChanged(String cid, String muid, boolean videoOn) {
    }

    @Override
    public void LayoutTypeChanged(LayoutType layoutType) {

    }

    @Override
    public void InterruptByGsmCall(boolean inCall) {

    }

    @Override
    public void FrameSizeChanged(float framediag) {

    }

    @Override
    public void MinimalBandwidthModeStateChanged(boolean mode) {

    }

    private boolean isCameraOpening() {
        return cameraOpenStatus == CameraActivity2.CameraOpenStatus.IN_PROGERSS;
    }

    /**
     * Fails when there is no capture device or an open is still in progress. It flips frontCamera
     * and uses index 1 for front only with two or more devices, else index 0, so with one camera
     * both sides open device 0. Unlike selectCamera it does not re-derive frontCamera from the
     * uid. Further switches are refused until the activity resets cameraOpenStatus.
     */
    @SuppressWarnings("UnusedReturnValue")
    boolean switchCamera() {
        boolean result = loadDevices();

        if (!result || isCameraOpening()) {
            return false;
        }
        frontCamera = !frontCamera;
        cameraOpenStatus = CameraActivity2.CameraOpenStatus.IN_PROGERSS;

        int currentCam = 0;
        if (frontCamera && deviceCount > 1) {
            currentCam = 1;
        }
        voip.SetDevice(DeviceType.VideoCapturing, deviceUids[currentCam]);
        return true;
    }

    /**
     * Detaches any earlier preview from the engine first, so at most one window is registered
     * through this delegate. The new view is then added as an enabled, solo, non-button selfie
     * preview.
     */
    void setPreviewView(RenderView previewView) {
        if (this.previewView != null) {
            TextureView view = this.previewView.get();
            if (view != null) {
                voip.WindowRemove(view);
            }
            this.previewView.clear();
            this.previewView = null;
        }
        this.previewView = new WeakReference<>(previewView);

        WindowSettings settings = new WindowSettings();
        settings._previewSelfieMode = true;
        settings._previewSolo = true;
        settings._previewIsButton = false;
        settings._previewDisable = false;
        voip.WindowAdd(previewView, settings);
    }

    @Nullable
    Voip2 getVoip() {
        return voip;
    }

    /**
     * Removes only when the given view is the one currently held; a different view, or a held view
     * already collected, leaves the state unchanged.
     */
    public void removePreviewView(RenderView previewView) {
        if (this.previewView != null) {
            RenderView currPreview = this.previewView.get();

            if(previewView == currPreview){
                voip.WindowRemove(currPreview);
                this.previewView.clear();
                this.previewView = null;
            }
        }
    }

    private static class SnapRecordingStatusChangedEvent extends WrappedRunnable<Void> {
        private final Types.SnapRecordingStatus mSnapRecordingStatus;

        public SnapRecordingStatusChangedEvent(VoipActivityDelegate actvity, SnapRecordingStatus snapRecordingStatus) {
            super(actvity);
            mSnapRecordingStatus = snapRecordingStatus;
        }

        @Override
        protected Void doAction(VoipActivityDelegate actvity) {
            CameraActivity2 activity = actvity.activityRef.get();
            if (activity != null) {
                activity.onSnapRecordingStatusChanged(mSnapRecordingStatus);
            }
            return null;
        }
    }

    private static class DeviceStatusChangedEvent extends WrappedRunnable<Void> {
        private final Types.DeviceType mDeviceType;
        private final DeviceStatus mDeviceStatus;

        public DeviceStatusChangedEvent(VoipActivityDelegate actvity, DeviceType deviceType, DeviceStatus deviceStatus) {
            super(actvity);
            mDeviceType = deviceType;
            mDeviceStatus = deviceStatus;
        }

        @Override
        protected Void doAction(VoipActivityDelegate actvity) {
            CameraActivity2 activity = actvity.activityRef.get();
            if (activity != null) {
                activity.onDeviceStatusChanged(mDeviceStatus, mDeviceType);
            }
            return null;
        }
    }

    /**
     * The engine and application context are captured at construction, so the background work
     * reaches the delegate only through the weak reference. onPreExecute marks the state
     * Initializing and shows a camera error when there is no engine. doInBackground copies three
     * asset folders into models, then starts the mask engine, or reports failure if any copy
     * failed.
     */
    private static class MaskInitTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<VoipActivityDelegate> delegateRef;
        private final Context appContext;
        private final String models;
        @Nullable
        private final Voip2 voip;
        /**
         * Set by any copy failure, including nested ones, and read only after all three folders
         * were tried.
         */
        private boolean copyFailed;

        private MaskInitTask(VoipActivityDelegate delegate, String models) {
            this.delegateRef = new WeakReference<>(delegate);
            this.voip = delegate.voip;
            this.appContext = delegate.appContext.getApplicationContext();
            this.models = models;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            VoipActivityDelegate delegate = delegateRef.get();
            if (delegate != null) {
                delegate.initState.compareAndSet(delegate.initState.get(), InitState.Initializing.ordinal());
                CameraActivity2 activity = delegate.activityRef.get();
                if (voip == null && activity != null) {
                    activity.showCameraError();
                }
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs a command and, only when its status is OK, starts a service with the data it
            // returned; this happens before any copying.
            startDataService();
            copyAssetFolder("model");
            copyAssetFolder("asset");
            copyAssetFolder("masks_urho3d");
            // With no engine nothing is reported, so initState stays Initializing and loadMask
            // keeps returning early.
            if (voip != null) {
                if (copyFailed) {
                    VoipActivityDelegate delegate = delegateRef.get();
                    if (delegate != null) {
                        delegate.MaskModelInitStatusChanged(false);
                    }
                } else {
                    voip.InitMaskEngine(models);
                }
            }
            return null;
        }

        private void startDataService() {
            CommandStatus<Throwable> status = (CommandStatus) new CrashlyticsVoipCommand(appContext).execute();
            if (BaseCmd.statusOK(status)) {
                Intent intent = new Intent(appContext, CrashlyticsDataService.class);
                intent.putExtra("extra_crashlyticsdataservice", status.getData());
                appContext.startService(intent);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }

        /**
         * A folder that already exists and holds at least one entry is skipped as a whole. Names
         * containing a dot are copied as files, and all other names are treated as folders and
         * recursed into. Any exception ends the copy of this folder and is logged.
         */
        private void copyAssetFolder(String srcName) {
            try {
                File f = new File(models + "/" + srcName);
                if (f.exists() && f.listFiles().length > 0) {
                    return;
                }
                // An existing directory is accepted; otherwise mkdir must succeed, and it creates
                // no missing parent folders.
                if (!f.isDirectory() && !f.mkdir()) { // target folder on internal storage
                    throw new RuntimeException("failed to create " + f);
                }
                for (String fileName : appContext.getAssets().list(srcName)) {
                    if (fileName.contains(".")) {  // check if file otherwise directory
                        InputStream in = appContext.getAssets().open(srcName + "/" + fileName);
                        OutputStream out = null;
                        try {
                            // if file then copy to internal folder
                            out = new BufferedOutputStream(new FileOutputStream(models + "/" + srcName + "/" + fileName));
                            IOUtils.copy(in, out);
                            // Closing explicitly lets a failed flush or close reach the catch and
                            // mark the copy failed. The quiet closes in finally cover early exits
                            // and do no harm after a normal close.
                            out.flush();
                            out.close();
                            in.close();
                        } finally {
                            IOUtils.closeQuietly(out);
                            IOUtils.closeQuietly(in);
                        }
                    } else {
                        // The nested call has its own catch, so a failure inside it sets
                        // copyFailed and this loop goes on with the remaining names.
                        copyAssetFolder(srcName + "/" + fileName);   // recursive call if directory
                    }
                }
            } catch (Exception e) {
                LOG.d("copyAssetFolder " + srcName, e);
                copyFailed = true;
            }
        }

    }

    /**
     * Ignores the request while masks are initializing, passes it to the engine when Ok, and
     * throws for NotInitialized or Error, so initMaskEngine must have been started first.
     */
    public void loadMask(String maskPath) {
        if (initState.get() == InitState.Initializing.ordinal()) {
            return;
        }
        if (initState.get() == InitState.Ok.ordinal()) {
            voip.LoadMask(maskPath);
        } else {
            throw new RuntimeException("Mask engine not ready!");
        }
    }

    /**
     * Runs at most once per delegate: any state other than NotInitialized returns, Error included,
     * so a failed setup is not retried. The masks directory path is both the copy target and the
     * model root given to the engine. AsyncTask requires execute to be called from the main
     * thread.
     */
    public void initMaskEngine() {
        if (initState.get() != InitState.NotInitialized.ordinal()) {
            return;
        }
        initState.compareAndSet(initState.get(), InitState.Initializing.ordinal());
        File dir = CameraUtils.getMasksDirectory(appContext);
        String path = dir.getAbsolutePath();
        new MaskInitTask(this, path).execute();
    }
    public void setCameraOpenStatus(CameraActivity2.CameraOpenStatus cameraOpenStatus) {
        this.cameraOpenStatus = cameraOpenStatus;
    }

    /**
     * Uses index 1 when front is wanted and there are at least two devices, else index 0. It then
     * sets frontCamera by whether that device's uid contains "front" in any letter case, so the
     * flag follows the real device. For example, with two devices and front wanted, index 1 opens
     * and the flag depends on that uid.
     */
    public boolean selectCamera() {
        boolean result = loadDevices();
        if (result) {
            int currentCam = 0;
            if (frontCamera && deviceCount > 1) {
                currentCam = 1;
            }
            frontCamera = deviceUids[currentCam].toLowerCase().contains("front");

            voip.SetDevice(DeviceType.VideoCapturing, deviceUids[currentCam]);
        }
        return result;
    }

    /**
     * Queries the engine only once: the count is cached even when it is zero, so devices that
     * appear later are not seen. Uids are stored by engine index, filled from the last index down.
     */
    private boolean loadDevices() {
        if (deviceCount == -1) {
            deviceCount = voip.GetDevicesNumber(DeviceType.VideoCapturing);
            if (deviceCount > 0) {
                deviceUids = new String[deviceCount];
                for (int i = deviceCount - 1; i >= 0 ; i--) {
                    DeviceInfo devInfo = voip.GetDevice(DeviceType.VideoCapturing, i);
                    deviceUids[i] = devInfo._devUid;
                }
            }
        }
        return deviceCount > 0;
    }

    /**
     * Carries a finished photo or snap file path to the activity.
     */
    private static class ShowPreviewEvent extends WrappedRunnable<Void> {
        private final String mFile;

        private ShowPreviewEvent(VoipActivityDelegate actvity, String file) {
            super(actvity);
            mFile = file;
        }

        @Override
        protected Void doAction(VoipActivityDelegate actvity) {
            CameraActivity2 activity = actvity.activityRef.get();
            if (activity != null) {
                activity.onFileCreated(mFile);
            }
            return null;
        }
    }


    /**
     * On success the activity receives the converted list; otherwise onSnapshotTaken is called.
     */
    private static class InitMasksEvent extends WrappedRunnable<Void> {
        private final boolean mIsOk;
        private final List<MaskStream.Mask> mMasks;

        private InitMasksEvent(VoipActivityDelegate actvity, boolean isOk, List<MaskInfo> masks) {
            super(actvity);
            mIsOk = isOk;

            mMasks = convert(masks);

        }

        /**
         * Each mask is marked cache DONE with index -1, and its folder path becomes the unzipped
         * archive path, which MaskListAdapter needs to enable the item. Each preview file becomes
         * a file URI.
         */
        private static List<MaskStream.Mask> convert(List<MaskInfo> masks) {
            List<MaskStream.Mask> artistoMasks = new ArrayList<>();
            for (MaskInfo maskInfo : masks) {
                MaskStream.Mask m = new MaskStream.Mask();
                m.setCacheStatus(MaskStream.Mask.CacheStatus.DONE.ordinal());
                m.setIndex(-1);
                m.setName(maskInfo.maskName);
                m.setUzippedArchivePath(maskInfo.maskPath);
                m.setPreviewUrl(Uri.fromFile(new File(maskInfo.previewPath)).toString());
                artistoMasks.add(m);
            }
            return Collections.unmodifiableList(artistoMasks);
        }

        @Override
        protected Void doAction(VoipActivityDelegate actvity) {
            CameraActivity2 activity = actvity.activityRef.get();
            if (activity != null) {
                if (mIsOk) {
                    activity.setMasks(mMasks);
                } else {
                    activity.onSnapshotTaken();
                }
            }
            return null;
        }
    }

    /**
     * Base for main-thread events: it holds the delegate weakly and runs doAction only while the
     * delegate is still reachable. Subclasses also check the activity reference, so an event that
     * outlives either does nothing. run ignores the value that doAction returns.
     */
    private static abstract class WrappedRunnable<T> implements Runnable {

        private final WeakReference<VoipActivityDelegate> mReference;

        private WrappedRunnable(VoipActivityDelegate activityRef) {
            mReference = new WeakReference<>(activityRef);
        }

        @Override
        public void run() {
            VoipActivityDelegate actvity = mReference.get();
            if (actvity != null) {
                doAction(actvity);
            }
        }

        protected abstract T doAction(VoipActivityDelegate actvity);
    }
}
