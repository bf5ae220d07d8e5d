package dk.ixsano.app.database.fullscreen;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import dk.ixsano.app.database.DatabaseHelper;

/**
 * Loads the picture rows for one location page. The last cursor is kept so a restart can deliver
 * it again without a new query.
 */
public class FullscreenLocationLoader extends AsyncTaskLoader<Cursor> {
	private Cursor lastCursor;
	private DatabaseHelper databaseHelper;
	private int pageID;
	private Context context;

	public FullscreenLocationLoader(Context context, int pageID) {
		super(context);
		this.context = context;
		this.pageID = pageID;
	}

	public Cursor loadInBackground() {
		if (databaseHelper != null) {
			databaseHelper.close();
		}
		databaseHelper = new DatabaseHelper(context);
		lastCursor = databaseHelper.getLocationPictures(pageID);
		return lastCursor;
	}

	@Override
	public void onCanceled(Cursor data) {
		// Closes the kept cursor, the cancelled result and the helper, so a cancelled load leaves
		// nothing open, and forgets the cursor, so the next start loads again.
		super.onCanceled(data);
		if (lastCursor != null) {
			lastCursor.close();
			lastCursor = null;
		}
		if (data != null) {
			data.close();
		}
		if (databaseHelper != null) {
			databaseHelper.close();
		}

	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		if (lastCursor != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(lastCursor);
		}
		
		if (takeContentChanged() || lastCursor == null) {
			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		// Only the helper is closed here; lastCursor stays set for the next onStartLoading.
		if (databaseHelper != null) {
			databaseHelper.close();
		}
	}

	/**
	 * Handles a request to reset the Loader: the kept cursor and the helper are closed.
	 */
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (lastCursor != null) {
			lastCursor.close();
			lastCursor = null;
		}
	}

}
