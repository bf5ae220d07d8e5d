/*
 * Checks ProximityService and ProximityIntentReceiver together with the recent list. Starting the
 * service registers one proximity alert per location with HostLocationManagerShadow and shows an
 * ongoing notification; destroying it undoes both and clears the receiver's recent list. Arrivals
 * reach the receiver either through an alert's PendingIntent or by calling onReceive directly with
 * the same extras. The result depends on which component the shadow reports as the top activity
 * and on the sound setting. The recent list is static state shared by every test, so it is cleared
 * before each one.
 */
package dk.ixsano.app.activities.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dk.ixsano.app.Host;
import dk.ixsano.app.HostLocationManagerShadow;
import dk.ixsano.app.R;
import dk.ixsano.app.activities.LocationsDetailActivity;
import dk.ixsano.app.activities.MapActivity;
import dk.ixsano.app.activities.RecentListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Proximity alerts, arrivals and the recent list. */
@RunWith(RobolectricTestRunner.class)
public class ProximityServiceTest {
    /**
     * The custom shadow records every registered proximity alert as a PendingIntent mapped to its
     * radius.
     */
    private final HostLocationManagerShadow locations = Shadow.extract(Host.context().getSystemService(LocationManager.class));
    private final ShadowNotificationManager notifications = shadowOf(Host.context().getSystemService(NotificationManager.class));
    /**
     * With this component on top, the app counts as not being in front, so an arrival opens no
     * detail screen.
     */
    private static final ComponentName LAUNCHER = new ComponentName("com.android.launcher", "Launcher");

    @Before
    public void installData() {
        Host.installData();
        // The list is static and outlives a test, so an earlier test's arrivals would otherwise
        // change the counts here.
        ProximityIntentReceiver.getRecentLocations().clear();
    }

    /** Starts the service and waits out its delay until the alerts are added. */
    private ServiceController<ProximityService> startService() {
        // startCommand(0, 1) passes flags 0 and start ID 1; the alerts are added after a delay,
        // not during the call.
        final ServiceController<ProximityService> service = Robolectric.buildService(ProximityService.class).create().startCommand(0, 1);
        // Four alerts means one for each location in the installed data.
        Host.idleUntil(() -> locations.proximityAlerts.size() == 4);
        return service;
    }

    /** What the location service hands on when the device enters or leaves a location. */
    private static Intent alert(int geoID, String name, String filename, boolean entering) {
        // These are the extras the receiver reads, with entering set to false for leaving and true
        // for arriving.
        return new Intent(ProximityService.PROX_ALERT_INTENT).putExtra("BUNDLE_PROXIMITY_GEOID", geoID)
                .putExtra("BUNDLE_PROXIMITY_NAME", name).putExtra("BUNDLE_PROXIMITY_FILENAME", filename)
                .putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering);
    }

    @Test
    public void theServiceShowsItRunsAndKeepsAnAlertPerAlarmDistanceUntilItStops() {
        final ServiceController<ProximityService> service = startService();
        // The ongoing notification showing that the service runs uses ID 0, and arrivals use ID 1.
        final Notification running = notifications.getNotification(0);
        assertEquals("Turguide", shadowOf(running).getContentTitle().toString());
        assertEquals(Host.context().getString(R.string.dk_app_running), shadowOf(running).getContentText().toString());
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The radii are compared in order, one per location, so a location's alarm distance must
        // match its position in the list.
        assertEquals(Arrays.asList(200f, 100f, 300f, 150f), new ArrayList<>(locations.proximityAlerts.values()));

        Host.setTopActivity(LAUNCHER);
        // A recorded arrival is added first, so that the destroy below can be seen to clear the
        // recent list as well.
        new ProximityIntentReceiver().onReceive(Host.context(), alert(2, "Rundetårn", null, true));
        service.destroy();
        assertTrue(locations.proximityAlerts.isEmpty());
        assertTrue(ProximityIntentReceiver.getRecentLocations().isEmpty());
        assertEquals(0, notifications.size());
    }

    @Test
    public void anArrivalIsNotedAndOpensTheDetailWhenTheAppIsInFront() throws Exception {
        startService();
        Host.setTopActivity(new ComponentName(Host.context(), MapActivity.class));
        // The first registered alert belongs to Kronborg, geo ID 1, and sending it with entering
        // true acts like a real arrival.
        final PendingIntent kronborg = locations.proximityAlerts.keySet().iterator().next();
        kronborg.send(Host.context(), 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        // The broadcast from the PendingIntent is delivered only once the looper idles.
        Host.idle();

        assertEquals("Du er tæt på Kronborg", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ProximityIntentReceiver.getRecentLocations().get(0).getGeoID());
        // An arrival marks the location as visited in LocationListAdapter's preferences, keyed by
        // the location's name.
        assertTrue(Host.context().getSharedPreferences(LocationListAdapter.class.getName(), Context.MODE_PRIVATE)
                .getBoolean("Kronborg", false));
        final Notification arrival = notifications.getNotification(1);
        assertEquals(RecentListActivity.class.getName(),
                shadowOf(arrival.contentIntent).getSavedIntent().getComponent().getClassName());
        // With the sound on, the notification plays the raw resource by its numeric ID, and the
        // next line checks which resource that ID names.
        assertEquals(Uri.parse("android.resource://dk.ixsano.app/2130968576"), arrival.sound);
        assertEquals("dk.ixsano.app:raw/notification_sound", Host.context().getResources().getResourceName(2130968576));
        // MapActivity is on top, so the arrival also opens the detail screen for geo ID 1.
        final Intent detail = shadowOf(Host.context()).getNextStartedActivity();
        assertEquals(LocationsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("BUNDLE_GEOID", -1));
    }

    @Test
    public void leavingDoesNothingAndArrivingElsewhereOpensNothingAndSoundFollowsTheSetting() {
        Host.setTopActivity(LAUNCHER);
        final ProximityIntentReceiver receiver = new ProximityIntentReceiver();
        // A leave event shows no toast, records nothing and posts no notification.
        receiver.onReceive(Host.context(), alert(4, "Grenen", "pictures/grenen.png", false));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(ProximityIntentReceiver.getRecentLocations().isEmpty());
        assertNull(notifications.getNotification(1));

        Host.context().getSharedPreferences(MapActivity.class.getName(), Context.MODE_PRIVATE)
                .edit().putBoolean("PREF_SOUND_MODE_IS_ON", false).commit();
        receiver.onReceive(Host.context(), alert(4, "Grenen", "pictures/grenen.png", true));
        assertEquals("Du er tæt på Grenen", ShadowToast.getTextOfLatestToast());
        // With the sound setting off, the arrival notification is posted with no sound.
        assertNull(notifications.getNotification(1).sound);
        assertNull(shadowOf(Host.context()).getNextStartedActivity());

        // With an empty task list there is no top activity at all.
        shadowOf(Host.context().getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
        receiver.onReceive(Host.context(), alert(4, "Grenen", "pictures/grenen.png", true));
        // A repeat arrival at the same location is recorded again, so the list holds Grenen twice.
        assertEquals(2, ProximityIntentReceiver.getRecentLocations().size());
        assertNull(shadowOf(Host.context()).getNextStartedActivity());
    }

    @Test
    public void theRecentListShowsTheArrivalsNewestFirst() {
        final ActivityController<RecentListActivity> empty = Host.controller(new Intent(Host.context(), RecentListActivity.class));
        final TextView status = (TextView) empty.get().findViewById(R.id.status);
        // Before any arrival, the status view shows the empty-list text.
        assertEquals(Host.context().getString(R.string.dk_no_recent), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());

        Host.setTopActivity(LAUNCHER);
        final ProximityIntentReceiver receiver = new ProximityIntentReceiver();
        receiver.onReceive(Host.context(), alert(2, "Rundetårn", "pictures/rundetaarn.png", true));
        receiver.onReceive(Host.context(), alert(1, "Kronborg", "pictures/kronborg1.png", true));
        // Pausing and resuming makes the activity read the recent list again, because the arrivals
        // came after it was first shown.
        empty.pause().resume();
        final RecentListActivity recent = empty.get();
        assertNull(notifications.getNotification(1));
        assertEquals(View.GONE, status.getVisibility());

        final ListView list = (ListView) recent.findViewById(R.id.list);
        shadowOf(list).populateItems();
        // The newest arrival comes first: Kronborg arrived after Rundetårn.
        assertEquals("Kronborg", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Rundetårn", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // For recent entries, the distance view holds the arrival time and date instead of a
        // distance.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.distance)).getText().toString()
                .matches("\\d{1,2}:\\d\\d \\n\\d\\d-\\d\\d-\\d{4}"));

        // Row 1 is Rundetårn, so the detail screen opens with geo ID 2.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals(2, shadowOf(recent).getNextStartedActivity().getIntExtra("BUNDLE_GEOID", -1));
    }
}
