/*
 * Translates the status string of an Artisto server reply into a CommandStatus. Each constant
 * carries the string the server sends, which ArtistoResponseProcessor compares ignoring case, and
 * its createStatus builds the result. The success states UPLOAD_SUCCESS, IN_PROGRESS, QUEUED and
 * FINISHED yield CommandStatus.OK holding the value the delegate parses from the response. The
 * remaining states yield an ERROR subclass holding the raw response, so callers can tell failures
 * apart by type.
 */
package com.zenteno.artisto.cmd.net;

import org.json.JSONException;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;

public enum ArtistoCmdStatus {
    STYLE_NOT_FOUND("STYLE_NOT_FOUND") {
        @Override
        public CommandStatus<?> createStatus(NetworkCommand.Response response, ArtistoNetworkCommandBase.ArtistoCmdDelegate delegate) {
            return new STYLE_NOT_FOUND<>(response);
        }
    },

    ID_NOT_FOUND("ID_NOT_FOUND") {
        @Override
        public CommandStatus<?> createStatus(NetworkCommand.Response response, ArtistoNetworkCommandBase.ArtistoCmdDelegate delegate) {
            return new ID_NOT_FOUND<>(response);
        }
    },

    /**
     * The matched string is "TIMEOUT", not the constant's name; likewise UNKNOWN_ERROR matches
     * "ERROR" and TRANSACTION_TOO_LARGE matches "TOO_LARGE".
     */
    PROCESSING_TIMEOUT("TIMEOUT") {
        @Override
        public CommandStatus<?> createStatus(NetworkCommand.Response response, ArtistoNetworkCommandBase.ArtistoCmdDelegate delegate) {
            return new PROCESSING_TIMEOUT<>(response);
        }
    },

    ALREADY_IN_PROGRESS("ALREADY_IN_PROGRESS") {
        @Override
        public CommandStatus<?> createStatus(NetworkCommand.Response response, ArtistoNetworkCommandBase.ArtistoCmdDelegate delegate) throws NetworkCommand.PostExecuteException {
            // Unlike the other error states, this one runs the delegate's parsing first, so the
            // error carries the parsed value rather than the raw response, and a parsing failure
            // escapes as PostExecuteException.
            return new ALREADY_INPROGRESS<>(delegate.onPostExecuteRequest(response));
        }
    },

    UNKNOWN_ERROR("ERROR") {
        @Override
        public CommandStatus<?> createStatus(NetworkCommand.Response response, ArtistoNetworkCommandBase.ArtistoCmdDelegate delegate) {
            return new CommandStatus.ERROR<>(response);
        }
    },

    TRANSACTION_TOO_LARGE("TOO_LARGE") {
        @Override
        public CommandStatus<?> createStatus(NetworkCommand.Response response, ArtistoNetworkCommandBase.ArtistoCmdDelegate delegate) {
            return new TRANSACTION_TOO_LARGE<>(response);
        }
    },

    UPLOAD_SUCCESS("UPLOAD_SUCCESS") {
        @Override
        public CommandStatus<?> createStatus(NetworkCommand.Response response, ArtistoNetworkCommandBase.ArtistoCmdDelegate delegate) throws JSONException, NetworkCommand.PostExecuteException {
            // The processor maps a reply whose result has an id to "upload_success", so finished
            // uploads take this path, and the delegate's parsed value, such as the uploaded file
            // id, becomes the OK payload.
            return new CommandStatus.OK<>(delegate.onPostExecuteRequest(response));
        }
    },

    /**
     * The server string uses a hyphen, so a reply of "in_progress" would not match this constant.
     */
    IN_PROGRESS("IN-PROGRESS") {
        @Override
        public CommandStatus<?> createStatus(NetworkCommand.Response response, ArtistoNetworkCommandBase.ArtistoCmdDelegate delegate) throws JSONException, NetworkCommand.PostExecuteException {
            return new CommandStatus.OK<>(delegate.onPostExecuteRequest(response));
        }
    },

    QUEUED("QUEUED") {
        @Override
        public CommandStatus<?> createStatus(NetworkCommand.Response response, ArtistoNetworkCommandBase.ArtistoCmdDelegate delegate) throws NetworkCommand.PostExecuteException {
            return new CommandStatus.OK<>(delegate.onPostExecuteRequest(response));
        }
    },

    FINISHED("FINISHED") {
        @Override
        public CommandStatus<?> createStatus(NetworkCommand.Response response, ArtistoNetworkCommandBase.ArtistoCmdDelegate delegate) throws JSONException, NetworkCommand.PostExecuteException {
            return new CommandStatus.OK<>(delegate.onPostExecuteRequest(response));
        }
    },

    FAILED("FAILED") {
        @Override
        public CommandStatus<?> createStatus(NetworkCommand.Response response, ArtistoNetworkCommandBase.ArtistoCmdDelegate delegate) {
            return new FAILED<>(response);
        }
    },

    WRONG_SIGNATURE("WRONG_SIGNATURE") {
        @Override
        public CommandStatus<?> createStatus(NetworkCommand.Response response, ArtistoNetworkCommandBase.ArtistoCmdDelegate delegate) {
            return new WRONG_SIGNATURE<>(response);
        }
    },

    BAD_QUERY("BAD_QUERY") {
        @Override
        public CommandStatus<?> createStatus(NetworkCommand.Response response, ArtistoNetworkCommandBase.ArtistoCmdDelegate delegate) {
            return new BAD_QUERY<>(response);
        }
    };

    /**
     * Compared ignoring case, so both "finished" and "FINISHED" select FINISHED.
     */
    private final String mMessage;

    ArtistoCmdStatus(final String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Receives the whole response and the command's delegate; only the constants that need the
     * parsed value call the delegate, and the others ignore it.
     */
    public abstract CommandStatus<?> createStatus(NetworkCommand.Response response, ArtistoNetworkCommandBase.ArtistoCmdDelegate delegate) throws JSONException, NetworkCommand.PostExecuteException;

    /**
     * Each nested type below only subclasses CommandStatus.ERROR without adding state, so its
     * meaning lies in its class, which callers can test with instanceof.
     */
    public static class FAILED<V> extends CommandStatus.ERROR<V> {
        public FAILED(V response) {
            super(response);
        }
    }

    public static class ID_NOT_FOUND<V> extends CommandStatus.ERROR<V> {
        public ID_NOT_FOUND(V response) {
            super(response);
        }
    }

    public static class BITMAP_DECODE_ERROR<V> extends CommandStatus.ERROR<V> {
        public BITMAP_DECODE_ERROR(V response) {
            super(response);
        }
    }

    public static class GSON_SYNTAX_EXCEPTION<V> extends CommandStatus.ERROR<V> {
        public GSON_SYNTAX_EXCEPTION(V response) {
            super(response);
        }
    }

    /**
     * When built by ALREADY_IN_PROGRESS, it holds the parsed value instead of the raw response.
     */
    public static class ALREADY_INPROGRESS<V> extends CommandStatus.ERROR<V> {
        public ALREADY_INPROGRESS(V response) {
            super(response);
        }
    }

    public static class PROCESSING_TIMEOUT<V> extends CommandStatus.ERROR<V> {
        public PROCESSING_TIMEOUT(V response) {
            super(response);
        }
    }

    public static class TRANSACTION_TOO_LARGE<V> extends CommandStatus.ERROR<V> {
        public TRANSACTION_TOO_LARGE(V response) {
            super(response);
        }
    }

    public static class BAD_QUERY<V> extends CommandStatus.ERROR<V> {
        public BAD_QUERY(V response) {
            super(response);
        }
    }

    public static class NO_SHA_SIGNATURE<V> extends CommandStatus.ERROR<V> {
        public NO_SHA_SIGNATURE(V response) {
            super(response);
        }
    }

    public static class STYLE_NOT_FOUND<V> extends CommandStatus.ERROR<V> {
        public STYLE_NOT_FOUND(V response) {
            super(response);
        }
    }

    public static class WRONG_SIGNATURE<V> extends CommandStatus.ERROR<V> {
        public WRONG_SIGNATURE(V response) {
            super(response);
        }
    }
}
