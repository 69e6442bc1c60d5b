/*
 * Tests GalleryActivity through TestGalleryActivity, with MediaStore replaced by
 * TestMediaStoreProvider. Before each test, four images are written as small files and inserted as
 * rows. paths keeps their absolute paths in insertion order, and the falling modified times make
 * this the newest-first order the grid must show. Loading runs off the main thread, so waitForData
 * alternates looper idling with short real sleeps until the shown fragment's grid holds the
 * expected count. The tests cover the media listing, selection counts, folder grouping, single
 * selection, taps during an update and the thumbnail decode size.
 */
package ru.pelraro.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import ru.pelraro.filemanager.thumbsource.Thumbnail;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * Absolute paths in insertion order; index i is the image inserted i-th.
     */
    private final List<String> paths = new ArrayList<>();

    /** Four images in MediaStore, newest first: a camera shot and three buckets, two of one name. */
    @Before
    public void putImagesInMediaStore() throws IOException {
        // Registers the test provider under the MediaStore authority, so that resolver calls for
        // media URIs reach its in-memory tables.
        Robolectric.setupContentProvider(TestMediaStoreProvider.class, MediaStore.AUTHORITY);
        addImage(10, "Camera", "DCIM/Camera/c1.png", 400);
        addImage(30, "Screenshots", "Pictures/Screenshots/s1.png", 300);
        addImage(20, "Holiday", "Pictures/Holiday/h1.png", 200);
        // Bucket 21, holiday, differs from bucket 20, Holiday, only in case.
        addImage(21, "holiday", "Download/holiday/h2.png", 100);
    }

    @Test
    public void listsMediaThenGroupsFoldersWithSelection() {
        TestGalleryActivity activity = Robolectric.buildActivity(TestGalleryActivity.class).setup().get();
        GalleryMediaFragment media = (GalleryMediaFragment) waitForData(activity, 4);
        List<String> listed = new ArrayList<>();
        for (Thumbnail thumbnail : media.getAdapter().getData()) {
            listed.add(thumbnail.getSource().getPath());
        }
        // The grid must list the images by falling DATE_MODIFIED (400, 300, 200, 100), which is
        // the insertion order.
        assertEquals(paths, listed);

        // Position 0 is the camera shot and position 2 is Holiday/h1.png; both are selected.
        tap(media, 0);
        tap(media, 2);
        assertEquals("2 files selected",
                ((TextView) activity.findViewById(R.id.selected_files_count)).getText().toString());

        // Back from "All media" shows the folders: all, camera, then by name with case merged.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The folder list must have four rows: all media, Camera, the merged Holiday, and
        // Screenshots.
        GalleryBrowserFoldersFragment folders = (GalleryBrowserFoldersFragment) waitForData(activity, 4);
        GalleryBrowserFoldersFragment.FoldersAdapter adapter =
                (GalleryBrowserFoldersFragment.FoldersAdapter) folders.getRecyclerView().getAdapter();
        List<String> found = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            GalleryBrowserFoldersFragment.MediaFolderData folder = adapter.getItem(i);
            // Each entry reads as name selected/total.
            found.add(folder.name + " " + folder.selectedCount + "/" + folder.totalCount);
        }
        // Traced: All media holds both taps out of four images; Camera holds position 0; Holiday
        // joins h1 (tapped) and h2 for 1/2; Screenshots holds nothing selected out of one. After
        // all media and Camera, the folders follow by name.
        assertEquals(Arrays.asList("All media 2/4", "Camera 1/1", "Holiday 1/2", "Screenshots 0/1"), found);
        // The merged Holiday row keeps both bucket ids it stands for.
        assertEquals(new HashSet<>(Arrays.asList(20L, 21L)), adapter.getItem(2).bucketIds);
    }

    @Test
    public void singleSelectionKeepsTheLastTapAndReturnsIt() {
        // Allows one selection at a time.
        Intent intent = new Intent().putExtra(BaseBrowser.EXT_SELECTION_COUNT, 1);
        TestGalleryActivity activity = Robolectric.buildActivity(TestGalleryActivity.class, intent).setup().get();
        GalleryMediaFragment media = (GalleryMediaFragment) waitForData(activity, 4);
        tap(media, 1);
        // The tap on position 3 replaces the one on position 1, so only Download/holiday/h2.png
        // must be returned.
        tap(media, 3);

        shadowOf(activity).clickMenuItem(R.id.done);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result extra is a Serializable set, so it is compared with a HashSet.
        assertEquals(new HashSet<>(Collections.singletonList(paths.get(3))),
                shadowOf(activity).getResultIntent().getSerializableExtra(BaseBrowser.EXT_FILE_SET));
    }

    @Test
    public void aTapWhileTheGridIsBeingUpdatedSelectsNothing() {
        TestGalleryActivity activity = Robolectric.buildActivity(TestGalleryActivity.class).setup().get();
        GalleryMediaFragment media = (GalleryMediaFragment) waitForData(activity, 4);
        // The cell is taken before the update, while its holder still has position 0.
        View cell = media.getRecyclerView().findViewHolderForAdapterPosition(0).itemView;
        // Until the next layout, RecyclerView reports no adapter position for existing holders, so
        // the tap below must be ignored.
        media.getAdapter().notifyDataSetChanged();
        cell.performClick();

        assertEquals(Collections.emptyList(), activity.getSelectedFiles());
    }

    /** A 400x400 photo in 160 px columns is sampled by 2 (200x200), not past the cell by 4 (100x100). */
    @Test
    public void thumbnailIsDecodedAtLeastAsLargeAsItsCell() throws IOException {
        // Modified 500 is the newest, so this image comes first in the grid and is paths index 4.
        addImage(10, "Camera", "DCIM/Camera/big.png", 500);
        // Replaces the three-byte placeholder with a real 400x400 PNG so that it can be decoded.
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "png", new File(paths.get(4)));

        TestGalleryActivity activity = Robolectric.buildActivity(TestGalleryActivity.class).setup().get();
        // Five images are listed now.
        GalleryMediaFragment media = (GalleryMediaFragment) waitForData(activity, 5);
        ImageView cell = ((GalleryMediaFragment.ThumbnailViewHolder) media.getRecyclerView()
                .findViewHolderForAdapterPosition(0)).getImage();
        // Waits up to 100 rounds of 100 ms of looper time for the decoded bitmap to be set.
        for (int i = 0; i < 100 && !(cell.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Bitmap thumbnail = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        assertTrue(thumbnail.getWidth() + "x" + thumbnail.getHeight() + " for a cell of " + cell.getWidth(),
                Math.min(thumbnail.getWidth(), thumbnail.getHeight()) >= cell.getWidth());
    }

    /**
     * Writes a placeholder file, records its path, and inserts a row whose columns exist in the
     * provider's images table.
     */
    private void addImage(long bucketId, String bucket, String path, long modified) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Creates the bucket folder so that the file can be written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        paths.add(file.getAbsolutePath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketId);
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, modified);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Runs the main looper until the shown fragment's grid holds count items (the loader works off it). */
    private static GalleryBaseFragment waitForData(Activity activity, int count) {
        // Up to 500 rounds, each 100 ms of looper time plus a 10 ms real sleep.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The cast holds only for TestGalleryActivity.
            GalleryBaseFragment fragment = (GalleryBaseFragment) ((TestGalleryActivity) activity)
                    .getSupportFragmentManager().findFragmentById(R.id.galleryFragmentContainerId);
            RecyclerView grid = fragment.getRecyclerView();
            // The grid is null until the fragment's view exists.
            if (grid != null && grid.getAdapter().getItemCount() == count) {
                return fragment;
            }
            try {
                // idleFor only moves the looper clock; the real sleep lets the loader's worker
                // thread progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the gallery did not list " + count + " items");
    }

    /**
     * Clicks the laid-out cell at the position, then runs the looper for 500 ms so that the
     * selection change is applied.
     */
    private static void tap(GalleryMediaFragment media, int position) {
        media.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
