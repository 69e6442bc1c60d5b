package com.zenteno.artisto;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host (Robolectric) gives the app in place of a phone: a back and a front camera, a
 * media store with the given videos, the user's yes to the permissions the manifest asks for,
 * and a window that creates the screen's surfaces.
 */
public final class HostDevice {
    private static final int SCREEN_WIDTH = 1080;
    private static final int SCREEN_HEIGHT = 1920;

    private HostDevice() {
    }

    public static void setUp(Application app, File... videos) throws Exception {
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        MediaStoreProvider.videos = videos;
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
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

    private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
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
     * Creates the surfaces of the screen's SurfaceViews, as the window does on a phone.
     */
    public static <T extends Activity> ActivityController<T> showSurfaces(ActivityController<T> controller) {
        for (SurfaceView view : findSurfaceViews(controller.get().getWindow().getDecorView(), new ArrayList<SurfaceView>())) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        return controller;
    }

    private static List<SurfaceView> findSurfaceViews(View view, List<SurfaceView> found) {
        if (view instanceof SurfaceView) {
            found.add((SurfaceView) view);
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
     * The media store: lists the given videos (newest first) for any media query.
     */
    public static class MediaStoreProvider extends ContentProvider {
        static File[] videos = {};

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File video : videos) {
                cursor.newRow().add(MediaStore.MediaColumns.DATA, video.getAbsolutePath());
            }
            return cursor;
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
