/*
 * Uploads one file with ArtistoUploadPhotoCommand when the loader runs in the background and
 * returns the command's status. The file passed at construction is the only input.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.net.ArtistoUploadPhotoCommand;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class FileUploadLoader extends CommandStatusLoader {

    public FileUploadLoader(Context context, File params) {
        super(context, params);
    }

    @Override
    public CommandStatus<?> loadInBackground() {
        return executeFileUpload();
    }

    public CommandStatus<?> executeFileUpload() {
        return new ArtistoUploadPhotoCommand(getContext(), (File) getParams()).execute();
    }

}
