/*
 * Opens the offline map archive in the app's files dir after Host.installData, then checks its
 * zoom range and that tiles are looked up by their row flipped to TMS order.
 */
package dk.ixsano.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import dk.ixsano.app.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.robolectric.RobolectricTestRunner;

/** The archive's zoom range and its TMS rows. */
@RunWith(RobolectricTestRunner.class)
public class FixedMBTilesFileArchiveTest {
    @Test
    public void tilesAreFoundByTheFlippedRowWithinTheArchivesZoomRange() {
        Host.installData();
        final FixedMBTilesFileArchive archive = new FixedMBTilesFileArchive(
                new File(Host.context().getFilesDir(), "databases/offlinemap.mbtiles"));
        assertEquals(6, archive.getMinZoom());
        assertEquals(9, archive.getMaxZoom());

        final XYTileSource source = new XYTileSource("mbtiles", ResourceProxy.string.offline_mode, 6, 9, 256, ".png");
        // At zoom 6 rows run 0 to 63, so osmdroid row 19 is stored as TMS row 63 - 19 = 44. Asking
        // for row 19 finds the tile, and asking for row 44 reads stored row 19, which this archive
        // does not hold at column 33.
        assertNotNull(archive.getInputStream(source, new MapTile(6, 33, 19)));
        assertNull(archive.getInputStream(source, new MapTile(6, 33, 44)));
        assertNull(archive.getInputStream(source, new MapTile(6, 40, 19)));
        archive.closeDatabase();
    }
}
