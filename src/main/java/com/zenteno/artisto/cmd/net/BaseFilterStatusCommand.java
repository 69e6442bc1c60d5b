/*
 * Polls a job's status by sending a GET with the job id as the "id" query parameter, then turns
 * the JSON reply into a command status. onPostExecute reads either "error.code" or "result.status"
 * and maps it to OK, FAILED, ID_NOT_FOUND or ERROR, wrapping the raw body in a Result. Callers
 * then inspect that Result, which reads readiness and the output URL from one of two JSON layouts
 * chosen by ArtistoCommand.isPrismaApi, with FileProcessingStatus normalising both layouts' status
 * strings.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.net.Uri;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.zenteno.artisto.cmd.ArtistoCommand;
import com.zenteno.artisto.cmd.status.ArtistoCommandStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public abstract class BaseFilterStatusCommand extends HttpClientNetworkCommandBase<String> {

    public BaseFilterStatusCommand(Context context, String params) {
        super(context, params);
    }

    @Override
    protected CommandStatus<?> onPostExecute(int statusCode, String message, InputStream input) throws IOException {
        final CommandStatus<?> result;
        // The body is read before the status check so every branch, non-200 replies included, can
        // keep it in the Result.
        final String resp = IOUtils.toString(input);
        if (statusCode == HttpURLConnection.HTTP_OK) {
            final String status;
            try {
                JSONObject jsonObject = new JSONObject(resp);
                // An "error" object takes precedence over "result"; for example
                // {"error":{"code":"ID_NOT_FOUND"}} yields ID_NOT_FOUND below, while a missing
                // code becomes "unknown" and so ERROR.
                if (jsonObject.has("error")) {
                    status = jsonObject.getJSONObject("error").optString("code", "unknown");
                } else if (jsonObject.has("result")) {
                    status = jsonObject.getJSONObject("result").optString("status", "unknown");
                } else {
                    // A 200 reply carrying neither key is an error without any status string being
                    // checked.
                    return new CommandStatus.ERROR<>(new Result(resp, statusCode, message));
                }
                // Both "in-progress" and "finished" give OK, and callers tell them apart through
                // Result.isReady; matching here is case-sensitive, unlike
                // FileProcessingStatus.create.
                if ("in-progress".equals(status)) {
                    result = new CommandStatus.OK<>(new Result(resp, statusCode, message));
                } else if ("finished".equals(status)) {
                    result = new CommandStatus.OK<>(new Result(resp, statusCode, message));
                } else if ("failed".equals(status)) {
                    // This status carries the raw body string rather than a Result.
                    result = new ArtistoCommandStatus.FAILED<>(resp);
                } else if ("ID_NOT_FOUND".equals(status)) {
                    result = new ArtistoCommandStatus.ID_NOT_FOUND<>(new Result(resp, statusCode, message));
                } else {
                    result = new CommandStatus.ERROR<>(new Result(resp, statusCode, message));
                }
            } catch (JSONException e) {
                // Reached when the body is not a JSON object or its "error" or "result" value is
                // not an object.
                return new CommandStatus.ERROR<>(new Result(resp, statusCode, message));
            }
        } else {
            result = new CommandStatus.ERROR<>(new Result(resp, statusCode, message));
        }
        return result;
    }

    @Override
    protected Uri.Builder onPrepareUrlParams(Uri.Builder builder) {
        // getParams() is the job id, added after the ClassAliases path and the host set by
        // onPrepareUrl.
        return builder.appendQueryParameter("id", getParams());
    }

    @Override
    protected HttpRequest onCreateRequest(HttpRequestFactory factory, GenericUrl url) throws IOException {
        return factory.buildGetRequest(url);
    }

    public static class Result extends NetworkCommandBase.Result {

        public Result(final String resp, final int statusCode, final String message) {
            super(resp, statusCode, message);
        }

        /**
         * With ArtistoCommand.isPrismaApi true, a top-level "upload_status" of "finished" means
         * ready, while "processing" maps to QUEUED and so false; otherwise the own-API form
         * decides. A missing key gives false.
         */
        public boolean isReady(final Context context) {
            boolean isReady;
            try {
                if (ArtistoCommand.isPrismaApi(context)) {
                    FileProcessingStatus status = FileProcessingStatus.create(new JSONObject(mResp).getString("upload_status"));
                    isReady = status == FileProcessingStatus.READY;
                } else {
                    isReady = isReady();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                isReady = false;
            }
            return isReady;
        }

        /**
         * Own API form: true when "result.status" is "finished"; false for any other value or body.
         */
        public boolean isReady() {
            try {
                return FileProcessingStatus.create(new JSONObject(mResp).getJSONObject("result").getString("status")) == FileProcessingStatus.READY;
            } catch (JSONException e) {
                return false;
            }
        }

        /**
         * Own API form: the relative path in "result.url", or an empty string when it is missing.
         */
        public String getUrl() {
            try {
                return new JSONObject(mResp).getJSONObject("result").getString("url");
            } catch (JSONException e) {
                return "";
            }
        }

        /**
         * Same layout choice as isReady(Context): one form reads top-level "result_url", the other
         * "result.url"; a missing key gives an empty string.
         */
        public String getUrl(final Context context) {
            String url;
            try {
                if (ArtistoCommand.isPrismaApi(context)) {
                    url = new JSONObject(mResp).getString("result_url");
                } else {
                    url = getUrl();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                url = "";
            }
            return url;
        }
    }

    public enum FileProcessingStatus {
        UNKNOWN("stub", "stub"), READY("finished", "finished"), QUEUED("in-progress", "processing");

        private final String mStatus;
        private final String mStatusPrisma;

        FileProcessingStatus(final String status, final String statusPrisma) {
            mStatus = status;
            mStatusPrisma = statusPrisma;
        }

        /**
         * Compares case-insensitively with both strings of each constant in declaration order, so
         * "Processing" and "in-progress" both give QUEUED; anything unmatched, "stub" included,
         * gives UNKNOWN.
         */
        public static FileProcessingStatus create(final String status) {
            for (FileProcessingStatus s : values()) {
                if (s.mStatus.equalsIgnoreCase(status) || s.mStatusPrisma.equalsIgnoreCase(status)) {
                    return s;
                }
            }
            return UNKNOWN;
        }
    }
}
