/*
 * Tests HotListActivity against a local ApiServer started on a free port in setUp and stopped in
 * tearDown, with HostDevice.useHost pointing the app at it. process uploads a 32x32 JPEG through
 * PhotoUploadLoader, applies a filter with ApplyPhotoFilterCommand, and polls
 * PhotoFilterStatusCommand until the result is ready, so that the feed has entries. The first test
 * checks the newest row's text, its decoded image and the link that a tap opens. The second serves
 * a non-feed reply from a JDK HttpServer, checks the retry button and toast, then points back at
 * the working server and retries.
 */
package com.zenteno.artisto.app;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.drawable.ArrayDrawable;
import com.facebook.drawee.drawable.DrawableParent;
import com.facebook.drawee.view.SimpleDraweeView;
import com.smaper.artisto.R;
import com.sun.net.httpserver.HttpServer;
import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.cmd.BaseCmd;
import com.zenteno.artisto.cmd.net.ApplyPhotoFilterCommand;
import com.zenteno.artisto.cmd.net.BaseApplyFilterCommand;
import com.zenteno.artisto.cmd.net.BaseFilterStatusCommand;
import com.zenteno.artisto.cmd.net.PhotoFilterStatusCommand;
import com.zenteno.artisto.cmd.net.UploadMediaCommandBase;
import com.zenteno.artisto.content.PhotoUploadLoader;
import com.zenteno.artisto.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "most popular" feed against the API server stand-in, which lists what it has processed.
 */
@RunWith(RobolectricTestRunner.class)
public class HotListActivityTest {

    private Application app;
    private ApiServer server;
    /**
     * Holds "localhost:" plus the port that start(0) returned; useHost receives it, and the
     * expected link pattern is built from it.
     */
    private String host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostDevice.setUp(app);
        server = new ApiServer(null);
        // Port 0 lets the server bind any free port, and the port it reports is put into the host
        // string.
        host = "localhost:" + server.start(0);
        HostDevice.useHost(app, host);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void feedListsTheProcessedPhotosAndATapOpensThePostsLink() throws Exception {
        // Filters are applied one after the other, sepia first, so invert is the newest entry and
        // should head the list.
        process("sepia");
        process("invert");

        HotListActivity activity = Robolectric.buildActivity(HotListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.content_hot_list);
        HostDevice.waitFor(() -> list.getAdapter().getItemCount() == 2);

        // The newest first.
        View post = list.getChildAt(0);
        // The first row is the invert result, which the feed shows with the text "Negative".
        assertEquals("Negative", ((TextView) post.findViewById(R.id.post_message)).getText().toString());
        assertEquals("via Artisto", ((TextView) post.findViewById(R.id.post_date_and_source)).getText().toString());
        // The processed 32x32 photo, fetched and decoded by Fresco into the row's image view.
        final Drawable image = ((SimpleDraweeView) post.findViewById(R.id.post_image)).getTopLevelDrawable();
        // Fresco fetches and decodes the image off the main thread, so the test waits until a
        // bitmap turns up somewhere in the drawable tree.
        HostDevice.waitFor(() -> bitmapOf(image) != null);
        assertEquals(32, bitmapOf(image).getWidth());
        post.performClick();
        // The tap starts its activity straight away, so the intent is read without waiting.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // \w+ matches the one path segment between results and the file name; the data string is
        // passed as the failure message.
        assertTrue(opened.getDataString(), opened.getDataString().matches("http://" + host + "/results/\\w+/invert.jpg"));
    }

    @Test
    public void aReplyInAWrongFormatShowsTheRetryButtonWhichLoadsAgain() throws Exception {
        // Port 0 picks a free loopback port, and a backlog of 0 makes the JDK server use the
        // system default.
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/", exchange -> {
            byte[] reply = "not a stream".getBytes();
            // Sending the exact length lets the client read the body to its end; the bytes are
            // plain text, not a feed.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        bad.start();
        try {
            HostDevice.useHost(app, "localhost:" + bad.getAddress().getPort());
            HotListActivity activity = Robolectric.buildActivity(HotListActivity.class).setup().get();
            final View retry = activity.findViewById(R.id.content_retry_load_button);
            final View loading = activity.findViewById(R.id.content_loading_in_progress);
            HostDevice.waitFor(() -> retry.getVisibility() == View.VISIBLE);
            assertEquals(app.getString(R.string.incorrent_resp_format), ShadowToast.getTextOfLatestToast());

            // The host is switched back before the retry, so the reload reaches the working
            // server.
            HostDevice.useHost(app, host);
            retry.performClick();
            // The loading view is visible right after the click, before any reply has arrived.
            assertEquals(View.VISIBLE, loading.getVisibility());
            HostDevice.waitFor(() -> loading.getVisibility() == View.INVISIBLE);
            assertEquals(View.GONE, retry.getVisibility());
        } finally {
            // The bad server is stopped with no delay even when an assertion above fails.
            bad.stop(0);
        }
    }

    /**
     * Walks the drawable tree depth first. A BitmapDrawable yields its bitmap, and a
     * DrawableParent recurses into its one child. An ArrayDrawable tries its layers in order and
     * returns the first bitmap found. Any other drawable, null included, yields null.
     */
    private static Bitmap bitmapOf(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof DrawableParent) {
            return bitmapOf(((DrawableParent) drawable).getDrawable());
        }
        // The instanceof test sits in the loop condition, so for any drawable that is not an
        // ArrayDrawable the loop body never runs.
        for (int i = 0; drawable instanceof ArrayDrawable && i < ((ArrayDrawable) drawable).getNumberOfLayers(); i++) {
            Bitmap bitmap = bitmapOf(((ArrayDrawable) drawable).getDrawable(i));
            if (bitmap != null) {
                return bitmap;
            }
        }
        return null;
    }

    /**
     * Uploads a photo and applies a filter through the app's commands, and waits until the
     * server has finished it.
     */
    private void process(String filterId) throws Exception {
        // The same file is overwritten on each call, which works because the upload runs
        // synchronously and has read the file before the next call.
        File photo = new File(app.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        CommandStatus<?> upload = (CommandStatus<?>) new PhotoUploadLoader(app, new UploadMediaCommandBase.Params(photo))
                .loadInBackground();
        // The upload's data is the file id that both the apply command and the status command use.
        String fileId = (String) upload.getData();
        // The upload status is the failure message, so a failed apply also shows what the upload
        // returned.
        assertTrue(String.valueOf(upload), BaseCmd.statusOK(new ApplyPhotoFilterCommand(app,
                new BaseApplyFilterCommand.Params(fileId, filterId, true)).execute()));
        // 100 polls 100 ms apart give the server about ten seconds before the filter is reported
        // as not processed.
        for (int i = 0; i < 100; i++) {
            CommandStatus<?> status = new PhotoFilterStatusCommand(app, fileId).execute();
            if (((BaseFilterStatusCommand.Result) status.getData()).isReady()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(filterId + " not processed");
    }
}
