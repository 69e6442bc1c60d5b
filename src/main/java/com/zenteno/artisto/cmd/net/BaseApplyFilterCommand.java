/*
 * Sends a GET with the uploaded file id, style id and square flag as query parameters, then maps
 * the reply to a status. onPostExecute reads the whole body and looks for error.code in its JSON.
 * It then picks OK, ID_NOT_FOUND, ALREADY_INPROGRESS or ERROR from the HTTP code and that error
 * string. ApplyFilterCmd shares Params and rebuilds it with a new id after a re-upload.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.net.Uri;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.util.GenericData;
import com.zenteno.artisto.cmd.status.ArtistoCommandStatus;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public abstract class BaseApplyFilterCommand extends HttpClientNetworkCommandBase<BaseApplyFilterCommand.Params> {

    public BaseApplyFilterCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandStatus<?> onPostExecute(int resultCode, String statusMessage, InputStream content) throws IOException {
        // The body is read fully into a string and wrapped with the code and message, so every
        // status carries the raw response.
        NetworkCommandBase.Result result = new NetworkCommandBase.Result(IOUtils.toString(content), resultCode, statusMessage);
        String error = null;
        // Any JSON problem leaves error null: a non-JSON body, no "error" object, or no "code" in
        // it.
        try {
            JSONObject json = new JSONObject(result.getResp());
            JSONObject errorObj = json.getJSONObject("error");
            error = errorObj.getString("code");
        } catch (JSONException e) {
            // no error code in the response
        }

        CommandStatus<?> commandStatus;
        // For example, 200 with no error gives OK, and 200 with code "id_not_found" gives
        // ID_NOT_FOUND because case is ignored. 200 with any other code gives ERROR, and 404 gives
        // ERROR whatever the body holds.
        if (resultCode == 200 && error == null) {
            commandStatus = new CommandStatus.OK<NetworkCommandBase.Result>(result);
        } else if (resultCode == 200) {
            if (error.equalsIgnoreCase("ID_NOT_FOUND")) {
                commandStatus = new ArtistoCommandStatus.ID_NOT_FOUND<NetworkCommandBase.Result>(result);
            } else if (error.equalsIgnoreCase("ALREADY_IN_PROGRESS")) {
                commandStatus = new ArtistoCommandStatus.ALREADY_INPROGRESS<NetworkCommandBase.Result>(result);
            } else {
                commandStatus = new CommandStatus.ERROR<NetworkCommandBase.Result>(result);
            }
        } else {
            commandStatus = new CommandStatus.ERROR<NetworkCommandBase.Result>(result);
        }
        return commandStatus;
    }

    @Override
    protected HttpRequest onCreateRequest(HttpRequestFactory requestFactory, GenericUrl url) throws IOException {
        return requestFactory.buildGetRequest(url);
    }

    @Override
    protected Uri.Builder onPrepareUrlParams(Uri.Builder builder) {
        // The square flag is sent as the text "true" or "false" via String.valueOf.
        return builder.appendQueryParameter("id", getParams().getUploadedFileId())
                .appendQueryParameter("style", getParams().getFilterId())
                .appendQueryParameter("square", String.valueOf(getParams().mIsSquareImages));
    }


    private HttpRequest getPrismaHttpRequest(GenericUrl url, HttpRequestFactory requestFactory) throws IOException {
        AndroidJsonFactory jacksonFactory = new AndroidJsonFactory();
        final GenericData dataObject = new GenericData();
        dataObject.put("id", getParams().mUploadedFileId);
        dataObject.put("style", getParams().mFilterId);
        final JsonHttpContent content = new JsonHttpContent(jacksonFactory, dataObject);
        return requestFactory.buildPostRequest(url, content);
    }

    private Uri getPrismaUri() {
        return new Uri.Builder()
                .scheme("https")
                .authority("api2.neuralprisma.com")
                .appendEncodedPath("process")
                .build();
    }

    public static class Params {

        private final String mUploadedFileId;
        private final String mFilterId;
        private boolean mIsSquareImages;

        /**
         * All three values are passed as is; nulls would be appended as query values unchecked.
         */
        public Params(String uploadedFileId, String filterId, boolean isSquare) {
            this.mUploadedFileId = uploadedFileId;
            this.mFilterId = filterId;
            this.mIsSquareImages = isSquare;
        }

        /**
         * The same filter and square flag for another uploaded file, as after a re-upload.
         */
        public Params(String uploadedFileId, Params params) {
            this(uploadedFileId, params.mFilterId, params.mIsSquareImages);
        }

        public String getUploadedFileId() {
            return mUploadedFileId;
        }

        public String getFilterId() {
            return mFilterId;
        }

        public boolean isSquare() {
            return mIsSquareImages;
        }
    }

}
