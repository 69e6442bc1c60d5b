package com.zenteno.artisto.content;

import android.content.Context;
import android.provider.MediaStore;

import com.zenteno.artisto.cmd.LoadMaskFilesCommand;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class MediaStoreLoader extends CommandStatusLoader {

    public MediaStoreLoader(Context context, LoadMaskFilesCommand.LoadParams loadParams) {
        super(context, loadParams);
    }

    /**
     * Default query: external images, starting at offset 0, at most 20 items.
     */
    public MediaStoreLoader(Context context) {
        this(context, new LoadMaskFilesCommand.LoadParams(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new OffsetAndLimit(0, 20)));
    }

    @Override
    public CommandStatus<?> loadInBackground() {
        return executeMediaQuery();
    }

    public CommandStatus<?> executeMediaQuery() {
        // The cast relies on the constructor having stored LoadMaskFilesCommand.LoadParams.
        return new LoadMaskFilesCommand(getContext(), (LoadMaskFilesCommand.LoadParams) getParams()).execute();
    }

}
