package com.zenteno.artisto;

import android.view.View;

/**
 * Receives the button clicks of a permission page. The permission pager activity and fragment
 * implement it; PermissionFragment calls it when the user declines.
 */
public interface DialogClickListener {

    void onPermissionAction(View view);
}
