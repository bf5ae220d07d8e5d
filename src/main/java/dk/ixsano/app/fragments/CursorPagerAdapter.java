/*
 * Turns each cursor row into a page fragment. getItem moves the cursor to the requested position,
 * creates the fragment class by reflection, and copies the columns into its arguments by index,
 * using parallel arrays of keys and types. swapCursor replaces the cursor and closes the old one.
 * getCount reports zero while the cursor is null or closed.
 */
package dk.ixsano.app.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import dk.ixsano.app.util.AppConstants;

public class CursorPagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter {

	private Cursor cursor;
	private final String[] projection;
	private final Class<?>[] projectionClasses;
	private final Class<F> fragmentClass;
	private String fullScreenLoader;
	/**
	 * -1 never equals a real count, so the first getCount call records the count and notifies the
	 * adapter.
	 */
	private int lastCount = -1;

	public CursorPagerAdapter(FragmentManager fm, Class<F> fragmentClass, String[] projection, Class<?>[] projectionClass, String fullScreenLoader, Cursor cursor) {
		super(fm);

		this.fragmentClass = fragmentClass;
		this.projection = projection;
		this.projectionClasses = projectionClass;
		this.cursor = cursor;
		this.fullScreenLoader = fullScreenLoader;

		notifyDataSetChanged();
	}

	public F getItem(int pos) {

		if (this.cursor == null || pos >= cursor.getCount()) {
			return null;
		} else {
			cursor.moveToPosition(pos);
			Fragment frag;
			try {
				frag = this.fragmentClass.newInstance();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			Bundle args = new Bundle();

			// Column i of the cursor is read for key i, so the cursor's column order must match
			// the projection; a type other than String, Integer, Float or Double throws.
			for (int i = 0; i < projection.length; i++) {
				if (projectionClasses[i].equals(String.class)) {
					args.putString(projection[i], cursor.getString(i));
				} else if (projectionClasses[i].equals(Integer.class)) {
					args.putInt(projection[i], cursor.getInt(i));
				} else if (projectionClasses[i].equals(Float.class)) {
					args.putFloat(projection[i], cursor.getFloat(i));
				}else if (projectionClasses[i].equals(Double.class)) {
					args.putDouble(projection[i], cursor.getDouble(i));
				}else {
					throw new RuntimeException("Bundle type and projection does not match String or Integer");
				}
			}

			args.putInt(AppConstants.BUNDLE_COUNT, getCount());
			args.putInt(AppConstants.BUNDLE_POSITION, pos);
			args.putString(AppConstants.BUNDLE_PICTURE_LOADER, fullScreenLoader);
			frag.setArguments(args);
			return (F) frag;
		}
	}

	@Override
	public int getCount() {
		int count;
		if (this.cursor != null && !this.cursor.isClosed()) {
			count = this.cursor.getCount();
		} else {
			count = 0;
		}

		if (count != lastCount) {
			lastCount = count;
			notifyDataSetChanged();
		}

		return count;

	}

	/**
	 * The adapter switches to the new cursor and is notified before the old cursor is closed, so
	 * it already points at the new data when the close happens.
	 */
	public synchronized void swapCursor(Cursor c) {
		if (c != null) {
			c.moveToFirst();
		}
		Cursor oldCursor = cursor;
		this.cursor = c;
		notifyDataSetChanged();
		if (oldCursor != null && !oldCursor.isClosed()) {
			oldCursor.close();
		}

	}

	public Cursor getCursor() {
		return cursor;
	}

}
