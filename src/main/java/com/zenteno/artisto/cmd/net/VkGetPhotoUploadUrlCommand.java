/*
 * Asks VK for the wall photo upload server through the VkRequestBase request flow, then reads the
 * upload URL, album id and user id from the reply's "response" object into an immutable Result.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKApi;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;

public class VkGetPhotoUploadUrlCommand extends VkRequestBase<Object, VkGetPhotoUploadUrlCommand.Result> {

    public VkGetPhotoUploadUrlCommand(Context context, Object params) {
        super(context, params);
    }

    @Override
    protected VKRequest createApiRequest() {
        return VKApi.photos()
                .getWallUploadServer();
    }

    @NonNull
    @Override
    protected Result onPostExecuteRequest(NetworkCommand.Response response) throws PostExecuteException {
        // A missing key or malformed JSON raises JSONException, which is wrapped in
        // PostExecuteException, so no partly filled Result is ever returned.
        try {
            JSONObject objResult = new JSONObject(response.getRespString());
            JSONObject body = objResult.getJSONObject("response");
            final String uploadUrl = body.getString("upload_url");
            final String aid = body.getString("album_id");
            // The reply's user_id becomes the Result's owner id.
            final String oid = body.getString("user_id");
            return new Result(uploadUrl, aid, oid);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    /**
     * Values are kept as strings even when VK sends numbers, since Android's JSONObject.getString
     * converts numbers to their text form.
     */
    public static class Result {

        private final String mUploadUrl;
        private final String mAlbumId;
        private final String mOwnerId;

        public Result(String uploadUrl, String albumId, String ownerId) {
            mUploadUrl = uploadUrl;
            mAlbumId = albumId;
            mOwnerId = ownerId;
        }

        public String getUploadUrl() {
            return mUploadUrl;
        }

        public String getAlbumId() {
            return mAlbumId;
        }

        public String getOwnerId() {
            return mOwnerId;
        }
    }
}
