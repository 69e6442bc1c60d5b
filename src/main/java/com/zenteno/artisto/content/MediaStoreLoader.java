/*
 * Queries images through LoadImagesCommand on the loader's background call and returns its status.
 * The constructor without params defaults to the external images content URI.
 */
package com.zenteno.artisto.content;

import android.content.Context;
import android.provider.MediaStore;

import com.zenteno.artisto.cmd.LoadImagesCommand;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class MediaStoreLoader extends CommandStatusLoader {

    public MediaStoreLoader(Context context, LoadImagesCommand.LoadImagesParams loadParams) {
        super(context, loadParams);
    }

    public MediaStoreLoader(Context context) {
        // Default page is OffsetAndLimit(0, 20), passed with the external images URI.
        this(context, new LoadImagesCommand.LoadImagesParams(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new OffsetAndLimit(0, 20)));
    }

    @Override
    public CommandStatus<?> loadInBackground() {
        return executeMediaQuery();
    }

    public CommandStatus<?> executeMediaQuery() {
        // The cast relies on the constructor having stored LoadImagesCommand.LoadImagesParams.
        return (CommandStatus<?>) new LoadImagesCommand(getContext(), (LoadImagesCommand.LoadImagesParams) getParams()).execute();
    }

}
