/*
 * Supplies the video-specific parts to HorizontalRecyclerFragment: loaders that upload the video
 * file, fetch the video filter list and apply a chosen filter, plus the output name video.mp4.
 * Each loader gets this fragment's context, and the upload loader also gets params built from
 * getVideoFile.
 */
package com.zenteno.artisto.fragment;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.zenteno.artisto.cmd.net.UploadMediaCommandBase;
import com.zenteno.artisto.content.ApplyVideoFilterLoader;
import com.zenteno.artisto.content.FilterCommandLoader;
import com.zenteno.artisto.content.VideoFiltersLoader;
import com.zenteno.artisto.content.VideoUploadLoader;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class UploadFragment extends HorizontalRecyclerFragment {

    @Override
    protected Loader<CommandStatus<?>> createUploadLoader(int id, Bundle args) {
        UploadMediaCommandBase.Params params = new UploadMediaCommandBase.Params(getVideoFile());
        return new VideoUploadLoader<>(getContext(), params);
    }

    @Override
    protected Loader<CommandStatus<?>> createFiltersLoader(int id, Bundle args) {
        return new VideoFiltersLoader(getContext());
    }

    @Override
    protected Loader<CommandStatus<?>> createApplyLoader(FilterCommandLoader.FilterParams filterParams) {
        return new ApplyVideoFilterLoader(getContext(), filterParams);
    }

    @Override
    protected String getOutputName() {
        return "video.mp4";
    }
}
