/*
 * Checks CropVideoActivity against real clips made by HostDevice.recordVideo from a 240x320 test
 * source in the cache folder. Each test asks through cropIntent for a 240x240 square, waits for
 * the next screen to start and reads its video_file extra. The output is expected beside the
 * input, named cropped_clip.mp4. The three cases are a plain run, in which the input is also
 * deleted and the output probed; a crop that ends after the screen has been stopped; and a folder
 * whose name has a space.
 */
package com.zenteno.artisto.app;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;

import com.zenteno.artisto.HostDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropVideoActivityTest {
    /**
     * JUnit makes a new instance for each test method, so each test reads the application afresh.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cropsTheVideoToASquareWithFfmpegAndOpensTheFiltersWithIt() throws Exception {
        File video = recordClip("clip.mp4", "1");
        Intent intent = cropIntent(video);
        CropVideoActivity activity = Robolectric.buildActivity(CropVideoActivity.class, intent).setup().get();
        HostDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent filters = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoFiltersActivity.class.getName(), filters.getComponent().getClassName());
        File cropped = new File(filters.getStringExtra("video_file"));
        assertEquals(new File(video.getParentFile(), "cropped_clip.mp4"), cropped);
        // The source clip must be gone once the crop has finished.
        assertFalse(video.exists());
        // The expected probe string names the mpeg4 codec and the 240x240 square size.
        assertEquals("mpeg4,240,240", HostDevice.probeVideo(cropped));
    }

    @Test
    public void aCropThatEndsWhileTheScreenIsStoppedStillOpensTheFilters() throws Exception {
        // A three-second clip rather than one gives the crop more running time, so the pause and
        // stop calls below land while it is still working.
        File video = recordClip("clip.mp4", "3");
        Intent intent = cropIntent(video);
        // The user leaves the screen while ffmpeg runs.
        ActivityController<CropVideoActivity> controller = Robolectric.buildActivity(CropVideoActivity.class, intent)
                .create().start().resume().pause().stop();

        // The controller has already been taken through create to stop, so the test waits on a
        // stopped activity and never resumes it.
        CropVideoActivity activity = controller.get();
        HostDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(new File(video.getParentFile(), "cropped_clip.mp4").getPath(),
                shadowOf(activity).getNextStartedActivity().getStringExtra("video_file"));
    }

    @Test
    public void aVideoWhosePathHasASpaceIsCroppedToo() throws Exception {
        // The space in "My clips" puts a space into the input path, and the output must still land
        // in that folder.
        File video = recordClip("My clips/clip.mp4", "1");
        Intent intent = cropIntent(video);
        CropVideoActivity activity = Robolectric.buildActivity(CropVideoActivity.class, intent).setup().get();
        HostDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        File cropped = new File(shadowOf(activity).getNextStartedActivity().getStringExtra("video_file"));
        assertEquals(new File(video.getParentFile(), "cropped_clip.mp4"), cropped);
        assertEquals("mpeg4,240,240", HostDevice.probeVideo(cropped));
    }

    /** Sets up the phone and records a 240x320 clip of the given seconds in the cache folder. */
    private File recordClip(String path, String seconds) throws Exception {
        HostDevice.setUp(app);
        // The testsrc source with s=240x320 and r=15 makes a 240x320 clip at 15 frames a second,
        // and -t with the given seconds sets its length.
        return HostDevice.recordVideo(new File(app.getCacheDir(), path), "testsrc=s=240x320:r=15", "-t", seconds);
    }

    /** Asks for the top 240x240 square of a 240x320 video shown at its own size. */
    private Intent cropIntent(File video) {
        // The video size and the surface size are both 240x320, so there is no scaling between
        // them, and the requested 240x240 rectangle maps straight to a 240x240 output.
        return new Intent(app, CropVideoActivity.class)
                .putExtra("file_for_crop", video.getPath())
                .putExtra("bundle_size", new Point(240, 320))
                .putExtra("bundle_rect", new Point(240, 240))
                .putExtra("bundle_surf_rect", new Point(240, 320));
    }
}
