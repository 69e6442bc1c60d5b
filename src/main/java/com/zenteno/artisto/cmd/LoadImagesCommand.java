/*
 * The result list is copied into a new ArrayList, so the OK status holds a list of its own.
 * LoadImagesParams carries the uri and offset/limit window, and its equality covers both, so two
 * requests for the same uri and window compare equal.
 */
package com.zenteno.artisto.cmd;

import android.content.Context;
import android.net.Uri;

import com.zenteno.artisto.content.OffsetAndLimit;
import com.zenteno.artisto.util.FileUtils;

import java.util.ArrayList;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Loads images for the params' uri and offset/limit through FileUtils.queryImageUris and returns
 * them in an OK status.
 */
public class LoadImagesCommand extends ArtistoCommand {

    @Override
    protected Object onExecute() {
        return loadImages();
    }

    public LoadImagesCommand(Context context, LoadImagesParams params) {
        super(context, params);
    }

    protected CommandStatus<?> loadImages() {
        // The params object itself is passed to FileUtils.queryImageUris, which reads the uri and
        // window from it.
        ArrayList images = new ArrayList<>(FileUtils.queryImageUris(getContext(), (LoadImagesParams) getParams()));
        CommandStatus<?> result = new CommandStatus.OK<>(images);
        return result;
    }

    public static class LoadImagesParams {

        private final Uri uri;
        /**
         * Exposed through getFilter, not under its field name.
         */
        private final OffsetAndLimit source;

        public LoadImagesParams(Uri uri, OffsetAndLimit source) {
            this.uri = uri;
            this.source = source;
        }

        public Uri getUri() {
            return uri;
        }

        public OffsetAndLimit getFilter() {
            return source;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LoadImagesParams)) return false;

            LoadImagesParams that = (LoadImagesParams) o;

            // A null field equals only another null field; otherwise the field's own equals
            // decides.
            if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
            return source != null ? source.equals(that.source) : that.source == null;

        }

        @Override
        public int hashCode() {
            // Null fields hash as 0. For example, a null uri and a source hashing to 7 give 31 * 0
            // + 7 = 7.
            int result = uri != null ? uri.hashCode() : 0;
            result = 31 * result + (source != null ? source.hashCode() : 0);
            return result;
        }
    }
}
