/*
 * Lists the locations entered during the tour, newest first, and opens the detail screen for a
 * tapped one. It works on its own copy of ProximityIntentReceiver's static list. onCreate builds
 * the copy and its adapter. onResume rebuilds both when the receiver's list has changed in size,
 * clears the location notification and switches between the list and the empty-status text.
 */
package dk.ixsano.app.activities;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import dk.ixsano.app.R;
import dk.ixsano.app.activities.extras.ActionbarListener;
import dk.ixsano.app.activities.extras.ProximityIntentReceiver;
import dk.ixsano.app.activities.extras.RecentListAdapter;
import dk.ixsano.app.activities.extras.RecentLocation;
import dk.ixsano.app.util.AppConstants;
import dk.ixsano.app.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for viewing and selecting locations visited during a tour.
 */
public class RecentListActivity extends SherlockFragmentActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Backs both the adapter and onItemClick, so list positions index it directly.
	 */
	private List<RecentLocation> recentLocations;
	private TextView status;
	private ListView listView;
	private ArrayAdapter<RecentLocation> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locations_list);

		recentLocations = copyRecentLocations();

		status = (TextView) findViewById(R.id.status);
		listView = (ListView) findViewById(R.id.list);

		adapter = new RecentListAdapter(this, recentLocations);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Set once; onResume decides whether this text or the list is visible.
		status.setText(R.string.dk_no_recent);

		String[] actions = getResources().getStringArray(R.array.dk_action_list);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar
				.setListNavigationCallbacks(new ArrayAdapter<String>(this,
						R.layout.sherlock_spinner_dropdown_item, actions),
						new ActionbarListener(this));

	}

	/**
	 * Ensure that the list of RecentLocations shown here is not the same list
	 * as the one kept by ProximityIntentReceiver, which the receiver may change
	 * at any time. Therefore, we work on a copy only.
	 * 
	 * @return a List<RecentLocation> same as the original list
	 */
	private List<RecentLocation> copyRecentLocations() {
		List<RecentLocation> receiverLocations = ProximityIntentReceiver
				.getRecentLocations();
		List<RecentLocation> recentLocations = new ArrayList<RecentLocation>(
				receiverLocations.size());
		// Copies in index order, so the receiver's newest-first order is kept; an empty receiver
		// list yields an empty copy.
		for (int i = 0; i < receiverLocations.size(); i++) {
			// Ensure a deep copy.
			recentLocations.add(i, new RecentLocation(receiverLocations.get(i)));
		}
		return recentLocations;
	}

	@Override
	protected void onResume() {
		// Reselects this screen's navigation entry; ActionbarListener starts nothing because the
		// class matches.
		getSupportActionBar().setSelectedNavigationItem(
				ActionbarListener.INDEX_RECENT_ACTIVITY);

		// Remove the displayed notification.
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The id ProximityIntentReceiver uses for its new-location notification.
		notificationManager.cancel(AppConstants.NOTIFICATION_LOC_ID);

		// Make sure that content adapter is updated
		// with the most recent location changes.
		List<RecentLocation> newRecentLocations = ProximityIntentReceiver
				.getRecentLocations();
		// Only a change in count triggers a rebuild. For example, 3 copied entries against 4 in
		// the receiver list after a new location was entered gives a fresh copy and a fresh
		// adapter on the list.
		if (newRecentLocations != null && recentLocations != null
				&& newRecentLocations.size() != recentLocations.size()) {

			recentLocations = copyRecentLocations();
			adapter.clear();
			adapter.notifyDataSetChanged();
			adapter = new RecentListAdapter(this, recentLocations);
			listView.setAdapter(adapter);
		}

		// Runs after any rebuild, so the empty text shows exactly when the current copy has no
		// entries.
		if (recentLocations.size() == 0) {
			listView.setVisibility(View.GONE);
			status.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			status.setVisibility(View.GONE);
		}

		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Utility.startActivity(MapActivity.class, this, null);
			break;
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// onResume replaces the adapter and this field together, so the tapped position matches
		// this list.
		RecentLocation recent = recentLocations.get(position);

		Bundle bundle = new Bundle();
		// LocationsDetailActivity receives the tapped location's geo id under BUNDLE_GEOID.
		bundle.putInt(AppConstants.BUNDLE_GEOID, recent.getGeoID());

		Utility.startActivity(LocationsDetailActivity.class, this, bundle);
	}
}
