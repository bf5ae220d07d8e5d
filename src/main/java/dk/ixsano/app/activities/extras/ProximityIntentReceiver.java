package dk.ixsano.app.activities.extras;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import dk.ixsano.app.R;
import dk.ixsano.app.activities.LocationsDetailActivity;
import dk.ixsano.app.activities.MapActivity;
import dk.ixsano.app.activities.RecentListActivity;
import dk.ixsano.app.util.AppConstants;
import dk.ixsano.app.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class handles notifications of the user's proximity relative to all of
 * the Maquettes within the museum. It fires an intent to launch the detail
 * activity associated with the Maquette that it is currently near.
 */
public class ProximityIntentReceiver extends BroadcastReceiver {

	/**
	 * Static list shared with RecentListActivity through getRecentLocations, and cleared in
	 * ProximityService.onDestroy. 50 is only the initial capacity; the list grows without limit.
	 */
	private static List<RecentLocation> recentLocations = new ArrayList<RecentLocation>(50);
	
	@Override
	public void onReceive(final Context context, final Intent intent) {

		// Check whether the user has approached this location.
		final boolean entering = intent.getBooleanExtra("entering", false);

		// Read the location details from the extras.
		final Bundle bundle = intent.getExtras();

		// Extras are read before the entering check, so every broadcast must carry them, including
		// exit events.
		final int geoId = bundle
				.getInt(AppConstants.BUNDLE_PROXIMITY_GEOID);

		final String name = bundle
				.getString(AppConstants.BUNDLE_PROXIMITY_NAME);
		final String filename = bundle
				.getString(AppConstants.BUNDLE_PROXIMITY_FILENAME);

		if (entering) {
			final String text = context.getResources().getString(
					R.string.dk_location_alarm_close_at)
					+ " " + name;

			// Create a toast when closely located at one of the locations.
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();

			// Save the location as recent, inserting it in front
			// every time a user enters a new location.
			final Calendar calendar = Calendar.getInstance();
			// Newest first: index 0 is the latest entry. Entering the same location twice adds two
			// entries.
			recentLocations.add(0, new RecentLocation(geoId, name,filename, calendar.getTime()));
			
			final ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			// Looks only at the top activity of the most recent task. If it belongs to this app,
			// the detail screen is opened at once. With no task listed, nothing is opened.
			final List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(5);
			final ComponentName cn = tasks.isEmpty() ? null : tasks.get(0).topActivity;

			// Check if the user is already in the application or whether
			// it was started by closing the application.
			if (cn != null && cn.getPackageName()
					.equalsIgnoreCase(context.getPackageName())) {
				final Bundle newBundle = new Bundle();
				newBundle.putInt(AppConstants.BUNDLE_GEOID, geoId);

				Utility.startActivity(LocationsDetailActivity.class, context,
						newBundle);
			}

			// Mark the location as visited (boolean is true here).
			final SharedPreferences preferences = context
					.getSharedPreferences(LocationListAdapter.class.getName(),
							Context.MODE_PRIVATE);
			// Keyed by name, in the file LocationListAdapter reads for its check mark.
			preferences.edit().putBoolean(name, true).commit();

			// Create a notification in the notification tray
			createAppNewLocationNotification(context, geoId, text);
		}

	}

	/**
	 * Creates a notification in the notification area.
	 */
	private void createAppNewLocationNotification(final Context context,
			final int geoId, final String text) {

		// Make sure that the RecentListActivity isn't started two times.
		final Intent newIntent = new Intent(context, RecentListActivity.class);
		// NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP with
		// SINGLE_TOP reuses an existing RecentListActivity.
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		final PendingIntent pendingIntent = PendingIntent
				.getActivity(context, 0, newIntent, 0);

		// Read the boolean related to some sound.
		final SharedPreferences preferences = context.getSharedPreferences(
				MapActivity.class.getName(), Context.MODE_PRIVATE);
		// Defaults to on when the preference was never written.
		final boolean isSoundOn = preferences.getBoolean(
				AppConstants.PREF_SOUND_MODE_IS_ON, true);

		// The notification uses NOTIFICATION_LOC_ID, so each new alert replaces the previous one.
		// RecentListActivity.onResume cancels it.
		final NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setContentTitle(text);
		builder.setContentText(context.getResources().getString(
				R.string.dk_location_alarm_mere));
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(R.drawable.ic_stat_notification);
		builder.setDefaults(Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_LIGHTS);
		builder.setAutoCancel(true);

		// Play a simple sound
		if (isSoundOn) {
			builder.setSound(Uri.parse("android.resource://"
					+ context.getPackageName() + "/" + R.raw.notification_sound));
		}

		// Display the notification in the notification tray.
		notificationManager.notify(AppConstants.NOTIFICATION_LOC_ID, builder.build());
	}

	/**
	 * Returns a list with recent locations.
	 * 
	 * @return list with recent locations
	 */
	public static List<RecentLocation> getRecentLocations() {
		// Returns the live list, not a copy. Callers that keep it see later inserts.
		return recentLocations;
	}
}
