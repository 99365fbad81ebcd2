package jp.quatenex.linecamera.android.edit.beauty;

import android.content.Context;
import android.util.AttributeSet;

import jp.quatenex.linecamera.android.common.widget.AdapterLinearLayout;

/**
 * The row of touch tool buttons of a touch tab.
 */
public class TouchButtonsList extends AdapterLinearLayout<TouchOperationUIType> {
	public TouchButtonsList(Context context) {
		super(context);
	}

	public TouchButtonsList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
