/*
 * Makes UploadMediaLoader upload a photo by building ArtistoUploadPhotoCommand. Only the file
 * taken from the upload params is passed to the command.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.net.ArtistoUploadPhotoCommand;
import com.zenteno.artisto.cmd.net.UploadMediaCommandBase;

public class PhotoUploadLoader extends UploadMediaLoader {

    public PhotoUploadLoader(Context context, UploadMediaCommandBase.Params params) {
        super(context, params);
    }

    @Override
    protected UploadMediaCommandBase createCommand() {
        return createPhotoCommand();
    }

    protected ArtistoUploadPhotoCommand createPhotoCommand() {
        return new ArtistoUploadPhotoCommand(getContext(), ((UploadMediaCommandBase.Params) getParams()).getFile());
    }

}
