/*
 * Status poll that requests /v1/status through its ClassAliases path, with BaseFilterStatusCommand
 * adding the params as the "id" query parameter.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ClassAliases;

@ClassAliases(values = {"v1", "status"})
public class PhotoFilterStatusCommand extends BaseFilterStatusCommand {
    public PhotoFilterStatusCommand(Context context, String params) {
        super(context, params);
    }
}
