/*
 * Lays out and draws one collage. For a grid layout it keeps one child CollageFrameView per frame
 * of the current CollageLayoutModel. It places those children inside layoutRect using margins from
 * the controller's CollageModel, and fills each with its photo from the controller's image cache.
 * setCollageLayoutModel rebuilds the children, lays them out and refreshes the photos.
 * requestLayoutRatio first resizes the view itself to a ratio. onDraw paints the background and
 * dispatchDraw paints the children, both through the shared scaleMatrix. init has to come first:
 * with no controller, getCollageModel gives null and both layout and photo loading return early.
 */
package jp.quatenex.linecamera.android.edit.collage.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrlImpl;
import jp.quatenex.linecamera.android.edit.collage.helper.CollageDrawHelper;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutModel;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutRatioType;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.collage.model.FrameTransformInfo;

/**
 * Shows one collage layout: the background (grid border or free background) and, for a grid
 * layout, one CollageFrameView per frame placed with the outline and full-line margins. The same
 * view serves as the editor's collage and as a thumbnail in the layout list.
 */
public class CollageLayoutView extends FrameLayout {
	/**
	 * Source of the CollageModel and the image cache; null until init is called.
	 */
	private CollageCtrlImpl controller;
	/**
	 * When true, the thumbnail margin sizes are used and photos are never loaded.
	 */
	private boolean forThumb;
	private CollageLayoutModel layoutModel;
	/**
	 * Children in frame order, held at child indices 0 to n-1; always empty for a non-grid layout.
	 */
	private final List<CollageFrameView> frameViews = new ArrayList<CollageFrameView>();
	private final List<View> animationViews = new ArrayList<View>();
	/**
	 * The area the frames were last laid out in, kept so requestCollageLayout() can reuse it while
	 * the view has no size yet.
	 */
	private final Rect layoutRect = new Rect();
	/**
	 * Applied at draw time to both the background and the children. Child bounds and
	 * findChildFrameView ignore it. It stays identity until setScaleMatrix is called.
	 */
	private final Matrix scaleMatrix = new Matrix();

	public CollageLayoutView(Context context) {
		super(context);
		// FrameLayout skips onDraw by default, and the background is painted there.
		setWillNotDraw(false);
	}

	public CollageLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void init(CollageCtrlImpl controller, boolean forThumb) {
		this.controller = controller;
		this.forThumb = forThumb;
	}

	private CollageModel getCollageModel() {
		return controller == null ? null : controller.getCollageModel();
	}

	public void addAnimationView(CollageDragImageView view) {
		animationViews.add(view);
	}

	public void setCollageLayoutModel(CollageLayoutModel model, boolean clickedByUser) {
		// Rebuilds when the model object changes or the child count no longer matches. For
		// example, the same grid model with 4 frames but 3 views is rebuilt, and a non-grid model
		// expects 0. The model must not be null, since it is dereferenced here.
		if (model != layoutModel || frameViews.size() != (model.isGridLayoutType() ? model.getFrameSize() : 0)) {
			for (CollageFrameView view : frameViews) {
				removeView(view);
			}
			frameViews.clear();
			layoutModel = model;
			if (model.isGridLayoutType()) {
				for (CollageLayoutModel.Frame frame : model.frames) {
					CollageFrameView frameView = new CollageFrameView(getContext());
					frameView.setModel(frame, getCollageModel(), forThumb);
					frameViews.add(frameView);
					// Inserting at the next index keeps the frame views at the front of the child
					// list, so any children added later draw above them.
					addView(frameView, frameViews.size() - 1, new FrameLayout.LayoutParams(0, 0));
				}
			}
		}
		// Layout and photos are refreshed even when nothing was rebuilt, because margins or photos
		// may have changed.
		requestCollageLayout();
		updateCollagePhotoImage();
	}

	public CollageLayoutModel getCollageLayoutModel() {
		return layoutModel;
	}

	/**
	 * Sizes this view to the largest rectangle of the ratio inside parentRect, centred, and
	 * returns that rectangle.
	 */
	public Rect requestLayoutRatio(CollageLayoutRatioType ratio, Rect parentRect) {
		int width = parentRect.width();
		// Fits the ratio to the parent's width first and falls back to its height. For example, a
		// 1000x800 parent with ratio 3:4 gives height 1333, which is over 800, so the result is
		// 600x800 with left offset (1000-600)/2 = 200. Integer division truncates.
		int height = width * ratio.heightRatio / ratio.widthRatio;
		if (height > parentRect.height()) {
			height = parentRect.height();
			width = height * ratio.widthRatio / ratio.heightRatio;
		}
		int left = parentRect.left + (parentRect.width() - width) / 2;
		int top = parentRect.top + (parentRect.height() - height) / 2;
		Rect rect = new Rect(left, top, left + width, top + height);
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null) {
			params.width = width;
			params.height = height;
			if (params instanceof MarginLayoutParams) {
				((MarginLayoutParams) params).leftMargin = left;
				((MarginLayoutParams) params).topMargin = top;
			}
			setLayoutParams(params);
		}
		// Children are placed in this view's own coordinates, so the area starts at the origin.
		layoutRect.set(0, 0, width, height);
		requestCollageLayout(layoutRect);
		return rect;
	}

	public void requestCollageLayout() {
		// Before the first layout pass the size is 0, so the previous layoutRect is kept.
		if (getWidth() > 0 && getHeight() > 0) {
			layoutRect.set(0, 0, getWidth(), getHeight());
		}
		requestCollageLayout(layoutRect);
	}

	/**
	 * Places the frame views inside rect: outer edges keep the outline margin, edges between
	 * frames half the full-line margin each.
	 */
	public void requestCollageLayout(Rect rect) {
		// Stored even when returning early, so a later call without arguments lays out in this
		// area.
		layoutRect.set(rect);
		CollageModel model = getCollageModel();
		if (layoutModel == null || model == null || rect.isEmpty()) {
			return;
		}
		int outline = model.getGridOutlineMarginPixel(forThumb);
		int half = model.getGridFulllineMarginPixel(forThumb) / 2;
		for (CollageFrameView frameView : frameViews) {
			Rect frameRect = frameView.getModel().getRect(rect);
			frameRect.left += frameRect.left <= rect.left ? outline : half;
			frameRect.top += frameRect.top <= rect.top ? outline : half;
			frameRect.right -= frameRect.right >= rect.right ? outline : half;
			frameRect.bottom -= frameRect.bottom >= rect.bottom ? outline : half;
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frameView.getLayoutParams();
			// At least 1, so large margins never yield 0 or a negative size, which LayoutParams
			// would read as MATCH_PARENT or WRAP_CONTENT.
			params.width = Math.max(1, frameRect.width());
			params.height = Math.max(1, frameRect.height());
			params.leftMargin = frameRect.left;
			params.topMargin = frameRect.top;
			frameView.setLayoutParams(params);
			// Laid out directly so the frames move at once, without waiting for the next layout
			// pass.
			frameView.layout(frameRect.left, frameRect.top, frameRect.left + params.width, frameRect.top + params.height);
		}
		invalidate();
	}

	public void updateCollageLayout() {
		requestCollageLayout();
		for (CollageFrameView frameView : frameViews) {
			frameView.invalidate();
		}
		invalidate();
	}

	/**
	 * Shows in each frame the photo the layout assigns to it, placed as last saved.
	 */
	public void updateCollagePhotoImage() {
		// Thumbnails never show photos.
		if (layoutModel == null || controller == null || forThumb) {
			return;
		}
		for (CollageFrameView frameView : frameViews) {
			String path = layoutModel.getPathByFrameId(frameView.getFrameId());
			Bitmap bitmap = path == null ? null : controller.imageLoaderWithCache.getBitmap(path);
			// The photo and its saved transform are set only when the bitmap differs, so a frame
			// showing the same bitmap keeps its current placement.
			if (bitmap != frameView.getPhotoBitmap()) {
				FrameTransformInfo info = layoutModel.getTransInfoByFrameId(frameView.getFrameId());
				frameView.setPhotoBitmap(bitmap, info);
			}
			frameView.invalidate();
		}
	}

	public List<CollageFrameView> getChildFrameViews() {
		return frameViews;
	}

	/**
	 * The frame under the point, in this view's coordinates.
	 */
	public CollageFrameView findChildFrameView(int x, int y) {
		for (CollageFrameView frameView : frameViews) {
			// Right and bottom are exclusive, so a point on a shared edge belongs to one frame
			// only; the first match wins.
			if (x >= frameView.getLeft() && x < frameView.getRight() && y >= frameView.getTop() && y < frameView.getBottom()) {
				return frameView;
			}
		}
		return null;
	}

	public CollageFrameView findFrameViewByFrameId(String frameId) {
		for (CollageFrameView frameView : frameViews) {
			// Each frame id must be non-null, since equals is called on it.
			if (frameView.getFrameId().equals(frameId)) {
				return frameView;
			}
		}
		return null;
	}

	public boolean isChildPhotoTransFormed() {
		for (CollageFrameView frameView : frameViews) {
			if (frameView.isTransformed()) {
				return true;
			}
		}
		return false;
	}

	public void resetAllMatrixOfFrames() {
		for (CollageFrameView frameView : frameViews) {
			frameView.resetAllMatrix();
		}
	}

	/**
	 * After a resize the photos go back to their initial placement, keeping rotation and flip.
	 */
	public void resetInitMatrixOfFrames() {
		for (CollageFrameView frameView : frameViews) {
			frameView.applyPureTransformInfo();
		}
	}

	public void setScaleMatrix(Matrix m) {
		scaleMatrix.set(m);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children draw under scaleMatrix; restoreToCount undoes the concat so later drawing is
		// not scaled.
		int save = canvas.save();
		canvas.concat(scaleMatrix);
		super.dispatchDraw(canvas);
		canvas.restoreToCount(save);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		CollageModel model = getCollageModel();
		if (model == null || layoutModel == null) {
			return;
		}
		int save = canvas.save();
		canvas.concat(scaleMatrix);
		RectF area = new RectF(0, 0, getWidth(), getHeight());
		// The background fills the whole view and the frames are drawn over it afterwards in
		// dispatchDraw, so the margins show the background.
		if (layoutModel.isGridLayoutType()) {
			CollageDrawHelper.drawBackground(canvas, getResources(), area, model.getGridOutterBorderProperties(true),
					SafeBitmap.getBitmapSafely(model.getGridBorderBitmap()));
		} else {
			CollageDrawHelper.drawBackground(canvas, getResources(), area, model.getFreeBgProperties(),
					SafeBitmap.getBitmapSafely(model.getFreeBGBitmap()));
		}
		canvas.restoreToCount(save);
	}
}
