/*
 * Maps a non-200 HTTP status code to an error CommandStatus: ArtistoResponseProcessor.Default
 * scans these constants for a matching code and otherwise falls back to UNKNOWN_ERROR, so 413
 * yields TRANSACTION_TOO_LARGE and 404 yields a plain ERROR.
 */
package com.zenteno.artisto.cmd.net;

import org.apache.http.HttpStatus;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public enum ArtistoHttpErrorStatus {
    UNKNOWN_ERROR(500) {
        @Override
        public <V> CommandStatus<?> createStatus(V response) {
            return new CommandStatus.ERROR<>(response);
        }
    },

    TRANSACTION_TOO_LARGE(HttpStatus.SC_REQUEST_TOO_LONG) {
        @Override
        public <V> CommandStatus<?> createStatus(V response) {
            return new ArtistoCmdStatus.TRANSACTION_TOO_LARGE<>(response);
        }
    };

    private final int mStatusCode;

    ArtistoHttpErrorStatus(final int code) {
        mStatusCode = code;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public abstract <V> CommandStatus<?> createStatus(V response);
}
