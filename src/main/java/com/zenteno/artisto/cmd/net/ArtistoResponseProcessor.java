/*
 * Turns a finished Artisto request into a CommandStatus. Default.process first maps any non-200
 * HTTP code through ArtistoHttpErrorStatus. For a 200 reply whose delegate expects the default
 * JSON format, it derives a status string from the body and matches it against ArtistoCmdStatus;
 * for any other 200 reply, it hands the response to the delegate's onResponseOk.
 */
package com.zenteno.artisto.cmd.net;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ResponseProcessor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ArtistoResponseProcessor")
public abstract class ArtistoResponseProcessor extends ResponseProcessor {
    private static final Log LOG = Log.getLog(ArtistoResponseProcessor.class);

    public ArtistoResponseProcessor(final NetworkCommand.Response response, final NetworkCommand.ResponseDelegate delegate) {
        super(response, delegate);
    }

    @Override
    protected ArtistoNetworkCommandBase.ArtistoCmdDelegate getDelegate() {
        // Assumes the delegate given to the constructor is an ArtistoCmdDelegate; Api's Artisto
        // factory supplies DefaultApiDelegate, and any other type fails here with
        // ClassCastException.
        return (ArtistoNetworkCommandBase.ArtistoCmdDelegate) super.getDelegate();
    }

    @Override
    public NetworkCommand.Response getResponse() {
        return super.getResponse();
    }

    public CommandStatus<?> createOkStatus() throws JSONException, NetworkCommand.PostExecuteException {
        final String respString = getResponse().getRespString();
        final JSONObject jsonObject = new JSONObject(respString);
        String status = null;
        // An "error" object takes precedence over "result": {"error":{"code":"BAD_QUERY"}} gives
        // "BAD_QUERY", and an error without a code gives "unknown".
        if (jsonObject.has("error")) {
            final JSONObject errorResult = jsonObject.getJSONObject("error");
            status = errorResult.optString("code", "unknown");
        } else if (jsonObject.has("result")) {
            final JSONObject result = jsonObject.getJSONObject("result");
            // A result carrying an id is an upload reply, so {"result":{"id":"7"}} becomes
            // "upload_success" and selects UPLOAD_SUCCESS; otherwise the result's own "status" is
            // used.
            if (result.has("id")) {
                status = "upload_success";
            } else {
                status = result.optString("status", "unknown");
            }
        }
        // Matching ignores case. If neither key is present, status stays null;
        // equalsIgnoreCase(null) is false, so no constant matches and UNKNOWN_ERROR applies, just
        // as it does for "unknown".
        for (ArtistoCmdStatus st : ArtistoCmdStatus.values()) {
            if (st.getMessage().equalsIgnoreCase(status)) {
                return st.createStatus(getResponse(), getDelegate());
            }
        }
        return ArtistoCmdStatus.UNKNOWN_ERROR.createStatus(getResponse(), getDelegate());
    }

    public static final class Default extends ArtistoResponseProcessor {

        public Default(final NetworkCommand.Response response, final NetworkCommand.ResponseDelegate delegate) {
            super(response, delegate);
        }

        @Override
        public CommandStatus<?> process() {
            if (getResponse().getStatusCode() != HttpStatus.SC_OK) {
                for (ArtistoHttpErrorStatus errorStatus : ArtistoHttpErrorStatus.values()) {
                    if (errorStatus.getStatusCode() == getResponse().getStatusCode())
                        return errorStatus.createStatus(getResponse());
                }
                return ArtistoHttpErrorStatus.UNKNOWN_ERROR.createStatus(getResponse());
            }

            CommandStatus<?> status;
            if (getDelegate().isDefApiResp()) {
                try {
                    status = createOkStatus();
                } catch (NetworkCommand.PostExecuteException e) {
                    // Parsing failures, whether in the body or in the delegate, become ERROR
                    // statuses carrying the exception instead of propagating.
                    status = new CommandStatus.ERROR<>(e);
                } catch (JSONException e) {
                    status = new CommandStatus.ERROR<>(e);
                }
            } else {
                status = getDelegate().onResponseOk(getResponse());
            }
            return status;
        }
    }
}
