/*
 * Base for commands that upload a local media file to a caller-supplied absolute URL instead of a
 * path built from segments. The nested Params carries that URL alongside the inherited local path.
 * onPrepareUrl ignores the builder and parses the stored URL, and the body is sent as video/mp4
 * unless a subclass overrides getContentType. Params parcels the base fields before the URL, and
 * its parcel constructor reads them back in that same order.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.apache.http.entity.ContentType;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ExternalApiUploadMediaCommand")
public abstract class ExternalApiUploadMediaCommand<T extends ExternalApiUploadMediaCommand.Params, V> extends UploadMediaCommandBase<T, V> {

    private static final Log LOG = Log.getLog(ExternalApiUploadMediaCommand.class);

    public ExternalApiUploadMediaCommand(Context context, T params) {
        super(context, params);

    }

    @Override
    protected ContentType getContentType() {
        // Fixed regardless of the file's actual format, and it applies to every subclass that does
        // not override this method.
        return ContentType.create("video/mp4");
    }

    @NonNull
    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws NetworkCommand.BadSessionException {
        // The passed builder is unused, so anything added to it is not part of the returned Uri.
        // The result comes entirely from the upload URL stored in the parameters.
        return Uri.parse(((Params) getParams()).getUploadUrl());
    }

    public static class Params extends UploadMediaCommandBase.Params {

        private final String mUploadUrl;

        public Params(String localPath, String uploadUrl) {
            super(localPath);
            mUploadUrl = uploadUrl;
        }

        public String getUploadUrl() {
            return mUploadUrl;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Params{");
            sb.append("mUploadUrl='").append(mUploadUrl).append('\'');
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            // Two Params are equal only when the base fields match and the upload URLs are equal
            // or both null.
            return !(mUploadUrl != null ? !mUploadUrl.equals(params.mUploadUrl) : params.mUploadUrl != null);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mUploadUrl != null ? mUploadUrl.hashCode() : 0);
            return result;
        }

        protected Params(Parcel in) {
            super(in);
            // Read after the base fields because writeToParcel writes the URL last.
            mUploadUrl = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(mUploadUrl);
        }

        public static final Parcelable.Creator<Params> CREATOR = new Parcelable.Creator<Params>() {
            @Override
            public Params createFromParcel(Parcel in) {
                return new Params(in);
            }

            @Override
            public Params[] newArray(int size) {
                return new Params[size];
            }
        };
    }
}
