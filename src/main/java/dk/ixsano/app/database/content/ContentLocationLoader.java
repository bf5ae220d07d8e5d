/*
 * Loads the content of the location whose geoID is fixed at construction, closing any earlier
 * helper before opening a new one and keeping the cursor in lastCursor.
 */
package dk.ixsano.app.database.content;

import android.content.Context;
import android.database.Cursor;

import dk.ixsano.app.database.AsyncCursorTaskLoader;
import dk.ixsano.app.database.DatabaseHelper;

public class ContentLocationLoader extends AsyncCursorTaskLoader {

	private int geoID;

	public ContentLocationLoader(Context context, int geoID) {
		super(context);
		this.geoID = geoID;
	}

	public Cursor loadInBackground() {
		if (databaseHelper != null) {
			databaseHelper.close();
		}
		databaseHelper = new DatabaseHelper(context);
		lastCursor = databaseHelper.getLocationContent(geoID);
		return lastCursor;

	}

}
