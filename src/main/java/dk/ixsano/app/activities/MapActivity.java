/*
 * Shows an offline map drawn from an MBTiles file in the app's files directory, with location
 * markers loaded asynchronously into a bubble overlay. onCreate first asks to turn on location
 * providers and registers for GPS status and location updates. It then builds the tile provider
 * chain and map view and starts the marker loader. The loaded overlay is kept in asyncTaskResult.
 * onResume reattaches it to the map, and onNewIntent uses it to open the bubble of the item whose
 * geo ID the intent carries. Leaving through the back dialog stops the proximity service. The menu
 * centres on the user's position when the last fix is fresh and toggles a stored
 * notification-sound preference.
 */
package dk.ixsano.app.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.Time;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import dk.ixsano.app.R;
import dk.ixsano.app.activities.extras.ActionbarListener;
import dk.ixsano.app.activities.extras.ProximityService;
import dk.ixsano.app.database.MapMarkerTaskLoader;
import dk.ixsano.app.map.CustomMapView;
import dk.ixsano.app.map.FixedMBTilesFileArchive;
import dk.ixsano.app.map.FixedMapTileFileArchiveProvider;
import dk.ixsano.app.util.AppConstants;
import dk.ixsano.app.util.Utility;

import java.io.File;

import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;

public class MapActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<ItemizedOverlayWithBubble<ExtendedOverlayItem>>,
																	 GpsStatus.Listener, LocationListener
{
	/**
	 * Keys under which onSaveInstanceState stores the map centre and zoom.
	 */
	private static final String BUNDLE_LAT	= "bundle_lat";
	private static final String BUNDLE_LNG	= "bundle_lng";
	private static final String BUNDLE_ZOOM	= "bundle_zoom";
	
	private CustomMapView customMapView;
	private FixedMapTileFileArchiveProvider provider;
	/**
	 * Marker overlay delivered by the loader; null until the first load finishes.
	 */
	private ItemizedOverlayWithBubble<ExtendedOverlayItem> asyncTaskResult;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.locations_map);
		
		// Runs before the map is built and registers this activity for GPS status and location
		// updates.
		askAboutGPSIfNeeded();
		
		final String[] actions = getResources().getStringArray(R.array.dk_action_list);
		
		final ActionBar bar = getSupportActionBar();
	    // The list screen's Up opens this screen, so this one shows no Up button.
	    bar.setHomeButtonEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        bar.setListNavigationCallbacks(new ArrayAdapter<String>(MapActivity.this, R.layout.sherlock_spinner_dropdown_item, actions), 
				   						   new ActionbarListener(this));
        bar.setDisplayHomeAsUpEnabled(false);
        
        SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(MapActivity.this);
		
		try
		{
			// The archive is the file MAP_FILENAME in getFilesDir(); if it cannot be read as a
			// database, the SQLiteException lands in the catch below.
			FixedMBTilesFileArchive mbTilesArchive = new FixedMBTilesFileArchive(new File(getFilesDir(), AppConstants.MAP_FILENAME));
			
			// Zoom limits come from the archive, so the tile source and map view only offer levels
			// the file holds.
			int maxZoomLevel = mbTilesArchive.getMaxZoom();
			int minZoomLevel = mbTilesArchive.getMinZoom();
			
			// Tiles are 256-pixel PNG images.
			ITileSource mbTilesSource = new XYTileSource("mbtiles", ResourceProxy.string.offline_mode, minZoomLevel, maxZoomLevel, 256, ".png");
			provider = new FixedMapTileFileArchiveProvider(simpleReceiver, mbTilesSource, mbTilesArchive);
			// The archive provider is the only module, so tiles are read only from the local file.
			MapTileProviderArray mbTilesMTPA = new MapTileProviderArray(mbTilesSource, null, new MapTileModuleProviderBase[] { provider });
			
			// The map view takes the maximum zoom before the minimum.
			customMapView = new CustomMapView(this, mbTilesMTPA, maxZoomLevel, minZoomLevel);
			
			final LinearLayout layout = (LinearLayout) findViewById(R.id.container_map_view);
			layout.addView(customMapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			// Shown while the marker loader runs in the background.
			Toast.makeText(this, "Lokaliteter indl\u00e6ses...", Toast.LENGTH_LONG).show();
			
			// start normal loader
			getSupportLoaderManager().initLoader(0, null, this);
		}
		catch(SQLiteException e)
		{
			// The offline map database could not be read; forget the stored version code before failing.
			// SplashActivity stores it through getPreferences, the file named by its local class name.
			SharedPreferences prefs = getSharedPreferences(SplashActivity.class.getName().substring(getPackageName().length() + 1), MODE_PRIVATE);
			// commit writes synchronously, so the key is removed on disk before the rethrow ends
			// the process.
			prefs.edit().remove(AppConstants.PREF_VERSION_CODE).commit();
			
			// Re-throw exception to trigger a forced close of the application
			throw e;
		}
	}
	
	@Override
	protected void onResume()
	{
		// Show the correct tab, depending on which activity that is currently active
        getSupportActionBar().setSelectedNavigationItem(ActionbarListener.INDEX_MAP_ACTIVITY);
        
        // On the first resume the load has usually not finished, so null is passed; onLoadFinished
        // sets the overlay later.
        customMapView.setBubbleOverlay(asyncTaskResult);

        super.onResume();
	}
	
	@Override
	public void onBackPressed() 
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		alertDialogBuilder.setMessage(R.string.dk_exit_question).setCancelable(false).setTitle(R.string.dk_exit_question_title);
		alertDialogBuilder.setPositiveButton(R.string.dk_exit_question_yes, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// stop the the listening now
				Intent proximityService = new Intent(MapActivity.this, ProximityService.class);
				// This confirm handler is the only place in this class that stops the service.
				// onDestroy unregisters the location listeners again.
				stopService(proximityService);
				
				// Registered in askAboutGPSIfNeeded; removed here before finish.
				LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				locationManager.removeGpsStatusListener(MapActivity.this);
				locationManager.removeUpdates(MapActivity.this);
				customMapView.getMyLocationOverlay().disableMyLocation();
				
				MapActivity.this.finish();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.dk_exit_question_no, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// Cancelling leaves the activity open.
				dialog.cancel();
			}
		});
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	@Override
	protected void onStop()
	{
		// Release as much memory as possible from the MapTileCache
		customMapView.getTileProvider().clearTileCache();
		// Only a request to the VM to collect the tiles just released.
		System.gc();
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		// The tile provider, overlays, drawing cache and bubble are released before the view
		// reference is dropped.
		customMapView.getTileProvider().detach();
		customMapView.getOverlayManager().clear();
		customMapView.destroyDrawingCache();
		customMapView.setBubbleOverlay(null);
		
		// Registered in onCreate, so no destroyed activity keeps receiving GPS status and updates.
		final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationManager.removeGpsStatusListener(this);
		locationManager.removeUpdates(this);
		customMapView.getMyLocationOverlay().disableMyLocation();
		
		// Later callbacks such as onGpsStatusChanged check for null before using the view.
		customMapView = null;
		System.gc();
		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.map_menu, menu);
		
		// Missing preference counts as sound on. The title names the action the next tap performs,
		// so with sound on it offers to turn it off.
		boolean isSoundModeOn = this.getSharedPreferences(MapActivity.class.getName(), MODE_PRIVATE).getBoolean(AppConstants.PREF_SOUND_MODE_IS_ON, true);
		final MenuItem item = menu.findItem(R.id.menu_action_notification_mode);
		if (isSoundModeOn)
		{
			item.setTitle(R.string.dk_menu_notification_sound_off);
		} 
		else
		{
			item.setTitle(R.string.dk_menu_notification_sound_on);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_action_map_location:	
			{
				if (customMapView != null && customMapView.getMyLocationOverlay() != null) 
				{
					customMapView.post(new Runnable()
					{
						@SuppressLint("NewApi") 
						@Override
						public void run()
						{
							// Runs on the map view's message queue, after the menu callback
							// returns.
							Location initialLocation = Utility.getLastKnownLocation(MapActivity.this);
							
							if (initialLocation != null) 
							{
								long deltatimeMilis = 0;
								
								if (Build.VERSION.SDK_INT >= 17) 
								{
									// From API 17 the fix's age comes from elapsed-realtime
									// nanoseconds divided by 1,000,000, which wall-clock changes
									// do not affect. Older devices subtract the fix time from the
									// current wall-clock time.
									deltatimeMilis = (SystemClock.elapsedRealtimeNanos() - initialLocation.getElapsedRealtimeNanos()) / 1000000;
								}
								else 
								{
									Time time = new Time(Time.getCurrentTimezone());
							        time.setToNow();
							        deltatimeMilis = time.toMillis(false) - initialLocation.getTime();
								}
								
								// Ages strictly inside plus or minus LOCATION_TOO_OLD_MILIS count
								// as fresh; a negative age occurs when the fix time is ahead of
								// the clock. With a limit of 60000 ms, an age of 30000 starts
								// following, while 90000 only shows the waiting message.
								if (deltatimeMilis > -AppConstants.LOCATION_TOO_OLD_MILIS && deltatimeMilis < AppConstants.LOCATION_TOO_OLD_MILIS) 
								{
									Toast.makeText(MapActivity.this, R.string.dk_position_following, Toast.LENGTH_SHORT).show();
									customMapView.getMyLocationOverlay().enableFollowLocation();
								}
								else 
								{
									Toast.makeText(MapActivity.this, R.string.dk_position_waiting, Toast.LENGTH_SHORT).show();
								}
							}
							else 
							{
								Toast.makeText(MapActivity.this, R.string.dk_position_waiting, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
			break;
			
			case R.id.menu_action_notification_mode: 
			{
				SharedPreferences prefs = this.getSharedPreferences(MapActivity.class.getName(), MODE_PRIVATE);
				// The stored value is negated and saved, so with nothing stored the first tap sets
				// sound off.
				final boolean isNotificationSoundOn = !prefs.getBoolean(AppConstants.PREF_SOUND_MODE_IS_ON, true);
				prefs.edit().putBoolean(AppConstants.PREF_SOUND_MODE_IS_ON, isNotificationSoundOn).commit();
				
				if (isNotificationSoundOn)
				{
					item.setTitle(R.string.dk_menu_notification_sound_off);
					Toast.makeText(MapActivity.this, R.string.dk_sound_mode_on, Toast.LENGTH_LONG).show();
				} 
				else
				{
					item.setTitle(R.string.dk_menu_notification_sound_on);
					Toast.makeText(MapActivity.this, R.string.dk_sound_mode_off, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		
		final Bundle bundle = intent.getExtras();
		
		if (bundle != null && asyncTaskResult != null) 
		{
			// Defaults to -1 when the intent has no geo ID extra.
			final int geoID = bundle.getInt(AppConstants.BUNDLE_GEOID, -1);
			
			int itemIndex;
			for (itemIndex = 0; itemIndex < asyncTaskResult.size(); itemIndex++) 
			{
				ExtendedOverlayItem item = asyncTaskResult.getItem(itemIndex);
				// equals receives the boxed geo ID, so the match holds only for a related object
				// equal to that Integer.
				if (item.getRelatedObject().equals(geoID)) 
				{
					break;
				}
			}
			
			// If no item matched, the loop ends with itemIndex equal to size, so no bubble is shown.
			if (itemIndex < asyncTaskResult.size()) 
			{
				final int index = itemIndex;
				// Posted so the bubble opens on the UI thread after this callback returns.
				customMapView.post(new Runnable()
				{
					@Override
					public void run()
					{
						asyncTaskResult.showBubbleOnItem(index, customMapView, true);
					}
				});
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
	    super.onSaveInstanceState(bundle);

	    if (customMapView != null)
	    {
	    	// Centre coordinates are saved as integer microdegrees (E6), the form GeoPoint takes
	    	// back in onRestoreInstanceState.
	    	bundle.putInt(BUNDLE_LAT, customMapView.getBoundingBox().getCenter().getLatitudeE6());
	        bundle.putInt(BUNDLE_LNG, customMapView.getBoundingBox().getCenter().getLongitudeE6());
	        bundle.putInt(BUNDLE_ZOOM, customMapView.getZoomLevel());
	    }
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
	    super.onRestoreInstanceState(bundle);

	    if (customMapView != null)
	    {
	        // A bundle lacking these keys yields 0 for each, centring on 0,0 at zoom 0.
	        int latitude = bundle.getInt(BUNDLE_LAT);
	        int longitude = bundle.getInt(BUNDLE_LNG);
	        int zoom = bundle.getInt(BUNDLE_ZOOM);

	        customMapView.getController().setCenter(new GeoPoint(latitude, longitude));
	        customMapView.getController().setZoom(zoom);
	    }
	}
	
	private void askAboutGPSIfNeeded()
	{
		boolean isGPSProviderEnabled = false;
		final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Removed again in onDestroy and in the exit dialog's confirm handler.
		locationManager.addGpsStatusListener(this);
		
		String message = null;
		
		// Both providers off gives the combined question, only GPS off gives the GPS question, and
		// GPS on shows no dialog even if the network provider is off.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{	
			message = getResources().getString(R.string.dk_location_question_both);
		}
		else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			message = getResources().getString(R.string.dk_location_question_gps);
		}
		else
		{
			isGPSProviderEnabled = true;
		}
		
		if (!isGPSProviderEnabled) 
		{
			String title = getResources().getString(R.string.dk_location_question_title);
			String yes	 = getResources().getString(R.string.dk_location_question_yes);
			String no	 = getResources().getString(R.string.dk_location_question_no);
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			
			alertDialogBuilder.setMessage(message).setCancelable(false).setTitle(title);
			alertDialogBuilder.setPositiveButton(yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					final Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(callGPSSettingIntent);
				}
			});
			alertDialogBuilder.setNegativeButton(no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			final AlertDialog alert = alertDialogBuilder.create();
			alert.show();
		}
		
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			// Updates are requested only for providers enabled at this moment, at most every 10
			// seconds (10*1000 ms) and only after moving 25 metres.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10*1000, 25, this);
		}
		
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10*1000, 25, this);
		}
	}
	
	// -------------------------------------------------------------------------------------------------
	// LoaderManager.LoaderCallbacks<ItemizedOverlayWithBubble<ExtendedOverlayItem>> callback interface
	// -------------------------------------------------------------------------------------------------
	@Override
	public Loader<ItemizedOverlayWithBubble<ExtendedOverlayItem>> onCreateLoader(int loaderID, Bundle bundle) 
	{
		// customMapView is already built, because initLoader is called after the view is created
		// in onCreate.
		return new MapMarkerTaskLoader(this, customMapView);
	}

	@Override
	public void onLoadFinished(Loader<ItemizedOverlayWithBubble<ExtendedOverlayItem>> loader,	ItemizedOverlayWithBubble<ExtendedOverlayItem> result) 
	{
		// Show the overlay on the current map
		asyncTaskResult = result;
		customMapView.setBubbleOverlay(asyncTaskResult);
	}

	@Override
	public void onLoaderReset(Loader<ItemizedOverlayWithBubble<ExtendedOverlayItem>> loader) 
	{
	}
	
	// -------------------------------------------------------------------------------------------------
	// GpsStatus.Listener callback interface
	// -------------------------------------------------------------------------------------------------
	@Override
	public void onGpsStatusChanged(int event)
	{
		// On GPS start or stop, the map view's location provider is stopped and restarted, feeding
		// the my-location overlay again.
		if (customMapView != null && (event == GpsStatus.GPS_EVENT_STARTED || event == GpsStatus.GPS_EVENT_STOPPED))
		{
			if (customMapView.getLocationProvider() != null && customMapView.getMyLocationOverlay() != null) 
			{
				customMapView.getLocationProvider().stopLocationProvider();
				customMapView.getLocationProvider().startLocationProvider(customMapView.getMyLocationOverlay());
			}
		}
	}
	
	@Override
	public void onLocationChanged(Location location) 
	{
	
	}

	@Override
	public void onProviderDisabled(String provider) 
	{
		
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
	
	}
}
