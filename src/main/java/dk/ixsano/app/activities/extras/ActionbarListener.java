package dk.ixsano.app.activities.extras;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import dk.ixsano.app.activities.AboutActivity;
import dk.ixsano.app.activities.FactsActivity;
import dk.ixsano.app.activities.LocationsListActivity;
import dk.ixsano.app.activities.MapActivity;
import dk.ixsano.app.activities.MuseumActivity;
import dk.ixsano.app.activities.RecentListActivity;
import dk.ixsano.app.util.Utility;

/**
 * Listener for actionbar events. Should be used by all activities in the app,
 * except SplashActivity.
 */
public class ActionbarListener implements ActionBar.OnNavigationListener {

	/** Instance of the activity to support. */
	private SherlockFragmentActivity activity;

	/**
	 * True until the first callback, which is ignored.
	 */
	private boolean first;

	/** Index of the list of actionbar items. */
	public static final int INDEX_MAP_ACTIVITY = 0;
	/**
	 * These values must follow the order of entries in R.array.dk_action_list, which every
	 * activity passes to its navigation list.
	 */
	public static final int INDEX_RECENT_ACTIVITY = 1;
	public static final int INDEX_LOCATIONS_ACTIVITY = 2;
	public static final int INDEX_FACTS_ACTIVITY = 3;
	public static final int INDEX_MUSEUM_ACTIVITY = 4;
	public static final int INDEX_ABOUT_ACTIVITY = 5;

	/**
	 * Instantiates a new actionbar listener.
	 * 
	 * @param activity
	 *            the instance of the activity
	 */
	public ActionbarListener(final SherlockFragmentActivity activity) {
		this.activity = activity;
		this.first = true;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean onNavigationItemSelected(final int itemPosition,
			final long itemId) {
		// Avoid execution before the menu is initialized.
		if (!first) {
			// Always empty; no extras are passed to the target activity.
			final Bundle bundle = new Bundle();
			Class clz;
			switch (itemPosition) {
			case INDEX_MAP_ACTIVITY:
				clz = MapActivity.class;
				break;
			case INDEX_RECENT_ACTIVITY:
				clz = RecentListActivity.class;
				break;
			case INDEX_LOCATIONS_ACTIVITY:
				clz = LocationsListActivity.class;
				break;
			case INDEX_FACTS_ACTIVITY:
				clz = FactsActivity.class;
				break;
			case INDEX_MUSEUM_ACTIVITY:
				clz = MuseumActivity.class;
				break;
			case INDEX_ABOUT_ACTIVITY:
				clz = AboutActivity.class;
				break;
			default:
				clz = null;
			}
			// Reselecting the current activity's entry starts nothing. Each screen's onResume
			// relies on this when it selects its own entry.
			if (!activity.getClass().equals(clz)) {
				Utility.startActivity(clz, activity, bundle);
			}

		} else {
			// The list fires once when navigation is set up. Swallowing that call keeps a new
			// screen from navigating away on creation.
			first = false;
		}
		return true;
	}
}
