/*
 * Saves an already uploaded photo by calling VK photos.saveWallPhoto, and returns the owner id
 * with the saved photo's id. Params carries the owner, photo, server and hash values returned by a
 * prior photo upload. Sending the request and checking the status and "error" key are inherited
 * from VkRequestBase. This class only builds the request and reads the "response" array.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;

public class VkSaveWallPhotoCommand extends VkRequestBase<VkSaveWallPhotoCommand.Params, VkSaveWallPhotoCommand.Result> {

    public VkSaveWallPhotoCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected VKRequest createApiRequest() {
        // The owner id is sent as "user_id". Only four of the Params fields go into the request,
        // and mPhotoId is not sent.
        return VKApi.photos().saveWallPhoto(VKParameters.from(
                "user_id", getParams().mOwnerId,
                "photo", getParams().mPhoto,
                "server", getParams().mServerId,
                "hash", getParams().mHash
        ));
    }

    @NonNull
    @Override
    protected Result onPostExecuteRequest( NetworkCommand.Response result) throws NetworkCommand.PostExecuteException {
        try {
            JSONObject json = new JSONObject(result.getRespString());
            // "response" must be a JSON array here. An object or a missing key throws
            // JSONException, which is rethrown as PostExecuteException.
            JSONArray resArray = json.getJSONArray("response");
            return new Result(
                    getParams().getOwnerId(),
                    getPhotoId(resArray)
            );
        } catch ( JSONException e ) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    /**
     * Returns the "id" of the first array element that has one. For example,
     * [{"pid":"1"},{"id":"456"}] gives "456". An empty array, or one with no "id", throws
     * PostExecuteException with the array text. An element that is not an object throws
     * JSONException.
     */
    private String getPhotoId( JSONArray resArray ) throws JSONException, NetworkCommand.PostExecuteException {
        for ( int i = 0; i < resArray.length(); i++ ) {
            JSONObject jsonObject = resArray.getJSONObject(i);
            if(jsonObject.has("id")){
                return jsonObject.getString("id");
            }
        }
        throw new NetworkCommand.PostExecuteException("photo id not found : "+resArray);
    }

    /**
     * Result is an immutable pair of the owner id and the saved photo id.
     */
    public static class Result {
        private final String mOwnerId;
        private final String mPhotoId;

        public Result( String ownerId ,String photoId) {

            mOwnerId = ownerId;
            mPhotoId = photoId;
        }

        public String getOwnerId() {
            return mOwnerId;
        }

        public String getPhotoId() {
            return mPhotoId;
        }
    }

    /**
     * Params is an immutable input holder. mPhotoId is kept, compared and printed, but the request
     * does not use it.
     */
    public static class Params {

        private final String mOwnerId;
        private final String mPhoto;
        private final String mServerId;
        private final String mHash;
        private final String mPhotoId;

        public Params( String ownerId, String photo, String serverId, String hash, String photoId ) {

            mOwnerId = ownerId;
            mPhoto = photo;
            mServerId = serverId;
            mHash = hash;
            mPhotoId = photoId;
        }

        public String getOwnerId() {
            return mOwnerId;
        }

        public String getPhoto() {
            return mPhoto;
        }

        public String getServerId() {
            return mServerId;
        }

        public String getHash() {
            return mHash;
        }

        public String getPhotoId() {
            return mPhotoId;
        }

        /**
         * Equality compares all five fields, and each of them may be null.
         */
        @Override
        public boolean equals( Object o ) {
            if ( this == o ) {
                return true;
            }
            if ( !(o instanceof Params) ) {
                return false;
            }

            Params params = (Params) o;

            if ( mOwnerId != null ? !mOwnerId.equals(params.mOwnerId) : params.mOwnerId != null ) {
                return false;
            }
            if ( mPhoto != null ? !mPhoto.equals(params.mPhoto) : params.mPhoto != null ) {
                return false;
            }
            if ( mServerId != null ? !mServerId.equals(params.mServerId) : params.mServerId != null ) {
                return false;
            }
            if ( mHash != null ? !mHash.equals(params.mHash) : params.mHash != null ) {
                return false;
            }
            return mPhotoId != null ? mPhotoId.equals(params.mPhotoId) : params.mPhotoId == null;

        }

        @Override
        public int hashCode() {
            // The hash combines the fields in the same order as equals with multiplier 31, so
            // equal Params always hash alike.
            int result = mOwnerId != null ? mOwnerId.hashCode() : 0;
            result = 31 * result + (mPhoto != null ? mPhoto.hashCode() : 0);
            result = 31 * result + (mServerId != null ? mServerId.hashCode() : 0);
            result = 31 * result + (mHash != null ? mHash.hashCode() : 0);
            result = 31 * result + (mPhotoId != null ? mPhotoId.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Params{");
            sb.append("mOwnerId='").append(mOwnerId).append('\'');
            sb.append(", mPhoto='").append(mPhoto).append('\'');
            sb.append(", mServerId='").append(mServerId).append('\'');
            sb.append(", mHash='").append(mHash).append('\'');
            sb.append(", mPhotoId='").append(mPhotoId).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
