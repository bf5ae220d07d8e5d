/*
 * Stand-in for osmbonuspack, which no registry reachable here serves: written from this app's
 * callers, with only the members the app uses.
 */
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.osmdroid.views.MapView;

/**
 * The bubble: a view inflated from the given layout and placed on the map at an item. It cannot
 * see the app's R, so it finds the layout's views by resource name: bubble_title,
 * bubble_description, bubble_subdescription and bubble_image.
 */
public class DefaultInfoWindow {
    protected View mView;
    private final MapView mapView;

    public DefaultInfoWindow(int layoutResId, MapView mapView) {
        this.mapView = mapView;
        // Unlike osmbonuspack, whose info window closes itself when its view is touched, this stub
        // sets no touch listener, so the bubble stays open until close or another open.
        mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
    }

    /**
     * Fills the bubble with the item's title, description, sub-description and image; a part the
     * item lacks is hidden.
     */
    public void onOpen(ExtendedOverlayItem item) {
        setText("bubble_title", item.getTitle());
        setText("bubble_description", item.getSnippet());
        setText("bubble_subdescription", item.getSubDescription());
        final ImageView image = (ImageView) findView("bubble_image");
        image.setImageDrawable(item.getImage());
        image.setVisibility(item.getImage() == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the bubble with its bottom centre at the item's point, moved by the offset in pixels.
     */
    void open(ExtendedOverlayItem item, int offsetX, int offsetY) {
        close();
        onOpen(item);
        mapView.addView(mView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER,
                offsetX, offsetY));
    }

    void close() {
        if (mView.getParent() != null) {
            mapView.removeView(mView);
        }
    }

    private View findView(String name) {
        return mView.findViewById(mView.getResources().getIdentifier(name, "id",
                mView.getContext().getPackageName()));
    }

    private void setText(String name, String text) {
        final TextView view = (TextView) findView(name);
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
