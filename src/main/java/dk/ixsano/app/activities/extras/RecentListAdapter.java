/*
 * Binds a list of RecentLocation entries to rows of the locations_list_row layout, showing each
 * entry's title, time and date, a scaled thumbnail from assets and a check icon. getView inflates
 * a row only when no recycled view is given, caches its child views in a ViewHolder stored as the
 * row's tag, then fills that holder from the entry at the given position.
 */
package dk.ixsano.app.activities.extras;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.ixsano.app.R;
import dk.ixsano.app.util.AppConstants;
import dk.ixsano.app.util.Utility;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RecentListAdapter extends ArrayAdapter<RecentLocation> {
    private final Activity activity;
    private final List<RecentLocation> recentLocations;

    /**
     * Caches a row's child views so recycled rows skip repeated findViewById lookups; one instance
     * lives in each row's tag.
     */
    private static class ViewHolder {
        public ImageView imageView;
        public TextView titleView;
        public TextView dateView;
        public ImageView checked;
    }

    public RecentListAdapter(Activity activity, List<RecentLocation> recentLocations) {
        super(activity, R.layout.locations_list_row, recentLocations);
        this.recentLocations = recentLocations;
        this.activity = activity;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.locations_list_row, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) rowView.findViewById(R.id.thumbnail_imageview);
            viewHolder.titleView = (TextView) rowView.findViewById(R.id.title);
            viewHolder.dateView = (TextView) rowView.findViewById(R.id.distance);
            viewHolder.checked = (ImageView) rowView.findViewById(R.id.checked_imageview);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // A null entry leaves the row untouched, so a recycled row keeps whatever it showed
        // before.
        RecentLocation recentLocation = recentLocations.get(position);
        if(recentLocation != null) {
            holder.titleView.setText(recentLocation.getTitle());
            // Time goes on the first line and day-month-year on the second; a quarter past nine
            // shows as 9:15, with no leading zero on the hour.
            SimpleDateFormat df = new SimpleDateFormat ("H:mm \ndd-MM-yyyy", Locale.ENGLISH);
            holder.dateView.setText(df.format(recentLocation.getDate()));

            // The thumbnail is decoded from the entry's asset at THUMBNAIL_SIZE by THUMBNAIL_SIZE
            // on every bind, with no caching between calls.
            Bitmap bm = Utility.getBitmapFromAssetWithScale(activity, recentLocation.getFilename(), AppConstants.THUMBNAIL_SIZE, AppConstants.THUMBNAIL_SIZE);
            holder.imageView.setImageBitmap(bm);

            holder.checked.setVisibility(View.VISIBLE);
        }
        return rowView;
    }

}
