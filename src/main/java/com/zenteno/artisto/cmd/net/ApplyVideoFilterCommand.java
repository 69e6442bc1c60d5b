/*
 * The video variant of the filter request; it differs from the photo variant only by the extra
 * "video" alias.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ClassAliases;

@ClassAliases(values = {"v1", "video", "process"})
public class ApplyVideoFilterCommand extends BaseApplyFilterCommand {

    public ApplyVideoFilterCommand(Context context, Params params) {
        super(context, params);
    }
}
