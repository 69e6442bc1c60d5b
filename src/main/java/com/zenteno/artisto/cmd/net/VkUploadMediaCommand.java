/*
 * Serves as the base for uploading a media file to a VK upload URL through
 * ExternalApiUploadMediaCommand. The upload response body is parsed into a JSONObject and handed
 * to the subclass hook onPostExecuteRequestInternal, which builds the typed result. Params adds
 * the owner and video ids to the upload URL and file path, and is Parcelable so it can be written
 * to and rebuilt from a Parcel. Result holds the owner and video ids for subclasses to extend.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;

public abstract class VkUploadMediaCommand<R extends VkUploadMediaCommand.Result> extends ExternalApiUploadMediaCommand<VkUploadMediaCommand.Params, R> {

    public VkUploadMediaCommand(Context context, Params params) {
        super(context, params);
    }

    @NonNull
    @Override
    protected R onPostExecuteRequest( NetworkCommand.Response result) throws NetworkCommand.PostExecuteException {
        // The body must be a JSON object. Parse failures become PostExecuteException, so
        // subclasses only ever receive a parsed object.
        String data = result.getRespString();
        try {
            JSONObject json = new JSONObject(data);
            return onPostExecuteRequestInternal(json);
        } catch ( JSONException e ) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    @NonNull
    protected abstract R onPostExecuteRequestInternal(JSONObject json) throws NetworkCommand.PostExecuteException;

    @Override
    protected NetworkCommand<Params, R>.ResponseDelegate getCustomDelegate() {
        // A new ExternalApiDelegate is created on each call and supplied as the custom response
        // delegate.
        return new ExternalApiDelegate();
    }

    public static class Params extends ExternalApiUploadMediaCommand.Params {

        private final String mOwnerId;
        private final String mVideoId;

        public Params( String uploadUrl, String filePath, String ownerId, String videoId ) {
            super(uploadUrl, filePath);
            mOwnerId = ownerId;
            mVideoId = videoId;
        }

        public String getOwnerId() {
            return mOwnerId;
        }

        public String getVideoId() {
            return mVideoId;
        }

        /**
         * Only the two fields of this class are printed; the upload URL and file path from the
         * superclass are left out.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Params{");
            sb.append("mOwnerId='").append(mOwnerId).append('\'');
            sb.append(", mVideoId='").append(mVideoId).append('\'');
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if ( this == o ) {
                return true;
            }
            if ( !(o instanceof Params) ) {
                return false;
            }
            // Equality also requires the superclass fields to match, and hashCode starts from
            // super.hashCode for the same reason.
            if ( !super.equals(o) ) {
                return false;
            }

            Params params = (Params) o;

            if ( mOwnerId != null ? !mOwnerId.equals(params.mOwnerId) : params.mOwnerId != null ) {
                return false;
            }
            return mVideoId != null ? mVideoId.equals(params.mVideoId) : params.mVideoId == null;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mOwnerId != null ? mOwnerId.hashCode() : 0);
            result = 31 * result + (mVideoId != null ? mVideoId.hashCode() : 0);
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The superclass fields are written first, then the owner id, then the video id. The
            // Parcel constructor below reads in exactly this order, and changing either side would
            // shift the values.
            super.writeToParcel(dest, flags);
            dest.writeString(this.mOwnerId);
            dest.writeString(this.mVideoId);
        }

        protected Params( Parcel in ) {
            super(in);
            this.mOwnerId = in.readString();
            this.mVideoId = in.readString();
        }

        /**
         * CREATOR rebuilds Params from a Parcel through the protected constructor.
         */
        public static final Parcelable.Creator<Params> CREATOR = new Parcelable.Creator<Params>() {
            @Override
            public Params createFromParcel( Parcel source ) {
                return new Params(source);
            }

            @Override
            public Params[] newArray( int size ) {
                return new Params[size];
            }
        };
    }

    /**
     * The fields are private and have no getters, so subclasses that need the ids keep their own
     * copies.
     */
    public static class Result {
        private final String mOwnerId;
        private final String mVideoId;

        public Result( String ownerId, String videoId ) {
            mOwnerId = ownerId;
            mVideoId = videoId;
        }
    }
}
