/*
 * Runs TrimVideoActivity on videos recorded with ffmpeg through HostDevice. The first test sets
 * the length limit, drags the left trim handle and the crop window, and presses export. It then
 * checks both the ffmpeg arguments kept in the activity's callback and the size of the file
 * written. The other tests check three things: export still opens VideoFiltersActivity after the
 * screen is stopped, export still works after the editor view is recreated, and a player prepared
 * while paused waits for resume. openEditor returns a controller that is not yet set up, so a test
 * can configure things first.
 */
package com.zenteno.artisto.app;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.smaper.artisto.R;
import com.zenteno.artisto.HostDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrimVideoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void exportTrimsAndCropsWithFfmpegAndOpensTheFiltersWithTheResult() throws Exception {
        HostDevice.setUp(app);
        // 2 s of noise at more than 5 Mbit/s; the settings allow 1 s, so the right handle stands
        // at the middle.
        File video = HostDevice.recordVideo(new File(app.getCacheDir(), "clip.mp4"),
                "nullsrc=s=192x144:r=30,geq=lum='random(1)*255':cb=128:cr=128", "-t", "2", "-c:v", "mpeg4", "-q:v", "1");
        // The limit is written before the screen is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("key_pref_video_limit", 1000).commit();
        TrimVideoActivity activity = Robolectric.buildActivity(TrimVideoActivity.class,
                new Intent(app, TrimVideoActivity.class).putExtra("videoPath", video.getPath())).setup().get();
        // Lets layout finish so the views below have their sizes.
        shadowOf(getMainLooper()).idle();

        // The left handle goes a quarter along the drawn track (16 dp in, 36 dp shorter than
        // the view), to 0.5 s.
        View timeline = activity.findViewById(R.id.video_timeline_view);
        int inset = app.getResources().getDimensionPixelSize(R.dimen.dp_16);
        int track = timeline.getWidth() - app.getResources().getDimensionPixelSize(R.dimen.dp_36);
        // The drag starts at the inset, where the drawn track begins.
        drag(timeline, inset, inset + track / 4f, timeline.getHeight() / 2f);
        // The 4:3 video fills 320 x 240 px; the square crop window moves 40 px right, to its end.
        View crop = activity.findViewById(R.id.cropperView);
        assertEquals(320, crop.getWidth());
        assertEquals(240, crop.getHeight());
        // The window is 240 px wide and centred at x 160, so it spans 40 to 280; moving it 40 px
        // puts it at 80 to 320. At 320/192 screen px per video pixel, 240 px is 144 video pixels
        // and 80 px is 48, which gives the crop=144:144:48:0 expected below.
        drag(crop, 160, 200, 120);

        activity.findViewById(R.id.upload_media_btn).performClick();
        // The filters screen starting is the sign that the export ended.
        HostDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent filters = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoFiltersActivity.class.getName(), filters.getComponent().getClassName());
        String output = filters.getStringExtra("video_file");
        // The ffmpeg arguments are kept in the "command" field of the activity's callback object.
        Object callback = ReflectionHelpers.getField(activity, "callback");
        // -ss 0.5 is the left handle. -t 0.5 is the span from it to the right handle, which sits
        // at the 1 s limit. The output path is whatever the filters screen was given.
        assertArrayEquals(new String[]{"-y", "-hwaccel:v", "auto", "-ss", "0.5", "-t", "0.5", "-i", video.getPath(),
                "-strict", "experimental", "-vf", "crop=144:144:48:0", "-r", "15", "-ab", "128k", "-vcodec", "mpeg4",
                "-acodec", "copy", "-b:v", "5242880", "-sample_fmt", "s16", output},
                ReflectionHelpers.<String[]>getField(callback, "command"));
        // Probing the written file shows that the crop really produced a 144 by 144 mpeg4 video.
        assertEquals("mpeg4,144,144", HostDevice.probeVideo(new File(output)));
    }

    @Test
    public void aTrimThatEndsWhileTheScreenIsStoppedStillOpensTheFilters() throws Exception {
        ActivityController<TrimVideoActivity> controller = openEditor().setup();
        TrimVideoActivity activity = controller.get();
        shadowOf(getMainLooper()).idle();

        // Export starts, and the screen then pauses and stops while ffmpeg still runs.
        activity.findViewById(R.id.upload_media_btn).performClick();
        // The user leaves the screen while ffmpeg runs.
        controller.pause().stop();

        // Even when stopped, the screen must start the filters screen once the trim ends.
        HostDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(VideoFiltersActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEditorWhoseViewIsRecreatedStillExports() throws Exception {
        TrimVideoActivity activity = openEditor().setup().get();
        Fragment editor = activity.getSupportFragmentManager().findFragmentByTag("video_editor_frag_tag");
        // Detaching and then attaching the editor fragment destroys and rebuilds its view while
        // the fragment itself lives on.
        activity.getSupportFragmentManager().beginTransaction().detach(editor).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(editor).commitNow();
        shadowOf(getMainLooper()).idle();

        // The button of the rebuilt view must still reach the export.
        activity.findViewById(R.id.upload_media_btn).performClick();
        HostDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(VideoFiltersActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVideoPreparedWhileTheScreenIsPausedPlaysOnlyWhenItResumes() throws Exception {
        ActivityController<TrimVideoActivity> controller = openEditor();
        // Every source reports 3000 ms of length and finishes preparing 500 ms after it is asked.
        // This is set before setup so the player created there uses it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 500));
        controller.setup();
        // The editor fragment's own player, read by reflection.
        MediaPlayer player = ReflectionHelpers.getField(controller.get().getSupportFragmentManager()
                .findFragmentByTag("video_editor_frag_tag"), "mediaPlayer");

        // Pausing and then passing 1 s lets the 500 ms preparation complete while the screen is
        // paused.
        controller.pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(player.isPlaying());
        controller.resume();
        // Resuming alone starts playback, with no further looper time.
        assertTrue(player.isPlaying());
    }

    private ActivityController<TrimVideoActivity> openEditor() throws Exception {
        HostDevice.setUp(app);
        // A 3 s test pattern at 192x144 and 30 fps.
        File video = HostDevice.recordVideo(new File(app.getCacheDir(), "clip.mp4"), "testsrc=s=192x144:r=30", "-t", "3");
        return Robolectric.buildActivity(TrimVideoActivity.class,
                new Intent(app, TrimVideoActivity.class).putExtra("videoPath", video.getPath()));
    }

    private static void drag(View view, float fromX, float toX, float y) {
        // Down, one move and up all share one timestamp, and the single move carries the whole
        // distance.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
