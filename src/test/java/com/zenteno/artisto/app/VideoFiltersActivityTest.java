/*
 * setUp starts an ApiServer, records a half-second 64x64 video and opens VideoFiltersActivity on
 * it. It waits for the filter list, remembers the first filter's title and taps it, so each test
 * begins with an apply under way. One test waits for the result screen to start and checks what it
 * was given; the other presses back while the apply runs. tearDown destroys the screen before
 * stopping the server.
 */
package com.zenteno.artisto.app;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.smaper.artisto.R;
import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.cmd.MoveFileCommand;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.fragment.HorizontalRecyclerFragment;
import com.zenteno.artisto.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The filters screen against the API server stand-in: it uploads the video, lists the filters,
 * and a tap applies one, polls it and downloads the result.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFiltersActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private ActivityController<VideoFiltersActivity> controller;
    private VideoFiltersActivity activity;
    /**
     * Title of the tapped filter, compared with the name the result screen receives.
     */
    private CharSequence tappedTitle;

    @Before
    public void setUp() throws Exception {
        HostDevice.setUp(app);
        server = HostDevice.startServer(app, null);
        File video = HostDevice.recordVideo(new File(app.getCacheDir(), "VID_1.mp4"), "testsrc=size=64x64:rate=10", "-t", "0.5");
        controller = Robolectric.buildActivity(VideoFiltersActivity.class,
                new Intent(app, VideoFiltersActivity.class).putExtra("video_file", video.getPath())).setup();
        activity = controller.get();
        // The list is shown once it has come; the first filter is then tapped.
        final RecyclerView filters = (RecyclerView) activity.findViewById(R.id.filters_recycler);
        // The list fills only after the filters arrive, so the test polls until it is visible and
        // has items.
        HostDevice.waitFor(() -> filters.isShown() && filters.getChildCount() > 0);
        tappedTitle = ((TextView) filters.getChildAt(0).findViewById(R.id.filter_title)).getText();
        filters.getChildAt(0).performClick();
        // The progress view shows as soon as the tap is handled.
        assertTrue(activity.findViewById(R.id.progress).isShown());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void aTappedFilterIsAppliedAndItsResultOpensTheResultScreen() throws Exception {
        HostDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent result = shadowOf(activity).getNextStartedActivity();
        // The result goes to the Video variant of the result screen.
        assertEquals(BaseProcessingAndShareActivity.Video.class.getName(), result.getComponent().getClassName());
        MoveFileCommand.FileAndUri processed = result.getParcelableExtra("bundle_file_and_uri");
        // The processed file is non-empty and differs in length from the source, a sign that the
        // filter changed it.
        assertTrue(processed.getFile().length() > 0);
        assertNotEquals(new File(result.getStringExtra("video_file")).length(), processed.getFile().length());
        assertEquals(tappedTitle, result.getStringExtra("bundle_filter_name"));
        // Starting the result screen leaves the list visible on this one.
        assertTrue(activity.findViewById(R.id.filters_recycler).isShown());
    }

    @Test
    public void backCancelsARunningApplyAndStaysOnTheList() throws Exception {
        // Back is pressed only once the fragment reports itself ready to apply.
        HostDevice.waitFor(() -> fragment().isReadyForApply());

        activity.onBackPressed();

        // The running apply takes the back press, so the screen stays open with the list shown.
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.filters_recycler).isShown());
        // The apply is gone, so its result never comes.
        assertNull(fragment().getLoaderManager().getLoader(Loaders.APPLY_FILTER.getId()));
    }

    private HorizontalRecyclerFragment fragment() {
        // Looks the filters fragment up by tag each time, so it is the instance currently
        // attached.
        return (HorizontalRecyclerFragment) activity.getSupportFragmentManager().findFragmentByTag("filters_fragment_tag");
    }
}
