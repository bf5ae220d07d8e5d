/*
 * Reads map tile images from an MBTiles SQLite file, which it opens read-only when constructed.
 * Each tile request runs one query on the tiles table and returns the image bytes as a stream, or
 * null. The zoom range comes from the metadata table. The database stays open until closeDatabase,
 * and every query after that fails.
 */
package dk.ixsano.app.map;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedMBTilesFileArchive implements IArchiveFile {

    // ===========================================================
    // Constants
    // ===========================================================

    private static final Logger logger = LoggerFactory.getLogger(MBTilesFileArchive.class);

    private static final String COL_TILES_TILE_DATA = "tile_data";
    private static final String TABLE_TILES = "tiles";

    // ===========================================================
    // Fields
    // ===========================================================

    private final File mFile;
    private final SQLiteDatabase mDatabase;

    // ===========================================================
    // Constructors
    // ===========================================================

    /**
     * Opens an existing sqlite database read-only.
     *
     * @param pFile the database file
     * @throws android.database.sqlite.SQLiteException
     */
    public FixedMBTilesFileArchive(final File pFile) throws SQLiteException {
        mFile = pFile;
        // NO_LOCALIZED_COLLATORS opens the file without setting up locale collators.
        mDatabase = SQLiteDatabase.openDatabase(mFile.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    public int getMinZoom() {
        final Cursor cursor = mDatabase.rawQuery("SELECT name,value FROM metadata WHERE name=?", new String[]{"minzoom"});
        try {
            // If the metadata row is missing, moveToFirst returns false and getString throws; a
            // value that is not a whole number makes Integer.valueOf throw NumberFormatException.
            cursor.moveToFirst();
            // Column 1 is value, since the query selects name, value.
            return Integer.valueOf(cursor.getString(1));
        } finally {
            cursor.close();
        }
    }

    public int getMaxZoom() {
        final Cursor cursor = mDatabase.rawQuery("SELECT name,value FROM metadata WHERE name=?", new String[]{"maxzoom"});
        try {
            cursor.moveToFirst();
            return Integer.valueOf(cursor.getString(1));
        } finally {
            cursor.close();
        }
    }

    @Override
    public InputStream getInputStream(final ITileSource pTileSource, final MapTile pTile) {
        InputStream ret = null;
        try {

            final String[] tile_column = new String[]{COL_TILES_TILE_DATA};

            // MBTiles stores rows in TMS order, so the y axis is flipped
            final double y = Math.pow(2, pTile.getZoomLevel()) - pTile.getY() - 1;
            // The values follow the order of the placeholders: column, row, zoom.
            final String[] zxy = new String[]{Integer.toString(pTile.getX()), Double.toString(y), Integer.toString(pTile.getZoomLevel())};
            final Cursor cur = mDatabase.query(TABLE_TILES, tile_column, "tile_column=? and tile_row=? and zoom_level=?", zxy, null, null, null);
            // A tile that is not in the file yields no row, and null is returned.
            if (cur.getCount() != 0) {
                cur.moveToFirst();
                ret = new ByteArrayInputStream(cur.getBlob(0));
            }
            cur.close();

            if (ret != null)
                return ret;

        } catch (final Throwable e) {
            // Any failure is logged and yields null, so one bad tile does not stop the provider.
            logger.warn("Error getting db stream: " + pTile, e);
        }
        return null;
    }

    // ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

    @Override
    public String toString() {
        return "DatabaseFileArchive [mDatabase=" + mDatabase.getPath() + "]";
    }

    // ===========================================================
    // Methods
    // ===========================================================

    public synchronized void closeDatabase() {
        mDatabase.close();
    }
}
