/*
 * Launches the splash screen through Host.launch and checks what the first start does: it shows
 * the unpacking toast, copies the database out of the assets unchanged, writes the map tiles,
 * turns the sound setting on, starts ProximityService, opens the map and finishes itself. The
 * second test shows that the copy is gated by a version code stored in the splash screen's
 * preferences. The third shows that the service is not started again when ActivityManager already
 * lists it as running.
 */
package dk.ixsano.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import dk.ixsano.app.Host;
import dk.ixsano.app.activities.extras.ProximityService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * This is where the database copy lands; its length is compared with the asset file, or with 0
     * after it has been truncated.
     */
    private final File data = new File(Host.context().getFilesDir(), "databases/offlinedata.sqlite");

    @Test
    public void firstStartCopiesTheDataStartsTheServiceAndOpensTheMap() throws Exception {
        final Activity splash = Host.launch();

        assertEquals("Data udpakkes...", ShadowToast.getTextOfLatestToast());
        // Equal lengths show that the whole asset was copied and not just part of it.
        assertEquals(new File("src/main/assets/databases/offlinedata.sqlite").length(), data.length());
        assertTrue(new File(Host.context().getFilesDir(), "databases/offlinemap.mbtiles").length() > 0);
        // soundIsOn defaults to false, so this passes only if the splash screen wrote true.
        assertTrue(soundIsOn());
        assertEquals(ProximityService.class.getName(),
                shadowOf(splash).getNextStartedService().getComponent().getClassName());
        assertEquals(MapActivity.class, Host.startedClass(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSecondStartCopiesNothingUntilTheVersionCodeChanges() throws Exception {
        Host.launch();
        ShadowToast.reset();
        // Truncating the copy to 0 bytes makes a skipped copy visible: the length stays 0 unless
        // the data is unpacked again.
        new FileOutputStream(data).close();

        Host.launch();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, data.length());

        // A stored version code of 0 no longer matches the app's version code, so the next launch
        // unpacks the data again.
        Host.context().getSharedPreferences("activities.SplashActivity", Context.MODE_PRIVATE)
                .edit().putInt("PREF_VERSION_CODE", 0).commit();
        Host.launch();
        assertEquals("Data udpakkes...", ShadowToast.getTextOfLatestToast());
        assertTrue(data.length() > 0);
    }

    @Test
    public void aRunningServiceIsNotStartedAgainAndTheSoundIsSetOn() {
        // The sound is switched off first, which shows that the splash screen sets it on even when
        // it starts no service.
        Host.context().getSharedPreferences(MapActivity.class.getName(), Context.MODE_PRIVATE)
                .edit().putBoolean("PREF_SOUND_MODE_IS_ON", false).commit();
        final ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(Host.context(), ProximityService.class);
        // The shadow ActivityManager now reports ProximityService as running, which is the case in
        // which the splash screen must not start it.
        shadowOf(Host.context().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));

        final Activity splash = Host.launch();
        assertNull(shadowOf(splash).getNextStartedService());
        assertTrue(soundIsOn());
    }

    private static boolean soundIsOn() {
        return Host.context().getSharedPreferences(MapActivity.class.getName(), Context.MODE_PRIVATE)
                .getBoolean("PREF_SOUND_MODE_IS_ON", false);
    }
}
