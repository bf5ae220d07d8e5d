/*
 * Shows the map bubble for a tapped location item, adds the item's distance from the device, and
 * opens the location detail screen when a touch inside the bubble is released. onOpen stores the
 * item's id and onTouch sends whichever id was stored last, so a bubble must be opened before its
 * touch means anything.
 */
package dk.ixsano.app.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import dk.ixsano.app.activities.LocationsDetailActivity;
import dk.ixsano.app.util.AppConstants;
import dk.ixsano.app.util.Utility;

import org.osmdroid.bonuspack.overlays.DefaultInfoWindow;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;

public class CustomInfoWindow extends DefaultInfoWindow implements View.OnTouchListener {
    private int geoID;
    private Context context;
    private CustomMapView mapView;

    public CustomInfoWindow(Context context, int layoutResId, CustomMapView mapView) {
        super(layoutResId, mapView);
        this.context = context;
        this.mapView = mapView;
        // Listening on the bubble's own view sends every touch inside it to onTouch.
        mView.setOnTouchListener(this);
    }

    @Override
    public void onOpen(ExtendedOverlayItem item) {
        // The related object must be an Integer; any other type fails the cast and null fails
        // unboxing.
        geoID = (Integer) item.getRelatedObject();
        mapView.getMyLocationOverlay().disableFollowLocation();

        Location locItem = new Location("gps");
        // Points hold microdegrees, so 55676098 becomes 55.676098.
        locItem.setLatitude(item.mGeoPoint.getLatitudeE6() / 1E6);
        locItem.setLongitude(item.mGeoPoint.getLongitudeE6() / 1E6);

        Location myLoc = Utility.getLastKnownLocation(context);

        // With no known device location the subtitle keeps whatever it held before.
        if (myLoc != null) {
            // distanceTo gives metres: 2360 m becomes 2.36 and prints as 2.4 km.
            float km = myLoc.distanceTo(locItem) / 1000;
            item.setSubDescription(String.format("%.1f km", km));
        }

        super.onOpen(item);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Click in InfoWindow
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Bundle bundle = new Bundle();
            bundle.putInt(AppConstants.BUNDLE_GEOID, geoID);
            Utility.startActivity(LocationsDetailActivity.class, context, bundle);
        }
        // Returning true also for ACTION_DOWN is what lets this listener receive the later
        // ACTION_UP.
        return true;
    }

}
