/*
 * Tests PhotoPickerActivity with one image row inserted into the media store: a three-byte file
 * under BUCKET_ID 1. The pick intent with media_mode "photo" must first resolve to the picker.
 * Once the MediaPickerGalleryFragment's adapter holds one item, a tap on it must start a CROP
 * intent that carries the file's absolute path and resolves to CropPhotoActivity. The home menu
 * item must then swap in GalleryFoldersFragment and bring back the picker's title.
 */
package com.zenteno.artisto.app;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.smaper.artisto.R;
import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.fragment.GalleryFoldersFragment;
import com.zenteno.artisto.fragment.MediaPickerGalleryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerActivityTest {

    @Test
    public void listsTheGalleryPhotosAndATapOpensTheCrop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostDevice.setUp(app);
        File photo = new File(app.getFilesDir(), "p1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The content is three arbitrary bytes; the test checks only the file's path.
            out.write(new byte[]{1, 2, 3});
        }
        ContentValues values = new ContentValues();
        // BUCKET_ID places the photo in a folder, and DATA is the path the crop intent is expected
        // to carry.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, 1);
        values.put(MediaStore.Images.ImageColumns.DATA, photo.getAbsolutePath());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent pick = new Intent(Intent.ACTION_PICK_ACTIVITY).setPackage(app.getPackageName())
                .setType("image/*").putExtra("media_mode", "photo");
        assertEquals(PhotoPickerActivity.class.getName(),
                app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);

        PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class, pick).setup().get();
        MediaPickerGalleryFragment media = (MediaPickerGalleryFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.galleryFragmentContainerId);
        // The wait is on the adapter's item count, not on child views, so it passes as soon as the
        // row is loaded.
        HostDevice.waitFor(() -> media.getRecyclerView().getAdapter().getItemCount() == 1);
        RecyclerView grid = media.getRecyclerView();
        // findViewHolderForAdapterPosition(0) gets the laid-out view for the first item, so the
        // click goes to that photo's cell.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.smaper.artisto.CROP", crop.getAction());
        assertEquals(photo.getAbsolutePath(), crop.getStringExtra("extra_file"));
        assertEquals(CropPhotoActivity.class.getName(),
                app.getPackageManager().resolveActivity(crop, 0).activityInfo.name);

        // Up from "All media" shows the folders under the picker's title.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        HostDevice.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.galleryFragmentContainerId) instanceof GalleryFoldersFragment);
        assertEquals(activity.getString(R.string.gallery_browser_select_title),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }
}
