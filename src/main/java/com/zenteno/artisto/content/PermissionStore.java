/*
 * Keeps one flag per permission in a private preferences file, keyed by permission name, so the
 * code can tell whether a permission was asked for before.
 */
package com.zenteno.artisto.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenteno.artisto.app.Permission;

public class PermissionStore implements Permission.PermissionStore {

    private SharedPreferences preferences;

    public PermissionStore(Context context) {
        preferences = context.getSharedPreferences("permissions", Context.MODE_PRIVATE);
    }

    @Override
    public boolean wasRequested(Permission permission) {
        // A permission that was never marked reads as false.
        return preferences.getBoolean(permission.getName(), false);
    }

    @Override
    public void markRequested(Permission permission) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(permission.getName(), true);
        // apply updates the in-memory value at once and writes to disk in the background.
        editor.apply();
    }

    @Override
    public void resetPermission(Permission permission) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stores false instead of removing the key, which reads the same as never asked.
        editor.putBoolean(permission.getName(), false);
        editor.apply();
    }

}
