/*
 * Photo version of the horizontal recycler screen. It builds the loaders that upload the picture
 * from getVideoFile, fetch the photo filter list and apply a chosen filter. It also names the
 * output artisto.jpg. Each factory only constructs a loader and does not start it.
 */
package com.zenteno.artisto.fragment;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.zenteno.artisto.cmd.net.UploadMediaCommandBase;
import com.zenteno.artisto.content.ApplyPhotoFilterLoader;
import com.zenteno.artisto.content.FilterCommandLoader;
import com.zenteno.artisto.content.PhotoFiltersLoader;
import com.zenteno.artisto.content.PhotoUploadLoader;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class MediaUploadFragment extends HorizontalRecyclerFragment {


    @Override
    protected Loader<CommandStatus<?>> createUploadLoader(final int id, final Bundle args) {
        final UploadMediaCommandBase.Params params = new UploadMediaCommandBase.Params(getVideoFile());
        return new PhotoUploadLoader(getContext(), params);
    }

    @Override
    protected Loader<CommandStatus<?>> createFiltersLoader(final int id, final Bundle args) {
        return new PhotoFiltersLoader(getContext());
    }

    @Override
    protected Loader<CommandStatus<?>> createApplyLoader(final FilterCommandLoader.FilterParams params) {
        return new ApplyPhotoFilterLoader(getContext(), params);
    }

    @Override
    protected String getOutputName() {
        return "artisto.jpg";
    }
}
