/*
 * Queries media through LoadImagesCommand using the loader params.
 */
package com.zenteno.artisto.content;

import android.content.Context;
import android.provider.MediaStore;

import com.zenteno.artisto.cmd.LoadImagesCommand;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class MediaFilesLoader extends CommandLoader {

    public MediaFilesLoader(Context context) {
        // Defaults to external images with an OffsetAndLimit of offset 0 and limit 20.
        this(context, new LoadImagesCommand.LoadImagesParams(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new OffsetAndLimit(0, 20)));
    }

    public MediaFilesLoader(Context context, LoadImagesCommand.LoadImagesParams params) {
        super(context, params);
    }

    @Override
    public Object loadInBackground() {
        return queryMedia();
    }

    public CommandStatus<?> queryMedia() {
        // The raw loader params must be LoadImagesParams, which both constructors ensure.
        return (CommandStatus<?>) new LoadImagesCommand(getContext(), ((LoadImagesCommand.LoadImagesParams) getParams())).execute();
    }
}
