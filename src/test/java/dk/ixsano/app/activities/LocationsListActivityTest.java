/*
 * Checks the locations list built from the installed data. With a position inside the data's
 * bounding box, the rows go by distance and show the distance text, the visited mark and
 * thumbnails. The sort item switches to name order and back and changes its icon, and a row click
 * opens the detail screen with the location's id. The second test shows that with no position, or
 * one outside the box, the rows go by name and show no distance. The helpers wait for all six rows
 * and then have the ListView create its child views so they can be read.
 */
package dk.ixsano.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.ixsano.app.Host;
import dk.ixsano.app.R;
import dk.ixsano.app.activities.extras.LocationListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The locations list, and the bounds and sort rules of its loader. */
@RunWith(RobolectricTestRunner.class)
public class LocationsListActivityTest {
    @Before
    public void installData() {
        Host.installData();
    }

    private static ListView listOf(LocationsListActivity activity) {
        final ListView list = (ListView) activity.findViewById(R.id.list);
        Host.idleUntil(() -> list.getAdapter().getCount() == 6);
        // Under Robolectric a ListView has no child views until populateItems lays out its rows;
        // without it getChildCount stays 0.
        shadowOf(list).populateItems();
        return list;
    }

    private static List<String> column(ListView list, int id) {
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView view = (TextView) list.getChildAt(i).findViewById(id);
            // A distance view that is not visible is recorded as null, so the test without a
            // position can compare against a list of nulls.
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return texts;
    }

    private static Bitmap thumbnail(ListView list, int row) {
        return ((BitmapDrawable) ((ImageView) list.getChildAt(row).findViewById(R.id.thumbnail_imageview)).getDrawable()).getBitmap();
    }

    @Test
    public void rowsGoByDistanceInsideTheBoxAndTheSortItemSwitchesToNames() {
        // Marks Kronborg as visited in the adapter's preferences, keyed by the title, before the
        // list loads, so its row shows the check mark.
        Host.context().getSharedPreferences(LocationListAdapter.class.getName(), Context.MODE_PRIVATE)
                .edit().putBoolean("Kronborg", true).commit();
        // A fresh position inside the box, so the rows go by distance.
        Host.setFix(55.6761, 12.5683, 0);
        final LocationsListActivity activity = Host.start(LocationsListActivity.class);
        ListView list = listOf(activity);

        assertEquals(Arrays.asList("Museet", "Rundetårn", "Kronborg", "Jellingstenene", "Ribe Domkirke", "Grenen"),
                column(list, R.id.title));
        // Row 2 is Kronborg, and its distance is shown with one decimal followed by "km".
        assertEquals("40.5 km", column(list, R.id.distance).get(2));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.checked_imageview).getVisibility());
        // Rows not visited use INVISIBLE rather than GONE, so the view still takes up its space in
        // the row.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.checked_imageview).getVisibility());
        assertNotNull(thumbnail(list, 2));
        // Row 4 has no picture, so its ImageView holds a BitmapDrawable whose bitmap is null
        // rather than no drawable at all.
        assertNull(thumbnail(list, 4));

        // The item is looked up once and its icon read after each toggle, so the sort action must
        // change the icon of this same MenuItem.
        final MenuItem sort = Host.optionsMenu(activity).findItem(R.id.dk_list_sort);
        Host.optionsMenu(activity).performIdentifierAction(R.id.dk_list_sort, 0);
        assertSame(activity.getResources().getDrawable(R.drawable.ic_action_sorting_alpha).getConstantState(),
                sort.getIcon().getConstantState());
        final ListView shown = list;
        // Sorting again reloads the cursor in the background. Column 2 of the cursor holds the
        // title, and the wait ends once Grenen comes first.
        Host.idleUntil(() -> "Grenen".equals(((Cursor) shown.getAdapter().getItem(0)).getString(2)));
        shadowOf(list).populateItems();
        assertEquals(Arrays.asList("Grenen", "Jellingstenene", "Kronborg", "Museet", "Ribe Domkirke", "Rundetårn"),
                column(list, R.id.title));
        // Name order still shows distances, and Kronborg, third again, keeps its 40.5 km.
        assertEquals("40.5 km", column(list, R.id.distance).get(2));

        Host.optionsMenu(activity).performIdentifierAction(R.id.dk_list_sort, 0);
        assertSame(activity.getResources().getDrawable(R.drawable.ic_action_sorting_distance).getConstantState(),
                sort.getIcon().getConstantState());

        // Row 2 is Kronborg in either order, and its geo id, 1, must arrive in the BUNDLE_GEOID
        // extra.
        list.performItemClick(list.getChildAt(2), 2, 0);
        final Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("BUNDLE_GEOID", -1));
    }

    @Test
    public void withoutAFixInsideTheBoxRowsGoByNameWithoutDistances() {
        final List<String> byName = Arrays.asList("Grenen", "Jellingstenene", "Kronborg", "Museet", "Ribe Domkirke", "Rundetårn");
        final List<String> none = Arrays.asList(null, null, null, null, null, null);

        // No position has been set at all.
        ListView list = listOf(Host.start(LocationsListActivity.class));
        assertEquals(byName, column(list, R.id.title));
        assertEquals(none, column(list, R.id.distance));

        // Positions outside the box count as no position: the rows keep name order and show no
        // distances.
        Host.setFix(52.52, 13.40, 0);
        list = listOf(Host.start(LocationsListActivity.class));
        assertEquals(byName, column(list, R.id.title));
        assertEquals(none, column(list, R.id.distance));

        Host.setFix(58.0, 10.0, 0);
        list = listOf(Host.start(LocationsListActivity.class));
        assertEquals(byName, column(list, R.id.title));
        assertEquals(none, column(list, R.id.distance));
    }
}
