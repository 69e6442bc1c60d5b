/*
 * Plain video filter command: it inherits the video apply and status steps and uploads the output
 * file with the default UploadMediaCommandBase.Params, unlike the boomerang variant, which uses
 * BoomerangUploadParams.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zenteno.artisto.content.FilterCommandLoader;

public class ApplyVideoFilterCmd extends ApplyVideoFilterCmdBase<ArtistoUploadVideoCommand<UploadMediaCommandBase.Params>, UploadMediaCommandBase.Params> {
    public ApplyVideoFilterCmd(final Context context, @NonNull final FilterCommandLoader.FilterParams params) {
        super(context, params);
    }

    @Override
    protected ArtistoUploadVideoCommand<UploadMediaCommandBase.Params> createUploadCommand() {
        return new ArtistoUploadVideoCommand<>(getContext(), new UploadMediaCommandBase.Params(getBaseParams().getOutputFile()));
    }
}
