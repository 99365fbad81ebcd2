package jp.quatenex.linecamera.android.common.widget.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Covers everything outside the crop rect with the background colour, so the photo shows only
 * inside it. open() shows the curtain, close() takes it away (e.g. during animations).
 */
public class CurtainView extends View {

	private final RectF curtainRect = new RectF();
	private final Paint paint = new Paint();
	private boolean opened = true;
	private boolean hasCurtain;

	public CurtainView(Context context) {
		super(context);
		paint.setColor(Color.WHITE);
	}

	public CurtainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
	}

	/** The colour of the curtain; the view itself keeps no background. */
	@Override
	public void setBackgroundColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setCurtain(RectF rect) {
		if (rect == null) {
			return;
		}
		curtainRect.set(rect);
		hasCurtain = true;
		invalidate();
	}

	public void open() {
		opened = true;
		invalidate();
	}

	public void close() {
		opened = false;
		invalidate();
	}

	public boolean isOpened() {
		return opened;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!opened || !hasCurtain) {
			return;
		}
		Path outside = new Path();
		outside.setFillType(Path.FillType.EVEN_ODD);
		outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		outside.addRect(curtainRect, Path.Direction.CW);
		canvas.drawPath(outside, paint);
	}
}
