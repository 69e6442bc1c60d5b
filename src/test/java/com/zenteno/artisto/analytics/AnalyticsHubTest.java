/*
 * Checks that one analytics call fans out to several trackers, each writing its own line under the
 * "Analytics" log tag. The test builds a plain Activity and gets its logger. It starts a session,
 * logs one event with parameters and one without, then reads back the tag's log lines.
 */
package com.zenteno.artisto.analytics;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.analytics.EventLogger;
import ru.pelraro.analytics.EventLoggers;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsHubTest {

    @Test
    public void eventsFromAnActivityReachTheTrackers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventLogger logger = EventLoggers.getEventLogger(activity);
        logger.startSession(activity);
        logger.logEvent("Crop_Photo_Error", Collections.singletonMap("reason", "decode"));
        logger.logEvent("Share_VK_Action", null);

        List<String> recorded = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            recorded.add(item.msg);
        }
        // Each event is expected under two prefixes ("event:" and "error:" or "user:"); an event
        // with null parameters prints no braces. containsAll ignores order and extra lines, and
        // the failure message lists every recorded line.
        assertTrue(recorded.toString(), recorded.containsAll(Arrays.asList("screen: shown Activity", "session: started",
                "event: Crop_Photo_Error {reason=decode}", "error: Crop_Photo_Error {reason=decode}",
                "event: Share_VK_Action", "user: Share_VK_Action")));
    }
}
