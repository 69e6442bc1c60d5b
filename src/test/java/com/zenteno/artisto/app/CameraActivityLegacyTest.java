/*
 * Runs CameraActivityLegacy with the HostDevice photo camera shadow on every test. One test
 * presses the capture button, follows the resulting intent to the crop screen and reads the saved
 * JPEG. The other denies the camera permission and checks that the denial callback leaves the last
 * permission request unchanged.
 */
package com.zenteno.artisto.app;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.smaper.artisto.R;
import com.zenteno.artisto.HostDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDevice.ShadowPhotoCamera.class)
public class CameraActivityLegacyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void takesAPictureAndOpensItInTheCropScreen() throws Exception {
        // An 8x8 JPEG is saved and given to HostDevice.setUp as the last picture before the screen
        // is created.
        File last = new File(app.getFilesDir(), "IMG_last.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", last);
        HostDevice.setUp(app, last);
        ActivityController<CameraActivityLegacy> controller =
                HostDevice.showSurfaces(Robolectric.buildActivity(CameraActivityLegacy.class).setup());
        CameraActivityLegacy activity = controller.get();

        // On this screen, the R.id.video button takes the still photo.
        activity.findViewById(R.id.video).performClick();
        HostDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent crop = shadowOf(activity).getNextStartedActivity();
        // The intent is resolved through the package manager, so the manifest must route it to
        // CropPhotoAndGalleryActivity.
        assertEquals(CropPhotoAndGalleryActivity.class.getName(),
                app.getPackageManager().resolveActivity(crop, 0).activityInfo.name);
        BufferedImage photo = ImageIO.read(new File(crop.<Uri>getParcelableExtra("file").getPath()));
        // A width of 64 shows that the file is the new picture and not the 8x8 one saved above.
        assertEquals(64, photo.getWidth());
        controller.pause().stop().destroy();
    }

    @Test
    public void aDeniedPermissionIsNotAskedForAgainAtOnce() throws Exception {
        HostDevice.setUp(app);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CameraActivityLegacy activity = Robolectric.buildActivity(CameraActivityLegacy.class).setup().get();
        // The request made during setup is kept so it can be compared by identity after the
        // denial.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();

        // 154 is passed as the request code with a denied result. If the screen asked again, the
        // last request would be a new object and assertSame would fail.
        activity.onRequestPermissionsResult(154, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }
}
