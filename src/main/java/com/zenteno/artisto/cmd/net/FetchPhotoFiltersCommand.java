/*
 * Declares the single path segment "styles.json" through ClassAliases, which
 * NetworkCommandBase.appendUrlPath turns into the request path; all other behaviour comes from
 * BaseFetchFiltersCommand.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ClassAliases;

@ClassAliases(values = "styles.json")
public class FetchPhotoFiltersCommand extends BaseFetchFiltersCommand {
    public FetchPhotoFiltersCommand(Context context) {
        super(context);
    }
}
