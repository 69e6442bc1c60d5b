/*
 * Supplies FetchRbFiltersCommand as the fetch command for FiltersLoader, so a load returns that
 * command's status.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.net.FetchFiltersCommandBase;
import com.zenteno.artisto.cmd.net.FetchRbFiltersCommand;

public class PhotoFiltersLoader extends FiltersLoader {

    public PhotoFiltersLoader(Context context) {
        super(context);
    }

    @Override
    protected FetchFiltersCommandBase createFiltersCommand() {
        return new FetchRbFiltersCommand(getContext());
    }

}
