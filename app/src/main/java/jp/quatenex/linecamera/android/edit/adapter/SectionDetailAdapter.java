/*
 * Lays out a section's shop detail as list rows. Position 0 is the header, followed by the rows of
 * sample thumbnails, then the rows of item thumbnails from urlList, then one row per other section
 * of the series. Each call computes the mapping from position to content afresh from the sample
 * count, the URL count and the series list. getCount, getItemViewType and getView therefore agree
 * as long as those values don't change between calls. The download button's look follows
 * downloadButtonType, which the owner sets. Series rows appear once setSectionSeriesContainer is
 * called, and tapping a sample thumbnail starts SampleImageActivity.
 */
package jp.quatenex.linecamera.android.edit.adapter;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.SampleImageActivity;
import jp.quatenex.linecamera.android.activity.param.SectionDetailParam;
import jp.quatenex.linecamera.android.common.model.DownloadButtonType;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.edit.util.EditImageDownloader;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionDetail;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionSummary;

/**
 * One page of the shop's section detail: a header (name, author, description, the download
 * button in its current state and the homepage button), the sample images' thumbnails (a tap
 * opens them large) and the items' thumbnails, COLUMNS to a row, and the other sections of the
 * same series when there are any.
 */
public class SectionDetailAdapter extends BaseAdapter {

    /**
     * Cells per thumbnail row; must match the four thumbnail ids used in getView.
     */
    static final int COLUMNS = 4;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_THUMBS = 1;
    private static final int TYPE_SERIES = 2;

    private final Activity owner;
    private final AbstractSectionDetail sectionDetail;
    /**
     * Item thumbnail URLs; a null list becomes an empty one, so the row counts never need a null
     * check.
     */
    private final ArrayList<String> urlList;
    private final View.OnClickListener downloadBtnClickListener;
    private final View.OnClickListener homepageBtnClickListener;
    private final SectionDetailParam sectionDetailParam;
    private final ImageDownloader thumbDownloader;
    /**
     * Sections of the series other than this one, in the order given.
     */
    private final List<StampSectionSummary> series = new ArrayList<StampSectionSummary>();
    /**
     * Starts as an enabled download button until the owner sets another state.
     */
    private DownloadButtonType downloadButtonType = DownloadButtonType.FREE_DOWNLOAD;

    public SectionDetailAdapter(Activity owner, AbstractSectionDetail sectionDetail, ArrayList<String> urlList,
                                View.OnClickListener downloadBtnClickListener, View.OnClickListener homepageBtnClickListener,
                                SectionDetailParam sectionDetailParam, ResourceType resourceType) {
        this.owner = owner;
        this.sectionDetail = sectionDetail;
        this.urlList = urlList == null ? new ArrayList<String>() : urlList;
        this.downloadBtnClickListener = downloadBtnClickListener;
        this.homepageBtnClickListener = homepageBtnClickListener;
        this.sectionDetailParam = sectionDetailParam;
        // Thumbnails are fetched with the downloader registered for this resource type's remote
        // thumbnails; getView skips loading when none is returned.
        this.thumbDownloader = EditImageDownloader.getDownloader(resourceType.getThumbImageDownloaderName(ResourceType.LocationType.REMOTE));
    }

    public DownloadButtonType getDownloadButtonType() {
        return downloadButtonType;
    }

    public void setDownloadBtnType(DownloadButtonType type) {
        // Only stores the state; the header shows it the next time it is bound, for instance after
        // notifyDataSetChanged.
        this.downloadButtonType = type;
    }

    /** The other sections of the series, listed under the thumbnails. */
    public void setSectionSeriesContainer(List<StampSectionSummary> seriesList) {
        series.clear();
        if (seriesList != null) {
            for (StampSectionSummary summary : seriesList) {
                // Drops the section being shown, matched by id, so it doesn't list itself as part
                // of its own series.
                if (summary.id != sectionDetail.getSectionId()) {
                    series.add(summary);
                }
            }
        }
        notifyDataSetChanged();
    }

    private int getSampleRowCount() {
        // Ceiling division: 5 sample images give (5 + 3) / 4 = 2 rows, and 0 images give 0 rows.
        return (sectionDetail.getSampleImageListSize() + COLUMNS - 1) / COLUMNS;
    }

    private int getThumbRowCount() {
        // Sample rows and item rows are rounded up separately, so sample and item thumbnails never
        // share a row.
        return getSampleRowCount() + (urlList.size() + COLUMNS - 1) / COLUMNS;
    }

    @Override
    public int getCount() {
        // Example: 5 samples, 6 URLs and 2 series sections give 1 + (2 + 2) + 2 = 7 rows.
        return 1 + getThumbRowCount() + series.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        // With the example counts, positions 1 to 4 are thumbnail rows and positions 5 and 6 are
        // series rows.
        return position <= getThumbRowCount() ? TYPE_THUMBS : TYPE_SERIES;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(owner);
        int type = getItemViewType(position);
        if (type == TYPE_HEADER) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.camera_section_detail_header_item, parent, false);
            }
            bindHeader(convertView);
        } else if (type == TYPE_THUMBS) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.camera_section_detail_thumb_row, parent, false);
            }
            int[] ids = {R.id.section_detail_thumb_1, R.id.section_detail_thumb_2, R.id.section_detail_thumb_3, R.id.section_detail_thumb_4};
            // Positions 1 to sampleRows are sample rows, and later thumbnail rows index urlList
            // from 0 again. Example with 2 sample rows: position 2 starts at sample 4, and
            // position 3 starts at URL (3 - 1 - 2) * 4 = 0.
            boolean sample = position <= getSampleRowCount();
            int start = (position - 1 - (sample ? 0 : getSampleRowCount())) * COLUMNS;
            int size = sample ? sectionDetail.getSampleImageListSize() : urlList.size();
            for (int i = 0; i < COLUMNS; i++) {
                final ImageView thumb = (ImageView) convertView.findViewById(ids[i]);
                final int index = start + i;
                // The listener is replaced on every bind because a recycled view may move between
                // sample and item rows; index is the position within the whole sample list, which
                // openSampleImages needs.
                thumb.setOnClickListener(!sample ? null : new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSampleImages(thumb, index);
                    }
                });
                thumb.setClickable(sample);
                if (index < size) {
                    thumb.setVisibility(View.VISIBLE);
                    if (thumbDownloader != null) {
                        thumbDownloader.download(sample ? sectionDetail.getSampleTumbnailImage(index) : urlList.get(index), thumb);
                    }
                } else {
                    thumb.setImageDrawable(null);
                    thumb.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.camera_section_detail_series_item, parent, false);
            }
            // Series rows come after the header and all thumbnail rows, so position 5 in the
            // example maps to series index 0.
            StampSectionSummary summary = series.get(position - 1 - getThumbRowCount());
            ((TextView) convertView.findViewById(R.id.section_detail_series_name)).setText(summary.name);
        }
        return convertView;
    }

    /** Opens the sample images large at the tapped one, growing out of its thumbnail. */
    private void openSampleImages(ImageView thumb, int index) {
        int[] location = new int[2];
        // These are the on-screen bounds of the tapped thumbnail; every ImageInfo below gets the
        // same bounds and size, not those of its own thumbnail.
        thumb.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + thumb.getWidth(), location[1] + thumb.getHeight());
        Drawable drawable = thumb.getDrawable();
        // Uses the loaded drawable's intrinsic size, or the view's own size when there is no
        // drawable yet or its intrinsic width is not positive.
        Size size = drawable != null && drawable.getIntrinsicWidth() > 0
                ? new Size(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()) : new Size(thumb);
        ArrayList<SampleImageActivity.ImageInfo> infos = new ArrayList<SampleImageActivity.ImageInfo>();
        for (int i = 0; i < sectionDetail.getSampleImageListSize(); i++) {
            infos.add(new SampleImageActivity.ImageInfo(sectionDetail.getSampleTumbnailImage(i), sectionDetail.getSampleImage(i), rect, size));
        }
        // index selects the sample the viewer opens on.
        SampleImageActivity.startActivity(owner, infos, index);
    }

    private void bindHeader(View view) {
        ((TextView) view.findViewById(R.id.section_detail_name)).setText(sectionDetail.name);
        ((TextView) view.findViewById(R.id.section_detail_author)).setText(sectionDetail.author);
        ((TextView) view.findViewById(R.id.section_detail_description)).setText(sectionDetail.description);
        Button downloadBtn = (Button) view.findViewById(R.id.section_detail_download_btn);
        // The listener is set in every state; the disabled states block taps through
        // setEnabled(false), and GONE hides the button.
        downloadBtn.setOnClickListener(downloadBtnClickListener);
        switch (downloadButtonType) {
            case GONE:
                downloadBtn.setVisibility(View.GONE);
                break;
            case FREE_DOWNLOAD:
                downloadBtn.setVisibility(View.VISIBLE);
                downloadBtn.setEnabled(true);
                downloadBtn.setText(R.string.section_detail_download);
                break;
            case DISABLE_DOWNLOAD:
                downloadBtn.setVisibility(View.VISIBLE);
                downloadBtn.setEnabled(false);
                downloadBtn.setText(R.string.section_detail_download);
                break;
            case DOWNLOADING:
                downloadBtn.setVisibility(View.VISIBLE);
                downloadBtn.setEnabled(false);
                downloadBtn.setText(R.string.section_detail_downloading);
                break;
            case DOWNLOADED:
                downloadBtn.setVisibility(View.VISIBLE);
                downloadBtn.setEnabled(false);
                downloadBtn.setText(R.string.section_detail_downloaded);
                break;
        }
        View homepageBtn = view.findViewById(R.id.section_detail_homepage_btn);
        // The homepage button appears only when the link is non-empty.
        boolean hasLink = sectionDetail.link != null && sectionDetail.link.length() > 0;
        homepageBtn.setVisibility(hasLink ? View.VISIBLE : View.GONE);
        homepageBtn.setOnClickListener(homepageBtnClickListener);
    }
}
