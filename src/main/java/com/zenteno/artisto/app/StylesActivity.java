/*
 * Drives a single loader. onCreate registers it by its Loaders id, onCreateLoader builds the
 * fetch, and onLoadFinished swaps in the pager only when the status is OK; a failed status leaves
 * the container as the layout defines it.
 */
package com.zenteno.artisto.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.smaper.artisto.R;
import com.zenteno.artisto.cmd.BaseCmd;
import com.zenteno.artisto.content.FetchFiltersLoader;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.entity.Filter;
import com.zenteno.artisto.fragment.AllFiltersPagerFragment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Shows the styles layout on top of the base activity setup. The styles pager gets the server's
 * filter list as its "cached_styles" once that list has loaded.
 */
public class StylesActivity extends AbstractArtistoActivity implements LoaderManager.LoaderCallbacks<CommandStatus<?>> {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.styles_activity);
        // initLoader reuses an existing loader for this id after a configuration change, so a
        // rotation gets the last result again instead of fetching anew.
        getSupportLoaderManager().initLoader(Loaders.GET_STYLES_FROM_SERVER.getId(), null, this);
    }

    @Override
    public Loader<CommandStatus<?>> onCreateLoader(int id, Bundle args) {
        return new FetchFiltersLoader(getApplicationContext());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader<CommandStatus<?>> loader, CommandStatus<?> data) {
        if (BaseCmd.statusOK(data)) {
            Bundle args = new Bundle();
            // Unchecked cast: getData must hold a List of Filter. It is copied into an ArrayList
            // because the Bundle needs that type for a parcelable list.
            args.putParcelableArrayList("cached_styles", new ArrayList<>((List<Filter>) data.getData()));
            Fragment pager = new AllFiltersPagerFragment();
            pager.setArguments(args);
            // commitAllowingStateLoss is used because a load can finish after state is saved,
            // where a plain commit would throw.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, pager).commitAllowingStateLoss();
        }
    }

    @Override
    public void onLoaderReset(Loader<CommandStatus<?>> loader) {
    }
}
