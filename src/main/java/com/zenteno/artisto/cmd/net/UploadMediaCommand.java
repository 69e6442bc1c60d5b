/*
 * Sends a file to the server as a multipart POST and turns the reply into a command status.
 * onPrepareConnection sets the POST headers and signs the file with FileUtils.computeDigest. It
 * then builds the multipart body once just to count its bytes, sets Content-Length and the
 * streaming length from that count, and builds and writes the body again. Both builds use the
 * class-wide BOUNDARY and the same signature, so their lengths match. Subclasses supply only the
 * part name through getMediaArgKey. onPostExecute maps the HTTP code and JSON reply onto OK, ERROR
 * or TRANSACTION_TOO_LARGE, each carrying a Result.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zenteno.artisto.cmd.CountingOutputStream;
import com.zenteno.artisto.cmd.status.ArtistoCommandStatus;
import com.zenteno.artisto.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UploadMediaCommand")
public abstract class UploadMediaCommand extends NetworkCommandBase<File> {

    public static final Log LOG = Log.getLog(UploadMediaCommand.class);

    /**
     * Built once per class load, so the Content-Type header and every body built by
     * onPrepareRequestBody, counted or sent, use the same boundary.
     */
    private static final String BOUNDARY = "---------------" + UUID.randomUUID().toString();
    /**
     * Passed with the file to FileUtils.computeDigest to form the signature text part.
     */
    private static final String SIGNATURE_SALT = "SIGNATURE_SALT_PLACEHOLDER";

    public UploadMediaCommand(final Context context, final File file) {
        super(context, file);
    }

    @Override
    protected CommandStatus<?> onPostExecute(final int statusCode, final String s, final InputStream inputStream) throws IOException {
        CommandStatus<?> status;
        // Reads the whole reply into memory before any status check, so error bodies are also
        // logged and kept in Result.
        String resultString = IOUtils.toString(inputStream);
        LOG.d("result = " + resultString);
        // HTTP 413 gets its own status type; since it extends CommandStatus.ERROR, plain error
        // checks still match it.
        if (statusCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
            return new ArtistoCommandStatus.TRANSACTION_TOO_LARGE<Result>(new Result(resultString, statusCode, resultString, getParams()));
        } else if (statusCode != HttpURLConnection.HTTP_OK) {
            return new CommandStatus.ERROR<Result>(new Result(resultString, statusCode, resultString, getParams()));
        }
        // A 200 reply is OK only when its JSON has no error key and has result.id, e.g.
        // {"result":{"id":"x"}}; a reply that is not JSON falls to the catch and becomes ERROR.
        try {
            final JSONObject jsonObject = new JSONObject(resultString);
            if (jsonObject.has("error")) {
                return new CommandStatus.ERROR<Result>(new Result(resultString, statusCode, resultString, getParams()));
            } else {
                if (jsonObject.has("result") && jsonObject.getJSONObject("result").has("id")) {
                    // Every branch passes the reply text as both the response and the error string
                    // of Result.
                    status = new CommandStatus.OK<Result>(new Result(resultString, statusCode, resultString, getParams()));
                } else {
                    status = new CommandStatus.ERROR<Result>(new Result(resultString, statusCode, resultString, getParams()));
                }
            }
        } catch (JSONException e) {
            status = new CommandStatus.ERROR<Result>(new Result(resultString, statusCode, resultString, getParams()));
        }
        return status;
    }

    @Override
    protected Uri.Builder onPrepareUrlParams(final Uri.Builder paramsBuilder) {
        // No query parameters are added; the file travels only in the body.
        return paramsBuilder;
    }

    @Override
    protected void onPrepareConnection(final HttpURLConnection connection) throws ProtocolException, IOException, NoSuchAlgorithmException {
        // The base setup runs first; the headers below and the body write follow it.
        super.onPrepareConnection(connection);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", ContentType.MULTIPART_FORM_DATA.getMimeType() + ";boundary=" + BOUNDARY);
        // Computed once here and handed to both body builds, so the counted and the sent bytes are
        // identical.
        final String signature = FileUtils.computeDigest(getParams(), SIGNATURE_SALT);
        LOG.d("sha1 = " + signature);
        // Must run before encodeRequestBody: HttpURLConnection accepts fixed-length streaming mode
        // only before its output stream is opened.
        calcBodyContentLength(connection, signature);
        encodeRequestBody(connection, onPrepareRequestBody(signature));
    }

    private Uri getPrismaUri() {
        return new Uri.Builder()
                .scheme("https")
                .authority("api2.neuralprisma.com")
                .appendEncodedPath("upload")
                .appendEncodedPath("image")
                .build();
    }

    private static boolean isPrismaApiEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_prisma_api", false);
    }

    /**
     * Builds a fresh entity on each call; the signature text part comes before the parts added by
     * onPrepareMultipartBody.
     */
    protected HttpEntity onPrepareRequestBody(final String signature) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .setBoundary(BOUNDARY)
                .setCharset(Charset.defaultCharset())
                .addTextBody("signature", signature);
        onPrepareMultipartBody(builder);
        return builder.build();
    }

    /**
     * Name of the multipart part that carries the file, e.g. image for UploadPhotoCommand.
     */
    protected abstract String getMediaArgKey();

    /**
     * Subclasses may override this to add more parts. The file part is named by getMediaArgKey and
     * carries the file's own name; it opens and closes the file each time the body is written.
     */
    protected void onPrepareMultipartBody(final MultipartEntityBuilder builder) throws IOException {
        builder.addBinaryBody(
                getMediaArgKey(),
                getParams(),
                ContentType.APPLICATION_OCTET_STREAM,
                getParams().getName());
    }

    /**
     * The finally block flushes and closes the stream even when writeTo throws; if getOutputStream
     * itself throws, os stays null and nothing is closed.
     */
    protected void encodeRequestBody(final HttpURLConnection connection, final HttpEntity entity) throws IOException {
        OutputStream os = null;
        try {
            os = getOutputStream(connection);
            entity.writeTo(os);
        } finally {
            if (os != null) {
                os.flush();
                os.close();
            }
        }
    }

    // Writes the body once into a counting stream to get its length for fixed-length streaming.
    private long calcBodyContentLength(final HttpURLConnection connection, final String signature) throws IOException {
        // The counting stream receives an entity built exactly like the one sent later, so its
        // count is the body length.
        final CountingOutputStream countingOS = new CountingOutputStream();
        onPrepareRequestBody(signature).writeTo(countingOS);
        final long contentLength = countingOS.getCount();
        IOUtils.closeQuietly(countingOS);
        // Header and streaming length come from the same count; a 2048-byte body sends
        // Content-Length 2048, and the connection then expects exactly that many bytes.
        connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
        connection.setFixedLengthStreamingMode((int) contentLength);
        return contentLength;
    }

    /**
     * Hook that subclasses may override to wrap or replace the connection's stream;
     * encodeRequestBody closes whatever it returns.
     */
    protected OutputStream getOutputStream(final HttpURLConnection connection) throws IOException {
        return connection.getOutputStream();
    }

    /**
     * Status payload of an upload, keeping the uploaded File next to the raw reply.
     */
    public static class Result extends NetworkCommandBase.Result {

        private final File mParams;

        public Result(final String resp, final int statusCode, final String errorString, final File params) {
            super(resp, statusCode, errorString);
            mParams = params;
        }

        /**
         * Returns result.id from the reply, or an empty string when that field is missing or the
         * reply is not JSON; an OK status guarantees the field exists.
         */
        public String getUploadedFileId() {
            String result = "";
            try {
                result = new JSONObject(mResp).getJSONObject("result").getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * The file that was uploaded, which is the command's params.
         */
        public File getFile() {
            return mParams;
        }

        @Override
        public String getResp() {
            return mResp;
        }

        @Override
        public int getStatusCode() {
            return mStatusCode;
        }
    }
}
