/*
 * Builds the info panel for one MediaItem read from the arguments under "gallery.const.photoItem".
 * The close button is wired first, then each row is filled from the item or from its file, and the
 * not-available string stands in wherever a value is missing. When the item is null, the rows keep
 * the layout's own texts. The item's file, when it has a path, supplies the name, the file size
 * and the folder, and for photos the pixel size read from the image header.
 */
package jp.quatenex.linecamera.android.gallery.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.fragment.LoggingV4Fragment;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;

/**
 * Details of one photo or video, over the pager: name, date taken, size in pixels, file size,
 * path and location. Back (or its close button) returns to the pager.
 */
public class InfoFragment extends LoggingV4Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_info_fragment, container, false);
        // Taps must not fall through to the pager below.
        view.setClickable(true);
        // The arguments bundle must be set before the view is created; item is null when the key
        // is absent.
        MediaItem item = getArguments().getParcelable("gallery.const.photoItem");

        ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through the activity's back handling, so the close button and the Back
                // key leave the panel the same way.
                getActivity().onBackPressed();
            }
        });

        // The early return comes after the close button is wired, so an empty panel can still be
        // closed.
        if (item == null) {
            return view;
        }
        // A null path means there is no file, so the name falls back to mCaption and the size and
        // path rows show not available.
        File file = item.mFilePath == null ? null : new File(item.mFilePath);

        String name = file != null ? file.getName() : item.mCaption;
        setText(view, R.id.info_name, name);

        // Date taken is already in milliseconds, while date added is in seconds and is scaled; for
        // example, 1500000000 s becomes 1500000000000 ms, and 1000L keeps that product in long. A
        // result of 0 means neither date is valid.
        long dateInMs = item.isDateTakenValid() ? item.mDateTakenInMs
                : item.isDateAddedValid() ? item.mDateAddedInSec * 1000L : 0;
        // Date and time come from the device's locale and 12/24-hour setting, joined by one space.
        setText(view, R.id.info_date, dateInMs > 0
                ? DateFormat.getDateFormat(getActivity()).format(new Date(dateInMs)) + " "
                        + DateFormat.getTimeFormat(getActivity()).format(new Date(dateInMs))
                : getString(R.string.gallery_not_available));

        String resolution = null;
        if (!item.isVideo() && file != null && file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds, decodeFile reads only the header and fills outWidth and
            // outHeight without allocating pixels; a file it cannot decode leaves them not
            // positive, so the row shows not available.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(item.mFilePath, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                resolution = options.outWidth + " x " + options.outHeight;
            }
        }
        setText(view, R.id.info_resolution, resolution != null ? resolution : getString(R.string.gallery_not_available));

        // The length is read only for an existing file; Formatter picks the unit for the device
        // locale.
        setText(view, R.id.info_size, file != null && file.exists()
                ? Formatter.formatFileSize(getActivity(), file.length()) : getString(R.string.gallery_not_available));
        // Shows the containing folder, not the full path.
        setText(view, R.id.info_path, file != null ? file.getParent() : getString(R.string.gallery_not_available));
        // Locale.US keeps the decimal point as "." on every device; for example, 12.5 and -3.25
        // become "12.500000, -3.250000".
        setText(view, R.id.info_location, item.isLatLongValid()
                ? String.format(Locale.US, "%.6f, %.6f", item.mLatitude, item.mLongitude)
                : getString(R.string.gallery_not_available));
        return view;
    }

    /**
     * id must name a TextView in this layout, or the cast fails.
     */
    private static void setText(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }
}
