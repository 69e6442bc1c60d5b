/*
 * Asks Odnoklassniki, through a signed video.getUploadUrl GET, for a video id and an upload URL
 * for a local file, sending a fixed base name and the file's size. The reply must be a JSON object
 * with both video_id and upload_url. The pair is returned together with the file in a Result,
 * which, being an UploadMediaCommandBase.Params, can also describe the later upload.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenteno.artisto.cmd.BaseCmd;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkRequestMode;

public class OkGetUploadUrlCommand extends BaseCmd<File> {

    public OkGetUploadUrlCommand(Context context, File file) {
        super(context, file);
    }

    @Override
    protected CommandStatus<?> onExecute() {
        Map<String, String> queryParams = new HashMap<>();
        // Only the extension of the real name is kept, so /sdcard/out/clip.mp4 is sent as
        // artisto.mp4. File.length() gives the size in bytes, or 0 if the file does not exist.
        queryParams.put("file_name", "artisto" + '.' + FilenameUtils.getExtension(getParams().getAbsolutePath()));
        queryParams.put("file_size", String.valueOf(getParams().length()));
        String response;
        CommandStatus<?> status;
        try {
            response = Odnoklassniki.getInstance().request("video.getUploadUrl", queryParams,
                    EnumSet.of(OkRequestMode.GET, OkRequestMode.SIGNED));
            JSONObject jsonObject = new JSONObject(response);
            final String videoId = jsonObject.getString("video_id");
            final String uploadUrl = jsonObject.getString("upload_url");
            status = new CommandStatus.OK<>(new Result(videoId, uploadUrl, getParams()));
        } catch (IOException | JSONException e) {
            status = new CommandStatus.ERROR<>(e);
        }
        return status;
    }

    /**
     * Adds the server's video id and upload URL to the file-bearing parent params. Equality and
     * hash combine the parent's fields with both strings, and either string may be null.
     */
    public static class Result extends UploadMediaCommandBase.Params {

        private final String mVideoId;
        private final String mUploadUrl;

        public Result(String videoId, String uploadUrl, File file) {
            super(file);
            mVideoId = videoId;
            mUploadUrl = uploadUrl;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Result) || !super.equals(o)) {
                return false;
            }

            Result result = (Result) o;

            if (mVideoId != null ? !mVideoId.equals(result.mVideoId) : result.mVideoId != null) {
                return false;
            }
            return !(mUploadUrl != null ? !mUploadUrl.equals(result.mUploadUrl) : result.mUploadUrl != null);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mVideoId != null ? mVideoId.hashCode() : 0);
            result = 31 * result + (mUploadUrl != null ? mUploadUrl.hashCode() : 0);
            return result;
        }

        public String getVideoId() {
            return mVideoId;
        }

        public String getUploadUrl() {
            return mUploadUrl;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Write order must match the Parcel constructor below: parent fields first, then the video
         * id, then the upload URL.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(this.mVideoId);
            dest.writeString(this.mUploadUrl);
        }

        protected Result(Parcel in) {
            super(in);
            this.mVideoId = in.readString();
            this.mUploadUrl = in.readString();
        }

        public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
            @Override
            public Result createFromParcel(Parcel source) {
                return new Result(source);
            }

            @Override
            public Result[] newArray(int size) {
                return new Result[size];
            }
        };
    }
}
