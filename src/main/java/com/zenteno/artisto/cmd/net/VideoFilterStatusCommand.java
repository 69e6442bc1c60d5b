/*
 * Adds nothing beyond its ClassAliases values; the params string, which FilterStatusLoader fills
 * with a file id, goes unchanged to BaseFilterStatusCommand.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ClassAliases;

@ClassAliases(values = {"v1", "video", "status"})
public class VideoFilterStatusCommand extends BaseFilterStatusCommand {
    public VideoFilterStatusCommand(final Context context, final String params) {
        super(context, params);
    }
}
