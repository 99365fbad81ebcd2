/*
 * Draws the rectangle that the stamp given to show returns from getFocusRect(true), on top of the
 * view's own image; hide drops the stamp, so onDraw draws nothing more. drawDashRect changes the
 * one shared paint's path effect. Corner ticks are drawn only while drawTick is on and the frame
 * is solid.
 */
package jp.quatenex.linecamera.android.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.quatenex.linecamera.android.edit.stamp.StampObject;

/**
 * Draws the frame around the focused stamp: a solid frame, with corner ticks in focus mode, or a
 * dashed one.
 */
public class FocusImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private StampObject stamp;
	private boolean drawTick;
	private boolean dashRect;

	public FocusImageView(Context context) {
		super(context);
		init();
	}

	public FocusImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FocusImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFFFFFFF);
		// The stroke is two density-independent pixels wide, for example 6 pixels at density 3.
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void show(StampObject stamp) {
		this.stamp = stamp;
		setVisibility(VISIBLE);
		invalidate();
	}

	public void hide() {
		this.stamp = null;
		setVisibility(GONE);
	}

	public void setDrawTick(boolean drawTick) {
		this.drawTick = drawTick;
		invalidate();
	}

	public void drawDashRect(boolean dash) {
		this.dashRect = dash;
		// Dashes of 10 pixels with gaps of 6; null brings back a solid line.
		paint.setPathEffect(dash ? new DashPathEffect(new float[] { 10, 6 }, 0) : null);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (stamp == null) {
			return;
		}
		RectF r = stamp.getFocusRect(true);
		canvas.drawRect(r, paint);
		if (drawTick && !dashRect) {
			// Ticks are an eighth of the shorter side, taken as an absolute value in case the rect
			// is inverted, so a 160 by 80 rect gets ticks of 10, drawn only at the top-left and
			// bottom-right corners.
			float t = Math.min(Math.abs(r.width()), Math.abs(r.height())) / 8;
			canvas.drawLine(r.left, r.top, r.left + t, r.top, paint);
			canvas.drawLine(r.left, r.top, r.left, r.top + t, paint);
			canvas.drawLine(r.right, r.bottom, r.right - t, r.bottom, paint);
			canvas.drawLine(r.right, r.bottom, r.right, r.bottom - t, paint);
		}
	}
}
