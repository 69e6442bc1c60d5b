/*
 * Uploads a video file as a multipart request and reports the video id it was given. The caller
 * supplies that id in Params, taken from the earlier upload-URL step, and the file goes into a
 * single binary part. The reply body is not read, so any response that reaches
 * onPostExecuteRequest yields the id from Params. Replies are handled by an ExternalApiDelegate.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "OkUploadFileCommand")
public class OkUploadFileCommand extends ExternalApiUploadMediaCommand<OkUploadFileCommand.Params, OkUploadFileCommand.Result> {

    /**
     * Holds only the video id that the upload carried.
     */
    public static final class Result {

        private final String mVideoId;

        public Result(String videoId) {
            mVideoId = videoId;
        }

        public String getVideoId() {
            return mVideoId;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Result{");
            sb.append("mVideoId='").append(mVideoId).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    private static final Log LOG = Log.getLog(OkUploadFileCommand.class);

    public OkUploadFileCommand(Context context, OkUploadFileCommand.Params params) {
        super(context, params);
    }

    @NonNull
    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        // The response body is not inspected; the id comes from Params.
        return new Result(getParams().mVideoId);
    }

    @Override
    protected void onPrepareMultipartBody(MultipartEntityBuilder builder) throws IOException {
        builder.addBinaryBody(getBinaryBodyName(), new FileInputStream(getParams().getFile()),
                ContentType.create("video/mp4"), "artisto.mp4");
    }

    @Override
    protected String getBinaryBodyName() {
        return "artisto";
    }

    @Override
    protected NetworkCommand<OkUploadFileCommand.Params, Result>.ResponseDelegate getCustomDelegate() {
        return new ExternalApiDelegate();
    }

    /**
     * Adds the video id to the parent's file path and content type. Equality and hash include that
     * id, which may be null, and toString prints only the id.
     */
    public static class Params extends ExternalApiUploadMediaCommand.Params {

        private final String mVideoId;

        public Params(String filePath, String contentType, String videoId) {
            super(filePath, contentType);
            mVideoId = videoId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Params) || !super.equals(o)) {
                return false;
            }

            OkUploadFileCommand.Params params = (OkUploadFileCommand.Params) o;

            return !(mVideoId != null ? !mVideoId.equals(params.mVideoId) : params.mVideoId != null);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Params{");
            sb.append("mVideoId='").append(mVideoId).append('\'');
            sb.append('}');
            return sb.toString();
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mVideoId != null ? mVideoId.hashCode() : 0);
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Fields are written parent first, then the video id. The Parcel constructor reads them in
         * the same order, so changing one side without the other corrupts restored params.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(this.mVideoId);
        }

        protected Params(Parcel in) {
            super(in);
            this.mVideoId = in.readString();
        }

        /**
         * Parcelable creator that rebuilds Params through the protected Parcel constructor.
         */
        public static final Parcelable.Creator<OkUploadFileCommand.Params> CREATOR = new Parcelable.Creator<OkUploadFileCommand.Params>() {
            @Override
            public OkUploadFileCommand.Params createFromParcel(Parcel source) {
                return new OkUploadFileCommand.Params(source);
            }

            @Override
            public OkUploadFileCommand.Params[] newArray(int size) {
                return new OkUploadFileCommand.Params[size];
            }
        };
    }
}
