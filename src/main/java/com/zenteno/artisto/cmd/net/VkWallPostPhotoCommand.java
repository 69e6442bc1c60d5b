/*
 * Publishes an already uploaded photo to a VK wall and reports the id of the new post.
 * createApiRequest builds a wall.post request from the Params, and onPostExecuteRequest parses the
 * server response into a Result. The Result pairs the returned post id with the owner and photo
 * ids taken back from the same Params.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.smaper.artisto.R;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.zenteno.artisto.content.entity.Filter;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;

public class VkWallPostPhotoCommand extends VkRequestBase<VkWallPostPhotoCommand.Params, VkWallPostPhotoCommand.Result> {

    public VkWallPostPhotoCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected VKRequest createApiRequest() {
        // The owner id is used twice: as the wall to post on and as the photo's owner in the
        // attachment. The attachment follows VK's "photo<owner>_<photo>" form, so owner "-5" and
        // photo "77" give "photo-5_77". The message holds two hashtags: the app name resource,
        // then the filter's sharing tag.
        return VKApi.wall().post(VKParameters.from("owner_id", getParams().getOwnerId(),
                VKApiConst.MESSAGE, "#" + getContext().getResources().getString(R.string.app_name) + " #" + getParams()
                        .getFilter()
                        .getSharingHashTag(),
                VKApiConst.ATTACHMENTS, "photo" + getParams().getOwnerId() + "_" + getParams().getPhotoId()));
    }

    @NonNull
    @Override
    protected VkWallPostPhotoCommand.Result onPostExecuteRequest(NetworkCommand.Response result)
            throws NetworkCommand.PostExecuteException {
        // The body is expected to look like {"response":{"post_id":...}}.
        String response = result.getRespString();
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // getString also accepts a numeric post_id and returns it as text. A missing key or a
            // malformed body throws JSONException.
            String postId = jsonResponse.getJSONObject("response").getString("post_id");
            return new Result(postId, getParams().getOwnerId(), getParams().getPhotoId());
        }
        catch (JSONException e) {
            // Parse failures are wrapped in PostExecuteException, so callers receive the base
            // class's exception type instead of a JSON error.
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    public static class Params {

        private final String mOwnerId;

        private final String mPhotoId;

        private final Filter mFilter;

        public Params(String ownerId, String photoId, Filter filter) {
            mOwnerId = ownerId;
            mPhotoId = photoId;
            mFilter = filter;
        }

        public String getOwnerId() {
            return mOwnerId;
        }

        public String getPhotoId() {
            return mPhotoId;
        }

        public Filter getFilter() {
            return mFilter;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;

            Params params = (Params) o;

            if (mOwnerId != null ? !mOwnerId.equals(params.mOwnerId) : params.mOwnerId != null) return false;
            if (mPhotoId != null ? !mPhotoId.equals(params.mPhotoId) : params.mPhotoId != null) return false;
            // Equality includes the filter, even though toString leaves it out.
            return !(mFilter != null ? !mFilter.equals(params.mFilter) : params.mFilter != null);

        }

        @Override
        public int hashCode() {
            // Combines the fields with the usual 31 multiplier, with null fields counting as 0.
            // This keeps hashCode consistent with equals over the same three fields.
            int result = mOwnerId != null ? mOwnerId.hashCode() : 0;
            result = 31 * result + (mPhotoId != null ? mPhotoId.hashCode() : 0);
            result = 31 * result + (mFilter != null ? mFilter.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Params{");
            sb.append("mOwnerId='").append(mOwnerId).append('\'');
            sb.append(", mPhotoId='").append(mPhotoId).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Only the post id comes from the server. The owner and photo ids are copied from the
     * request's Params.
     */
    public static class Result {

        private final String mPostId;

        private final String mOwnerId;

        private final String mPhotoId;

        public Result(String postId, String ownerId, String photoId) {
            mPostId = postId;
            mOwnerId = ownerId;
            mPhotoId = photoId;
        }

        public String getPostId() {
            return mPostId;
        }

        public String getOwnerId() {
            return mOwnerId;
        }

        public String getPhotoId() {
            return mPhotoId;
        }
    }

}
