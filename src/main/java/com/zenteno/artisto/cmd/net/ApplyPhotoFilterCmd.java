/*
 * Photo variant of the filter command, where each hook builds the photo-specific step: the output
 * file is uploaded through ArtistoUploadPhotoCommand, the filter is applied with
 * ApplyPhotoFilterCommand, and status is checked by command id with PhotoFilterStatusCommand.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zenteno.artisto.cmd.ApplyFilterCmdBase;
import com.zenteno.artisto.content.FilterCommandLoader;

public class ApplyPhotoFilterCmd extends ApplyFilterCmdBase<ArtistoUploadPhotoCommand>{

    public ApplyPhotoFilterCmd(final Context context, @NonNull final FilterCommandLoader.FilterParams params) {
        super(context, params);
    }

    @Override
    protected ArtistoUploadPhotoCommand createUploadCommand() {
        return new ArtistoUploadPhotoCommand(getContext(), getBaseParams().getOutputFile());
    }

    @Override
    protected BaseApplyFilterCommand createApplyFilterCommand(final BaseApplyFilterCommand.Params params) {
        return new ApplyPhotoFilterCommand(getContext(), params);
    }

    @Override
    protected BaseFilterStatusCommand createFilterStatusCommand(final String commandId) {
        // A fresh status command is built on every call for the given id.
        return new PhotoFilterStatusCommand(getContext(), commandId);
    }
}
