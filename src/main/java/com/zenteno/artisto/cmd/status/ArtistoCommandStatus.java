package com.zenteno.artisto.cmd.status;

import com.zenteno.artisto.cmd.net.ArtistoCmdStatus;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Named error statuses. Each one is a CommandStatus.ERROR, so checks for ERROR also accept them,
 * while callers can still tell the cases apart by type. ID_NOT_FOUND, ALREADY_INPROGRESS and FAILED
 * are also the ArtistoCmdStatus ones, so the BaseCmd checks recognise them as well.
 */
public class ArtistoCommandStatus {

    /**
     * Returned by UploadMediaCommand when the server answers HTTP 413.
     */
    public static class TRANSACTION_TOO_LARGE<V> extends CommandStatus.ERROR<V> {
        public TRANSACTION_TOO_LARGE(V data) {
            super(data);
        }
    }

    public static class NO_SHA_SIGNATURE<V> extends CommandStatus.ERROR<V> {
        public NO_SHA_SIGNATURE(V data) {
            super(data);
        }
    }

    public static class STYLE_NOT_FOUND<V> extends CommandStatus.ERROR<V> {
        public STYLE_NOT_FOUND(V data) {
            super(data);
        }
    }

    public static class WRONG_SIGNATURE<V> extends CommandStatus.ERROR<V> {
        public WRONG_SIGNATURE(V data) {
            super(data);
        }
    }

    public static class ID_NOT_FOUND<V> extends ArtistoCmdStatus.ID_NOT_FOUND<V> {
        public ID_NOT_FOUND(V data) {
            super(data);
        }
    }

    public static class ALREADY_INPROGRESS<V> extends ArtistoCmdStatus.ALREADY_INPROGRESS<V> {
        public ALREADY_INPROGRESS(V data) {
            super(data);
        }
    }

    public static class FAILED<V> extends ArtistoCmdStatus.FAILED<V> {
        public FAILED(V data) {
            super(data);
        }
    }
}
