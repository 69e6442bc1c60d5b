/*
 * Base of the app's server commands: builds a URL, performs one HTTP exchange and hands code,
 * message and body stream to the subclass's onPostExecute, which returns the CommandStatus.
 * onCreateUrl first appends a path segment for each ClassAliases value on the concrete class,
 * filling "{name}" placeholders from the params, then onPrepareUrl sets scheme and authority and
 * lets onPrepareUrlParams add the query. onExecute sends the request over HttpURLConnection with
 * the settings from onPrepareConnection, maps checked exceptions to error statuses and closes the
 * stream and connection in finally.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zenteno.artisto.cmd.ArtistoCommand;
import com.zenteno.artisto.cmd.status.ArtistoCommandStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.json.JSONException;

import ru.pelraro.mailbox.cmd.server.ClassAliases;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "NetworkCommandBase")
public abstract class NetworkCommandBase<P> extends ArtistoCommand<P> {

    public static final String SCHEME = "https";
    public static final String ARTISTO_HOST = "api.example";
    /**
     * Milliseconds, applied in onPrepareConnection: 20 s to connect, 30 s per read.
     */
    public static final int CONNECTION_TIMEOUT = 20000;
    public static final int READ_TIMEOUT = 30000;

    static {
        // Runs once when the class loads and sets a process-wide property, so it reaches every
        // HttpURLConnection in the app.
        System.setProperty("http.keepAlive", "false");
    }

    private static final Log LOG = Log.getLog(NetworkCommandBase.class);

    private final ResponseProcessor mResponseProcessor = new ResponseProcessor();

    /**
     * Set by onCreateUrl on each run and exposed through getUrl; null before the first run.
     */
    private Uri mUrl;
    private HttpURLConnection mUrlConnection;

    public NetworkCommandBase(Context context, P params) {
        super(context, params);
    }

    @Override
    protected CommandStatus<?> onExecute() {
        CommandStatus<?> result;
        InputStream is = null;
        try {
            // Runtime exceptions, such as the IllegalArgumentException from an unresolved path
            // placeholder, are not caught here and reach the caller after finally runs.
            String urlString = onCreateUrl().toString();
            LOG.d("Cmd instance : " + this + " url : " + urlString);
            URL url = new URL(urlString);
            mUrlConnection = (HttpURLConnection) url.openConnection();
            onPrepareConnection(mUrlConnection);
            mUrlConnection.connect();

            int code = mUrlConnection.getResponseCode();
            String message = mUrlConnection.getResponseMessage();
            LOG.d("Cmd instance : " + this + " status code : " + code);
            LOG.d("Cmd instance : " + this + " message : " + message);

            // Only 200 reads getInputStream; any other code, other 2xx ones included, reads
            // getErrorStream, which is null when the server sent no error body, so onPostExecute
            // can receive null.
            if (NetworkCommandBase.isOK(code)) {
                is = mUrlConnection.getInputStream();
            } else {
                is = mUrlConnection.getErrorStream();
            }
            result = onPostExecute(code, message, is);
            LOG.d("Cmd result :" + result);
        } catch (MalformedURLException e) {
            result = new CommandStatus.ERROR<>(e);
        } catch (ProtocolException e) {
            LOG.d("protocol exception : " + e.getMessage(), e);
            result = new CommandStatus.ERROR<>(e);
        } catch (IOException e) {
            LOG.d("IO exception : " + e.getMessage(), e);
            result = new CommandStatus.ERROR<>(e);
        } catch (NoSuchAlgorithmException e) {
            // Only onPrepareConnection declares this exception, and it gets its own status rather
            // than ERROR.
            result = new ArtistoCommandStatus.NO_SHA_SIGNATURE<>(e);
        } catch (InterruptedException e) {
            result = new CommandStatus.ERROR<>(e);
        } catch (ExecutionException e) {
            result = new CommandStatus.ERROR<>(e);
        } catch (JSONException e) {
            result = new CommandStatus.ERROR<>(e);
        } finally {
            closeSafely(null, is);
            if (mUrlConnection != null) {
                mUrlConnection.disconnect();
            }
        }
        return result;
    }

    private static boolean isOK(int code) {
        return code == HttpURLConnection.HTTP_OK;
    }

    public Uri getUrl() {
        return mUrl;
    }

    protected ResponseProcessor getResponseProcessor() {
        return mResponseProcessor;
    }

    protected void onPrepareConnection(HttpURLConnection urlConnection)
            throws IOException, NoSuchAlgorithmException {
        urlConnection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        urlConnection.setReadTimeout(READ_TIMEOUT);
    }

    /**
     * Final so the order stays fixed: path segments go onto an empty builder first, then
     * onPrepareUrl adds scheme, authority and query; the built Uri is cached in mUrl.
     */
    protected final Uri onCreateUrl() {
        return (mUrl = onPrepareUrl(appendUrlPath(new Uri.Builder())).build());
    }

    protected Uri.Builder onPrepareUrl(Uri.Builder builder) {
        // Scheme and host come from the Api.ARTISTO host setting.
        Uri host = Api.ARTISTO.getApiFactory().getApiHostProvider(getContext()).getUrlBuilder().build();
        return onPrepareUrlParams(builder.scheme(host.getScheme()).encodedAuthority(host.getEncodedAuthority()));
    }

    /**
     * Reads ClassAliases from the runtime class, so values {"v1", "status"} yield /v1/status;
     * appendPath encodes each segment and empty ones are skipped.
     */
    protected Uri.Builder appendUrlPath(Uri.Builder builder) {
        ClassAliases classAliases = getClass().getAnnotation(ClassAliases.class);
        if (classAliases != null && classAliases.values() != null) {
            for (String value : classAliases.values()) {
                String segment = getSegmentValue(value);
                if (!TextUtils.isEmpty(segment)) {
                    builder.appendPath(segment);
                }
            }
        }
        return builder;
    }

    /**
     * A value wrapped in braces, such as "{id}", names a parameter whose value is looked up from
     * the params; any other value is used literally.
     */
    private String getSegmentValue(String segment) {
        if (segment.startsWith("{") && segment.endsWith("}")) {
            String paramName = segment.substring("{".length(), segment.length() - "}".length());
            return getUrlPathParam(paramName);
        }
        return segment;
    }

    /**
     * Parses the params on every lookup and returns the first pair with exactly that name; no
     * match throws IllegalArgumentException and aborts URL building.
     */
    private String getUrlPathParam(String paramName) {
        Collection<NameValuePair> nameValuePairs = HttpMethod.parseUrlPathParams(getParams());
        for (NameValuePair nameValuePair : nameValuePairs) {
            if (nameValuePair.getName().equals(paramName)) {
                return nameValuePair.getValue();
            }
        }
        throw new IllegalArgumentException("Can't find param with name " + paramName);
    }

    protected abstract CommandStatus<?> onPostExecute(final int statusCode, final String message,
                                                      final InputStream input) throws IOException, InterruptedException,
            ExecutionException, JSONException;

    protected abstract Uri.Builder onPrepareUrlParams(Uri.Builder builder);

    /**
     * Holds the unparsed body with the HTTP code and message so subclasses such as
     * BaseFilterStatusCommand.Result can parse it later.
     */
    public static class Result {

        protected final String mResp;
        protected final int mStatusCode;
        protected final String mMessage;

        public Result(String resp, int statusCode, String message) {
            mResp = resp;
            mStatusCode = statusCode;
            mMessage = message;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Result{");
            sb.append("mResp='").append(mResp).append('\'');
            sb.append(", mStatusCode=").append(mStatusCode);
            sb.append(", mMessage='").append(mMessage).append('\'');
            sb.append('}');
            return sb.toString();
        }

        public String getResp() {
            return mResp;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        public String getMessage() {
            return mMessage;
        }
    }
}
