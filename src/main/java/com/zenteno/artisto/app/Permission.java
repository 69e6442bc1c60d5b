/*
 * Wraps the storage, camera and record-audio permissions with grant checks and with request marks
 * kept in the PermissionStore from ArtistoApplication. Below API 23 every permission counts as
 * granted. requestAll asks only for permissions that are ungranted and either warrant a rationale
 * or were never asked for, marking each one first. onAppUpgraded clears the marks for every value.
 */
package com.zenteno.artisto.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public enum Permission {

    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    CAMERA(Manifest.permission.CAMERA),
    MICROPHONE(Manifest.permission.RECORD_AUDIO);

    private final String mPermissionName;

    Permission(String permissionName) {
        mPermissionName = permissionName;
    }

    public String getName() {
        return mPermissionName;
    }

    /**
     * True below API 23, where permissions are granted at install time.
     */
    public boolean isGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(context, mPermissionName) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAllPermissionsGranted(Context context) {
        boolean granted = true;
        for (Permission permission : values()) {
            // &= keeps going instead of returning early, so every value is checked, and a single
            // denial makes the result false.
            granted &= permission.isGranted(context);
        }
        return granted;
    }

    private PermissionStore getPermissionStore(Context context) {
        return ((ArtistoApplication) context.getApplicationContext()).getPermissions();
    }

    public boolean shouldShowRationale(Activity activity) {
        // Also true for a permission never requested, because the platform's rationale flag is
        // false before the first request.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, mPermissionName) || !getPermissionStore(activity).wasRequested(this);
    }

    public void request(Activity activity, int requestId) {
        // Records the request for an ungranted permission; it shows no dialog itself.
        if (!isGranted(activity)) {
            notifyRequested(activity);
        }
    }

    public void notifyRequested(Context context) {
        getPermissionStore(context).markRequested(this);
    }


    public static void onAppUpgraded(Context context) {
        final PermissionStore store = ((ArtistoApplication) context.getApplicationContext()).getPermissions();
        for (Permission permission : values()) {
            store.resetPermission(permission);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static List<String> requestAll(Activity activity, int requestId) {
        List<String> permissions = new ArrayList<>();
        for (Permission permission : values()) {
            if (!permission.isGranted(activity.getApplicationContext()) && permission.shouldShowRationale(activity)) {
                // Marked as requested before the dialog appears, so shouldShowRationale now
                // depends on the platform flag alone.
                permission.notifyRequested(activity);
                permissions.add(permission.getName());
            }
        }
        // The request is skipped when nothing is missing. The returned list names exactly what was
        // asked for, and is empty otherwise.
        if (!permissions.isEmpty()) {
            activity.requestPermissions(permissions.toArray(new String[permissions.size()]), requestId);
        }
        return permissions;
    }

    public interface PermissionStore {

        boolean wasRequested(Permission permission);

        void markRequested(Permission permission);

        void resetPermission(Permission permission);
    }
}
