/*
 * Shows the tutorial screen. The layout's toolbar becomes the action bar and its title is hidden.
 * A list-navigation spinner of platform names from TutorialSpinnerAdapter takes the title's place,
 * starting on the first entry.
 */
package ru.pelraro.uikit.tutorial;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import ru.pelraro.uikit.R;

public class TutorialActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// The navigation callback is null, so choosing an entry reports nothing to this activity.
		ab.setListNavigationCallbacks(
				new TutorialSpinnerAdapter(getApplicationContext()), null);
		ab.setSelectedNavigationItem(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tutorial_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// The menu's item is consumed with no action; other items go to the default handling.
		if (id == R.id.menu_item) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
