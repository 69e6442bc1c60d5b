/*
 * Drives the photo crop screen under Robolectric with a 400x300 PNG that cropIntent writes to the
 * files folder. The first test checks that the manifest routes the CROP action to
 * CropPhotoActivity. It then confirms the crop from the menu and checks that the started
 * OPEN_FILTERS intent names a square image. The second test draws the laid-out image view on a
 * bitmap canvas while Canvas's compatibility version is set to the app's target SDK, and puts the
 * old value back afterwards.
 */
package com.zenteno.artisto.app;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.smaper.artisto.R;
import com.zenteno.artisto.HostDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropPhotoActivityTest {

    @Test
    public void confirmCropsASquareFileAndOpensTheFilters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent crop = cropIntent(app);
        // Resolving through the package manager proves that the implicit CROP intent reaches this
        // activity, so the test starts from the real entry point rather than from an explicit
        // component.
        assertEquals(CropPhotoActivity.class.getName(),
                app.getPackageManager().resolveActivity(crop, 0).activityInfo.name);

        CropPhotoActivity activity = Robolectric.buildActivity(CropPhotoActivity.class, crop).setup().get();
        View image = activity.findViewById(R.id.image);
        // The menu confirm waits until the image view is visible with a nonzero width, because the
        // expected crop side is read from the view's laid-out size.
        HostDevice.waitFor(() -> image.getVisibility() == View.VISIBLE && image.getWidth() > 0);
        shadowOf(activity).clickMenuItem(R.id.confirm_trim_video);
        HostDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent filters = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.smaper.artisto.OPEN_FILTERS", filters.getAction());
        assertEquals("image/*", filters.getType());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and builds no
        // bitmap, which is all the size check needs.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filters.getStringExtra("video_file"), size);
        // The crop must be the largest square the view can hold; for a view laid out at 400x300,
        // min(400, 300) is 300, so the expected string is "300x300".
        int side = Math.min(image.getWidth(), image.getHeight());
        assertEquals(side + "x" + side, size.outWidth + "x" + size.outHeight);
    }

    @Test
    public void theCropFrameDrawsForAnAppThatTargetsAndroid9OrLater() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent crop = cropIntent(app);
        CropPhotoActivity activity = Robolectric.buildActivity(CropPhotoActivity.class, crop).setup().get();
        View image = activity.findViewById(R.id.image);
        HostDevice.waitFor(() -> image.getVisibility() == View.VISIBLE && image.getWidth() > 0);

        // As Android does when it starts the app, clip ops are checked against its target SDK.
        int checked = ReflectionHelpers.getStaticField(Canvas.class, "sCompatibilityVersion");
        // The current version is read first and restored in the finally block, so a draw that
        // throws does not carry the changed Canvas setting into later tests.
        ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion",
                ReflectionHelpers.ClassParameter.from(int.class, app.getApplicationInfo().targetSdkVersion));
        try {
            // Drawing onto a software canvas of the view's own size runs the crop frame's drawing
            // code; the test passes as long as draw throws nothing.
            image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
        } finally {
            ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion",
                    ReflectionHelpers.ClassParameter.from(int.class, checked));
        }
    }

    /** The picker's CROP intent for a 400x300 photo, on the phone the tests run on. */
    private Intent cropIntent(Application app) throws Exception {
        // Each test calls this first, so the device is prepared before the photo is written to its
        // files folder.
        HostDevice.setUp(app);
        File photo = new File(app.getFilesDir(), "photo.png");
        // An all-black RGB image is enough, because the tests only look at sizes, never at pixels.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
        return new Intent("com.smaper.artisto.CROP").setPackage(app.getPackageName())
                .setType("image/*").putExtra("extra_file", photo.getAbsolutePath());
    }
}
