package com.zenteno.artisto;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;
import com.zenteno.artisto.stub.ApiServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import ru.pelraro.filemanager.TestMediaStoreProvider;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * What the host (Robolectric) gives the app in place of a phone: a back and a front camera (seen
 * through both camera APIs, each with its high quality recording profile, the back one also with
 * a 720p one and a torch), a recorder that leaves a real video, a media player that knows a real
 * file's duration, mounted external storage with the public Pictures folder in it, a media store
 * with the given files as its images and videos, the user's yes to the permissions the manifest
 * asks for, a window that creates the screen's surfaces, a browser and an app that takes shared
 * text, the installer's native library folder, Fresco's Java image pipeline, a BitmapFactory that
 * decodes into a given bitmap, and a FileProvider that reads its roots afresh, as in a new process.
 */
public final class HostDevice {
    private static final int SCREEN_WIDTH = 1080;
    private static final int SCREEN_HEIGHT = 1920;

    private HostDevice() {
    }

    public static void setUp(Application app, File... media) throws Exception {
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(cameraManager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addProfile(0, CamcorderProfile.QUALITY_720P, 1280, 720);
        addProfile(0, CamcorderProfile.QUALITY_HIGH, 1280, 720);
        addProfile(1, CamcorderProfile.QUALITY_HIGH, 640, 480);
        try {
            Camera back = Camera.open(0);
            shadowOf(back.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                    Camera.Parameters.FLASH_MODE_TORCH);
            back.release();
        } catch (RuntimeException busy) {
            // A camera that another app holds can't be opened here; the app finds it so too.
        }
        ShadowMediaPlayer.setMediaInfoProvider(HostDevice::mediaInfo);
        // As on a phone, the public Pictures folder stands in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        Robolectric.setupContentProvider(TestMediaStoreProvider.class, MediaStore.AUTHORITY);
        for (int i = 0; i < media.length; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, media[i].getAbsolutePath());
            // Newest first.
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, media.length - i);
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addDataScheme("http");
        links.addDataScheme("https");
        IntentFilter texts = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        install(app, new ComponentName("org.example.browser", "org.example.browser.Browser"), links);
        install(app, new ComponentName("org.example.messenger", "org.example.messenger.Send"), texts);
        // FileProvider keeps the roots it read in a static map, while each test has its own
        // storage folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    public static void install(Application app, ComponentName activity, IntentFilter filter) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(activity);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(activity, filter);
    }

    /**
     * Starts the API server stand-in on a free port, with the masks in the given folder (or none),
     * and points the app's servers at it; the test stops it.
     */
    public static ApiServer startServer(Context context, File masks) throws IOException {
        ApiServer server = new ApiServer(masks);
        useHost(context, "localhost:" + server.start(0));
        return server;
    }

    /**
     * Points the app's ARTISTO and RB servers at the given host ("localhost:port"), through the
     * preferences that the settings screen writes.
     */
    public static void useHost(Context context, String host) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PreferenceHostProvider.HOST_PREFIX + "key_pref_def_artisto_host", host)
                .putString(PreferenceHostProvider.HOST_PREFIX + "key_pref_def_rb_host", host)
                .commit();
    }

    /**
     * A video as the phone's camera would leave it: the host's ffmpeg writes the lavfi source into
     * the file, with the given output options.
     */
    public static File recordVideo(File file, String source, String... options) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", source, "-pix_fmt", "yuv420p"));
        command.addAll(Arrays.asList(options));
        command.add(file.getPath());
        file.getParentFile().mkdirs();
        Process ffmpeg = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (ffmpeg.waitFor() != 0) {
            throw new AssertionError(new String(ffmpeg.getInputStream().readAllBytes()));
        }
        return file;
    }

    /**
     * The codec and size of the file's video stream as the host's ffprobe reads them:
     * "codec,width,height".
     */
    public static String probeVideo(File file) throws IOException {
        return probe(file.getPath(), "-select_streams", "v", "-show_entries", "stream=codec_name,width,height");
    }

    /**
     * The values that the host's ffprobe reads of the file with the given options, comma
     * separated; empty for what it can't read.
     */
    private static String probe(String path, String... options) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("/usr/bin/ffprobe", "-v", "error"));
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-of", "csv=p=0", path));
        Process probe = new ProcessBuilder(command).start();
        return new String(probe.getInputStream().readAllBytes()).trim();
    }

    private static void addProfile(int cameraId, int quality, int width, int height) {
        ShadowCamcorderProfile.addProfile(cameraId, quality, ShadowCamcorderProfile.createProfile(
                cameraId, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                5000000, 30, width, height, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    /**
     * What the media player knows of a file: its duration as the host's ffprobe reads it; none
     * for what is not a media file, so that the player fails on it as a phone's does.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String path = Uri.parse(ReflectionHelpers.<String>getField(source, "dataSource")).getPath();
        try {
            String seconds = probe(path, "-show_entries", "format=duration");
            return seconds.isEmpty() ? null : new ShadowMediaPlayer.MediaInfo((int) (Double.parseDouble(seconds) * 1000), 0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /**
     * The same camera as seen through the Camera2 API, with 4:3 and 16:9 stream sizes.
     */
    private static CameraCharacteristics characteristics(int facing, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(960, 720))
                .addOutputSize(new Size(640, 480)).build());
        return characteristics;
    }

    /**
     * Starts the manifest's launcher activity as the home screen does and shows its window.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch(Application app) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
        String name = launchers.get(0).activityInfo.name;
        intent.setClassName(app, name);
        Class<Activity> type = (Class<Activity>) Class.forName(name);
        return showSurfaces(Robolectric.buildActivity(type, intent).setup());
    }

    /**
     * Creates the surfaces of the screen's SurfaceViews and TextureViews, as the window does on a
     * phone.
     */
    public static <T extends Activity> ActivityController<T> showSurfaces(ActivityController<T> controller) {
        for (View view : findSurfaceViews(controller.get().getWindow().getDecorView(), new ArrayList<View>())) {
            if (view instanceof TextureView) {
                TextureView textureView = (TextureView) view;
                SurfaceTexture texture = new SurfaceTexture(0);
                textureView.setSurfaceTexture(texture);
                if (textureView.getSurfaceTextureListener() != null) {
                    textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, SCREEN_WIDTH, SCREEN_HEIGHT);
                }
                continue;
            }
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        return controller;
    }

    private static List<View> findSurfaceViews(View view, List<View> found) {
        if (view instanceof SurfaceView || view instanceof TextureView) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findSurfaceViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Runs the main looper in step with the clock until the condition holds, while the app's own
     * threads work; fails after 10 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out");
            }
            run(10);
        }
    }

    /**
     * Runs the main looper in step with the clock for the given time.
     */
    public static void run(long millis) throws InterruptedException {
        for (long ran = 0; ran < millis; ran += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * The camera's lens and sensor: focusing reports back on the main thread, and a picture comes
     * out as a JPEG.
     */
    @Implements(Camera.class)
    public static class ShadowPhotoCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected void autoFocus(final Camera.AutoFocusCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, camera));
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            try {
                ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            jpeg.onPictureTaken(picture.toByteArray(), camera);
        }
    }

    /**
     * The camera's recorder: when it stops, its output file holds a video of the recorded size
     * and time, which the host's ffmpeg writes.
     */
    @Implements(MediaRecorder.class)
    public static class ShadowCameraRecorder extends ShadowMediaRecorder {
        private long startedAt;

        @Implementation
        @Override
        protected void start() {
            super.start();
            startedAt = System.currentTimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            String seconds = String.valueOf(Math.max(100, System.currentTimeMillis() - startedAt) / 1000.0);
            try {
                recordVideo(new File(getOutputPath()), "testsrc=size=" + getVideoWidth() + "x" + getVideoHeight()
                        + ":rate=" + getVideoFrameRate(), "-t", seconds);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The window's EGL: a window surface has the size of the host's screen.
     */
    @Implements(EGL14.class)
    public static class ShadowWindowEgl extends ShadowEGL14 {
        @Implementation
        protected static boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute,
                                                 int[] value, int offset) {
            value[offset] = attribute == EGL14.EGL_WIDTH ? SCREEN_WIDTH : SCREEN_HEIGHT;
            return true;
        }
    }

    /**
     * The installer's part for native code: a phone's package manager gives each app a native
     * library folder (ApplicationInfo.nativeLibraryDir), which Robolectric leaves unset, so
     * SoLoader (Fresco) would fail on a null path. The app gets its folder, then the real
     * SoLoader.init runs. The folder is empty: the .so files in the AARs are linked against
     * Android's libc and can't load on this host, so SoLoader.loadLibrary fails as it would.
     */
    @Implements(value = SoLoader.class, isInAndroidSdk = false)
    public static class ShadowSoLoader {
        @Implementation
        protected static void init(Context context, int flags) throws IOException {
            ApplicationInfo info = context.getApplicationInfo();
            if (info.nativeLibraryDir == null) {
                File dir = new File(info.dataDir, "lib");
                dir.mkdirs();
                info.nativeLibraryDir = dir.getPath();
            }
            reflector(SoLoaderReflector.class).init(context, flags);
        }
    }

    /**
     * What Fresco's image pipeline can use on this host: its native code (libimagepipeline.so,
     * built for Android's libc) can't load here, so the app's config reports the pipeline's own
     * Java choices: encoded images in Java buffers instead of native memory chunks, and the Java
     * transcoder instead of the native JPEG one. Fetching, caching and decoding (Android's
     * BitmapFactory) stay as they are.
     */
    @Implements(value = ImagePipelineConfig.class, isInAndroidSdk = false)
    public static class ShadowImagePipelineConfig {
        @Implementation
        protected int getMemoryChunkType() {
            return MemoryChunkType.BUFFER_MEMORY;
        }

        @Implementation
        protected Integer getImageTranscoderType() {
            return ImageTranscoderType.JAVA_TRANSCODER;
        }
    }

    /**
     * Android's BitmapFactory decodes into Options.inBitmap when one is given, and returns it;
     * Robolectric's legacy one ignores it and returns a new bitmap, which Fresco's decoder
     * (it hands in a bitmap from its pool) rejects. Here the decoded pixels go into inBitmap.
     */
    @Implements(BitmapFactory.class)
    public static class ShadowReusingBitmapFactory extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeStream(InputStream stream, Rect padding, BitmapFactory.Options options) {
            Bitmap decoded = ShadowBitmapFactory.decodeStream(stream, padding, options);
            if (decoded == null || options == null || options.inBitmap == null) {
                return decoded;
            }
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            int[] pixels = new int[width * height];
            decoded.getPixels(pixels, 0, width, 0, 0, width, height);
            options.inBitmap.reconfigure(width, height, decoded.getConfig());
            options.inBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            decoded.recycle();
            return options.inBitmap;
        }
    }

    @ForType(SoLoader.class)
    interface SoLoaderReflector {
        @Static
        @Direct
        void init(Context context, int flags) throws IOException;
    }
}
