/*
 * Lists locations from a cursor loader, ordered either by distance or alphabetically. The sort
 * flag is read by onCreateLoader, so each change of order goes through restartLoader and a new
 * LocationListLoader. The action bar list navigation switches between screens and is re-selected
 * on resume. Tapping a row opens the detail screen with the row's tag as the geo ID. Up leads to
 * the map screen.
 */
package dk.ixsano.app.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import dk.ixsano.app.R;
import dk.ixsano.app.activities.extras.ActionbarListener;
import dk.ixsano.app.activities.extras.LocationListAdapter;
import dk.ixsano.app.database.content.LocationListLoader;
import dk.ixsano.app.util.AppConstants;
import dk.ixsano.app.util.Utility;

public class LocationsListActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
																			   AdapterView.OnItemClickListener
{
	/**
	 * Read only in onCreateLoader; true means sort by distance.
	 */
	private boolean isSortingByDistance;
	private ListView listView;
	private LocationListAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.locations_list);
		
	    final String[] actions	= getResources().getStringArray(R.array.dk_action_list);
	    
	    final ActionBar bar = getSupportActionBar();
        bar.setDisplayShowTitleEnabled(false);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        bar.setListNavigationCallbacks(new ArrayAdapter<String>(LocationsListActivity.this, R.layout.sherlock_spinner_dropdown_item, actions), 
        						       new ActionbarListener(this));
        bar.setDisplayHomeAsUpEnabled(true);
        
		this.listView = (ListView) findViewById(R.id.list);
		// Starts with no cursor; onLoadFinished supplies one.
		this.adapter = new LocationListAdapter(this, null);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(this);
		
		isSortingByDistance = true;
		
		// restartLoader, so a loader kept across recreation with the other order is replaced and
		// the list follows the flag.
		getSupportLoaderManager().restartLoader(0, null, this);
	}
	
	@Override
	protected void onResume()
	{
        // Re-selecting this screen's entry on resume keeps the spinner in step when the user
        // returns here.
        getSupportActionBar().setSelectedNavigationItem(ActionbarListener.INDEX_LOCATIONS_ACTIVITY);

        super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.list_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Up always starts the map screen rather than going back in the task.
			case android.R.id.home:	    Utility.startActivity(MapActivity.class, this, null);
									    break;
									
			// The icon shows the order now in effect, and the loader is restarted so
			// onCreateLoader builds one with the new flag.
			case R.id.dk_list_sort:	    isSortingByDistance = !isSortingByDistance;
									    if (isSortingByDistance) 
									    {
									    	item.setIcon(R.drawable.ic_action_sorting_distance);
									    } 
									    else
									    {
									    	item.setIcon(R.drawable.ic_action_sorting_alpha);
									    }
									  	getSupportLoaderManager().restartLoader(0, null, this);
									  	break;
		}
		// Returns true for every item, handled or not.
		return true;
	}
	
	// LoaderManager.LoaderCallbacks<Cursor>
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return new LocationListLoader(this, isSortingByDistance);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		adapter.swapCursor(data);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		adapter.swapCursor(null);
		adapter.notifyDataSetChanged();
	}
	
	// OnItemClickListener
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final Bundle bundle = new Bundle();
        // The row view's tag must be an Integer geo ID; any other type fails the cast, and a null
        // tag throws on unboxing.
        bundle.putInt(AppConstants.BUNDLE_GEOID, (Integer) view.getTag());
        Utility.startActivity(LocationsDetailActivity.class, this, bundle);
	}
}
