/*
 * Reuses the inherited filter fetch, changing only the filters JSON key to "loop_styles".
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;

public class FetchBoomerangFiltersCommand extends FetchRbFiltersCommand {

    @Override
    protected String getFiltersJsonKey() {
        return "loop_styles";
    }

    public FetchBoomerangFiltersCommand(Context context) {
        super(context);
    }
}
