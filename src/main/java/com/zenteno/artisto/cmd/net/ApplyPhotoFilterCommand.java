/*
 * The photo variant of the filter request; it differs from the video variant only in its
 * ClassAliases values.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ClassAliases;

@ClassAliases(values = {"v1", "process"})
public class ApplyPhotoFilterCommand extends BaseApplyFilterCommand {

    public ApplyPhotoFilterCommand(Context context, Params params) {
        super(context, params);
    }
}
