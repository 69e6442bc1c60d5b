/*
 * Fetches filter definitions from the server and turns the JSON reply into a Result holding Filter
 * objects and placement ids. onPostExecuteRequest drives the flow: it builds id-keyed tag and
 * watermark maps, reads the filter array under a key each subclass supplies through
 * getFiltersJsonKey, and builds one Filter per entry. It then saves video and photo settings into
 * default SharedPreferences and collects placement ids. Host and path come from the class
 * annotations, and replies are handled by an ExternalApiDelegate.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.smaper.artisto.R;
import com.zenteno.artisto.content.entity.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.HostPreferenceConfig;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;

@HostPreferenceConfig(defHost = R.string.rb_def_host, defScheme = R.string.rb_def_scheme, prefKey = "key_pref_def_rb_host")
@ApiPath(pathSegments = {"mobile", "{slot}"})
public abstract class FetchFiltersCommandBase extends GetServerRequest<RbParams, FetchFiltersCommandBase.Result> {

    private static final String JSON_KEY_TAGS = "tags";
    private static final String JSON_KEY_WATERMARKS = "watermarks";
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_VALUE = "value";
    public static final String SETTINGS = "settings";
    public static final String PLACEMENTS = "placements";
    public static final String DEF_PLACEMENT_ID = "YOUR_PLACEMENT_ID";
    public static final String ICQ_WATERMARK = "icq";

    // Floor applied to the server's duration and loop_duration values before they are multiplied
    // by 1000 and saved; it is also their default when a field is absent.
    public static final double MIN_VIDEO_LIMIT = 1.5d;

    // Immutable holder for the parsed reply; the lists are stored as passed, not copied.
    public static final class Result {

        private final List<Filter> mFilters;
        private final List<String> mPlacementIds;

        public Result(List<Filter> filters, List<String> placementIds) {
            mFilters = filters;
            mPlacementIds = placementIds;
        }

        public List<Filter> getFilters() {
            return mFilters;
        }

        public List<String> getPlacementIds() {
            return mPlacementIds;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Result{");
            sb.append("mFilters=").append(mFilters);
            sb.append(", mPlacementId='").append(mPlacementIds).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    @Override
    @NonNull
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        // Any JSONException is rethrown as PostExecuteException, such as a missing filter array or
        // a filter lacking url, title or id, so one bad entry fails the whole fetch.
        try {
            JSONObject respJson = new JSONObject(response.getRespString());
            Map<String, String> tagsMap = parseTags(respJson);
            Map<String, String> watermarksMap = parseWatermarks(respJson);
            JSONArray jsonArray = respJson.getJSONArray(getFiltersJsonKey());
            List<Filter> filters = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                filters.add(onCreateFilter(jsonArray.getJSONObject(i), tagsMap, watermarksMap));
            }
            // Settings are saved only after every filter has parsed, so a reply that fails above
            // leaves stored preferences untouched; onSaveSettings parses the raw string again.
            onSaveSettings(response.getRespString());
            List<String> placementIds = getPlacementIds(respJson);
            return new Result(filters, placementIds);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    // Reads placements only from the first settings entry. With no settings array the list is
    // empty. If settings exist but the first entry is missing or has no placements array, the list
    // is the single DEF_PLACEMENT_ID. Otherwise each element is added as a string, in order.
    protected List<String> getPlacementIds(JSONObject respJson) {
        JSONArray settings = respJson.optJSONArray(SETTINGS);
        List<String> placementIds = new ArrayList<>();
        if (settings != null) {
            JSONObject firstSettings = settings.optJSONObject(0);
            JSONArray placements = firstSettings == null ? null : firstSettings.optJSONArray(PLACEMENTS);
            if (placements == null) {
                placementIds.add(DEF_PLACEMENT_ID);
            } else {
                for (int i = 0; i < placements.length(); i++) {
                    placementIds.add(placements.optString(i));
                }
                placementIds.removeAll(Collections.singletonList(null));
            }
        }
        return placementIds;
    }

    private Map<String, String> parseTags(JSONObject respJson) {
        return parseMetadata(respJson, JSON_KEY_TAGS);
    }

    private Map<String, String> parseWatermarks(JSONObject respJson) {
        return parseMetadata(respJson, JSON_KEY_WATERMARKS);
    }

    // Builds an id-to-value map from an array of {id, value} objects, and a later duplicate id
    // overwrites an earlier one. If the key is missing or any entry lacks id or value, the partial
    // map is dropped and an empty map is returned, so tags and watermarks are optional in the
    // reply.
    private Map<String, String> parseMetadata(JSONObject respJson, String key) {
        Map<String, String> result;
        try {
            result = new HashMap<>();
            JSONArray jsonArray = respJson.getJSONArray(key);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString(JSON_KEY_ID);
                String value = jsonObject.getString(JSON_KEY_VALUE);
                result.put(id, value);
            }
        } catch (JSONException e) {
            result = new HashMap<>();
        }
        return result;
    }

    @Override
    protected NetworkCommand<RbParams, Result>.ResponseDelegate getCustomDelegate() {
        return new ExternalApiDelegate();
    }

    // Keeps the application context rather than the caller's, so the command does not hold on to
    // an Activity.
    public FetchFiltersCommandBase(Context context) {
        super(context.getApplicationContext(), new RbParams("48146"));
    }

    @NonNull
    private Filter onCreateFilter(JSONObject jsonObject, Map<String, String> tagsMap, Map<String, String> watermarksMap) throws JSONException {
        String url = jsonObject.getString("url");
        String title = jsonObject.getString("title");
        String id = jsonObject.getString(JSON_KEY_ID);
        return new Filter()
                .setServerId(id)
                .setTitle(title)
                .setUrl(url)
                .setTag(tagsMap.get(id))
                .setWatermark(watermarksMap.get(id) == null ? ICQ_WATERMARK : watermarksMap.get(id));
    }

    // Name of the top-level reply array that holds the filters; if it does not name an array, the
    // whole fetch fails.
    protected abstract String getFiltersJsonKey();

    // Only settings entries containing duration are applied, and each one overwrites the same
    // preference keys, so the last matching entry wins. A missing resolution, bitrate or
    // photo_resolution field throws and silently ends the loop; entries already applied are kept.
    private void onSaveSettings(String jsonString) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            JSONObject respJson = new JSONObject(jsonString);
            JSONArray jsonArray = respJson.getJSONArray(SETTINGS);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("duration")) {
                    // Both durations are floored at MIN_VIDEO_LIMIT. A loop_duration of 1.0, or
                    // none at all, becomes 1.5 and is stored as 1500, while a duration of 10 is
                    // stored as 10000.
                    double limit = Math.max(jsonObject.optDouble("loop_duration", MIN_VIDEO_LIMIT), MIN_VIDEO_LIMIT);
                    double maxVideoSecVal = Math.max(jsonObject.optDouble("duration", MIN_VIDEO_LIMIT), MIN_VIDEO_LIMIT);
                    long resolution = jsonObject.getLong("resolution");
                    long loopResolution = jsonObject.getLong("loop_resolution");
                    long bitrate = jsonObject.getLong("bitrate");
                    long loopBitrate = jsonObject.getLong("loop_bitrate");
                    long photoResolution = jsonObject.getLong("photo_resolution");
                    // Defaults to 5 when the field is absent.
                    long appRateCount = jsonObject.optLong("show_app_rate_count", 5);
                    // apply() updates the in-memory preferences at once and writes to disk
                    // asynchronously.
                    preferences.edit()
                            .putLong("key_pref_video_limit", (long) (maxVideoSecVal * 1000))
                            .putLong("key_pref_boomerang_video_limit", (long) (limit * 1000))
                            .putLong("key_pref_video_resolution", resolution)
                            .putLong("key_pref_boomerang_resolution", loopResolution)
                            .putLong("key_pref_video_bitrate", bitrate)
                            .putLong("key_pref_boomerang_bitrate", loopBitrate)
                            .putLong("key_pref_photo_resolution", photoResolution)
                            .putLong("key_pref_show_app_rate_count", appRateCount)
                            .apply();
                }
            }
        } catch (JSONException ignored) {
        }
    }
}
