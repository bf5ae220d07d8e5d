/*
 * Sets the about layout and replaces the action bar title with a dropdown of the app's screens,
 * whose choices go to ActionbarListener. Each resume selects the about entry again, and the home
 * icon opens the map.
 */
package dk.ixsano.app.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import dk.ixsano.app.R;
import dk.ixsano.app.activities.extras.ActionbarListener;
import dk.ixsano.app.util.Utility;

/**
 * Shows the about text, with the navigation list.
 */
public class AboutActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		String[] actions = getResources().getStringArray(R.array.dk_action_list);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(new ArrayAdapter<String>(this,
				R.layout.sherlock_spinner_dropdown_item, actions),
				new ActionbarListener(this));
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		// Done on every resume, not only in onCreate, so coming back to this screen after choosing
		// another entry shows the about entry again.
		getSupportActionBar().setSelectedNavigationItem(
				ActionbarListener.INDEX_ABOUT_ACTIVITY);
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Utility.startActivity(MapActivity.class, this, null);
		}
		// Every item is reported as handled, including items other than home.
		return true;
	}
}
