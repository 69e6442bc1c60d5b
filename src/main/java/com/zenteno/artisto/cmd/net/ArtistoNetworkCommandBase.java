/*
 * Base class for Artisto network commands, annotated with the ARTISTO api key and
 * GenericApiFactory. It resolves the host through DisplayParamsCmd from the command's host
 * preference settings and sends requests with all-null token credentials. Its inner delegates let
 * ArtistoResponseProcessor read the status field, parse the body with the command's own
 * onPostExecuteRequest, and wrap the results in CommandStatus. Loading the class sets the JVM-wide
 * http.keepAlive property to false, which turns off persistent connections for every
 * HttpURLConnection in the process.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenteno.artisto.cmd.DisplayParamsCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HostPreferenceConfig;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestParamsProvider;
import ru.pelraro.mailbox.cmd.server.ServerApi;
import ru.pelraro.mailbox.cmd.server.TokenCredentials;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ServerApi(api = "ARTISTO", factory = GenericApiFactory.class)
@LogConfig(logLevel = Level.D, logTag = "ArtistoNetworkCommandBase")
public abstract class ArtistoNetworkCommandBase<P, V> extends NetworkCommand<P, V> {

    private static final Log LOG = Log.getLog(ArtistoNetworkCommandBase.class);

    public static final String SCHEME = "http";
    public static final String ARTISTO_HOST = "media.example";

    public ArtistoNetworkCommandBase(Context context, P params) {
        this(context, params, null);
    }

    public ArtistoNetworkCommandBase(Context context, P params, RequestParamsProvider hostDelegate) {
        super(context, params, hostDelegate);
    }

    static {
        //Stop use keepAlive socket caching
        System.setProperty("http.keepAlive", "false");
    }

    @Override
    protected RequestParamsProvider createHostProvider(HostPreferenceConfig config) {
        return new DisplayParamsCmd(getContext(), config.prefKey(), config.defScheme(), config.defHost());
    }

    @Override
    public TokenCredentials getNoAuthInfo() {
        return new TokenCredentials(null, null, null);
    }

    /**
     * Inner, non-static class, so each delegate is tied to one command instance and must be
     * created as command.new ...(), as Api's factory does.
     */
    abstract class ArtistoCmdDelegate extends ResponseDelegate {

        public boolean isDefApiResp() {
            // Default processing treats the body as an Artisto JSON reply only when the command
            // reports a string response; ExternalApiDelegate forces this to false.
            return ArtistoNetworkCommandBase.this.isStringResponse();
        }

        @NonNull
        protected V onPostExecuteRequest(Response response) throws PostExecuteException {
            return ArtistoNetworkCommandBase.this.onPostExecuteRequest(response);
        }

        @Override
        protected String getResponseStatusImpl(String response) {
            // The status is the top-level "status" string of the JSON body, so for
            // {"status":"QUEUED"} this returns "QUEUED".
            return parseResponseField(response, "status");
        }

        private String parseResponseField(String response, String field) {
            String responseFieldValue;
            try {
                JSONObject jsonObject = new JSONObject(response);
                responseFieldValue = jsonObject.getString(field);
            } catch (JSONException e) {
                LOG.e("JSON exception while parsing response from the server", e);
                // A body that is not JSON, or one missing the field, yields "-1" instead of
                // throwing, so the caller always gets a string.
                responseFieldValue = "-1";
            }

            return responseFieldValue;
        }
        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            // A folder-access denial is reported as success with no value.
            return new CommandStatus.OK<>();
        }

        @Override
        public CommandStatus<?> onError(Response response) {
            response.getRespString();
            return new CommandStatus.ERROR<>(response);
        }

        @Override
        public CommandStatus<?> onResponseOk(Response response) {
            CommandStatus<?> status;
            try {
                status = new CommandStatus.OK<>(onPostExecuteRequest(response));
            } catch (PostExecuteException error) {
                // The exception is paired with the response, so the error status keeps both the
                // cause and the reply.
                status = new CommandStatus.ERROR<>(new Pair<Exception, Response>(error, response));
            }

            return status;
        }
    }

    class DefaultApiDelegate extends ArtistoCmdDelegate {
    }

    /**
     * Returning false sends Default processing straight to onResponseOk, which skips the
     * status-string mapping of ArtistoCmdStatus.
     */
    class ExternalApiDelegate extends ArtistoCmdDelegate{

        @Override
        public boolean isDefApiResp() {
            return false;
        }
    }
}
