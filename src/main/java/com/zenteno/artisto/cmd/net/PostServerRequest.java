/*
 * Makes a network command send its request as POST with an output body and caching off, and
 * reports any failure while setting this up as a BadSessionException.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import ru.pelraro.mailbox.cmd.server.RequestParamsProvider;

public abstract class PostServerRequest<P, V> extends ArtistoNetworkCommandBase<P, V> {
    public PostServerRequest(Context context, P params) {
        super(context, params);
    }

    public PostServerRequest(Context context, P params, RequestParamsProvider requestParamsProvider) {
        super(context, params, requestParamsProvider);
    }

    @Override
    protected void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
        try {
            // setRequestMethod can throw ProtocolException, an IOException, when the method cannot
            // be set, for example once the connection is already connected; it is rethrown as the
            // session error that this hook declares.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
        } catch (IOException e) {
            throw new BadSessionException(e);
        }
    }

}
