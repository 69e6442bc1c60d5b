/*
 * Serves as a template for VK API network commands. A subclass supplies a VKRequest through
 * createApiRequest, or overrides executeRequest to send something else, and turns the body into
 * its result in onPostExecuteRequest. onExecute sends the request and rejects any non-200 status.
 * It also rejects a 200 body whose JSON object has an "error" key, and only then hands the
 * response to the subclass. Every failure becomes CommandStatus.ERROR.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;

import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.httpClient.VKHttpClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;

public abstract class VkRequestBase<P, V> extends ArtistoNetworkCommandBase<P, V> {

    public VkRequestBase(Context context, P o) {
        super(context, o);
    }

    protected abstract VKRequest createApiRequest();

    /**
     * This is the default send path, and it calls createApiRequest again on each execution. An
     * override may bypass createApiRequest entirely.
     */
    protected VKHttpClient.VKHttpResponse executeRequest() throws IOException {
        VKHttpClient.VKHttpResponse response = VKHttpClient.execute(createApiRequest().getPreparedRequest());
        return response;
    }

    @Override
    protected CommandStatus<?> onExecute() {
        VKHttpClient.VKHttpResponse httpResponse;
        try {
            httpResponse = executeRequest();
        } catch ( IOException e ) {
            return new CommandStatus.ERROR<>(e);
        }
        if ( httpResponse.statusCode != 200 ) {
            // The ERROR status carries the raw VK response object, so callers can inspect its
            // status code and bytes.
            return new CommandStatus.ERROR<>(httpResponse);
        }
        NetworkCommand.Response result = new NetworkCommand.Response(httpResponse.statusCode, httpResponse.responseBytes, null);
        // Some APIs return 200 HTTP code even for errors (VK!)
        try {
            // The body must parse as a JSON object. A JSON array or a non-JSON body throws
            // JSONException and yields ERROR even when the status is 200.
            JSONObject response = new JSONObject(result.getRespString());
            if ( response.has("error") ) {
                return new CommandStatus.ERROR<>(response);
            } else {
                return new CommandStatus.OK<>(onPostExecuteRequest(result));
            }
        } catch ( JSONException e ) {
            return new CommandStatus.ERROR<>(e);
        } catch ( NetworkCommand.PostExecuteException e ) {
            return new CommandStatus.ERROR<>(e);
        }
    }
}
