/*
 * Shared base for the video filter commands; it fixes the apply and status steps to their video
 * commands and leaves building the upload command to subclasses.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zenteno.artisto.cmd.ApplyFilterCmdBase;
import com.zenteno.artisto.content.FilterCommandLoader;

/**
 * The second type parameter ties the upload command to its params type, so a subclass must pick a
 * matching pair, such as ArtistoUploadVideoCommand<BoomerangUploadParams> with
 * BoomerangUploadParams.
 */
public abstract class ApplyVideoFilterCmdBase<C extends ArtistoUploadVideoCommand<P>,
    P extends UploadMediaCommandBase.Params> extends ApplyFilterCmdBase<C> {
    public ApplyVideoFilterCmdBase(Context context, @NonNull FilterCommandLoader.FilterParams params) {
        super(context, params);
    }

    @Override
    protected BaseApplyFilterCommand createApplyFilterCommand(BaseApplyFilterCommand.Params params) {
        return new ApplyVideoFilterCommand(getContext(), params);
    }

    @Override
    protected BaseFilterStatusCommand createFilterStatusCommand(String commandId) {
        return new VideoFilterStatusCommand(getContext(), commandId);
    }
}
