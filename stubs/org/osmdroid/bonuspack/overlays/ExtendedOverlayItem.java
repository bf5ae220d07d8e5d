/*
 * Stand-in for osmbonuspack, which no registry reachable here serves: written from this app's
 * callers, with only the members the app uses.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * A map item that also carries what its bubble shows: a sub-description and an image, and an
 * object of the app's own.
 */
public class ExtendedOverlayItem extends OverlayItem {
    private String subDescription;
    private Drawable image;
    private Object relatedObject;

    public ExtendedOverlayItem(String title, String description, GeoPoint point, Context context) {
        super(title, description, point);
    }

    public String getSubDescription() {
        return subDescription;
    }

    public void setSubDescription(String subDescription) {
        this.subDescription = subDescription;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public Object getRelatedObject() {
        return relatedObject;
    }

    public void setRelatedObject(Object relatedObject) {
        this.relatedObject = relatedObject;
    }
}
