/*
 * Base for Artisto media uploads. It adds a "signature" multipart field holding a checksum of the
 * uploaded file, and once the request succeeds it returns the id the server assigned, read from
 * result.id of the JSON reply.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

import com.zenteno.artisto.util.FileUtils2;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ArtistoUploadMediaCommand")
public abstract class ArtistoUploadMediaCommand<T extends UploadMediaCommandBase.Params> extends UploadMediaCommandBase<T, String> {

    public static final Log LOG = Log.getLog(ArtistoUploadMediaCommand.class);
    private static final String MY_STR = "SIGNATURE_SECRET_PLACEHOLDER";

    public ArtistoUploadMediaCommand(final Context context, final T params) {
        super(context, params);
    }

    @Override
    @NonNull
    protected String onPostExecuteRequest(final NetworkCommand.Response resp) throws NetworkCommand.PostExecuteException {
        try {
            return getUploadedFileId(resp.getRespString());
        } catch (JSONException e) {
            // A reply without result.id, or one that is not JSON, surfaces as
            // PostExecuteException, which the Artisto delegate's onResponseOk and
            // ArtistoResponseProcessor.Default turn into an ERROR status.
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    public String getUploadedFileId(String resp) throws JSONException {
        // For {"result":{"id":"abc"}} this returns "abc"; getString throws JSONException if a key
        // is missing.
        return new JSONObject(resp).getJSONObject("result").getString("id");
    }

    @Override
    protected MultipartEntityBuilder appendMultipartParams(final MultipartEntityBuilder multipartEntityBuilder) throws IOException, NoSuchAlgorithmException {
        // The checksum is computed by FileUtils2.computeChecksum from the params file and the
        // class constant; an IOException or NoSuchAlgorithmException from it propagates to the
        // caller of this method.
        final String sha1 = FileUtils2.computeChecksum(getParams().getFile(), MY_STR);
        LOG.d("sha1 = " + sha1);

        return multipartEntityBuilder.addPart("signature", new StringBody(sha1));
    }
}
