/*
 * Runs CameraActivityImpl, the camera screen whose camera work sits in a fragment tagged
 * camera_frag_tag, after HostDevice setup. The tests read the fragment's private captureSession,
 * mediaRecorder and cameraDevice fields by reflection and wait on them before clicking. They cover
 * recording until the stored limit, switching between the cameras with ids 0 and 1, and a device
 * that reports no camera.
 */
package com.zenteno.artisto.app;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraDevice;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.smaper.artisto.R;
import com.zenteno.artisto.HostDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityImplTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void recordingToItsLimitOpensTheFiltersScreenWithTheVideo() throws Exception {
        HostDevice.setUp(app);
        // A limit of 1000, in the milliseconds the settings screen shows for this key, ends the
        // recording after one second without a second tap.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("key_pref_video_limit", 1000).commit();
        ActivityController<CameraActivityImpl> controller =
                HostDevice.showSurfaces(Robolectric.buildActivity(CameraActivityImpl.class).setup());
        CameraActivityImpl activity = controller.get();
        Fragment camera = activity.getSupportFragmentManager().findFragmentByTag("camera_frag_tag");
        // Recording starts only after the capture session exists.
        HostDevice.waitFor(() -> ReflectionHelpers.getField(camera, "captureSession") != null);
        // The recorder is read before the click so its output path can be compared with the file
        // handed to the filters.
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "mediaRecorder");

        activity.findViewById(R.id.video).performClick();
        HostDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent filters = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoFiltersActivity.class.getName(), filters.getComponent().getClassName());
        assertEquals(shadowOf(recorder).getOutputPath(), filters.getStringExtra("video_file"));
        // The back camera, at the config's audio bit rate.
        assertEquals(720, shadowOf(recorder).getVideoHeight());
        // 32 * 15 = 480 is the audio bit rate the recorder must be given.
        assertEquals(32 * 15, shadowOf(recorder).getAudioEncodingBitRate());
        // The screen is taken through pause, stop and destroy before the test ends.
        controller.pause().stop().destroy();
    }

    @Test
    public void theSwitchOpensTheFrontCameraAndThenTheBackOne() throws Exception {
        HostDevice.setUp(app);
        ActivityController<CameraActivityImpl> controller =
                HostDevice.showSurfaces(Robolectric.buildActivity(CameraActivityImpl.class).setup());
        CameraActivityImpl activity = controller.get();
        Fragment camera = activity.getSupportFragmentManager().findFragmentByTag("camera_frag_tag");
        // Each pass waits until the camera with that id is open and then taps the switch, so the
        // ids seen are 0, 1 and 0 in turn; the last tap is not checked.
        for (String id : new String[]{"0", "1", "0"}) {
            HostDevice.waitFor(() -> ReflectionHelpers.getField(camera, "cameraDevice") != null
                    && id.equals(ReflectionHelpers.<CameraDevice>getField(camera, "cameraDevice").getId()));
            activity.findViewById(R.id.facing).performClick();
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutACameraItSaysSoAndCloses() throws Exception {
        HostDevice.setUp(app);
        // With neither the back nor the front camera feature reported, the screen must add no
        // camera fragment and show the missing-camera dialog instead.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        CameraActivityImpl activity = Robolectric.buildActivity(CameraActivityImpl.class).setup().get();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("camera_frag_tag"));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("camera_missing_dialog_frag_tag");
        // Confirming the dialog finishes the screen.
        dialog.getDialog().findViewById(R.id.ok_confirm_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
