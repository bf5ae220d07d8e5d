/*
 * Ties the cached cursor and the database helper to the loader lifecycle. Start delivers any
 * cached cursor and queries only when there is none or the content changed. Stop closes the
 * helper. Reset and cancel close the cached cursor and clear it, so the next start queries again.
 */
package dk.ixsano.app.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the content loaders. A subclass opens databaseHelper and keeps its result in lastCursor,
 * so a restart can deliver it again without a new query.
 */
public abstract class AsyncCursorTaskLoader extends AsyncTaskLoader<Cursor> {
	protected Context context;
	protected DatabaseHelper databaseHelper;
	protected Cursor lastCursor;

	public AsyncCursorTaskLoader(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void onCanceled(Cursor data) {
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

	@Override
	protected void onStartLoading() {
		if (lastCursor != null) {
			deliverResult(lastCursor);
		}
		// A cached cursor is delivered first even when a content change will replace it, so the
		// old rows show until the new query ends.
		if (takeContentChanged() || lastCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		if (databaseHelper != null) {
			databaseHelper.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Called directly so that a reset also closes the helper.
		onStopLoading();
		if (lastCursor != null) {
			lastCursor.close();
			lastCursor = null;
		}
	}
}
