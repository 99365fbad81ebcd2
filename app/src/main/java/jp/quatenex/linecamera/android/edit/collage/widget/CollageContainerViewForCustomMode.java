package jp.quatenex.linecamera.android.edit.collage.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrlImpl;

/**
 * Holds the collage layout view; in custom mode the collage is shown smaller inside it.
 */
public class CollageContainerViewForCustomMode extends RelativeLayout {
	private CollageLayoutView collageLayoutView;

	public CollageContainerViewForCustomMode(Context context) {
		super(context);
	}

	public CollageContainerViewForCustomMode(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Activity owner, CollageCtrlImpl controller, CollageLayoutView collageLayoutView) {
		this.collageLayoutView = collageLayoutView;
	}

	/**
	 * Lays the frames out again after the custom layout changed.
	 */
	public void requestCustomLayout() {
		if (collageLayoutView != null) {
			collageLayoutView.requestCollageLayout();
		}
		requestLayout();
	}
}
