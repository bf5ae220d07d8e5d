/*
 * A map view that limits scrolling to a fixed bounding box and limits zoom to a given range, and
 * that manages the device-location overlay and one replaceable overlay of items with bubbles. The
 * second constructor builds the overlays and calls initBoundedMap, which fills the pixel limit and
 * zoom bounds that scrollTo, getMinZoomLevel and getMaxZoomLevel then read. Single taps and long
 * presses on the map reach this class through the events overlay and close any open bubble. The
 * attribute-set constructor sets none of this up, so that view scrolls freely and uses the default
 * zoom range.
 */
package dk.ixsano.app.map;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.Scroller;

import dk.ixsano.app.util.AppConstants;
import dk.ixsano.app.util.Utility;

import microsoft.mappoint.TileSystem;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class CustomMapView extends MapView implements MapEventsReceiver {
    /**
     * Scroll bounds in pixels at zoom level 22, measured from the world's centre; null means
     * scrolling is not limited.
     */
    private Rect mScrollableAreaLimit;
    /**
     * -1 means no bound is set, and the getters then fall back to the base class.
     */
    private int boundZoomIn = -1;
    private int boundZoomOut = -1;

    private MyLocationNewOverlay mapLocationOverlay;
    private IMyLocationProvider locationProvider;
    /**
     * Kept so that the next call can remove it and closeBubbles can reach it.
     */
    private ItemizedOverlayWithBubble<ExtendedOverlayItem> previousBubblesOverlay;

    public CustomMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMapView(Context context, MapTileProviderBase tileProvider, int maxZoom, int minZoom) {
        // 256 is the tile size in pixels.
        super(context, 256, new DefaultResourceProxyImpl(context), tileProvider);
        setBuiltInZoomControls(true);
        setMultiTouchControls(true);

        locationProvider = new GpsMyLocationProvider(context);
        mapLocationOverlay = new MyLocationNewOverlay(context, locationProvider, this);
        mapLocationOverlay.enableMyLocation(locationProvider);
        mapLocationOverlay.setDrawAccuracyEnabled(true);
        setMyLocationOverlay(mapLocationOverlay);

        MapEventsOverlay eventsOverlay = new MapEventsOverlay(context, this);
        getOverlays().add(eventsOverlay);

        // Runs last, after the overlays exist, because it moves the map to its first zoom and
        // centre.
        initBoundedMap(new BoundingBoxE6(AppConstants.BOUND_N, AppConstants.BOUND_E, AppConstants.BOUND_S, AppConstants.BOUND_W), maxZoom, minZoom);
    }

    public IMyLocationProvider getLocationProvider() {
        return locationProvider;
    }

    public void setBubbleOverlay(ItemizedOverlayWithBubble<ExtendedOverlayItem> overlay) {
        if (previousBubblesOverlay != null)
            getOverlays().remove(previousBubblesOverlay);

        previousBubblesOverlay = overlay;

        // Index 0 draws the items before, and so under, the overlays added earlier.
        if (overlay != null)
            getOverlays().add(0, overlay);

        postInvalidate();
    }

    public void setMyLocationOverlay(MyLocationNewOverlay overlay) {
        mapLocationOverlay = overlay;
        if (overlay != null)
            getOverlays().add(overlay);
    }

    public MyLocationNewOverlay getMyLocationOverlay() {
        return mapLocationOverlay;
    }

    @Override
    public boolean longPressHelper(IGeoPoint p) {
        closeBubbles();
        // Returning false leaves the event for any other handlers.
        return false;
    }

    @Override
    public boolean singleTapUpHelper(IGeoPoint p) {
        closeBubbles();
        return false;
    }

    public void closeBubbles() {
        if (previousBubblesOverlay != null)
            previousBubblesOverlay.hideBubble();
    }

    private void initBoundedMap(BoundingBoxE6 boundingBox, int maxZoom, int minZoom) {
        boundZoomIn = maxZoom;
        boundZoomOut = minZoom;

        // Level 22 gives fine pixel detail; scrollTo shifts these values down to the current zoom.
        int mapLevel = 22;
        final int worldSize_2 = TileSystem.MapSize(mapLevel) / 2;

        Point top = TileSystem.LatLongToPixelXY((double) boundingBox.getLatNorthE6() / 1000000, (double) boundingBox.getLonWestE6() / 1000000, mapLevel, null);
        Point bottom = TileSystem.LatLongToPixelXY((double) boundingBox.getLatSouthE6() / 1000000, (double) boundingBox.getLonEastE6() / 1000000, mapLevel, null);

        // Moves the origin from the world's top-left corner to its centre, matching the scroll
        // coordinates that scrollTo gets.
        top.offset(-worldSize_2, -worldSize_2);
        bottom.offset(-worldSize_2, -worldSize_2);

        mScrollableAreaLimit = new Rect(top.x, top.y, bottom.x, bottom.y);

        GeoPoint initPos;
        int zoom;
        Location lastLocation = Utility.getLastKnownLocation(getContext());
        if (lastLocation != null) {
            initPos = new GeoPoint(lastLocation);
            // With a known device location, start two levels out from the deepest allowed zoom.
            zoom = boundZoomIn - 2;
        } else {
            initPos = boundingBox.getCenter();
            zoom = boundZoomOut;
        }

        getController().setZoom(zoom);
        getController().setCenter(initPos);
    }

    @Override
    public int getMinZoomLevel() {
        return boundZoomOut == -1 ? super.getMinZoomLevel() : boundZoomOut;
    }

    @Override
    public int getMaxZoomLevel() {
        return boundZoomIn == -1 ? super.getMaxZoomLevel() : boundZoomIn;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Uses the pending zoom, so the wrap and clamp sizes match a zoom that is still animating.
        final int zoomLevel = getZoomLevel(true);
        final int worldSize_2 = TileSystem.MapSize(zoomLevel) / 2;
        // Wraps x around the world's width, so scrolling past one edge comes back in from the
        // other.
        while (x < -worldSize_2)
            x += worldSize_2 * 2;
        while (x > worldSize_2)
            x -= worldSize_2 * 2;
        // Unlike x, y is clamped and does not wrap.
        if (y < -worldSize_2)
            y = -worldSize_2;
        if (y > worldSize_2)
            y = worldSize_2;

        if (mScrollableAreaLimit != null) {
            // Each zoom level halves the pixel size, so shifting right by the gap rescales the
            // level-22 bounds; at zoom 15 the gap is 7 and each bound is divided by 128.
            final int zoomDiff = 22 - getZoomLevel();
            final int left = mScrollableAreaLimit.left >> zoomDiff;
            final int top = mScrollableAreaLimit.top >> zoomDiff;
            final int right = mScrollableAreaLimit.right >> zoomDiff;
            final int bottom = mScrollableAreaLimit.bottom >> zoomDiff;
            if (x < left)
                x = left;
            else if (x > right)
                x = right;
            if (y < top)
                y = top;
            else if (y > bottom)
                y = bottom;
        }

        // Listeners get the clamped coordinates, not the ones that were asked for.
        super.scrollTo(x, y);
        if (mListener != null) {
            ScrollEvent event = new ScrollEvent(this, x, y);
            mListener.onScroll(event);
        }
    }

    @Override
    public void computeScroll() {
        final Scroller mScroller = this.getScroller();
        final int mZoomLevel = this.getZoomLevel(false);

        if (mScroller.computeScrollOffset()) {
            // When the scroller is done, the zoom is set again to the non-pending level.
            if (mScroller.isFinished()) {
                getController().setZoom(mZoomLevel);
            } else {
                // Scroll only while getZoomLevel() and the non-pending level agree.
                if (getZoomLevel() == mZoomLevel) {
                    scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                }
            }
            postInvalidate(); // Keep on drawing until the animation has
            // finished.
        }
    }
}
