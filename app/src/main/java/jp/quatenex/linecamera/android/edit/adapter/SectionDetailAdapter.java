package jp.quatenex.linecamera.android.edit.adapter;

import android.app.Activity;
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
import jp.quatenex.linecamera.android.activity.param.SectionDetailParam;
import jp.quatenex.linecamera.android.common.model.DownloadButtonType;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.edit.util.EditImageDownloader;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionDetail;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionSummary;

/**
 * One page of the shop's section detail: a header (name, author, description, the download
 * button in its current state and the homepage button), the items' thumbnails COLUMNS to a row,
 * and the other sections of the same series when there are any.
 */
public class SectionDetailAdapter extends BaseAdapter {

    static final int COLUMNS = 4;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_THUMBS = 1;
    private static final int TYPE_SERIES = 2;

    private final Activity owner;
    private final AbstractSectionDetail sectionDetail;
    private final ArrayList<String> urlList;
    private final View.OnClickListener downloadBtnClickListener;
    private final View.OnClickListener homepageBtnClickListener;
    private final SectionDetailParam sectionDetailParam;
    private final ImageDownloader thumbDownloader;
    private final List<StampSectionSummary> series = new ArrayList<StampSectionSummary>();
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
        this.thumbDownloader = EditImageDownloader.getDownloader(resourceType.getThumbImageDownloaderName(ResourceType.LocationType.REMOTE));
    }

    public DownloadButtonType getDownloadButtonType() {
        return downloadButtonType;
    }

    public void setDownloadBtnType(DownloadButtonType type) {
        this.downloadButtonType = type;
    }

    /** The other sections of the series, listed under the thumbnails. */
    public void setSectionSeriesContainer(List<StampSectionSummary> seriesList) {
        series.clear();
        if (seriesList != null) {
            for (StampSectionSummary summary : seriesList) {
                if (summary.id != sectionDetail.getSectionId()) {
                    series.add(summary);
                }
            }
        }
        notifyDataSetChanged();
    }

    private int getThumbRowCount() {
        return (urlList.size() + COLUMNS - 1) / COLUMNS;
    }

    @Override
    public int getCount() {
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
            int start = (position - 1) * COLUMNS;
            for (int i = 0; i < COLUMNS; i++) {
                ImageView thumb = (ImageView) convertView.findViewById(ids[i]);
                if (start + i < urlList.size()) {
                    thumb.setVisibility(View.VISIBLE);
                    if (thumbDownloader != null) {
                        thumbDownloader.download(urlList.get(start + i), thumb);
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
            StampSectionSummary summary = series.get(position - 1 - getThumbRowCount());
            ((TextView) convertView.findViewById(R.id.section_detail_series_name)).setText(summary.name);
        }
        return convertView;
    }

    private void bindHeader(View view) {
        ((TextView) view.findViewById(R.id.section_detail_name)).setText(sectionDetail.name);
        ((TextView) view.findViewById(R.id.section_detail_author)).setText(sectionDetail.author);
        ((TextView) view.findViewById(R.id.section_detail_description)).setText(sectionDetail.description);
        Button downloadBtn = (Button) view.findViewById(R.id.section_detail_download_btn);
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
        boolean hasLink = sectionDetail.link != null && sectionDetail.link.length() > 0;
        homepageBtn.setVisibility(hasLink ? View.VISIBLE : View.GONE);
        homepageBtn.setOnClickListener(homepageBtnClickListener);
    }
}
