/*
 * Shows a horizontal filter picker. When processing reports completion through openResult, it
 * opens the video processing-and-share screen with the selected filter and processed file. Back
 * either cancels a pending apply and shows the filter list again, or leaves with a cancelled
 * result, which the launching screens use to rebuild their previous step. Every back press is
 * logged as an event.
 */
package com.zenteno.artisto.app;

import android.content.Intent;
import android.os.Bundle;

import com.smaper.artisto.R;
import com.zenteno.artisto.content.entity.Filter;
import com.zenteno.artisto.fragment.HorizontalRecyclerFragment;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.EventLoggers;
import ru.pelraro.analytics.NullContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "VideoFiltersActivity")
public class VideoFiltersActivity extends AbstractArtistoActivity implements ProcessingStarter {

    private static final Log LOG = Log.getLog(VideoFiltersActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_filters_activity);

        // Runs only on first creation; after recreation the fragment manager restores the tagged
        // fragment.
        if (savedInstanceState == null) {
            showFiltersFragment();
        }

        applyPrimaryColor();
    }

    private void showFiltersFragment() {
        HorizontalRecyclerFragment fragment = HorizontalRecyclerFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment,
                        "filters_fragment_tag")
                .commitAllowingStateLoss();
        // Executes at once so findFiltersFragment can see the fragment right away.
        getSupportFragmentManager().executePendingTransactions();
    }

    private HorizontalRecyclerFragment findFiltersFragment() {
        return (HorizontalRecyclerFragment) getSupportFragmentManager().findFragmentByTag("filters_fragment_tag");
    }

    @Override
    public void openResult() {
        // Expects the tagged fragment to exist. A null filter sends a null title and a null
        // current filter.
        Filter filter = findFiltersFragment().getSelectedFilter();
        startActivity(new Intent(this, BaseProcessingAndShareActivity.Video.class).putExtras(getIntent().getExtras())
                .putExtra("bundle_file_and_uri", findFiltersFragment().getProcessedFile())
                .putExtra("bundle_filter_name", filter != null ? filter.getTitle() : null)
                .putExtra("bundle_current_filter", filter)
        );
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        // OK is set after the share screen starts, and this activity is not finished here.
        setResult(RESULT_OK);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.pop_slide_out, R.anim.pop_slide_in);
    }

    @Analytics(type = Analytics.Type.ACTION)
    @Override
    public void onBackPressed() {
        HorizontalRecyclerFragment fragment = findFiltersFragment();
        // When the fragment reports isReadyForApply, back stays on this screen, cancels the apply
        // and shows the filters again.
        if (fragment != null && fragment.isReadyForApply()) {
            dismissFragment(fragment);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }

        // Reached in both branches, so the event is logged whether or not the activity leaves.
        final LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // в params можно добавить детали, если это важно
        if (!((Object) this instanceof NullContext)) {
            EventLoggers.getEventLogger(this).logEvent("Back_From_Filters_Action", params);
        }
    }

    private void dismissFragment(HorizontalRecyclerFragment fragment) {
        fragment.cancelApplyFilter();
        fragment.showFilters();
    }
}
