/*
 * Fetches the filter list with a GET and turns the "styles" array of the JSON body into Filter
 * entities, each with a server id, a title and an absolute URL. It also reads a duration from a
 * "settings" array and stores it in default preferences in milliseconds. Params are Void, and no
 * query parameters are added.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.zenteno.artisto.content.entity.Filter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public abstract class BaseFetchFiltersCommand extends HttpClientNetworkCommandBase<Void> {

    public final static String JSON_KEY_STYLES = "styles";

    public BaseFetchFiltersCommand(Context context) {
        // Keeps the application context and passes null params, because this command needs none.
        super(context.getApplicationContext(), null);
    }

    @NonNull
    private List<Filter> createFilters(String respStr) throws JSONException, ExecutionException, InterruptedException {
        JSONObject json = new JSONObject(respStr);
        JSONArray styles = json.getJSONArray(JSON_KEY_STYLES);
        List<Filter> filters = new ArrayList<Filter>();
        for (int i = 0; i < styles.length(); i++) {
            JSONObject filterJson = styles.getJSONObject(i);
            filters.add(onCreateFilter(filterJson));
        }
        return filters;
    }

    @NonNull
    private Filter onCreateFilter(JSONObject filterJson) throws JSONException {
        final String urlRelative = filterJson.getString("url");
        // Plain string concatenation onto the host URL, so the relative url must bring its own
        // leading slash if one is needed.
        final String url = Api.ARTISTO.getApiFactory().getApiHostProvider(getContext()).getUrlBuilder().build().toString() + urlRelative;
        final String title = filterJson.getString("title");
        final String id = filterJson.getString("id");
        return new Filter().setServerId(id).setTitle(title).setUrl(url);
    }

    @Override
    protected HttpRequest onCreateRequest(HttpRequestFactory requestFactory, GenericUrl url) throws IOException {
        return requestFactory.buildGetRequest(url);
    }

    @Override
    protected CommandStatus<?> onPostExecute(int statusCode, String statusMessage, InputStream content)
            throws IOException, InterruptedException, ExecutionException, JSONException {
        final String result = IOUtils.toString(content);
        final List<Filter> filters = createFilters(result);
        // Filters are parsed first, so a malformed styles array throws before any setting is
        // written.
        onSaveSetting(result);
        return new CommandStatus.OK<List<Filter>>(filters);
    }

    private void onSaveSetting(String result) {
        try {
            final Context context = getContext();
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing "settings" array throws JSONException, which is caught here, so the filter
            // list is still returned.
            final JSONObject settingsStr = new JSONObject(result);
            final JSONArray settings = settingsStr.getJSONArray("settings");
            for (int i = 0; i < settings.length(); i++) {
                final JSONObject setting = settings.getJSONObject(i);
                if (setting.has("duration")) {
                    final long duration = setting.getLong("duration");
                    // Seconds are stored as milliseconds: a duration of 15 becomes 15000. A later
                    // entry with a duration overwrites an earlier one.
                    preferences.edit().putLong("key_pref_video_limit", duration * 1000).apply();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Uri.Builder onPrepareUrlParams(Uri.Builder builder) {
        return builder;
    }
}
