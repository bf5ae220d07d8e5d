/*
 * Shows one picture with its caption and an "image N of M" header, all read from the arguments
 * bundle. The host activity must implement OnFragmentClickListener: onAttach casts the activity to
 * it, onCreateView reports the new view to it, and any click on the view is passed on to it.
 */
package dk.ixsano.app.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import dk.ixsano.app.R;
import dk.ixsano.app.util.AppConstants;
import dk.ixsano.app.util.Utility;

public class FullscreenPicturesFragment extends SherlockFragment implements View.OnClickListener {

	public static final String[] PROJECTION = { AppConstants.BUNDLE_FILENAME, AppConstants.BUNDLE_DESCRIPTION };
	public static final Class<?>[] PROJECTION_CLASSES = { String.class, String.class };

	private OnFragmentClickListener mCallback;

	// Container Activity must implement this interface
	public interface OnFragmentClickListener {
		public void onFragmentClick(View v);

		public void onFragmentCreated(View view);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final Bundle bundle = getArguments();

		int position = bundle.getInt(AppConstants.BUNDLE_POSITION);
		int count = bundle.getInt(AppConstants.BUNDLE_COUNT);

		final String filename = bundle.getString(AppConstants.BUNDLE_FILENAME);
		String description = bundle.getString(AppConstants.BUNDLE_DESCRIPTION);

		final View view = inflater.inflate(R.layout.picture_w_caption, null);
		final ImageView image = (ImageView) view.findViewById(R.id.thumbnail_imageview);
		TextView textTop = (TextView) view.findViewById(R.id.thumbnail_texttop);
		TextView textBottom = (TextView) view.findViewById(R.id.thumbnail_textbottom);

		// Position is zero-based, so position 0 of 3 reads "Billede 1 af 3"; with a count below
		// one the header is hidden but still takes up its space.
		if (count >= 1) {
			textTop.setText("Billede " + (position + 1) + " af " + count);
		} else {
			textTop.setVisibility(View.INVISIBLE);
			textTop.setBackgroundColor(Color.TRANSPARENT);
		}

		// An empty description hides the caption; the description must not be null, because its
		// length is read.
		if (description.length() > 0) {
			textBottom.setText(description);
		} else {
			textBottom.setVisibility(View.INVISIBLE);
			textBottom.setBackgroundColor(Color.TRANSPARENT);
		}

		view.setOnClickListener(this);

		// Decoding waits for layout so the image view's size is known for scaling; the result is
		// set even if it is null.
		image.post(new Runnable() {
			public void run() {
				image.setImageBitmap(Utility.getBitmapFromAssetWithScale(getActivity(), filename, image.getWidth(), image.getHeight()));
			}
		});

		mCallback.onFragmentCreated(view);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// A host that does not implement the interface fails here with a message that names
			// the activity.
			mCallback = (OnFragmentClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentClickListener");
		}
	}

	@Override
	public void onClick(View v) {
		// Send the event to the host activity
		mCallback.onFragmentClick(v);
	}
}
