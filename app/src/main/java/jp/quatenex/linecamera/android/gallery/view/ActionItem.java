package jp.quatenex.linecamera.android.gallery.view;

import android.graphics.drawable.Drawable;

import jp.quatenex.linecamera.android.gallery.enums.SortType;

/**
 * One entry of a QuickAction menu: the sort type it picks, its title and icon, and whether it is
 * the current choice.
 */
public class ActionItem {
    private final SortType actionId;
    private final String title;
    private final Drawable icon;
    private boolean selected;

    public ActionItem(SortType actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    public SortType getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
