/*
 * Loads the filter list; this loader takes no params.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.net.FetchPhotoFiltersCommand;
import com.zenteno.artisto.cmd.net.FetchVideoFiltersCommand;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class FetchFiltersLoader extends CommandLoader {

    public FetchFiltersLoader(Context context) {
        super(context, null);
    }

    @Override
    public Object loadInBackground() {
        return fetchFilters();
    }

    public CommandStatus<?> fetchFilters() {
        // The video-mode setting is read on each load, so a mode change takes effect on the next
        // load.
        return (CommandStatus<?>) (isVideo() ? new FetchVideoFiltersCommand(getContext())
                : new FetchPhotoFiltersCommand(getContext())).execute();
    }

}
