/*
 * Checks, under Robolectric, that the cursor pager adapter builds each page's arguments from one
 * cursor row, reading every column as the class at the same index of its class array.
 */
package dk.ixsano.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rule the pages rest on: each column goes to its page as its projection type says. */
@RunWith(RobolectricTestRunner.class)
public class CursorPagerAdapterTest {
    /**
     * A started activity is set up only to get a working support fragment manager for the
     * adapters.
     */
    private final FragmentManager fragments = Robolectric.setupActivity(FragmentActivity.class).getSupportFragmentManager();

    @Test
    public void columnsGoToThePageByTypeAndAnUnknownTypeFails() {
        final MatrixCursor cursor = new MatrixCursor(new String[] {"a", "b", "c", "d"});
        // One row holds a value of each of the four types, so a single page covers every type
        // rule.
        cursor.addRow(new Object[] {"x", 7, 1.5f, 2.25});
        final CursorPagerAdapter<Fragment> adapter = new CursorPagerAdapter<>(fragments, Fragment.class,
                new String[] {"S", "I", "F", "D"}, new Class<?>[] {String.class, Integer.class, Float.class, Double.class},
                "loader", null);
        adapter.swapCursor(cursor);

        final Bundle page = adapter.getItem(0).getArguments();
        assertEquals("x", page.getString("S"));
        assertEquals(7, page.getInt("I"));
        assertEquals(1.5f, page.getFloat("F"), 0);
        assertEquals(2.25, page.getDouble("D"), 0);
        // Besides the columns, a page carries the row count, its own position and the picture
        // loader name given to the constructor.
        assertEquals(1, page.getInt("BUNDLE_COUNT"));
        assertEquals(0, page.getInt("BUNDLE_POSITION"));
        assertEquals("loader", page.getString("BUNDLE_PICTURE_LOADER"));
        // Position 1 is past the only row, which gives null rather than an exception.
        assertNull(adapter.getItem(1));

        // This adapter gets its cursor through the constructor instead of swapCursor, and its one
        // column is read as Long, which the test expects getItem to reject.
        final CursorPagerAdapter<Fragment> wrong = new CursorPagerAdapter<>(fragments, Fragment.class,
                new String[] {"L"}, new Class<?>[] {Long.class}, null, cursor);
        assertThrows(RuntimeException.class, () -> wrong.getItem(0));
    }
}
