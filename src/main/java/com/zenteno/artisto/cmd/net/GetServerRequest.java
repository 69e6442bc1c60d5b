/*
 * Thin layer over ArtistoNetworkCommandBase: the connection hook calls straight through to the
 * parent, and both constructors forward their arguments, one of them also passing a
 * RequestParamsProvider.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;

import java.net.HttpURLConnection;

import ru.pelraro.mailbox.cmd.server.RequestParamsProvider;

public abstract class GetServerRequest<P, V> extends ArtistoNetworkCommandBase<P, V> {

    @Override
    protected void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
        super.onPrepareConnection(connection);
    }

    public GetServerRequest(Context appContext, P params) {
        super(appContext, params);
    }

    public GetServerRequest(Context appContext, P params, RequestParamsProvider requestParamsProvider) {
        super(appContext, params, requestParamsProvider);
    }
}
