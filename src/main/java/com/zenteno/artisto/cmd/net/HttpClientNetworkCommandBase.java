/*
 * Runs a network command through the Google HTTP client, replacing the HttpURLConnection path of
 * NetworkCommandBase.onExecute while reusing its onCreateUrl and the subclass's onPostExecute.
 * Subclasses choose the HTTP method in onCreateRequest and may extend headers through
 * onPrepareRequestHeaders. Each exception type the steps can throw, runtime ones included, ends as
 * CommandStatus.ERROR, and the body stream and response are released in finally.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "HttpClientNetworkCommandBase")
public abstract class HttpClientNetworkCommandBase<P> extends NetworkCommandBase<P> {

    private static final Log LOG = Log.getLog(HttpClientNetworkCommandBase.class);

    @NonNull
    private final HttpTransport mTransport;

    private GenericUrl mUrl;

    @Nullable
    private HttpRequest mRequest;

    public HttpClientNetworkCommandBase(Context context, P params) {
        super(context, params);
        // Each command instance builds its own transport instead of sharing one.
        mTransport = new NetHttpTransport();
    }

    @Override
    protected CommandStatus<?> onExecute() {
        CommandStatus<?> result;
        LOG.d("Cmd :" + this + " url : " + mUrl);
        HttpRequestFactory factory = mTransport.createRequestFactory();
        InputStream inputStream = null;
        HttpResponse response = null;
        try {
            // The URL is rebuilt on each run through the final onCreateUrl, so path aliases, host
            // and query parameters follow NetworkCommandBase's rules.
            mUrl = new GenericUrl(onCreateUrl().toString());
            mRequest = onCreateRequest(factory, mUrl);
            onPrepareRequest(mRequest);
            // With the client's default settings execute() throws HttpResponseException for a
            // non-2xx status, so onPostExecute only sees successful replies and failures land in
            // the catch below as ERROR.
            response = mRequest.execute();

            int statusCode = response.getStatusCode();
            String statusMessage = response.getStatusMessage();
            LOG.d("Cmd :" + this + " status code : " + statusCode + " message : " + statusMessage);
            inputStream = response.getContent();

            result = onPostExecute(statusCode, statusMessage, inputStream);
            LOG.d("Cmd :" + this + " status : " + result);
        } catch (HttpResponseException e) {
            result = new CommandStatus.ERROR<>(e);
        } catch (IOException e) {
            result = new CommandStatus.ERROR<>(e);
        } catch (InterruptedException e) {
            result = new CommandStatus.ERROR<>(e);
        } catch (ExecutionException e) {
            result = new CommandStatus.ERROR<>(e);
        } catch (RuntimeException e) {
            result = new CommandStatus.ERROR<>(e);
        } catch (JSONException e) {
            result = new CommandStatus.ERROR<>(e);
        } finally {
            // The body stream is closed before the response is disconnected; both are still unset
            // if an earlier step threw.
            closeSafely(null, inputStream);
            if (response != null) {
                try {
                    response.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Replaces the request's headers with a fresh set built by onPrepareRequestHeaders, so
     * subclasses add headers by overriding that method and calling super.
     */
    protected void onPrepareRequest(HttpRequest request) {
        HttpHeaders headers = new HttpHeaders();
        request.setHeaders(onPrepareRequestHeaders(headers));
    }

    protected HttpHeaders onPrepareRequestHeaders(HttpHeaders headers) {
        headers.setUserAgent(System.getProperty("http.agent")).set("Connection", "keep-alive");
        return headers;
    }

    protected abstract HttpRequest onCreateRequest(HttpRequestFactory factory, GenericUrl url) throws IOException;

}
