/*
 * Base activity for screens that show a pager of permission requests. It inflates the pager
 * layout, then forwards both system permission results and dialog clicks to the pager fragment
 * found by tag, which moves on from or acts on the current request.
 */
package com.zenteno.artisto.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.smaper.artisto.R;
import com.zenteno.artisto.DialogClickListener;
import com.zenteno.artisto.fragment.PermissionsPagerFragment;

public abstract class AbstractPermissionsActivity extends AbstractArtistoActivity implements DialogClickListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_pager_activity);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This runs after the base class handles the result and ignores what was granted, so the
        // pager moves past the request just answered either way.
        getPermissionsPagerFragment().dismissCurrentPermission();
    }

    @Override
    public void onPermissionAction(final View eventView) {
        getPermissionsPagerFragment().onPermissionAction(eventView);
    }

    private PermissionsPagerFragment getPermissionsPagerFragment() {
        final String tag = getString(R.string.permissions_pager_activity_tag);
        // The tag comes from a string resource, and the layout is expected to hold a fragment
        // under it, since both callbacks use the result without a null check.
        return (PermissionsPagerFragment) getSupportFragmentManager().findFragmentByTag(tag);
    }

}
