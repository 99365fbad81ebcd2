/*
 * Turns a sprite sheet resource into an AnimationDrawable. The bitmap is split into a
 * rows-by-columns grid of equal frames, and the cells from beginPosition to endPosition, numbered
 * row by row, become frames in that order, counting down when begin exceeds end. Each frame is a
 * small drawable that copies its grid cell from the shared bitmap into the frame-sized rectangle
 * at the origin. Frame durations come from an integer array resource indexed by cell number. Once
 * releaseBitmap recycles the sheet, every frame draws nothing.
 */
package jp.quatenex.linecamera.android.edit.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import jp.quatenex.common.android.utils.util.BitmapFactoryEx;

public class SpriteAnimationDrawable extends AnimationDrawable {
	
	private final int BASE_ROWS;
	private final int BASE_COLUMNS;
	private final int FRAME_WIDTH; 
	private final int FRAME_HEIGHT;
	
	private Bitmap baseBitmap;
	private Rect baseRect;

	private int beginPosition;
	private int endPosition;
	private boolean forward;
	int[] durations = new int[0];
	
	public SpriteAnimationDrawable(Context context, int BmpResId, int durationsResId, int rows, int columns, int beginPosition, int endPostion) {
		this.BASE_ROWS = rows;
		this.BASE_COLUMNS = columns;
		int frameWidth = 0;
		int frameHeight = 0;
		// If decoding yields null, the frame sizes stay 0 and every frame skips drawing.
		baseBitmap = BitmapFactoryEx.decodeResource(context.getResources(), BmpResId);
		if (baseBitmap != null) {
			// Integer division drops leftover pixels, so a 500x200 sheet with 4 columns and 2 rows
			// gives 125x100 frames.
			frameWidth = baseBitmap.getWidth() / BASE_COLUMNS;
			frameHeight = baseBitmap.getHeight() / BASE_ROWS;
		}
		this.FRAME_WIDTH = frameWidth;
		this.FRAME_HEIGHT = frameHeight;
		baseRect = new Rect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
		this.beginPosition = beginPosition;
		this.endPosition = endPostion;
		// Equal begin and end counts as backward, and the countdown loop then adds just that
		// single cell.
		forward = beginPosition < endPostion;
		durations = context.getResources().getIntArray(durationsResId);
		initialize();
	}
	
	public void initialize() {
		if (forward) {
			for (int index = this.beginPosition; index <= this.endPosition; index++) {
				// Cell numbers map to the grid row by row: with 4 columns, index 6 is column 2,
				// row 1, so for 125x100 frames its source rect is (250,100)-(375,200).
				int column = (index % BASE_COLUMNS);
				int row = index / BASE_COLUMNS;
				
				int left = column * FRAME_WIDTH;
				int top = row * FRAME_HEIGHT;
				int right = left + FRAME_WIDTH;
				int bottom = top + FRAME_HEIGHT;
				Rect sourceRect = new Rect(left, top, right, bottom);
				FrameDrawable src = new FrameDrawable(sourceRect);
				int duration = 0;
				// Cells outside the durations array get duration 0 instead of throwing.
				if (index >= 0 && index < durations.length) {
					duration = durations[index];
				}
				addFrame(src, duration);
			}
		} else {
			// Counts down from beginPosition to endPosition inclusive, adding frames in reverse
			// cell order.
			for (int index = this.beginPosition; endPosition <= index; index--) {
				int column = index % BASE_COLUMNS;
				int row = index / BASE_COLUMNS;
	
				int left = column * FRAME_WIDTH;
				int top = row * FRAME_HEIGHT;
				int right = left + FRAME_WIDTH;
				int bottom = top + FRAME_HEIGHT;
				Rect sourceRect = new Rect(left, top, right, bottom);
				FrameDrawable src = new FrameDrawable(sourceRect);
				int duration = 0;
				if (index >= 0 && index < durations.length) {
					duration = durations[index];
				}
				addFrame(src, duration);
			}
		}
	}
	
	public void releaseBitmap() {
		if (baseBitmap != null) {
			baseBitmap.recycle();
			baseBitmap = null;
		}
	}
	
	private class FrameDrawable extends Drawable {
		private Rect sourceRect;

		public FrameDrawable(Rect sourceRect) {
			this.sourceRect = sourceRect;
		}

		@Override
		public void draw(Canvas canvas) {
			if (baseBitmap != null) {
				// Every frame draws into baseRect at the origin, so its own bounds do not move or
				// resize the output.
				canvas.drawBitmap(baseBitmap, sourceRect, baseRect, null);
			}
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}

	}
}
