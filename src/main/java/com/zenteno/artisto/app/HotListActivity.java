/*
 * Shows the hot-list layout and installs the toolbar from that layout as the action bar, adding no
 * other behaviour.
 */
package com.zenteno.artisto.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.smaper.artisto.R;

public class HotListActivity extends AbstractArtistoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot_list);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
}
