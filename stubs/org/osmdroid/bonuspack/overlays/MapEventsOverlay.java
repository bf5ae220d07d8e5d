/*
 * Stand-in for osmbonuspack, which no registry reachable here serves: written from this app's
 * callers, with only the members the app uses.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * An overlay that draws nothing and hands single taps and long presses on the map, as geo points,
 * to its receiver.
 */
public class MapEventsOverlay extends Overlay {
    private final MapEventsReceiver receiver;

    public MapEventsOverlay(Context context, MapEventsReceiver receiver) {
        super(context);
        this.receiver = receiver;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e, MapView mapView) {
        return receiver.singleTapUpHelper(mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY()));
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapView mapView) {
        return receiver.longPressHelper(mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY()));
    }
}
