/*
 * Its ClassAliases values give the path segments v1, video and styles.json, in that order, for
 * NetworkCommandBase.appendUrlPath; all other behaviour comes from BaseFetchFiltersCommand.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ClassAliases;

@ClassAliases(values = {"v1", "video", "styles.json"})
public class FetchVideoFiltersCommand extends BaseFetchFiltersCommand {
    public FetchVideoFiltersCommand(Context context) {
        super(context);
    }
}
