/*
 * Wraps the file from getVideoFile in BoomerangUploadParams and hands it to a VideoUploadLoader,
 * so the upload flow inherited from UploadFragment sends it as a boomerang video.
 */
package com.zenteno.artisto.fragment;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.zenteno.artisto.cmd.net.BoomerangUploadParams;
import com.zenteno.artisto.content.VideoUploadLoader;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class BoomerangUploadFragment extends UploadFragment {

    @Override
    protected Loader<CommandStatus<?>> createUploadLoader(final int id, final Bundle args) {
        final BoomerangUploadParams params = new BoomerangUploadParams(getVideoFile());
        return new VideoUploadLoader<>(getContext(), params);
    }
}
