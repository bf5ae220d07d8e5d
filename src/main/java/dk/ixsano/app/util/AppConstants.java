package dk.ixsano.app.util;

public abstract class AppConstants {
    /**
     * Name of the data file.
     */
    public static final String DATA_FILENAME = "databases/offlinedata.sqlite";
    /**
     * Name of the map file. This file contains tiles for the enclosed
     * maps
     */
    public static final String MAP_FILENAME = "databases/offlinemap.mbtiles";

    public static final int THUMBNAIL_SIZE = 96;
    /**
     * Adding PROXIMITY_ID_OFFSET gives proximity id 535463656; any geoid above 1612020195 would
     * overflow int when offset.
     */
    public static final int MUSEUM_GEOID=204;
    public static final int BUBBLE_SNIPPET_LENGTH = 120;

    /**
     * Constants for map bounding box
     */
    public static final int BOUND_W = 7800000;
    /**
     * West must stay below east and south below north; the box spans 7500000 east to west and
     * 3600000 north to south, in the same units.
     */
    public static final int BOUND_E = 15300000;
    public static final int BOUND_N = 58000000;
    public static final int BOUND_S = 54400000;

    /**
     * Bundle keys
     */
    public static final String BUNDLE_FILENAME = "BUNDLE_FILENAME";
    public static final String BUNDLE_PROXIMITY_FILENAME = "BUNDLE_PROXIMITY_FILENAME";
    public static final String BUNDLE_NO_OF_PICTURES = "BUNDLE_NO_OF_PICTURES";
    public static final String BUNDLE_TITLE = "BUNDLE_TITLE";
    public static final String BUNDLE_COUNT = "BUNDLE_COUNT";
    public static final String BUNDLE_DESCRIPTION = "BUNDLE_DESCRIPTION";
    public static final String BUNDLE_POSITION = "BUNDLE_POSITION";
    public static final String BUNDLE_PAGE_ID = "BUNDLE_PAGE_ID";
    public static final String BUNDLE_GEOID = "BUNDLE_GEOID";
    public static final String BUNDLE_PROXIMITY_GEOID = "BUNDLE_PROXIMITY_GEOID";
    public static final String BUNDLE_PROXIMITY_NAME = "BUNDLE_PROXIMITY_NAME";
    public static final String BUNDLE_PROXIMITY_ID = "BUNDLE_PROXIMITY_ID";
    /**
     * Unlike the other keys, its value lacks the BUNDLE_ prefix; keys match by value, so all must
     * stay distinct.
     */
    public static final String BUNDLE_VIEWPAGER_POSITION = "VIEWPAGER_POSITION";

    public static final String BUNDLE_PICTURE_LOADER = "BUNDLE_PICTURE_LOADER";
    public static final String BUNDLE_TEXT = "BUNDLE_TEXT";
    public static final String BUNDLE_TEXT_VISIBILITY = "BUNDLE_TEXT_VISIBILITY";

    /**
     * Offset added to a geoid to form a proximity id.
     */

    public static final int PROXIMITY_ID_OFFSET = 535463452;

    /**
     * Notification ids
     */
    public final static int NOTIFICATION_ID = 0;
    /**
     * Must differ from NOTIFICATION_ID, since a notification posted under an id already shown
     * replaces it.
     */
    public final static int NOTIFICATION_LOC_ID = 1;

    /**
     * location older than this (in milliseconds) is to be ignored
     */
    public final static long LOCATION_TOO_OLD_MILIS = 60 * 1000;


    public final static String PREF_VERSION_CODE = "PREF_VERSION_CODE";
    public final static String PREF_SOUND_MODE_IS_ON = "PREF_SOUND_MODE_IS_ON";

    /**
     * Delay in milliseconds before proximity alerts are added.
     */
    public static final long SLEEP_TIME_BEFORE_ADDING_ALERTS=10*1000; // ten seconds
}
