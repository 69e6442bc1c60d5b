/*
 * Progress dialog shown while saving, with a fixed saving message.
 */
package com.zenteno.artisto.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.smaper.artisto.R;

public class SavingProgressDialogFragment extends DialogFragment {

    public SavingProgressDialogFragment() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.saving_progress));
        // setCancelable on the fragment blocks the back key and outside touches, so the dialog
        // closes only when code dismisses it.
        setCancelable(false);
        return dialog;
    }
}
