/*
 * Contract for a text color picker: callers set the color, enable its seek bars and fill type,
 * configure the thickness seek bar, and receive color, width and HSV-move events through
 * OnStatusChangedListener; the constants give seek bar maxima and outline defaults.
 */
package jp.quatenex.linecamera.android.edit.widget;

import android.view.View;

public interface TextColorPicker {
	
	static final int STROKE_MAX_PROGRESS = 20;
	static final int OUT_LINE_MAX_PROGRESS = 50  ;
	static final int DEFAULT_OUT_LINE_PROGRESS = 25;
	static final int DEFAULT_OUT_LINE_WIDTH = 5;
	
	
	public void setColor(int color);

	public void setSeekbarEnabled(boolean enabled);

	public void setOnColorChangedListener(OnStatusChangedListener listener);
	
	public void setThicknessSeekBarProperties(int mode, int width,
			boolean enable);
	
	public void setFillTypeEnabled(boolean enabled);
	
	
	public interface OnStatusChangedListener {

		public void onColorChanged(int color);

		public void onOutlineWidthChanged(int newWidth);

		public void onStrokeWidthChanged(int newWidth);
		
		public void onMoveHSVColorPicker();
	}
	
	public View getAnimationLayout();
	public View getSeekBarLayout();

}
