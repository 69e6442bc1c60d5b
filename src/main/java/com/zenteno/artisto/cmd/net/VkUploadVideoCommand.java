/*
 * Uploads a video to VK under the multipart name "video_file". Its result holds only the owner and
 * video ids taken from Params.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;

public class VkUploadVideoCommand extends VkUploadMediaCommand<VkUploadMediaCommand.Result> {

    public VkUploadVideoCommand(Context context, Params params) {
        super(context, params);
    }

    @NonNull
    @Override
    protected Result onPostExecuteRequestInternal(JSONObject json) throws NetworkCommand.PostExecuteException {
        // The parsed reply is not read. The body still had to parse as a JSON object in the base
        // class to reach this point.
        return new Result(getParams().getOwnerId(), getParams().getVideoId());
    }

    @Override
    protected String getBinaryBodyName() {
        return "video_file";
    }
}
