/*
 * Shows a set of pictures full-screen in a ViewPager whose pages come from a cursor. The intent
 * extras name the loader class and a page ID, and the chosen loader fills the CursorPagerAdapter
 * in onLoadFinished. A tap on a picture flips the shared areTextsVisible flag. That flag is then
 * applied to the tapped page, to each page as it becomes selected, and to the first fragment whose
 * view is created. The current page and the flag are saved with the instance state and reapplied
 * after recreation.
 */
package dk.ixsano.app.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import dk.ixsano.app.R;
import dk.ixsano.app.database.fullscreen.FullscreenFactsLoader;
import dk.ixsano.app.database.fullscreen.FullscreenLocationLoader;
import dk.ixsano.app.database.fullscreen.FullscreenMuseumLoader;
import dk.ixsano.app.fragments.CursorPagerAdapter;
import dk.ixsano.app.fragments.FullscreenPicturesFragment;
import dk.ixsano.app.util.AppConstants;

public class FullscreenPicturesActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
                                                                                   ViewPager.OnPageChangeListener,
                                                                                   FullscreenPicturesFragment.OnFragmentClickListener
{
	/**
	 * Fully qualified class name of the loader to use, matched in onCreateLoader against the three
	 * fullscreen loaders.
	 */
	private String bundlePictureLoader;
	private int bundlePageID;
	/**
	 * Page to turn to once the cursor arrives; 0 on a fresh start, the saved page after
	 * recreation.
	 */
	private int viewpagerPosition = 0;
	private boolean areTextsVisible = true;
	private CursorPagerAdapter<FullscreenPicturesFragment> adapter;
	private ViewPager viewPager;
	/**
	 * Makes onFragmentCreated apply the visibility only for the first fragment created; later
	 * pages get it from onPageSelected.
	 */
	private boolean alreadyDoneOnce = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullscreen_pictures);
		
		// Restored before the loader delivers, so after recreation the pager reopens on the saved
		// page (turned in onLoadFinished, once the adapter holds the pictures) with the saved text
		// visibility.
		if (savedInstanceState != null) 
		{
			this.viewpagerPosition = savedInstanceState.getInt(AppConstants.BUNDLE_VIEWPAGER_POSITION);
			this.areTextsVisible = savedInstanceState.getBoolean(AppConstants.BUNDLE_TEXT_VISIBILITY);
		}
		
		final Bundle bundle = getIntent().getExtras();
		// The intent must carry extras with both the loader name and the page ID; getExtras
		// returns null otherwise.
		this.bundlePictureLoader = bundle.getString(AppConstants.BUNDLE_PICTURE_LOADER);
		this.bundlePageID = bundle.getInt(AppConstants.BUNDLE_PAGE_ID);
		
		viewPager = (ViewPager) findViewById(R.id.fullscreen_viewpager);

		adapter = new CursorPagerAdapter<FullscreenPicturesFragment>(this.getSupportFragmentManager(),
                FullscreenPicturesFragment.class,
                FullscreenPicturesFragment.PROJECTION,
                FullscreenPicturesFragment.PROJECTION_CLASSES,
                null, null);
		viewPager.setAdapter(adapter);
		// Keeps one page built on each side of the visible one.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setOnPageChangeListener(this);
		
		// initLoader reuses a loader kept across recreation, so its last cursor is delivered again
		// instead of querying anew.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) 
		{
			this.viewpagerPosition = savedInstanceState.getInt(AppConstants.BUNDLE_VIEWPAGER_POSITION);
			this.areTextsVisible = savedInstanceState.getBoolean(AppConstants.BUNDLE_TEXT_VISIBILITY);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		if (viewPager != null) 
		{
			outState.putInt(AppConstants.BUNDLE_VIEWPAGER_POSITION, viewPager.getCurrentItem());
			outState.putBoolean(AppConstants.BUNDLE_TEXT_VISIBILITY, this.areTextsVisible);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle)
	{
		Loader<Cursor> result = null;
		
		// Each supported loader is built with the same page ID; the name must equal the class's
		// getName() exactly.
		if (bundlePictureLoader.equals(FullscreenLocationLoader.class.getName()))
		{
			result = new FullscreenLocationLoader(this, bundlePageID);
		}
		else if (bundlePictureLoader.equals(FullscreenMuseumLoader.class.getName()))
		{
			result = new FullscreenMuseumLoader(this, bundlePageID);
		}
		else if (bundlePictureLoader.equals(FullscreenFactsLoader.class.getName()))
		{
			result = new FullscreenFactsLoader(this, bundlePageID);
		}
		
		return result;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		adapter.swapCursor(cursor);
		// Needed so the pager recounts its pages after the cursor changed.
		adapter.notifyDataSetChanged();
		// Posted, so a cursor delivered while the activity starts again turns the page only after
		// the pager has restored its own state, and onPageSelected finds the restored page.
		viewPager.post(new Runnable()
		{
			@Override
			public void run()
			{
				viewPager.setCurrentItem(viewpagerPosition);
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the adapter's cursor reference, so it never reads a cursor the loader is about to
		// close.
		adapter.swapCursor(null);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onFragmentClick(View v) 
	{
		// The flag is flipped before it is applied, so the tapped page and every page selected
		// later agree.
		areTextsVisible = !areTextsVisible;
		adjustTextsVisibility(v);
	}

	@Override
	public void onFragmentCreated(View v) 
	{
		// Only the first call does anything; the rest rely on onPageSelected.
		if (!alreadyDoneOnce) 
		{
			adjustTextsVisibility(v);
			alreadyDoneOnce = true;
		}
	}
	
	private void adjustTextsVisibility(View v) 
	{
		if (v != null) 
		{
			final View textTop = v.findViewById(R.id.thumbnail_texttop);
			final View textBottom = v.findViewById(R.id.thumbnail_textbottom);
			
			if (textTop != null && textBottom != null) 
			{
				if (areTextsVisible) 
				{
					textTop.setVisibility(View.VISIBLE);
					textBottom.setVisibility(View.VISIBLE);
				} 
				else 
				{
					textTop.setVisibility(View.GONE);
					textBottom.setVisibility(View.GONE);
				}
			}
			else 
			{
				// A null view is ignored, but a view lacking either text view is treated as a
				// layout error.
				throw new RuntimeException("TextView(s) is null!");
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) 
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{
	}

	@Override
	public void onPageSelected(int position) 
	{
		// Fetches the adapter's fragment for the selected position; its view may not exist yet,
		// and then nothing is adjusted.
		final FullscreenPicturesFragment fragment = (FullscreenPicturesFragment) adapter.instantiateItem(viewPager, position);
		final View fragmentView = fragment.getView();
		if (fragmentView != null) 
		{
			adjustTextsVisibility(fragmentView);
		}
	}
}
