/*
 * Turns its single child through the view rotation and translation properties, not through a
 * drawing matrix. onFinishInflate takes the first child and puts its pivot at the top-left.
 * onMeasure measures the child with swapped specs at 90 and 270, sizes this layout to the turned
 * bounds, and sets translation and rotation so the turned child lands inside them. onLayout gives
 * the child its unturned size. On versions before Honeycomb setOrientation changes nothing, so
 * orientation stays 0.
 */
package jp.quatenex.common.android.utils.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RotatableLayout extends ViewGroup implements Rotatable {

	protected View child;
	private int orientation;

	public RotatableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(android.R.color.transparent);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Needs at least one inflated child; any further children are never measured or laid out.
		child = getChildAt(0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// With the pivot at the origin, rotation turns the child about its top-left corner,
			// which the translations in onMeasure offset.
			child.setPivotX(0);
			child.setPivotY(0);
		}

	}

	@Override
	protected void onLayout(boolean change, int left, int top, int right, int bottom) {
		int w = right - left;
		int h = bottom - top;
		switch (orientation) {
		case 0:
		case 180: {
			child.layout(0, 0, w, h);
			break;
		}
		case 90:
		case 270: {
			child.layout(0, 0, h, w);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = 0;
		int h = 0;
		// An angle other than 0, 90, 180 or 270 (for example a negative one) leaves both sizes at
		// 0.
		switch (orientation) {
		case 0:
		case 180: {
			measureChild(child, widthSpec, heightSpec);
			w = child.getMeasuredWidth();
			h = child.getMeasuredHeight();
			break;
		}
		case 90:
		case 270: {
			measureChild(child, heightSpec, widthSpec);
			w = child.getMeasuredHeight();
			h = child.getMeasuredWidth();
			break;
		}
		default:
			break;
		}
		setMeasuredDimension(w, h);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			switch (orientation) {
			case 0: {
				child.setTranslationX(0);
				child.setTranslationY(0);
				break;
			}
			case 90: {
				child.setTranslationX(0);
				// For example, parent 400x600 with child 600x400: turning -90 about the origin
				// puts the child at y -600..0, and shifting by h = 600 brings it back to 0..600.
				child.setTranslationY(h);
				break;
			}
			case 180: {
				child.setTranslationX(w);
				child.setTranslationY(h);
				break;
			}
			case 270: {
				child.setTranslationX(w);
				child.setTranslationY(0);
				break;
			}
			default:
				break;

			}
			// The negative angle turns counter-clockwise, which the translation chosen for each
			// case assumes.
			child.setRotation(-orientation);
		}
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	@Override
	public void setOrientation(int orientation, boolean animation) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The modulo keeps large angles in range: 450 becomes 90.
			this.orientation = orientation % 360;
			requestLayout();
		}
	}

}
