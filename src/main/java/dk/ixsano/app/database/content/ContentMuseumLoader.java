/*
 * Loads the museum pages through a freshly opened DatabaseHelper, closes any helper left from an
 * earlier load first, and keeps the resulting cursor in the inherited lastCursor field.
 */
package dk.ixsano.app.database.content;

import android.content.Context;
import android.database.Cursor;

import dk.ixsano.app.database.AsyncCursorTaskLoader;
import dk.ixsano.app.database.DatabaseHelper;

public class ContentMuseumLoader extends AsyncCursorTaskLoader {

	public ContentMuseumLoader(Context context) {
		super(context);
	}

	public Cursor loadInBackground() {
		if (databaseHelper != null) {
			databaseHelper.close();
		}
		databaseHelper = new DatabaseHelper(context);
		lastCursor = databaseHelper.getMuseumPages();
		return lastCursor;
	}

}
