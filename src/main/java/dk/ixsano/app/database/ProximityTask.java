/*
 * Registers a LocationManager proximity alert for each geo point whose alarm_distance is positive,
 * on a background thread after a fixed initial sleep. Each alert fires a one-shot broadcast of
 * ProximityService.PROX_ALERT_INTENT carrying the point's name, geoID, the filename of its first
 * page's first picture and its own request number. Each created PendingIntent is appended to the
 * caller's list, and the cursor and helper are fields so onCancelled can close them.
 */
package dk.ixsano.app.database;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.AsyncTask;

import dk.ixsano.app.activities.extras.ProximityService;
import dk.ixsano.app.util.AppConstants;

import java.util.List;

public class ProximityTask extends AsyncTask<Void,Void,Void> {
    /**
     * Passed as the expiration to addProximityAlert, where -1 means the alert never expires.
     */
    private static final long PROX_ALERT_EXPIRATION = -1;
    private final Context context;
    /**
     * Owned by the caller and appended to from the background thread.
     */
    private final List<PendingIntent> pendingIntents;
    private DatabaseHelper databaseHelper;
    private Cursor cursor;


    public ProximityTask(Context context, List<PendingIntent> pendingIntents) {
        this.context = context;
        this.pendingIntents = pendingIntents;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            System.gc();
            Thread.sleep(AppConstants.SLEEP_TIME_BEFORE_ADDING_ALERTS);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        databaseHelper = new DatabaseHelper(context);
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        cursor = databaseHelper.getLocations();
        cursor.moveToFirst();
        int number = 0;
        while (!cursor.isAfterLast()) {
            // Data from cursor
            int _id = cursor.getInt(0);
            String name = cursor.getString(1);
            double pos_lat = cursor.getDouble(3);
            double pos_lng = cursor.getDouble(4);
            float alarm_distance = cursor.getFloat(5);

            // We do not need to create alarms where no alarming is to be made
            if(alarm_distance == 0) {
                cursor.moveToNext();
                continue;
            }

            // Gather page
            int page_id = Integer.MIN_VALUE;
            Cursor pageCursor = databaseHelper.getLocationPages(_id);
            pageCursor.moveToFirst();
            if (!pageCursor.isAfterLast()) {
                page_id = pageCursor.getInt(0);
            }
            pageCursor.close();

            // Gather photo
            String filename = null;
            // When the point has no page, page_id is still Integer.MIN_VALUE and goes to the query
            // unchanged, leaving filename null unless a row matches.
            Cursor pictureCursor = databaseHelper.getLocationPictures(page_id);
            pictureCursor.moveToFirst();
            if (!pictureCursor.isAfterLast()) {
                // If thumbnail found
                filename = pictureCursor.getString(0);
            }
            pictureCursor.close();

            // Only positive distances get an alarm
            if(alarm_distance > 0f) {
                Intent intent = new Intent(ProximityService.PROX_ALERT_INTENT);
                intent.putExtra(AppConstants.BUNDLE_PROXIMITY_NAME, name);
                intent.putExtra(AppConstants.BUNDLE_PROXIMITY_GEOID, _id);
                intent.putExtra(AppConstants.BUNDLE_PROXIMITY_FILENAME, filename);
                // Request codes run from PROXIMITY_ID_OFFSET upward, counting only alerts actually
                // added. Intents differing only in extras would otherwise resolve to the same
                // PendingIntent.
                intent.putExtra(AppConstants.BUNDLE_PROXIMITY_ID, AppConstants.PROXIMITY_ID_OFFSET + number);
                // FLAG_ONE_SHOT lets each PendingIntent be sent only once.
                PendingIntent proximityIntent = PendingIntent.getBroadcast(context, AppConstants.PROXIMITY_ID_OFFSET + number, intent, PendingIntent.FLAG_ONE_SHOT);
                locationManager.addProximityAlert(pos_lat, pos_lng, alarm_distance, PROX_ALERT_EXPIRATION, proximityIntent);
                pendingIntents.add(proximityIntent);
                // Alarm distances 0, 50, -1, 30 give request codes PROXIMITY_ID_OFFSET and
                // PROXIMITY_ID_OFFSET + 1.
                number ++;
            }
            cursor.moveToNext();
        }
        cursor.close();
        databaseHelper.close();
        return null;
    }


    @Override
    protected void onCancelled(){
        super.onCancelled();
        if(cursor != null) cursor.close();
        if(databaseHelper != null) databaseHelper.close();
    }
}
