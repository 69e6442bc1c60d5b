/*
 * A dialog with a single OK button whose click finishes the whole hosting activity, not only the
 * dialog.
 */
package com.zenteno.artisto.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.smaper.artisto.R;

public class CameraMissingDialogFragment extends DialogFragment {

    private Button okButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.camera_missing_dialog, container);

        okButton = (Button) dialogView.findViewById(R.id.ok_confirm_btn);
        okButton.setOnClickListener(new OkClickListener());

        return dialogView;
    }

    private class OkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // getActivity() returns null once the fragment is detached, so this relies on the
            // click arriving while it is still attached.
            getActivity().finish();
        }
    }

}
