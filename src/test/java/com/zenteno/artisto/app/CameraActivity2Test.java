/*
 * Runs CameraActivity2, the mask camera, against a local API server that serves two masks, and
 * follows its flows from capture to the next screen. setUp builds the served mask folders in a
 * temporary folder, starts the server and creates the activity. tearDown destroys the engine and
 * stops the server, so every test starts with a newly built engine and server. Tests poll with
 * HostDevice.waitFor for the mask list, the next started intent or other conditions, rather than
 * taking the work as done when a click returns. The start helper builds each following screen from
 * a captured intent, which lets one test walk through camera, picker, trim and filters in turn.
 */
package com.zenteno.artisto.app;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.smaper.artisto.R;
import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.cmd.LoadCachedMasksCommand;
import com.zenteno.artisto.content.entity.MaskStream;
import com.zenteno.artisto.fragment.MediaPickerGalleryFragment;
import com.zenteno.artisto.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.voip2.VoipBuilder2;
import ru.pelraro.voip2.VoipEngineStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mask camera on the engine stand-in, with the masks from the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivity2Test {

    /**
     * The served mask files live in a folder that JUnit creates for each test and deletes after
     * it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ApiServer server;
    private ActivityController<CameraActivity2> controller;
    private CameraActivity2 activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostDevice.setUp(app);
        File masks = folder.newFolder("server_masks");
        // Each mask is a folder holding an empty preview.png; the tests check only that the files
        // exist.
        for (String name : new String[] {"dog", "cat"}) {
            new File(masks, name).mkdir();
            new File(masks, name + "/preview.png").createNewFile();
        }
        // A mask's model in a folder of its own.
        new File(masks, "cat/model").mkdir();
        new File(masks, "cat/model/cat.bin").createNewFile();
        // The activity is built only after the server serving the masks folder has started.
        server = HostDevice.startServer(app, masks);
        controller = Robolectric.buildActivity(CameraActivity2.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Destroying the engine after each test keeps one test's engine state out of the next.
        VoipBuilder2.Destroy();
        server.stop();
    }

    @Test
    public void masksComeFromTheServerUnpackedAndCached() throws Exception {
        // The list starts with an entry whose name is empty, followed by the server's masks, cat
        // before dog.
        List<MaskStream.Mask> shown = waitForServerMasks();
        assertEquals("", shown.get(0).getName());
        assertEquals("cat", shown.get(1).getName());
        assertEquals("dog", shown.get(2).getName());
        // The unpacked folder of cat holds both its preview and its nested model/cat.bin, so
        // subfolders survive the unpacking.
        assertTrue(new File(shown.get(1).getUzippedArchivePath(), "preview.png").isFile());
        assertTrue(new File(shown.get(1).getUzippedArchivePath(), "model/cat.bin").isFile());

        // The command runs directly on the test thread. Its list must hold both masks at the same
        // unpacked paths the screen showed, in any order.
        CommandStatus<?> cached = (CommandStatus<?>) new LoadCachedMasksCommand(app).execute();
        List<String> names = new ArrayList<>();
        for (MaskStream.Mask mask : (List<MaskStream.Mask>) cached.getData()) {
            names.add(mask.getName() + " " + mask.getUzippedArchivePath());
        }
        assertTrue(names.contains("cat " + shown.get(1).getUzippedArchivePath()));
        assertTrue(names.contains("dog " + shown.get(2).getUzippedArchivePath()));
    }

    @Test
    public void aMaskPickedIsLoadedByTheEngine() throws Exception {
        // Position 2 of the shown list is dog, the third entry after the empty one and cat.
        String path = waitForServerMasks().get(2).getUzippedArchivePath();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.mask_container);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();

        boolean loaded = false;
        // Success is read from the delegate's log. Any line for that tag that names this path with
        // MaskLoad_Success passes, wherever it falls among the others.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VoipActivityDelegate")) {
            loaded |= item.msg.equals("mask path = " + path + " MaskLoadStatus  = MaskLoad_Success");
        }
        assertTrue(loaded);
    }

    /**
     * ShadowRgb565Bitmap lets the engine's RGB_565 still image be copied into a Bitmap.
     */
    @Test
    @Config(shadows = ShadowRgb565Bitmap.class)
    public void aPhotoTakenOpensTheFilters() throws Exception {
        activity.findViewById(R.id.take_photo).performClick();

        // peekNextStartedActivity only looks at the queue, so the intent is still there for
        // getNextStartedActivity to take on the next line.
        HostDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.smaper.artisto.OPEN_FILTERS", intent.getAction());
        assertEquals("image/*", intent.getType());
        // The still image is written to the file named by the video_file extra, which must not be
        // empty.
        assertTrue(new File(intent.getStringExtra("video_file")).length() > 0);
    }

    /**
     * With EngineInitFailsOnce, the engine's first native init returns false. The photo taken
     * after the screen leaves and comes back therefore runs on an engine that was started again.
     */
    @Test
    @Config(shadows = {ShadowRgb565Bitmap.class, EngineInitFailsOnce.class})
    public void anEngineThatFailedToStartIsStartedAgainWhenTheScreenComesBack() throws Exception {
        // The controller takes the screen through leaving and returning: pause, stop, restart,
        // start and resume, in that order.
        controller.pause().stop().restart().start().resume();
        activity.findViewById(R.id.take_photo).performClick();

        HostDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("com.smaper.artisto.OPEN_FILTERS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aVideoRecordedOpensInTheVideoFiltersAndGoesOnToTheResult() throws Exception {
        selectMode(Mode.VIDEO);
        activity.findViewById(R.id.take_photo).performClick();
        // HostDevice.run(200) lets time pass between the tap that starts recording and the tap
        // that stops it.
        HostDevice.run(200);
        activity.findViewById(R.id.take_photo).performClick();
        HostDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The recording's intent must resolve to VideoFiltersActivity, which is then built from
        // it.
        VideoFiltersActivity filters = start(VideoFiltersActivity.class, shadowOf(activity).getNextStartedActivity());
        RecyclerView list = (RecyclerView) filters.findViewById(R.id.filters_recycler);
        // The filter list is clicked only once it is shown and has at least one row.
        HostDevice.waitFor(() -> list.isShown() && list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        HostDevice.waitFor(() -> shadowOf(filters).peekNextStartedActivity() != null);
        assertEquals(BaseProcessingAndShareActivity.Video.class.getName(),
                shadowOf(filters).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVideoPickedFromTheGalleryIsTrimmedThenFiltered() throws Exception {
        // The clip is generated in the app's files directory and registered in MediaStore with its
        // path and a bucket id, so the gallery has exactly one video to list.
        File video = HostDevice.recordVideo(new File(app.getFilesDir(), "clip.mp4"), "testsrc=size=64x48:rate=10", "-t", "1");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.VideoColumns.BUCKET_ID, 1);
        values.put(MediaStore.Video.VideoColumns.DATA, video.getPath());
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        selectMode(Mode.VIDEO);
        // In video mode, the last-media thumbnail opens the video picker.
        activity.findViewById(R.id.last_image_view).performClick();

        VideoPickerActivity picker = start(VideoPickerActivity.class, shadowOf(activity).getNextStartedActivity());
        MediaPickerGalleryFragment media = (MediaPickerGalleryFragment) picker.getSupportFragmentManager()
                .findFragmentById(R.id.galleryFragmentContainerId);
        HostDevice.waitFor(() -> media.getRecyclerView().getAdapter().getItemCount() == 1);
        media.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        // Picking the clip leads to TrimVideoActivity, whose upload button sends the result on to
        // the filters.
        TrimVideoActivity trim = start(TrimVideoActivity.class, shadowOf(picker).getNextStartedActivity());
        trim.findViewById(R.id.upload_media_btn).performClick();
        HostDevice.waitFor(() -> shadowOf(trim).peekNextStartedActivity() != null);
        assertEquals(VideoFiltersActivity.class.getName(), shadowOf(trim).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Two taps on the video row with no layout pass between them must leave video mode selected.
     */
    @Test
    public void aModeTappedTwiceBeforeTheListIsLaidOutAgainStaysSelected() {
        RecyclerView modes = (RecyclerView) activity.findViewById(R.id.mode_list);
        // Rows follow the order of the Mode enum, so a mode's ordinal is its adapter position.
        View video = modes.findViewHolderForAdapterPosition(Mode.VIDEO.ordinal()).itemView;

        video.performClick();
        video.performClick();

        // getMode returns the mode's label, compared here with the string resource the enum names.
        assertEquals(app.getString(Mode.VIDEO.getConstName()), activity.getMode());
    }

    /**
     * Selecting relies on the row for that ordinal being laid out; otherwise
     * findViewHolderForAdapterPosition returns null and the click throws.
     */
    private void selectMode(Mode mode) {
        RecyclerView modes = (RecyclerView) activity.findViewById(R.id.mode_list);
        modes.findViewHolderForAdapterPosition(mode.ordinal()).itemView.performClick();
    }

    /**
     * Starts the screen that the app's intent resolves to, as the phone does.
     */
    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // The manifest must route the intent to this screen. setClassName then gives the intent
        // the component the started screen would see.
        assertEquals(screen.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        T started = Robolectric.buildActivity(screen, intent.setClassName(app, screen.getName())).setup().get();
        // Idling runs the work the new screen posted during setup before the test touches it.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /**
     * Waits until the server's masks are unpacked and shown, and returns the masks shown.
     */
    private List<MaskStream.Mask> waitForServerMasks() throws InterruptedException {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.mask_container);
        final MaskListAdapter adapter = (MaskListAdapter) list.getAdapter();
        // The wait ends when the list holds three entries and the last one, dog, has an unpacked
        // path.
        HostDevice.waitFor(() -> adapter.getItemCount() == 3 && adapter.getMasks().get(2).getUzippedArchivePath() != null);
        // The third row must also be laid out, since tests click it through its view holder.
        assertNotNull(list.findViewHolderForAdapterPosition(2));
        return adapter.getMasks();
    }

    /**
     * The engine stand-in whose first Init fails, as a native engine's may.
     */
    @Implements(className = "ru.pelraro.voip2.VoipImpl2", isInAndroidSdk = false)
    public static class EngineInitFailsOnce extends VoipEngineStandIn {
        /**
         * The flag starts false and is static. NativeInit returns false on its first call and true
         * on every later one, and nothing here resets the flag.
         */
        private static boolean failed;

        @Implementation
        protected static boolean NativeInit() {
            boolean ok = failed;
            failed = true;
            return ok;
        }
    }

    /**
     * Robolectric's legacy Bitmap copies pixels from a buffer only with 4 bytes per pixel; this
     * one also reads RGB_565 pixels (2 bytes each, little-endian, as a phone does), the format of
     * the engine's still image.
     */
    @Implements(value = Bitmap.class, isInAndroidSdk = false)
    public static class ShadowRgb565Bitmap extends ShadowLegacyBitmap {
        @Implementation
        @Override
        protected void copyPixelsFromBuffer(Buffer src) {
            // Every other config keeps Robolectric's own copy.
            if (getConfig() != Bitmap.Config.RGB_565) {
                super.copyPixelsFromBuffer(src);
                return;
            }
            // order() sets the byte order on the passed buffer itself. The cast requires a
            // ByteBuffer, and the buffer must hold at least 2 bytes per pixel, or getShort throws.
            ByteBuffer bytes = ((ByteBuffer) src).order(ByteOrder.LITTLE_ENDIAN);
            int[] colors = new int[getWidth() * getHeight()];
            for (int i = 0; i < colors.length; i++) {
                // Masking with 0xffff turns the sign-extended short back into its unsigned 16
                // bits.
                int pixel = bytes.getShort() & 0xffff;
                // Red is the top 5 bits, green the middle 6 and blue the low 5, each shifted up to
                // 8 bits. For example, the bytes 0x00 0xF8 read little-endian give 0xF800, which
                // becomes red 31<<3 = 248, green 0 and blue 0, while 0xFFFF gives (248, 252, 248).
                colors[i] = Color.rgb((pixel >> 11) << 3, ((pixel >> 5) & 0x3f) << 2, (pixel & 0x1f) << 3);
            }
            // Pixels are filled row by row, width values per row, in the order they were read.
            setPixels(colors, 0, getWidth(), 0, 0, getWidth(), getHeight());
        }
    }
}
