/*
 * Loads the location list as a cursor whose order depends on the device's last known position.
 * Without a position, or when the position lies outside the map bounds, the list is alphabetical.
 * Otherwise the flag given at construction picks either distance order or alphabetical order with
 * distances.
 */
package dk.ixsano.app.database.content;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import dk.ixsano.app.database.AsyncCursorTaskLoader;
import dk.ixsano.app.database.DatabaseHelper;
import dk.ixsano.app.util.AppConstants;
import dk.ixsano.app.util.Utility;

public class LocationListLoader extends AsyncCursorTaskLoader {

	private final boolean isSortingByDistance;

	public LocationListLoader(Context context, boolean isSortingByDistance) {
		super(context);
		this.isSortingByDistance = isSortingByDistance;
	}

	public Cursor loadInBackground() {
		if (databaseHelper != null) {
			databaseHelper.close();
		}
		databaseHelper = new DatabaseHelper(context);
		Location lastLocation = Utility.getLastKnownLocation(context);

		if (lastLocation == null) {
			lastCursor = databaseHelper.getLocationsListByAlphabetical();

		} else {
			double latitude = lastLocation.getLatitude();
			double longitude = lastLocation.getLongitude();

			// Coordinates are multiplied by one million before they are compared with the bounds,
			// so latitude 55.5 is tested as 55,500,000; each comparison is strict, so a point
			// exactly on a bound counts as outside.
			final boolean isInsideTheMapBounds = latitude * 1000000 < AppConstants.BOUND_N && latitude * 1000000 > AppConstants.BOUND_S
					&& longitude * 1000000 < AppConstants.BOUND_E && longitude * 1000000 > AppConstants.BOUND_W;

			if (!isInsideTheMapBounds) {
				lastCursor = databaseHelper.getLocationsListByAlphabetical();
			} else {

				if (isSortingByDistance) {
					lastCursor = databaseHelper.getLocationsListByDistance(latitude, longitude);
				} else {
					lastCursor = databaseHelper.getLocationsListByAlphabeticalWithDistance(latitude, longitude);

				}

			}

		}
		return lastCursor;
	}

}
