/*
 * Runs StylesActivity against an ApiServer started for each test. The first test waits for the
 * styles pager and reads each StyleFragment's "style_uri" Filter in adapter order to check the
 * server ids. It then waits until every shown page has hidden its progress. The second test puts
 * AllFiltersPagerFragment on a screen with one cached style whose preview url points at a local
 * socket. It tears the screen down while that preview request is open, and only then answers it
 * with a 404.
 */
package com.zenteno.artisto.app;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.smaper.artisto.R;
import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.content.entity.Filter;
import com.zenteno.artisto.fragment.AllFiltersPagerFragment;
import com.zenteno.artisto.fragment.StyleFragment;
import com.zenteno.artisto.fragment.filterlist.StylesPagerAdapter;
import com.zenteno.artisto.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StylesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = HostDevice.startServer(app, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pagesTheServersStyles() throws Exception {
        ActivityController<StylesActivity> controller = Robolectric.buildActivity(StylesActivity.class).setup();
        StylesActivity activity = controller.get();
        // The pager is not there right after setup, so the test waits for it.
        HostDevice.waitFor(() -> activity.findViewById(R.id.styles_view_pager) != null);

        ViewPager pager = activity.findViewById(R.id.styles_view_pager);
        StylesPagerAdapter adapter = (StylesPagerAdapter) pager.getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Reads the Filter each page was created with, so the order checked is the adapter's
            // page order.
            Filter filter = ((StyleFragment) adapter.getItem(i)).getArguments().getParcelable("style_uri");
            ids.add(filter.getServerId());
        }
        // The ids must come in exactly this order.
        assertEquals(Arrays.asList("gray", "sepia", "invert", "posterize", "mirror", "blur"), ids);
        // Each shown page swaps its progress for the filter's preview once it has come.
        HostDevice.waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).findViewById(R.id.progress).getVisibility() != View.GONE) {
                    return false;
                }
            }
            return true;
        });
        // Takes the screen through its last lifecycle steps before tearDown stops the server.
        controller.pause().stop().destroy();
    }

    @Test
    public void leavingWhileAPreviewLoadsAndThenFailsDoesNotCrash() throws Exception {
        // The shared server is stopped, so the only server answering here is the socket below.
        server.stop();
        // Port 0 lets the system pick a free port, and the socket closes when the try block ends.
        try (ServerSocket slow = new ServerSocket(0)) {
            // A preview server that answers only after the user has left the screen.
            CompletableFuture<Socket> request = CompletableFuture.supplyAsync(() -> {
                try {
                    // Blocks until the screen opens the preview connection, so the future
                    // completes exactly then.
                    return slow.accept();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            ActivityController<StylesActivity> controller = Robolectric.buildActivity(StylesActivity.class).setup();
            Bundle args = new Bundle();
            // One cached style, "gray", whose preview url points at the slow socket's port.
            args.putParcelableArrayList("cached_styles", new ArrayList<>(Collections.singletonList(
                    new Filter().setServerId("gray").setUrl("http://localhost:" + slow.getLocalPort() + "/previews/gray.jpg"))));
            Fragment pager = new AllFiltersPagerFragment();
            pager.setArguments(args);
            // commitNow adds the pager and its pages before it returns.
            controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.container, pager).commitNow();
            HostDevice.waitFor(request::isDone);
            // Kept so its context can be checked after the screen is gone.
            Fragment style = pager.getChildFragmentManager().getFragments().get(0);

            // The screen is destroyed while the preview request is still open.
            controller.pause().stop().destroy();
            try (Socket socket = request.get(); OutputStream out = socket.getOutputStream()) {
                // The late answer is a 404 with an empty body, and closing the socket ends the
                // response.
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            // Gives the failed load time to come back to the destroyed screen.
            HostDevice.run(1000);

            // The page has been detached. Reaching this line also means nothing threw on the test
            // thread along the way.
            assertNull(style.getContext());
        }
    }
}
