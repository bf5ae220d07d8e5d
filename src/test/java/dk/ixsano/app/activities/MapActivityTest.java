/*
 * Drives MapActivity on the installed data with native graphics, so marker and bubble bitmaps have
 * real pixels to compare. It covers the marker overlay and its bubble, and the centre and zoom
 * after recreation. It checks recovery from a broken map file on the next launch, the
 * follow-position and sound menu items, the GPS prompts with their listener registration, the exit
 * question, the museum's map item, and the scroll and zoom limits. The location shadow is read
 * directly to see which providers and GpsStatus listeners the map holds.
 */
package dk.ixsano.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.ixsano.app.Host;
import dk.ixsano.app.R;
import dk.ixsano.app.activities.extras.ProximityService;
import dk.ixsano.app.map.CustomMapView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The map, its menu, the GPS prompt and exit, and the museum's bubble. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest {
    /**
     * The same shadow the Host helpers write to. Robolectric gives each test a new application, so
     * provider changes made in one test do not carry over to the next.
     */
    private final ShadowLocationManager locations = shadowOf(Host.context().getSystemService(LocationManager.class));

    private static CustomMapView mapView(MapActivity map) {
        // The map view is taken to be the container's first child.
        return (CustomMapView) ((ViewGroup) map.findViewById(R.id.container_map_view)).getChildAt(0);
    }

    @SuppressWarnings("unchecked")
    private static ItemizedOverlayWithBubble<ExtendedOverlayItem> markers(MapActivity map) {
        // Waits until overlay 0 is the bubble overlay, which is there only once the locations have
        // loaded in the background.
        Host.idleUntil(() -> mapView(map).getOverlays().get(0) instanceof ItemizedOverlayWithBubble);
        return (ItemizedOverlayWithBubble<ExtendedOverlayItem>) mapView(map).getOverlays().get(0);
    }

    private static ExtendedOverlayItem item(ItemizedOverlayWithBubble<ExtendedOverlayItem> markers, int geoID) {
        for (int i = 0; i < markers.size(); i++) {
            // The related object holds the geo id boxed, so equals compares Integer values.
            if (markers.getItem(i).getRelatedObject().equals(geoID)) {
                return markers.getItem(i);
            }
        }
        return null;
    }

    private static View bubble(MapActivity map) {
        final ViewGroup mapView = mapView(map);
        // An open bubble is the map view's first child; with no children no bubble is open.
        return mapView.getChildCount() == 0 ? null : mapView.getChildAt(0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theMapShowsAMarkerPerLocationAndItsBubble() throws Exception {
        Host.installData();
        Host.setFix(55.6761, 12.5683, 0);
        final MapActivity map = Host.start(MapActivity.class);
        final ItemizedOverlayWithBubble<ExtendedOverlayItem> markers = markers(map);

        final List<Object> ids = new ArrayList<>();
        for (int i = 0; i < markers.size(); i++) {
            ids.add(markers.getItem(i).getRelatedObject());
        }
        // Five markers, though the list shows six locations.
        assertEquals(Arrays.asList(1, 2, 3, 4, 204), ids);
        // Pixel (12, 12) of the icons for locations 1 and 2 differ, so the icon depends on the
        // location.
        assertEquals(Color.rgb(220, 40, 40), pixel(item(markers, 1).getDrawable(), 12, 12));
        assertEquals(Color.rgb(30, 90, 220), pixel(item(markers, 2).getDrawable(), 12, 12));
        // The snippet is the description shortened and ending in dots.
        assertEquals("Her mødes Skagerrak og Kattegat, og man kan stå med en fod i hvert hav....", item(markers, 4).getSnippet());

        final ExtendedOverlayItem kronborg = item(markers, 1);
        final CustomMapView mapView = mapView(map);
        // Turns the marker's projected point into touch coordinates of the view by subtracting the
        // scroll and adding half the view's size. The extra -10 taps just above the point, inside
        // the marker's icon.
        final Point point = mapView.getProjection().toPixels(kronborg.getPoint(), null);
        Host.tap(mapView, point.x - mapView.getScrollX() + mapView.getWidth() / 2,
                point.y - mapView.getScrollY() + mapView.getHeight() / 2 - 10);

        final View bubble = bubble(map);
        assertEquals("Kronborg", text(bubble, R.id.bubble_title));
        assertEquals("Slottet ved Sundet blev bygget i 1500-tallet og skulle opkræve told af skibene, "
                + "der sejlede forbi. Senere blev det ombyg...", text(bubble, R.id.bubble_description));
        // The subtitle carries the distance from the current position, the same value the list
        // shows.
        assertEquals("40.5 km", text(bubble, R.id.bubble_subdescription));
        assertEquals(Color.rgb(200, 60, 60), pixel(((ImageView) bubble.findViewById(R.id.bubble_image)).getDrawable(), 5, 5));

        // A tap inside the bubble opens the location's detail screen with its geo id.
        Host.tap(bubble, 10, 10);
        final Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals(LocationsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("BUNDLE_GEOID", -1));

        // A tap near the bottom-left corner, away from every marker, closes the bubble.
        Host.tap(mapView, 5, mapView.getHeight() - 5);
        assertNull(bubble(map));
    }

    @Test
    public void centreAndZoomSurviveRecreation() {
        Host.installData();
        // The controller is kept so that recreate can go through saving and restoring state.
        final ActivityController<MapActivity> controller = Host.controller(new Intent(Host.context(), MapActivity.class));
        final CustomMapView before = mapView(controller.get());
        before.getController().setZoom(8);
        before.getController().setCenter(new GeoPoint(56.039, 12.6213));
        // The centre is read back after the map has applied it and is not taken as given.
        final GeoPoint centre = before.getBoundingBox().getCenter();

        controller.recreate();
        final CustomMapView after = mapView(controller.get());
        assertEquals(8, after.getZoomLevel());
        // The tolerance is 20000 microdegrees, that is 0.02 degrees, for a restored centre that
        // lands a little off.
        assertEquals(centre.getLatitudeE6(), after.getBoundingBox().getCenter().getLatitudeE6(), 20000);
        assertEquals(centre.getLongitudeE6(), after.getBoundingBox().getCenter().getLongitudeE6(), 20000);
    }

    @Test
    public void anUnreadableMapMakesTheNextStartCopyTheFilesAgain() throws Exception {
        // A real launch comes first, so the files exist as the splash screen copies them.
        Host.launch();
        final File mapFile = new File(Host.context().getFilesDir(), "databases/offlinemap.mbtiles");
        try (FileOutputStream out = new FileOutputStream(mapFile)) {
            // Overwrites the map archive with text that is not a database.
            out.write("no map here, only text that is not a database".getBytes());
        }
        // Starting the map with that file fails with an SQLiteException.
        assertThrows(SQLiteException.class, () -> Host.start(MapActivity.class));

        ShadowToast.reset();
        // The next launch shows the unpacking toast and copies again, and the map file then has
        // the shipped asset's length.
        Host.launch();
        assertEquals("Data udpakkes...", ShadowToast.getTextOfLatestToast());
        assertEquals(new File("src/main/assets/databases/offlinemap.mbtiles").length(), mapFile.length());
    }

    @Test
    public void followMyPositionNeedsAFreshFix() {
        Host.installData();
        // A position 90 s old is not accepted: following stays off and the waiting toast shows.
        Host.setFix(55.6761, 12.5683, 90 * 1000);
        final MapActivity map = Host.start(MapActivity.class);
        Host.optionsMenu(map).performIdentifierAction(R.id.menu_action_map_location, 0);
        Host.idle();
        assertEquals("Venter på din position…", ShadowToast.getTextOfLatestToast());
        assertFalse(mapView(map).getMyLocationOverlay().isFollowLocationEnabled());

        // A position 5 s old is accepted, so following turns on.
        Host.setFix(55.6761, 12.5683, 5 * 1000);
        Host.optionsMenu(map).performIdentifierAction(R.id.menu_action_map_location, 0);
        Host.idle();
        assertEquals("Kortet følger din position", ShadowToast.getTextOfLatestToast());
        assertTrue(mapView(map).getMyLocationOverlay().isFollowLocationEnabled());
    }

    @Test
    public void theSoundItemFlipsTheSetting() {
        Host.installData();
        final MapActivity map = Host.start(MapActivity.class);
        final Menu menu = Host.optionsMenu(map);
        // Sound starts on, so the item offers to turn it off.
        assertEquals("Slå lyd fra", menu.findItem(R.id.menu_action_notification_mode).getTitle().toString());

        menu.performIdentifierAction(R.id.menu_action_notification_mode, 0);
        // Read with a default of true, so the check passes only if false was actually written.
        assertFalse(Host.context().getSharedPreferences(MapActivity.class.getName(), Context.MODE_PRIVATE)
                .getBoolean("PREF_SOUND_MODE_IS_ON", true));
        assertEquals("Slå lyd til", menu.findItem(R.id.menu_action_notification_mode).getTitle().toString());
        assertEquals("Lyd ved nye steder er slået fra", ShadowToast.getTextOfLatestToast());

        menu.performIdentifierAction(R.id.menu_action_notification_mode, 0);
        assertEquals("Slå lyd fra", menu.findItem(R.id.menu_action_notification_mode).getTitle().toString());
        assertEquals("Lyd ved nye steder er slået til", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsOffAsksToOpenTheLocationSettings() {
        Host.installData();
        // With GPS off and the network provider not enabled, the question for both is shown, and
        // Yes opens the location settings.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        final MapActivity map = Host.start(MapActivity.class);
        final AlertDialog bothOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.dk_location_question_both), shadowOf(bothOff).getMessage().toString());
        bothOff.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());

        // Enabling the network provider leaves only GPS off, which gets its own question. No just
        // closes it, and the map then listens on the network provider only.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final MapActivity second = Host.start(MapActivity.class);
        final AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.dk_location_question_gps), shadowOf(gpsOff).getMessage().toString());
        gpsOff.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(gpsOff.isShowing());
        assertNull(shadowOf(second).getNextStartedActivity());
        // The activity itself is registered as the location listener.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(second));
        assertFalse(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(second));
    }

    @Test
    public void gpsOnAsksNothingAndListensUntilTheMapIsDestroyed() {
        Host.installData();
        final ActivityController<MapActivity> controller = Host.controller(new Intent(Host.context(), MapActivity.class));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(controller.get()));
        // The activity is also a GpsStatus listener, kept in HostLocationManagerShadow's list.
        assertTrue(locations.getGpsStatusListeners().contains(controller.get()));
        controller.destroy();
        // Destroying the map removes every location and GpsStatus listener.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertTrue(locations.getGpsStatusListeners().isEmpty());
    }

    @Test
    public void backAsksBeforeExiting() {
        Host.installData();
        final MapActivity map = Host.start(MapActivity.class);
        map.onBackPressed();
        // No keeps the map open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(map.isFinishing());

        map.onBackPressed();
        final AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.dk_exit_question), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Yes stops ProximityService, drops all listeners and finishes the map.
        assertEquals(ProximityService.class.getName(), shadowOf(map).getNextStoppedService().getComponent().getClassName());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertTrue(locations.getGpsStatusListeners().isEmpty());
        assertTrue(map.isFinishing());
    }

    @Test
    public void theMuseumsMapItemShowsItsBubble() {
        Host.installData();
        final ActivityController<MapActivity> controller = Host.controller(new Intent(Host.context(), MapActivity.class));
        // Waits for the markers, so the map has its locations before the new intent arrives.
        markers(controller.get());
        final MuseumActivity museum = Host.start(MuseumActivity.class);
        Host.optionsMenu(museum).performIdentifierAction(R.id.dk_museum_map, 0);

        // The museum's map item starts the map, and handing that intent to the existing map opens
        // the museum's bubble.
        controller.newIntent(shadowOf(museum).getNextStartedActivity());
        Host.idleUntil(() -> bubble(controller.get()) != null);
        assertEquals("Museet", text(bubble(controller.get()), R.id.bubble_title));
    }

    @Test
    public void scrollingStopsAtTheBoxAndZoomAtTheArchiveLevels() {
        Host.installData();
        final CustomMapView mapView = mapView(Host.start(MapActivity.class));
        assertEquals(6, mapView.getMinZoomLevel());
        // Zoom is kept within 6 to 9, so setZoom(12) ends at 9.
        assertEquals(9, mapView.getMaxZoomLevel());
        mapView.getController().setZoom(12);
        assertEquals(9, mapView.getZoomLevel());

        // Centres far outside the box are pulled back: the request to the north-east ends near
        // 58.0, 15.3, and the one to the south-west near 54.4, 7.8, each within 0.05 degrees.
        mapView.getController().setCenter(new GeoPoint(60.0, 20.0));
        final GeoPoint corner = mapView.getBoundingBox().getCenter();
        assertEquals(58.0, corner.getLatitudeE6() / 1E6, 0.05);
        assertEquals(15.3, corner.getLongitudeE6() / 1E6, 0.05);
        mapView.getController().setCenter(new GeoPoint(50.0, 0.0));
        assertEquals(54.4, mapView.getBoundingBox().getCenter().getLatitudeE6() / 1E6, 0.05);
        assertEquals(7.8, mapView.getBoundingBox().getCenter().getLongitudeE6() / 1E6, 0.05);
    }

    private static int pixel(Drawable drawable, int x, int y) {
        // Works only on a BitmapDrawable; any other drawable type fails the cast.
        return ((BitmapDrawable) drawable).getBitmap().getPixel(x, y);
    }
}
