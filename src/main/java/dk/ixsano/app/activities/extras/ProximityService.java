/*
 * Sets up and later tears down the proximity alerts for the app's locations. onCreate starts
 * ProximityTask with the shared pendingIntents list. onStart registers a ProximityIntentReceiver
 * for the PROX_ALERT_INTENT action and posts an ongoing notification that reopens MapActivity.
 * onDestroy undoes all of this: it clears the recent locations, unregisters the receiver, cancels
 * notifications and removes a proximity alert for each stored PendingIntent.
 */
package dk.ixsano.app.activities.extras;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import dk.ixsano.app.R;
import dk.ixsano.app.activities.MapActivity;
import dk.ixsano.app.database.ProximityTask;
import dk.ixsano.app.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class ProximityService extends Service {

	private BroadcastReceiver receiver;
	private List<PendingIntent> pendingIntents;
	
	/**
	 * Action string of the broadcasts the receiver listens for; it equals this class's full name.
	 */
	public final static String PROX_ALERT_INTENT = ProximityService.class.getName();

	/**
	 * The list exists before onCreate, so ProximityTask receives the same instance that onDestroy
	 * later walks.
	 */
	public ProximityService(){
		pendingIntents = new ArrayList<PendingIntent>(120);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		new ProximityTask(this, pendingIntents).execute();
	}

	@Override
	public void onStart(Intent intent, int startid) {
		// Runs for each start request; the receiver is registered before the ongoing notification
		// is posted.
		final IntentFilter filter = new IntentFilter(PROX_ALERT_INTENT);
		receiver = new ProximityIntentReceiver();
		registerReceiver(receiver, filter);
		createAppIsRunningNotification();
	}

	public void createAppIsRunningNotification() {

		// Make sure that the MapActivity isn't started two times.
		final Intent newIntent = new Intent(this, MapActivity.class);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final PendingIntent pendingIntent = PendingIntent
				.getActivity(this, 0, newIntent, 0);

		// Prepare notification manager and layout it
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		builder.setContentTitle(getResources().getString(R.string.dk_app_name));
		builder.setContentText(getResources().getString(
				R.string.dk_app_running));
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(R.drawable.ic_stat_notification);

		// No auto-cancellation - otherwise proximity service could be killed
		// when users dismiss the notification.
		builder.setAutoCancel(false);
		// Ongoing under NOTIFICATION_ID, separate from the alert notifications under
		// NOTIFICATION_LOC_ID.
		builder.setOngoing(true);

		// Display the notification in the notification tray.
		final Notification notification = builder.build();
		notificationManager.notify(AppConstants.NOTIFICATION_ID, notification);
	}
	
	@Override
	public void onDestroy() {
		// Remove any recent locations...
		ProximityIntentReceiver.getRecentLocations().clear();
		unregisterReceiver(this.receiver);
		
		final NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app posted: the ongoing one and any location alert.
		notificationManager.cancelAll();

		if (pendingIntents != null) {
			final LocationManager locationManager = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
			for (final PendingIntent intent : pendingIntents) {
				locationManager.removeProximityAlert(intent);
			}
		}
	}
}
