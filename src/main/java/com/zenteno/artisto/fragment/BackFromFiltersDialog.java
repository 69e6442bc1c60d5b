/*
 * Asks, when the user backs out of the filter screen, whether to keep the original media, and logs
 * the choice as a Back_From_Filters_Action event. Yes runs saveOriginal, which starts the
 * gallery-save loader or asks for storage permission. No runs discardOriginal, which closes the
 * editor through the host activity, and cancelling only logs. Each handler builds its own params
 * map and logs only while the fragment is added, because a detached call gets a NullContext and
 * skips the logger. The host activity is cast to VoidCallback and EditorLoaderCallbacks, so it
 * must implement both.
 */
package com.zenteno.artisto.fragment;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.smaper.artisto.R;
import com.zenteno.artisto.app.EditorLoaderCallbacks;
import com.zenteno.artisto.app.VoidCallback;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.Permission;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.EventLoggers;
import ru.pelraro.analytics.NullContext;

public class BackFromFiltersDialog extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    @NonNull
    @Analytics(name = "Back_From_Filters", type = Analytics.Type.ACTION)
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Both buttons share this fragment as their listener, so onClick tells them apart by the
        // which code.
        Dialog dialog =  new AlertDialog.Builder(getActivity())
                .setTitle(R.string.save_origin_media)
                .setPositiveButton(R.string.yes, this)
                .setNegativeButton(R.string.no, this)
                .create();
        // Resolving the context through isAdded keeps the null activity of a detached fragment
        // away from the logger; the open event carries an empty params map.
        ContextWrapper context;
        boolean isAdded = isAdded();
        if (isAdded) {
            context = getActivity();
        } else {
            context = new NullContext();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();

        if (!(context instanceof NullContext)) {
            EventLoggers.getEventLogger(context).logEvent("Back_From_Filters_Action", params);
        }
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other which value does nothing.
        switch(which){
            case DialogInterface.BUTTON_POSITIVE:
                saveOriginal();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                discardOriginal();
                break;
        }
    }

    @Analytics(name = "Back_From_Filters", params = @Analytics.Param2(name = "save_original", value = "discard"), type = Analytics.Type.ACTION)
    private void discardOriginal() {
        // The editor is closed before logging, so the discard event is sent only if isAdded still
        // reports true after dismiss and finish.
        closeEditor();
        ContextWrapper context;
        boolean isAdded = isAdded();
        if (isAdded) {
            context = getActivity();
        } else {
            context = new NullContext();
        }
        // The single key save_original takes discard, save or cancel across the three handlers, so
        // all choices share one event name.
        Map<String, String> params = new LinkedHashMap<String, String>();

        params.put("save_original", String.valueOf("discard"));
        if (!(context instanceof NullContext)) {
            EventLoggers.getEventLogger(context).logEvent("Back_From_Filters_Action", params);
        }
    }

    /**
     * The host activity must implement VoidCallback, or the cast throws ClassCastException. The
     * order is dismiss, then deleteInputFile, then finish.
     */
    private void closeEditor() {
        dismiss();
        ((VoidCallback) getActivity()).deleteInputFile();
        getActivity().finish();
    }

    @Analytics(name = "Back_From_Filters", params = @Analytics.Param2(name = "save_original", value = "save"), type = Analytics.Type.ACTION)
    private void saveOriginal() {
        // With write permission the SAVE_PHOTO_TO_GALLERY loader is restarted with the host
        // activity as its callbacks, so a repeat tap reruns the save instead of reusing an old
        // result. Without permission the system request is shown and the dialog dismissed, and no
        // save starts here.
        if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(getContext().getApplicationContext())) {
            getActivity().getSupportLoaderManager().restartLoader(Loaders.SAVE_PHOTO_TO_GALLERY.getId(), null, (EditorLoaderCallbacks) getActivity());
        } else {
            Permission.WRITE_EXTERNAL_STORAGE.request(getActivity());
            dismiss();
        }
        // The save choice is logged whether the save started or permission was only requested.
        ContextWrapper context;
        boolean isAdded = isAdded();
        if (isAdded) {
            context = getActivity();
        } else {
            context = new NullContext();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();

        params.put("save_original", String.valueOf("save"));
        if (!(context instanceof NullContext)) {
            EventLoggers.getEventLogger(context).logEvent("Back_From_Filters_Action", params);
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    @Analytics(name = "Back_From_Filters", params = @Analytics.Param2(name = "save_original", value = "cancel"), type = Analytics.Type.ACTION)
    public void onCancel(final DialogInterface dialog) {
        // Cancel comes from back press or a touch outside, not from the two buttons, and it only
        // logs cancel.
        super.onCancel(dialog);
        ContextWrapper context;
        boolean isAdded = isAdded();
        if (isAdded) {
            context = getActivity();
        } else {
            context = new NullContext();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();

        params.put("save_original", String.valueOf("cancel"));
        if (!(context instanceof NullContext)) {
            EventLoggers.getEventLogger(context).logEvent("Back_From_Filters_Action", params);
        }
    }
}
