/*
 * Tells the user that a permission is needed and offers one button that opens this app's page in
 * system settings. The message joins a base string and a permission-specific string id read from
 * the bundle_permission argument, which defaults to the camera suggestion. When
 * bundle_finish_after_open_settings is true, the host activity finishes after settings are
 * launched or after the dialog is cancelled.
 */
package com.zenteno.artisto.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.smaper.artisto.R;

public class PermissionSettingsDialog extends DialogFragment implements DialogInterface.OnClickListener {

    @StringRes
    private int messageId;
    private boolean finishAfterSettings;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        messageId = getMessageResId(arguments);
        // With no arguments the flag is false and the activity stays open.
        finishAfterSettings = arguments != null && arguments.getBoolean("bundle_finish_after_open_settings", false);
    }

    @StringRes
    private int getMessageResId(Bundle arguments) {
        return arguments != null ?
                arguments.getInt("bundle_permission", R.string.system_settings_permission_suggest_camera) :
                R.string.system_settings_permission_suggest_camera;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.system_settings_permission_suggest_base) + " " + getString(messageId))
                .setPositiveButton(R.string.open_settings, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                openAppSettings();
                // finish runs right after startActivity, so the activity closes while the settings
                // screen comes up.
                if (finishAfterSettings) {
                    getActivity().finish();
                }
                break;
            default:
                // Only a positive button is set, so any other code is treated as an error.
                throw new IllegalArgumentException("action " + which + " not found");
        }
    }

    private void openAppSettings() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI with this app's package name selects which app the details screen shows.
        i.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        startActivity(i);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (finishAfterSettings) {
            getActivity().finish();
        }
    }
}
