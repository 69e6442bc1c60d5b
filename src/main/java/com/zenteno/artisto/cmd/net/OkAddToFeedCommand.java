/*
 * Publishes an uploaded video to the user's feed through the Odnoklassniki SDK's mediatopic.post
 * method, sent signed as a POST within the SDK session. It takes the same Params that
 * OkAppendParamsCommand returns, using the filter name as the post message and the upload's video
 * id as a movie attachment. onProcessResp maps the raw reply to OK or ERROR.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zenteno.artisto.cmd.BaseCmd;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkRequestMode;
import ru.ok.android.sdk.OKRestHelper;

@LogConfig(logLevel = Level.D, logTag = "OkAddToFeedCommand")
public class OkAddToFeedCommand extends BaseCmd<OkAppendParamsCommand.Params> {

    private static final Log LOG = Log.getLog(OkAddToFeedCommand.class);

    public OkAddToFeedCommand(Context context, OkAppendParamsCommand.Params params) {
        super(context, params);
    }

    @Override
    protected CommandStatus<?> onExecute() {
        OKRestHelper adapter = new OKRestHelper(Odnoklassniki.getInstance());
        CommandStatus<?> status;
        try {
            // The request runs only after sdkInit succeeds. An IOException from the call produces
            // the same "sdk not init" error as a failed init, while a JSONException from building
            // the attachment carries the exception itself.
            if (adapter.sdkInit(getContext())) {
                Map<String, String> queryParams = onCreateParams();
                String response = Odnoklassniki.getInstance().request("mediatopic.post", queryParams, EnumSet.of(OkRequestMode.SIGNED,
                        OkRequestMode.SDK_SESSION, OkRequestMode.POST));
                status = onProcessResp(response);
            } else {
                status = new CommandStatus.ERROR<>("sdk not init");
            }
        } catch (IOException e) {
            status = new CommandStatus.ERROR<>("sdk not init");
        } catch (JSONException e) {
            status = new CommandStatus.ERROR<>(e);
        }
        return status;
    }

    @NonNull
    private Map<String, String> onCreateParams() throws JSONException {
        JSONObject node = onCreateNode();
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("type", "USER");
        queryParams.put("message", getParams().getFilterName());
        queryParams.put("attachment", node.toString());
        return queryParams;
    }

    @NonNull
    private JSONObject onCreateNode() throws JSONException {
        JSONObject node = new JSONObject();
        JSONArray mediaArray = new JSONArray();
        JSONObject medium = new JSONObject();
        JSONArray mediaListArray = new JSONArray();
        JSONObject mediaItem = new JSONObject();
        mediaItem.put("id", getParams().getUploadResult().getVideoId());
        mediaListArray.put(mediaItem);
        medium.put("type", "movie");
        medium.put("list", mediaListArray);
        mediaArray.put(medium);
        node.put("media", mediaArray);
        return node;
    }

    /**
     * A JSON reply containing error_msg becomes ERROR with that message, and any other JSON object
     * becomes OK carrying it. A reply that is not a JSON object still counts as success and is
     * wrapped as {"response": <raw text>}.
     */
    private CommandStatus<?> onProcessResp(String response) {
        CommandStatus<?> status;
        try {
            JSONObject jsonSuccess = new JSONObject(response);
            LOG.d("onProcessResp : " + jsonSuccess);
            if (jsonSuccess.has("error_msg")) {
                String errorMessage = jsonSuccess.optString("error_msg", jsonSuccess.toString());
                LOG.d("onError : " + errorMessage);
                status = new CommandStatus.ERROR<>(errorMessage);
            } else {
                status = new CommandStatus.OK<>(jsonSuccess);
            }
        } catch (JSONException e) {
            JSONObject jsonSuccess = new JSONObject();
            try {
                jsonSuccess.put("response", response);
                LOG.d("onSuccess : " + jsonSuccess);
            } catch (JSONException ignored) {
            }
            status = new CommandStatus.OK<>(jsonSuccess);
        }
        return status;
    }
}
