/*
 * Runs the app's start path once. It launches the manifest's launcher activity and lets it run
 * until it finishes, then starts the service that activity requested, if any, and finally starts
 * the activity it asked for. It asserts nothing.
 */
package dk.ixsano.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints which screen is in front
 * (README: mvn test -Dtest=AppStart). Not picked up by a plain mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        final Activity splash = Host.launch();
        final Intent service = shadowOf(splash).getNextStartedService();
        if (service != null) {
            Host.startService(service);
        }
        // The splash screen must have started an activity; a null intent would make Host.start
        // throw a NullPointerException.
        final Activity front = Host.start(shadowOf(splash).getNextStartedActivity());
        System.out.println("In front: " + front.getClass().getSimpleName());
    }
}
