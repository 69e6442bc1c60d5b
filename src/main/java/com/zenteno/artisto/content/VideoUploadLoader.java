/*
 * Makes UploadMediaLoader upload a video by building ArtistoUploadVideoCommand from the whole
 * params object. P is the params type that command is parameterised with.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.net.ArtistoUploadVideoCommand;
import com.zenteno.artisto.cmd.net.UploadMediaCommandBase;

public class VideoUploadLoader<P extends UploadMediaCommandBase.Params> extends UploadMediaLoader {

    public VideoUploadLoader(Context context, UploadMediaCommandBase.Params params) {
        super(context, params);
    }

    @Override
    protected UploadMediaCommandBase createCommand() {
        return createVideoCommand();
    }

    protected ArtistoUploadVideoCommand<P> createVideoCommand() {
        return new ArtistoUploadVideoCommand<P>(getContext(), (P) getParams());
    }

}
