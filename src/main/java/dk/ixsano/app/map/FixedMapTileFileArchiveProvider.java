/*
 * A file-archive tile provider backed by exactly one MBTiles archive. It keeps that archive so
 * that detaching closes its database before the base provider detaches.
 */
package dk.ixsano.app.map;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class FixedMapTileFileArchiveProvider extends MapTileFileArchiveProvider {

    final FixedMBTilesFileArchive mArchive;

    // ===========================================================
    // Constructors
    // ===========================================================

    public FixedMapTileFileArchiveProvider(final IRegisterReceiver pRegisterReceiver,
                                           final ITileSource pTileSource, final FixedMBTilesFileArchive pArchive) {
        // The base class takes an array, so the single archive is wrapped in one.
        super(pRegisterReceiver, pTileSource, new FixedMBTilesFileArchive[]{pArchive});
        mArchive = pArchive;
    }

    @Override
    public void detach() {
        // This closes the database
        mArchive.closeDatabase();
        super.detach();
    }
}
