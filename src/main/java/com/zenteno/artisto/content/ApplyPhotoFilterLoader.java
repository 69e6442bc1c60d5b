/*
 * Loader for photo filtering: FilterCommandLoader executes whatever createCommand returns in the
 * background, and this class supplies an ApplyPhotoFilterCmd built from its context and params.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.ApplyFilterCmdBase;
import com.zenteno.artisto.cmd.net.ApplyPhotoFilterCmd;

public class ApplyPhotoFilterLoader extends FilterCommandLoader {
    public ApplyPhotoFilterLoader(Context context, FilterParams params) {
        super(context, params);
    }

    @Override
    protected ApplyFilterCmdBase createCommand() {
        return new ApplyPhotoFilterCmd(getContext(), getParams());
    }
}
