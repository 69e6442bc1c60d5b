/*
 * Settings screen built from R.xml.prefs, plus static accessors that read and write the same
 * default shared preferences. They cover the audio-stream switch, video versus photo mode, and the
 * two recording limits. onCreate writes both current limits into their preferences' summaries.
 */
package com.zenteno.artisto.app;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.smaper.artisto.R;

public class BaseSettingsActivity extends PreferenceActivity {

    public static boolean isAudioStreamAllowed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_allow_audio_stream", true);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
        // findPreference returns null for a key absent from R.xml.prefs, so both limit keys must
        // exist there.
        findPreference("key_pref_video_limit").setSummary(getString(R.string.settings_video_limit_summary, getVideoLimit(this)));
        findPreference("key_pref_boomerang_video_limit").setSummary(getString(R.string.settings_video_limit_summary, getBoomerangVideoLimit(this)));
    }

    public static boolean isVideoMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_is_video_mode", true);
    }
    public static void setVideoMode(Context context, boolean isVideo) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_is_video_mode", isVideo).apply();
    }
    public static long getVideoLimit(Context context) {
        // Default 6000 when unset. CameraActivityImpl passes this value as its capture length
        // limit.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("key_pref_video_limit", 6000);
    }

    /**
     * The loop (boomerang) recording limit in ms, as the server's filter list sets it. Defaults to
     * 3000 when unset.
     */
    public static long getBoomerangVideoLimit(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("key_pref_boomerang_video_limit", 3000);
    }
}
