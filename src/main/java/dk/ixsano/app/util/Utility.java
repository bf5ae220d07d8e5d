/*
 * Static helpers with no shared state: starting an activity from any context, decoding asset
 * pictures at a reduced size, picking the newest last known position among all providers, and
 * copying an asset to a file. Each method takes the context it needs.
 */
package dk.ixsano.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers shared by the screens, loaders and map classes.
 */
public abstract class Utility {

    /**
     * Starts the given activity with the bundle (may be null) as its extras. A context that is not
     * an activity, such as a receiver's, starts it in a new task.
     */
    public static void startActivity(Class<?> activityClass, Context context, Bundle bundle) {
        final Intent intent = new Intent(context, activityClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context outside
        // an activity; without it startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Decodes a picture from the assets, scaled down by a power of two to about width x height. A
     * width or height of 0 (a view not laid out yet) decodes it whole. Returns null for a null
     * filename or an asset that cannot be read.
     */
    public static Bitmap getBitmapFromAssetWithScale(Context context, String filename, int width, int height) {
        if (filename == null) {
            return null;
        }
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight without allocating pixels. The
            // asset is opened again for the second pass because the first stream has been
            // consumed.
            options.inJustDecodeBounds = true;
            decode(context, filename, options);

            int sampleSize = 1;
            if (width > 0 && height > 0) {
                // Doubles the sample size while the next halving still covers the target in both
                // dimensions. For a 2000x1500 picture and a 400x300 target, 1 becomes 2
                // (1000x750), then 4 (500x375), and stops because 8 would give 250x187. The result
                // is therefore at least width x height whenever the picture is that large.
                while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                    sampleSize *= 2;
                }
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // Only an IOException from opening the asset becomes null in the catch; a picture
            // BitmapFactory cannot decode comes back as BitmapFactory's own null.
            return decode(context, filename, options);
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap decode(Context context, String filename, BitmapFactory.Options options) throws IOException {
        final InputStream in = context.getAssets().open(filename);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // Closed in finally, so both decode passes release their asset stream even when
            // decoding throws.
            in.close();
        }
    }

    /**
     * The newest last known fix among the location providers, or null when none has one.
     */
    public static Location getLastKnownLocation(Context context) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        // Compared by wall-clock time across all providers, so an older reading from one provider
        // loses to a newer one from another. On equal times the provider listed first is kept.
        for (final String provider : locationManager.getAllProviders()) {
            final Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Copies an asset into the target file, creating its folder first.
     */
    public static void copyFileFromAssets(Context context, String assetName, File target) {
        // An existing folder is fine. If the folder cannot be made, opening the output fails and
        // is reported like any other copy error.
        target.getParentFile().mkdirs();
        try {
            final InputStream in = context.getAssets().open(assetName);
            final OutputStream out = new FileOutputStream(target);
            try {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            // I/O failures become unchecked, so callers need no try block. The asset name goes
            // into the message and the cause is attached.
            throw new RuntimeException("Could not copy " + assetName, e);
        }
    }
}
