package jp.quatenex.linecamera.android.gallery.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import jp.quatenex.linecamera.android.R;

/**
 * A date header of the photo grid (also the sticky header over it): the day and its photo count.
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView date;
    public TextView count;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        date = (TextView) itemView.findViewById(R.id.header_date);
        count = (TextView) itemView.findViewById(R.id.header_count);
    }
}
