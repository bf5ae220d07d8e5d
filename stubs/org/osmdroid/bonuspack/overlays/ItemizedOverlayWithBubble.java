/*
 * Stand-in for osmbonuspack, which no registry reachable here serves: written from this app's
 * callers, with only the members the app uses.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

/**
 * Draws the items as markers through osmdroid's itemized overlay; a tap on a marker opens the
 * bubble over that item.
 */
public class ItemizedOverlayWithBubble<Item extends ExtendedOverlayItem> extends ItemizedIconOverlay<Item> {
    private final DefaultInfoWindow bubble;

    public ItemizedOverlayWithBubble(Context context, List<Item> items, MapView mapView, DefaultInfoWindow bubble) {
        super(context, items, new OnItemGestureListener<Item>() {
            @Override
            public boolean onItemSingleTapUp(int index, Item item) {
                return false;
            }

            @Override
            public boolean onItemLongPress(int index, Item item) {
                return false;
            }
        });
        this.bubble = bubble;
    }

    @Override
    protected boolean onSingleTapUpHelper(int index, Item item, MapView mapView) {
        showBubbleOnItem(index, mapView, true);
        return true;
    }

    /**
     * Opens the bubble above the item's marker, and centres the map on the item when asked.
     */
    public void showBubbleOnItem(int index, MapView mapView, boolean panIntoView) {
        final Item item = getItem(index);
        final int markerHeight = item.getDrawable() == null ? 0 : item.getDrawable().getIntrinsicHeight();
        bubble.open(item, 0, -markerHeight);
        if (panIntoView) {
            mapView.getController().animateTo(item.getPoint());
        }
    }

    public void hideBubble() {
        bubble.close();
    }
}
