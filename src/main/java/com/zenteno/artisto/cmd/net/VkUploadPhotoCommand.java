/*
 * Uploads a photo to VK under the multipart name "photo" and reads the upload reply into a Result
 * for the later save step. The hook reads server and hash and the raw "photo" string, and searches
 * that string, parsed as a JSON array, for a "kid" value. The owner and video ids are copied from
 * Params.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;

public class VkUploadPhotoCommand extends VkUploadMediaCommand<VkUploadPhotoCommand.Result> {

    public VkUploadPhotoCommand(Context context, Params params) {
        super(context, params);
    }

    @NonNull
    @Override
    protected Result onPostExecuteRequestInternal(JSONObject json) throws NetworkCommand.PostExecuteException {
        try {
            String server = json.getString("server");
            // The "photo" field must be a string that itself holds a JSON array. If it does not,
            // JSONException is thrown and rethrown as PostExecuteException.
            JSONArray photoArr = new JSONArray(json.getString("photo"));
            // The raw photo string is kept unchanged for the save step. Only the parsed copy is
            // searched.
            String photo = json.getString("photo");
            String hash = json.getString("hash");
            // This is null when no array element has "kid", and no error is raised.
            String photoId = getParam(photoArr, "kid");

            Result result = new Result(
                    getParams().getOwnerId(),
                    getParams().getVideoId(),
                    server, photo, hash, photoId
            );
            return result;
        } catch ( JSONException e ) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    /**
     * Returns the value for the first element that has the key, or null. For example,
     * [{"a":1},{"kid":"k2"},{"kid":"k3"}] with "kid" gives "k2". Each element must be an object.
     */
    private String getParam( JSONArray resArray, String id ) throws JSONException {
        String photoId = null;
        for ( int i = 0; i < resArray.length(); i++ ) {
            JSONObject jsonObject = resArray.getJSONObject(i);
            if ( jsonObject.has(id) ) {
                photoId = jsonObject.getString(id);
                break;
            }
        }
        return photoId;

    }

    @Override
    protected String getBinaryBodyName() {
        // This is the multipart part name that the uploaded file is sent under.
        return "photo";
    }

    public static class Result extends VkUploadMediaCommand.Result {
        /**
         * The base class fields are private with no getters, so this class stores the owner and
         * video ids again to expose them.
         */
        private final String mOwnerId;
        private final String mVideoId;
        private final String mServerId;
        private final String mPhoto;
        private final String mHash;
        private final String mPhotoId;

        public Result( String ownerId, String videoId, String serverId, String photo, String hash, String photoId ) {
            super(ownerId, videoId);
            mOwnerId = ownerId;
            mVideoId = videoId;
            mServerId = serverId;
            mPhoto = photo;
            mHash = hash;
            mPhotoId = photoId;
        }


        public String getServerId() {
            return mServerId;
        }

        public String getPhoto() {
            return mPhoto;
        }

        public String getHash() {
            return mHash;
        }

        public String getPhotoId() {
            return mPhotoId;
        }

        public String getOwnerId() {
            return mOwnerId;
        }

        public String getVideoId() {
            return mVideoId;
        }
    }

}
