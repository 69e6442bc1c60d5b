/*
 * Asks the VK video.save method for an upload target for a local video file, and returns the
 * upload URL together with the video and owner ids. onExecute builds the request from the file's
 * extension and the filter's sharing hashtag. It then runs the request directly through
 * VKHttpClient and reads the three values from the "response" object. A network failure, a body
 * that is not the expected JSON or a failed body read each end as CommandStatus.ERROR, and success
 * wraps a Result in CommandStatus.OK.
 */
package com.zenteno.artisto.cmd.net;

import android.support.v4.util.Pair;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.httpClient.VKHttpClient;
import com.zenteno.artisto.content.entity.Filter;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class VkGetVideoUploadParamsCommand extends Command<VkGetVideoUploadParamsCommand.Params, CommandStatus<?>> {

    public VkGetVideoUploadParamsCommand(Params params) {
        super(params);
    }

    @Override
    protected CommandStatus<?> onExecute() {
        // The extension comes from the full path, so "/sdcard/out.mp4" gives "mp4" and the name
        // "artisto.mp4". A path with no dot gives an empty extension and the name "artisto.".
        String ext = FilenameUtils.getExtension(getParams().mFile.getAbsolutePath());
        String name = "artisto." + ext;
        // The description is the fixed tag "#artisto" followed by the filter's own hashtag. The
        // wallpost and repeat flags are passed as the string "1".
        VKRequest request = VKApi.video().save(VKParameters.from(
                "name", name,
                "description", String.format("#artisto #%s", getParams().mFilter.getSharingHashTag()),
                "wallpost", "1",
                "repeat", "1"
        ));
        VKHttpClient.VKHttpResponse httpResponse;
        try {
            // The response is returned by the call itself, so this blocks the calling thread. The
            // HTTP status is not checked here, and any body, including an error page, goes on to
            // JSON parsing.
            httpResponse = VKHttpClient.execute(request.getPreparedRequest());
        } catch ( IOException e ) {
            // The IOException is wrapped in a Pair whose second element is null. The other error
            // paths pass the exception on its own.
            return new CommandStatus.ERROR<>(new Pair(e,null));
        }
        try {
            // The body is decoded as UTF-8 and must be a JSON object; a non-object body throws
            // JSONException.
            JSONObject json = new JSONObject(IOUtils.toString(httpResponse.responseBytes, "UTF-8"));

            // "response" must be an object holding upload_url, video_id and owner_id. If any of
            // them is missing, getString throws and the catch below turns it into an error.
            String uploadUrl = json.getJSONObject("response").getString("upload_url");
            String videoId = json.getJSONObject("response").getString("video_id");
            String ownerId = json.getJSONObject("response").getString("owner_id");

            Result result = new Result(
                    uploadUrl,
                    videoId,
                    ownerId
            );

            return new CommandStatus.OK<Result>(result);
        } catch ( JSONException e ) {
            try {
                // The message includes the whole raw body to help diagnose the bad reply. Reading
                // the body a second time can itself fail, and then the nested catch reports the
                // original JSONException instead.
                return new CommandStatus.ERROR<>(new IllegalArgumentException("incorrect json from Vk : " + e.getMessage() + ". Full resp :"+IOUtils.toString(httpResponse.responseBytes, "UTF-8")+" origin exc : "+e.getMessage()));
            } catch ( IOException e1 ) {
                return new CommandStatus.ERROR<>(e);
            }
        } catch ( IOException e ) {
            // This is reached when the first UTF-8 decode of the response bytes throws.
            return new CommandStatus.ERROR<>(e);
        }
    }

    /**
     * Params is an immutable input holder. Equality and hash use both the file and the filter, and
     * either of them may be null.
     */
    public static final class Params {

        private final File mFile;
        private final Filter mFilter;

        public Params(File file, Filter filter) {
            mFile = file;
            mFilter = filter;
        }

        public File getFile() {
            return mFile;
        }

        public Filter getFilter() {
            return mFilter;
        }

        @Override
        public boolean equals(Object o) {
            if ( this == o ) {
                return true;
            }
            if ( !(o instanceof Params) ) {
                return false;
            }

            Params params = (Params) o;

            if ( mFile != null ? !mFile.equals(params.mFile) : params.mFile != null ) {
                return false;
            }
            return mFilter != null ? mFilter.equals(params.mFilter) : params.mFilter == null;

        }

        @Override
        public int hashCode() {
            int result = mFile != null ? mFile.hashCode() : 0;
            result = 31 * result + (mFilter != null ? mFilter.hashCode() : 0);
            return result;
        }
    }

    /**
     * Result is an immutable holder for the three values read from "response". Its fields are
     * package-private, and the getters expose them.
     */
    public static class Result {
        final String url;
        final String videoId;
        final String ownerId;

        public Result(String url,String videoId,String ownerId) {
            this.url = url;
            this.videoId = videoId;
            this.ownerId = ownerId;
        }

        public String getUrl() {
            return url;
        }

        public String getVideoId() {
            return videoId;
        }

        public String getOwnerId() {
            return ownerId;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Result{");
            sb.append("url='").append(url).append('\'');
            sb.append(", videoId='").append(videoId).append('\'');
            sb.append(", ownerId='").append(ownerId).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
