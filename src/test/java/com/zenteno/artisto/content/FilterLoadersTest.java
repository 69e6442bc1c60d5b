/*
 * Calls the photo and video filter loaders and commands directly against an ApiServer started for
 * each test. setUp writes a 64x64 gradient JPEG. Each test uploads a file and then either lists
 * filters, applies one and reads the downloaded result, or drives a failing case. The photo chain
 * runs through loadInBackground; the video chain runs through methods such as uploadVideo,
 * executeFilter and pollFilterStatus. filterParams builds the photo parameters, and find picks a
 * filter by server id.
 */
package com.zenteno.artisto.content;

import android.app.Application;
import android.preference.PreferenceManager;

import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.cmd.ApplyFilterCmdBase;
import com.zenteno.artisto.cmd.BaseCmd;
import com.zenteno.artisto.cmd.MoveFileCommand;
import com.zenteno.artisto.cmd.net.ApplyPhotoFilterCmd;
import com.zenteno.artisto.cmd.net.BaseApplyFilterCommand;
import com.zenteno.artisto.cmd.net.FetchFiltersCommandBase;
import com.zenteno.artisto.cmd.net.UploadMediaCommand;
import com.zenteno.artisto.cmd.net.UploadMediaCommandBase;
import com.zenteno.artisto.content.entity.Filter;
import com.zenteno.artisto.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The filter loaders against the API server stand-in: upload, filter list, apply, poll and
 * download, as the filter screens run them.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterLoadersTest {

    private Application app;
    private ApiServer server;
    private File photo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostDevice.setUp(app);
        server = HostDevice.startServer(app, null);
        final BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // Red rises with x and green with y in steps of 4, while blue stays at 0x40. At
                // (40, 20) that gives red 160, green 80 and blue 64.
                image.setRGB(x, y, (x * 4) << 16 | (y * 4) << 8 | 0x40);
            }
        }
        photo = new File(app.getCacheDir(), "photo.jpg");
        ImageIO.write(image, "jpg", photo);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void photoUploadFiltersApplyAndDownloadGiveTheFilteredPhotoAlsoForAnUnknownId() throws Exception {
        // The photo upload's data is the file id as a String.
        final CommandStatus<?> upload = (CommandStatus<?>) new PhotoUploadLoader(app, new UploadMediaCommandBase.Params(photo)).loadInBackground();
        assertTrue(String.valueOf(upload), BaseCmd.statusOK(upload));

        final CommandStatus<?> filters = new PhotoFiltersLoader(app).loadInBackground();
        assertTrue(String.valueOf(filters), BaseCmd.statusOK(filters));
        // Picks the invert filter by id; its hashtag differs from its id.
        final Filter invert = find(((FetchFiltersCommandBase.Result) filters.getData()).getFilters(), "invert");
        assertEquals("negative", invert.getSharingHashTag());
        // Fetching filters also stores the video length limit in the default preferences.
        assertEquals(15000, PreferenceManager.getDefaultSharedPreferences(app).getLong("key_pref_video_limit", 0));

        final CommandStatus<?> applied = new ApplyPhotoFilterLoader(app, filterParams((String) upload.getData(), invert.getServerId(), photo))
                .loadInBackground();

        assertTrue(String.valueOf(applied), BaseCmd.statusOK(applied));
        final ApplyFilterCmdBase.ApplyFilterResult result = (ApplyFilterCmdBase.ApplyFilterResult) applied.getData();
        // When the server knows the id, the result keeps the id the filter was applied to.
        assertEquals(upload.getData(), result.getFileId());
        final int source = ImageIO.read(photo).getRGB(40, 20);
        final int filtered = ImageIO.read(result.getFileAndUri().getFile()).getRGB(40, 20);
        // Shifts of 0, 8 and 16 pick blue, green and red. Each channel must be 255 minus the
        // source value within 24, to allow for JPEG loss, so red 160 must come back near 95.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(255 - (source >> shift & 0xFF), filtered >> shift & 0xFF, 24);
        }

        // An id the server does not know is uploaded again and the filter applied to the new id.
        final CommandStatus<?> again = new ApplyPhotoFilterLoader(app, filterParams("unknown", "gray", photo)).loadInBackground();
        assertTrue(String.valueOf(again), BaseCmd.statusOK(again));
        // The result carries the new id from the re-upload.
        assertNotEquals("unknown", ((ApplyFilterCmdBase.ApplyFilterResult) again.getData()).getFileId());
    }

    @Test
    public void videoUploadApplyAndStatusPollDownloadTheFilteredVideo() throws Exception {
        final File video = HostDevice.recordVideo(new File(app.getCacheDir(), "video.mp4"),
                "testsrc=size=64x64:rate=10", "-t", "0.5");
        // uploadVideo returns an UploadMediaCommand.Result holding the id, unlike the photo
        // upload's plain string.
        final CommandStatus<?> upload = new UploadVideoLoader(app, video).uploadVideo();
        assertTrue(String.valueOf(upload), BaseCmd.statusOK(upload));
        final String fileId = ((UploadMediaCommand.Result) upload.getData()).getUploadedFileId();

        final CommandStatus<?> filters = new FetchFiltersLoader(app).fetchFilters();
        // The video filter list is the status data itself, and its preview urls point at the local
        // server.
        final Filter mirror = find((List<?>) filters.getData(), "mirror");
        assertTrue(mirror.getUrl(), mirror.getUrl().startsWith("http://localhost:"));

        final CommandStatus<?> applied = new ApplyFilterLoader(app,
                new BaseApplyFilterCommand.Params(fileId, mirror.getServerId(), false), "video.mp4", video).executeFilter();
        assertTrue(String.valueOf(applied), BaseCmd.statusOK(applied));
        final File result = ((MoveFileCommand.FileAndUri) applied.getData()).getFile();
        assertTrue(result.length() > 0);
        // A length different from the source's shows that the filter changed the video.
        assertNotEquals(video.length(), result.length());

        // The finished job is polled again, as the processing screen does, and saved once more.
        final CommandStatus<?> polled = new FilterStatusLoader(app, new FilterStatusLoader.FileIdAndAlias(fileId, "video.mp4"))
                .pollFilterStatus();
        assertTrue(String.valueOf(polled), BaseCmd.statusOK(polled));
        // Polling the finished job saves a file of the same length as the first result.
        assertEquals(result.length(), ((MoveFileCommand.FileAndUri) polled.getData()).getFile().length());
    }

    @Test
    public void aVideoTheServerFailsOnIsUploadedOnceMoreThenStopsWithTheFailure() throws Exception {
        // The stand-in's ffmpeg fails on a text; the chain must not upload it again and again.
        final File text = new File(app.getCacheDir(), "note.mp4");
        Files.write(text.toPath(), "not a video".getBytes(StandardCharsets.UTF_8));
        // The text is uploaded like a video, and its id is then used for the apply.
        final CommandStatus<?> upload = new UploadVideoLoader(app, text).uploadVideo();
        final String fileId = ((UploadMediaCommand.Result) upload.getData()).getUploadedFileId();
        final ApplyFilterLoader loader = new ApplyFilterLoader(app,
                new BaseApplyFilterCommand.Params(fileId, "mirror", false), "note.mp4", text);
        // A single worker with a 30 s limit turns an endless re-upload loop into a
        // TimeoutException instead of a hung test.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            final CommandStatus<?> failed = executor.submit(loader::executeFilter).get(30, TimeUnit.SECONDS);

            // The failure comes back as a FAILED status, not as an exception.
            assertTrue(String.valueOf(failed), BaseCmd.statusFAILED(failed));
        } finally {
            // Whatever the outcome, cancelling the loader and interrupting the worker stop
            // anything still running.
            loader.cancelLoad();
            executor.shutdownNow();
        }
    }

    @Test
    public void anUnknownStyleGivesTheServersError() throws Exception {
        final CommandStatus<?> upload = (CommandStatus<?>) new PhotoUploadLoader(app, new UploadMediaCommandBase.Params(photo)).loadInBackground();

        // "retired" is an id the server has no style for.
        final CommandStatus<?> applied = new ApplyPhotoFilterLoader(app, filterParams((String) upload.getData(), "retired", photo))
                .loadInBackground();

        // The status must be exactly ERROR, and its text must name STYLE_NOT_FOUND.
        assertEquals(CommandStatus.ERROR.class, applied.getClass());
        assertTrue(String.valueOf(applied), String.valueOf(applied).contains("STYLE_NOT_FOUND"));
    }

    @Test
    public void failedStatusIsUploadedAgainUntilTheLimitThenStopsWithAnError() throws Exception {
        // The stand-in fails to read a text as a photo. With one re-upload left, the second
        // failed status is the result.
        final File text = new File(app.getCacheDir(), "note.jpg");
        Files.write(text.toPath(), "not a photo".getBytes(StandardCharsets.UTF_8));
        final CommandStatus<?> upload = (CommandStatus<?>) new PhotoUploadLoader(app, new UploadMediaCommandBase.Params(text)).loadInBackground();
        final ApplyPhotoFilterCmd command = new ApplyPhotoFilterCmd(app, filterParams((String) upload.getData(), "gray", text));
        // The re-upload count lives in a private AtomicInteger on ApplyFilterCmdBase; setting it
        // to 9 leaves one re-upload.
        final Field retries = ApplyFilterCmdBase.class.getDeclaredField("mRetryUploadCount");
        retries.setAccessible(true);
        ((AtomicInteger) retries.get(command)).set(9);

        // The first failed status triggers a re-upload and moves the count from 9 to 10. The
        // second failed status is then returned.
        final Object failed = command.execute();

        assertTrue(String.valueOf(failed), BaseCmd.statusFAILED(failed));
        assertEquals(10, ((AtomicInteger) retries.get(command)).get());
    }

    private static FilterCommandLoader.FilterParams filterParams(String fileId, String filterId, File source) {
        // The output file is the source photo itself, and the output name is artisto.jpg.
        return new FilterCommandLoader.FilterParams.Builder()
                .setCommandParams(new BaseApplyFilterCommand.Params(fileId, filterId, true))
                .setOutputName("artisto.jpg")
                .setOutputFile(source)
                .build();
    }

    private static Filter find(List<?> filters, String id) {
        // Searches the list in order by server id; a miss fails with the whole list in the
        // message.
        for (Object filter : filters) {
            if (id.equals(((Filter) filter).getServerId())) {
                return (Filter) filter;
            }
        }
        throw new AssertionError(id + " not in " + filters);
    }
}
