/*
 * Gives read-only access to a prebuilt SQLite database of geo points, their pages and pictures,
 * plus fact pages and pictures. The constructor opens the file from the app's files directory
 * through the overridden getReadableDatabase, and each query method runs raw SQL on that one
 * handle and returns the live Cursor for the caller to close. Several queries share a pattern:
 * pages are left-joined to their pictures, NOT EXISTS keeps only the lowest-id picture and a
 * correlated COUNT gives the page's picture count.
 */
package dk.ixsano.app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dk.ixsano.app.util.AppConstants;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private Context context;
    private SQLiteDatabase database;

    /**
     * Create Database Helper.
     * @param context context that owns this helper
     */
    public DatabaseHelper(Context context) {
        super(context, AppConstants.DATA_FILENAME, null, DATABASE_VERSION);
        // Assigned before getReadableDatabase below, which reads this field; swapping the two
        // lines would pass a null context to getDatabasePath.
        this.context = context;
        this.database = getReadableDatabase();
    }

    /**
     * The database lives in getFilesDir rather than the platform's database directory, so it must
     * already be placed there before the helper is built.
     */
    public static File getDatabasePath(Context context) {
        return new File(context.getFilesDir(), AppConstants.DATA_FILENAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Nothing gets done here since we have pre-supplied DB
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overwrite old db by calling onCreate. We do not need to worry about DB version, since we already have DB
        onCreate(db);
    }

    /**
     * Explicitly open the database in READONLY mode
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        File database = getDatabasePath(context);
        // Bypasses SQLiteOpenHelper's own opening, so onCreate and onUpgrade are not reached
        // through this path and the version number has no effect here. Each call opens a fresh
        // handle, and read-only mode never creates the file.
        return SQLiteDatabase.openDatabase(database.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    @Override
    public synchronized void close() {
        if (database != null)
            database.close();
        database = null;
        super.close();
    }

    public Cursor getLocations() {
        String query = "SELECT geoID, name, geoType, pos_lat, pos_lng, alarm_distance " +
                "FROM geoPoints;";
        // Columns by index: 0 geoID, 1 name, 2 geoType, 3 pos_lat, 4 pos_lng, 5 alarm_distance;
        // the loaders read them by these positions.
        return database.rawQuery(query,null);
    }

    public Cursor getLocationPages(int geoID) {
        String query = "SELECT geoPageID,title,text FROM geoPages WHERE geoID=? ORDER BY geoPageID;";
        // Pages come in geoPageID order, so the first row is the page with the lowest id.
        return database.rawQuery(query,new String[] {String.valueOf(geoID)});
    }

    public Cursor getLocationPictures(int geoPageID) {
        String query ="SELECT filename,description FROM geoPictures WHERE geoPageID=? ORDER BY geoPicID;";
        return database.rawQuery(query, new String[] {String.valueOf(geoPageID)});
    }

    public Cursor getLocationContent(int geoID) {
        // Yields one row per page of the given geo point: each page is paired with its pictures,
        // NOT EXISTS drops all but the lowest geoPicID, and C counts the page's pictures. A page
        // without pictures survives with null filename and C, because comparing against a null
        // geoPicID never matches.
        String query = 	"SELECT PA.geoPageID,title,filename,C,text FROM" +
                        "\tgeoPages AS PA" +
                        "\tLEFT OUTER JOIN" +
                        "\t(SELECT *,(SELECT COUNT(*) FROM geoPictures WHERE geoPageID=X.geoPageID) as C FROM geoPictures as X) AS PI" +
                        "\tON PA.geoPageID == PI.geoPageID WHERE PA.geoID=? AND NOT EXISTS (SELECT * FROM geoPictures AS PII WHERE PII.geoPageID == PA.geoPageID AND PII.geoPicID < PI.geoPicID) " +
                        "GROUP BY PA.geoPageID;";
        return database.rawQuery(query,new String[] {String.valueOf(geoID)});
    }

    public Cursor getLocationsListByDistance(double latitude, double longitude) {
        //Approximate squared distance terms
        String latCondition = "12397.364*pos_lat*pos_lat + 12397.364*?*? - 12397.364*2*pos_lat*?";
        String lonCondition = "3850.699*pos_lng*pos_lng + 3850.699*?*? - 3850.699*2*pos_lng*?";
        String orderCondition = latCondition+" + "+lonCondition+"  AS OrderCondition";

        //Final query
        String query =        "SELECT X.geoID _id,X.geoID, name, filename, pos_lat, pos_lng, text, "+orderCondition+" FROM geoPoints AS X JOIN " +
                "\t(SELECT PA.geoID,PA.geoPageID,title,filename,C,text" +
                "\tFROM" +
                "\t\tgeoPages AS PA" +
                "\t\tLEFT OUTER JOIN (SELECT *,(SELECT COUNT(*) FROM geoPictures WHERE geoPageID=X.geoPageID) as C FROM geoPictures as X) AS PI" +
                "\t\tON PA.geoPageID == PI.geoPageID" +
                "\tWHERE  NOT EXISTS (SELECT * FROM geoPictures AS PII WHERE PII.geoPageID == PA.geoPageID AND PII.geoPicID < PI.geoPicID)" +
                "\tAND NOT EXISTS (SELECT * FROM geoPages as PAA WHERE PAA.geoID == PA.geoID AND PAA.geoPageID < PA.geoPageID) GROUP BY PA.geoPageID)  AS Y" +
                "\tON X.geoID == Y.geoID ORDER BY OrderCondition;";

        // Placeholders bind in order: the three in the latitude term, then the three in the
        // longitude term.
        String[] queryArguments =   new String[] {  String.valueOf(latitude), String.valueOf(latitude), String.valueOf(latitude),
                                                    String.valueOf(longitude), String.valueOf(longitude), String.valueOf(longitude)};

        return database.rawQuery(query,queryArguments);
    }

    public Cursor getLocationsListByAlphabeticalWithDistance(double latitude, double longitude) {
        //Approximate squared distance terms
        String latCondition = "12397.364*pos_lat*pos_lat + 12397.364*?*? - 12397.364*2*pos_lat*?";
        String lonCondition = "3850.699*pos_lng*pos_lng + 3850.699*?*? - 3850.699*2*pos_lng*?";
        // Same distance expression, but without an alias and not used for ordering; rows sort by
        // name, and the expression comes back as an extra trailing column.
        String orderCondition = latCondition+" + "+lonCondition;

        //Final query
        String query =        "SELECT X.geoID _id,X.geoID, name, filename, pos_lat, pos_lng, text, "+orderCondition+" FROM geoPoints AS X JOIN " +
                "\t(SELECT PA.geoID,PA.geoPageID,title,filename,C,text" +
                "\tFROM" +
                "\t\tgeoPages AS PA" +
                "\t\tLEFT OUTER JOIN (SELECT *,(SELECT COUNT(*) FROM geoPictures WHERE geoPageID=X.geoPageID) as C FROM geoPictures as X) AS PI" +
                "\t\tON PA.geoPageID == PI.geoPageID" +
                "\tWHERE  NOT EXISTS (SELECT * FROM geoPictures AS PII WHERE PII.geoPageID == PA.geoPageID AND PII.geoPicID < PI.geoPicID)" +
                "\tAND NOT EXISTS (SELECT * FROM geoPages as PAA WHERE PAA.geoID == PA.geoID AND PAA.geoPageID < PA.geoPageID) GROUP BY PA.geoPageID)  AS Y" +
                "\tON X.geoID == Y.geoID ORDER BY name;";

        String[] queryArguments =   new String[] {  String.valueOf(latitude), String.valueOf(latitude), String.valueOf(latitude),
                String.valueOf(longitude), String.valueOf(longitude), String.valueOf(longitude)};

        return database.rawQuery(query,queryArguments);
    }

    public Cursor getLocationsListByAlphabetical() {
        //Final query
        String query =        "SELECT X.geoID _id,X.geoID, name, filename, pos_lat, pos_lng, text FROM geoPoints AS X JOIN " +
                "\t(SELECT PA.geoID,PA.geoPageID,title,filename,C,text" +
                "\tFROM" +
                "\t\tgeoPages AS PA" +
                "\t\tLEFT OUTER JOIN (SELECT *,(SELECT COUNT(*) FROM geoPictures WHERE geoPageID=X.geoPageID) as C FROM geoPictures as X) AS PI" +
                "\t\tON PA.geoPageID == PI.geoPageID" +
                "\tWHERE  NOT EXISTS (SELECT * FROM geoPictures AS PII WHERE PII.geoPageID == PA.geoPageID AND PII.geoPicID < PI.geoPicID)" +
                "\tAND NOT EXISTS (SELECT * FROM geoPages as PAA WHERE PAA.geoID == PA.geoID AND PAA.geoPageID < PA.geoPageID) GROUP BY PA.geoPageID)  AS Y" +
                "\tON X.geoID == Y.geoID ORDER BY name;";

        // Same rows as the two methods above, without a distance column.
        return database.rawQuery(query,null);
    }

    public Cursor getFactPages() {
        // Fact pages follow the same one-row-per-page pattern as getLocationContent, over
        // factPictures and with no geo point filter.
        String query = 	"SELECT PA.factPageID,title,filename,C,text FROM " +
                        "\tfactPages AS PA " +
                        "\tLEFT OUTER JOIN " +
                        "\t(SELECT *,(SELECT COUNT(*) FROM factPictures WHERE factPageID=X.factPageID) as C FROM factPictures as X) AS PI" +
                        "\t\tON PA.factPageID == PI.factPageID WHERE NOT EXISTS (SELECT * FROM factPictures AS PII WHERE PII.factPageID == PA.factPageID AND PII.factPicID < PI.factPicID) " +
                        "GROUP BY PA.factPageID;";
        return database.rawQuery(query,null);
    }

    public Cursor getFactPictures(int factPageID) {
        String query ="SELECT filename,description FROM factPictures WHERE factPageID=?;";
        return database.rawQuery(query, new String[] {String.valueOf(factPageID)});
    }

    public Cursor getMuseumPages() {
        // The museum is stored as an ordinary geo point with a fixed id, so its pages and pictures
        // reuse the geo point queries.
        return getLocationContent(AppConstants.MUSEUM_GEOID);
    }

    public Cursor getMuseumPictures(int musPageID) {
        return getLocationPictures(musPageID);
    }
}
