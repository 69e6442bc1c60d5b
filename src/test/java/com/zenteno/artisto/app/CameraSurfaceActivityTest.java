/*
 * Runs CameraSurfaceActivity, the screen the app's launch opens, which holds its camera in a
 * render thread, with the EGL window shadow on every test. The camera helper reads the render
 * thread's mCamera by reflection, and tests poll for it instead of expecting it right after setup.
 * Tests cover the preview and controls, recording to the stored limit, a recorder that fails to
 * start, the choice of the back camera when the front one is listed first, and a pause after the
 * camera failed to open. Each test ends the screen through pause, stop and destroy.
 */
package com.zenteno.artisto.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import com.smaper.artisto.R;
import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.analytics.AnalyticsHub;
import com.zenteno.artisto.util.CameraUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import ru.pelraro.analytics.EventLoggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDevice.ShadowWindowEgl.class)
public class CameraSurfaceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appStartsOnTheCameraScreenWithItsPreview() throws Exception {
        // The event logger is checked before HostDevice.setUp runs.
        assertTrue(EventLoggers.getEventLogger(app) instanceof AnalyticsHub);
        HostDevice.setUp(app);
        // HostDevice.launch starts the app's launch screen, and the cast fails unless that screen
        // is CameraSurfaceActivity.
        ActivityController<Activity> controller = HostDevice.launch(app);
        final CameraSurfaceActivity activity = (CameraSurfaceActivity) controller.get();
        // With no last file given to setUp, the last-media thumbnail must be disabled.
        HostDevice.waitFor(() -> camera(activity) != null && shadowOf(camera(activity)).isPreviewing()
                && !activity.findViewById(R.id.last_image_view).isEnabled());
        // No "unable to load" toast: the ffmpeg load succeeded.
        assertNull(ShadowToast.getLatestToast());
        for (int id : new int[]{R.id.cameraOnTexture_surfaceView, R.id.facing, R.id.main_flashlight_btn,
                R.id.video, R.id.recordDuration, R.id.last_image_view}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void controlsSwitchTheTorchAndTheCameraAndOpenThePicker() throws Exception {
        // An empty file named like a recording is passed to setUp as the last media, so the
        // thumbnail tapped below has something to open.
        File video = new File(app.getFilesDir(), "VID_last.mp4");
        assertTrue(video.createNewFile());
        HostDevice.setUp(app, video);
        ActivityController<CameraSurfaceActivity> controller = start();
        CameraSurfaceActivity activity = controller.get();
        HostDevice.waitFor(() -> camera(activity) != null);

        activity.findViewById(R.id.main_flashlight_btn).performClick();
        // One tap on the flashlight button sets the torch flash mode on the open camera.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());

        activity.findViewById(R.id.facing).performClick();
        // After the switch, the test waits for a camera again, then expects the last opened id to
        // equal the front-facing constant.
        HostDevice.waitFor(() -> camera(activity) != null);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());

        activity.findViewById(R.id.last_image_view).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker is told to list videos through the external video content URI.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, picker.getParcelableExtra("external_content_uri"));
        controller.pause().stop().destroy();
    }

    @Test
    public void recordingToItsLimitOpensTheFiltersScreenWithTheFile() throws Exception {
        HostDevice.setUp(app);
        // A 1000 ms limit lets the recording stop on its own after one tap.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("key_pref_video_limit", 1000).commit();
        ActivityController<CameraSurfaceActivity> controller = start();
        CameraSurfaceActivity activity = controller.get();

        activity.findViewById(R.id.video).performClick();
        HostDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent filters = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zenteno.artisto.app.VideoFiltersActivity", filters.getComponent().getClassName());
        File file = new File(filters.getStringExtra("video_file"));
        // The recording lands in the picture directory with a VID_ prefix and is not empty.
        assertEquals(CameraUtils.getPictureDirectory(app), file.getParentFile());
        assertTrue(file.getName().startsWith("VID_"));
        assertTrue(file.length() > 0);
        controller.pause().stop().destroy();
    }

    @Test
    @Config(shadows = CameraSurfaceActivityTest.ShadowFailingRecorder.class)
    public void aRecordingThatFailsToStartLeavesTheScreenReadyToRecord() throws Exception {
        HostDevice.setUp(app);
        ActivityController<CameraSurfaceActivity> controller = start();
        CameraSurfaceActivity activity = controller.get();
        View record = activity.findViewById(R.id.video);

        record.performClick();
        // After the failed start, the button must come back enabled and not activated, with the
        // camera switch visible as before recording.
        HostDevice.waitFor(record::isEnabled);

        assertFalse(record.isActivated());
        assertTrue(activity.findViewById(R.id.facing).isShown());
        controller.pause().stop().destroy();
    }

    @Test
    public void opensTheBackCameraOfAPhoneThatListsItsFrontCameraFirst() throws Exception {
        HostDevice.setUp(app);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The front camera is registered as id 0 and the back one as id 1, so opening id 1 shows
        // that the screen chose by facing and did not take the first id.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        ActivityController<CameraSurfaceActivity> controller = start();
        CameraSurfaceActivity activity = controller.get();
        HostDevice.waitFor(() -> camera(activity) != null);

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        controller.pause().stop().destroy();
    }

    @Test
    @Config(shadows = CameraSurfaceActivityTest.ShadowBusyCamera.class)
    public void onPauseReturnsWhenTheCameraFailedToOpen() throws Exception {
        HostDevice.setUp(app);
        ActivityController<CameraSurfaceActivity> controller = start();
        // The render thread is read before the pause so its liveness can be checked afterwards.
        Thread renderThread = ReflectionHelpers.getField(controller.get(), "renderThread");
        // A hanging join is interrupted after 5 s; the render thread is then still alive.
        final Thread main = Thread.currentThread();
        Timer watchdog = new Timer();
        watchdog.schedule(new TimerTask() {
            @Override public void run() {
                main.interrupt();
            }
        }, 5000);
        controller.pause();
        // Cancelling once pause returns keeps the timer from interrupting the test thread later.
        watchdog.cancel();
        assertFalse(renderThread.isAlive());
        controller.stop().destroy();
    }

    private static ActivityController<CameraSurfaceActivity> start() {
        return HostDevice.showSurfaces(Robolectric.buildActivity(CameraSurfaceActivity.class).setup());
    }

    /**
     * Returns null while the activity has no render thread; otherwise returns the render thread's
     * camera field, which may itself be null.
     */
    private static Camera camera(CameraSurfaceActivity activity) {
        Object renderThread = ReflectionHelpers.getField(activity, "renderThread");
        return renderThread == null ? null : ReflectionHelpers.<Camera>getField(renderThread, "mCamera");
    }

    /**
     * A camera that another app holds: opening it fails.
     */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        /**
         * Every open by id throws, as when the camera service refuses the connection.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * A recorder that another app's recording keeps from starting.
     */
    @Implements(MediaRecorder.class)
    public static class ShadowFailingRecorder extends ShadowMediaRecorder {
        /**
         * Every start throws, so recording fails at its first step.
         */
        @Implementation
        @Override
        protected void start() {
            throw new RuntimeException("start failed.");
        }
    }
}
