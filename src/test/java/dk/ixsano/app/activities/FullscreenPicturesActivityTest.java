/*
 * Checks FullscreenPicturesActivity against the installed sample data. It covers which loader and
 * page the extras select, the counter and caption on each page, and a tap hiding or showing both
 * texts. It also checks that the hidden state and the current page survive recreate and a rebuild
 * from saved state. The helpers wait until the pager's adapter holds the expected number of
 * pictures, because the pictures arrive from a background loader.
 */
package dk.ixsano.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dk.ixsano.app.Host;
import dk.ixsano.app.R;
import dk.ixsano.app.database.fullscreen.FullscreenFactsLoader;
import dk.ixsano.app.database.fullscreen.FullscreenLocationLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Fullscreen pictures. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenPicturesActivityTest {
    @Before
    public void installData() {
        Host.installData();
    }

    private static ActivityController<FullscreenPicturesActivity> pictures(Class<?> loader, int pageID) {
        // The extras are put under their literal key names, so the activity must read these exact
        // keys.
        return Host.controller(new Intent(Host.context(), FullscreenPicturesActivity.class)
                .putExtra("BUNDLE_PICTURE_LOADER", loader.getName()).putExtra("BUNDLE_PAGE_ID", pageID));
    }

    private static ViewPager pager(FullscreenPicturesActivity activity, int pictures) {
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.fullscreen_viewpager);
        // Waits until the loader's rows have reached the adapter; reading pages sooner would find
        // none.
        Host.idleUntil(() -> pager.getAdapter().getCount() == pictures);
        return pager;
    }

    private static View page(ViewPager pager, int position) {
        // Gets the page's fragment from the adapter directly and reads its view, without scrolling
        // the pager to it.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static TextView text(View page, int id) {
        return (TextView) page.findViewById(id);
    }

    @Test
    public void picturesShowWithCounterAndCaptionAndATapHidesTheTexts() {
        // Page 10 of the location loader has three pictures, so the counter reads "Billede n af
        // 3".
        final ActivityController<FullscreenPicturesActivity> controller = pictures(FullscreenLocationLoader.class, 10);
        ViewPager pager = pager(controller.get(), 3);
        final View first = page(pager, 0);
        assertEquals("Billede 1 af 3", text(first, R.id.thumbnail_texttop).getText().toString());
        assertEquals("Kronborg set fra vandet", text(first, R.id.thumbnail_textbottom).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.thumbnail_imageview)).getDrawable());

        Host.tap(first, 100, 100);
        assertEquals(View.GONE, text(first, R.id.thumbnail_texttop).getVisibility());
        assertEquals(View.GONE, text(first, R.id.thumbnail_textbottom).getVisibility());
        // The texts are hidden on the next page too, so the state from the tap applies to every
        // page and not only to the one tapped.
        pager.setCurrentItem(1);
        Host.idle();
        assertEquals(View.GONE, text(page(pager, 1), R.id.thumbnail_textbottom).getVisibility());

        // recreate goes through saving and restoring state, so both the page index and the hidden
        // texts must come back.
        controller.recreate();
        pager = pager(controller.get(), 3);
        assertEquals(1, pager.getCurrentItem());
        final View again = page(pager, 1);
        assertEquals("Billede 2 af 3", text(again, R.id.thumbnail_texttop).getText().toString());
        assertEquals(View.GONE, text(again, R.id.thumbnail_texttop).getVisibility());

        // A second tap makes the texts visible again.
        Host.tap(again, 100, 100);
        assertEquals(View.VISIBLE, text(again, R.id.thumbnail_texttop).getVisibility());
        // rebuilt makes a new instance from the saved bundle alone, as after the process was
        // ended, and the pager must still be on page 1.
        assertEquals(1, pager(Host.rebuilt(controller), 3).getCurrentItem());
    }

    @Test
    public void anEmptyCaptionIsHiddenAndTheLoaderFollowsTheExtra() {
        // Page 40 of the location loader has a single picture with an empty caption.
        final View grenen = page(pager(pictures(FullscreenLocationLoader.class, 40).get(), 1), 0);
        final TextView caption = text(grenen, R.id.thumbnail_textbottom);
        assertEquals("", caption.getText().toString());
        // An empty caption gets a transparent background, so no empty band is drawn over the
        // picture.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) caption.getBackground()).getColor());
        assertEquals("Billede 1 af 1", text(grenen, R.id.thumbnail_texttop).getText().toString());

        // The facts loader with page id 1 yields two pictures, which shows that the extra chooses
        // the loader.
        final View fact = page(pager(pictures(FullscreenFactsLoader.class, 1).get(), 2), 0);
        assertEquals("Et vikingeskib", text(fact, R.id.thumbnail_textbottom).getText().toString());
    }
}
