package jp.quatenex.linecamera.android.resource.model.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A corner of the frame where a sticker is drawn, flush with the edges.
 */
public enum FrameStickerPositionType {
	LEFT_TOP(false, false),
	RIGHT_TOP(true, false),
	LEFT_BOTTOM(false, true),
	RIGHT_BOTTOM(true, true);

	private final boolean right;
	private final boolean bottom;

	private FrameStickerPositionType(boolean right, boolean bottom) {
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Draws the sticker into the corner of a width x height canvas.
	 */
	public void drawSticker(int width, int height, Canvas canvas, Bitmap sticker, Paint paint) {
		float x = right ? width - sticker.getWidth() : 0;
		float y = bottom ? height - sticker.getHeight() : 0;
		canvas.drawBitmap(sticker, x, y, paint);
	}
}
