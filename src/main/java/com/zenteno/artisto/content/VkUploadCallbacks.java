/*
 * Drives a VK video upload from a share fragment. When the VK login callback succeeds, onResult
 * restarts the upload loader. Creating that loader asks the hosting activity's factory for an
 * upload strategy built from the fragment's file and filter, then wraps it in a
 * FactoryCommandLoader. When the loader finishes, a toast reports success or failure, and a login
 * error shows an incorrect-password toast.
 */
package com.zenteno.artisto.content;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.smaper.artisto.R;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.api.VKError;
import com.zenteno.artisto.cmd.BaseCmd;
import com.zenteno.artisto.cmd.VkUploadStrategy;
import com.zenteno.artisto.cmd.net.VkGetVideoUploadParamsCommand;
import com.zenteno.artisto.fragment.AbstractShareMediaFragment;
import com.zenteno.artisto.app.FragmentHost;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class VkUploadCallbacks implements LoaderManager.LoaderCallbacks<CommandStatus<?>>, VKCallback<VKAccessToken> {

    private AbstractShareMediaFragment fragment;

    public VkUploadCallbacks(AbstractShareMediaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Loader<CommandStatus<?>> onCreateLoader(int id, Bundle args) {
        VkGetVideoUploadParamsCommand.Params params = new VkGetVideoUploadParamsCommand.Params(
                fragment.getFileAndUri().getFile(), fragment.getFilter());
        // Requires the fragment's activity to implement FragmentHost; otherwise this cast throws
        // ClassCastException.
        VkUploadStrategy createVideoUploadCommand = ((FragmentHost) fragment.getActivity()).getVkUploadCommandFactory().
                createUploadCommand(params);
        return new FactoryCommandLoader<>(fragment.getContext() , createVideoUploadCommand);
    }

    @Override
    public void onLoadFinished(Loader<CommandStatus<?>> loader, CommandStatus<?> data) {
        onUploadResult(loader, data);
    }

    @Override
    public void onResult(VKAccessToken accessToken) {
        // restartLoader discards the previous loader, so each successful login starts a new
        // upload, with this object as its callbacks.
        fragment.getLoaderManager().restartLoader(Loaders.UPLOAD_FILE_TO_VK.getId(), null, this);
    }

    @Override
    public void onError(VKError error) {
        Toast.makeText(fragment.getContext().getApplicationContext(), R.string.incorrect_pwd, Toast.LENGTH_SHORT).show();
    }

    public void onUploadResult(Loader<CommandStatus<?>> loader, CommandStatus<?> data) {
        // Success shows a long toast; any status statusOK rejects gets the short failure toast.
        if (BaseCmd.statusOK(data)) {
            Toast.makeText(fragment.getContext().getApplicationContext(), R.string.upload_success, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(fragment.getContext().getApplicationContext(), R.string.unable_upload_video_to_vk, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<CommandStatus<?>> loader) {
    }

}
