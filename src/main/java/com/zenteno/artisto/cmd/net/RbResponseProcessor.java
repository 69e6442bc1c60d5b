/*
 * Turns a finished RB response into a command status: an HTTP 200 reply goes to the delegate's
 * onResponseOk, which parses the body, and any other code becomes an ERROR status holding the raw
 * response text.
 */
package com.zenteno.artisto.cmd.net;

import java.net.HttpURLConnection;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ResponseProcessor;

public class RbResponseProcessor extends ResponseProcessor {

    public RbResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate) {
        super(response, delegate);
    }

    @Override
    public CommandStatus<?> process() {
        return getResponse().getStatusCode() == HttpURLConnection.HTTP_OK ?
                getDelegate().onResponseOk(getResponse())
                : new CommandStatus.ERROR<>(getResponse().getRespString());
    }

    @Override
    protected RbNetworkCommand.RbNetworkCommandDelegate getDelegate() {
        // The cast requires that the processor was built with an RbNetworkCommandDelegate; any
        // other delegate type fails here with ClassCastException.
        return (RbNetworkCommand.RbNetworkCommandDelegate) super.getDelegate();
    }

}
