/*
 * Same upload as UploadMediaCommand with the file part named video; only the part name and
 * ClassAliases values differ from UploadPhotoCommand.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.ClassAliases;

@ClassAliases(values = {"v1", "video", "upload"})
public class UploadVideoCommand extends UploadMediaCommand {

    public UploadVideoCommand(final Context context, final File file) {
        super(context, file);
    }

    @Override
    protected String getMediaArgKey() {
        return "video";
    }
}
