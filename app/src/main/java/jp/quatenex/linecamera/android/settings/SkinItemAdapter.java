/*
 * Rows follow SkinType.values() order, so a position is the enum ordinal, while the item id and
 * the selected check use each type's value. The caller sets the selected value and the radio
 * listener before rows are bound. Every row shown with a visible new mark passes its type to
 * addDisableNewMark.
 */
package jp.quatenex.linecamera.android.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.adapter.NewMarkAdapter;
import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;

/**
 * The skin list of the skin settings: one row per SkinType with its radio button (selected for the
 * chosen skin) and a new mark for skins not seen yet. The row's holder is tagged on the radio's
 * parent.
 */
public class SkinItemAdapter extends NewMarkAdapter<SkinType> {

    /**
     * The holder is stored as the row view's tag; item lets code holding the tag find the skin
     * that was bound.
     */
    public static class ListItemHolder {
        public SkinType item;
        public ImageView radioBtn;
        public TextView title;
        public View newMark;
    }

    private final LayoutInflater inflater;
    /**
     * Compared with SkinType.value, not with a position.
     */
    private int selectedValue;
    private View.OnClickListener radioBtnClickListener;

    public SkinItemAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setSelectedValue(int selectedValue) {
        this.selectedValue = selectedValue;
    }

    public void setRadioBtnClickListener(View.OnClickListener listener) {
        radioBtnClickListener = listener;
    }

    /** The position of the first skin with a new mark, 0 when there is none. */
    public int getFirstNewMark() {
        // Scans in the same order as the rows, so the index is a list position.
        SkinType[] types = SkinType.values();
        for (int i = 0; i < types.length; i++) {
            if (isNewMarkVisible(types[i])) {
                return i;
            }
        }
        return 0;
    }

    public void onDestroy() {
        // Rows bound after this get no click listener; rows already bound keep the old one until
        // they are bound again.
        radioBtnClickListener = null;
    }

    private boolean isNewMarkVisible(SkinType type) {
        return NewMarkHelper.instance().isNewMarkVisible(type.value, NewMarkType.SKIN);
    }

    @Override
    public int getCount() {
        return SkinType.values().length;
    }

    @Override
    public Object getItem(int position) {
        return SkinType.values()[position];
    }

    @Override
    public long getItemId(int position) {
        return SkinType.values()[position].value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.skin_list_item, parent, false);
            holder = new ListItemHolder();
            holder.radioBtn = (ImageView) convertView.findViewById(R.id.skin_item_radio);
            holder.title = (TextView) convertView.findViewById(R.id.skin_item_title);
            // The style is applied only when a row is inflated, because recycled rows keep it.
            ResType.TEXT.apply(StyleGuide.SETTING_LABEL, holder.title);
            holder.newMark = convertView.findViewById(R.id.skin_item_newmark);
            convertView.setTag(holder);
        } else {
            holder = (ListItemHolder) convertView.getTag();
        }
        SkinType type = SkinType.values()[position];
        // Set again on every call, because a recycled view may have shown another skin.
        holder.item = type;
        holder.title.setText(type.name());
        holder.radioBtn.setSelected(type.value == selectedValue);
        // Set on every bind, so recycled rows pick up the current listener, including null after
        // onDestroy.
        holder.radioBtn.setOnClickListener(radioBtnClickListener);
        if (isNewMarkVisible(type)) {
            holder.newMark.setVisibility(View.VISIBLE);
            addDisableNewMark(type);
        } else {
            holder.newMark.setVisibility(View.GONE);
        }
        return convertView;
    }
}
