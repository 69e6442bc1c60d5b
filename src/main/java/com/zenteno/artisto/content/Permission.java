/*
 * Groups Android runtime permissions into app-level features and tracks, per enum constant,
 * whether all of a feature's permissions are granted. isGranted answers true below Marshmallow;
 * otherwise it checks each name and caches a positive answer in mGranted.
 * onRequestPermissionResult refreshes that cache from the system's request callback. request asks
 * for the constant's permissions with request code 12 unless another code is given.
 * shouldShowRequestPermissionRationale combines the system rationale flag with a one-time
 * preference flag.
 */
package com.zenteno.artisto.content;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum Permission {
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    /**
     * Only request(Activity) adds RECORD_AUDIO alongside CAMERA. The Fragment and explicit-code
     * overloads, isGranted and the result handling use CAMERA alone.
     */
    CAMERA(Manifest.permission.CAMERA) {
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void request(Activity activity) {
            activity.requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, RC_PERMISSION);
        }
    },
    GEO_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
    MICROPHONE(Manifest.permission.RECORD_AUDIO);

    public static final int RC_PERMISSION = 12;

    /**
     * Cached grant state, shared process-wide because enum constants are singletons. Once it is
     * true, computeGranted no longer rechecks it; only updateGranted can change it.
     */
    private boolean mGranted = false;

    @NonNull
    private final String[] mPermissionNames;

    Permission(@NonNull String... permissions) {
        mPermissionNames = permissions;
    }

    public List<String> getNames() {
        return Arrays.asList(mPermissionNames);
    }

    public boolean isGranted(Context context) {
        return isPreMarshmallow() || computeGranted(context);
    }

    private boolean computeGranted(Context context) {
        // Every name must be granted, e.g. GEO_LOCATION counts as granted only when both fine and
        // coarse location are.
        if (!mGranted) {
            boolean granted = true;
            for (String permission : mPermissionNames) {
                granted &= isPermissionGranted(context, permission);
            }
            this.mGranted = granted;
        }
        return mGranted;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean shouldShowRequestPermissionRationale(Activity activity) {
        // True when the system wants a rationale for every name, or on the first call for this
        // constant, since consumeRequestedFlag returns true once and false after that.
        return checkRationale(activity) || consumeRequestedFlag(activity.getApplicationContext());
    }

    private boolean consumeRequestedFlag(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // values()[ordinal()] is this constant, so the key ends with its name, e.g.
        // permission_was_requested_key_CAMERA. The flag defaults to true and is cleared on the
        // first read.
        String key = "permission_was_requested_key_" + values()[ordinal()];
        boolean requested = prefs.getBoolean(key, true);
        prefs.edit().putBoolean(key, false).apply();
        return requested;
    }

    private boolean checkRationale(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean result = true;
            for (String permission : getNames()) {
                // A rationale is reported only if every name asks for one. Below Marshmallow the
                // method returns false.
                result &= activity.shouldShowRequestPermissionRationale(permission);
            }
            return result;
        }
        return false;
    }

    private boolean isPreMarshmallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    private boolean isPermissionGranted(Context context, String permission) {
        boolean granted = ContextCompat.checkSelfPermission(
                context.getApplicationContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
        return granted;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void request(Activity activity) {
        request(activity, RC_PERMISSION);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void request(Fragment fragment) {
        request(fragment, RC_PERMISSION);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void request(Fragment fragment, int requestCode) {
        fragment.requestPermissions(mPermissionNames, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void request(Activity activity, int requestCode) {
        activity.requestPermissions(mPermissionNames, requestCode);
    }

    public static void onRequestPermissionResult(@NonNull String[] permissions,
                                                 @NonNull int[] grantResults) {
        // zipResults pairs each entry of grantResults with the permission at the same position, so
        // grantResults must be at least as long as permissions.
        List<Pair<String, Integer>> results = zipResults(permissions, grantResults);
        for (Permission permissionInstance : Permission.values()) {
            // A constant is updated only when the callback covers all its names. For example, a
            // result for fine location alone leaves GEO_LOCATION unchanged.
            if (Arrays.asList(permissions).containsAll(permissionInstance.getNames())) {
                updateGranted(results, permissionInstance);
            }
        }
    }

    private static void updateGranted(
            List<Pair<String, Integer>> results, Permission permission) {
        // Starts from true and clears it if any of the constant's names came back denied.
        permission.mGranted = true;
        for (Pair<String, Integer> entry : results) {
            if (permission.getNames().contains(entry.first)) {
                permission.mGranted &= entry.second == PackageManager.PERMISSION_GRANTED;
            }
        }
    }

    private static List<Pair<String, Integer>> zipResults(String[] permissions, int[] grantResults) {
        List<Pair<String, Integer>> results = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = grantResults[i];
            results.add(new Pair<>(permission, result));
        }
        return results;
    }

    public static boolean isAllPermissionsGranted(Context context) {
        boolean granted = true;
        // All four constants must be granted for a true result. Below Marshmallow each isGranted
        // is true, so the result is true.
        for (Permission permission : Permission.values()) {
            granted &= permission.isGranted(context);
        }
        return granted;
    }

}
