/*
 * Treats every child as Checkable and offers index-based access plus bulk read, write, copy and
 * compare of their checked states. setCheckableFromUser(false) intercepts all touches, so the user
 * cannot toggle children while code still can.
 */
package jp.quatenex.linecamera.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;

/**
 * LinearLayout which contains checkable children.
 */
public class CheckableLinearLayout extends LinearLayout {
	/**
	 * When true, every touch is intercepted here and never reaches the children.
	 */
	private boolean isInterceptTouchEvent;

	public CheckableLinearLayout(Context context) {
		super(context);
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The index must name an existing child that implements Checkable; otherwise the lookup yields
	 * null or the cast fails.
	 */
	public boolean isChecked(int index) {
		Checkable c = (Checkable)getChildAt(index);
		return c.isChecked();
	}

	public void setChecked(int index, boolean checked) {
		Checkable c = (Checkable)getChildAt(index);
		c.setChecked(checked);
	}

	public int getCheckedCount() {
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			Checkable c = (Checkable)getChildAt(i);
			if (c.isChecked()) {
				count++;
			}
		}
		return count;
	}

	public boolean[] getCheckedArray() {
		final boolean[] array = new boolean[getChildCount()];
		for (int i = 0; i < getChildCount(); i++) {
			Checkable c = (Checkable)getChildAt(i);
			array[i] = c.isChecked();
		}
		return array;
	}

	/**
	 * The array needs at least one entry per child; extra entries are ignored.
	 */
	public void setCheckedArray(boolean[] array) {
		for (int i = 0; i < getChildCount(); i++) {
			Checkable c = (Checkable)getChildAt(i);
			c.setChecked(array[i]);
		}
	}

	public void setCheckableFromUser(boolean checkable) {
		isInterceptTouchEvent = !checkable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isInterceptTouchEvent || super.onInterceptTouchEvent(ev);
	}

	/**
	 * Copies by index. that must have at least as many children, and only this layout's children
	 * change.
	 */
	public void copyFrom(final CheckableLinearLayout that) {
		for (int i = 0; i < getChildCount(); i++) {
			Checkable c1 = (Checkable)getChildAt(i);
			Checkable c2 = (Checkable)that.getChildAt(i);
			c1.setChecked(c2.isChecked());
		}
	}

	/**
	 * Different child counts give false. Otherwise the result is true only when each pair at the
	 * same index has the same state, so two empty layouts count as the same.
	 */
	public boolean isSame(CheckableLinearLayout that) {
		boolean result = false;
		if (getChildCount() == that.getChildCount()) {
			result = true;
			for (int i = 0; i < getChildCount(); i++) {
				Checkable c1 = (Checkable)getChildAt(i);
				Checkable c2 = (Checkable)that.getChildAt(i);
				if (c1.isChecked() != c2.isChecked()) {
					return false;
				}
			}
			return true;
		}
		return result;
	}

	/**
	 * Every child must be a CompoundButton; the same listener is attached to each.
	 */
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		for (int i = 0; i < getChildCount(); i++) {
			CompoundButton c = (CompoundButton)getChildAt(i);
			c.setOnCheckedChangeListener(listener);
		}
	}

	public void applyStyle() {
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			ResType.BG.apply(StyleGuide.BEAUTY_FACE, v);
		}
	}
}
