/*
 * Drives MediaPickerActivity with the external video content URI passed in its intent. The first
 * test registers an empty file through HostDevice.setUp(app, video) and waits for one grid cell
 * with the spinner hidden. It then taps the cell and expects TrimVideoActivity with the file's
 * path as videoPath. The second test starts with no media and expects the empty-list toast and a
 * hidden spinner.
 */
package com.zenteno.artisto.app;

import android.app.Application;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.smaper.artisto.R;
import com.zenteno.artisto.HostDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The picker that the camera screen's last-video thumbnail opens: its grid of the media store's
 * videos.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aTappedVideoOpensTheTrimScreen() throws Exception {
        File video = new File(app.getFilesDir(), "VID_1.mp4");
        // The file only needs to exist; it stays empty, and the test never plays it.
        video.createNewFile();
        HostDevice.setUp(app, video);
        MediaPickerActivity activity = start();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.media_picker_recycler);
        HostDevice.waitFor(() -> grid.isShown() && grid.getChildCount() == 1);
        // Once the grid shows its one cell, the progress view must be gone.
        assertFalse(activity.findViewById(R.id.progress).isShown());

        grid.getChildAt(0).performClick();
        // The tap starts the trim screen straight away, so the intent is read without waiting.
        Intent trim = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrimVideoActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(video.getPath(), trim.getStringExtra("videoPath"));
    }

    @Test
    public void anEmptyMediaStoreTakesTheSpinnerDown() throws Exception {
        HostDevice.setUp(app);
        MediaPickerActivity activity = start();
        // The test waits for any toast and then checks that its text is the empty-list message.
        HostDevice.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.file_list_is_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.progress).isShown());
    }

    private MediaPickerActivity start() {
        // Both tests start the picker this way, so the media store URI extra is the only input
        // besides the device setup.
        Intent intent = new Intent(app, MediaPickerActivity.class)
                .putExtra("external_content_uri", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        return Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();
    }
}
