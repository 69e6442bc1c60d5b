/*
 * Uploads a video through the inherited media-upload flow, sent to the v1/video/upload path
 * segments with the binary body part named "video".
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ApiPath;

@ApiPath(pathSegments = {"v1", "video", "upload"})
public class ArtistoUploadVideoCommand<T extends UploadMediaCommandBase.Params> extends ArtistoUploadMediaCommand<T> {

    public ArtistoUploadVideoCommand(Context context, T params) {
        super(context, params);
    }

    @Override
    protected String getBinaryBodyName() {
        return "video";
    }
}
