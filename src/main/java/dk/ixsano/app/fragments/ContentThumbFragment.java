/*
 * Shows one content page as a title, a text and an optional thumbnail, reading every value from
 * its arguments bundle. onCreateView fills in the texts and hides the thumbnail area when the page
 * has no pictures. onStart decodes the thumbnail once the layout has a size. A click on the
 * thumbnail opens FullscreenPicturesActivity with the page ID and the picture loader name taken
 * from the arguments.
 */
package dk.ixsano.app.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import dk.ixsano.app.R;
import dk.ixsano.app.activities.FullscreenPicturesActivity;
import dk.ixsano.app.util.AppConstants;
import dk.ixsano.app.util.Utility;

public class ContentThumbFragment extends SherlockFragment implements View.OnClickListener {

	/**
	 * Argument keys in the same order as the cursor columns, with PROJECTION_CLASSES giving each
	 * key's type, so CursorPagerAdapter can copy one cursor row into this fragment's bundle.
	 */
	public static final String[] PROJECTION = { AppConstants.BUNDLE_PAGE_ID, AppConstants.BUNDLE_TITLE,
			AppConstants.BUNDLE_FILENAME, AppConstants.BUNDLE_NO_OF_PICTURES, AppConstants.BUNDLE_TEXT };
	public static final Class<?>[] PROJECTION_CLASSES = { Integer.class, String.class, String.class, Integer.class, String.class };
	private int pageID;
	private String fullscreenLoader;

	public ContentThumbFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.content_thumb, null);
		TextView textViewtitle = (TextView) view.findViewById(R.id.content_title);
		final ImageView image = (ImageView) view.findViewById(R.id.thumbnail_imagebutton);
		TextView textViewdescription = (TextView) view.findViewById(R.id.content_description);
		TextView textViewBottom = (TextView) view.findViewById(R.id.thumbnail_textbottom);
		final View thumbnailLayout = view.findViewById(R.id.thumbnail_layout);

		Bundle bundle = this.getArguments();
		pageID = bundle.getInt(AppConstants.BUNDLE_PAGE_ID);
		String title = bundle.getString(AppConstants.BUNDLE_TITLE);
		String text = bundle.getString(AppConstants.BUNDLE_TEXT);
		final int noOfPictures = bundle.getInt(AppConstants.BUNDLE_NO_OF_PICTURES);
		fullscreenLoader = bundle.getString(AppConstants.BUNDLE_PICTURE_LOADER);

		textViewtitle.setText(title);

		textViewdescription.setText(text);

		// The label is plural for more than one picture and singular for exactly one; with zero
		// pictures, or a missing count read as 0, the thumbnail area is hidden and no click
		// listener is set.
		if (noOfPictures > 1) {
			textViewBottom.setText(noOfPictures + " billeder");
			image.setOnClickListener(this);
		} else if (noOfPictures == 1) {
			textViewBottom.setText(noOfPictures + " billede");
			image.setOnClickListener(this);
		} else {
			thumbnailLayout.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onStart() {
		Bundle bundle = this.getArguments();
		final String filename = bundle.getString(AppConstants.BUNDLE_FILENAME);
		final ImageView image = (ImageView) getView().findViewById(R.id.thumbnail_imagebutton);
		final View thumbnailLayout = getView().findViewById(R.id.thumbnail_layout);

		// Posting defers decoding until after layout, when the thumbnail area has a width and
		// height to scale to; a null bitmap leaves the image unchanged.
		image.post(new Runnable() {
			public void run() {
				// height and width should be known
				Bitmap bitmap = Utility.getBitmapFromAssetWithScale(getActivity(), filename, thumbnailLayout.getWidth(), thumbnailLayout.getHeight());
				if (bitmap != null) {
					image.setImageBitmap(bitmap);
				}
			}
		});

		super.onStart();
	}

	// This method is called when user clicks on thumbnail.
	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		bundle.putString(AppConstants.BUNDLE_PICTURE_LOADER, fullscreenLoader);
		bundle.putInt(AppConstants.BUNDLE_PAGE_ID, pageID);
		Utility.startActivity(FullscreenPicturesActivity.class, getActivity(), bundle);
	}

}
