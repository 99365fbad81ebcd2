/*
 * Drags a collage frame's photo as a floating, shrunken copy so it can be dropped on another frame
 * to swap the two photos, or dropped on the trash area to delete it. onDown picks the frame under
 * the finger, and isChangedSwitchingMode uses pointer speed to decide when a move becomes a
 * switch. changeDragMode then shrinks and straightens the copy, with or without a 300 ms
 * animation. onMove keeps the copy under the finger and slides the hovered frame's photo into the
 * dragged frame's slot as a preview; onUp deletes or swaps and resets everything. All methods
 * share touchState, the source, target and previous-target frames and the two running animations,
 * and init must run first because it creates the views every other method uses.
 */
package jp.quatenex.linecamera.android.edit.collage.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.common.android.utils.helper.EndAnimationListener;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.edit.collage.helper.CollageDrawHelper;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageDragImageView;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageFrameView;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageLayoutView;
import jp.quatenex.linecamera.android.edit.model.Size;

public class CollageFrameSwitchingCtrl {
	/**
	 * Shares the log object of the owning collage controller.
	 */
	protected static final LogObject LOG = CollageCtrlImpl.LOG;

	/**
	 * Compared against the sum of the absolute x and y velocities, which are in pixels per
	 * millisecond because the tracker is computed with a unit of 1.
	 */
	private static final float SWITCHING_MODE_VELOCITY = 0.7f;
	
	private CollageCtrlImpl controller;
	private Activity owner;
	private CollageLayoutView collageLayoutView;
	private ViewGroup parent;
	
	private CollageDragImageView dragImageView;             // drag mode 일때 사진 표시 용도 view, layout내에서 frame영역보다 전체영역의 사이즈를 가진다.
	private CollageDragImageView dragAnimationImageView;    // pre-switching animation 중에 사용되는 view.
	
	/**
	 * While NONE, onMove ignores movement; changeDragMode, both animations and onUp move it
	 * between the states below.
	 */
	TouchState touchState = TouchState.NONE;

	/**
	 * Frame under the finger at onDown, and only ever a frame that has a photo.
	 */
	private CollageFrameView dragSourceFrameView;
	/**
	 * Frame currently hovered during the drag, whose photo is being previewed in the source slot.
	 */
	private CollageFrameView dropTargetFrameView;
	
	/**
	 * Earlier hover target kept so its preview can still be undone after the pointer has moved to
	 * a new frame.
	 */
	private CollageFrameView preDropTargetFrameView;
	
	/**
	 * Non-null only while the drag-mode animation runs; onMove skips relayout during that time and
	 * cancelAnimationDragMode clears it.
	 */
	Animation dragModeAnim;
	/**
	 * Non-null only during the 150 ms preview slide; cancelAnimationPreSwitching and its own end
	 * handler clear it.
	 */
	TranslateAnimation animPreSwitching;
	
	/**
	 * Scratch matrix and value array reused by setDragImageViewLayout, so no new objects are made
	 * on each move.
	 */
	private Matrix dragImgMatrix = new Matrix();
	private float[] matrixValues = new float[9];
	
	/**
	 * Copy of the source image matrix taken at onDown, put back when a fast move switches to
	 * another frame.
	 */
	private Matrix restoreSwitchingMatrix = null;
	
    private VelocityTracker velocityTracker;
	/**
	 * When false, speed is ignored until the pointer comes back over the source frame.
	 */
	private boolean checkVelocity = true;
	
	public void init(Activity owner, CollageCtrlImpl collageCtrlImpl, ViewGroup parent, CollageLayoutView collageLayoutView) {
		this.owner = owner;
		this.parent = parent;
		this.controller = collageCtrlImpl;
		this.collageLayoutView = collageLayoutView;
		
		initDragImageView();
		initDragPreAnimationImageView();
	}
	
	// 현재 Selected Frame의 bitmap size를 고려해서 dragImageView의 width, height를 얻어 리턴한다.
	private Size getDragViewSize() {
		// Fits the longer side of the source's scaled bitmap to the dimension and keeps the aspect
		// ratio, for example a 200 px dimension and a 400x300 bitmap give scale 0.5 and a 200x150
		// view.
		int viewSize = owner.getResources().getDimensionPixelSize(R.dimen.collage_drag_image_view_size);
		// With no source frame there is no bitmap to measure, so a square of the dimension is
		// used.
		if (dragSourceFrameView == null) {
			return new Size(viewSize, viewSize);
		}
		Size bitmapSize = dragSourceFrameView.getScaledBitmapSize();
		float scale = viewSize / Math.max((float) bitmapSize.width, (float) bitmapSize.height);
		return new Size((int) (bitmapSize.width * scale), (int) (bitmapSize.height * scale));
	}

	private void initDragPreAnimationImageView() {
		// The preview view is added at size 0x0 and stays hidden; startAnimationPreSwitching sizes
		// it and places it by translation.
		dragAnimationImageView = new CollageDragImageView(owner);
		collageLayoutView.addAnimationView(dragAnimationImageView);
		collageLayoutView.addView(dragAnimationImageView, 0, 0);
		dragAnimationImageView.setVisibility(View.GONE);
		dragAnimationImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		dragAnimationImageView.showOutline(false);
	}
	
	private void initDragImageView() {
		// The drag view fills the whole parent and stays hidden until a drag begins.
		dragImageView = new CollageDragImageView(owner);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		parent.addView(dragImageView, params);
		dragImageView.setPadding(0, 0, 0, 0);
		dragImageView.setVisibility(View.GONE);
	}
	
	// x, y는 window 기준 좌표값이다. 
	public void setDragImageViewLayout(int x, int y) {
		Size dragViewSize = getDragViewSize();
		
		dragImageView.setPadding(0, 0, 0, 0);
				
		// Keeps the current scale and rotation of the drag image but drops its translation, so the
		// image draws from the view's own top-left corner.
		dragImgMatrix.reset();
		dragImgMatrix.set(dragImageView.getImageMatrix());
		dragImgMatrix.getValues(matrixValues);
		// A negative x scale means the image is mirrored; it is unmirrored first so the
		// translation is cleared on the plain matrix, then mirrored again about the view's center.
		boolean isFlipped = matrixValues[Matrix.MSCALE_X] < 0;
		if (isFlipped) {
			dragImgMatrix.postScale(-1.0f, 1.0f);
			dragImgMatrix.getValues(matrixValues);
		}
			
		matrixValues[Matrix.MTRANS_X] = 0;
		matrixValues[Matrix.MTRANS_Y] = 0;
		dragImgMatrix.setValues(matrixValues);
			
		if (isFlipped) {
			dragImgMatrix.postScale(-1.0f, 1.0f, dragViewSize.width / 2.0f, dragViewSize.height / 2.0f);
		}
		
		// For a touch at (500, 800) and a 200x150 view, left is 400 and top is 800 - 75 - 75 =
		// 650, so the photo's bottom edge sits at the finger and the photo stays visible above it.
		int left = x - dragViewSize.width / 2;
		int top = y - dragViewSize.height / 2 - dragViewSize.height / 2;		// y는 dragViewSize 높이의 절반만큼 더 위로 올린다.
		
		dragImageView.setImageMatrix(dragImgMatrix);
		dragImageView.layout(left, top, left + dragViewSize.width, top + dragViewSize.height);

		// The layout params get the same bounds as layout(), so a later layout pass keeps the view
		// where it was just placed.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dragImageView.getLayoutParams();
		params.width = dragViewSize.width;
		params.height = dragViewSize.height;
		params.leftMargin = left;
		params.topMargin = top;

		dragImageView.invalidate();
	}
	
	/**
	 * The full-parent size is needed because the drag-mode animation places the image with padding
	 * measured in window coordinates.
	 */
	public void initDragImageViewLayout() {
		// dragImageView 를 parent 전체 크기로 해놔야 한다.
		dragImageView.layout(parent.getLeft(), parent.getTop(), parent.getWidth(), parent.getHeight());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dragImageView.getLayoutParams();
		params.width = parent.getWidth();
		params.height = parent.getHeight();
		params.leftMargin = parent.getLeft();
		params.topMargin = parent.getTop();
		dragImageView.invalidate();
	}
	
	private void cancelAnimationDragMode() {
		// The listener is removed before cancel so the end handler cannot post its switch back to
		// DRAG_MODE and its relayout.
		if (dragModeAnim != null) {
			dragModeAnim.setAnimationListener(null);
			dragModeAnim.cancel();
			setTouchState(TouchState.NONE);
			dragModeAnim = null;
		}
		// 항상 dragImageView를 초기 상태로 되돌린다.
		initDragImageViewLayout();
		dragImageView.setPadding(0, 0, 0, 0);
		dragImageView.clearAnimation();
		dragImageView.setVisibility(View.GONE);
	}
	
	// drag mode 이전 상태로 되돌린다.
	private void revertChangeDragMode() {
		// Uses dragSourceFrameView without a null check; onUp, the only caller, checks it first.
		CollageTrashCtrl trashController = controller.getTrashController();
		trashController.hideTrashArea();
		
		if (dropTargetFrameView != null) {
			dropTargetFrameView.setSwitchingMode(false, false);
			dropTargetFrameView.invalidate();
			dropTargetFrameView = null;
		}
		
		dragSourceFrameView.setFakePhotoBitmap(null, false);
		dragSourceFrameView.setSwitchingMode(false, false);
		dragSourceFrameView.invalidate();
		dragImageView.setImageDrawable(null);
		dragImageView.setVisibility(View.GONE);
		dragImageView.invalidate();
	}
	
	public void changeDragMode(boolean withAnimation, final int x, final int y) {
		// Empty frames cannot be dragged, so touchState stays unchanged and no trash area appears.
		if (dragSourceFrameView == null || !dragSourceFrameView.hasPhoto()) {
			return;
		}

		CollageTrashCtrl trashController = controller.getTrashController();
		trashController.showTrashArea();
		controller.hideAllDecoOverlays();

		setTouchState(TouchState.DRAG_MODE);

		// For example a 200 px wide drag view and an 800 px wide scaled bitmap give a limitedScale
		// of 0.25.
		Size dragViewSize = getDragViewSize();    // width, height
		Size scaledBitmapSize = dragSourceFrameView.getScaledBitmapSize();  // x, y좌표가 아니고 width, height 값이다
		
		// dragViewSize.width / bitmap.width 만큼 줄여주면 된다.
		float limitedScale = (float)dragViewSize.width / scaledBitmapSize.width;
		
		// pivot point가 bitmap transes가 move된 것이 고려된 좌표값이다.
		PointF center = dragSourceFrameView.getBitmapCenter();

		if (!withAnimation) {
			changeDragModeWithoutAnimation(x, y, limitedScale, center);
		} else {
			startDragModeAnimation(x, y, dragViewSize, limitedScale, center);
		}
	}

	// x, y 는 window 기준 좌표값이다.
	private void startDragModeAnimation(final int x, final int y, final Size dragViewSize, final float limitedScale,
			final PointF center) {
		int[] frameViewLocation = new int[2];
		// The frame's window position is added to the bitmap center so that both the start point
		// and the touch point are in window coordinates.
		dragSourceFrameView.getLocationInWindow(frameViewLocation);   // window 좌표이다.
		final int defaultLeftMargin = frameViewLocation[0];
		final int defaultTopMargin = frameViewLocation[1];

		// x좌표는 touch 위치의 window 좌표이고, center.xPos 값은 dragImageView 기준 좌표값이다 
		final float targetDx = x - (center.xPos + defaultLeftMargin);
		// The extra half height lifts the end point the same way setDragImageViewLayout does, so
		// the image does not jump when the animation ends.
		final float targetDy = y - (center.yPos + defaultTopMargin) - dragViewSize.height / 2.0f;

		final float angle = dragSourceFrameView.getAbsRotateAngle();
		// 180도를 넘으면 반대 방향으로 회전시킨다.
		boolean isHalfAngleOver = angle > 180;
		// The image turns back to upright by the shorter way, for example 270 degrees gives +90
		// and 90 degrees gives -90.
		final float targetAngle = isHalfAngleOver ? 360 - angle : -angle;

		// 이동, 축소, 회전을 함께 적용하는 animation
		dragModeAnim = new Animation() {
			// The previous step's scale and angle are kept because each step reads the matrix back
			// from the view and must apply only the change since the last step.
			float oldScale = 1;
			float oldAngle = 0;

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);

				float dx = targetDx * interpolatedTime + defaultLeftMargin;
				float dy = targetDy * interpolatedTime + defaultTopMargin;
				dragImageView.setPadding((int) dx, (int) dy, 0, 0);

				Matrix matrix = new Matrix(dragImageView.getImageMatrix());
				// The formula reduces to 1 - t + t * limitedScale, a straight blend from full size
				// to limitedScale; at t = 0.5 with 0.25 it gives 0.625.
				float scale = interpolatedTime != 0 ? 1 - interpolatedTime - (1 - interpolatedTime) * limitedScale + limitedScale : 1;
				matrix.postScale(scale / oldScale, scale / oldScale, center.xPos, center.yPos); // pivot point가 bitmap의 trans가 move된 것이고 려된 좌표값이다.
				float angle = interpolatedTime * targetAngle;
				matrix.postRotate(angle - oldAngle, center.xPos, center.yPos);

				oldScale = scale;
				oldAngle = angle;
				dragImageView.setImageMatrix(matrix);
			}
		};
		dragModeAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// At the start the drag view gets a copy of the source drawable and its current
				// matrix, so the animation begins exactly over the frame's photo.
				if (dragSourceFrameView != null) {
					setTouchState(TouchState.ANIMATION_DRAG_MODE);			    
					initDragImageViewLayout();
					
					dragSourceFrameView.setSwitchingMode(true, true);
					dragSourceFrameView.invalidate();
					Drawable d = dragSourceFrameView.getDrawable();
					Matrix matrix = new Matrix(dragSourceFrameView.getImageMatrix());
					dragImageView.prepareAnimationImage(d, matrix);
					dragImageView.invalidate();

					adjustDragZOrder();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The final layout runs in a posted task after the animation has fully ended;
				// until then touchState stays ANIMATION_DRAG_MODE.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						setTouchState(TouchState.DRAG_MODE);

						dragImageView.clearAnimation();

						// animation이 모두 끝났으므로 layout, matrix, padding 설정을  해준다. 
						setDragImageViewLayout(x, y);
						// Checked again because onDown can have set the source to null by the time
						// the posted task runs.
						if (dragSourceFrameView != null) {
							Drawable d = dragSourceFrameView.getDrawable();
							dragImageView.prepareDragImage(d);
							dragImageView.invalidate();
						}

						dragModeAnim = null;
					}
				});
				
			}
		});
		dragModeAnim.setDuration(300);
		dragImageView.startAnimation(dragModeAnim);
	}

	// dragImageView와 trash 영역을 최상위로 올린다.
	private void adjustDragZOrder() {
		// The trash area is raised after the drag image, so the trash area stays drawn above the
		// floating photo.
		dragImageView.bringToFront();
		dragImageView.setVisibility(View.VISIBLE);
		controller.getTrashController().trashContentView.bringToFront();
	}

	private void changeDragModeWithoutAnimation(final int x, final int y, float limitedScale, PointF center) {
		// Reaches the same end state as the animation in one step: the image is rotated upright,
		// scaled by limitedScale about the bitmap center and then placed under the finger.
		dragSourceFrameView.setSwitchingMode(true, true);
		dragSourceFrameView.invalidate();
		Matrix matrix = new Matrix(dragSourceFrameView.getImageMatrix());
		matrix.postRotate(-dragSourceFrameView.getAbsRotateAngle(), center.xPos, center.yPos);
		matrix.postScale(limitedScale, limitedScale, center.xPos, center.yPos); // pivot point가 bitmap(image, matrix)의 trans가 move된 것이고 려된 좌표값이다.
		dragImageView.setImageMatrix(matrix);
		
		adjustDragZOrder();

		setDragImageViewLayout(x, y);
		
		Drawable d = dragSourceFrameView.getDrawable();
		dragImageView.prepareDragImage(d);
		
		dragImageView.invalidate();
	}
	
	public CollageFrameView findChildFrameView(int x, int y) {
		return findChildFrameView(x, y, false);
	}
	
	// x,y는 window 기준 좌표값이다.
	public CollageFrameView findChildFrameView(int x, int y, boolean checkHasPhoto) {
		// Subtracts the layout view's position in its parent before the hit test, so window
		// coordinates become layout coordinates.
		int left = collageLayoutView.getLeft();
		int top = collageLayoutView.getTop();
		CollageFrameView collageFrameView = collageLayoutView.findChildFrameView(x - left, y - top);

		// With checkHasPhoto, a frame without a photo counts as no frame.
		if (checkHasPhoto) {
			if (collageFrameView == null || collageFrameView.hasPhoto() == false) {
				collageFrameView = null;
			}
		}
		return collageFrameView;
	}

	// drag frame view에서 drag일때 서로 switching되는 frame view에서 원복 시키는 작업 처리
	private void revertPreSwitching(CollageFrameView toTarget, CollageFrameView fromSource) {
		revertPreSwitching(toTarget, fromSource, true);
	}

	private void revertPreSwitching(CollageFrameView toTarget, CollageFrameView fromSource, boolean startSourceAnim) {
		// Does nothing when there is no target; otherwise it ends the target's preview and removes
		// the preview bitmap shown in the source frame.
		if (toTarget != null) {
			toTarget.setSwitchingMode(false, false);
			toTarget.invalidate();
			
			// startSourceAnim is passed on to the source frame; onMove passes false when a new
			// drop target is already set.
			fromSource.setSwitchingMode(true, startSourceAnim);
			fromSource.setFakePhotoBitmap(null, false);
			fromSource.invalidate();	
		}
	}

	private void cancelAnimationPreSwitching() {
		// The listener is removed before cancel so the end handler cannot set the preview bitmap;
		// touchState returns to DRAG_MODE only if a slide was pending.
		if (animPreSwitching != null) {
			animPreSwitching.setAnimationListener(null);
			animPreSwitching.cancel();
			setTouchState(TouchState.DRAG_MODE);
			animPreSwitching = null;
		}
		dragAnimationImageView.clearAnimation();
		dragAnimationImageView.setVisibility(View.GONE);
		dragAnimationImageView.invalidate();
	}

	private void startAnimationPreSwitching(final CollageFrameView source, final CollageFrameView target) {
		// At most one preview slide runs at a time, and a frame that is already a preview target
		// is not started again.
		if (touchState == TouchState.ANIMATION_PRESWICHING) {
			return;
		}

		if (target == null || target.getPreSwitchingTarget()) {
			return;
		}

		target.setFakePhotoBitmap(null, true);
		
		if (AppConfig.isDebug()) {
			LOG.debug("startAnimationPreSwitching source:" + source.getFrameId() + " target:" + target.getFrameId());
		}

		final Bitmap sourceBitmap = source.getPhotoBitmap();
		// Without a source bitmap there is nothing to slide, so the frames switch modes right
		// away.
		if (sourceBitmap == null) {
			source.setSwitchingMode(true, true);
			source.invalidate();
			
			target.setSwitchingMode(true, false);
			target.invalidate();
		} else {
			// source, target을 제외한 frame과 animation view의 z order를 조정한다.
			dragAnimationImageView.bringToFront();
			for (CollageFrameView frame : collageLayoutView.getChildFrameViews()) {
				if (frame != source && frame != target) {
					frame.bringToFront();
				}
			}

			// fullline margin의 절반만큼 위치를 보정한다.
			CollageModel model = controller.getCollageModel();
			// For example a 20 px full-line margin gives a 10 px offset, so a 300 px wide target
			// gives a 280 px wide preview view.
			int offsetLeft = model.getGridFulllineMarginPixel(false) / 2;
			int offsetTop = model.getGridFulllineMarginPixel(false) / 2;

			float fromXDelta = source.getLeft() + offsetLeft;
			float toXDelta = target.getLeft() + offsetLeft;
			float fromYDelta = source.getTop() + offsetTop;
			float toYDelta = target.getTop() + offsetTop;

			// The view sits at 0,0 in the layout, so these absolute deltas move it from the source
			// frame's inset corner to the target frame's inset corner.
			animPreSwitching = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
			animPreSwitching.setDuration(150);
			animPreSwitching.setAnimationListener(new EndAnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					dragAnimationImageView.clearAnimation();
					dragAnimationImageView.setImageBitmap(null);
					dragAnimationImageView.setVisibility(View.GONE);

					source.setSwitchingMode(true, true);
					source.invalidate();
					
					target.setSwitchingMode(true, false);
					target.setFakePhotoBitmap(sourceBitmap, true);
					target.invalidate();
					
					animPreSwitching = null;

					setTouchState(TouchState.DRAG_MODE);
				}
			});
			
			if (touchState != TouchState.ANIMATION_PRESWICHING) {
				setTouchState(TouchState.ANIMATION_PRESWICHING);
				source.setSwitchingMode(true, false);
				source.invalidate();
    					
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dragAnimationImageView.getLayoutParams();
				lp.width = target.getWidth() - offsetLeft * 2;
				lp.height = target.getHeight() - offsetTop * 2;
				
				dragAnimationImageView.setVisibility(View.VISIBLE);
				Drawable d = source.getDrawable();
				Matrix matrix = new Matrix();
				Rect rect = new Rect(0, 0, target.getWidth(), target.getHeight());
				// The center-crop matrix is built for the whole target frame and then shifted back
				// by the offset, so the crop lines up with the smaller, inset view.
				CollageDrawHelper.centerCropMatrix(matrix, ((BitmapDrawable)d).getBitmap(), rect);
				matrix.postTranslate(-offsetLeft, -offsetTop);
				
				dragAnimationImageView.prepareAnimationImage(d, matrix);
				dragAnimationImageView.invalidate();
				dragAnimationImageView.startAnimation(animPreSwitching);
			}
		}
	}
	
	// CollageFrameView간 bitmap 교환
	private void swapImages(CollageFrameView srcFrameView, CollageFrameView dropDownView) {
		// Both bitmaps are read before either is set, and the switching modes are cleared first so
		// each frame draws its real photo again.
		Bitmap targetBitmap = dropDownView.getPhotoBitmap();
		Bitmap srcBitmap = srcFrameView.getPhotoBitmap();
		
		srcFrameView.setSwitchingMode(false, false);
		dropDownView.setSwitchingMode(false, false);
		
		dropDownView.setPhotoBitmap(srcBitmap);
		srcFrameView.setPhotoBitmap(targetBitmap);
		
		controller.swapImages(srcFrameView, dropDownView);
	}

	public void onDown(float x, float y) {
		// Only a frame that has a photo can start a drag; otherwise every later move returns
		// early.
		dragSourceFrameView = findChildFrameView((int)x, (int)y, true);
		if (dragSourceFrameView == null) {
			LOG.warn("dragSourceFrameView is null");
			return;
		}
		restoreSwitchingMatrix = new Matrix(dragSourceFrameView.getImageMatrix());
		checkVelocity = true;
	}
	
	/**
	 * Always returns false. Only one branch runs per move event, and a pending earlier target is
	 * undone before any new preview starts.
	 */
	public boolean onMove(float x, float y) {
		if (dragSourceFrameView == null) {
			return false;
		}

		if (touchState == TouchState.NONE) {
			return false;
		}

		Point rawPoint = new Point((int)x, (int)y);
		CollageTrashCtrl trashController = controller.getTrashController();
		trashController.changeTrashImage(trashController.isInTrashArea(rawPoint));

		// The trash icon is updated on every move, even during the drag-mode animation.
		if (dragModeAnim == null) {	// drag mode animation 중에는 layout setting을 적용하지 않는다
			setDragImageViewLayout((int) x, (int) y);
		}

		CollageFrameView hoverView = findChildFrameView((int) x, (int) y);

		if (hoverView == null) { // frame 영역 밖
			cancelAnimationPreSwitching();
			revertPreSwitching(dropTargetFrameView, dragSourceFrameView);
			dropTargetFrameView = null;
		} else if (preDropTargetFrameView != null && dropTargetFrameView != preDropTargetFrameView) {
			cancelAnimationPreSwitching();
			// restore state for preDrop the first
			revertPreSwitching(preDropTargetFrameView, dragSourceFrameView, dropTargetFrameView == null);
			preDropTargetFrameView = null;
		} else if (hoverView != dragSourceFrameView) { // 다른 frame 위
			if (dropTargetFrameView != null) {
				preDropTargetFrameView = dropTargetFrameView;
			}
			dropTargetFrameView = hoverView;
			// The hovered frame is passed as the source so that its photo slides into the dragged
			// frame's slot as a preview of the swap.
			startAnimationPreSwitching(dropTargetFrameView, dragSourceFrameView);
		} else { // dragSourceFrameView 위
			cancelAnimationPreSwitching();
			revertPreSwitching(dropTargetFrameView, dragSourceFrameView);
			dropTargetFrameView = null;
		}
		return false;
	}
	
	/**
	 * Returns true only for a move of at least 0.7 px/ms total speed that ends off the source
	 * frame, for example x 0.5 and y 0.3 give 0.8.
	 */
	public boolean isChangedSwitchingMode(float x, float y, MotionEvent event) {
		boolean changedSwitchingMode = false;
        if (velocityTracker == null) {
	        velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        velocityTracker.computeCurrentVelocity(1);

        // A slow move keeps speed checking on only while the pointer stays over the source; once
        // it is off, speed is ignored until it comes back.
        if (checkVelocity == false) {
			CollageFrameView hoverView = findChildFrameView((int) x, (int) y);
			checkVelocity = hoverView == dragSourceFrameView;
        } else {
        	float xVel = Math.abs(velocityTracker.getXVelocity());
        	float yVel = Math.abs(velocityTracker.getYVelocity());
        	float v = xVel + yVel;

        	if (v < SWITCHING_MODE_VELOCITY) {
    			CollageFrameView hoverView = findChildFrameView((int) x, (int) y);
    			checkVelocity = hoverView == dragSourceFrameView;
        	} else {
    			CollageFrameView hoverView = findChildFrameView((int) x, (int) y);
    			if (dragSourceFrameView != hoverView) {
    				if (hoverView != null) {
    					// The source matrix is restored only when the fast move lands on another
    					// frame, not when it leaves all frames.
    					if (restoreSwitchingMatrix != null && dragSourceFrameView != null) {
        					dragSourceFrameView.setImageMatrix(restoreSwitchingMatrix);
    					}
    				}
    				changedSwitchingMode = true;
    			}
    		}
        }
		return changedSwitchingMode;
	}
	
	public void onUp(float x, float y, boolean multiTouch) {
		Point rawPoint = new Point((int)x, (int)y);
		CollageTrashCtrl trashController = controller.getTrashController();
		// A photo is deleted only in DRAG_MODE, so a drop onto the trash area during either
		// animation deletes nothing.
		if (trashController.isInTrashArea(rawPoint)) { // trash 영역에 drop하면 drag mode일 때 사진을 삭제한다.
			if (touchState == TouchState.DRAG_MODE && dragSourceFrameView != null) {
				dragSourceFrameView.setSwitchingMode(false, false);
				dragSourceFrameView.setFakePhotoBitmap(null, false);
				dragSourceFrameView.invalidate();
				
				trashController.runDeleteAnimation(dragImageView, null);
				controller.onTapMenuDeletePhoto();
			}
		} else {
			trashController.hideTrashArea();
		}

		if (dragSourceFrameView != null) {
			// Both the earlier and the current preview are undone and the drag mode is cleared
			// before any swap, so the swap works on frames in their normal mode.
			cancelAnimationPreSwitching();
			revertPreSwitching(preDropTargetFrameView, dragSourceFrameView);
			preDropTargetFrameView = null;

			revertPreSwitching(dropTargetFrameView, dragSourceFrameView);
			dropTargetFrameView = null;

			cancelAnimationDragMode();

			revertChangeDragMode();
		}

		// The swap uses the frame under the release point, not dropTargetFrameView, and does
		// nothing when the finger is released over the source frame.
		CollageFrameView findView = findChildFrameView((int) x, (int) y);
		if (findView != null && dragSourceFrameView != null) {
			if (findView != dragSourceFrameView) {
				swapImages(dragSourceFrameView, findView);
			}
		}

		dragImageView.setImageDrawable(null);
		dragImageView.setVisibility(View.GONE);
		setTouchState(TouchState.NONE);

		// The velocity tracker is recycled and the saved matrix and checkVelocity are reset, so
		// the next onDown starts with fresh state.
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		restoreSwitchingMatrix = null;
		checkVelocity = true;
	}
	
	public void onMultiUp() {
		// Only resets the state, so onMove ignores movement until changeDragMode sets DRAG_MODE
		// again.
		setTouchState(TouchState.NONE);
	}

	protected void setTouchState(TouchState touchState) {
		this.touchState = touchState;
	}
	
	/**
	 * Touch states shared by the move, up and animation handlers above.
	 */
	enum TouchState {
		NONE, 
		DRAG_MODE, 
		ANIMATION_DRAG_MODE, 
		ANIMATION_PRESWICHING
	}
}
