/*
 * Maps each backend to a factory that builds, for that backend's network commands, the default
 * response delegate, the response processor that turns a server reply into a CommandStatus, and
 * the provider of the host to call. Both constants report the same fixed token type. The Artisto
 * factory pairs a command's DefaultApiDelegate with ArtistoResponseProcessor.Default, while the RB
 * factory pairs RbNetworkCommandDelegate with RbResponseProcessor.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;

import com.smaper.artisto.R;

import com.zenteno.artisto.cmd.DisplayParamsCmd;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestParamsProvider;
import ru.pelraro.mailbox.cmd.server.ResponseProcessor;
import ru.pelraro.mailbox.cmd.server.ServerApi;

/**
 * Holder of available backend APIs
 */
public enum Api implements ServerApi.ApiDescriptor {
    ARTISTO(new ArtistoApiFactoryImpl()),
    RB(new RbApiFactory());

    /**
     * Set once per constant when the enum is initialized, so each backend keeps a single factory
     * instance for the life of the process.
     */
    private final ServerApi.ApiFactory mApiFactory;

    Api(ServerApi.ApiFactory apiFactory) {
        this.mApiFactory = apiFactory;
    }

    @Override
    public String getTokenType() {
        return "stub_token";
    }

    @Override
    public ServerApi.ApiFactory getApiFactory() {
        return mApiFactory;
    }

    /**
     * Factory of network commands for Artisto api
     */
    static class ArtistoApiFactoryImpl extends ServerApi.ApiFactory.BaseApiFactory<ArtistoNetworkCommandBase> {
        @Override
        public NetworkCommand.ResponseDelegate createDefaultDelegate(ArtistoNetworkCommandBase networkCommand) {
            // The delegate is an inner-class instance, so it is bound to this command and reads
            // that command's state.
            return networkCommand.new DefaultApiDelegate();
        }

        @Override
        public ResponseProcessor createResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate) {
            return new ArtistoResponseProcessor.Default(response, delegate);
        }

        @Override
        public RequestParamsProvider getApiHostProvider(Context context) {
            // The host comes from DisplayParamsCmd under this preference key, falling back to the
            // default scheme and host string resources.
            return new DisplayParamsCmd(context, "key_pref_def_artisto_host", R.string.artisto_def_scheme, R.string.artisto_def_host);
        }
    }

    /**
     * Factory of network commands for RB api
     */
    static class RbApiFactory extends ServerApi.ApiFactory.BaseApiFactory<RbNetworkCommand> {
        @Override
        public RbNetworkCommand.RbNetworkCommandDelegate createDefaultDelegate(RbNetworkCommand networkCommand) {
            return networkCommand.new RbNetworkCommandDelegate();
        }

        @Override
        public ResponseProcessor createResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate) {
            // The cast holds as long as the delegate came from createDefaultDelegate above; any
            // other ResponseDelegate fails here with ClassCastException.
            return new RbResponseProcessor(response, (RbNetworkCommand.RbNetworkCommandDelegate) delegate);
        }

        @Override
        public RequestParamsProvider getApiHostProvider(Context context) {
            // Same lookup as the Artisto factory but under its own preference key and defaults, so
            // the two hosts are configured independently.
            return new DisplayParamsCmd(context, "key_pref_def_rb_host", R.string.rb_def_scheme, R.string.rb_def_host);
        }
    }
}
