package com.zenteno.artisto.app;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.smaper.artisto.R;
import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.cmd.MoveFileCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo result screen, opened by OPEN_MEDIA as the photo filters screen does, shares the photo.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoResultTest {

    @Test
    public void sharesTheProcessedPhotoByChooser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostDevice.setUp(app);
        File photo = new File(app.getExternalCacheDir(), "artisto.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Intent media = new Intent("com.smaper.artisto.OPEN_MEDIA").setPackage(app.getPackageName()).setType("image/*")
                .putExtra("bundle_file_and_uri", new MoveFileCommand.FileAndUri(photo, null));
        String screen = app.getPackageManager().resolveActivity(media, 0).activityInfo.name;
        assertEquals(BaseProcessingAndShareActivity.Photo.class.getName(), screen);
        BaseProcessingAndShareActivity activity = Robolectric.buildActivity(BaseProcessingAndShareActivity.Photo.class, media)
                .setup().get();

        activity.findViewById(R.id.default_share_btn).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        try (InputStream shared = app.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(new byte[]{1, 2, 3}, shared.readAllBytes());
        }
    }
}
