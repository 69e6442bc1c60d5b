/*
 * Filter command for boomerang clips: it reuses the video apply and status steps from
 * ApplyVideoFilterCmdBase and changes only the upload, which sends the output file wrapped in
 * BoomerangUploadParams instead of the plain upload params.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zenteno.artisto.content.FilterCommandLoader;

public class ApplyBoomerangFilterCmd extends ApplyVideoFilterCmdBase<ArtistoUploadVideoCommand<BoomerangUploadParams>, BoomerangUploadParams> {

    public ApplyBoomerangFilterCmd(final Context context, @NonNull final FilterCommandLoader.FilterParams params) {
        super(context, params);
    }

    @Override
    protected ArtistoUploadVideoCommand<BoomerangUploadParams> createUploadCommand() {
        return new ArtistoUploadVideoCommand<>(getContext(), new BoomerangUploadParams(getBaseParams().getOutputFile()));
    }
}
