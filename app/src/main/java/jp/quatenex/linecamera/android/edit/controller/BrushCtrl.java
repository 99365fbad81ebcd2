/*
 * Keeps the brush strokes drawn over the photo as a stack of BrushView layers, so that strokes
 * made after a stamp can sit above it while older strokes stay below. The current layer takes
 * touches and commands, and older layers wait in prevBrushViewStack, bottom first. Each older
 * layer follows the current one's brush type, thickness, zoom, clear, and eraser touches and undo.
 * BrushUICtrl reaches this class through uiChangeListener, and BrushView reaches it through the
 * touch and command-container listeners. lazyInit must run before any method that uses
 * uiController without a null check. Export goes through startCombineBitmap, then
 * drawCombineBitmap for each stamp, then endCombineBitmap, and a Bundle round-trip rebuilds the
 * layers with their stamp-relative z-order.
 */
package jp.quatenex.linecamera.android.edit.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import java.util.Iterator;
import java.util.Stack;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.attribute.BackPressable;
import jp.quatenex.common.android.utils.helper.EditListHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BrushTabActivity;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.fragment.EditFragment;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrl;
import jp.quatenex.linecamera.android.common.util.CameraBitmapDecoder;
import jp.quatenex.linecamera.android.common.widget.BrushView;
import jp.quatenex.linecamera.android.common.widget.BrushView.BrushType;
import jp.quatenex.linecamera.android.edit.brush.BrushCommand;
import jp.quatenex.linecamera.android.edit.brush.BrushCommand.CommandType;
import jp.quatenex.linecamera.android.edit.brush.BrushEffectInfo;
import jp.quatenex.linecamera.android.edit.brush.BrushEffectType;
import jp.quatenex.linecamera.android.edit.brush.BrushTabType;
import jp.quatenex.linecamera.android.edit.brush.BrushThicknessType;
import jp.quatenex.linecamera.android.edit.brush.EraserAddCommand;
import jp.quatenex.linecamera.android.edit.brush.PaintAddCommand;
import jp.quatenex.linecamera.android.edit.filter.HandyFilter;
import jp.quatenex.linecamera.android.edit.helper.EditUIChanger;
import jp.quatenex.linecamera.android.edit.listener.EditListener;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;
import jp.quatenex.linecamera.android.edit.listener.VisiblilityChangable;
import jp.quatenex.linecamera.android.edit.model.EditLayoutHolder;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;
import jp.quatenex.linecamera.android.edit.stamp.StampObject;
import jp.quatenex.linecamera.android.edit.widget.StampImageView;

/**
 * Also handles back presses so that BrushUICtrl can close its own panels first.
 */
public class BrushCtrl implements BackPressable {
	public static final LogObject LOG = new LogObject("BrushController");
	/**
	 * Bundle key for the inited flag, which tells onRestoreState whether to rebuild the brush UI
	 * at all.
	 */
	private static final String PARAM_INITED = "paramInited";
	private Activity owner;
	private Fragment fragment;
	private EditLayoutHolder layoutHolder;
	private EditModel editModel;
	/**
	 * Width and height the inflated brush layout is given in lazyInit.
	 */
	private int photoViewWidth;
	private int photoViewHeight;
	private OnStateChangedListener stateChangedListener;
	private TooltipCtrl tooltipCtrl;
	private BrushUICtrl uiController;
	
	private final HandyFilter handyFilter;

	private VisiblilityChangable visiblilityChangable;
	private EditListener editListener;
	
	/**
	 * Activity-hosted form: fragment and editListener stay null, so the picker is started from the
	 * activity and no watermark is raised in showBrushView.
	 */
	public BrushCtrl(Activity owner,
					EditLayoutHolder layoutHolder,
					EditModel editModel,
					int photoViewWidth,
					int photoViewHeight,
					OnStateChangedListener stateChangedListener,
					TooltipCtrl tooltipCtrl,
					HandyFilter handyFilter) {
		this.owner = owner;
		this.layoutHolder = layoutHolder;
		this.editModel = editModel;
		this.photoViewWidth = photoViewWidth;
		this.photoViewHeight = photoViewHeight;
		this.stateChangedListener = stateChangedListener;
		this.tooltipCtrl = tooltipCtrl;
		this.handyFilter = handyFilter;
	}
	
	/**
	 * Fragment-hosted form: it takes the fragment's activity as owner, and the non-null fragment
	 * makes the picker results go to the fragment's request code.
	 */
	public BrushCtrl(Fragment fragment,
			EditLayoutHolder layoutHolder,
			EditModel editModel,
			int photoViewWidth,
			int photoViewHeight,
			OnStateChangedListener stateChangedListener,
			TooltipCtrl tooltipCtrl,
			HandyFilter handyFilter,
			EditListener editListener) {
			this(fragment.getActivity(), layoutHolder, editModel, photoViewWidth,
					photoViewHeight, stateChangedListener, tooltipCtrl, handyFilter);
			this.fragment = fragment;
			this.editListener = editListener;
	}

	/**
	 * Set once by lazyInit; onPause, onResume and setToolLayoutVisibility do nothing until it is
	 * true.
	 */
	private boolean inited = false;
	/**
	 * Inflates the brush stub and bottom UI, sizes the brush layout to the photo view, and creates
	 * uiController. A second call does nothing, so onRestoreState can call it safely after an
	 * earlier init.
	 */
	public void lazyInit() {
		if (inited == false) {
			inited = true;
			ViewStub brushViewStub = (ViewStub)owner.findViewById(R.id.brush_view_stub);
			View brushViewLayout = brushViewStub.inflate();
			EditUIChanger.inflateBottomUI(owner, EditType.BRUSH);
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(photoViewWidth, photoViewHeight);
	    	brushViewLayout.setLayoutParams(params);
			
			uiController = new BrushUICtrl(owner, uiChangeListener, tooltipCtrl, this.editModel.getEditMode(), handyFilter);
		}
	}
	
	//=====================
	// ScaleUtil 
	//=====================
	private ScreenScaleUtil scaleUtil;
	public void setScaleUtil(ScreenScaleUtil scaleUtil) {
		this.scaleUtil = scaleUtil;
	}
	//===============
	// BrushView
	//===============
	private BrushView currentBrushView;
	/** Brush views created before currentBrushView, oldest first.*/
	private Stack<BrushView> prevBrushViewStack = new Stack<BrushView>();
	
	/**
	 * Covers older layers too, because the eraser forwards touches to them.
	 */
	public void setBrushViewEnabled(boolean enabled) {
		if (currentBrushView != null) {
			currentBrushView.setEnabled(enabled);
		}
		for (BrushView brushView : prevBrushViewStack) {
			brushView.setEnabled(enabled);
		}
	}
	
	/**
	 * Tab the picker opens on when the style button is pressed; the history button ignores it.
	 */
	public BrushTabType lastSelectedBrushTab = BrushTabType.SIMPLE; 
	public void setLastSelectedBrushTab(BrushTabType lastSelectedBrushTab) {
		this.lastSelectedBrushTab = lastSelectedBrushTab;
	}
	
	/**
	 * Has no null check on currentBrushView, so at least one layer must already exist. Every layer
	 * shares one mode because eraser touches are replayed on all of them.
	 */
	private void setAllBrushViewType(BrushType type) {
		currentBrushView.setBrushType(type);
		for (BrushView brushView : prevBrushViewStack) {
			brushView.setBrushType(type);
		}
	}
	
	public void setStyleBtnImageResource(int resourceId) {
		uiController.setStyleBtnImageResource(resourceId);
	}

	/**
	 * Picking an effect always switches to paint mode. Rolling effect types turn the fill button
	 * off, and DASHED_LINE switches the thickness scale to DASH.
	 */
	public void onSelectBrushEffect(BrushEffectInfo object) {
		setAllBrushViewType(BrushType.PAINT);
		setOriginPaintBrushEffect(object);
		
		BrushEffectType type = object.type;
		uiController.setFillBtnStatus(!type.isRollingEffectType());
		uiController.setThicknessType(type == BrushEffectType.DASHED_LINE ? BrushThicknessType.DASH : BrushThicknessType.NORMAL);
	}
	
	public void releaseBrushViewBitmap() {
		if (currentBrushView != null) {
			currentBrushView.releaseBitmap();
		}
		for (BrushView brushView : prevBrushViewStack) {
			brushView.releaseBitmap();
		}
	}
	
	public void resetBrushViewMatrix() {
		if (currentBrushView != null) {
			currentBrushView.resetMatrix();
			currentBrushView.invalidate();
		}
		for (BrushView brushView : prevBrushViewStack) {
			brushView.resetMatrix();
			brushView.invalidate();
		}
	}
	
	public void resetBrushView() {
		if (currentBrushView != null) {
			currentBrushView.reset();
		}
	}
	
	/**
	 * The current layer is reset in place, while older layers are released, taken off the layout
	 * and dropped.
	 */
	public void resetAllBrushView() {
		resetBrushView();
		for (BrushView brushView : prevBrushViewStack) {
			removeBrushView(brushView);
		}
		prevBrushViewStack.clear();
	}
	
	/**
	 * Also updates the UI, which addBrushView relies on for the first layer, so uiController must
	 * exist by then.
	 */
	public void setOriginPaintBrushEffect(BrushEffectInfo object) {
		currentBrushView.setOriginPaintBrushEffect(object);
		uiController.setBrushEffect(object);
	}
	
	private void setPaintBrushEffect(BrushEffectInfo object) {
		currentBrushView.setPaintBrushEffect(object);
	}
	
	/**
	 * Drops empty layers from the top of the stack, releasing and removing each, until one can
	 * undo or has data. It returns null when no such layer remains on the stack.
	 */
	private BrushView getUndoBrushView() {
		BrushView undoBrushView = null;
		// Stops at the first layer from the top that still holds data. If the loop empties the
		// stack, undoBrushView still points at the last popped view, which is why the return
		// checks isEmpty.
		while (prevBrushViewStack.isEmpty() == false) {
			undoBrushView = prevBrushViewStack.peek();
			if (undoBrushView.isAvaliableUndo()
					|| undoBrushView.hasBrushData()) {
				break;
			}
			undoBrushView.releaseBitmap();
			removeBrushView(undoBrushView);
			prevBrushViewStack.pop();
		}
		return prevBrushViewStack.isEmpty() ? null : undoBrushView;
	}
	
	public void zoomImmediatelyAll(Matrix matrix) {
		if (currentBrushView != null) {
			currentBrushView.zoomImmediately(matrix);
		}
		for (BrushView brushView : prevBrushViewStack) {
			brushView.zoomImmediately(matrix);
		}
	}
	
	/**
	 * Removes the seek bar listener only after init; onResume adds it again.
	 */
	public void onPause() {
		if (inited) {
			uiController.destorySeekBarListener();
		}
	}
	
	public void onResume() {
		if (inited) {
			// Hides the brush bottom UI when another edit type is active on resume.
			if (editModel.getEditType() != EditType.BRUSH) {
				owner.findViewById(EditType.BRUSH.viewId).setVisibility(View.GONE);
			}
			uiController.initSeekBarListener();
		}
	}
	
	/**
	 * Shows the tool layout and makes sure new strokes land on a layer above any visible stamp.
	 */
	public void showBrushView() {
		uiController.resetButtonsPosition();
		
		final View brushToolLayout = owner.findViewById(R.id.brush_tool_layout_id);
		brushToolLayout.setVisibility(View.VISIBLE);
		
		// For example, with children photo, brush A, stamp S: S is found first, so if A has data
		// it is pushed and cropped, and a new layer B is appended above S. An empty A is just
		// brought to the front instead.
		if (isBrushViewZOrderOnTop() == false) {
			if (currentBrushView != null) {
				if (currentBrushView.isAvaliableUndo()
						|| currentBrushView.hasBrushData()) {
					pushPrevBrushViewStack(currentBrushView);
					// Runs after the push but before addBrushView, so currentBrushView is still
					// the pushed layer being cropped.
					resizeSafeBitmapOfBrushView();
					addBrushView();
				} else {
					currentBrushView.bringToFront();
				}
			} else {
				// First call: there is no layer yet, so the first one is added.
				addBrushView();
			}
		}
		
		// Layers accept strokes only outside detail mode.
		setBrushViewEnabled(!isDetailMode());
		setBrushViewMutlTouchEnabled();
		// The watermark and then the tools are brought forward last, so the new brush layer stays
		// under them.
		if (editListener != null) {
			editListener.bringToFrontWatermark();
		}
		brushToolLayout.bringToFront();
		
		uiController.refreshBHSTInfo();
	}
	
	/**
	 * Multi-touch (pinch zoom) follows whether the edit model is scalable.
	 */
	private void setBrushViewMutlTouchEnabled() {
		if (currentBrushView != null) {
			currentBrushView.setMultiTouchEnabled(editModel.isScalable());
		}
		
		for (BrushView brushView : prevBrushViewStack) {
			brushView.setMultiTouchEnabled(editModel.isScalable());
		}
	}
	
	public void setToolLayoutVisibility(boolean showTool) {
		if (editModel.getEditType() == EditType.BRUSH && inited) {
			setBrushViewEnabled(showTool && !isDetailMode());
			uiController.setToolLayoutVisibility(showTool);
		}
	}
	
	public void showAll() {
		if (currentBrushView != null) {
			currentBrushView.setVisibility(View.VISIBLE);
		}
		
		for (BrushView brushView : prevBrushViewStack) {
			brushView.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideAll() {
		if (currentBrushView != null) {
			currentBrushView.setVisibility(View.GONE);
		}
		
		for (BrushView brushView : prevBrushViewStack) {
			brushView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Snapshot of layers still waiting to be drawn during an export, filled by startCombineBitmap.
	 */
	private Stack<BrushView> combineBrushStack = new Stack<BrushView>();
	
	/**
	 * Clears the listeners so only the current layer reports touches and command-container events.
	 * The field, not the argument, is pushed; both callers pass the current layer.
	 */
	private void pushPrevBrushViewStack(BrushView brushView) {
		brushView.setOnBrushTouchListener(null);
		brushView.setOnCommandContainerListener(null);
		brushView.setFrontViewFlag(false);
		prevBrushViewStack.push(currentBrushView);
	}
	
	/**
	 * Crops the current layer's bitmap to its effective drawing rect and stores the offset, so a
	 * frozen layer keeps only the painted area.
	 */
	private void resizeSafeBitmapOfBrushView() {
		if (currentBrushView != null) {
			Rect drawingRect = currentBrushView.getEffectiveDrawingRect(true);
			SafeBitmap safeBitmap = currentBrushView.getOriginalSafeBitmap();
			LOG.debug("resizeSafeBitmapOfBrushView:drawingRect = " + drawingRect + ", safeBitmap = " + safeBitmap);
			// Crops only when the rect is non-empty and narrower or shorter than the bitmap.
			if (safeBitmap != null
				&& drawingRect.width() > 0 && drawingRect.height() > 0
				&& (drawingRect.width() < safeBitmap.getWidth()
						|| drawingRect.height() < safeBitmap.getHeight())) {
				int width = drawingRect.width();
				int height = drawingRect.height();
				// Trims the crop at the bitmap edge. For a 1000-wide bitmap with left 900 and
				// width 200, width becomes 100.
				if (drawingRect.left + drawingRect.width() > safeBitmap.getWidth()) {
					width -= (drawingRect.left + drawingRect.width() - safeBitmap.getWidth());
				}
				if (drawingRect.top + drawingRect.height() > safeBitmap.getHeight()) {
					height -= (drawingRect.top + drawingRect.height() - safeBitmap.getHeight());
				}
				LOG.debug("resizeSafeBitmapOfBrushView:width = " + drawingRect.width()
						+ ", height = " + drawingRect.height()
						+ ", left = " + drawingRect.left
						+ ", top = " + drawingRect.top);
				SafeBitmap newSafeBitmap = CameraBitmapDecoder.createBitmap(safeBitmap, drawingRect.left, drawingRect.top,
						width, height, null, true, safeBitmap.uri);
				currentBrushView.setSafeBitmap(newSafeBitmap, drawingRect.left, drawingRect.top);
			}
		}
	}
	
	private void addBrushView() {
		addBrushView(-1);
	}
	
	/**
	 * An index of -1 appends the layer on top. Any other index inserts it at that child position,
	 * just below the stamp that was there.
	 */
	private void addBrushView(int index) {
		BrushView prevBrushView = currentBrushView;
		currentBrushView = new BrushView(owner);
		currentBrushView.setHandyFilter(handyFilter);
		RelativeLayout layout = (RelativeLayout)layoutHolder.getParentLayout();
		
		View imageParentView = layout.findViewById(R.id.picture_image_parent);
		RelativeLayout.LayoutParams imgParam = (RelativeLayout.LayoutParams) imageParentView.getLayoutParams();
		
		// Sized like the picture parent so layer coordinates match the photo.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imgParam.width, imgParam.height);
		
		if (index < 0) {
			layout.addView(currentBrushView, lp);
		} else {
			layout.addView(currentBrushView, index, lp);
		}
		
		// The new layer takes over the previous current layer's type, thickness and fill, plus a
		// copy of its paint effect when in paint mode.
		if (prevBrushView != null) {
			currentBrushView.setBrushType(prevBrushView.getBrushType());
			currentBrushView.setBrushThickness(prevBrushView.getBrushThickness());
			currentBrushView.setPaintBrushFillEffect(prevBrushView.getPaintBrushFillEffect());
			
			if (prevBrushView.getBrushType() == BrushType.PAINT) {
				BrushEffectInfo effectInfo = new BrushEffectInfo(prevBrushView.getOriginPaintBrushEffectInfo());
				currentBrushView.setOriginPaintBrushEffect(effectInfo);
			}
			
		} else {
			// First layer: paint mode with SIMPLE_WHITE.
			currentBrushView.setBrushType(BrushType.PAINT);
			setOriginPaintBrushEffect(BrushEffectInfo.SIMPLE_WHITE);
		}
		
		currentBrushView.setVisibility(View.VISIBLE);
		currentBrushView.setOnBrushTouchListener(brushTouchListener);
		currentBrushView.setOnCommandContainerListener(commandContainerListener);
	}
	
	private void removeBrushView(BrushView brushView) {
		brushView.releaseBitmap();
		RelativeLayout layout = (RelativeLayout)layoutHolder.getParentLayout();
		layout.removeView(brushView);
	}
	
	/**
	 * Scans children from the top. A visible stamp carrying a bitmap tag before any BrushView
	 * gives false, a BrushView first gives true, and no match at all gives false.
	 */
	private boolean isBrushViewZOrderOnTop() {
		ViewGroup parentLayout = layoutHolder.getParentLayout();
		int count = parentLayout.getChildCount();
		for (int i = count - 1; i >= 0; i--) {
			View view = parentLayout.getChildAt(i);
			if (view instanceof StampImageView && view.getVisibility() == View.VISIBLE) {
				SafeBitmap safeBitmap = (SafeBitmap) view.getTag(R.id.safe_bitmap_tag);
				if (safeBitmap != null) {
					return false;
				}
			} else if (view instanceof BrushView) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the generated time of the nearest visible stamp directly above the layer, or 0 when
	 * none is above it. For children photo, A, S1(100), S2(200), the top-down scan sets maxTime to
	 * 200 and then to 100 before reaching A, so the result is 100.
	 */
	private long getBrushViewZOrderId(BrushView brushView) {
		ViewGroup parentLayout = layoutHolder.getParentLayout();
		int count = parentLayout.getChildCount();
		long id = 0;
		long maxTime = 0;
		for (int i = count - 1; i >= 0; i--) {
			View view = parentLayout.getChildAt(i);
			if (view instanceof BrushView && view == brushView) {
				id = maxTime;
				break;
			} else if (view instanceof StampImageView && view.getVisibility() == View.VISIBLE) {
				maxTime = (Long) view.getTag(R.id.stamp_generated_time_tag);
			}
		}
		
		return id;
	}
	
	/**
	 * Finds the child index of the stamp whose generated time is id. An id of 0 or no match gives
	 * -1, which makes the caller append on top.
	 */
	private int getBrushViewZOrderIndex(long id) {
		int result = -1;
		if (id != 0) {
			ViewGroup parentLayout = layoutHolder.getParentLayout();
			int count = parentLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = parentLayout.getChildAt(i);
				if (view instanceof StampImageView) {
					long generatedTime = (Long) view.getTag(R.id.stamp_generated_time_tag);
					if (id == generatedTime) {
						result = i;
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Copies older layers bottom first and adds the current layer last, so drawing keeps the
	 * screen stacking order.
	 */
	public void startCombineBitmap() {
		combineBrushStack.clear();
		combineBrushStack.addAll(prevBrushViewStack);
		if (currentBrushView != null) {
			combineBrushStack.add(currentBrushView);
		}
	}
	
	/**
	 * Draws every layer that drawCombineBitmap did not take, in stack order, then empties the
	 * snapshot.
	 */
	public void endCombineBitmap(Canvas canvas, float scaleRatio,
			float transX, float transY, int exifOrientation, boolean flip) {
		for (BrushView brushView : combineBrushStack) {
			drawBrushBitmap(brushView, canvas, scaleRatio, transX, transY, exifOrientation, flip);
		}
		
		combineBrushStack.clear();
	}
	
	/**
	 * Draws and removes the layers whose nearest stamp above has this generated time, so no layer
	 * is drawn twice.
	 */
	public void drawCombineBitmap(long stampGeneratedTime, Canvas canvas, float scaleRatio,
			float transX, float transY, int exifOrientation, boolean flip) {
		if (combineBrushStack.isEmpty() == false) {
			Iterator<BrushView> iter = combineBrushStack.iterator();
			while (iter.hasNext()) {
				BrushView brushView = iter.next();
				long id = getBrushViewZOrderId(brushView);
				if (stampGeneratedTime == id) {
					drawBrushBitmap(brushView, canvas, scaleRatio, transX, transY, exifOrientation, flip);
					iter.remove();
				}
			}
		}
	}

	/**
	 * Fits the layer's bitmap matrix to the output through StampObject.calcMatrix, using the
	 * scale, translation, orientation and flip. It then draws the bitmap with filtering.
	 */
	private void drawBrushBitmap(BrushView brushView, Canvas canvas, float scaleRatio,
			float transX, float transY, int exifOrientation, boolean flip) {
		Matrix matrix = brushView.getBitmapTransMatrix();
		StampObject.calcMatrix(canvas, scaleRatio, transX, transY, exifOrientation,
				exifOrientation, flip, matrix);
		
		// setMatrix replaces the canvas matrix, so save and restoreToCount keep it from reaching
		// later draws.
		int saveCount = canvas.save();
		canvas.setMatrix(matrix);
		SafeBitmap safeBitmap = brushView.getSafeBitmap();
		if (safeBitmap != null) {
			Bitmap bitmap = safeBitmap.getBitmap();
			if (bitmap != null && bitmap.isRecycled() == false) {
				Paint p = new Paint(); 
				p.setAntiAlias(true);
				p.setFilterBitmap(true);
				canvas.drawBitmap(bitmap, 0, 0, p);
			}
		}
		canvas.restoreToCount(saveCount);
	}
	
	/**
	 * Returns false until lazyInit has created uiController.
	 */
	public boolean isDetailMode() {
		if (uiController == null) {
			return false;
		}
		
		return uiController.isDetailMode();
	}
	
	/**
	 * Command stack recorded by saveState, the baseline that isDecoChanged compares against.
	 */
	private Stack<BrushCommand> savedCommandStack = new Stack<BrushCommand>();
	/**
	 * deco change occur when deco's size is changed
	 */
	public boolean isDecoChanged() {
		if (currentBrushView == null) {
			return false;
		}
		
		// When the current layer has no new commands, it compares the top older layer instead, the
		// same fallback saveState uses.
		Stack<BrushCommand> commandStack = currentBrushView.getNewCommandStack();
		if (commandStack.isEmpty() && prevBrushViewStack.isEmpty() == false) {
			commandStack = prevBrushViewStack.peek().getNewCommandStack();
		}
		int stackSize = commandStack.size();
		
		// A different command count means changed. Otherwise each pair is checked in order.
		if (stackSize == savedCommandStack.size()) {
			for (int i = 0; i < stackSize; i++) {
				BrushCommand command = commandStack.get(i);
				BrushCommand savedCommand = savedCommandStack.get(i);
				if (checkDecoChanged(command, savedCommand)) {
					return true;
				}
			}
		} else {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Same-kind paint commands differ when their pathList sizes differ, and eraser commands when
	 * their path sizes differ. Commands of mismatched or other kinds always count as changed.
	 */
	private boolean checkDecoChanged(BrushCommand command, BrushCommand savedCommand) {
		if (command instanceof PaintAddCommand
				&& savedCommand instanceof PaintAddCommand) {
			PaintAddCommand paintCommand = (PaintAddCommand)command;
			PaintAddCommand savedPaintCommand = (PaintAddCommand)savedCommand;
			if (paintCommand.pathList.size() != savedPaintCommand.pathList.size()) {
				return true;
			}
		} else if (command instanceof EraserAddCommand
				&& savedCommand instanceof EraserAddCommand) {
			EraserAddCommand eraserCommand = (EraserAddCommand)command;
			EraserAddCommand savedEraserCommand = (EraserAddCommand)savedCommand;
			if (eraserCommand.path.size() != savedEraserCommand.path.size()) {
				return true;
			}
		} else {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Does nothing when no layer exists, so isDecoChanged then compares against the previous
	 * baseline.
	 */
	public void saveState() {
		if (currentBrushView != null) {
			Stack<BrushCommand> commandStack = currentBrushView.getNewCommandStack();
			if (commandStack.isEmpty() && prevBrushViewStack.isEmpty() == false) {
				commandStack = prevBrushViewStack.peek().getNewCommandStack();
			}
			savedCommandStack = commandStack;
		}
	}
	
	public boolean onBackPressed() {
		if (uiController != null && uiController.onBackPressed()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Releases bitmaps but leaves the views in the layout.
	 */
	public void onDestory() {
		if (currentBrushView != null) {
			currentBrushView.releaseBitmap();
		}
		
		for (BrushView brushView : prevBrushViewStack) {
			brushView.releaseBitmap();
		}
		
		if (uiController != null) {
			uiController.onDestroy();
		}
		
	}
	
	private static final String PARAM_BRUSH_VIEW_NUM = "paramBrushViewNum";
	/**
	 * Each layer is stored under this prefix plus its index, for example paramBrushView0 for the
	 * bottom layer.
	 */
	private static final String PRARM_BRUSH_VIEW = "paramBrushView";
	private static final String PARAM_BRUSH_TYPE = "paramBrushType";
	private static final String PARAM_BRUSH_VIEW_Z_ORDER_ID = "paramBrushViewZOrderID";
	private static final String PARAM_STATE_SAVING_COMMAND_LIST = "pramIsStateSavingCommandList";
	/**
	 * Requires a current layer whenever inited is true.
	 */
	public void onSaveState(Bundle outState) {
		// 1, Save inited information
		outState.putBoolean(PARAM_INITED, inited);
		
		if (inited) {
			// 2, Save brush view
			int brushViewNum = 0;
			// Older layers with nothing to undo and no data are taken off the layout and not
			// saved, so the numbering counts only saved layers.
			for (BrushView brushView : prevBrushViewStack) {
				if (brushView.isAvaliableUndo()
					|| brushView.hasBrushData()) {
					putBrushViewBundle(outState, brushView, brushViewNum, false/*isStateSavingBrushView*/);
					brushViewNum++;
				} else {
					removeBrushView(brushView);
				}
			}
			
			// The current layer is always saved last, so on restore it becomes current again.
			putBrushViewBundle(outState, currentBrushView, brushViewNum, true/*isStateSavingBrushView*/);
			brushViewNum++;
			outState.putInt(PARAM_BRUSH_VIEW_NUM, brushViewNum);
			outState.putSerializable(PARAM_BRUSH_TYPE, currentBrushView.getBrushType());
			
			uiController.onSaveInstanceState(outState);
			currentBrushView.onSaveBrushCommandList(outState, savedCommandStack, PARAM_STATE_SAVING_COMMAND_LIST);
		}
	}
	
	/**
	 * Stores the layer's state together with its stamp-relative z-order id from
	 * getBrushViewZOrderId.
	 */
	private void putBrushViewBundle(Bundle outState, BrushView brushView,
			int brushViewNum, boolean isStateSavingBrushView) {
		Bundle brushBundle = new Bundle();
		brushView.onSaveInstanceState(brushBundle);
		String key = PRARM_BRUSH_VIEW + brushViewNum;
		long id = getBrushViewZOrderId(brushView);
		LOG.debug("putBrushViewBundle:key = " + key + ", id = " + id);
		brushBundle.putLong(PARAM_BRUSH_VIEW_Z_ORDER_ID, id);
		outState.putBundle(key, brushBundle);
	}
	
	/**
	 * The local inited hides the field. lazyInit is what sets the field.
	 */
	public void onRestoreState(Bundle savedInstanceState) {
		// 1, Restore inited information
		boolean inited = savedInstanceState.getBoolean(PARAM_INITED, false);
		if (inited) {
			lazyInit();
			
			// 2, Restore brush view
			int brushViewNum = savedInstanceState.getInt(PARAM_BRUSH_VIEW_NUM, 0);
			// Layers are rebuilt bottom first. The index lookup only finds stamps already present
			// in the parent layout; when it finds none, the layer goes on top.
			for (int i = 0; i < brushViewNum; i++) {
				String key = PRARM_BRUSH_VIEW + i;
				Bundle brushBundle = savedInstanceState.getBundle(key);
				long id = brushBundle.getLong(PARAM_BRUSH_VIEW_Z_ORDER_ID, 0);
				int index = -1;
				index = getBrushViewZOrderIndex(id);
				LOG.debug("onRestoreInstanceState:key = " + key + ", id = " + id + ", index = " + index);
				if (index < 0) {
					addBrushView();
				} else {
					addBrushView(index);
				}
				
				currentBrushView.onRestoreInstanceState(brushBundle, true);
				
				// Every layer except the last is cropped and pushed, which leaves the last saved
				// layer as current.
				if (i < brushViewNum - 1) {
					resizeSafeBitmapOfBrushView();
					pushPrevBrushViewStack(currentBrushView);
				}
			}
			
			BrushType brushType = (BrushType) savedInstanceState.getSerializable(PARAM_BRUSH_TYPE);
			// Restores one shared mode across all layers, then the UI and the saved baseline
			// command list.
			setAllBrushViewType(brushType);
			
			uiController.onRestoreInstanceState(savedInstanceState, brushType);
			currentBrushView.onRestoreBrushCommandList(savedInstanceState,
					PARAM_STATE_SAVING_COMMAND_LIST, savedCommandStack, null, true);
		}
	}
	
	/**
	 * True when any layer, current or older, holds brush data.
	 */
	public boolean isEdited() {
		if (currentBrushView == null || currentBrushView.hasBrushData() == false) {
			for (BrushView brushView : prevBrushViewStack) {
				if (brushView.hasBrushData()) {
					return true;
				}
			}
		} else {
			return true;
		}
		
		return false;
	}
	
	public void setVisiblilityChangable(VisiblilityChangable visiblilityChangable) {
		this.visiblilityChangable = visiblilityChangable;
	}
	//=====================
	// Listener
	//=====================
	
	private BrushUICtrl.OnBrushUIChangeListener uiChangeListener = new BrushUICtrl.OnBrushUIChangeListener() {

		@Override
		public void setBrushViewEnabled(boolean enabled) {
			BrushCtrl.this.setBrushViewEnabled(enabled);
		}

		@Override
		public void setBrushPaintMode() {
			BrushCtrl.this.setAllBrushViewType(BrushType.PAINT);
		}

		@Override
		public void setBrushEraserMode() {
			BrushCtrl.this.setAllBrushViewType(BrushType.ERASER);
		}

		// A clear or eraser command acts on every layer, so undoing one on the current layer also
		// undoes each older layer.
		@Override
		public void undoBrushView() {
			if (currentBrushView.isAvaliableUndo()
					|| currentBrushView.hasBrushData()) {
				CommandType type = currentBrushView.getLastCommandType();
				currentBrushView.undo();
				
				if (type == CommandType.CLEAR
						|| type == CommandType.ERASER) {
					for (BrushView brushView : prevBrushViewStack) {
						brushView.undo();
					}
				}
			} else {
				// The current layer is empty, so undo moves to the nearest older layer with data.
				// That layer is dropped if the undo leaves it empty.
				BrushView prevBrushView = getUndoBrushView();
				if (prevBrushView != null) {
					prevBrushView.invalidate();
					prevBrushView.undo();
					
					if (prevBrushView.isAvaliableUndo()
							|| prevBrushView.hasBrushData()) {
					} else {
						// Remove prev empty brush view
						prevBrushView.releaseBitmap();
						prevBrushViewStack.pop();
						removeBrushView(prevBrushView);
					}
				}
			}

			stateChangedListener.onStateChanged();
		}

		@Override
		public void clearBrushView() {
			currentBrushView.clearAll();
			for (BrushView brushView : prevBrushViewStack) {
				brushView.clearAll();
			}
			stateChangedListener.onStateChanged();
		}

		@Override
		public void onStyleButtonClicked() {
			if (fragment == null) { // fragment가 없으면 owner는 반드시 activity이다.
				BrushTabActivity.startActivity(owner, EditActivity.REQ_CODE_SELECT_BRUSH, editModel.getEditMode(), lastSelectedBrushTab,
						EditListHelper.getComputedListHeight(owner));
			} else {
				BrushTabActivity.startActivity(fragment, EditFragment.REQ_CODE_SELECT_BRUSH, editModel.getEditMode(), lastSelectedBrushTab,
						EditListHelper.getComputedListHeight(owner));
			}
		}

		@Override
		public void onHistoryButtonClicked() {
			if (fragment == null) {
				BrushTabActivity.startActivity(owner, EditActivity.REQ_CODE_SELECT_BRUSH, editModel.getEditMode(),
						BrushTabType.HISTORY, EditListHelper.getComputedListHeight(owner));
			} else {
				BrushTabActivity.startActivity(fragment, EditFragment.REQ_CODE_SELECT_BRUSH, editModel.getEditMode(),
						BrushTabType.HISTORY, EditListHelper.getComputedListHeight(owner));
			}
		}

		@Override
		public void onChangedDetailLayoutVisibility(boolean isShowing) {
			stateChangedListener.onChangedDetailLayoutVisibility(isShowing);
		}

		@Override
		public void setBrushViewThickness(int thickness) {
			currentBrushView.setBrushThickness(thickness);
			for (BrushView brushView : prevBrushViewStack) {
				brushView.setBrushThickness(thickness);
			}
		}
		
		@Override
		public void setPaintBrushRollingImageRatio(float ratio) {
			currentBrushView.setPaintBrushRollingImageRatio(ratio);
		}
		
		@Override
		public BrushEffectType getPaintBrushEffectType() {
			return currentBrushView.getPaintBrushEffectType();
		}
		
		@Override
		public BrushEffectInfo getPaintBrushEffectInfo() {
			return currentBrushView.getPaintBrushEffectInfo();
		}
		
		@Override
		public BrushEffectInfo getOriginPaintBrushEffectInfo() {
			return currentBrushView.getOriginPaintBrushEffectInfo();
		}
		
		@Override
		public void setPaintBrushFillEffect(boolean useFillEffect) {
			currentBrushView.setPaintBrushFillEffect(useFillEffect);
		}

		@Override
		public boolean getPaintBrushFillEffect() {
			return currentBrushView.getPaintBrushFillEffect();
		}
		
		// True if the current layer or the top older layer can undo. For example, current false
		// and top older true gives true.
		@Override
		public boolean isAvaliableUndo() {
			boolean ret = currentBrushView.isAvaliableUndo();
			if (prevBrushViewStack.isEmpty() == false) {
				BrushView prevBrushView = prevBrushViewStack.peek();
				if (ret || prevBrushView.isAvaliableUndo()) {
					ret = true;
				} else {
					ret = false;
				}
			}
			
			return ret;
		}

		@Override
		public boolean hasBrushData() {
			return BrushCtrl.this.isEdited();
		}

		@Override
		public void onBrushEffectInfoChanged(BrushEffectInfo brushEffectInfo) {
			setPaintBrushEffect(brushEffectInfo);
		}
	};
	
	/**
	 * One shared instance, attached only to the current layer.
	 */
	private BrushView.OnBrushTouchListener brushTouchListener = new BrushView.OnBrushTouchListener() {
		private boolean isFirstTouch;
		@Override
		public void onTouch(MotionEvent event) {
			// The first touch of a stroke hides the linked view; endStroke shows it again and
			// resets the flag for the next stroke.
			if (isFirstTouch == false) {
				isFirstTouch = true;
				startStroke();
			}
			uiController.moveThicknessLayout(event);
			
			// In eraser mode each event is replayed on every older layer, so one stroke erases
			// across all layers.
			if (currentBrushView.getBrushType() == BrushType.ERASER) {
				for (BrushView brushView : prevBrushViewStack) {
					brushView.processTouchEvent(event);
				}
			}
		}

		public void startStroke() {
			if (visiblilityChangable != null) {
				visiblilityChangable.hide();
			}
		}

		@Override
		public void endStroke() {
			if (visiblilityChangable != null) {
				visiblilityChangable.show();
			}
			
			isFirstTouch = false;
			uiController.setMutableBtnStatus();
			stateChangedListener.onStateChanged();
		}

		@Override
		public void zoom(Matrix matrix, boolean isMaxScale) {
			if (scaleUtil != null) {
				scaleUtil.setZoomMatrix(matrix, isMaxScale);
			}
			
			for (BrushView brushView : prevBrushViewStack) {
				brushView.zoomImmediately(matrix);
			}
		}
	};
	
	private BrushView.OnCommandContainerListener commandContainerListener = new BrushView.OnCommandContainerListener() {

		@Override
		public int getCount() {
            // Counts only the older layers' commands and leaves out the current layer.
            int count = 0;
            for (BrushView brushView : prevBrushViewStack) {
                    count += brushView.getCommandContainerSize();
            }
			
			return count;
		}

		@Override
		public void deleteFirstCommand() {
			// Stack iteration runs bottom first, so the oldest layer that deletes a command ends
			// the loop. The current layer is used only when no older layers exist.
			if (prevBrushViewStack.isEmpty() == false) {
				for (BrushView brushView : prevBrushViewStack) {
					if (brushView.deleteFirstCommand()) {
						break;
					}
				}
			} else {
				currentBrushView.deleteFirstCommand();
			}
		}

	};

}
