/*
 * Stand-in for osmbonuspack, which no registry reachable here serves: written from this app's
 * callers, with only the members the app uses.
 */
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.api.IGeoPoint;

/**
 * Receives the taps and long presses that a MapEventsOverlay sees on the map, as geo points.
 */
public interface MapEventsReceiver {
    boolean singleTapUpHelper(IGeoPoint p);

    boolean longPressHelper(IGeoPoint p);
}
