/*
 * Binds each location row from a cursor: the name, an asset thumbnail, a visited check read from
 * shared preferences, and an optional distance. ProximityIntentReceiver writes the visited flags
 * under the location name when the user enters that location. This adapter reads them back from
 * the same preference file, named after this class.
 */
package dk.ixsano.app.activities.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.ixsano.app.R;
import dk.ixsano.app.util.AppConstants;
import dk.ixsano.app.util.Utility;

/**
 * Adapter for listing the available locations.
 */
public class LocationListAdapter extends CursorAdapter {

	/**
	 * Taken once when the adapter is built; while it is null, no distances are shown.
	 */
	private final Location lastKnownLocation;

	/**
	 * Instantiates a new location list adapter.
	 */
	public LocationListAdapter(final Context context, final Cursor cursor) {
		super(context, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		lastKnownLocation = Utility.getLastKnownLocation(context);
	}

	@Override
	public void bindView(final View view, final Context context,
			final Cursor cursor) {
		if (cursor != null) {
			// Columns are read by position: 1 geo id, 2 name, 3 thumbnail asset, 4 and 5 latitude
			// and longitude, and 7, when present, a value whose square root is shown as the
			// distance.
			final int geoID = cursor.getInt(1);
			
			final String locationName = cursor.getString(2);
			final TextView titleView = (TextView) view.findViewById(R.id.title);
			titleView.setText(locationName);

			final ImageView image = (ImageView) view.findViewById(R.id.thumbnail_imageview);
			final String filename = cursor.getString(3);
			final Bitmap bitmap = Utility.getBitmapFromAssetWithScale(context,
					filename, AppConstants.THUMBNAIL_SIZE, AppConstants.THUMBNAIL_SIZE);

			image.setImageBitmap(bitmap);

			final double locLat = cursor.getDouble(4);
			final double locLng = cursor.getDouble(5);

			final Location location = new Location(
					LocationManager.GPS_PROVIDER);
			location.setLatitude(locLat);
			location.setLongitude(locLng);

			// If an location is already marked as visited,
			// set an image as a check.
			final ImageView checkImageView = (ImageView) view
					.findViewById(R.id.checked_imageview);
			final SharedPreferences preferences = context
					.getSharedPreferences(LocationListAdapter.class.getName(),
							Context.MODE_PRIVATE);
			final boolean isAlreadyVisited = preferences.getBoolean(locationName,
					false);

			if (isAlreadyVisited) {
				checkImageView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the row layout the same whether the location is
				// checked or not.
				checkImageView.setVisibility(View.INVISIBLE);
			}

			view.setTag(Integer.valueOf(geoID));
			
			final TextView distanceView = (TextView)view.findViewById(R.id.distance);
			// The distance appears only when a last location exists and the cursor has exactly
			// eight columns, so that column 7 is present.
			if(lastKnownLocation!=null && cursor.getColumnCount()==8){
				// Column 7 holds a squared value; e.g. 2.25 is shown as 1.5 km, written with the
				// decimal separator of the default locale.
				distanceView.setText(String.format("%.1f km", Math.sqrt(cursor.getDouble(7))));
				distanceView.setVisibility(View.VISIBLE);
			}else{
				distanceView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public View newView(final Context context, final Cursor cursor,
			final ViewGroup vg) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View v = inflater.inflate(R.layout.locations_list_row, vg, false);

		bindView(v, context, cursor);
		return v;
	}
}
