/*
 * Hosts AfterSharingFragment and passes it arguments built from the AfterSharingActions constant
 * named in the launching intent.
 */
package com.zenteno.artisto.app;

import android.os.Bundle;

import com.smaper.artisto.R;
import com.zenteno.artisto.content.AfterSharingActions;
import com.zenteno.artisto.fragment.AfterSharingFragment;

import java.util.Arrays;

public class AfterSharingActivity extends AbstractArtistoActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.after_sharing_activity);
        // This runs on every creation, so a missing or unknown action name fails even when the
        // fragment is being restored.
        final Bundle fragArgs = getAfterSharingActions().createFragArgs();
        // After recreation the fragment manager restores the fragment with its arguments, so
        // adding it again would create a second copy.
        if (savedInstanceState == null) {
            final AfterSharingFragment fragment = new AfterSharingFragment();
            fragment.setArguments(fragArgs);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    public AfterSharingActions getAfterSharingActions() {
        final String name = getIntent().getStringExtra("extra_action_node");
        if (name == null) {
            throw new IllegalArgumentException("node name not found");
        }
        try {
            // valueOf is case-sensitive and throws on any unknown name. The rethrow adds the name
            // and every valid constant, so a name X gives a message ending in "nodename : X values
            // : [...]".
            return AfterSharingActions.valueOf(name);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.getMessage() + " nodename : " + name + " values : " + Arrays.toString(AfterSharingActions.values()), e);
        }
    }

}
