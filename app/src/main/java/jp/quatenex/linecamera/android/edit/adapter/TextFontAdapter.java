/*
 * Flattens the fonts supplied by FontListHelper, or a history list, into separator and font rows,
 * which getView binds with two recycled view types. Each constructor builds its list at once, and
 * the make methods can be called again to rebuild it. None of them notifies the list view, so the
 * caller must do so after a rebuild. A section folded in genericSectionMap contributes only its
 * separator. The static loadTypeface is also used by TextDownloadFontAdapter to draw downloaded
 * fonts.
 */
package jp.quatenex.linecamera.android.edit.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.edit.helper.FontListHelper;
import jp.quatenex.linecamera.android.edit.model.TextTabType;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;
import jp.quatenex.linecamera.android.resource.model.font.GenericFont;

/**
 * The font lists of the text screens: on the font tab the user's own fonts, the downloaded fonts
 * and the device's fonts, each a foldable section; on the history tab the recently used fonts.
 * Each font row shows the typed text in that font; the row's tag is its FontViewHolder.
 */
public class TextFontAdapter extends BaseAdapter {

    /**
     * Both values must stay below getViewTypeCount, which returns 2.
     */
    private static final int TYPE_SEPARATOR = 0;
    private static final int TYPE_FONT = 1;

    /** One row: a section separator, or a font. */
    public static class FontListItem {
        public final long sectionId;
        public final String separatorName;
        public final FontListHelper.FontInfo fontInfo;

        FontListItem(long sectionId, String separatorName, FontListHelper.FontInfo fontInfo) {
            this.sectionId = sectionId;
            this.separatorName = separatorName;
            this.fontInfo = fontInfo;
        }

        /**
         * Separator rows are exactly those built without font info.
         */
        boolean isSeparator() {
            return fontInfo == null;
        }
    }

    /**
     * The text view is looked up once, when the row is inflated. fontListItem is reset on every
     * bind, so a click handler sees the current row.
     */
    public static class FontViewHolder {
        public FontListItem fontListItem;
        TextView fontText;
    }

    private final Activity owner;
    private final TextTabType tabType;
    private final FontListHelper fontListHelper;
    private final String previewFontText;
    private final Map<Long, GenericSectionMeta> genericSectionMap;
    private final View.OnLongClickListener longClickListener;
    private final List<FontListItem> overallList = new ArrayList<FontListItem>();

    public TextFontAdapter(Activity owner, TextTabType tabType, FontListHelper fontListHelper, String previewFontText,
                           Map<Long, GenericSectionMeta> genericSectionMap) {
        this.owner = owner;
        this.tabType = tabType;
        this.fontListHelper = fontListHelper;
        this.previewFontText = previewFontText;
        this.genericSectionMap = genericSectionMap;
        // The font tab passes no long-click listener, so binding clears any listener on each font
        // row.
        this.longClickListener = null;
        makeOverallList();
    }

    /**
     * Used for the history tab. fontHistoryList is read once here and not kept.
     */
    public TextFontAdapter(Activity owner, TextTabType tabType, FontListHelper fontListHelper, String previewFontText,
                           ArrayList<GenericFont> fontHistoryList, Map<Long, GenericSectionMeta> genericSectionMap,
                           View.OnLongClickListener longClickListener) {
        this.owner = owner;
        this.tabType = tabType;
        this.fontListHelper = fontListHelper;
        this.previewFontText = previewFontText;
        this.genericSectionMap = genericSectionMap;
        this.longClickListener = longClickListener;
        makeHistoryOverallList(fontHistoryList);
    }

    /** Font tab: my fonts, downloaded fonts and device fonts. */
    public void makeOverallList() {
        overallList.clear();
        // Sections appear in this order. The downloaded and device sections take their fold state
        // from the section ids FONT_DOWNLOAED_ALL and FONT_DOWNLOAED_DEVICE.
        addSection(GenericSectionType.TEXT_MY_FONTS.getSectionId(), owner.getString(R.string.text_font_section_my_fonts), fontListHelper.getMyFontList());
        addSection(GenericSectionType.FONT_DOWNLOAED_ALL.getSectionId(), owner.getString(R.string.text_font_section_downloaded), fontListHelper.getDownloadedFontList());
        addSection(GenericSectionType.FONT_DOWNLOAED_DEVICE.getSectionId(), owner.getString(R.string.text_font_section_device), fontListHelper.getSystemFontList());
    }

    /** History tab: the used fonts that are still on the device, most recent first. */
    public void makeHistoryOverallList(List<GenericFont> fontHistoryList) {
        overallList.clear();
        List<FontListHelper.FontInfo> list = new ArrayList<FontListHelper.FontInfo>();
        if (fontHistoryList != null) {
            for (GenericFont font : fontHistoryList) {
                File path = font.getFontPath();
                // Entries whose font file is gone are dropped. For example, three entries with one
                // deleted file give a separator and two rows. If no entry is left, the list stays
                // empty with no separator.
                if (path != null && path.isFile()) {
                    // The entry's fontName becomes the display name shown in the row.
                    list.add(new FontListHelper.FontInfo(font, font.fontName));
                }
            }
        }
        if (!list.isEmpty()) {
            addSection(GenericSectionType.TEXT_HISTORY.getSectionId(), owner.getString(R.string.text_font_section_history), list);
        }
    }

    private void addSection(long sectionId, String name, List<FontListHelper.FontInfo> fonts) {
        // A null or empty section adds nothing, not even a separator.
        if (fonts == null || fonts.isEmpty()) {
            return;
        }
        overallList.add(new FontListItem(sectionId, name, null));
        if (SeparatorBinder.isFolded(genericSectionMap, sectionId)) {
            return;
        }
        for (FontListHelper.FontInfo info : fonts) {
            overallList.add(new FontListItem(sectionId, name, info));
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
        // Positions serve as ids, so an id changes when the list is rebuilt.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return overallList.get(position).isSeparator() ? TYPE_SEPARATOR : TYPE_FONT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FontListItem item = overallList.get(position);
        LayoutInflater inflater = LayoutInflater.from(owner);
        if (item.isSeparator()) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.camera_section_separator_item, parent, false);
            }
            // showPopup is true for every separator on the history tab, and on the font tab only
            // for the my-fonts section.
            boolean folded = SeparatorBinder.isFolded(genericSectionMap, item.sectionId);
            boolean showPopup = tabType == TextTabType.HISTORY
                    || item.sectionId == GenericSectionType.TEXT_MY_FONTS.getSectionId();
            SeparatorBinder.bind((ViewGroup) convertView, item.sectionId, item.separatorName, folded, true, showPopup);
            return convertView;
        }
        FontViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.camera_text_font_item, parent, false);
            holder = new FontViewHolder();
            holder.fontText = (TextView) convertView.findViewById(R.id.font_item_text);
            convertView.setTag(holder);
        } else {
            holder = (FontViewHolder) convertView.getTag();
        }
        holder.fontListItem = item;
        // A null or blank preview text falls back to the font's display name, which also serves as
        // the content description.
        holder.fontText.setText(previewFontText == null || previewFontText.trim().length() == 0
                ? item.fontInfo.displayName : previewFontText);
        // A new typeface is created from the font file on every bind.
        holder.fontText.setTypeface(loadTypeface(item.fontInfo.genericFont.getFontPath()));
        holder.fontText.setContentDescription(item.fontInfo.displayName);
        holder.fontText.setOnLongClickListener(longClickListener);
        // The row layout is shared with the download list, and here both of its buttons are always
        // hidden.
        convertView.findViewById(R.id.font_item_download_btn).setVisibility(View.GONE);
        convertView.findViewById(R.id.font_item_delete_btn).setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Returns Typeface.DEFAULT for a null path, a path that is not a plain file, or a file that
     * createFromFile rejects with a RuntimeException. It is package-private so that the download
     * list can use it.
     */
    static Typeface loadTypeface(File path) {
        try {
            if (path != null && path.isFile()) {
                return Typeface.createFromFile(path);
            }
        } catch (RuntimeException e) {
            // an unreadable font file shows in the default face
        }
        return Typeface.DEFAULT;
    }
}
