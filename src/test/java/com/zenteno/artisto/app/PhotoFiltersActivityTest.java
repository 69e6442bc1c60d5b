/*
 * Tests PhotoFiltersActivity against a local ApiServer started in setUp and stopped in tearDown,
 * using a 64x64 JPEG of one solid colour in the cache folder. start builds the OPEN_FILTERS
 * intent, checks that the manifest resolves it to PhotoFiltersActivity, and launches it. One test
 * taps the first filter and expects an OPEN_MEDIA intent for the Photo share screen whose file
 * differs at a sampled pixel. The other presses back, confirms the dialog, and expects the
 * original bytes as artisto.jpg in the downloads folder, the input gone and a success toast.
 */
package com.zenteno.artisto.app;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.smaper.artisto.R;
import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.cmd.MoveFileCommand;
import com.zenteno.artisto.stub.ApiServer;
import com.zenteno.artisto.util.FileUtils2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo filters screen against the API server stand-in: upload, filter list, apply, result;
 * and leaving it with the original saved.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoFiltersActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private File photo;

    @Before
    public void setUp() throws Exception {
        HostDevice.setUp(app);
        server = HostDevice.startServer(app, null);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                // A uniform fill gives every pixel the same starting colour, so the single pixel
                // compared after filtering stands for the whole image.
                image.setRGB(x, y, 0xC03020);
            }
        }
        photo = new File(app.getCacheDir(), "crop.jpg");
        ImageIO.write(image, "jpg", photo);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aTappedFilterIsAppliedAndOpensThePhotoResult() throws Exception {
        PhotoFiltersActivity activity = start(true);
        RecyclerView filters = (RecyclerView) activity.findViewById(R.id.filters_recycler);
        HostDevice.waitFor(() -> filters.isShown() && filters.getChildCount() > 0);
        filters.getChildAt(0).performClick();
        HostDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.smaper.artisto.OPEN_MEDIA", result.getAction());
        assertEquals(BaseProcessingAndShareActivity.Photo.class.getName(),
                app.getPackageManager().resolveActivity(result, 0).activityInfo.name);
        MoveFileCommand.FileAndUri processed = result.getParcelableExtra("bundle_file_and_uri");
        // The filtered file must differ from the input at pixel (10, 10).
        assertNotEquals(ImageIO.read(photo).getRGB(10, 10), ImageIO.read(processed.getFile()).getRGB(10, 10));
    }

    @Test
    public void backAsksAndYesSavesTheOriginalToDownloads() throws Exception {
        // The bytes are read before the screen starts, so the saved copy is compared with the
        // input as it was.
        byte[] original = Files.readAllBytes(photo.toPath());
        PhotoFiltersActivity activity = start(false);
        HostDevice.waitFor(() -> activity.findViewById(R.id.filters_recycler).isShown());

        activity.onBackPressed();
        // Running for 100 ms lets the confirmation dialog show before getLatestDialog is read.
        HostDevice.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button leads the activity to finish, so the assertions wait for that.
        HostDevice.waitFor(activity::isFinishing);

        // Byte-for-byte equality means the original is copied unchanged, not decoded and written
        // again.
        assertArrayEquals(original, Files.readAllBytes(new File(FileUtils2.getDownloadDirectory(), "artisto.jpg").toPath()));
        assertFalse(photo.exists());
        assertEquals(app.getString(R.string.copy_file_ok), ShadowToast.getTextOfLatestToast());
    }

    private PhotoFiltersActivity start(boolean cleanupInput) {
        // cleanupInput goes into bundle_cleanup_input_file; the apply test passes true and the
        // back test passes false.
        Intent filters = new Intent("com.smaper.artisto.OPEN_FILTERS").setPackage(app.getPackageName())
                .setType("image/*").putExtra("video_file", photo.getPath())
                .putExtra("bundle_cleanup_input_file", cleanupInput);
        assertEquals(PhotoFiltersActivity.class.getName(),
                app.getPackageManager().resolveActivity(filters, 0).activityInfo.name);
        return Robolectric.buildActivity(PhotoFiltersActivity.class, filters).setup().get();
    }
}
