/*
 * Shows a zoomed snapshot of the edit photo in place of the live photo views while the user
 * pinches or scrolls. A ScreenScaleCalculator does the matrix math: this class forwards touch and
 * zoom calls to it only when the edit state allows transforms. Each new matrix comes back through
 * an inner listener, which swaps visibility between the photo views and the combine image view. A
 * snapshot must exist before a matrix is applied. prepareImage builds it once from the photo
 * view's drawing cache and keeps it until an identity matrix or a calculator reset marks it stale.
 */
package jp.quatenex.linecamera.android.edit.screenscale;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;

import jp.quatenex.common.android.utils.helper.EndAnimatorListener;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.widget.crop.CropView;
import jp.quatenex.linecamera.android.edit.listener.ScreenScaleChangedListener;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.edit.util.CombinePhotoUtil;

public class ScreenScaleUtil implements ScreenScaleCalculator.CalculatorHolder, ScreenZoomable {
	private final ScreenScaleChangedListener scaleChangedListener;
	private final CombinePhotoUtil combinePhotoUtil;
	
	private EditModel editModel;
	
	private ScreenScaleCalculator calculator; 
	/**
	 * True once combinePhotoView holds a current snapshot. An identity matrix, a calculator reset
	 * or forcePrepareImage clears it, so the next prepareImage captures the photo again.
	 */
	private boolean readyForImage = false;
	/**
	 * Tracks whether the combine view is on screen. The show and hide methods test it so each
	 * visibility swap and listener call happens once per transition.
	 */
	private boolean showCombineView;
	
	private final ImageView photoView;
	private final View collageView;
	private final CropView cropView;
	private ImageView combinePhotoView; //collage+background/frame
						
	public ScreenScaleUtil(final ViewFindableById root, final EditModel editModel, final CombinePhotoUtil combinePhotoUtil,
			final ScreenScaleChangedListener scaleChangedListener) {
		this.editModel = editModel;
		this.scaleChangedListener = scaleChangedListener;
		this.combinePhotoUtil = combinePhotoUtil;
		
		photoView = (ImageView) root.findViewById(R.id.picture_image);
		collageView = root.findViewById(R.id.collage_layout_frame);
		cropView = (CropView) root.findViewById(R.id.picture_cropview);
		// This inner listener updates this class's views before passing each event on, so the
		// outer listener sees the combine view already swapped. Its onShowScaledCombineView and
		// isStampMode are inert because this class calls the outer listener's versions directly.
		calculator = new ScreenScaleCalculator(this, 
				new ScreenScaleChangedListener() {

					@Override
					public void onCurrentScaleMatrixChanged(Matrix m, float scale, boolean isScaleChanged, boolean silent) {
						ScreenScaleUtil.this.onCurrentMatrixChanged(m);
						scaleChangedListener.onCurrentScaleMatrixChanged(m, scale, isScaleChanged, silent);
					}

					@Override
					public void onResetScale() {
						readyForImage = false;
						scaleChangedListener.onResetScale();
					}

					@Override
					public void onShowScaledCombineView(boolean show) {
						//do nothing;
					}

					@Override
					public boolean isStampMode() {
						return false;
					}
				}, photoView);
		combinePhotoView = (ImageView) root.findViewById(R.id.stamp_combine_picture_image);
		
	}

	public ScreenScaleCalculator getScaleCalculator() {
		return calculator;
	}
	
	public void reset() {
		calculator.reset();
		hideCombinePhotoView();
	}
	
	//when combine view on photo
	public void resetWithAnimation() {
		if (isVisible()) {
			EndAnimatorListener r = new EndAnimatorListener() {

				@Override
				public void onAnimationEnd(Animator animation) {
					reset();
				}
			};
			zoomWithAnimation(1f, r);
		}
	}

	public void cleanUp() {
		// reset hides the combine view first, and outside beauty mode that clears its bitmap,
		// before the view's image is released.
		reset();
		ImageCacheHelper.releaseImageView(combinePhotoView);
	}	

	public void onMultiScroll(Point prevMidCoord, Point currMidCoord, float prevDistance, float currDistance) {
		// Because && short-circuits, no snapshot is built while the status check blocks
		// transforms.
		if (checkTransformableStatus() && prepareImage()) {
			calculator.onMultiScroll(prevMidCoord, currMidCoord, prevDistance, currDistance);
		}
	}
	
	public boolean isVisible() {
		return showCombineView;
	}

	public void forcePrepareImage() {
		readyForImage = false;
		prepareImage();
	}
	
	/**
	 * Returns true at once when the snapshot is still current. Otherwise it returns false only
	 * when the drawing cache is null, and leaves readyForImage false so a later call retries.
	 */
	public boolean prepareImage() {
		boolean ret = true;
		if (!readyForImage) {
			photoView.buildDrawingCache();
			Bitmap copy = photoView.getDrawingCache();
			if (copy == null) {
				ret = false;
			}
			else {
				// The second argument asks for a mutable copy so the background and frame can be
				// drawn onto it. The drawing cache is then destroyed because only the copy is
				// kept.
				copy = copy.copy(copy.getConfig(), true);
				photoView.destroyDrawingCache();
			
				// collage: combine the background using the model's left/top margins
				if (editModel.getEditMode() == EditMode.COLLAGE) {
					combinePhotoUtil.combineImageWithBackground(photoView, copy,
							new Size(photoView.getWidth(), photoView.getHeight()), SkinHelper.getDefaultImageBgColor(), 
							editModel.getLeftMargin(), editModel.getTopMargin(), true, true);
				}
				
				if (combinePhotoUtil != null) {
					combinePhotoUtil.combineFrame(copy);
				}
				combinePhotoView.setImageBitmap(copy);
				readyForImage = true;
			}
		}
		
		return ret;
	}

	/**
	 * Unlike onMultiScroll and setZoomMatrix, a one-finger scroll passes only the status check and
	 * never builds a snapshot.
	 */
	public void onScroll(Point prevCoord, Point currCoord) {
		if (checkTransformableStatus()) {
			calculator.onScroll(prevCoord, currCoord);
		}
	}
	
	public void onUp() {
		calculator.onUp();
	}

	public void zoomWithAnimation(float targetScale, EndAnimatorListener endAnimationListener) {
		zoomWithAnimation(null, targetScale, endAnimationListener);
	}

	public void zoomWithAnimation(Point startPoint, float targetScale, EndAnimatorListener endAnimationListener) {
		calculator.zoomWithAnimation(startPoint, targetScale, endAnimationListener);
	}
	
	/**
	 * This overload builds the snapshot first; the two-argument overload skips that and only
	 * checks the status.
	 */
	@Override
	public void zoomImmediately(float targetScale) {
		if (prepareImage()) {
			zoomImmediately(targetScale, false);
		}
	}

	public void zoomImmediately(float targetScale, boolean silent) {
		if (checkTransformableStatus()) {
			calculator.zoomImmediately(targetScale, silent);
		}
	}
	
	private void onCurrentMatrixChanged(Matrix currentMatrix) {
		// An identity matrix means no zoom. The snapshot is hidden and marked stale so the next
		// zoom captures any edits made in between.
		if (currentMatrix.isIdentity()) {
			hideCombinePhotoView();
			readyForImage = false;
		}
		else {
			showCombinePhotoView();
		}
		
		combinePhotoView.setImageMatrix(currentMatrix);
		combinePhotoView.invalidate();
	}
	
	/**
	 * Transforms are refused in the TRANSFORM edit type. Otherwise they are allowed in stamp mode
	 * (as the outer listener reports it), in BEAUTY mode, or when the model says it is scalable.
	 */
	private boolean checkTransformableStatus() {
		return editModel.getEditType() != EditType.TRANSFORM &&
				(scaleChangedListener.isStampMode() || editModel.getEditMode() == EditMode.BEAUTY
				|| editModel.isScalable())
				&& photoView != null;
	}

	public void setZoomMatrix(Matrix matrix, boolean isMaxScale) {
		if (checkTransformableStatus() && prepareImage()) {
			calculator.setZoomMatrix(matrix, isMaxScale);
		}
	}

	public Matrix getCurrentScaleMatrix() {
		return calculator.getCurrentScaleMatrix();
	}
	
	public ScreenScaleCalculator getScreenScaleCalculator() {
		return calculator;
	}

	public void setCurrentScaleMatrix(Matrix m) {
		calculator.setCurrentScaleMatrix(m);
	}
	
	private void showCombinePhotoView() {
		if (!showCombineView) {
			combinePhotoView.setVisibility(View.VISIBLE);
			scaleChangedListener.onShowScaledCombineView(true);
			setPhotoViewVisibility(View.GONE);
			showCombineView = true;
		}
	}

	private void setPhotoViewVisibility(int visibility) {
		// COLLAGE mode toggles the collage layout, other modes except BEAUTY toggle the crop view,
		// and the photo view is toggled in every mode.
		if (editModel.getEditMode() == EditMode.COLLAGE) {
			collageView.setVisibility(visibility);
		}
		else if (editModel.getEditMode() != EditMode.BEAUTY) {
			cropView.setVisibility(visibility);
		}
		photoView.setVisibility(visibility);
	}

	private void hideCombinePhotoView() {
		if (showCombineView) {
			setPhotoViewVisibility(View.VISIBLE);
			scaleChangedListener.onShowScaledCombineView(false);
			combinePhotoView.setVisibility(View.GONE);
			// Clears the zoom matrix so a later show does not start from the old transform.
			combinePhotoView.setImageMatrix(null);
			showCombineView = false;
			
			// outside beauty mode the combined image is cleared
			if (editModel.getEditMode() != EditMode.BEAUTY) {
				combinePhotoView.setImageBitmap(null);
			}
		}
	}
	
	@Override
	public float getScale() {
		return calculator.getScale();
	}

	public boolean isRunningScale() {
		return calculator.isRunningScale();
	}

	public void setRunningScale(boolean isRunningScale) {
		calculator.setRunningScale(isRunningScale);
	}

	/**
	 * These CalculatorHolder getters let the calculator read offsets, size and aspect ratio
	 * straight from the EditModel.
	 */
	@Override
	public int getLeftMargin() {
		return editModel.getLeftMargin();
	}

	@Override 
	public int getTopMargin() {
		return editModel.getTopMargin();
	}

	@Override
	public Size getPreviewSize() {
		return editModel.getCroppedImageSize();
	}

	@Override
	public float getCurrentAspectRatio() {
		return editModel.getCurrentAspectRatio();
	}
	
	@Override
	public float getPreservedMinScale() {
		return calculator.getPreservedMinScale();
	}

	@Override
	public boolean getPreservedMinScaleAppliedFlag() {
		return calculator.getPreservedMinScaleAppliedFlag();
	}
}
