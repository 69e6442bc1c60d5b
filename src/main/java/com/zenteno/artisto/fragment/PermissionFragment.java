/*
 * Explains one runtime permission with a description and icon, and offers a positive and a
 * negative button. Positive asks the permission wrapper whether a rationale should be shown. If
 * not, it opens a settings suggestion dialog; otherwise it requests the permission again. Negative
 * is forwarded to the host activity, which must implement DialogClickListener.
 */
package com.zenteno.artisto.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.smaper.artisto.R;
import com.zenteno.artisto.DialogClickListener;
import com.zenteno.artisto.content.entity.PermissionEntry;

public class PermissionFragment extends ShareIntentFragment {

    private PermissionEntry permission;
    private View positiveButton;
    private View negativeButton;
    private DialogClickListener listener;

    public PermissionFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity that does not implement DialogClickListener throws
        // IllegalStateException, so listener is set whenever attachment succeeds.
        if (activity instanceof DialogClickListener) {
            this.listener = (DialogClickListener) activity;
        } else {
            throw new IllegalStateException("Activity must be implement DialogClickListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must hold a PermissionEntry parcelable under bundle_permission. A missing
        // bundle or a missing entry throws IllegalArgumentException.
        final Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("args not found");
        }
        this.permission = readPermissionEntry(args);
    }

    private PermissionEntry readPermissionEntry(final Bundle args) {
        final PermissionEntry permissionEntry = (PermissionEntry) args.getParcelable("bundle_permission");
        if (permissionEntry == null) {
            throw new IllegalArgumentException("not found value for : bundle_permission");
        }
        return permissionEntry;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.permission_fragment, container, false);

        positiveButton = rootView.findViewById(R.id.positive_btn);
        negativeButton = rootView.findViewById(R.id.negative_btn);

        positiveButton.setOnClickListener(new PositiveClickListener());
        negativeButton.setOnClickListener(new NegativeClickListener());

        final TextView description = (TextView) rootView.findViewById(R.id.description);
        description.setText(permission.getDescription());

        final ImageView icon = (ImageView) rootView.findViewById(R.id.icon);
        icon.setImageResource(permission.getImage());

        return rootView;
    }

    private void openSettingsSuggest() {

        final PermissionSettingsDialog dialog = new PermissionSettingsDialog();
        final Bundle args = new Bundle();
        // The dialog receives the permission's int name under the same key bundle_permission,
        // along with a flag asking it to finish after settings are opened.
        args.putInt("bundle_permission", permission.getName());
        args.putBoolean("bundle_finish_after_open_settings", true);
        dialog.setArguments(args);

        // commitAllowingStateLoss lets the dialog be added even if the click lands after the
        // activity has saved its state, rather than throwing.
        getActivity().getSupportFragmentManager().beginTransaction().add(dialog,
                "system_settings_permission_suggest").commitAllowingStateLoss();
    }

    private class NegativeClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            // The clicked view is passed on so the activity can tell which action was chosen.
            listener.onPermissionAction(view);
        }
    }

    private class PositiveClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            // When no rationale is to be shown, the request is not repeated and the user is
            // pointed toward system settings instead.
            if (!permission.getPermission().shouldShowRequestPermissionRationale(getActivity())) {
                openSettingsSuggest();
            } else {
                permission.getPermission().request(getActivity());
            }
        }
    }
}
