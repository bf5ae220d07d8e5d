/*
 * Builds the map's marker overlay on a loader background thread from every geo point in the
 * database. Each point whose geoType indexes GEOTYPE_MARKERS becomes an ExtendedOverlayItem with
 * its name, a snippet of its first page's text, a thumbnail of that page's first picture and its
 * geoID; other types are logged and skipped. The items go into one ItemizedOverlayWithBubble
 * sharing a CustomInfoWindow and the map view. The result is kept so onStartLoading can redeliver
 * it, and the cursor and helper sit in fields so onCanceled can close them.
 */
package dk.ixsano.app.database;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import dk.ixsano.app.R;
import dk.ixsano.app.map.CustomInfoWindow;
import dk.ixsano.app.map.CustomMapView;
import dk.ixsano.app.util.AppConstants;
import dk.ixsano.app.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class MapMarkerTaskLoader extends AsyncTaskLoader<ItemizedOverlayWithBubble<ExtendedOverlayItem>> {
    /**
     * geoType 0 maps to the blue pin and 1 to the red pin; any other value has no marker.
     */
    private static final int[] GEOTYPE_MARKERS = {R.drawable.pin_blue, R.drawable.pin_red};
    private Context context;
    private CustomMapView mapView;
    private DatabaseHelper databaseHelper;
    private Cursor cursor;
    private ItemizedOverlayWithBubble<ExtendedOverlayItem> result;

    public MapMarkerTaskLoader(Context context, CustomMapView mapView) {
        super(context);
        this.context = context;
        this.mapView = mapView;
    }

    @Override
    public ItemizedOverlayWithBubble<ExtendedOverlayItem> loadInBackground() {
        databaseHelper = new DatabaseHelper(context);

        cursor = databaseHelper.getLocations();
        cursor.moveToFirst();

        List<ExtendedOverlayItem> overlayItems = new ArrayList<>(cursor.getCount());
        while (!cursor.isAfterLast()) {
            // Data from cursor
            int _id = cursor.getInt(0);
            String name = cursor.getString(1);
            int type = cursor.getInt(2);
            double pos_lat = cursor.getDouble(3);
            double pos_lng = cursor.getDouble(4);

            if(type >= 0 && type < GEOTYPE_MARKERS.length) {
                // Gather text
                String text = null;
                // Stays at Integer.MIN_VALUE when the point has no page and is then passed
                // unchanged to the picture query.
                int page_id = Integer.MIN_VALUE;
                Cursor pageCursor = databaseHelper.getLocationPages(_id);
                pageCursor.moveToFirst();
                if (!pageCursor.isAfterLast()) {
                    page_id = pageCursor.getInt(0);
                    // Cuts the first page's text to at most BUBBLE_SNIPPET_LENGTH characters,
                    // trims it and always appends an ellipsis; with a limit of 5, 'Hello world'
                    // gives 'Hello...' and 'Hi' gives 'Hi...'.
                    text = pageCursor.getString(2).substring(0, pageCursor.getString(2).length() > AppConstants.BUBBLE_SNIPPET_LENGTH ? AppConstants.BUBBLE_SNIPPET_LENGTH : pageCursor.getString(2).length()).trim() + "...";
                }
                pageCursor.close();

                // Gather photo
                String filename = null;
                Cursor pictureCursor = databaseHelper.getLocationPictures(page_id);
                pictureCursor.moveToFirst();
                if (!pictureCursor.isAfterLast())
                    filename = pictureCursor.getString(0);
                pictureCursor.close();

                Drawable photo = null;
                if (filename != null) {
                    Bitmap bitmap = Utility.getBitmapFromAssetWithScale(context, filename, AppConstants.THUMBNAIL_SIZE, AppConstants.THUMBNAIL_SIZE);
                    photo = new BitmapDrawable(context.getResources(), bitmap);
                }

                ExtendedOverlayItem nodeMarker = new ExtendedOverlayItem(name, text,
                        new GeoPoint(pos_lat, pos_lng), context);
                nodeMarker.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
                nodeMarker.setImage(photo);
                nodeMarker.setMarker(context.getResources().getDrawable(GEOTYPE_MARKERS[type]));
                nodeMarker.setRelatedObject(_id);

                overlayItems.add(nodeMarker);


                // The cursor is advanced in both branches; leaving either out would loop forever
                // on the same row.
                cursor.moveToNext();

                try {
                    // Requests a collection and pauses 10 ms after each marker; an interrupt is
                    // only printed and the loop carries on.
                    System.gc();
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            } else {
                Log.w(getClass().getName(), "Missing icon for geoType: "+type);
                cursor.moveToNext();
            }
        }

        cursor.close();
        databaseHelper.close();

        CustomInfoWindow infoWindow = new CustomInfoWindow(context, R.layout.bonuspack_bubble, mapView);
        result = new ItemizedOverlayWithBubble<>(context, overlayItems, mapView, infoWindow);
        return result;
    }

    @Override
    protected void onStartLoading() {
        // A cached overlay is delivered at once; a reload follows only if content changed or
        // nothing has been loaded yet.
        if (result != null) {
            deliverResult(result);
        }

        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override public void onCanceled(ItemizedOverlayWithBubble<ExtendedOverlayItem> data) {
        super.onCanceled(data);
        if(cursor != null) cursor.close();
        if(databaseHelper != null) databaseHelper.close();
    }
}
