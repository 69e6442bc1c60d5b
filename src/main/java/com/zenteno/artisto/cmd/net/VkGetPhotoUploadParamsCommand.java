/*
 * Posts a local photo to the user's VK wall through four VK API calls made one after another: get
 * a wall upload server, upload the file there, save the uploaded photo for wall use, then publish
 * a wall post that attaches it with the app and filter hashtags. Each call uses values from the
 * previous reply, and a reply reporting an error stops the chain with an ERROR status holding that
 * reply. JSON failures give an ERROR holding the exception and the last reply, and I/O failures an
 * ERROR holding the exception. Its params are the video command's Params, from which it uses the
 * file and the filter.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.v4.util.Pair;

import com.smaper.artisto.R;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.httpClient.VKHttpClient;
import com.vk.sdk.api.httpClient.VKJsonOperation;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class VkGetPhotoUploadParamsCommand extends Command<VkGetVideoUploadParamsCommand.Params, CommandStatus<?>> {

    /**
     * Used to read the app name string resource for the post message.
     */
    private final Context mContext;

    public VkGetPhotoUploadParamsCommand(Context context, VkGetVideoUploadParamsCommand.Params params) {
        super(params);
        mContext = context;
    }

    @Override
    protected ru.pelraro.mailbox.cmd.server.CommandStatus<?> onExecute() {
        VKRequest vkRequest = VKApi.photos().getWallUploadServer();
        // Declared outside the try so the JSONException handler can read the reply of whichever
        // call ran last.
        VKJsonOperation httpCall = null;
        CommandStatus<?> commandStatus;
        try {
            httpCall = new VKJsonOperation(vkRequest.getPreparedRequest());
            VKHttpClient.execute(httpCall.getUriRequest());

            JSONObject httpResult = httpCall.getResponseJson();
            if (httpResult.has("error")) {
                commandStatus = new CommandStatus.ERROR<>(httpResult);
            } else {
                String uploadUrl = httpResult.getJSONObject("response").getString("upload_url");
                httpResult.getJSONObject("response").getString("album_id");
                // This user id serves as the owner id in both the save call and the wall post.
                String oid = httpResult.getJSONObject("response").getString("user_id");
                // Second call: uploads the params' file to the returned URL; the reply carries the
                // server, photo and hash values needed for saving.
                VKHttpClient.VKHTTPRequest request = VKHttpClient.fileUploadRequest(uploadUrl, getParams().getFile());
                httpCall = new VKJsonOperation(request);
                VKHttpClient.execute(httpCall.getUriRequest());
                JSONObject response = httpCall.getResponseJson();
                if (response.has("error")) {
                    commandStatus = new CommandStatus.ERROR<>(response);
                } else {
                    String server = response.getString("server");
                    // The value of "photo" is an encoded array of photo data.
                    JSONArray photosData = new JSONArray(response.getString("photo"));
                    // getParam yields null when no element has the key, and that null is passed on
                    // into the save parameters.
                    String photo = getParam(photosData, "photo");
                    String hash = getParam(photosData, "hash");
                    // Third call: saves the uploaded photo, using the user id and the upload
                    // reply's photo, server and hash.
                    vkRequest = VKApi.photos()
                            .saveWallPhoto(VKParameters.from(
                                    "user_id", oid,
                            "photo", photo,
                                    "server", server,
                                    "hash", hash
                                    ));
                    httpCall = new VKJsonOperation(vkRequest.getPreparedRequest());
                    VKHttpClient.execute(httpCall.getUriRequest());
                    JSONObject saveRequestResult = httpCall.getResponseJson();
                    if (saveRequestResult.has("error")) {
                        commandStatus = new CommandStatus.ERROR<>(saveRequestResult);
                    } else {
                        if (saveRequestResult.has("error")) {
                            commandStatus = new CommandStatus.ERROR<>(saveRequestResult);
                        } else {
                            // The message is two hashtags, the app name then the filter's sharing
                            // tag, so "X" and "y" give "#X #y". The attachment is "photo<owner>_<id>"
                            // with the id of the saved photo, the first in the save reply's array.
                            vkRequest = VKApi.wall().post(VKParameters.from(
                                    "owner_id", oid,
                                    "message",
                                    "#" + getContext().getResources().getString(R.string.app_name) +
                                            " #" + getParams().getFilter().getSharingHashTag(),
                                    "attachments", "photo"+oid + "_"
                                            + getParam(saveRequestResult.getJSONArray("response"), "id")
                            ));
                            // Fourth call: publishes the wall post.
                            httpCall = new VKJsonOperation(vkRequest.getPreparedRequest());
                            VKHttpClient.execute(httpCall.getUriRequest());
                            httpResult = httpCall.getResponseJson();
                            // Unlike the earlier steps, this error check looks inside the
                            // "response" object, so a reply with no "response" object raises
                            // JSONException instead.
                            if (httpResult.getJSONObject("response").has("error")) {
                                commandStatus = new CommandStatus.ERROR<>(httpResult);
                            } else if (httpResult.getJSONObject("response").has("post_id")) {
                                commandStatus = new CommandStatus.OK<>(httpResult);
                            } else {
                                commandStatus = new CommandStatus.ERROR<>(httpCall);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Pairs the parse error with the JSON of the last operation, read from it again.
            commandStatus = new CommandStatus.ERROR<>(Pair.create(e, httpCall.getResponseJson()));
        } catch (IOException e) {
            commandStatus = new CommandStatus.ERROR<>(e);
        }
        return commandStatus;
    }

    /**
     * Scans the array in order and returns the key's value from the first element that has it: for
     * [{"a":"1"},{"id":"42"}] and "id" it gives "42", for no match it gives null, and a non-object
     * element raises JSONException.
     */
    private String getParam(JSONArray array, String name) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (item.has(name)) {
                return item.getString(name);
            }
        }
        return null;
    }

    public Context getContext() {
        return mContext;
    }
}
