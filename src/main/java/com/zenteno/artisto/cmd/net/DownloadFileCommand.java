/*
 * Downloads the file at the URL given as params with a GET and saves the body in the app's
 * external cache directory under a name taken from the alias. If that name is taken,
 * FileUtils.appendIndexToName is tried with 1, 2 and so on until a free name turns up, so earlier
 * downloads are not overwritten. The saved File is returned inside an OK status.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.net.Uri;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.zenteno.artisto.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class DownloadFileCommand extends HttpClientNetworkCommandBase<String> {

    private final String mFileNameAlias;

    public DownloadFileCommand(Context context, String params, String fileNameAlias) {
        super(context, params);
        mFileNameAlias = fileNameAlias;
    }

    @Override
    protected HttpRequest onCreateRequest(HttpRequestFactory factory, GenericUrl url) throws IOException {
        return factory.buildGetRequest(url);
    }

    @Override
    protected CommandStatus<?> onPostExecute(int statusCode, String message, InputStream input)
            throws IOException, InterruptedException, ExecutionException, JSONException {
        File cacheDirectory = createOrGetCacheDir();
        File file = new File(cacheDirectory, mFileNameAlias);
        int i = 1;
        while (file.exists()) {
            file = new File(cacheDirectory, FileUtils.appendIndexToName(mFileNameAlias, i ++));
        }
        // If createNewFile reports false, nothing is copied and the File is still returned as OK.
        if (file.createNewFile()) {
            final FileOutputStream output = new FileOutputStream(file);
            try {
                IOUtils.copy(input, output);
            } finally {
                // Only the output is closed here; the input stream is closed in the finally block
                // of HttpClientNetworkCommandBase.onExecute.
                closeSafely(output, null);
            }
        }
        return new CommandStatus.OK<>(file);
    }

    private File createOrGetCacheDir() {
        // getExternalCacheDir can return null when external storage is unavailable; the resulting
        // NullPointerException is caught as a RuntimeException in onExecute and becomes ERROR.
        File cacheDir = new File(getContext().getExternalCacheDir().getAbsolutePath());
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    @Override
    protected Uri.Builder onPrepareUrlParams(Uri.Builder builder) {
        // The passed builder is discarded: params must be an absolute URL whose scheme, authority,
        // path segments and raw query are copied, so neither the configured host nor any
        // ClassAliases path applies.
        Uri uri = Uri.parse(getParams());
        Uri.Builder newBuilder = new Uri.Builder().scheme(uri.getScheme()).encodedAuthority(uri.getAuthority());
        List<String> pathSegments = uri.getPathSegments();
        for (String s : pathSegments) {
            newBuilder.appendEncodedPath(s);
        }
        return newBuilder.encodedQuery(uri.getQuery());
    }
}
