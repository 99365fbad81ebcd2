/*
 * Builds a popup menu from ActionItems: each addActionItem appends a TextView to one LinearLayout,
 * and that layout is the PopupWindow's whole content. A tap marks only that item as selected, in
 * both the ActionItem list and the views, reports its position and SortType to the click listener,
 * then dismisses the popup. Every dismissal, whether by tap or by a touch outside, reaches the
 * optional OnDismissListener through the window's own dismiss listener.
 */
package jp.quatenex.linecamera.android.gallery.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.gallery.enums.SortType;
import jp.quatenex.linecamera.android.gallery.util.ImageUtil;

/**
 * A small popup menu under an anchor view; orientation 0 lays the items out in a row, any other
 * value in a column. A tap on an item reports it and closes the menu.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        /**
         * pos is the item's index in the order the items were added.
         */
        void onItemClick(QuickAction source, int pos, SortType actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context context;
    /**
     * Indexes here match the child indexes of track, because addActionItem adds to both; the click
     * loop relies on that match.
     */
    private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
    private final LinearLayout track;
    private final PopupWindow window;
    private OnActionItemClickListener onActionItemClickListener;
    private OnDismissListener onDismissListener;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        track.setBackgroundColor(Color.WHITE);
        // The window is focusable and allows outside touches, so a tap outside it closes it; the
        // transparent background drawable is set for that outside-touch handling.
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss();
                }
            }
        });
    }

    public void addActionItem(final ActionItem item) {
        actionItems.add(item);
        // The index is captured when the item is added, which is why the list must only grow.
        final int pos = actionItems.size() - 1;
        TextView view = new TextView(context);
        int padding = ImageUtil.dipsToPixels(12);
        view.setPadding(padding, padding, padding, padding);
        view.setText(item.getTitle());
        view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setSelected(item.isSelected());
        // The green and dark grey pair is repeated in the click loop, so a colour change must be
        // made in both places.
        view.setTextColor(item.isSelected() ? Color.rgb(0x00, 0xB9, 0x00) : Color.DKGRAY);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing every other item makes the menu single-choice.
                for (int i = 0; i < track.getChildCount(); i++) {
                    TextView child = (TextView) track.getChildAt(i);
                    boolean selected = (i == pos);
                    actionItems.get(i).setSelected(selected);
                    child.setSelected(selected);
                    child.setTextColor(selected ? Color.rgb(0x00, 0xB9, 0x00) : Color.DKGRAY);
                }
                if (onActionItemClickListener != null) {
                    onActionItemClickListener.onItemClick(QuickAction.this, pos, item.getActionId());
                }
                // Dismissal comes after the listener call, so the listener runs while the popup is
                // still showing.
                dismiss();
            }
        });
        track.addView(view);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.onActionItemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    public void show(View anchor) {
        window.showAsDropDown(anchor);
    }

    public void dismiss() {
        // The isShowing check makes dismiss a no-op when the popup is not shown.
        if (window.isShowing()) {
            window.dismiss();
        }
    }
}
