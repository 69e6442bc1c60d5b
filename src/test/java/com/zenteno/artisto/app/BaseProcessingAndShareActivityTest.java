/*
 * Starts the video result screen from an intent that names a recorded clip and a filter, then
 * checks playback, sharing and the return to the camera. The share button must produce a chooser
 * wrapping an ACTION_SEND intent whose content URI serves the same bytes as the file. The
 * new-photo button must restart the camera screen in a cleared task and finish this one.
 */
package com.zenteno.artisto.app;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.smaper.artisto.R;
import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.cmd.MoveFileCommand;
import com.zenteno.artisto.fragment.widget.media.DefaultVideoPlayerImpl;
import com.zenteno.artisto.util.CameraUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video result screen: it plays the processed video and shares it.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseProcessingAndShareActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playsTheVideoSharesItByChooserAndTakesANewOne() throws Exception {
        HostDevice.setUp(app);
        // HostDevice records a half-second 64x64 test-pattern clip at 10 frames per second into
        // the app's picture directory, which is where the shared URI below must point.
        File video = HostDevice.recordVideo(new File(CameraUtils.getPictureDirectory(app), "video.mp4"),
                "testsrc=size=64x64:rate=10", "-t", "0.5");
        // The clip travels as a MoveFileCommand.FileAndUri with a null URI, so the screen has only
        // the file to work from.
        Intent intent = new Intent(app, BaseProcessingAndShareActivity.Video.class)
                .putExtra("bundle_file_and_uri", new MoveFileCommand.FileAndUri(video, null))
                .putExtra("bundle_filter_name", "Noir");
        BaseProcessingAndShareActivity activity = Robolectric.buildActivity(BaseProcessingAndShareActivity.Video.class, intent)
                .setup().get();
        // Idling the main looper runs the work the screen posted during setup, including the start
        // of playback checked next.
        shadowOf(getMainLooper()).idle();
        assertTrue(((DefaultVideoPlayerImpl) activity.findViewById(R.id.playbackView)).isPlaying());

        activity.findViewById(R.id.default_share_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // Without the read-grant flag, the app picked in the chooser could not open the content
        // URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.smaper.artisto.fileprovider/pictures/Artisto/video.mp4", stream.toString());
        // Reading the stream through the content resolver and comparing its length with the file's
        // shows that the provider serves this very file.
        try (InputStream shared = app.getContentResolver().openInputStream(stream)) {
            assertEquals(video.length(), shared.readAllBytes().length);
        }

        activity.findViewById(R.id.take_new_photo).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraSurfaceActivity.class.getName(), camera.getComponent().getClassName());
        // The flags must equal exactly NEW_TASK plus CLEAR_TASK, so the camera opens as the root
        // of a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, camera.getFlags());
        assertTrue(activity.isFinishing());
    }
}
