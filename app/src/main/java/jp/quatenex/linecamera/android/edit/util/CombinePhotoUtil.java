/*
 * Renders the edited photo into a final bitmap by compositing collage, filter, orientation, frame,
 * stamps/brush and watermark through the controllers passed to the constructor. combineImage
 * clears the filter handler queue first, then takes one of three paths. CROP mode always redraws
 * through the transformer's matrix. An absent or unedited transformer draws the photo at its own
 * size. An edited transformer redraws through the matrix into a canvas sized from the crop ratio.
 * Both non-crop paths end in drawDeco. Other public methods decorate a live camera bitmap or
 * rebuild an image from an on-screen ImageView.
 */
package jp.quatenex.linecamera.android.edit.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.os.Build;
import android.widget.ImageView;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.linecamera.android.activity.EditActivity.CombineMode;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.strategy.DeviceStrategy;
import jp.quatenex.linecamera.android.common.util.CameraBitmapDecoder;
import jp.quatenex.linecamera.android.common.widget.crop.CropRatio;
import jp.quatenex.linecamera.android.common.widget.crop.utils.CropUtils;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrl;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrlImpl;
import jp.quatenex.linecamera.android.edit.controller.BrushCtrl;
import jp.quatenex.linecamera.android.edit.controller.CombinableFilterCtrl;
import jp.quatenex.linecamera.android.edit.controller.PhotoTransformer;
import jp.quatenex.linecamera.android.edit.filter.FilterHandler;
import jp.quatenex.linecamera.android.edit.frame.FrameCtrl;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.edit.stamp.StampCtrl;
import jp.quatenex.linecamera.android.edit.watermark.Watermark;

public class CombinePhotoUtil {
	private static final LogObject LOG = new LogObject("njapp");
	private CombinableFilterCtrl filterCtl;
	private FrameCtrl frameCtl;
	private StampCtrl stampCtl;
	private BrushCtrl brushCtl;
	private CollageCtrl collageCtl;
	private FilterHandler filterHandler;
	private PhotoTransformer photoTransformer;
	private EditModel editModel;
	private Watermark.Ctrl watermarkCtrl;

	public CombinePhotoUtil(CombinableFilterCtrl filterCtl, FrameCtrl frameCtl, 
			StampCtrl stampCtl, BrushCtrl brushCtl, CollageCtrl collageCtl,
			PhotoTransformer photoTransformer, EditModel editModel, FilterHandler filterHandler, Watermark.Ctrl watermarkCtrl) {
		super();
		this.filterCtl = filterCtl;
		this.frameCtl = frameCtl;
		this.stampCtl = stampCtl;
		this.brushCtl = brushCtl;
		this.collageCtl = collageCtl;
		this.photoTransformer = photoTransformer;
		this.editModel = editModel;
		this.filterHandler = filterHandler;
		this.watermarkCtrl = watermarkCtrl;
	}

	public Bitmap combineImage(Bitmap photoBitmap, CombineMode combineMode) {
		filterHandler.clearQueueAndWaitUntilIdle();

		Bitmap ret;
		if (combineMode == CombineMode.CROP) {
			ret = getCroppedImage(photoBitmap);
		} else if (photoTransformer == null || !photoTransformer.isEdited()) {
			Size size = editModel.getPreviewSize();
			// Stamp scale on the simple path is measured against the preview's longest side.
			int base = Math.max(size.width, size.height);
			ret = combineImageSimply(photoBitmap, base, combineMode);
		} else {
			ret = combineImageCropped(photoBitmap, combineMode);
		}
		return ret;
	}

	private Bitmap getCroppedImage(Bitmap photoBitmap) {
		return combineImageCropped(photoBitmap, CombineMode.CROP);
	}

	/**
	 * Builds a new bitmap whose longer side is MAX and whose shorter side follows the crop ratio,
	 * then draws the transformed photo into it. photoTransformer must be non-null here, including
	 * in CROP mode.
	 */
	private Bitmap combineImageCropped(Bitmap bitmap, CombineMode combineMode) {
		Bitmap photoBitmap = bitmap;
		Matrix m = new Matrix();
		Size size = new Size();

		photoTransformer.getTransforms(m, size);
		
		int MAX;
		if(CombineMode.CROP == combineMode) {
			MAX = 1280;
		} else {
			MAX = DeviceStrategy.strategy.getMaxEditSize();
		}
		
		// Example: a 3000x2000 photo at scale 2 gives 1500, so CROP keeps its 1280 cap. A 1000x800
		// photo at scale 1 lowers the cap to 1000. A 500x400 photo lowers it to 500, which the
		// floor below raises to 640.
		int maxEditSize = Math.max(photoBitmap.getWidth(), photoBitmap.getHeight());
		float scale = photoTransformer.getScale();
		if(scale > 1.0f) {
			maxEditSize = (int) (maxEditSize / scale);
		}
		
		if(maxEditSize < MAX) {
			MAX = maxEditSize;
		}
		if(MAX < 640) {
			MAX = 640; // lower bound
		}
		
		int saveHeight = MAX;
		int saveWidth = MAX;
		CropRatio  cropRatio = photoTransformer.getCropRatio();
		
		float sheight = size.height;
		float swidth = size.width;
		
		float cropratio = sheight/swidth;
		float ratio = (float)photoBitmap.getHeight()/(float)photoBitmap.getWidth();
		// If the crop box's height/width ratio is within 0.005 of the photo's, the photo's exact
		// ratio is used, so a FREE crop keeps the photo's own proportions.
		boolean bEditOnOriginalRatio = Math.abs(ratio - cropratio)  < THRESHOLD_RATIO;
		if(bEditOnOriginalRatio) {
			cropratio = ratio;
		}
		
		float outSize;
		// Example: a 1600x900 FREE crop box with MAX 1280 has cropratio 0.5625, so the output is
		// 1280x720 and outSize is 1600. Fixed crop ratios use shortRatio for the shorter side
		// instead.
		if(size.width > size.height) {
			// set edited bitmap fit for crop size
			switch(cropRatio) {
				case FREE:
					saveHeight = Math.round(saveWidth * cropratio);
					outSize = size.width;
					break;
				default:
					saveHeight = Math.round(saveWidth * cropRatio.shortRatio());
					outSize = size.width;
					break;
			}
			
		} else {
			switch(cropRatio) {
				case FREE:
					saveWidth = Math.round(saveHeight * (1/cropratio));
					outSize = size.height;
					break;
				default:
					saveWidth = Math.round(saveHeight * cropRatio.shortRatio());
					outSize = size.height;
					break;
			}
		}

		// Converts crop-box units to output pixels; in the example above, 1280/1600 gives 0.8.
		float scaleY = MAX/outSize;
		
		float originRatio = 1.0f;
		
		// A 2000-pixel-high photo against a 1000-pixel crop source gives originRatio 2. The matrix
		// below therefore starts by scaling by 0.5, back into the space the crop was defined in.
		float cropTargetSize = photoTransformer.getCropSourceImage().getHeight();
		if(photoBitmap.getHeight() != cropTargetSize) {
			// Crop Image is not same as Edit Image
			originRatio = photoBitmap.getHeight()/(float)cropTargetSize;
		} 

		// This is the predicted drawn size of the photo. If it is exactly one pixel short of the
		// output height or width, scaleY grows by 0.001 so the last row or column is covered
		// instead of showing the background color.
		int calHeight = Math.abs((int) (photoBitmap.getHeight() / originRatio * scaleY * CropUtils.getScale(m)));
		int calWidth = Math.abs((int) (photoBitmap.getWidth() / originRatio * scaleY * CropUtils.getScale(m)));

		if (saveHeight - 1 == calHeight) {
			// there is a 1 pixel error. 
			scaleY += 0.001f;
		} else if (saveWidth - 1 == calWidth) {
			// there is a 1 pixel error. 
			scaleY += 0.001f;
		}
		
		Bitmap ret = Bitmap.createBitmap(saveWidth, saveHeight, Config.ARGB_8888);
		Canvas canvas = new Canvas(ret);
		canvas.drawColor(editModel.getImageBackgroundColor());
		
		// Order: undo the source size mismatch, apply the crop transform, then scale to output
		// pixels.
		Matrix finalM = new Matrix();
		finalM.postScale(1/originRatio, 1/originRatio);
		finalM.postConcat(m);
		finalM.postScale(scaleY, scaleY);
		
		canvas.save();
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			CropUtils.roundScaleMatrix(finalM);
		}
		
		canvas.setMatrix(finalM);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		canvas.drawBitmap(photoBitmap, 0f, 0f, paint);
		
		canvas.restore();

		// Draw cropped image for deco.(frame, stamp...)
		if (combineMode != CombineMode.CROP && !drawDeco(canvas, ret, Math.max(size.width, size.height), new Size(), combineMode)) {
			ret.recycle();
			ret = null;
		}

		return ret;
	}

	/**
	 * Largest gap between two height/width ratios for them to count as the same aspect.
	 */
	private static final float THRESHOLD_RATIO = 0.005f;
	
	/**
	 * Draws the filter and decorations in place on a camera bitmap; orientation is in degrees. The
	 * mode passed is null, which is not PREVIEW, so every decoration is drawn. A null bitmap is
	 * ignored.
	 */
	public void combineImageForLive(Bitmap bitmap, int base, Size stampOffset, int orientation, boolean flipHorizontally) {
		if (bitmap != null) {
			Canvas canvas = new Canvas();
			canvas.setBitmap(bitmap);
			drawDeco(canvas, bitmap, base, stampOffset,
					 orientation, flipHorizontally, null);
		}
	}
	
	private Bitmap combineImageSimply(Bitmap photoBitmap, int previewLongestSide, CombineMode combineMode) {
		Bitmap tempBitmap = null;
		Bitmap rotatedBitmap = null;
		if (photoBitmap != null) {
			tempBitmap = photoBitmap;
			tempBitmap = combineCollage(tempBitmap);
			if (tempBitmap != null) {
				int w = tempBitmap.getWidth();
				int h = tempBitmap.getHeight();
				Matrix matrix = new Matrix();
				rotatedBitmap = CameraBitmapDecoder.createBitmap(tempBitmap, 0, 0, w, h, matrix, true);
				if (rotatedBitmap == null) {
					return null;
				}
				// If the decoder hands back the input itself, a mutable copy is made so the
				// decorations land on a separate bitmap.
				if (rotatedBitmap == tempBitmap) {
					try {
						rotatedBitmap = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);
					} catch (OutOfMemoryError e) {
						LOG.warn(e);
						return null;
					}
				}
				Canvas canvas = new Canvas();
				canvas.setBitmap(rotatedBitmap);
				if (!drawDeco(canvas, rotatedBitmap, previewLongestSide, new Size(), combineMode)) {
					rotatedBitmap = null;
				}
			}
		}
		return rotatedBitmap;
	}

	private Bitmap combineCollage(Bitmap tempBitmap) {
		if (tempBitmap != null) {
			// Only a CollageCtrlImpl paints a collage. An immutable input is first swapped for a
			// mutable copy in the same config.
			if (collageCtl instanceof CollageCtrlImpl) {
				if (!tempBitmap.isMutable()) {
					tempBitmap = tempBitmap.copy(tempBitmap.getConfig(), true);
				}
				Canvas canvas = new Canvas(tempBitmap);
				collageCtl.combineCollage(tempBitmap, canvas, new Size(tempBitmap.getWidth(), tempBitmap.getHeight()));
			}
		}
		return tempBitmap;
	}

	private boolean drawDeco(Canvas canvas, Bitmap canvasBitmap, int previewLongestSide, Size stampOffset, CombineMode combineMode) {
		return drawDeco(canvas, canvasBitmap, previewLongestSide, stampOffset, 0, false, combineMode);
	}

	/**
	 * The filter is applied in every mode, and PREVIEW stops there. Otherwise the orientation
	 * matrix is set first, so the frame, stamps and watermark all draw in rotated space.
	 */
	private boolean drawDeco(Canvas canvas, Bitmap canvasBitmap, int previewLongestSide, Size stampOffset, int orientation, boolean flipHorizontally, CombineMode combineMode) {
		filterCtl.applyFilter(canvas, canvasBitmap);
		if (!CombineMode.PREVIEW.equals(combineMode)) {
			applyOrientationForLive(canvas, canvasBitmap, orientation);
			frameCtl.drawFrame(canvas, orientation, flipHorizontally);
			
			float transX = -editModel.getLeftMargin();
			float transY = -editModel.getTopMargin();

			// Example: a left margin of 20 and a stamp offset width of 5 shift the stamps by -25
			// on x.
			transX -= stampOffset.width;
			transY -= stampOffset.height;

			// Example: a 2000-pixel output against a 1000-pixel preview scales stamps and the
			// watermark by 2.
			float scale = ((float)Math.max(canvasBitmap.getWidth(), canvasBitmap.getHeight())) / previewLongestSide;
			stampCtl.drawCombineBitmap(brushCtl, canvas, scale, transX, transY, orientation, flipHorizontally);
			
			if (watermarkCtrl != null) {
				watermarkCtrl.drawCombineBitmap(canvas, scale);
			}
		}

		return true;
	}

	/**
	 * Replaces the canvas matrix without restoring it, and only when orientation is nonzero. Each
	 * of 90, 180 and 270 gets its own translation after the rotation; any other nonzero angle is
	 * only rotated.
	 */
	private void applyOrientationForLive(Canvas canvas, Bitmap canvasBitmap, int orientation) {
		int w = canvasBitmap.getWidth();
		int h = canvasBitmap.getHeight();
		
		if (orientation != 0) {
			Matrix m = new Matrix();
			m.postRotate(-orientation);
			if (orientation == 180) {
				m.postTranslate(w, h);
			} else if (orientation == 90) {
				m.postTranslate(0, h);
			} else if (orientation == 270) {
				m.postTranslate(w, 0);
			}
			canvas.setMatrix(m);
		}
	}
	
	/**
	 * The bitmap must be mutable, because the Canvas constructor rejects immutable bitmaps.
	 */
	public void combineFrame(Bitmap bitmap) {
		Canvas canvas = new Canvas(bitmap);
		frameCtl.drawFrameByDrawingCache(canvas);
		if (watermarkCtrl != null) {
			watermarkCtrl.drawWatermarkByDrawingCache(canvas);
		}
	}
	
	public void combineImageWithBackground(ImageView photoView, Bitmap bitmap, Size size, 
			int backgroundColor, int leftMargin, int topMargin, boolean withoutFrame, boolean withoutStamp) {
		Canvas canvas = new Canvas();
		canvas.setBitmap(bitmap);

		// DST_OVER paints the color only behind existing pixels, so transparent areas get the
		// background and drawn content stays.
		canvas.drawColor(backgroundColor, Mode.DST_OVER);
		if (editModel.getEditMode() == EditMode.COLLAGE) {
			drawCollageFromView(photoView, canvas, editModel, leftMargin, topMargin, collageCtl);
		} else {
			drawPhotoFromView(photoView, canvas, editModel, 0, 0);
		}

		Paint paint = new Paint();
		paint.setStrokeWidth(1.0f);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(backgroundColor);
		// Each margin is filled on both opposite edges: leftMargin on the left and right,
		// topMargin on the top and bottom.
		if (leftMargin > 0) {
			canvas.drawRect(0, 0, leftMargin, bitmap.getHeight(), paint);
			canvas.drawRect(bitmap.getWidth() - leftMargin, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
		}
		if (topMargin > 0) {
			canvas.drawRect(0, 0,  bitmap.getWidth(), topMargin, paint);
			canvas.drawRect(0, bitmap.getHeight() - topMargin, bitmap.getWidth(), bitmap.getHeight(), paint);
		}
		
		if (!withoutFrame) {
			frameCtl.drawFrameByDrawingCache(canvas);
		}
		// withoutStamp suppresses the watermark as well as the stamps.
		if (!withoutStamp) {
			stampCtl.drawCombineBitmap(brushCtl, canvas, 1, 0, 0, 0, false);
			if (watermarkCtrl != null) {
				watermarkCtrl.drawWatermarkByDrawingCache(canvas);
			}
		}
	}
	
	
	private static void drawCollageFromView(ImageView photoView, Canvas canvas, EditModel editModel, int leftMargin,
			int topMargin, CollageCtrl collageCtl) {
		int counter = canvas.save();
		canvas.translate(leftMargin, topMargin);

		// The collage is drawn through the canvas translated by the margins, at the view size
		// minus one margin on each side. restoreToCount then undoes the translation.
		Bitmap bitmap = BitmapEx.createBitmap(photoView.getWidth() - leftMargin*2, photoView.getHeight() - topMargin*2, Config.ARGB_8888);
		collageCtl.combineCollage(bitmap, canvas, new Size(bitmap.getWidth(), bitmap.getHeight()));

		canvas.restoreToCount(counter);
	}
	
	private static void drawPhotoFromView(ImageView photoView, Canvas canvas, EditModel editModel, int leftMargin, int topMargin) {
		photoView.buildDrawingCache();
		Bitmap bitmap = photoView.getDrawingCache();
		// If the view's drawing cache is missing or recycled, the view is drawn into a new bitmap
		// instead. A zero-sized view draws nothing.
		if (bitmap == null || bitmap.isRecycled()) {
			photoView.destroyDrawingCache();
			if (photoView.getWidth() == 0 || photoView.getHeight() == 0) {
				return;
			}
			bitmap = BitmapEx.createBitmap(photoView.getWidth(), photoView.getHeight(), Config.ARGB_8888);

			Canvas bc = new Canvas(bitmap);
			photoView.draw(bc);
		}
		
		canvas.save();
		Matrix matrix = new Matrix();
		
		// The identity matrix draws the view image unscaled at the given offset. The finally block
		// restores the canvas and drops the cache even when drawing throws.
		canvas.setMatrix(matrix);
		
		try {
			canvas.drawBitmap(bitmap, leftMargin, topMargin, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			canvas.restore();
			photoView.destroyDrawingCache();
		}
		
	}
	
	
}
