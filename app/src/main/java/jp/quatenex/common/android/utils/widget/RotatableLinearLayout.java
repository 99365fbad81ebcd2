/*
 * Draws its children turned about its centre by the angle a RotatableHelper reports, and passes
 * orientation changes on to that helper.
 */
package jp.quatenex.common.android.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RotatableLinearLayout extends LinearLayout implements Rotatable {

	RotatableHelper helper = new RotatableHelper(this);

	public RotatableLinearLayout(Context context) {
		super(context);
	}

	public RotatableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOrientation(int degree, boolean animation) {
		helper.setOrientation(degree, animation);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Only drawing is turned: layout and touch coordinates stay unturned, and integer division
		// puts the centre of a 301-pixel width at 150.
		canvas.rotate(-helper.updateCurrentDegreeAndView(), getWidth() / 2, getHeight() / 2);
		super.dispatchDraw(canvas);
	}
}
