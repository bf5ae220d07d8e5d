/*
 * One entry of the recent-locations list: a geo point id, title, thumbnail asset filename and
 * timestamp, read by RecentListAdapter to fill a row.
 */
package dk.ixsano.app.activities.extras;

import java.util.Date;

public class RecentLocation {
    private final int geoID;
    private final Date date;
    private final String filename;
    private final String title;

    public RecentLocation(int geoID, String title, String filename, Date date) {
        this.geoID = geoID;
        this.title = title;
        this.filename = filename;
        this.date = date;
    }

    /**
     * Copy constructor; the Date reference is shared with the source rather than cloned, so
     * mutating it affects both.
     */
    public RecentLocation(RecentLocation copy) {
        this.geoID = copy.geoID;
        this.title = copy.title;
        this.filename = copy.filename;
        this.date = copy.date;
    }

    public int getGeoID() {
        return geoID;
    }

    public Date getDate() {
        return date;
    }

    public String getFilename() {
        return filename;
    }

    public String getTitle() {
        return title;
    }
}
