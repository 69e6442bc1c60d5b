/*
 * Abstract base that holds a network response and its delegate, both fixed at construction.
 * Subclasses read them through protected getters and turn them into a CommandStatus in process.
 */
package ru.pelraro.mailbox.cmd.server;

public abstract class ResponseProcessor {

    private final NetworkCommand.Response mResponse;
    private final NetworkCommand.ResponseDelegate mDelegate;

    public ResponseProcessor(final NetworkCommand.Response response, final NetworkCommand.ResponseDelegate delegate) {
        mResponse = response;
        mDelegate = delegate;
    }

    protected NetworkCommand.Response getResponse() {
        return mResponse;
    }

    protected NetworkCommand.ResponseDelegate getDelegate() {
        return mDelegate;
    }

    public abstract CommandStatus<?> process();
}
