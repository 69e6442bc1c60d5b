/*
 * Uploads a photo through the VkRequestBase pipeline instead of the media upload base. It posts
 * the file with VKHttpClient.fileUploadRequest to the upload URL from Params and parses the reply
 * into a VkUploadPhotoCommand.Result. executeRequest is overridden, so this class never uses the
 * request from createApiRequest. The base status and "error" checks still apply.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.httpClient.VKHttpClient;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;

public class VkUploadPhotoRequest extends VkRequestBase<VkUploadMediaCommand.Params, VkUploadPhotoCommand.Result> {

    public VkUploadPhotoRequest(Context context, VkUploadMediaCommand.Params params) {
        super(context, params);
    }

    @Override
    protected VKRequest createApiRequest() {
        // The returned value is null; only the default executeRequest would use it, and that
        // method is overridden below.
        return null;
    }

    @Override
    protected VKHttpClient.VKHttpResponse executeRequest() throws IOException {
        // The upload URL and file both come from the shared media Params.
        return VKHttpClient.execute(
                VKHttpClient.fileUploadRequest(getParams().getUploadUrl(), getParams().getFile()));
    }

    @NonNull
    @Override
    protected VkUploadPhotoCommand.Result onPostExecuteRequest( NetworkCommand.Response result) throws NetworkCommand.PostExecuteException {
        try {
            JSONObject json = new JSONObject(result.getRespString());
            String server = json.getString("server");
            JSONArray photoArr = new JSONArray(json.getString("photo"));
            // Here photo is the "photo" value of the first array element that has that key, or
            // null. VkUploadPhotoCommand instead keeps the raw string.
            String photo = getParam(photoArr,"photo");
            String hash = json.getString("hash");
            // This is null when no element has "kid".
            String photoId = getParam(photoArr,"kid");

            VkUploadPhotoCommand.Result res = new VkUploadPhotoCommand.Result(
                    getParams().getOwnerId(),
                    getParams().getVideoId(),
                    server, photo, hash,photoId
            );
            return res;
        } catch ( JSONException e ) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    /**
     * Returns the first element's value for the key, or null when none matches. Non-object
     * elements throw JSONException.
     */
    private String getParam(JSONArray resArray, String id) throws JSONException {
        String photoId = null;
        for ( int i = 0; i < resArray.length(); i++ ) {
            JSONObject jsonObject = resArray.getJSONObject(i);
            if(jsonObject.has(id)){
                photoId = jsonObject.getString(id);
                break;
            }
        }
        return photoId;

    }
}
