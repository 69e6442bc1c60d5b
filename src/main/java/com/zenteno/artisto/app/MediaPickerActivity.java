package com.zenteno.artisto.app;

import android.os.Bundle;

import com.smaper.artisto.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;

/**
 * Gallery picker screen, opened for a result from the camera screen.
 */
public class MediaPickerActivity extends AbstractArtistoActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_picker_activity);
        applyPrimaryColor();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.pop_slide_out, R.anim.pop_slide_in);
    }

    @Override
    @Analytics
    public void onBackPressed() {
        super.onBackPressed();
        final Map<String, String> attributes = new LinkedHashMap<>();
        // Only a subclass implementing AnalyticsExempt skips the event. It is logged after the
        // back handling, with no attributes.
        if (!(this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).logEvent("Back_From_Gallery_Action", attributes);
        }
    }
}
