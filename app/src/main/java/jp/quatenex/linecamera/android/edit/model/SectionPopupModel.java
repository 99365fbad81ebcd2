/*
 * Builds the rows of a section popup. Callers first collect the entries that apply with
 * makeSectionPopupTypes, then ask each entry for its row view and its row height. They pass the
 * same list to both calls, so the view and the height agree on whether a separator comes first.
 * Each row is a vertical LinearLayout with an optional separator and a centred label that runs the
 * entry's click listener.
 */
package jp.quatenex.linecamera.android.edit.model;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.quatenex.linecamera.android.R;

/**
 * One entry of a section's popup menu (delete, detail, edit, intro, website) and what a tap on it
 * does. Entries after the first are drawn with a separator line above them.
 */
public class SectionPopupModel {

	public enum SectionPopupType {
		DELETE(R.string.section_popup_delete),
		DETAIL(R.string.section_popup_detail),
		EDIT(R.string.section_popup_edit),
		INTRO(R.string.section_popup_intro),
		WEBSITE(R.string.section_popup_website);

		public final int textResId;

		private SectionPopupType(int textResId) {
			this.textResId = textResId;
		}
	}

	public final SectionPopupType type;
	public final View.OnClickListener onClickListener;

	public SectionPopupModel(SectionPopupType type, View.OnClickListener onClickListener) {
		this.type = type;
		this.onClickListener = onClickListener;
	}

	/** The given entries in order, without the nulls (options that do not apply). */
	public static ArrayList<SectionPopupModel> makeSectionPopupTypes(SectionPopupModel... models) {
		ArrayList<SectionPopupModel> list = new ArrayList<SectionPopupModel>();
		for (SectionPopupModel model : models) {
			if (model != null) {
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * The position comes from indexOf, which uses equals; this class does not override it, so that
	 * means the same instance. An entry missing from the list gives -1 and so has no separator.
	 */
	private boolean hasSeparator(ArrayList<SectionPopupModel> models) {
		return models.indexOf(this) > 0;
	}

	/**
	 * Example: with middleViewHeight 48 and separatorViewHeight 1, the first entry is 48 high and
	 * every later one is 49.
	 */
	public int getViewHeight(int middleViewHeight, int separatorViewHeight, ArrayList<SectionPopupModel> models) {
		return middleViewHeight + (hasSeparator(models) ? separatorViewHeight : 0);
	}

	public View getView(Context context, ArrayList<SectionPopupModel> models) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The separator is added before the label, so the line sits above the label inside the
		// row.
		if (hasSeparator(models)) {
			View separator = new View(context);
			separator.setBackgroundResource(R.color.section_popup_separator);
			layout.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					context.getResources().getDimensionPixelSize(R.dimen.section_popup_separator_hieght)));
		}
		TextView textView = new TextView(context);
		textView.setText(type.textResId);
		textView.setGravity(Gravity.CENTER);
		textView.setOnClickListener(onClickListener);
		layout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				context.getResources().getDimensionPixelSize(R.dimen.section_popup_middle_view_hieght)));
		return layout;
	}
}
