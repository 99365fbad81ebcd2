/*
 * Holds the editor's watermark choice. Model keeps the type and whether the black variant is used,
 * ViewEx shows that choice in a horizontal list and a crop view, and Ctrl owns both and applies
 * every change. A list tap or a tap on the drawn watermark reaches Ctrl.setWatermark, which
 * persists the choice, refreshes the view and notifies the state listener. Ctrl compares the model
 * with a snapshot from saveState to detect changes, and keeps both in a Bundle across recreation.
 */
package jp.quatenex.linecamera.android.edit.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.io.Serializable;

import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.EditCtrlHolder;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.listener.RecyclerItemClickListener;
import jp.quatenex.linecamera.android.common.preference.EditPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.edit.helper.EditUIChanger;
import jp.quatenex.linecamera.android.edit.listener.EditListener;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;

public class Watermark {
	public static class Model implements Serializable {
		private WatermarkType type = WatermarkType.OFF;
		private boolean isUseBlackWatermark;

		public void set(Model model) {
			type = model.type;
			isUseBlackWatermark = model.isUseBlackWatermark;
		}

		/**
		 * Any type other than OFF counts as edited, whatever the colour.
		 */
		public boolean isEdited() {
			if (type != WatermarkType.OFF) {
				return true;
			} else {
				return false;
			}
		}

		public void setType(WatermarkType type) {
			this.type = type;
		}

		public boolean isOFF() {
			return getType() == WatermarkType.OFF;
		}

		public WatermarkType getType() {
			return type;
		}

		/**
		 * With type OFF the colour flag is ignored, so two OFF models are equal even if only one
		 * has black selected. hashCode uses only type, which keeps it consistent with this rule.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Model model = (Model) o;
			if (type != model.type) return false;
			if (type != WatermarkType.OFF && isUseBlackWatermark != model.isUseBlackWatermark) return false;
			return true;
		}

		/**
		 * Picks the black or white resource of the current type. The preview, full-save and
		 * tiny-save variants all follow the same flag.
		 */
		public int getPreviewWatermarkDrawable() {
			return isUseBlackWatermark ? type.getPreviewBlackResId() : type.getPreviewWhiteResId();
		}
		public int getSaveWatermarkDrawable() {
			return isUseBlackWatermark ? type.getSaveBlackResId() : type.getSaveWhiteResId();
		}

		public int getTinySaveWatermarkDrawable() {
			return isUseBlackWatermark ? type.getTinySaveBlackResId() : type.getTinySaveWhiteResId();
		}
		@Override
		public int hashCode() {
			return type != null ? type.hashCode() : 0;
		}
	}

	public static class ViewEx implements RecyclerItemClickListener.OnItemClickListener {
		private final WatermarkCropView watermarkCropView;
		private final RecyclerView recyclerView;
		private final Ctrl ctrl;
		private final Model model;
		private final WatermarkAdapter adapter;

		public ViewEx(Ctrl ctrl, Model model, ViewFindableById root) {
			this.ctrl = ctrl;
			this.model = model;

			recyclerView = (RecyclerView) root.findViewById(R.id.watermark_list);
			watermarkCropView = (WatermarkCropView) root.findViewById(R.id.picture_cropview);

			Context context = recyclerView.getContext();
			RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
			adapter = new WatermarkAdapter();

			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setAdapter(adapter);

			recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, this));
			refresh();
		}

		/**
		 * The cache is drawn at the crop view's own left and top, so the canvas must use the
		 * parent's coordinates. The cache is destroyed only after it has been drawn.
		 */
		public void drawWatermarkByDrawingCache(Canvas canvas) {
			watermarkCropView.buildDrawingCache();
			Bitmap cache = watermarkCropView.getDrawingCache();
			if (cache != null && !cache.isRecycled()) {
				canvas.drawBitmap(cache, watermarkCropView.getLeft(), watermarkCropView.getTop(), null);
				watermarkCropView.destroyDrawingCache();
			}
		}

		/**
		 * Tapping the already selected non-OFF type flips between black and white. Tapping any
		 * other type, or OFF, keeps the current colour flag.
		 */
		@Override
		public void onItemClick(View view, int position) {
			WatermarkType clicked = adapter.getWatermark(position);
			boolean selectedIsBlack = model.isUseBlackWatermark;
			if (clicked != WatermarkType.OFF && model.type == clicked) {
				if (selectedIsBlack) {
					selectedIsBlack = false;
				} else {
					selectedIsBlack = true;
				}
			}
			NStatHelper.sendEvent(EditType.WATERMARK.nStatAreaCode, "select", clicked.getNstat());
			ctrl.setWatermark(clicked, selectedIsBlack);
		}
		@Override
		public void onItemLongClick(View view, int position) {}

		public boolean isWatermarkArea(float x, float y) {
			return watermarkCropView.isWatermarkArea(x, y);
		}

		public void refresh() {
			watermarkCropView.setWatermarkModel(model);
			adapter.selectWatermark(model.type);
		}
	}

	public static class Ctrl {
		private final Context context;
		private final OnStateChangedListener nextBtnChanger;
		private boolean isChangedByUser;
		/**
		 * model is final and updated in place because ViewEx holds the same instance. prevModel is
		 * the snapshot taken by saveState.
		 */
		private final Model model = new Model();
		private Model prevModel = new Model();
		private final EditModel editModel;
		private ViewEx viewEx;
		private final String KEY_WATERMARK_MODEL = "Watermark.KEY_WATERMARK_MODEL";
		private final String KEY_PREV_MODEL = "Watermark.KEY_PREV_MODEL";
		private final String KEY_CHANGED_BY_USER = "Watermark.KEY_CHANGED_BY_USER";
		private ScreenScaleUtil scaleUtil;
		private final EditListener editListener;

		public Ctrl(Context context, EditCtrlHolder viewHolder, EditListener editListener) {
			this.context = context;
			this.nextBtnChanger = viewHolder.getOnStateChangedListener();
			this.editListener = editListener;
			this.editModel = viewHolder.getEditModel();

			// The starting choice comes from the last saved watermark while prevModel is still the
			// default OFF. So if the last watermark wasn't OFF, isDecoChanged is true from the
			// start until saveState runs.
			model.type = EditPreferenceAsyncImpl.instance().getLastWatermark();
			model.isUseBlackWatermark = EditPreferenceAsyncImpl.instance().getLastWatermarkIsBlack();
			EditUIChanger.inflateBottomUI(viewHolder, EditType.WATERMARK);

			viewEx = new ViewEx(this, model, viewHolder);
		}

		public void onActivated() {
		}

		public void onDeactivated() { }

		public boolean isEdited() {
			return model.isEdited();
		}

		/**
		 * True only after a change through setWatermark and while the model still differs from the
		 * snapshot. Switching back to the snapshot's choice makes it false again.
		 */
		public boolean isModifiedByUser() {
			return isChangedByUser && !prevModel.equals(model);
		}

		public boolean isDecoChanged() {
			return !prevModel.equals(model);
		}

		public void saveState() {
			prevModel.set(model);
		}

		public void setScaleUtil(ScreenScaleUtil scaleUtil) {
			this.scaleUtil = scaleUtil;
			viewEx.watermarkCropView.setScaleUtil(scaleUtil);
		}

		public WatermarkType getWatermarkType() {
			return model.type;
		}

		public void onRestoreState(Bundle savedState) {
			// model is copied into because ViewEx holds it, while prevModel is replaced by the
			// restored object. The state listener and the view are then refreshed to match.
			model.set((Model) savedState.getSerializable(KEY_WATERMARK_MODEL));
			prevModel = (Model) savedState.getSerializable(KEY_PREV_MODEL);
			isChangedByUser = savedState.getBoolean(KEY_CHANGED_BY_USER);
			nextBtnChanger.onStateChanged();
			viewEx.refresh();
		}

		public void onSaveState(Bundle outState) {
			outState.putSerializable(KEY_WATERMARK_MODEL, model);
			outState.putSerializable(KEY_PREV_MODEL, prevModel);
			outState.putBoolean(KEY_CHANGED_BY_USER, isChangedByUser);
		}

		/**
		 * scaleUtil must have been set through setScaleUtil before this runs, because it is
		 * dereferenced at the end.
		 */
		public void setWatermark(WatermarkType type, boolean isUseBlackWatermark) {
			EditPreferenceAsyncImpl.instance().setLastWatermark(type, isUseBlackWatermark);

			isChangedByUser = true;
			model.type = type;
			model.isUseBlackWatermark = isUseBlackWatermark;
			viewEx.refresh();

			nextBtnChanger.onStateChanged();
			scaleUtil.forcePrepareImage();
		}

		/**
		 * The margin is 6.67 dp times the given scale. A canvas up to 1280 px wide uses the tiny
		 * save resource and a wider one uses the full resource, so 1280 gets tiny and 1281 gets
		 * full.
		 */
		public void drawCombineBitmap(Canvas canvas, float scale) {
			if (model.type != WatermarkType.OFF) {
				int margin = (int) (GraphicUtils.dipsToPixels((float)6.67) * scale);
				Bitmap bitmap;
				if (canvas.getWidth() <= 1280) {
					bitmap = BitmapFactory.decodeResource(context.getResources(), model.getTinySaveWatermarkDrawable());
				} else {
					bitmap = BitmapFactory.decodeResource(context.getResources(), model.getSaveWatermarkDrawable());
				}
				WatermarkDrawHelper.draw(canvas, bitmap, margin);
			}
		}

		public void drawWatermarkByDrawingCache(Canvas canvas) {
			if (model.type != WatermarkType.OFF) {
				viewEx.drawWatermarkByDrawingCache(canvas);
			}
		}

		public boolean isContainWatermarkArea(MotionEvent event) {
			return viewEx.isWatermarkArea(event.getX(), event.getY());
		}

		/**
		 * A tap inside the drawn watermark keeps the type and flips the colour. It goes through
		 * setWatermark, so the change is persisted and counted as the user's.
		 */
		public boolean onUp(MotionEvent event) {
			if (viewEx.isWatermarkArea(event.getX(), event.getY())) {
				WatermarkType type = model.type;
				boolean selectedIsBlack = model.isUseBlackWatermark;
				setWatermark(type, selectedIsBlack ? false : true);
				return true;
			} else {
				return false;
			}
		}

		/**
		 * A long press inside the watermark switches the editor's navigation to the watermark tool
		 * instead of changing the choice.
		 */
		public boolean onLongPress(MotionEvent event) {
			if (viewEx.isWatermarkArea(event.getX(), event.getY())) {
				NStatHelper.sendEvent(editModel.getEditMode(), "cmr_edt", "watermarklongpress");
				editListener.changeGnb(EditType.WATERMARK);
				return true;
			} else {
				return false;
			}
		}
	}
}
