/*
 * Checks that the action bar's navigation list and the Home button open the right screens. select
 * changes the selected index on a started activity, idles the main looper and returns the class of
 * the activity that was started, or null if none was. The two tests cover each index when the map
 * is the current screen, an index matching the current screen, and a detail screen whose first
 * callback and Home button are checked.
 */
package dk.ixsano.app.activities.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import dk.ixsano.app.Host;
import dk.ixsano.app.activities.AboutActivity;
import dk.ixsano.app.activities.FactsActivity;
import dk.ixsano.app.activities.LocationsDetailActivity;
import dk.ixsano.app.activities.LocationsListActivity;
import dk.ixsano.app.activities.MapActivity;
import dk.ixsano.app.activities.MuseumActivity;
import dk.ixsano.app.activities.RecentListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The navigation list and Home. */
@RunWith(RobolectricTestRunner.class)
public class ActionbarListenerTest {
    @Before
    public void installData() {
        // The screens that are started here load their content from the installed data.
        Host.installData();
    }

    private static Class<?> select(SherlockFragmentActivity activity, int index) throws Exception {
        // The listener starts the next screen from the selection callback, which arrives only
        // after Host.idle runs the looper.
        activity.getSupportActionBar().setSelectedNavigationItem(index);
        Host.idle();
        // Robolectric's spinner reports a new selection twice (at once and after layout), Android once.
        final Class<?> started = Host.startedClass(activity);
        // This drains any further started intents and requires them to name the same class, so a
        // duplicate report cannot pass a different screen.
        for (Class<?> again = Host.startedClass(activity); again != null; again = Host.startedClass(activity)) {
            assertEquals(started, again);
        }
        return started;
    }

    @Test
    public void theEntriesOpenTheScreensInIndexOrderButNotTheCurrentOne() throws Exception {
        final MapActivity map = Host.start(MapActivity.class);
        assertEquals(RecentListActivity.class, select(map, ActionbarListener.INDEX_RECENT_ACTIVITY));
        assertEquals(LocationsListActivity.class, select(map, ActionbarListener.INDEX_LOCATIONS_ACTIVITY));
        assertEquals(FactsActivity.class, select(map, ActionbarListener.INDEX_FACTS_ACTIVITY));
        assertEquals(MuseumActivity.class, select(map, ActionbarListener.INDEX_MUSEUM_ACTIVITY));
        assertEquals(AboutActivity.class, select(map, ActionbarListener.INDEX_ABOUT_ACTIVITY));
        // Selecting the index of the screen that is already open starts nothing, so select returns
        // null.
        assertNull(select(map, ActionbarListener.INDEX_MAP_ACTIVITY));

        final LocationsListActivity list = Host.start(LocationsListActivity.class);
        assertEquals(MapActivity.class, select(list, ActionbarListener.INDEX_MAP_ACTIVITY));
        assertNull(select(list, ActionbarListener.INDEX_LOCATIONS_ACTIVITY));
    }

    @Test
    public void theFirstCallbackOpensNothingAndHomeOpensTheMap() throws Exception {
        final LocationsDetailActivity detail = Host.start(LocationsDetailActivity.class);
        // The navigation callback that comes with setting up the screen must not start another
        // activity.
        assertNull(Host.startedClass(detail));

        Shadows.shadowOf(detail).clickMenuItem(android.R.id.home);
        // Home opens the map from a detail screen that was started without a geo ID.
        assertEquals(MapActivity.class, Host.startedClass(detail));
    }
}
