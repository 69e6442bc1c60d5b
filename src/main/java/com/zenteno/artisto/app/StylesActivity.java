package com.zenteno.artisto.app;

import android.os.Bundle;

import com.smaper.artisto.R;

/**
 * Shows the styles layout on top of the base activity setup.
 */
public class StylesActivity extends AbstractArtistoActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.styles_activity);
    }
}
