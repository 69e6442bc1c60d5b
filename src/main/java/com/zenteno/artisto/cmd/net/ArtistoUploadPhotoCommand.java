/*
 * Uploads a single image file to the v1/image/upload path, sending it under the binary body name
 * "image" and inheriting the signature field and id parsing of ArtistoUploadMediaCommand.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.ApiPath;

@ApiPath(pathSegments = {"v1", "image", "upload"})
public class ArtistoUploadPhotoCommand extends ArtistoUploadMediaCommand<UploadMediaCommandBase.Params> {

    public ArtistoUploadPhotoCommand(Context context, File image) {
        super(context, new UploadMediaCommandBase.Params(image));
    }

    @Override
    protected String getBinaryBodyName() {
        return "image";
    }
}
