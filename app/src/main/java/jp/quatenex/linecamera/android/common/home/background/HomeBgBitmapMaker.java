/*
 * Renders the home screen background into one preview bitmap sized to the image view, and shows
 * that bitmap in the view. A shared Canvas targets the preview bitmap, or a temporary bitmap when
 * blur or brightness is non-zero, and each background kind in the switch is drawn through it.
 * Photo loading and the blur/brightness filter run on a single background thread, and completion
 * is posted back through the handler, where the caller's listener runs. The running flag drops new
 * draw requests while one is in progress, and release() marks the instance released so that late
 * callbacks skip touching the view.
 */
package jp.quatenex.linecamera.android.common.home.background;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.nhn.android.common.image.filter.FilterOasisRenderer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.helper.ViewHelper;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.BitmapFactoryEx;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.home.background.HomeBgControllerImpl.OnBgDrawnListener;
import jp.quatenex.linecamera.android.common.home.background.HomeBgGridItem.PatternType;
import jp.quatenex.linecamera.android.common.skin.SkinController;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.skin.SkinType;
import jp.quatenex.linecamera.android.common.util.CameraBitmapDecoder;
import jp.quatenex.linecamera.android.edit.filter.HandyFilter;
import jp.quatenex.linecamera.android.edit.filter.HandyFilterImpl;
import jp.quatenex.linecamera.android.edit.helper.EditImageCacheHelper;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.home.model.MenuType;

public class HomeBgBitmapMaker {
	/**
	 * Reference screen width for patterns: getScaledPatternBitmap divides the display width by
	 * this to get its scale factor.
	 */
	private static final int CONST_PATTER_WIDTH = 1280;
	/**
	 * Extra multiplier applied to the pattern size on top of that display ratio.
	 */
	private static final int CONST_PATTERN_SCALE_WEIGHT = 2;

	private Context owner;
	private final ImageView bgImageView;
	private Handler handler;
	private ExecutorService bgExecutor;
	private final Resources res;

	/**
	 * Preview bitmap owned by this instance; it is the image view's content and the final target
	 * of each completed draw.
	 */
	private Bitmap viewBitmap;

	/**
	 * Shared drawing surface whose target is swapped between viewBitmap and a temporary filter
	 * bitmap; it is also drawn on from the executor thread.
	 */
	private Canvas canvas = new Canvas();
	/**
	 * True from the start of a filtered draw until its completion path clears it; draw requests
	 * made meanwhile return at once.
	 */
	private AtomicBoolean running = new AtomicBoolean();
	private final Size bitmapSize;
	/**
	 * Set by release and read on the executor thread and in posted callbacks to skip work after
	 * release; init clears it again.
	 */
	private volatile boolean isReleased;

	private OnBgDrawnListener onBgDrawnListener;

	/**
	 * Selects where getPhotoBitmap loads the user photo from; set once setCroppedPhotoBitmap has
	 * run.
	 */
	private boolean hasCroppedPhoto;
	/**
	 * Set when the preview bitmap could not be allocated; init, the filtered draw and makeThumb
	 * then return early.
	 */
	private boolean hasOutOfMemory;

	private HandyFilter filter;

	/**
	 * Looks up the renderer view in the activity to back the filter, then allocates the preview
	 * bitmap; the executor and handler are created only when that allocation succeeds.
	 */
	public HomeBgBitmapMaker(Activity activity, ImageView bgImageView, Size imageViewSize, OnBgDrawnListener onBgDrawnListener) {
		this.owner = activity;
		this.bgImageView = bgImageView;
		this.bitmapSize = imageViewSize;
		this.onBgDrawnListener = onBgDrawnListener;
		FilterOasisRenderer renderer = (FilterOasisRenderer) activity.findViewById(R.id.renderer);
		filter = new HandyFilterImpl(renderer);

		res = bgImageView.getResources();

		ViewHelper.setLayerTypeToSoftware(bgImageView);
		if (!initPreviewBitmap()) {
			hasOutOfMemory = true;
		} else {
			bgExecutor = Executors.newSingleThreadExecutor();
			handler = new Handler();
		}
	}

	/**
	 * Returns false without drawing when the item is null or the preview bitmap is missing;
	 * otherwise it starts the draw and returns true before drawing ends. The result is shown only
	 * if release has not been called by the time drawing finishes.
	 */
	public boolean init(final HomeBgGridItem item, int blur, int brightness) {
		if (item == null || hasOutOfMemory) {
			return false;
		}

		isReleased = false;

		// If the view currently holds a plain color drawable, the preview bitmap is put back into
		// it before drawing.
		if (bgImageView.getDrawable() instanceof ColorDrawable) {
			bgImageView.setImageBitmap(viewBitmap);
		}

		draw(item, blur, brightness, new BitmapDrawListener() {
			@Override
			public void onDrawBitmapFinished() {
				if (!isReleased) {
					bgImageView.setImageBitmap(viewBitmap);
					onBgDrawnListener.onBgDrawn();
					bgImageView.invalidate();
				}
			}
		});

		return true;
	}

	/**
	 * Shuts down the executor and points the canvas at a 1x1 ALPHA_8 bitmap, so later draws on the
	 * shared canvas no longer reach the preview bitmap. It then clears the image view.
	 */
	public void release() {
		isReleased = true;
		if (bgExecutor != null) {
			bgExecutor.shutdown();
		}
		if (viewBitmap != null) {
			canvas.setBitmap(BitmapEx.createBitmap(1, 1, Config.ALPHA_8));
			ImageCacheHelper.releaseBitmapInImageView(bgImageView);
			bgImageView.setImageDrawable(null);
		}
	}

	/**
	 * Reuses an existing preview bitmap if there is one. Otherwise it allocates one at the view
	 * size and sets it on the view; on out-of-memory it shows a warning toast and returns false.
	 */
	private boolean initPreviewBitmap() {
		if (viewBitmap != null) {
			canvas.setBitmap(viewBitmap);
		} else {
			try {
				viewBitmap = BitmapEx.createBitmap(bitmapSize.width, bitmapSize.height, Config.ARGB_8888);
			} catch (OutOfMemoryError oe) {
				CustomToastHelper.showWarn(owner, R.string.exception_out_of_memory);
				return false;
			}
			canvas.setBitmap(viewBitmap);
			bgImageView.setImageBitmap(viewBitmap);
		}
		return true;
	}

	/**
	 * With blur and brightness both 0, the background is drawn straight into the preview bitmap
	 * and no filter pass runs.
	 */
	private static boolean needFilter(int blur, int brightness) {
		return blur != 0 || brightness != 0;
	}

	/**
	 * Fills whatever bitmap the canvas currently targets, synchronously, without checking running
	 * or the out-of-memory flag.
	 */
	public void draw(int color) {
		drawColor(color);
	}

	public void draw(final HomeBgGridItem bg, final int blur, final int brightness, final BitmapDrawListener bitmapDrawListener) {
		if (hasOutOfMemory || running.get()) {
			return;
		}

		// Set before the allocation, so each early exit below must clear it again, as the
		// out-of-memory branch does.
		running.set(true);
		// When a filter is needed, draw into a temporary bitmap that is filtered afterwards
		final Bitmap tempBitmap;
		if (needFilter(blur, brightness)) {
			try {
				tempBitmap = BitmapEx.createBitmap(bitmapSize.width, bitmapSize.height, Config.ARGB_8888);
				canvas.setBitmap(tempBitmap);
			} catch (OutOfMemoryError e) {
				CustomToastHelper.showWarn(owner, R.string.exception_out_of_memory);
				running.set(false);
				return;
			}
		} else {
			tempBitmap = null;
		}

		BitmapDrawListener drawAfter = new BitmapDrawListener() {
			@Override
			public void onDrawBitmapFinished() {
				// Evaluated again from the captured arguments, so it takes the same branch that
				// decided whether tempBitmap was created.
				if (needFilter(blur, brightness)) {
					drawFilter(tempBitmap, blur, brightness, bitmapDrawListener);
				} else {
					bitmapDrawListener.onDrawBitmapFinished();
					running.set(false);
				}
			}
		};

		draw(bg, drawAfter);
	}

	/**
	 * All kinds except USER_PHOTO draw synchronously and call drawAfter on the calling thread;
	 * USER_PHOTO loads on the executor and calls drawAfter from a posted handler callback.
	 */
	private void draw(final HomeBgGridItem bg, BitmapDrawListener drawAfter) {
		switch (bg.type) {
			case SKIN:
				// In icon menu mode the skin background uses a fixed color; otherwise it uses the
				// theme's background color attribute.
				boolean iconSkinBG = SkinController.INSTANCE.getMenuType(true) == MenuType.ICON;
				int color = iconSkinBG ? SkinType.LINECAMERA_BG : SkinStyleHelper.getThemeColor(R.attr.color_bg01_01);
				drawColor(color);
				drawAfter.onDrawBitmapFinished();
				break;

			case USER_PHOTO:
				drawPhoto(drawAfter);
				break;
			case THEME:
				drawTheme(bg.orgResParam1, bg.orgResParam2);
				drawAfter.onDrawBitmapFinished();
				break;
			case CROP:
				drawCrop(bg.orgResParam1);
				drawAfter.onDrawBitmapFinished();
				break;
			case PATTERN:
				// orgResParam2 must be a valid PatternType ordinal, or values() indexing throws
				// ArrayIndexOutOfBoundsException.
				drawPattern(bg.orgResParam1, PatternType.values()[bg.orgResParam2]);
				drawAfter.onDrawBitmapFinished();
				break;
			case COLOR:
				drawColor(bg.orgResParam1);
				drawAfter.onDrawBitmapFinished();
				break;
		}
	}

	/**
	 * Filters on the executor thread, copies the result onto the preview bitmap from that thread,
	 * then posts the listener to the handler. running is cleared on every path. When the instance
	 * is released or the filter returns null, the listener is not called; in the null case the
	 * canvas is pointed back at the preview bitmap.
	 */
	private void drawFilter(final Bitmap tempBitmap, final int blur, final int brightness, final BitmapDrawListener listener) {
		bgExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap filterBitmap = filter.adjustBlurAndBrightness(tempBitmap, blur, brightness);

				if (isReleased) {
					running.set(false);
					return;
				}

				if (filterBitmap == null) {
					canvas.setBitmap(viewBitmap);
					running.set(false);
					return;
				}

				canvas.setBitmap(viewBitmap);
				canvas.drawBitmap(filterBitmap, 0, 0, getPaint());

				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onDrawBitmapFinished();
						running.set(false);
					}
				});
			}
		});
	}

	private void drawColor(int color) {
		canvas.drawColor(color);
	}

	/**
	 * Fills the whole canvas through a shader of the scaled pattern. It always repeats
	 * horizontally; vertically it repeats for TILE and otherwise stretches the edge row (CLAMP).
	 */
	private void drawPattern(int resrouceId, PatternType type) {
		BitmapDrawable patternDrawable = (BitmapDrawable) res.getDrawable(resrouceId);
		if (patternDrawable != null && patternDrawable.getBitmap() != null) {
			Bitmap patternBitmap = patternDrawable.getBitmap();
			Bitmap scaledBitmap = getScaledPatternBitmap(res, patternBitmap);

			Paint paint = getPaint();
			paint.setShader(new BitmapShader(scaledBitmap, TileMode.REPEAT, type == PatternType.TILE ? TileMode.REPEAT : TileMode.CLAMP));
			canvas.drawPaint(paint);
			scaledBitmap.recycle();
		}
	}

	/**
	 * Scales by 2 × displayWidth / 1280. On a 1080-pixel-wide display the factor is 0.84375, so a
	 * 100×100 pattern becomes 168×168 after truncation. If scaling throws, the stack trace is
	 * printed and the input bitmap is returned unchanged.
	 */
	public static Bitmap getScaledPatternBitmap(Resources res, Bitmap patternBitmap) {
		try {
			DisplayMetrics displayMetrics = res.getDisplayMetrics();
			float density = (float) displayMetrics.widthPixels / (float) CONST_PATTER_WIDTH;
			int width = (int) (patternBitmap.getWidth() * CONST_PATTERN_SCALE_WEIGHT * density);
			int height = (int) (patternBitmap.getHeight() * CONST_PATTERN_SCALE_WEIGHT * density);
			patternBitmap = BitmapEx.createScaledBitmap(patternBitmap, width, height, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return patternBitmap;
	}

	/**
	 * Center-crops the resource image to the preview's aspect ratio and stretches it over the
	 * target. For a 720×1280 preview (ratio 0.5625) and a 1000×1000 image, offset = (1000 − 562.5)
	 * / 2, truncated to 218, so columns 218 to 782 are drawn. On out-of-memory while decoding, a
	 * toast is shown and nothing is drawn.
	 */
	private void drawCrop(int resouceId) {
		Bitmap bitmap;
		try {
			bitmap = BitmapFactoryEx.decodeResource(res, resouceId);
		} catch (OutOfMemoryError oe) {
			CustomToastHelper.showWarn(owner, R.string.exception_out_of_memory);
			return;
		}

		final Rect src;
		float bitmapRatio = (bitmapSize.width / (float) bitmapSize.height);
		if (bitmapRatio < 1) {
			int offset = (int) ((bitmap.getWidth() - bitmap.getWidth() * bitmapRatio) / 2);
			src = new Rect(offset, 0, bitmap.getWidth() - offset, bitmap.getHeight());
		} else if (bitmapRatio > 1) {
			int offset = (int) ((bitmap.getHeight() - bitmap.getHeight() / bitmapRatio) / 2);
			src = new Rect(0, offset, bitmap.getWidth(), bitmap.getHeight() - offset);
		} else {
			src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		// The preview and the temporary filter bitmap are both bitmapSize, so this covers
		// whichever one the canvas targets.
		final Rect dst = new Rect(0, 0, viewBitmap.getWidth(), viewBitmap.getHeight());

		canvas.drawBitmap(bitmap, src, dst, getPaint());
		bitmap.recycle();
	}

	/**
	 * Fills with the second parameter as a color value. Unless the image id is 0, it then scales
	 * the image to the preview width, keeping its aspect, and anchors it to the bottom edge. A
	 * 360×200 image on a 720-wide preview has ratio 2 and covers the bottom 400 pixels.
	 */
	private void drawTheme(int resourceId, int bgColorResourceId) {
		canvas.drawColor(bgColorResourceId);
		if (resourceId == 0) {
			return;
		}

		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactoryEx.decodeResource(res, resourceId);
		} catch (OutOfMemoryError oe) {
			CustomToastHelper.showWarn(owner, R.string.exception_out_of_memory);
			return;
		}
		float ratio = bitmapSize.width / (float) bitmap.getWidth();

		final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final Rect dst = new Rect(0, bitmapSize.height - (int) (bitmap.getHeight() * ratio), bitmapSize.width, bitmapSize.height);

		canvas.drawBitmap(bitmap, src, dst, getPaint());

		bitmap.recycle();
	}

	/**
	 * Loads the photo on the executor thread and stretches it over the whole canvas target without
	 * keeping aspect ratio, then posts the listener. When no photo is found, the canvas is reset
	 * to the preview bitmap unless released, running is cleared and no listener runs.
	 */
	private void drawPhoto(final BitmapDrawListener listener) {
		bgExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap photoBitmap = getPhotoBitmap();
				if (photoBitmap == null) {
					if (!isReleased) {
						canvas.setBitmap(viewBitmap);
					}
					running.set(false);
					return;
				}

				final Rect src = new Rect(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
				final Rect dst = new Rect(0, 0, bitmapSize.width, bitmapSize.height);

				canvas.drawBitmap(photoBitmap, src, dst, getPaint());

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onDrawBitmapFinished();
						}
					}
				});
			}
		});
	}

	/**
	 * Before a crop, it reads the chosen photo through the memory and file caches. Afterwards it
	 * reads the cropped photo from the memory cache; on a miss it decodes the photo from the
	 * internal files directory and adds it back to that cache. A null result is treated by
	 * drawPhoto as no photo.
	 */
	private Bitmap getPhotoBitmap() {
		SafeBitmap safeBitmap;
		if (!hasCroppedPhoto) {
			safeBitmap = EditImageCacheHelper.get("bigImageMemoryCacher", "genericResourceImageFileCacher",
					"homeBgMyPhotoURI");
		} else {
			safeBitmap = EditImageCacheHelper.get("bigImageMemoryCacher", null, "homeBgCropPhotoURI");
			if (safeBitmap == null) {
				String filesDir = PlatformUtils.getInternalFilesDir().getPath();
				safeBitmap = CameraBitmapDecoder.decodeFile(filesDir + "/" + "homeBgCropPhotoURI",
						"homeBgCropPhotoURI", 3);

				EditImageCacheHelper.add("bigImageMemoryCacher", null, safeBitmap, "homeBgCropPhotoURI");
			}
		}

		return SafeBitmap.getBitmapSafely(safeBitmap);
	}

	/**
	 * A fresh paint per call, with anti-aliasing and bitmap filtering for smooth scaling, so the
	 * shader drawPattern sets never leaks into other draws.
	 */
	private Paint getPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		return paint;
	}

	/**
	 * Draws the cropped photo stretched over the full canvas target right away and switches later
	 * USER_PHOTO loads to the cropped source.
	 */
	public void setCroppedPhotoBitmap(Bitmap bitmap) {
		final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final Rect dst = new Rect(0, 0, bitmapSize.width, bitmapSize.height);

		canvas.drawBitmap(bitmap, src, dst, getPaint());

		hasCroppedPhoto = true;
	}

	/**
	 * Scales the preview so that its shorter side matches the thumbnail's shorter side, then
	 * paints it into a thumbnail-sized bitmap as a rounded rectangle with 7-pixel corners. For a
	 * 720×1280 preview and a 100×150 thumbnail, the scale is 100/720 ≈ 0.139 and the scaled image
	 * is 100×177.
	 */
	public Bitmap makeThumb() {
		if (hasOutOfMemory) {
			return null;
		}

		Matrix matrix = new Matrix();
		int min = bitmapSize.min();
		Size thumbSize = new Size(res.getDimensionPixelSize(R.dimen.theme_bg_grid_photo_thumb_width),
									res.getDimensionPixelSize(R.dimen.theme_bg_grid_photo_thumb_height));
		float scaleRatio = (float) thumbSize.min() / min;
		matrix.postScale(scaleRatio, scaleRatio);
		int scaledWidth = (int) (bitmapSize.width * scaleRatio);
		int scaledHeight = (int) (bitmapSize.height * scaleRatio);

		if (scaledWidth > thumbSize.width) {
			matrix.postTranslate((scaledWidth - thumbSize.width) / 2, 0);
		}
		if (scaledHeight > thumbSize.height) {
			matrix.postTranslate(0, (scaledHeight - thumbSize.height) / 2);
		}

		Bitmap scaleBitmap = BitmapEx.createBitmap(viewBitmap, 0, 0, bitmapSize.width, bitmapSize.height, matrix, true);
		Canvas c = new Canvas();
		Bitmap resultBitmap = BitmapEx.createBitmap(thumbSize.width, thumbSize.height, Config.ARGB_8888);
		c.setBitmap(resultBitmap);
		BitmapShader shader = new BitmapShader(scaleBitmap, TileMode.CLAMP, TileMode.CLAMP);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		RectF rectF = new RectF(0, 0, thumbSize.width, thumbSize.height);
		c.drawRoundRect(rectF, 7, 7, paint);

		scaleBitmap.recycle();

		return resultBitmap;
	}

	/**
	 * Returns the live preview bitmap, which later draws keep changing.
	 */
	public Bitmap getPreviewBitmap() {
		return viewBitmap;
	}

	/**
	 * Runs on the handler's thread for asynchronous kinds and directly on the caller's thread for
	 * synchronous ones.
	 */
	public static interface BitmapDrawListener {
		void onDrawBitmapFinished();
	}
}
