package jp.quatenex.linecamera.android.edit.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.edit.helper.SectionPopupHelper;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;

/**
 * Binds the section separator row (R.layout.camera_section_separator_item) that the deco list
 * screens share: the title, the fold button and the popup button. The row's tag is the section
 * id, and its separator_name_tag the title, which the screens' fold and delete handlers read.
 */
final class SeparatorBinder {

    private SeparatorBinder() {
    }

    static boolean isFolded(Map<Long, GenericSectionMeta> sectionMap, long sectionId) {
        GenericSectionMeta meta = sectionMap == null ? null : sectionMap.get(sectionId);
        return meta != null && meta.folded;
    }

    static void bind(ViewGroup view, long sectionId, String title, boolean folded, boolean showFoldBtn, boolean showPopupBtn) {
        view.setTag(sectionId);
        view.setTag(R.id.separator_name_tag, title);
        ((TextView) view.findViewById(R.id.separator_title)).setText(title);
        SectionPopupHelper.setPopupButton(sectionId, title, view, folded, showFoldBtn, showPopupBtn, false);
        view.findViewById(R.id.new_mark).setVisibility(View.GONE);
    }
}
