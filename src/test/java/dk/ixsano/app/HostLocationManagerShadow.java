/*
 * Shadows LocationManager under Robolectric. It keeps GpsStatus listeners in a list that tests
 * read back, refusing them only when the app's own target SDK is above 30. It also records
 * proximity alerts by pending intent together with their radius.
 */
package dk.ixsano.app;

import android.app.PendingIntent;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host configuration: Android keeps GpsStatus listeners for apps that target API 30 or lower, as
 * this one does, where Robolectric's shadow refuses them above API 30 whatever the target; and the
 * host's location service keeps the proximity alerts (radius by pending intent) it is given.
 */
@Implements(LocationManager.class)
public class HostLocationManagerShadow extends ShadowLocationManager {
    private final List<GpsStatus.Listener> listeners = new ArrayList<>();
    /**
     * Wrapped with Collections.synchronizedMap, so iterating it needs a synchronized block on the
     * map. Putting the same intent again replaces the radius but keeps the intent's place in the
     * order.
     */
    public final Map<PendingIntent, Float> proximityAlerts = Collections.synchronizedMap(new LinkedHashMap<>());

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // The target SDK is read from the application info at each call, not cached.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30) {
            throw new UnsupportedOperationException("GpsStatus APIs not supported");
        }
        // Duplicates are kept, so a listener added twice needs two removes, because
        // ArrayList.remove drops only the first match.
        return listeners.add(listener);
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        // Returns the live list, not a copy, so callers see later adds and removes.
        return listeners;
    }

    @Implementation
    protected void addProximityAlert(double latitude, double longitude, float radius,
            long expiration, PendingIntent intent) {
        // Latitude, longitude and expiration are not stored; only the radius is kept for each
        // intent.
        proximityAlerts.put(intent, radius);
    }

    @Implementation
    protected void removeProximityAlert(PendingIntent intent) {
        proximityAlerts.remove(intent);
    }
}
