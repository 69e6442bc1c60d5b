package com.zenteno.artisto.cmd.net;

import android.content.Context;

import com.vk.sdk.api.VKRequest;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;

/**
 * Base for VK API calls. Subclasses supply the request, or override executeRequest, and parse a
 * successful body in onPostExecuteRequest.
 */
public abstract class VkRequestBase<P, V> extends ArtistoNetworkCommandBase<P, V> {

    public VkRequestBase(Context context, P o) {
        super(context, o);
    }

    protected abstract VKRequest createApiRequest();

    protected com.vk.sdk.api.httpClient.a.c executeRequest() throws IOException {
        com.vk.sdk.api.httpClient.a.c response = com.vk.sdk.api.httpClient.a.a(createApiRequest().e());
        return response;
    }

    @Override
    protected CommandStatus<?> onExecute() {
        com.vk.sdk.api.httpClient.a.c httpResponse;
        try {
            httpResponse = executeRequest();
        } catch ( IOException e ) {
            return new CommandStatus.ERROR<>(e);
        }
        // Any status other than 200 fails with the raw response object as payload.
        if ( httpResponse.a != 200 ) {
            return new CommandStatus.ERROR<>(httpResponse);
        }
        NetworkCommand.b result = new NetworkCommand.b(httpResponse.a, httpResponse.d, null);
        // Some APIs return 200 HTTP code even for errors (VK!)
        try {
            JSONObject response = new JSONObject(result.c());
            // An "error" key fails the call even with 200, and onPostExecuteRequest is then never
            // called. A body that is not a JSON object fails through JSONException.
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
