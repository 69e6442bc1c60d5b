/*
 * Uploads its file through UploadMediaCommand with the multipart file part named image; all
 * request and reply handling is inherited.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.ClassAliases;

@ClassAliases(values = {"v1", "upload"})
public class UploadPhotoCommand extends UploadMediaCommand {

    public UploadPhotoCommand(final Context context, final File file) {
        super(context, file);
    }

    @Override
    protected String getMediaArgKey() {
        return "image";
    }
}
