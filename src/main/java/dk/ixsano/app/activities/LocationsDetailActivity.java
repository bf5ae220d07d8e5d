/*
 * Builds a ViewPager with a circle indicator whose pages come from a cursor. onCreate sets up the
 * adapter without data and starts loader 0. onCreateLoader queries the location's pages, and
 * onLoadFinished hands the cursor to the adapter and moves to the saved page. Subclasses change
 * the page source by overriding onCreateLoader and the fullscreen source by overriding
 * getFullscreenLoaderName. The current page goes out through onSaveInstanceState and comes back
 * into the position field, which is applied only once data has arrived.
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
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.CirclePageIndicator;

import dk.ixsano.app.R;
import dk.ixsano.app.activities.extras.ActionbarListener;
import dk.ixsano.app.database.content.ContentLocationLoader;
import dk.ixsano.app.database.fullscreen.FullscreenLocationLoader;
import dk.ixsano.app.fragments.ContentThumbFragment;
import dk.ixsano.app.fragments.CursorPagerAdapter;
import dk.ixsano.app.util.AppConstants;
import dk.ixsano.app.util.Utility;

/**
 * Pages through one location's pages (int extra BUNDLE_GEOID), showing each row as a
 * ContentThumbFragment. A thumbnail opens that page's pictures fullscreen.
 */
public class LocationsDetailActivity extends SherlockFragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private ViewPager viewPager;
	private CirclePageIndicator indicator;
	private CursorPagerAdapter<ContentThumbFragment> adapter;
	/**
	 * The saved pager position, applied in onLoadFinished once the adapter holds the pages.
	 */
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager_circle_indicator);

		String[] actions = getResources().getStringArray(R.array.dk_action_list);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(new ArrayAdapter<String>(this,
				R.layout.sherlock_spinner_dropdown_item, actions),
				new ActionbarListener(this));
		actionBar.setDisplayHomeAsUpEnabled(true);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);

		// The adapter starts with no cursor, makes one ContentThumbFragment per row from the
		// PROJECTION columns, and gets the loader name its thumbnails open fullscreen. That name
		// is read here in onCreate, so an override must not rely on subclass state set later.
		adapter = new CursorPagerAdapter<ContentThumbFragment>(
				getSupportFragmentManager(), ContentThumbFragment.class,
				ContentThumbFragment.PROJECTION,
				ContentThumbFragment.PROJECTION_CLASSES,
				getFullscreenLoaderName(), null);
		viewPager.setAdapter(adapter);
		// On a first start position stays 0, so the first page shows.
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt(AppConstants.BUNDLE_VIEWPAGER_POSITION);
		}

		indicator.setViewPager(viewPager);
		indicator.setSnap(true);

		// After a configuration change initLoader reconnects to the existing loader 0, and its
		// last cursor is delivered again rather than loaded anew.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	/**
	 * The loader whose pictures a thumbnail opens in FullscreenPicturesActivity.
	 */
	protected String getFullscreenLoaderName() {
		return FullscreenLocationLoader.class.getName();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Utility.startActivity(MapActivity.class, this, null);
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(AppConstants.BUNDLE_VIEWPAGER_POSITION, viewPager.getCurrentItem());
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
		// A missing BUNDLE_GEOID becomes -1 and is passed to the loader as is.
		return new ContentLocationLoader(this, getIntent().getIntExtra(AppConstants.BUNDLE_GEOID, -1));
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
		adapter.swapCursor(cursor);
		adapter.notifyDataSetChanged();
		// position is set only in onCreate, so every delivered cursor moves the pager to the
		// restored page. Moving the pager before the adapter holds rows would find no page to move
		// to.
		viewPager.setCurrentItem(position);

		// The indicator is shown only for two or more pages.
		if (cursor.getCount() > 1) {
			indicator.setVisibility(View.VISIBLE);
			indicator.invalidate();
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// Drops the cursor from the adapter before the loader releases it, so the pages never read
		// a cursor that is no longer valid.
		adapter.swapCursor(null);
		adapter.notifyDataSetChanged();
	}
}
