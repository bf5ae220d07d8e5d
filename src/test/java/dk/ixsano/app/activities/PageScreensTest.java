/*
 * Starts the page-style screens (location detail, facts, museum and about) under Robolectric
 * against the installed sample data and checks what their first pager page shows. Each test starts
 * an activity through Host and waits in firstPage or loaded until the pager's adapter reports the
 * expected page count. It then reads views straight out of the fragment that the adapter
 * instantiates for page 0. The data is installed again before every test, so the page counts and
 * texts are the same in every run. assertThumbnailOpens reads the next started activity from the
 * activity's shadow, which consumes that intent.
 */
package dk.ixsano.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import dk.ixsano.app.Host;
import dk.ixsano.app.R;
import dk.ixsano.app.activities.extras.ActionbarListener;
import dk.ixsano.app.database.fullscreen.FullscreenFactsLoader;
import dk.ixsano.app.database.fullscreen.FullscreenLocationLoader;
import dk.ixsano.app.database.fullscreen.FullscreenMuseumLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The location, fact, museum and about screens. */
@RunWith(RobolectricTestRunner.class)
public class PageScreensTest {
    @Before
    public void installData() {
        // Runs before each test, so the page counts that firstPage waits for come from the same
        // data every time.
        Host.installData();
    }

    /**
     * The location is chosen only through the BUNDLE_GEOID int extra, and the activity is fully
     * started before it is returned.
     */
    private static LocationsDetailActivity detail(int geoID) {
        return Host.start(new Intent(Host.context(), LocationsDetailActivity.class).putExtra("BUNDLE_GEOID", geoID));
    }

    /** The first page, once the loader has delivered the given number of pages. */
    private static View firstPage(Activity activity, int pages) {
        // The pager's adapter must already exist here, because the wait below calls getAdapter()
        // without a null check.
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // The loader delivers its pages asynchronously, so reading the adapter before this would
        // see too few pages; the wait ends only when the count equals pages exactly.
        Host.idleUntil(() -> pager.getAdapter().getCount() == pages);
        // instantiateItem at position 0 returns the page's Fragment, and that fragment's view is
        // the one the assertions read.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the page's thumbnail and checks the pictures it opens. */
    private static void assertThumbnailOpens(Activity activity, View page, Class<?> loader, int pageID) {
        page.findViewById(R.id.thumbnail_imagebutton).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each thumbnail tap
        // can be checked only once.
        final Intent pictures = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenPicturesActivity.class.getName(), pictures.getComponent().getClassName());
        assertEquals(loader.getName(), pictures.getStringExtra("BUNDLE_PICTURE_LOADER"));
        // The -1 default makes a missing extra fail the assertion instead of matching a page ID.
        assertEquals(pageID, pictures.getIntExtra("BUNDLE_PAGE_ID", -1));
    }

    private static int indicator(Activity activity) {
        // Returns one of View.VISIBLE, View.INVISIBLE or View.GONE, which the tests compare with
        // assertEquals.
        return activity.findViewById(R.id.indicator).getVisibility();
    }

    @Test
    public void aLocationsPagesShowWithThumbnailAndIndicator() {
        final LocationsDetailActivity activity = detail(1);
        // Location 1 has two pages, and that is why the indicator below is expected to be visible.
        final View page = firstPage(activity, 2);
        assertEquals("Kronborg", text(page, R.id.content_title));
        assertEquals("Slottet ved Sundet blev bygget i 1500-tallet og skulle opkræve told af skibene, der sejlede "
                + "forbi. Senere blev det ombygget til et prægtigt renæssanceslot med tårne og spir.",
                text(page, R.id.content_description));
        // The label holds the picture count with the plural word, here 3 pictures.
        assertEquals("3 billeder", text(page, R.id.thumbnail_textbottom));
        assertNotNull(((ImageView) page.findViewById(R.id.thumbnail_imagebutton)).getDrawable());
        assertEquals(View.VISIBLE, indicator(activity));
        // The pictures screen must receive the location loader and page ID 10, not the location's
        // geo ID of 1.
        assertThumbnailOpens(activity, page, FullscreenLocationLoader.class, 10);
    }

    @Test
    public void thePictureCountDecidesTheLabelAndTheThumbnailArea() {
        final LocationsDetailActivity one = detail(2);
        // Location 2 has one page with one picture, so the label uses the singular word and the
        // indicator is hidden.
        final View page = firstPage(one, 1);
        assertEquals("1 billede", text(page, R.id.thumbnail_textbottom));
        assertEquals(View.GONE, indicator(one));

        final LocationsDetailActivity none = detail(3);
        final View bare = firstPage(none, 1);
        // Location 3 has no pictures, so the whole thumbnail area is GONE rather than showing a
        // count of 0.
        assertEquals(View.GONE, bare.findViewById(R.id.thumbnail_layout).getVisibility());
        // performClick returns false when no click listener is set, so a tap on the hidden
        // thumbnail starts nothing.
        assertFalse(bare.findViewById(R.id.thumbnail_imagebutton).performClick());
    }

    @Test
    public void factsPageThroughTheFactPages() {
        final FactsActivity activity = Host.start(FactsActivity.class);
        final View page = firstPage(activity, 3);
        assertEquals("Vikingetiden", text(page, R.id.content_title));
        assertEquals("2 billeder", text(page, R.id.thumbnail_textbottom));
        // The action bar's navigation list must show the facts entry as selected while this screen
        // is open.
        assertEquals(ActionbarListener.INDEX_FACTS_ACTIVITY, navigation(activity));
        assertThumbnailOpens(activity, page, FullscreenFactsLoader.class, 1);
    }

    @Test
    public void theMuseumPagesThroughItsPages() {
        final MuseumActivity activity = Host.start(MuseumActivity.class);
        final View page = firstPage(activity, 3);
        assertEquals("Velkommen til museet", text(page, R.id.content_title));
        assertEquals(View.VISIBLE, indicator(activity));
        assertEquals(ActionbarListener.INDEX_MUSEUM_ACTIVITY, navigation(activity));
        // The museum's first page passes page ID 2040 to the pictures screen together with the
        // museum loader.
        assertThumbnailOpens(activity, page, FullscreenMuseumLoader.class, 2040);
    }

    @Test
    public void theShownPageOutlivesTheProcess() {
        for (Intent intent : new Intent[] {new Intent(Host.context(), MuseumActivity.class),
                new Intent(Host.context(), LocationsDetailActivity.class).putExtra("BUNDLE_GEOID", 1)}) {
            // A controller is needed, and not just a started activity, so that Host.rebuilt can
            // rebuild the activity from the same controller.
            final ActivityController<Activity> controller = Host.controller(intent);
            // loaded waits for more than one page first, so that setCurrentItem(1) is within range
            // and is not clamped back to page 0.
            loaded(controller.get()).setCurrentItem(1);
            // The rebuilt activity must open on page 1 again once its own loader has delivered the
            // pages.
            assertEquals(1, loaded(Host.rebuilt(controller)).getCurrentItem());
        }
    }

    private static ViewPager loaded(Activity activity) {
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // This waits for more than one page only, unlike firstPage, which waits for an exact
        // count.
        Host.idleUntil(() -> pager.getAdapter().getCount() > 1);
        return pager;
    }

    @Test
    public void aboutShowsTheAboutText() {
        final AboutActivity activity = Host.start(AboutActivity.class);
        // Host.find searches the activity's content root for a TextView, so the screen must
        // contain the about text as such a view.
        final TextView about = Host.find(activity.findViewById(android.R.id.content), TextView.class);
        assertEquals(activity.getString(R.string.dk_about_text), about.getText().toString());
        assertEquals(View.VISIBLE, about.getVisibility());
        assertEquals(ActionbarListener.INDEX_ABOUT_ACTIVITY, navigation(activity));
    }

    private static int navigation(SherlockFragmentActivity activity) {
        // Reads the index selected in the ActionbarListener list, which is compared with its
        // INDEX_ constants.
        return activity.getSupportActionBar().getSelectedNavigationIndex();
    }
}
