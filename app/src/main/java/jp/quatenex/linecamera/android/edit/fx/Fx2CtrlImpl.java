/*
 * Drives the Fx2 editing step, which shows a horizontal list of effect items. Tapping an item
 * either toggles auto level or auto white balance on the committed model, or opens a detail panel
 * that works on a scratch copy. The detail panel's changes are previewed by re-running the filter
 * on the copy. Save copies them into the committed model, and cancel drops them by refiltering
 * with the committed model. Rotations and flips collect in one unit-space matrix that is also
 * applied to the blur points, and both models, the matrix and the intro flag survive a Bundle
 * round trip.
 */
package jp.quatenex.linecamera.android.edit.fx;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nhn.android.common.image.filter.BlurType;

import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.EditCtrlHolder;
import jp.quatenex.linecamera.android.common.listener.RecyclerItemClickListener;
import jp.quatenex.linecamera.android.edit.controller.OriginalImageCtrl;
import jp.quatenex.linecamera.android.edit.filter.FilterHandler;
import jp.quatenex.linecamera.android.edit.filter.FilterHandlerImpl;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.edit.fx.model.BlurModel;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2EditType;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;
import jp.quatenex.linecamera.android.edit.helper.EditUIChanger;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;

public class Fx2CtrlImpl implements RecyclerItemClickListener.OnItemClickListener, Fx2Ctrl, Fx2Detail.OnFx2ChangeDetailListener{

	/**
	 * Bundle keys read back in onRestoreState; saving and restoring must use the same strings.
	 */
	private final String KEY_FX2_MODEL = "Fx2ControllerImpl.KEY_FX2_MODEL";
	private final String KEY_PREV_MODEL = "Fx2ControllerImpl.KEY_PREV_MODEL";
	private final String KEY_CROP_MATRIX = "Fx2ControllerImpl.KEY_CROP_MATRIX";
	private final String KEY_ANIMATION = "Fx2ControllerImpl.KEY_ANIMATION";
	
	private Fx2Model fx2Model = new Fx2Model();
	/**
	 * Scratch copy handed to the detail panel and the blur controller; it reaches fx2Model only
	 * through onSave.
	 */
	private Fx2Model tempModel = new Fx2Model();
	/**
	 * Snapshot that isDecoChanged compares against.
	 */
	private Fx2Model prevModel = new Fx2Model();
	/**
	 * Accumulated rotate and flip transform in unit coordinates pivoting at (0.5, 0.5);
	 * resetTransform undoes it through its inverse.
	 */
	private Matrix rotateFlipMatrix = new Matrix();
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private Fx2Detail.Ctrl fx2DetailCtrl;

	private final BlurController blurController;
	private final OnStateChangedListener nextBtnChanger;

	private EditModel editModel;
	private EditCtrlHolder ctrlHolder;
	private OriginalImageCtrl originalImageCtrl;
	private FilterHandler filterHandler;
	private final Fx2EditAdapter adapter;	
	
	/**
	 * Stays true until the intro scroll has run once, and is saved so the scroll is not replayed
	 * after a restore.
	 */
	private boolean hasFirstAnimation = true;
	
	private Runnable animationTask = new Runnable() {
		
		@Override
		public void run() {
			LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
				   @Override
				   protected int calculateTimeForScrolling(int dx) {
				       // Halves the scroll time for a distance, so a 1000 pixel scroll is given
				       // 500 ms.
				       return dx / 2;
				   }
				   
				   @Override
				   public PointF computeScrollVectorForPosition(int targetPosition)
				   {
				       return layoutManager.computeScrollVectorForPosition(targetPosition);
				   }
				};
				// onActivated first jumps to the last item, so this scroll sweeps back across the
				// whole list to the first.
				smoothScroller.setTargetPosition(0);
				layoutManager.startSmoothScroll(smoothScroller);
				hasFirstAnimation = false;
		}
	};
	
	private Runnable updateScaleTask = new Runnable() {
		
		@Override
		public void run() {
			ctrlHolder.getScaleUtil().forcePrepareImage();
		}
	};
	
	private FilterHandlerImpl.FilterCallback updateScaleImage = new FilterHandlerImpl.FilterCallback() {
		@Override
		public void filterDone(FilterModel filterModel) {			
			// Posted to the list view so the scale view is prepared on the UI thread once
			// filtering finishes.
			recyclerView.post(updateScaleTask);
		}
	};
	
	public Fx2CtrlImpl(Context context, EditCtrlHolder ctrlHolder){
		this.ctrlHolder = ctrlHolder;
		EditUIChanger.inflateBottomUI(ctrlHolder, EditType.FILTER_FX2);
		
		this.blurController = new BlurController(ctrlHolder);
		this.nextBtnChanger = ctrlHolder.getOnStateChangedListener();
		
		originalImageCtrl = ctrlHolder.getOriginalImageCtrl();
		
		recyclerView = (RecyclerView) findViewById(R.id.fx2_list);
		
		layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);
		
		adapter = new Fx2EditAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, this));
		
		fx2DetailCtrl = new Fx2Detail.Ctrl(ctrlHolder);
		fx2DetailCtrl.setListener(this);
		
		this.filterHandler = ctrlHolder.getFilterHandler();
		editModel = ctrlHolder.getEditModel();

		// Snapshot the initial model so isDecoChanged starts out false.
		saveState();

	}

	private View findViewById(int id){
		return ctrlHolder.findViewById(id);
	}
	
	@Override
	public void onActivated() {
		originalImageCtrl.setButtonVisibility(View.VISIBLE, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(editModel.getEditMode(), NCLICK_AREA, "original");
				
			}
		});
		
		if(hasFirstAnimation) {
			recyclerView.scrollToPosition(adapter.getItemCount() - 1);
			// The sweep waits 300 ms; onDeactivated removes the task if it has not run yet.
			recyclerView.postDelayed(animationTask, 300);
		}
	}

	@Override
	public void onDeactivated() {
		recyclerView.removeCallbacks(animationTask);
		originalImageCtrl.setButtonVisibility(View.GONE);
	}

	@Override
	public void rotate(float degrees) {
		// Turns -90 degrees about the centre; when blur is on, a blur point at (1, 0.5) maps to
		// (0.5, 0).
		rotateFlipMatrix.postRotate(-90, 0.5f, 0.5f);
		
		if(fx2Model.getBlurType() != BlurType.OFF){
			Matrix matrix = new Matrix();
			matrix.postRotate(-90, 0.5f, 0.5f); // no degree
			applyBlurMatrix(matrix);
		}
	}

	@Override
	public void flip() {
		// Mirrors horizontally so x becomes 1 - x; for example, (0.2, 0.3) becomes (0.8, 0.3).
		rotateFlipMatrix.postScale(-1, 1, 0.5f, 0.5f);
		
		if(fx2Model.getBlurType() != BlurType.OFF){
			Matrix matrix = new Matrix();
			matrix.postScale(-1, 1, 0.5f, 0.5f);
			applyBlurMatrix(matrix);
		}
	}

	@Override
	public void resetTransform() {
		if(fx2Model.getBlurType() == BlurType.OFF){
			rotateFlipMatrix.reset();
		}else{
			// Inverting the accumulated matrix returns the blur points to where they were before
			// the first rotate or flip; after a single rotate, the inverse is a +90 turn.
			Matrix resetMatrix = new Matrix();
			rotateFlipMatrix.invert(resetMatrix);
			rotateFlipMatrix.reset();
			applyBlurMatrix(resetMatrix);
		}
	}

	private void applyBlurMatrix(Matrix matrix){
		if(fx2Model.getBlurType() != BlurType.OFF){
			BlurModel blurModel = fx2Model.getBlurModel();
			blurModel.centerForCircle = applyMatrix(blurModel.centerForCircle, matrix);
			
			// Transforms every rectangle corner as well as the circle centre, then pushes the
			// changed model to the filter handler.
			for(int i = 0 ; i < blurModel.pointsForRect.length ; i++){
				blurModel.pointsForRect[i] = applyMatrix(blurModel.pointsForRect[i], matrix);
			}
			filterHandler.setFx2Model(fx2Model);
		}
	}
	
	private PointF applyMatrix(PointF point, Matrix matrix){
		// mapPoints rewrites an x,y array in place, so the point is copied into an array and a new
		// PointF is returned, leaving the argument untouched.
		float[] values = new float[]{point.x, point.y};
		matrix.mapPoints(values);
		return new PointF(values[0], values[1]);
	}
	
	@Override
	public boolean isEdited() {
		return fx2Model.isEdited();
	}
	
	@Override
	public boolean isDecoChanged() {
		return prevModel.equals(fx2Model) == false;
	}

	@Override
	public void saveState() {
		prevModel.set(fx2Model);
	}

	@Override
	public boolean isDetailMode() {
		return fx2DetailCtrl.model.isVisible();
	}
	
	@Override
	public boolean isBlockingTouchIntercept() {
		return fx2DetailCtrl.model.isVisible();
	}
	
	@Override
	public boolean onBackPressed() {
		return fx2DetailCtrl.onBackPressed();
	}

	@Override
	public void onRestoreState(Bundle bundle) {
		fx2Model = bundle.getParcelable(KEY_FX2_MODEL);
		filterHandler.setFx2Model(fx2Model);
		prevModel = bundle.getParcelable(KEY_PREV_MODEL);
		
		// When the key is absent the flag reads as false, so the intro scroll is skipped.
		hasFirstAnimation = bundle.getBoolean(KEY_ANIMATION, false);
		
		float[] matrixValues = bundle.getFloatArray(KEY_CROP_MATRIX);
		// setValues reads the nine values written by onSaveState.
		rotateFlipMatrix.setValues(matrixValues);
		adapter.update(fx2Model);
		
		nextBtnChanger.onStateChanged();
	}

	@Override
	public void onSaveState(Bundle bundle) {
		bundle.putParcelable(KEY_FX2_MODEL, fx2Model);
		bundle.putParcelable(KEY_PREV_MODEL, prevModel);
		bundle.putBoolean(KEY_ANIMATION, hasFirstAnimation);
		
		float[] matrixValues = new float[9];
		rotateFlipMatrix.getValues(matrixValues);
		bundle.putFloatArray(KEY_CROP_MATRIX, matrixValues);
	}

	static final String NCLICK_AREA = "cmr_vof";
	@Override
	public void onItemClick(View view, int position) {
		tempModel.set(fx2Model);
		// The list position indexes the enum values directly, so the adapter's item order must
		// match the enum order.
		Fx2EditType type = Fx2EditType.values()[position];
		if(type.hasDetail()){
			NStatHelper.sendEvent(editModel.getEditMode(), NCLICK_AREA, type.getNStat());
			fx2DetailCtrl.show(type, tempModel);
			resetScale();
		}else{
			boolean enable = false;
			switch(type){
				case AUTO_LEVEL:
					// Flips the stored flag and keeps the new state for the "on" or "off" event
					// suffix. Any other type without a detail leaves enable false and the model
					// unchanged, but it still refilters.
					enable = fx2Model.isAutoLevel()? false: true;
					fx2Model.setAutoLevel(enable);
					break;
				case AUTO_WB:
					enable = fx2Model.isAutoWB()? false: true;
					fx2Model.setAutoWB(enable);
					break;
			}
			NStatHelper.sendEvent(editModel.getEditMode(), NCLICK_AREA, type.getNStat()+(enable?"on":"off"));
			adapter.update(fx2Model);
			reserveFilter(fx2Model);
		}
	}

	@Override
	public void onItemLongClick(View view, int position) {
	}
	
	private void reserveFilter(Fx2Model model){
		// Drops a pending scale refresh from an earlier filter run; the completion callback is
		// passed only while the scale view is visible.
		recyclerView.removeCallbacks(updateScaleTask);
		filterHandler.adjustBCS(
			   editModel.getFilterModel(), 
			   model,
			   ctrlHolder.getScaleUtil().isVisible() ? updateScaleImage : null);
	}

	@Override
	public void onPreviewChanged() {
		// A change of blur type goes to the blur controller to switch the out-of-focus mode
		// instead of refiltering.
		if(tempModel.getBlurType() != blurController.getBlurType()){
			blurController.handleFxOutFocusMode(tempModel.getBlurType());
		}else{
			reserveFilter(tempModel);
		}
	}

	private void resetScale(){
		ctrlHolder.getScaleUtil().resetWithAnimation();
	}
	
	@Override
	public void onSave() {
		resetScale();
		editModel.setIsNeedToUpdateThumbnail(true);
		// Commits the detail panel's edits into the model that isEdited and isDecoChanged read.
		fx2Model.set(tempModel);
		adapter.update(fx2Model);
		nextBtnChanger.onStateChanged();
	}

	@Override
	public void onCancel() {
		resetScale();
		nextBtnChanger.onStateChanged();
		// Re-runs the filter with the committed model, discarding the preview built from
		// tempModel.
		filterHandler.adjustBCS(editModel.getFilterModel(), fx2Model);
	}
	
	@Override
	public void onBlurStart() {
		// The blur controller edits the scratch copy, so blur changes are committed or dropped
		// together with the other detail edits.
		blurController.setFx2Model(tempModel);
		blurController.onActivated();
		blurController.handleFxOutFocusMode(tempModel.getBlurType());
	}

	@Override
	public void onBlurEnd() {
		blurController.onDeactivated();
	}
}
