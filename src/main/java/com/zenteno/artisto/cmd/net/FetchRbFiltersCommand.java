package com.zenteno.artisto.cmd.net;

import android.content.Context;

/**
 * The filter list of the RB filters slot, read under "styles"; the photo and the video filter
 * screens both show it.
 */
public class FetchRbFiltersCommand extends FetchFiltersCommandBase {

    public FetchRbFiltersCommand(Context context) {
        super(context);
    }

    @Override
    protected String getFiltersJsonKey() {
        return BaseFetchFiltersCommand.JSON_KEY_STYLES;
    }
}
