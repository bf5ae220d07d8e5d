package dk.ixsano.app.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import dk.ixsano.app.R;
import dk.ixsano.app.activities.extras.ProximityService;
import dk.ixsano.app.util.AppConstants;
import dk.ixsano.app.util.Utility;

import java.io.File;

/**
 * An initial splash screen. At the mean time database- and map files are copied
 * from assets to the local file system.
 * 
 */
public class SplashActivity extends Activity {

	// keep track - if service is running or not
	private boolean isServiceRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// if service is already running, we don't bother starting it
		isServiceRunning = isMyServiceRunning();

		// Set the sound mode to be on by default.
		final SharedPreferences preferences = getSharedPreferences(
				MapActivity.class.getName(), MODE_PRIVATE);
		// Written on every launch, so any earlier sound choice is reset to on.
		preferences.edit().putBoolean(AppConstants.PREF_SOUND_MODE_IS_ON, true).commit();

		// Copy files using an AsyncTask, and dismiss the splash when
		// copying has finished.
		new CopyFilesTask().execute();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the splash is shown.
	}

	/**
	 * Check if the ProximityService is running.
	 * 
	 * @return a boolean reporting if the service is running or not
	 */
	private boolean isMyServiceRunning() {
		final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE lists every running service. The match is on the class name only.
		for (final ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (ProximityService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Dismiss the splash and move to the mainactivity. Also start the
	 * ProximityService if it is not already startet.
	 */
	private void removeSplash() {
		// The running state was sampled in onCreate, before copying started.
		if (!isServiceRunning) {
			startService(new Intent(this, ProximityService.class));
		}
		Utility.startActivity(MapActivity.class, this, null);
		// Finishing removes the splash from the back stack, so Back from the map does not return
		// here.
		finish();
	}

	private class CopyFilesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// getPreferences is scoped to this activity. It is separate from the
				// MapActivity-named file that holds the sound setting.
				final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
				// Using a shared preference works fine at the
				// release app - versioncode must be increased
				// where new database-files and maps are released.
				final int previousVersionCode = preferences.getInt(
						AppConstants.PREF_VERSION_CODE, -1);
				// A fresh install reads -1, which forces the copy.
				final int versionCode = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionCode;

				// Prepare the database and maps..
				final File dataFile = new File(getFilesDir(), AppConstants.DATA_FILENAME);
				final File mapsFile = new File(getFilesDir(), AppConstants.MAP_FILENAME);

				// ...but do an extra check to ensure they exist.
				if (!dataFile.exists() || !mapsFile.exists()
						|| previousVersionCode == -1
						|| previousVersionCode != versionCode) {

					// Notify the user that the data is being unpacked.
					publishProgress();

					// Unpack the database-file and map.
					Utility.copyFileFromAssets(SplashActivity.this,
							AppConstants.DATA_FILENAME, dataFile);
					Utility.copyFileFromAssets(SplashActivity.this,
							AppConstants.MAP_FILENAME, mapsFile);

					// Ensure that unpack does not occur again until versioncode
					// increases.
					preferences.edit()
							.putInt(AppConstants.PREF_VERSION_CODE, versionCode).commit();
				}
				System.gc();
				// Fixed pause, so the splash shows for at least 750 ms even when nothing is
				// copied.
				Thread.sleep(750);
			} catch (final PackageManager.NameNotFoundException e) {
				// Either exception still ends in onPostExecute, so the map opens even if the copy
				// check did not complete.
				e.printStackTrace();
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			removeSplash();
		}

		@Override
		protected void onProgressUpdate(final Void... values) {
			// Shown once, and only when files are being copied.
			Toast.makeText(SplashActivity.this, "Data udpakkes...",
					Toast.LENGTH_LONG).show();
		}
	}
}
