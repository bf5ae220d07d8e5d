/*
 * Acts as the test side of Android that launches components. It resolves activities and services
 * from intents and builds them with Robolectric, records the started activity as the only running
 * task, and runs the main looper until work from background threads has posted its results. Other
 * helpers copy the shipped data files, set a GPS position, and find views and tap them. Tests call
 * installData or launch before starting screens, because the activities open the copied database
 * files.
 */
package dk.ixsano.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;

import dk.ixsano.app.util.Utility;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part under Robolectric (what Android itself would do for the app), and the shared
 * setup of the tests.
 */
public final class Host {
    private Host() {
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (loaders and tasks run on real threads). */
    public static void idleUntil(BooleanSupplier condition) {
        // The limit is a fixed 20 seconds of wall-clock time. The condition is checked before each
        // idle, so a condition that is already true returns after one final idle.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Short sleeps give the loader threads time to finish between idles instead of
                // spinning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs whatever the final background result posted after the condition
        // became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher activity from the manifest and lets it run until it finishes. */
    public static Activity launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        // The first matching activity is used; get(0) throws if the package declares no launcher
        // activity.
        final ResolveInfo info = context().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        final Activity splash = start(launcher);
        // The splash screen counts as done once it finishes itself. The activity and service it
        // started stay recorded on its shadow for the caller to read.
        idleUntil(splash::isFinishing);
        return splash;
    }

    /** Puts the shipped data where SplashActivity copies it, the way it copies it. */
    public static void installData() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : new String[] {"databases/offlinedata.sqlite", "databases/offlinemap.mbtiles"}) {
            // Each file goes under getFilesDir with the asset's own relative path, for example
            // databases/offlinedata.sqlite, and copyFileFromAssets creates the databases folder.
            Utility.copyFileFromAssets(context(), name, new File(context().getFilesDir(), name));
        }
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(new Intent(context(), type));
    }

    public static <T extends Activity> T start(Intent intent) {
        return Host.<T>controller(intent).get();
    }

    /** Starts the activity an intent names, as Android would, and reports it as the top task. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(Intent intent) {
        try {
            // The intent must name a component. A class that cannot be loaded becomes an
            // AssertionError, so callers need not declare the checked exception.
            final Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, postCreate, resume and visible, so the activity is fully
            // shown when it is returned.
            final ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            // Set after setup, so while onCreate and onResume run the task list still names the
            // previously started activity.
            setTopActivity(intent.getComponent());
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity built anew from the state it saved, as after the host ended its process. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T rebuilt(ActivityController<T> controller) {
        final Bundle saved = new Bundle();
        // Saves the state as the host would before ending the process, then builds a new instance
        // of the same class from the same intent and that bundle. The old instance is not
        // destroyed.
        controller.saveInstanceState(saved);
        return Robolectric.buildActivity((Class<T>) controller.get().getClass(), controller.getIntent()).setup(saved).get();
    }

    public static void setTopActivity(ComponentName component) {
        final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = component;
        // Replaces the whole task list with one task, so only the latest started activity is ever
        // reported as on top.
        shadowOf(context().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /** Creates and starts the service an intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T startService(Intent intent) {
        try {
            final Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // Flags 0 and start id 1, as for a first start.
            return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A GPS fix at the given place, the given number of milliseconds old. */
    public static void setFix(double latitude, double longitude, long ageMillis) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both the wall-clock time and the elapsed-realtime stamp are moved back by the age, so
        // either clock judges the age the same. A reading 90000 ms old is stamped 90000000000 ns
        // earlier.
        location.setTime(System.currentTimeMillis() - ageMillis);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMillis * 1000000);
        // Only the GPS provider gets this position; other providers keep what they had.
        shadowOf(context().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The options menu the action bar shows. */
    public static Menu optionsMenu(Activity activity) {
        // Takes the first ActionMenuView found in the window depth first; a window without one
        // makes this throw a NullPointerException.
        return find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
    }

    public static <V extends View> V find(View view, Class<V> type) {
        // Searches depth first, testing the view itself before its children; the first match wins,
        // and null means nothing matched.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A tap: down and up at one point of the view, after a frame is drawn as a screen shows it. */
    public static void tap(View view, float x, float y) {
        final View root = view.getRootView();
        // createBitmap throws for a zero width or height, so the window must already be laid out.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, so it counts as a click
        // rather than a long press. The looper is idled afterwards because views post their click
        // handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Class<?> startedClass(Activity from) throws ClassNotFoundException {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        // Takes the next started intent off the shadow, so a second call sees the one after; null
        // when the activity started nothing.
        return intent == null ? null : Class.forName(intent.getComponent().getClassName());
    }
}
