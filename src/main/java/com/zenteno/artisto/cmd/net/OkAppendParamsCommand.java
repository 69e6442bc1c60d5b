/*
 * Sets the title, tags and PUBLIC privacy of an uploaded Odnoklassniki video through a signed
 * video.update GET, using the video id from the upload-URL step and the filter name. On success it
 * returns its own Params, which is the input type OkAddToFeedCommand takes.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.text.TextUtils;

import com.zenteno.artisto.cmd.BaseCmd;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkRequestMode;

public class OkAppendParamsCommand extends BaseCmd<OkAppendParamsCommand.Params> {

    public OkAppendParamsCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandStatus<?> onExecute() {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("vid", getParams().mUploadResult.getVideoId());
        queryParams.put("format", "json");
        queryParams.put("privacy", "PUBLIC");
        // For filter name Sketch, the title becomes "Artisto Sketch" and the tags
        // "Artisto,Sketch".
        queryParams.put("title", "Artisto " + getParams().mFilterName);
        queryParams.put("tags", "Artisto," + getParams().mFilterName);
        String response;
        CommandStatus<?> commandStatus;
        try {
            response = Odnoklassniki.getInstance().request("video.update", queryParams,
                    EnumSet.of(OkRequestMode.GET, OkRequestMode.SIGNED));
            // Only an empty reply counts as success; any text that comes back is passed on as the
            // error.
            commandStatus = TextUtils.isEmpty(response) ? new CommandStatus.OK<>(getParams()) : new CommandStatus.ERROR<>(response);
        } catch (IOException e) {
            commandStatus = new CommandStatus.ERROR<>(e);
        }
        return commandStatus;
    }

    /**
     * Carries the filter name and the upload-URL result through the video.update and feed-post
     * steps.
     */
    public static final class Params {

        private final String mFilterName;
        private final OkGetUploadUrlCommand.Result mUploadResult;

        public Params(String filterName, OkGetUploadUrlCommand.Result uploadResult) {
            mFilterName = filterName;
            mUploadResult = uploadResult;
        }

        public String getFilterName() {
            return mFilterName;
        }

        public OkGetUploadUrlCommand.Result getUploadResult() {
            return mUploadResult;
        }
    }
}
