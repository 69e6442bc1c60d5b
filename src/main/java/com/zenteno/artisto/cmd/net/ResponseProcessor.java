/*
 * Maps a message string from the server to a CommandStatus subtype that carries the given data.
 * createStatus compares the message case-insensitively with each Status constant's message except
 * DEFAULT, and falls back to DEFAULT, which gives a plain ERROR.
 */
package com.zenteno.artisto.cmd.net;

import com.zenteno.artisto.cmd.status.ArtistoCommandStatus;

import java.net.HttpURLConnection;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class ResponseProcessor {

    public CommandStatus<?> createStatus(String message, Object data) {
        Status[] values = Status.values();
        for (Status value : values) {
            // DEFAULT is skipped although it shares "style_not_found", so that message yields
            // STYLE_NOT_FOUND; "Wrong_Signature" yields WRONG_SIGNATURE, and null or unknown text
            // yields ERROR.
            if (value != Status.DEFAULT && value.getMessage().equalsIgnoreCase(message)) {
                return value.createStatus(data);
            }
        }
        return Status.DEFAULT.createStatus(data);
    }

    public enum Status {
        DEFAULT("style_not_found", HttpURLConnection.HTTP_OK) {
            @Override
            public CommandStatus<?> createStatus(Object data) {
                return new CommandStatus.ERROR<>(data);
            }
        },
        STYLE_NOT_FOUND("style_not_found", HttpURLConnection.HTTP_OK) {
            @Override
            public CommandStatus<?> createStatus(Object data) {
                return new ArtistoCommandStatus.STYLE_NOT_FOUND<>(data);
            }
        },
        ID_NOT_FOUND("id_not_found", HttpURLConnection.HTTP_OK) {
            @Override
            public CommandStatus<?> createStatus(Object data) {
                return new ArtistoCommandStatus.ID_NOT_FOUND<>(data);
            }
        },
        WRONG_SIGNATURE("wrong_signature", HttpURLConnection.HTTP_OK) {
            @Override
            public CommandStatus<?> createStatus(Object data) {
                return new ArtistoCommandStatus.WRONG_SIGNATURE<>(data);
            }
        };

        private final String mMessage;
        private final int mStatusCode;

        Status(String message, int statusCode) {
            mMessage = message;
            mStatusCode = statusCode;
        }

        public String getMessage() {
            return mMessage;
        }

        /**
         * Each constant overrides this to wrap data in its own status type.
         */
        public abstract CommandStatus<?> createStatus(Object data);

    }
}
