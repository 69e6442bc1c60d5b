/*
 * Counts shares in the default SharedPreferences and decides which AfterSharingActions prompt
 * comes next. nextAction reads the total count and picks RATE_APP when the count equals the stored
 * threshold; otherwise it rotates through the other constants. It then increments both the total
 * and a per-action counter through ExpandedSharingCounter, which writes both keys in one apply.
 */
package com.zenteno.artisto.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharingCounter {

    private long count;
    private final long threshold;
    private final SharedPreferences prefs;

    private SharingCounter(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        count = prefs.getLong("key_pref_sharing_media_count", 0L);
        // The threshold defaults to 5 when the key has never been written.
        threshold = prefs.getLong("key_pref_show_app_rate_count", 5L);
    }

    public void increment() {
        ++count;
        save();
    }

    public void reset() {
        count = 0;
        save();
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    private AfterSharingActions pickAction() {
        if (reachedThreshold()) {
            return AfterSharingActions.RATE_APP;
        }

        List<AfterSharingActions> shareChoices = new ArrayList<>();
        Collections.addAll(shareChoices, AfterSharingActions.values());
        shareChoices.remove(AfterSharingActions.RATE_APP);

        // RATE_APP is the last constant, so indexing values() with the remainder lands on the same
        // entry as in shareChoices. For example, count 3 gives 3 % 2 = 1, which is MOST_POPULAR.
        int indexOfNext = (int)(count % shareChoices.size());
        return AfterSharingActions.values()[indexOfNext];
    }

    public static AfterSharingActions nextAction(Context context) {
        AfterSharingActions action = new SharingCounter(context).pickAction();
        new ExpandedSharingCounter(context, action.getPrefsSuffix()).increment();
        return action;
    }

    public boolean reachedThreshold() {
        // Exact match only: with threshold 5, count 5 picks RATE_APP and count 6 goes back to the
        // rotation.
        return count == threshold;
    }

    private void save() {
        writeTo(prefs.edit()).apply();
    }

    protected SharedPreferences.Editor writeTo(SharedPreferences.Editor editor) {
        editor.putLong("key_pref_sharing_media_count", count);
        return editor;
    }

    public static class ExpandedSharingCounter extends SharingCounter {
        private final String key;
        private long expandedCount;

        public ExpandedSharingCounter(Context context, String prefSuffix) {
            super(context);
            key = "key_pref_expanded_show_screen_counter " + prefSuffix;
            expandedCount = getPrefs().getLong(key, 0L);
        }

        @Override
        protected SharedPreferences.Editor writeTo(SharedPreferences.Editor editor) {
            // Writes the per-action key, then lets the base write the total, so a single apply
            // saves both.
            editor.putLong(key, expandedCount);
            return super.writeTo(editor);
        }

        @Override
        public void increment() {
            // super.increment raises the total and calls save, which reaches this class's writeTo
            // and stores both counts.
            ++expandedCount;
            super.increment();
        }
    }

}
