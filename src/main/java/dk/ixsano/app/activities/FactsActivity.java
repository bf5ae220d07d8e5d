/*
 * Reuses the location pager for facts: ContentFactsLoader supplies the pages, and
 * FullscreenFactsLoader is named as the loader a thumbnail opens fullscreen. The layout, saved
 * page and indicator come from LocationsDetailActivity unchanged.
 */
package dk.ixsano.app.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import dk.ixsano.app.activities.extras.ActionbarListener;
import dk.ixsano.app.database.content.ContentFactsLoader;
import dk.ixsano.app.database.fullscreen.FullscreenFactsLoader;

/**
 * Pages through the fact pages the way LocationsDetailActivity pages through a location's pages.
 */
public class FactsActivity extends LocationsDetailActivity {

	@Override
	protected void onResume() {
		getSupportActionBar().setSelectedNavigationItem(
				ActionbarListener.INDEX_FACTS_ACTIVITY);
		super.onResume();
	}

	@Override
	protected String getFullscreenLoaderName() {
		return FullscreenFactsLoader.class.getName();
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
		// The loader id and bundle are ignored, and unlike the parent no BUNDLE_GEOID extra is
		// read.
		return new ContentFactsLoader(this);
	}
}
