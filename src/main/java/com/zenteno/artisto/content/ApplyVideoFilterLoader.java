/*
 * Loader for video filtering: FilterCommandLoader executes whatever createCommand returns in the
 * background, and this class supplies an ApplyVideoFilterCmd built from its context and params.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.ApplyFilterCmdBase;
import com.zenteno.artisto.cmd.net.ApplyVideoFilterCmd;

public class ApplyVideoFilterLoader extends FilterCommandLoader {
    public ApplyVideoFilterLoader(Context context, FilterParams params) {
        super(context, params);
    }

    @Override
    protected ApplyFilterCmdBase createCommand() {
        return new ApplyVideoFilterCmd(getContext(), getParams());
    }
}
