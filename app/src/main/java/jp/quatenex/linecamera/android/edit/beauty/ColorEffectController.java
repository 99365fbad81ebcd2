package jp.quatenex.linecamera.android.edit.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.SeekBar;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.BeautyCtrlHolder;
import jp.quatenex.linecamera.android.edit.filter.FilterHandler;
import jp.quatenex.linecamera.android.edit.filter.FilterHandlerImpl;
import jp.quatenex.linecamera.android.edit.model.EditModel;

/**
 * The COLOR tab: a color (saturation) slider over the beauty result, 50 leaving it as it is, 0
 * grey and 100 twice as vivid. The result is shown through the editor's filter, and the color is
 * applied again to the saved photo.
 */
public class ColorEffectController {
	private static final String BUNDLE_KEY_COLOR = "beauty_key_color";
	private static final String BUNDLE_KEY_SAVED_COLOR = "beauty_key_saved_color";
	static final int COLOR_ORIGINAL = 50;

	private final BeautyCtrlHolder holder;
	private final FilterHandler filterHandler;
	private final EditModel editModel;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private int color = COLOR_ORIGINAL;
	private int savedColor = COLOR_ORIGINAL;
	private Bitmap lastResult;
	private SeekBar seekBar;

	public ColorEffectController(BeautyCtrlHolder holder, FilterHandler filterHandler, EditModel editModel) {
		this.holder = holder;
		this.filterHandler = filterHandler;
		this.editModel = editModel;
		updatePaint();
	}

	private void updatePaint() {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(color / (float) COLOR_ORIGINAL);
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
	}

	/** A null source (the screen let its bitmaps go) drops the last result too. */
	public void setSourceBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			lastResult = null;
		}
	}

	/**
	 * Shows the beauty result with the color and the editor's filter (on the calling thread). The
	 * filter handler takes a new bitmap each time, as it releases what it showed before.
	 */
	public void changeBitmapSync(Bitmap result) {
		lastResult = result;
		Bitmap shown = Bitmap.createBitmap(result.getWidth(), result.getHeight(), result.getConfig());
		Canvas canvas = new Canvas(shown);
		canvas.drawBitmap(result, 0, 0, null);
		applyFilter(canvas, result);
		filterHandler.changeBitmapSync(shown, editModel.getFilterHolder());
	}

	/** Draws the bitmap with the color onto the canvas; nothing while the color is untouched. */
	public void applyFilter(Canvas canvas, Bitmap bitmap) {
		if (!isOriginal()) {
			canvas.drawBitmap(bitmap, 0, 0, paint);
		}
	}

	public boolean isOriginal() {
		return color == COLOR_ORIGINAL;
	}

	public boolean isDecoChanged() {
		return color != savedColor;
	}

	public void saveState() {
		savedColor = color;
	}

	public void resetProgress() {
		setColor(COLOR_ORIGINAL);
		if (seekBar != null) {
			seekBar.setProgress(color);
		}
	}

	private void setColor(int newColor) {
		color = newColor;
		updatePaint();
		if (lastResult != null) {
			final Bitmap result = lastResult;
			filterHandler.reserveFilter(new FilterHandlerImpl.FilterRunnable() {
				@Override
				public void run(Bitmap bitmap) {
					changeBitmapSync(result);
				}
			});
		}
	}

	public void onActivated() {
		seekBar = (SeekBar) holder.findViewById(R.id.beauty_color_seekbar);
		seekBar.setMax(COLOR_ORIGINAL * 2);
		seekBar.setProgress(color);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					setColor(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				holder.getBeautyController().updateSaveButton();
			}
		});
	}

	public void onDeactivated() {
		if (seekBar != null) {
			seekBar.setOnSeekBarChangeListener(null);
		}
	}

	public void onDestory() {
		onDeactivated();
		seekBar = null;
		setSourceBitmap(null);
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(BUNDLE_KEY_COLOR, color);
		outState.putInt(BUNDLE_KEY_SAVED_COLOR, savedColor);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		color = savedInstanceState.getInt(BUNDLE_KEY_COLOR, COLOR_ORIGINAL);
		savedColor = savedInstanceState.getInt(BUNDLE_KEY_SAVED_COLOR, COLOR_ORIGINAL);
		updatePaint();
	}
}
