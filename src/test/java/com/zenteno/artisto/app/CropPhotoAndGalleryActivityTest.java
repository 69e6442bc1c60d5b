/*
 * Runs CropPhotoAndGalleryActivity on a 96x64 JPEG, with a local ApiServer started through
 * HostDevice. The test taps Next after a one-second run, waits for the filter list and taps its
 * first entry. It then checks that the started intent targets BaseProcessingAndShareActivity.Photo
 * and carries a square result file. Finally it checks that a share screen built from that intent
 * holds the same file.
 */
package com.zenteno.artisto.app;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.smaper.artisto.R;
import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.cmd.MoveFileCommand;
import com.zenteno.artisto.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older photo flow: the picked photo, Next, a filter on its square crop, and the share screen
 * with the result.
 */
@RunWith(RobolectricTestRunner.class)
public class CropPhotoAndGalleryActivityTest {

    @Test
    public void nextAndATappedFilterOpenTheShareScreenWithTheResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostDevice.setUp(app);
        ApiServer server = HostDevice.startServer(app, null);
        File photo = new File(app.getFilesDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        CropPhotoAndGalleryActivity activity = Robolectric.buildActivity(CropPhotoAndGalleryActivity.class,
                new Intent().putExtra("file", Uri.fromFile(photo))).setup().get();

        HostDevice.waitFor(() -> activity.findViewById(R.id.next_btn).isShown());
        // Next waits for the filter list; it is tapped once the list has come.
        HostDevice.run(1000);
        activity.findViewById(R.id.next_btn).performClick();
        // The RecyclerView is looked up again on every check because it may not be in the layout
        // yet; the null test comes first so that the later calls never dereference null.
        HostDevice.waitFor(() -> filters(activity) != null && filters(activity).isShown() && filters(activity).getChildCount() > 0);
        filters(activity).getChildAt(0).performClick();
        HostDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The server is stopped once the share screen has been started; the assertions after this
        // point read only local files and intents.
        server.stop();

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseProcessingAndShareActivity.Photo.class.getName(), share.getComponent().getClassName());
        MoveFileCommand.FileAndUri result = share.getParcelableExtra("bundle_file_and_uri");
        // The 96 x 64 photo was cropped square.
        BufferedImage filtered = ImageIO.read(result.getFile());
        assertEquals(filtered.getWidth(), filtered.getHeight());
        // Building the share screen from the very same intent checks that it reads
        // bundle_file_and_uri back to the file the filter produced.
        BaseProcessingAndShareActivity screen = Robolectric.buildActivity(BaseProcessingAndShareActivity.Photo.class, share)
                .setup().get();
        assertEquals(result.getFile(), screen.getFileAndUri().getFile());
    }

    private static RecyclerView filters(CropPhotoAndGalleryActivity activity) {
        // The cast result is null until the layout holding filters_recycler is present, which is
        // why callers test it for null before using it.
        return (RecyclerView) activity.findViewById(R.id.filters_recycler);
    }
}
