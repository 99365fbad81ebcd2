/*
 * Turns a font overview container into one flat list of typed rows, which a ListView draws through
 * getView. Either makeOverallList or makeOverallListForDelete must run before the list is shown.
 * Both clear overallList and set deleteMode, which getView reads to choose between the delete
 * button and the new mark. The downloaded sections are built first so that their font ids can drop
 * the same fonts from the downloadable sections. Fold state comes from genericSectionMap through
 * SeparatorBinder, and a folded section keeps only its separator row. Sample image views gathered
 * while binding stay in imageViewSet until prepareFolding releases them.
 */
package jp.quatenex.linecamera.android.edit.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.TextFontDownloadListActivity;
import jp.quatenex.linecamera.android.common.adapter.NewMarkAdapter;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.edit.model.ErrorType;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;
import jp.quatenex.linecamera.android.resource.model.font.FontOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.font.LocaledDownloadedFont;
import jp.quatenex.linecamera.android.resource.model.font.LocaledFont;

/**
 * The server font list of the download tab: the downloaded fonts (selectable), then the fonts
 * that can still be downloaded (with their sample image and a download button), each grouped by
 * language (app, device, English) in foldable sections; an error row when the list could not be
 * loaded. The delete screen uses it for one section of downloaded fonts with delete buttons.
 */
public class TextDownloadFontAdapter extends NewMarkAdapter<LocaledFont> {

    /**
     * Each constant's ordinal is the view type returned by getItemViewType, so a recycled view
     * always comes from a row of the same kind. Adding a constant raises getViewTypeCount with it.
     */
    public enum ListRowType {
        SEPARATOR, DOWNLOADED, DOWNLOADABLE, ERROR
    }

    /**
     * One list row. Only the font field that matches type is set: downloadedFont for DOWNLOADED
     * and downloadableFont for DOWNLOADABLE. Neither is set for SEPARATOR or ERROR.
     */
    public static class ListItem {
        public final ListRowType type;
        public final long genericSectionId;
        /**
         * Section title. On font rows it repeats the title of their separator, and it is null for
         * the error row and for delete-mode rows.
         */
        public final String separatorName;
        public LocaledDownloadedFont downloadedFont;
        public LocaledFont downloadableFont;

        ListItem(ListRowType type, long genericSectionId, String separatorName) {
            this.type = type;
            this.genericSectionId = genericSectionId;
            this.separatorName = separatorName;
        }
    }

    /**
     * Tag of separator and font row views, so a click handler can read the bound item. Separator
     * rows get a fresh holder on each bind, while font rows reuse theirs.
     */
    public static class FontViewHolder {
        public ListItem item;
    }

    /**
     * Rebuilt from scratch by each make call. A list position indexes straight into it.
     */
    public final List<ListItem> overallList = new ArrayList<ListItem>();
    /**
     * Image views handed to the downloader. A set holds a recycled view that is bound many times
     * only once, until prepareFolding releases and clears them.
     */
    private final HashSet<ImageView> imageViewSet = new HashSet<ImageView>();

    private final Activity owner;
    private final ImageDownloader imageDownloader;
    private final String previewFontText;
    private final Map<Long, GenericSectionMeta> genericSectionMap;
    private final ErrorType errorType;
    private final TextFontDownloadListActivity.OnRefreshListener onRefreshListener;
    /**
     * False after makeOverallList and true after makeOverallListForDelete. In delete mode, font
     * rows show a delete button and never a new mark.
     */
    private boolean deleteMode;

    public TextDownloadFontAdapter(Activity owner, ImageDownloader imageDownloader, String previewFontText,
                                   Map<Long, GenericSectionMeta> genericSectionMap, ErrorType errorType,
                                   TextFontDownloadListActivity.OnRefreshListener onRefreshListener) {
        this.owner = owner;
        this.imageDownloader = imageDownloader;
        this.previewFontText = previewFontText;
        this.genericSectionMap = genericSectionMap;
        // A null error type is treated as DEFAULT, and with DEFAULT no error row is ever added.
        this.errorType = errorType == null ? ErrorType.DEFAULT : errorType;
        this.onRefreshListener = onRefreshListener;
    }

    public void makeOverallList(FontOverviewContainer container) {
        overallList.clear();
        // Resetting here means that returning from the delete list needs only this call.
        deleteMode = false;
        // With no fonts, the list is either empty or holds the single error row, and no sections
        // are built.
        if (container == null || container.isEmpty()) {
            if (errorType != ErrorType.DEFAULT) {
                overallList.add(new ListItem(ListRowType.ERROR, 0, null));
            }
            return;
        }
        // Filled by the downloaded sections before the downloadable ones read it. For example, if
        // font 7 is downloaded, a downloadable list [7, 9] shows only 9.
        Set<Long> downloadedIds = new HashSet<Long>();
        addDownloaded(GenericSectionType.FONT_DOWNLOAED_USER, R.string.text_font_section_app_language, container.downloadedListWithAppLang, downloadedIds);
        addDownloaded(GenericSectionType.FONT_DOWNLOAED_DEVICE, R.string.text_font_section_device_language, container.downloadedListWithSystemLang, downloadedIds);
        addDownloaded(GenericSectionType.FONT_DOWNLOAED_ALL, R.string.text_font_section_english, container.downloadedListWithEngLang, downloadedIds);
        addDownloadable(GenericSectionType.FONT_DOWNLOADABLE_USER, R.string.text_font_section_app_language, container.listWithAppLang, downloadedIds);
        addDownloadable(GenericSectionType.FONT_DOWNLOADABLE_DEVICE, R.string.text_font_section_device_language, container.listWithSystemLang, downloadedIds);
        addDownloadable(GenericSectionType.FONT_DOWNLOADABLE_ALL, R.string.text_font_section_english, container.listWithEngLang, downloadedIds);
    }

    /** Releases the sample images before the rows are rebuilt for a fold or unfold. */
    public void prepareFolding(FontOverviewContainer container) {
        ImageCacheHelper.releaseBitmapInHashSet(imageViewSet);
        imageViewSet.clear();
    }

    /**
     * Builds a flat list without separators. Every font goes under the given section id, and a
     * null list leaves the list empty.
     */
    public void makeOverallListForDelete(List<LocaledDownloadedFont> fontList, long genericSectionId) {
        overallList.clear();
        deleteMode = true;
        if (fontList == null) {
            return;
        }
        for (LocaledDownloadedFont font : fontList) {
            ListItem item = new ListItem(ListRowType.DOWNLOADED, genericSectionId, null);
            item.downloadedFont = font;
            overallList.add(item);
        }
    }

    private void addDownloaded(GenericSectionType section, int nameRes, List<LocaledDownloadedFont> fonts, Set<Long> downloadedIds) {
        if (fonts == null || fonts.isEmpty()) {
            return;
        }
        long sectionId = section.getSectionId();
        // The title joins the downloaded label and the language label with " - ".
        String name = owner.getString(R.string.text_font_section_downloaded) + " - " + owner.getString(nameRes);
        overallList.add(new ListItem(ListRowType.SEPARATOR, sectionId, name));
        boolean folded = SeparatorBinder.isFolded(genericSectionMap, sectionId);
        for (LocaledDownloadedFont font : fonts) {
            // Ids are collected even when the section is folded, so a folded downloaded font still
            // stays out of the downloadable sections.
            downloadedIds.add(font.getId());
            if (!folded) {
                ListItem item = new ListItem(ListRowType.DOWNLOADED, sectionId, name);
                item.downloadedFont = font;
                overallList.add(item);
            }
        }
    }

    private void addDownloadable(GenericSectionType section, int nameRes, List<LocaledFont> fonts, Set<Long> downloadedIds) {
        List<LocaledFont> list = new ArrayList<LocaledFont>();
        if (fonts != null) {
            for (LocaledFont font : fonts) {
                if (!downloadedIds.contains(font.getId())) {
                    list.add(font);
                }
            }
        }
        // A section that is null, or whose fonts are all downloaded, gets no separator at all.
        if (list.isEmpty()) {
            return;
        }
        long sectionId = section.getSectionId();
        String name = owner.getString(nameRes);
        overallList.add(new ListItem(ListRowType.SEPARATOR, sectionId, name));
        // A folded section keeps its separator, so it can be unfolded, but none of its font rows.
        if (SeparatorBinder.isFolded(genericSectionMap, sectionId)) {
            return;
        }
        for (LocaledFont font : list) {
            ListItem item = new ListItem(ListRowType.DOWNLOADABLE, sectionId, name);
            item.downloadableFont = font;
            overallList.add(item);
        }
    }

    @Override
    public int getCount() {
        return overallList.size();
    }

    @Override
    public Object getItem(int position) {
        return overallList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id is not stable across a rebuild.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return ListRowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return overallList.get(position).type.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = overallList.get(position);
        LayoutInflater inflater = LayoutInflater.from(owner);
        switch (item.type) {
            case SEPARATOR: {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.camera_section_separator_item, parent, false);
                }
                // The fold state is read on every bind, so a recycled separator follows the
                // current genericSectionMap.
                boolean folded = SeparatorBinder.isFolded(genericSectionMap, item.genericSectionId);
                boolean downloaded = GenericSectionType.isDownloadedFontSection(item.genericSectionId);
                SeparatorBinder.bind((ViewGroup) convertView, item.genericSectionId, item.separatorName, folded, true, downloaded);
                FontViewHolder holder = new FontViewHolder();
                holder.item = item;
                convertView.setTag(holder);
                return convertView;
            }
            case ERROR: {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.camera_font_error_item, parent, false);
                }
                TextView message = (TextView) convertView.findViewById(R.id.font_error_text);
                // A message id of 0 shows empty text instead of looking up a resource.
                message.setText(errorType.messageResId == 0 ? "" : owner.getString(errorType.messageResId));
                Button retry = (Button) convertView.findViewById(R.id.font_error_retry_btn);
                // The listener is replaced on each bind, so a recycled error row holds only one.
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onRefreshListener != null) {
                            onRefreshListener.onRefresh(true, false);
                        }
                    }
                });
                return convertView;
            }
            default:
                break;
        }
        // Only DOWNLOADED and DOWNLOADABLE rows reach here. They share one layout, but each is
        // recycled only within its own view type, and both paths tag the view with a
        // FontViewHolder.
        FontViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.camera_text_font_item, parent, false);
            holder = new FontViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (FontViewHolder) convertView.getTag();
        }
        holder.item = item;
        TextView text = (TextView) convertView.findViewById(R.id.font_item_text);
        ImageView image = (ImageView) convertView.findViewById(R.id.font_item_image);
        View downloadBtn = convertView.findViewById(R.id.font_item_download_btn);
        View deleteBtn = convertView.findViewById(R.id.font_item_delete_btn);
        View newMark = convertView.findViewById(R.id.new_mark);
        // Hidden first, because a recycled view may still show the mark from an earlier row.
        newMark.setVisibility(View.GONE);
        if (item.type == ListRowType.DOWNLOADED) {
            LocaledDownloadedFont font = item.downloadedFont;
            text.setVisibility(View.VISIBLE);
            // A null or blank preview text, such as "  ", falls back to the font name. The name
            // always goes into the content description.
            text.setText(previewFontText == null || previewFontText.trim().length() == 0 ? font.getName() : previewFontText);
            text.setContentDescription(font.getName());
            text.setTypeface(TextFontAdapter.loadTypeface(font.getFontFile()));
            image.setVisibility(View.GONE);
            downloadBtn.setVisibility(View.GONE);
            deleteBtn.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
            // The listener is told each time the mark is drawn, so the same font can be reported
            // again when its row is rebound.
            if (!deleteMode && onRefreshListener != null && onRefreshListener.isNewDownloadedFont(font.getId())) {
                newMark.setVisibility(View.VISIBLE);
                onRefreshListener.onNewDownloadedFontVisible(font.getId());
            }
        } else {
            LocaledFont font = item.downloadableFont;
            text.setVisibility(View.VISIBLE);
            text.setText(font.getName());
            image.setVisibility(View.VISIBLE);
            // Without a downloader or a URL the image is cleared, so a recycled row does not keep
            // another font's sample.
            if (imageDownloader != null && font.getImageUrl() != null) {
                imageDownloader.download(font.getImageUrl(), image);
                imageViewSet.add(image);
            } else {
                image.setImageDrawable(null);
            }
            downloadBtn.setVisibility(View.VISIBLE);
            deleteBtn.setVisibility(View.GONE);
            // For downloadable fonts the new mark is decided by NewMarkHelper. When the mark
            // shows, the font is passed to addDisableNewMark from NewMarkAdapter.
            if (NewMarkHelper.instance().isNewMarkVisible(font.getId(), NewMarkType.TEXT)) {
                newMark.setVisibility(View.VISIBLE);
                addDisableNewMark(font);
            }
        }
        return convertView;
    }
}
