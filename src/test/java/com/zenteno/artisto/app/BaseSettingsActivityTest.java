/*
 * Drives the preference screen through list-row clicks and checks the effects outside it. Turning
 * off the video-mode row changes BaseSettingsActivity.isVideoMode. Typing a host into the host row
 * makes a FetchPhotoFiltersCommand submitted through MediaHolder reach a local ApiServer, and
 * clicking the reset row returns the Artisto API's URL to its default. The server runs only for
 * the test and is stopped in the finally block even when an assertion fails.
 */
package com.zenteno.artisto.app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenteno.artisto.cmd.net.Api;
import com.zenteno.artisto.cmd.net.FetchPhotoFiltersCommand;
import com.zenteno.artisto.content.entity.Filter;
import com.zenteno.artisto.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen: its rows change what the app's setting helpers return and which server a
 * command talks to; the reset row brings the default server back.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsChangeTheHelpersAndTheServerACommandUses() throws Exception {
        final ApiServer server = new ApiServer(null);
        // start(0) returns the port the server listens on, and the host string joins that port to
        // localhost.
        final String host = "localhost:" + server.start(0);
        try {
            final BaseSettingsActivity activity = Robolectric.buildActivity(BaseSettingsActivity.class).setup().get();
            // The test expects one click on the video-mode row to leave isVideoMode false.
            click(activity, "key_pref_is_video_mode");
            assertFalse(BaseSettingsActivity.isVideoMode(app));

            final EditTextPreference hostField = (EditTextPreference) activity.findPreference(
                    "ru.pelraro.preference_host_key_pref_def_artisto_host");
            // The row click opens the field's dialog, so the dialog and its edit text exist only
            // after this line.
            click(activity, hostField.getKey());
            hostField.getEditText().setText(host);
            ((AlertDialog) hostField.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the dialog's OK click save the value before the command
            // reads it.
            shadowOf(Looper.getMainLooper()).idle();

            // get() blocks until the command finishes; any status other than OK fails the test
            // with the status text as the message.
            final CommandStatus<?> status = MediaHolder.get(app).submit(new FetchPhotoFiltersCommand(app)).get();
            assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
            final String url = ((List<Filter>) status.getData()).get(0).getUrl();
            // A filter URL on the chosen host shows that the command went to the local server and
            // not the default one. A newly built settings screen is then used to read the limit
            // summary after the fetch has run.
            assertTrue(url, url.startsWith("http://" + host + "/"));
            // The filter list carries the server's video limit, which the settings screen shows.
            assertEquals("15000 ms", Robolectric.buildActivity(BaseSettingsActivity.class).setup().get()
                    .findPreference("key_pref_video_limit").getSummary().toString());

            // Before the reset, the reset row's summary ends with the chosen host.
            assertTrue(activity.findPreference("key_pref_def_artisto_host").getSummary().toString().endsWith(host));
            click(activity, "key_pref_def_artisto_host");
            assertEquals("http://localhost:8080",
                    Api.ARTISTO.getApiFactory().getApiHostProvider(app).getUrlBuilder().build().toString());
        } finally {
            server.stop();
        }
    }

    /**
     * Clicks the row of the preference with the given key the way the list would, then idles the
     * main looper so the click's effects run. Rows are matched by identity with the object
     * findPreference returns, and the test fails if no row holds it.
     */
    private static void click(BaseSettingsActivity activity, String key) {
        final ListView list = activity.getListView();
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == activity.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + key);
    }
}
