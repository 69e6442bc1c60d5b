/*
 * Records a half-second 64x64 clip with HostDevice and starts PlaybackVideoActivity with the
 * clip's file URI in output_uri. After the main looper idles, the ArtistoPlayer must be playing. A
 * tap on Next must start VideoFiltersActivity for a result, with the clip's absolute path in
 * video_file. The controller then takes the screen through pause, stop and destroy.
 */
package com.zenteno.artisto.app;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.smaper.artisto.R;
import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.fragment.widget.media.ArtistoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackVideoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playsTheRecordingAndNextOpensTheFiltersScreenWithIt() throws Exception {
        HostDevice.setUp(app);
        // testsrc with size=64x64 and rate=10 makes a 64x64 clip at 10 frames a second, and -t 0.5
        // cuts it to half a second.
        File video = HostDevice.recordVideo(new File(app.getFilesDir(), "VID_1.mp4"), "testsrc=size=64x64:rate=10", "-t", "0.5");
        Uri uri = Uri.fromFile(video);
        Intent intent = new Intent(app, PlaybackVideoActivity.class).putExtra("output_uri", uri.toString());
        ActivityController<PlaybackVideoActivity> controller = Robolectric.buildActivity(PlaybackVideoActivity.class, intent).setup();
        PlaybackVideoActivity activity = controller.get();
        // Idling the main looper runs the work posted during setup, so playback has started before
        // isPlaying is checked.
        ShadowLooper.idleMainLooper();
        ArtistoPlayer player = activity.findViewById(R.id.playbackView);
        assertTrue(player.isPlaying());

        activity.findViewById(R.id.next_btn).performClick();

        // Next starts the filters screen for a result, so its intent is read from the for-result
        // record.
        Intent filters = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoFiltersActivity.class.getName(), filters.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), filters.getStringExtra("video_file"));
        // Ending the lifecycle here runs the screen's pause, stop and destroy code inside the
        // test.
        controller.pause().stop().destroy();
    }
}
