/*
 * Runs AfterSharingActivity through its first-share, second-share and sixth-share branches. Each
 * branch is chosen by how many times SharingCounter.nextAction has been called on the app before
 * afterShare makes its own call. The checks read the screen's texts and button visibility and the
 * intents it starts. The last check looks at the last "AfterShare_Screen_Action" line under the
 * "Analytics" log tag. The second-share test also needs the local API server, for the feed the
 * screen loads.
 */
package com.zenteno.artisto.app;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.smaper.artisto.R;
import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.content.SharingCounter;
import com.zenteno.artisto.stub.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen after a share. Nothing in the app starts it yet; it is started as the end of a
 * share would start it: with the node that SharingCounter picks for that share.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterSharingActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test starts from a freshly prepared host device, with the browser and the app for
        // shared text installed.
        HostDevice.setUp(app);
    }

    @Test
    public void firstShareAsksToTellFriendsAndShareSendsTheAppsText() {
        // This afterShare is the test's first nextAction call, so the node is the first share's.
        AfterSharingActivity activity = Robolectric.buildActivity(AfterSharingActivity.class, afterShare()).setup().get();
        assertTexts(activity, R.string.hurray, R.string.tell_friends);
        assertShown(activity, View.GONE, View.VISIBLE, View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.most_popular_container).getVisibility());

        click(activity, R.id.center_btn);

        // The started intent is a chooser; the real share intent travels in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.sharing_intent_text), share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertTrue(activity.isFinishing());
        assertLogged("type", "Share", "tellFriends", "true");
    }

    @Test
    public void secondShareShowsTheHotFeed() throws Exception {
        // The masks folder is null, so the server has none; stopping it in finally frees the port
        // even when an assertion fails.
        ApiServer server = HostDevice.startServer(app, null);
        try {
            // This call plus the one inside afterShare makes this the second share.
            SharingCounter.nextAction(app);
            AfterSharingActivity activity = Robolectric.buildActivity(AfterSharingActivity.class, afterShare()).setup().get();
            assertTexts(activity, R.string.hurray, R.string.see_what_others_are_sharing);
            assertShown(activity, View.GONE, View.GONE, View.GONE);
            final View loading = activity.findViewById(R.id.content_loading_in_progress);
            // Runs the main looper for up to 10 s while the feed loads from the local server.
            HostDevice.waitFor(() -> loading.getVisibility() == View.INVISIBLE);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.most_popular_container).getVisibility());
            // A hidden retry button shows that the load did not fail.
            assertEquals(View.GONE, activity.findViewById(R.id.content_retry_load_button).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void sixthShareAsksForARatingThenOpensFeedbackOrTheStoreOrCloses() {
        // Five calls here, and afterShare makes the sixth.
        for (int share = 1; share <= 5; share++) {
            SharingCounter.nextAction(app);
        }
        // One intent serves both screens below, so both get the sixth node without moving the
        // counter on again.
        Intent intent = afterShare();

        // "Not really" leads to feedback.
        AfterSharingActivity activity = Robolectric.buildActivity(AfterSharingActivity.class, intent).setup().get();
        assertTexts(activity, R.string.hurray, R.string.enjoy_app);
        assertShown(activity, View.VISIBLE, View.VISIBLE, View.GONE);
        click(activity, R.id.left_btn);
        assertLogged("type", "Rate", "enjoy", "false");
        // After "Not really" the title switches to the empty string and the subtitle to the
        // feedback question.
        assertTexts(activity, R.string.empty, R.string.give_feedback_question);
        click(activity, R.id.center_btn);
        Intent feedback = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals(app.getString(R.string.give_feedback_url) + "?app_lang=en", feedback.getDataString());

        // "Yeah" leads to the store; with no store app, to its web page.
        activity = Robolectric.buildActivity(AfterSharingActivity.class, intent).setup().get();
        // A new screen for the same node starts again at the rating question, where the center
        // button means "Yeah".
        click(activity, R.id.center_btn);
        assertLogged("type", "Rate", "enjoy", "true");
        assertTexts(activity, R.string.cool, R.string.rate_app_question);
        click(activity, R.id.center_btn);
        // The store link names the app's package, com.smaper.artisto.
        assertEquals("https://play.google.com/store/apps/details?id=com.smaper.artisto",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // On the rate question the left button closes the screen.
        click(activity, R.id.left_btn);
        assertTrue(activity.isFinishing());
    }

    /**
     * Every call advances SharingCounter, so a second call in one test would give a later node.
     */
    private Intent afterShare() {
        return new Intent(app, AfterSharingActivity.class)
                .putExtra("extra_action_node", SharingCounter.nextAction(app).name());
    }

    private static void click(AfterSharingActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private void assertTexts(AfterSharingActivity activity, int title, int subtitle) {
        assertEquals(app.getString(title), ((TextView) activity.findViewById(R.id.after_sharing_title)).getText().toString());
        assertEquals(app.getString(subtitle), ((TextView) activity.findViewById(R.id.after_sharing_subtitle)).getText().toString());
    }

    private static void assertShown(AfterSharingActivity activity, int left, int center, int right) {
        assertEquals(left, activity.findViewById(R.id.left_btn).getVisibility());
        assertEquals(center, activity.findViewById(R.id.center_btn).getVisibility());
        assertEquals(right, activity.findViewById(R.id.right_btn).getVisibility());
    }

    /**
     * The last button event carries the parameters of the node that was clicked.
     */
    private static void assertLogged(String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        // Arguments are read as key, value pairs; an odd count makes keysAndValues[i + 1] throw.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // Only this screen's button events are kept; other trackers' lines and other events
            // are ignored.
            if (item.msg.startsWith("event: AfterShare_Screen_Action")) {
                events.add(item.msg);
            }
        }
        // The expected line is the HashMap's own toString, e.g. type=Rate and enjoy=false inside
        // braces. With no matching events, get(-1) throws before any comparison.
        assertEquals("event: AfterShare_Screen_Action " + params, events.get(events.size() - 1));
    }
}
