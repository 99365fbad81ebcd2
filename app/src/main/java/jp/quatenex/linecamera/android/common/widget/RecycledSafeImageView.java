/*
 * Guards ImageView drawing against a bitmap that was recycled elsewhere: before each draw, if the
 * drawable is a BitmapDrawable whose bitmap is recycled, it logs the view id in hex and drops the
 * image, then draws as ImageView normally would.
 */
package jp.quatenex.linecamera.android.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.quatenex.android.commons.lang.LogObject;

public class RecycledSafeImageView extends ImageView {
	
	private static final LogObject LOG = new LogObject("njapp");

	public RecycledSafeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RecycledSafeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecycledSafeImageView(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		if(d == null) {
			super.onDraw(canvas);
			return;
		}
		if(d instanceof BitmapDrawable == false) {
			super.onDraw(canvas);
			return;
		}
		BitmapDrawable bd = (BitmapDrawable)d;
		Bitmap b = bd.getBitmap();
		if(b != null) {
			if(b.isRecycled()) {
				LOG.warn(String.format("=== Bitmap in ImageView is Recycled at %x ===", getId()));
				// Clearing the image first keeps super.onDraw from drawing a recycled bitmap,
				// which Canvas rejects with an exception, so the view draws empty instead.
				setImageBitmap(null);
			}
		}
		super.onDraw(canvas);
	}
}
