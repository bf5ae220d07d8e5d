/*
 * Shows museum content as swipeable pages with a circle page indicator, filled from a cursor
 * loader. onCreate sets up list navigation in the action bar, gives the pager a CursorPagerAdapter
 * of ContentThumbFragment pages and starts loader 0. onLoadFinished then puts the cursor into the
 * adapter and moves to the page that onSaveInstanceState stored before a recreation. The options
 * menu and the home button both lead to MapActivity.
 */
package dk.ixsano.app.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.CirclePageIndicator;

import dk.ixsano.app.R;
import dk.ixsano.app.activities.extras.ActionbarListener;
import dk.ixsano.app.database.content.ContentMuseumLoader;
import dk.ixsano.app.database.fullscreen.FullscreenMuseumLoader;
import dk.ixsano.app.fragments.ContentThumbFragment;
import dk.ixsano.app.fragments.CursorPagerAdapter;
import dk.ixsano.app.util.AppConstants;
import dk.ixsano.app.util.Utility;

public class MuseumActivity extends SherlockFragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private ViewPager viewPager;
	private CirclePageIndicator indicator;
	private CursorPagerAdapter<ContentThumbFragment> adapter;
	/**
	 * Stays -1 unless a saved pager position is restored in onCreate. Applied in onLoadFinished,
	 * once the adapter holds the pages.
	 */
	private int position = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager_circle_indicator);

		if (savedInstanceState != null) {
			// Read before the loader starts, so onLoadFinished can apply it once the pages exist.
			position = savedInstanceState.getInt(AppConstants.BUNDLE_VIEWPAGER_POSITION);
		}

		String[] actions = getResources().getStringArray(R.array.dk_action_list);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// ActionbarListener ignores its first selection callback, and after that it opens a screen
		// only when the chosen index maps to a different activity class.
		actionBar
				.setListNavigationCallbacks(new ArrayAdapter<String>(this,
						R.layout.sherlock_spinner_dropdown_item, actions),
						new ActionbarListener(this));
		actionBar.setDisplayHomeAsUpEnabled(true);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);

		adapter = new CursorPagerAdapter<ContentThumbFragment>(
				getSupportFragmentManager(), ContentThumbFragment.class,
				ContentThumbFragment.PROJECTION,
				ContentThumbFragment.PROJECTION_CLASSES,
				FullscreenMuseumLoader.class.getName(), null);
		viewPager.setAdapter(adapter);

		// The indicator's setViewPager requires the pager to already have an adapter, hence this
		// order.
		indicator.setViewPager(viewPager);
		indicator.setSnap(true);

		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onResume() {
		// Reselects this screen's entry each time it resumes, e.g. after Back from another screen;
		// ActionbarListener sees the current class and starts nothing.
		getSupportActionBar().setSelectedNavigationItem(
				ActionbarListener.INDEX_MUSEUM_ACTIVITY);
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.museum_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Bundle bundle;
		switch (item.getItemId()) {
		case R.id.dk_museum_map:
			bundle = new Bundle();
			// The map screen gets the museum's geo id here; the home button below opens it without
			// a bundle.
			bundle.putInt(AppConstants.BUNDLE_GEOID, AppConstants.MUSEUM_GEOID);
			Utility.startActivity(MapActivity.class, this, bundle);
			break;
		case android.R.id.home:
			Utility.startActivity(MapActivity.class, this, null);
			break;
		}
		// Returns true for every item, handled or not.
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Null only if state is saved before onCreate has assigned the pager.
		if (viewPager != null) {
			outState.putInt(AppConstants.BUNDLE_VIEWPAGER_POSITION, viewPager.getCurrentItem());
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
		// The single loader ignores both id and bundle.
		return new ContentMuseumLoader(this);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
		adapter.swapCursor(cursor);
		adapter.notifyDataSetChanged();
		// With no saved position this passes -1, which ViewPager clamps to the first page.
		viewPager.setCurrentItem(position);

		// Only two or more rows make the indicator visible; with zero or one rows its visibility
		// is left as it was.
		if (cursor.getCount() > 1) {
			indicator.setVisibility(View.VISIBLE);
			indicator.invalidate();
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		adapter.swapCursor(null);
		adapter.notifyDataSetChanged();
	}
}
