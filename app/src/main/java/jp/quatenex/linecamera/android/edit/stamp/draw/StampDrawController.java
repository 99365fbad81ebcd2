/*
 * Runs the screen where the user draws freehand over a chosen background and saves the drawing as
 * a stamp image. The controller connects a BrushView to a BrushUICtrl through uiChangeListener,
 * and to a ScreenScaleCalculator and EditZoomBtnCtrl for zooming. It also manages a row of
 * background buttons (white, gray, black, photo) that folds and unfolds. Touches from the brush
 * view go to processTouchEvent, the OK button goes to saveAndFinish, and the cancel and back
 * buttons go to onBrushCancel. Shared state is the optional background photo, the selected
 * background, whether the button row is folded, and whether the user has picked a brush style yet.
 */
package jp.quatenex.linecamera.android.edit.stamp.draw;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.common.android.utils.helper.AlertDialogHelper;
import jp.quatenex.common.android.utils.helper.EditListHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BrushTabActivity;
import jp.quatenex.linecamera.android.activity.StampDrawActivity;
import jp.quatenex.linecamera.android.activity.StampHistoryActivity;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrl;
import jp.quatenex.linecamera.android.common.util.CameraBitmapDecoder;
import jp.quatenex.linecamera.android.common.widget.BrushView;
import jp.quatenex.linecamera.android.edit.brush.BrushEffectInfo;
import jp.quatenex.linecamera.android.edit.brush.BrushEffectType;
import jp.quatenex.linecamera.android.edit.brush.BrushTabType;
import jp.quatenex.linecamera.android.edit.brush.BrushThicknessType;
import jp.quatenex.linecamera.android.edit.controller.BrushUICtrl;
import jp.quatenex.linecamera.android.edit.controller.EditZoomBtnCtrl;
import jp.quatenex.linecamera.android.edit.filter.HandyFilter;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.listener.ScreenScaleChangedListener;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleCalculator;
import jp.quatenex.linecamera.android.edit.widget.AvoidingEditMotionLayout;
import jp.quatenex.linecamera.android.gallery.widget.AutoFitButton;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;

public class StampDrawController implements EditModeAware {
	/**
	 * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState.
	 */
	private static final String PARAM_BRUSH_TYPE = "paramBrushType";
	private static final String PARAM_BG_TYPE = "paramBGType";
	
	private Activity owner;
	/**
	 * Stays true until onSelectBrushEffect runs. While it is true, each background change swaps
	 * the default brush between black and white.
	 */
	private boolean isDefaultBrush = true;
	private BrushView brushView;
	/**
	 * Optional background photo. It stays null until setPhotoImage runs and is released by
	 * finishBrush, onDestory and the save callback.
	 */
	private SafeBitmap photoImg;
	private AvoidingEditMotionLayout overlayLayout;
	private BrushUICtrl uiController;
	/**
	 * Passed to BrushTabActivity so the brush picker opens on this tab. It starts at SIMPLE and is
	 * updated through setLastSelectedBrushTab.
	 */
	public BrushTabType lastSelectedBrushTab = BrushTabType.SIMPLE;
	private ScreenScaleCalculator scaleCalculator;
	private EditZoomBtnCtrl zoomBtnController;
	/**
	 * The same filter instance is handed to both the brush view and BrushUICtrl.
	 */
	private final HandyFilter handyFilter;
	private EditMode editMode;
	
	/**
	 * Callbacks from BrushUICtrl. Most forward straight to brushView, but mode switches and
	 * detail-layout changes also fold the background row if it is open.
	 */
	private BrushUICtrl.OnBrushUIChangeListener uiChangeListener = new BrushUICtrl.OnBrushUIChangeListener() {

		@Override
		public void setBrushViewEnabled(boolean enabled) {
			brushView.setEnabled(enabled);
		}

		@Override
		public void setBrushPaintMode() {
			brushView.setBrushType(BrushView.BrushType.PAINT);
			// switchBackgroundBtnLayout toggles the row, so it is called only when the row is
			// open, and the call always leaves it folded.
			if (!backgroundLayoutFolded) {
				switchBackgroundBtnLayout();
			}
		}

		@Override
		public void setBrushEraserMode() {
			brushView.setBrushType(BrushView.BrushType.ERASER);
			if (!backgroundLayoutFolded) {
				switchBackgroundBtnLayout();
			}
		}

		@Override
		public void undoBrushView() {
			brushView.undo();
			// Undo can remove the last stroke, so the OK button state is recomputed afterwards;
			// clearBrushView does the same.
			refreshBrushOkBtnStatus();
		}

		@Override
		public void clearBrushView() {
			brushView.clearAll();
			refreshBrushOkBtnStatus();
		}

		@Override
		public void onStyleButtonClicked() {
			// Opens the brush picker with REQ_CODE_SELECT_BRUSH, the last tab used and the
			// computed list height.
			BrushTabActivity.startActivity(owner, StampDrawActivity.REQ_CODE_SELECT_BRUSH, editMode, lastSelectedBrushTab, EditListHelper.getComputedListHeight(owner), true);
		}

		@Override
		public void onHistoryButtonClicked() {
			StampHistoryActivity.startActivityForResult(owner, HistoryType.MYSTAMP_BRUSH);
		}

		@Override
		public void onChangedDetailLayoutVisibility(boolean isShowing) {
			// The zoom overlay is hidden while the detail layout is showing, and shown again when
			// it closes.
			overlayLayout.setVisibility(isShowing ? View.GONE : View.VISIBLE);
			if (!backgroundLayoutFolded) {
				switchBackgroundBtnLayout();
			}
		}

		@Override
		public void setBrushViewThickness(int thicknessPx) {
			brushView.setBrushThickness(thicknessPx);
		}

		@Override
		public void setPaintBrushRollingImageRatio(float ratio) {
			brushView.setPaintBrushRollingImageRatio(ratio);
		}

		@Override
		public BrushEffectType getPaintBrushEffectType() {
			return brushView.getPaintBrushEffectType();
		}

		@Override
		public BrushEffectInfo getPaintBrushEffectInfo() {
			return brushView.getPaintBrushEffectInfo();
		}

		@Override
		public BrushEffectInfo getOriginPaintBrushEffectInfo() {
			return brushView.getOriginPaintBrushEffectInfo();
		}

		@Override
		public void setPaintBrushFillEffect(boolean fill) {
			brushView.setPaintBrushFillEffect(fill);
		}

		@Override
		public boolean getPaintBrushFillEffect() {
			return brushView.getPaintBrushFillEffect();
		}

		@Override
		public boolean isAvaliableUndo() {
			return brushView.isAvaliableUndo();
		}

		@Override
		public boolean hasBrushData() {
			return brushView.hasBrushData();
		}

		@Override
		public void onBrushEffectInfoChanged(BrushEffectInfo brushEffectInfo) {
			brushView.setPaintBrushEffect(brushEffectInfo);
		}
	};

	/**
	 * Gives the scale calculator zero margins and the brush view's current size. The aspect ratio
	 * is width over height, so a 1080x1440 view gives 0.75.
	 */
	private ScreenScaleCalculator.CalculatorHolder calculatorHolder = new ScreenScaleCalculator.CalculatorHolder() {

		@Override
		public int getLeftMargin() {
			return 0;
		}
		
		@Override
		public int getTopMargin() {
			return 0;
		}
		
		@Override
		public Size getPreviewSize() {
			return new Size(brushView.getWidth(), brushView.getHeight());
		}
		
		@Override
		public float getCurrentAspectRatio() {
			return (float) brushView.getWidth() / (float) brushView.getHeight();
		}
	};
	
	/**
	 * Reports that this is not stamp mode. The scaled-view and reset callbacks do nothing on this
	 * screen.
	 */
	private ScreenScaleChangedListener scaledChangedListener = new ScreenScaleChangedListener() {
		
		@Override
		public boolean isStampMode() {
			return false;
		}
		
		@Override
		public void onShowScaledCombineView(boolean isIn) {
		}
		
		@Override
		public void onResetScale() {
		}
		
		@Override
		public void onCurrentScaleMatrixChanged(Matrix changedMatrix, float scale,
				boolean isScaleChanged, boolean isStatReset) {
			// Only scale changes update the zoom button's state. The brush view always
			// follows the new matrix.
			if (isScaleChanged) {
				zoomBtnController.onScaleChanged(scale, isStatReset);
			}
			// The new matrix is both stored on the brush view and applied to it at once through
			// zoomImmediately.
			brushView.setImageMatrix(changedMatrix);
			brushView.zoomImmediately(changedMatrix);
		}
	};
	
	/**
	 * The order of these calls matters. brushView must exist before the scale calculator, which
	 * receives it. The background buttons must be looked up before setBackgroundType uses them.
	 * init must create uiController before setBackgroundType, which can change the brush through
	 * it.
	 */
	public StampDrawController(Activity activity, TooltipCtrl tooltipCtrl, int photoWidth, int photoHeight, EditMode editMode, HandyFilter handyFilter) {
		this.owner = activity;
		this.editMode = editMode;
		this.handyFilter = handyFilter;
		initBrushView(photoWidth, photoHeight);
		scaleCalculator = new ScreenScaleCalculator(calculatorHolder, scaledChangedListener, brushView);
		zoomBtnController = new EditZoomBtnCtrl(activity, scaleCalculator, false);
		overlayLayout = (AvoidingEditMotionLayout) owner.findViewById(R.id.deco_zoom_overlay_layout_inflated_id);
		
		initBackgroundLayout();
		init(tooltipCtrl);
		// Because isDefaultBrush is still true here, choosing white reapplies the black simple
		// brush and its icon.
		setBackgroundType(BackgroundType.WHITE);
	}
	
	/**
	 * Builds uiController after the bottom buttons and the history button are wired. That is fine
	 * because their listeners read uiController only when clicked. It then starts with an unzoomed
	 * matrix, the black simple brush and the thickness view hidden.
	 */
	private void init(TooltipCtrl tooltipCtrl) {
		initGnbButtons();
		initHistoryBtn();

		// 브러시 컨트롤러 초기화
		uiController = new BrushUICtrl(owner, uiChangeListener, tooltipCtrl, editMode, handyFilter);
		
		// A new Matrix is the identity, so drawing starts with no zoom or offset.
		setBrushViewImageMatrix();
		setOriginPaintBrushEffect(BrushEffectInfo.SIMPLE_BLACK);
		setStyleBtnImageResource(R.drawable.simple_01_12);
		uiController.showPaintThicknessView(false);
	}
	
	/**
	 * Sizes the brush view to the photo's pixel dimensions, then sends its touch, stroke-end and
	 * zoom events back into this controller.
	 */
	private void initBrushView(int photoWidth, int photoHeight) {
		brushView = (BrushView) owner.findViewById(R.id.photo_stamp_brush_view);
		brushView.setHandyFilter(handyFilter);
		brushView.getLayoutParams().width = photoWidth;
		brushView.getLayoutParams().height = photoHeight;
		brushView.requestLayout();
		brushView.setOnBrushTouchListener(new BrushView.OnBrushTouchListener() {
			@Override
			public void onTouch(MotionEvent event) {
				processTouchEvent(event);
			}

			@Override
			public void endStroke() {
				// After a stroke ends, the UI controller's mutable buttons are switched on and the
				// OK button is re-evaluated against the new brush data.
				uiController.setMutableBtnStatus(true);
				refreshBrushOkBtnStatus();
			}

			@Override
			public void zoom(Matrix m, boolean triggerByInteractive) {
				// Pinch and zoom matrices from the view go to the scale calculator, along with
				// whether a gesture triggered them.
				scaleCalculator.setZoomMatrix(m, triggerByInteractive);
			}
		});		
	}
	
	/**
	 * Shows the bottom button bar. OK logs an event and saves. Cancel logs an event and runs the
	 * cancel flow, which may ask for confirmation.
	 */
	private void initGnbButtons() {
		owner.findViewById(R.id.deco_brush_bottom_btn_layout).setVisibility(View.VISIBLE);

		final View nextBtn = owner.findViewById(R.id.photo_stamp_draw_ok);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(getEditMode(), "cmr_drm", "ok");
				saveAndFinish();
			}
		});
		ResType.BG.apply(nextBtn, Option.RIPPLE_DEEPCOPY, StyleGuide.NEXT_BTN);
		
		final View cancelBtn = owner.findViewById(R.id.photo_stamp_draw_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(getEditMode(), "cmr_drm", "cancel");				
				onBrushCancel();
			}
		});
		ResType.BG.apply(cancelBtn, Option.RIPPLE_DEEPCOPY, StyleGuide.CANCEL_BTN);
		
		// 초기에는 사용가능 여부가 false이며 브러시 터치시 true로 된다.
		refreshBrushOkBtnStatus();
	}
	
	/**
	 * Looks up saved brush-stamp history. If the list is empty, the history button is hidden and
	 * gets no listener. Otherwise taps go through uiController.onClickHistoryBtn.
	 */
	public void initHistoryBtn() {
		final DBContainer dbContainer = DBContainer.instance();
		final List<HistoryDao.HistoryDaoItem> photoDaoHistory = dbContainer.historyDao.getMyStampList(HistoryType.MYSTAMP_BRUSH);
		final View historyBtn = owner.findViewById(R.id.photo_stamp_draw_history);
		
		if (photoDaoHistory.isEmpty() ) {
			historyBtn.setVisibility(View.GONE);
		} else {
			historyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uiController.onClickHistoryBtn();
				}
			});
			ResType.IMAGE.apply(historyBtn, Option.DEFAULT, StyleGuide.SIMPLE_FG);
			ResType.BG.apply(historyBtn, Option.DEFAULT, StyleGuide.BG01_01, StyleGuide.LINE01_01);
		}
	}
	
	private void setBrushViewImageMatrix() {
		Matrix matrix = new Matrix();
		brushView.setImageMatrix(matrix);
	}
	
	/**
	 * 브러시뷰 터치 이벤트를 처리한다.
	 * @param event
	 */
	public void processTouchEvent(MotionEvent event) {
		// Any touch on the canvas folds an open background row first.
		if (!backgroundLayoutFolded) {
			switchBackgroundBtnLayout();
		}
		// The OK button tracks whether anything is drawn, so it is refreshed on every touch event.
		refreshBrushOkBtnStatus();
		uiController.moveThicknessLayout(event);
		// ZoomBtn (Interactive 시에 안보이기 위함)
		final Point touchPos = new Point((int) event.getX(), (int) event.getY());
		// The touch position is truncated to whole pixels before it is passed to the overlay.
		overlayLayout.onMotionScroll(touchPos);
	}
	
	/**
	 * 그리기 취소
	 */
	public void onBrushCancel() {
		// Asks for confirmation only when the brush bitmap exists and the drawn area is non-empty.
		// A null bitmap, a null rect or an empty rect finishes at once.
		SafeBitmap currentSafeBitmap = brushView.getSafeBitmap();
		Rect drawingRect = brushView.getEffectiveDrawingRect();
		if (currentSafeBitmap != null && drawingRect != null && !drawingRect.isEmpty()) {
			// 그려진 부분이 있었다면 취소 확인 팝업 표시
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						NStatHelper.sendEvent(getEditMode(), "cmr_drm", "cancelyes");
						finishBrush();
					} else {
						NStatHelper.sendEvent(getEditMode(), "cmr_drm", "cancelno");
					}
					// The dialog is dismissed whichever button was pressed.
					AlertDialogHelper.dismissDialogSafely(dialog);
				}
			};

			String message = owner.getString(R.string.common_cancel_message);
			AlertDialogHelper.showAlertDialog(owner, message, R.string.cancel, R.string.close_section, onClickListener, null);
		} else {
			// 그려진 부분이 없었다면 종료
			finishBrush();
		}
	}	

	/**
	 * Resets the canvas, turns the mutable buttons off, returns to paint mode and releases the
	 * photo. It then disables drawing and finishes with RESULT_CANCELED.
	 */
	private void finishBrush() {
		brushView.reset();
		uiController.setMutableBtnStatus(false);
		brushView.setBrushType(BrushView.BrushType.PAINT);
		
		// release is called only when a bitmap can still be obtained from photoImg, which also
		// covers photoImg being null.
		if (SafeBitmap.getBitmapSafely(photoImg) != null) {
			photoImg.release();
		}
		
		brushView.setEnabled(false);
		owner.setResult(Activity.RESULT_CANCELED);
		owner.finish();
	}

	/**
	* 브러시 탭에서 마지막으로 선택했던 브러시 탭 타입을 설정하는 함수
	* @param brushTabType
	*/
	public void setLastSelectedBrushTab(BrushTabType brushTabType) {
		lastSelectedBrushTab = brushTabType;
	}

	/**
	 * Used at start-up and when the user picks a style. The brush view and uiController receive
	 * the same effect so the UI matches the canvas.
	 */
	private void setOriginPaintBrushEffect(BrushEffectInfo brushEffectInfo) {
		brushView.setOriginPaintBrushEffect(brushEffectInfo);
		uiController.setBrushEffect(brushEffectInfo);
	}

	/**
	 * Used for the automatic black and white swap when the background changes, through the brush
	 * view's changeOriginPaintBrushEffect.
	 */
	private void changeOriginPaintBrushEffect(BrushEffectInfo brushEffectInfo) {
		brushView.changeOriginPaintBrushEffect(brushEffectInfo);
		uiController.setBrushEffect(brushEffectInfo);
	}

	/**
	 * 선택된 브러시 효입에 해당하는 아이콘으로 변경하는 함수
	 * @param imageResId
	 */
	public void setStyleBtnImageResource(int imageResId) {
		uiController.setStyleBtnImageResource(imageResId);
	}
	
	/**
	 * BrushEffectInfo에 따라 브러시 효과를 적용하는 함수
	 * @param brushEffectInfo
	 */
	public void onSelectBrushEffect(BrushEffectInfo brushEffectInfo) {
		// Once a style is chosen, background changes stop swapping the default black and white
		// brush.
		isDefaultBrush = false;
		// Style 변경하고 PAINT 모드로 전환한다.
		brushView.setBrushType(BrushView.BrushType.PAINT);
		setOriginPaintBrushEffect(brushEffectInfo);
		
		// 채우기 가능 여부 설정
		final BrushEffectType brushEffectType = brushEffectInfo.type;
		// The fill button is enabled only for effects that are not rolling types.
		uiController.setFillBtnStatus(!brushEffectType.isRollingEffectType());
		
		// 굵기 패턴 변경
		final BrushThicknessType newPattern = brushEffectType == BrushEffectType.DASHED_LINE ? BrushThicknessType.DASH : BrushThicknessType.NORMAL;
		uiController.setThicknessType(newPattern);
	}
	
	/**
	 * 브러시를 사용 또는 취소 시 브러시 OK버튼 상태를 설정하는 함수
	 */
	private void refreshBrushOkBtnStatus() {
		boolean hasBrushData = brushView.hasBrushData();
		AutoFitButton okBtn = (AutoFitButton) owner.findViewById(R.id.photo_stamp_draw_ok);
		okBtn.setEnabled(hasBrushData);
	}

	/** 뒤로 가는 동작을 처리하는 함수 */
	public void onBackPressed() {
		// uiController.onBackPressed returns false when it did not consume the press. In that case
		// the press is treated like the cancel button.
		if (!uiController.onBackPressed()) {
			// 선택된 버튼이 없다면 취소 버튼 클릭으로 처리한다.
			onBrushCancel();
		}
	}

	/**
	 * 데이터 해제를 위한 함수
	 */
	public void onDestory() {
		brushView.releaseBitmap();
		if (SafeBitmap.getBitmapSafely(photoImg) != null) {
			photoImg.forceToRelease();	
		}
	}
	
	/**
	 * BrushView 객체를 저장하는 함수
	 * @param outState
	 */
	public void onSaveInstanceState(Bundle outState) {
		// Saves the brush view's own state, the brush type, the background type and the UI
		// controller's state into the same bundle.
		brushView.onSaveInstanceState(outState);
		outState.putSerializable(PARAM_BRUSH_TYPE, brushView.getBrushType());
		outState.putSerializable(PARAM_BG_TYPE, selectedBackgroundType);
		uiController.onSaveInstanceState(outState);
	}
	
	/**
	 * BrushView 객체로부터 복원하는 함수
	 * @param savedInstanceState
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the canvas first, so the OK button refresh that follows sees the restored brush
		// data.
		brushView.onRestoreInstanceState(savedInstanceState, false);
		BrushView.BrushType brushType = (BrushView.BrushType) savedInstanceState.getSerializable(PARAM_BRUSH_TYPE);
		brushView.setBrushType(brushType);
		refreshBrushOkBtnStatus();
		uiController.onRestoreInstanceState(savedInstanceState, brushType);
		
		// 백그라운드
		selectedBackgroundType = (BackgroundType) savedInstanceState.getSerializable(PARAM_BG_TYPE);
		// White, gray and black can be applied at once. PHOTO is applied only if a photo bitmap is
		// already available.
		if (selectedBackgroundType != BackgroundType.PHOTO) {
			setBackgroundType(selectedBackgroundType);
			refreshBGBtn();
		} else if (SafeBitmap.getBitmapSafely(photoImg) != null) {
			setBackgroundType(selectedBackgroundType);
			refreshBGBtn();
		} else {
			// If no photo is loaded yet, the view shows gray while selectedBackgroundType stays
			// PHOTO. A later setPhotoImage sees PHOTO and applies it.
			brushView.setBackgroundColor(Color.GRAY);
		}
	}
	
	/**
	 * 브러시로 그린 정보를 비트맵으로 생성하여 저장한다.
	 */
	private void saveAndFinish() {
		// Nothing happens if there is no brush bitmap or the drawn area is null or empty.
		SafeBitmap currentSafeBitmap = brushView.getSafeBitmap();
		final Bitmap currentBitmap = SafeBitmap.getBitmapSafely(currentSafeBitmap);
		if (currentBitmap != null) {
			Rect drawingRect = brushView.getEffectiveDrawingRect();
			if (drawingRect != null && !drawingRect.isEmpty()) {
				Date currentDate = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
				
				int w = drawingRect.width();
				int h = drawingRect.height();
				
				// Trims the crop so it does not run past the bitmap. For example, with a bitmap
				// 1000 wide, left 900 and width 150, the overflow is 50, so w becomes 100. Height
				// is trimmed the same way.
				if (drawingRect.left + drawingRect.width() > currentBitmap.getWidth()) {
					w = w - ( ( drawingRect.left + drawingRect.width() ) - currentBitmap.getWidth() );
				}
				if (drawingRect.top + drawingRect.height() > currentBitmap.getHeight()) {
					h = h - ( ( drawingRect.top + drawingRect.height() ) - currentBitmap.getHeight() );
				}
				
				// Crops the drawn area into a new bitmap named "mystamp_" plus the current time.
				// The time is formatted with an English locale so the digits stay ASCII.
				final SafeBitmap stampDrawBitmap = CameraBitmapDecoder.createBitmap(currentSafeBitmap, drawingRect.left, drawingRect.top, w, h, null, true, "mystamp_" + dateFormat.format(currentDate));
				// The center comes from the untrimmed rect with integer division. For example,
				// left 900 and width 151 gives 975.
				final PointF center = new PointF(drawingRect.left + drawingRect.width()/2, drawingRect.top + drawingRect.height()/2);
				MyStampHelper.addSafeBitmapToMemoryCache(stampDrawBitmap);
				
		    	// Saves as brush-stamp history with a thumbnail at scale 1.0.
		    	MyStampHelper.MyStampParam option = new MyStampHelper.MyStampParam.Builder(HistoryType.MYSTAMP_BRUSH).setSafeBitmap(stampDrawBitmap)
						.setMakeThumb(true)
						.setScale(1.0f)
						.build();
		    	
		    	// 여기서 스탬프 이미지 저장함
		    	MyStampHelper.saveWithProgress(owner, option, new MyStampHelper.OnMyStampSaveCompletedListener() {
		    		@Override
		    		public void onSaveCompleted(boolean result) {
		    			// On completion, the result intent carries the crop's uri as
		    			// resultPhotoUri and the drawing center as resultStampCenter, and the
		    			// activity finishes with RESULT_OK.
		    			uiController.setMutableBtnStatus(false);
		    			Intent intent = new Intent();
		    			intent.putExtra("resultPhotoUri", stampDrawBitmap.uri);
		    			intent.putExtra("resultStampCenter", center);
		    			owner.setResult(Activity.RESULT_OK, intent);
		    			owner.finish();
		    			// The photo is released 500 ms later through a Handler on the calling
		    			// thread's looper, after finish has been requested.
		    			new Handler().postDelayed(new Runnable() {
		    				@Override
		    				public void run() {
		    					if (SafeBitmap.getBitmapSafely(photoImg) != null) {
		    						photoImg.release();
		    					}
		    				}
		    			}, 500);
		    		}
		    	});
		    	
		    	// This reference to the crop is released as soon as saveWithProgress returns. The
		    	// completion callback reads only stampDrawBitmap.uri.
		    	stampDrawBitmap.release();
			}
		}
	}
	
	/**
	 * Releases any earlier photo and keeps the new one, calling increase on it, so bitmap must not
	 * be null. If PHOTO is already selected, as after a restore, the background is applied on the
	 * UI thread.
	 */
	public void setPhotoImage(SafeBitmap bitmap) {
		if (SafeBitmap.getBitmapSafely(photoImg) != null) {
			photoImg.release();
		}
		photoImg = bitmap;
		photoImg.increase();
		if (selectedBackgroundType == BackgroundType.PHOTO) {
			owner.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setBackgroundType(BackgroundType.PHOTO);
					refreshBGBtn();
				}
			});
		}
	}
	
	// 백그라운드 버튼
	
	private ImageButton bgBtnWhite; 
	private ImageButton bgBtnGray;
	private ImageButton bgBtnBlack;
	private ImageButton bgBtnPhoto;

	/**
	 * Each value pairs the id of its button, also used to show only the selected button when the
	 * row is folded, with the label sent as a stat event.
	 */
	public static enum BackgroundType {
		WHITE(R.id.stamp_draw_bg_white, "bgwhite"),
		GRAY(R.id.stamp_draw_bg_gray, "bggray"),
		BLACK(R.id.stamp_draw_bg_black, "bgblack"),
		PHOTO(R.id.stamp_draw_bg_photo, "bgphoto");
		
		final int resId;
		final String nstat;
		BackgroundType(int resId, String nstat) {
			this.resId = resId;
			this.nstat = nstat;
		}
		public int getResourceId() {
			return this.resId;
		}
	}
	
	/**
	 * Can hold PHOTO while no photo is displayed, in the restore case before setPhotoImage runs.
	 */
	private BackgroundType selectedBackgroundType = BackgroundType.WHITE;
	/**
	 * True means only the selected background button is visible. Only switchBackgroundBtnLayout
	 * changes this flag.
	 */
	private boolean backgroundLayoutFolded = true;
	
	/**
	 * Unfolding shows all buttons, but the photo button only when photoImg is non-null. Folding
	 * hides all four and then shows the selected one. The flag flips at the end of either branch.
	 */
	private void switchBackgroundBtnLayout() {
		if (backgroundLayoutFolded) {
			bgBtnWhite.setVisibility(View.VISIBLE);
			bgBtnGray.setVisibility(View.VISIBLE);
			bgBtnBlack.setVisibility(View.VISIBLE);
			bgBtnPhoto.setVisibility(photoImg != null ? View.VISIBLE : View.GONE);
		} else {
			bgBtnWhite.setVisibility(View.GONE);
			bgBtnGray.setVisibility(View.GONE);
			bgBtnBlack.setVisibility(View.GONE);
			bgBtnPhoto.setVisibility(View.GONE);
			owner.findViewById(selectedBackgroundType.getResourceId()).setVisibility(View.VISIBLE);
		}
		backgroundLayoutFolded = !backgroundLayoutFolded;
	}
	
	/**
	 * Gives the folded look, showing only the selected button, without changing
	 * backgroundLayoutFolded.
	 */
	private void refreshBGBtn() {
		bgBtnWhite.setVisibility(View.GONE);
		bgBtnGray.setVisibility(View.GONE);
		bgBtnBlack.setVisibility(View.GONE);
		bgBtnPhoto.setVisibility(View.GONE);
		owner.findViewById(selectedBackgroundType.getResourceId()).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Tapping anywhere on the row toggles it open or closed. Each button's tap goes through
	 * onSelectBackgroundBtn.
	 */
	private void initBackgroundLayout() {
		final View backgroundBtnLayout = owner.findViewById(R.id.stamp_draw_background_btn_layout);
		final TextView bgSelectText = (TextView) owner.findViewById(R.id.stamp_draw_bg_text);
		bgBtnWhite = (ImageButton) owner.findViewById(R.id.stamp_draw_bg_white);
		bgBtnGray = (ImageButton) owner.findViewById(R.id.stamp_draw_bg_gray);
		bgBtnBlack = (ImageButton) owner.findViewById(R.id.stamp_draw_bg_black);
		bgBtnPhoto = (ImageButton) owner.findViewById(R.id.stamp_draw_bg_photo);
		
		ResType.BG.apply(backgroundBtnLayout, Option.DEEPCOPY, StyleGuide.BG01_01_95, StyleGuide.LINE01_01);
		ResType.TEXT.apply(bgSelectText, Option.DEEPCOPY, StyleGuide.P1_01);
		
		backgroundBtnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchBackgroundBtnLayout();
			}
		});
		
		bgBtnWhite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				onSelectBackgroundBtn(BackgroundType.WHITE);
			}
		});
		
		bgBtnGray.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				onSelectBackgroundBtn(BackgroundType.GRAY);
			}
		});
		
		bgBtnBlack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				onSelectBackgroundBtn(BackgroundType.BLACK);
			}
		});
		
		bgBtnPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				onSelectBackgroundBtn(BackgroundType.PHOTO);
			}
		});
		ResType.IMAGE.apply(StyleGuide.STAMP_BG_BTN, Option.DEEPCOPY, bgBtnWhite, bgBtnGray, bgBtnBlack, bgBtnPhoto);
		
		// The three color buttons show their own color as background. The photo button keeps its
		// styled image.
		bgBtnWhite.setBackgroundColor(Color.WHITE);
		bgBtnGray.setBackgroundColor(Color.GRAY);
		bgBtnBlack.setBackgroundColor(Color.BLACK);
	}
	
	/**
	 * While folded, a tap only opens the row and selects nothing. While open, it logs the stat
	 * label and applies the background, and the row stays open.
	 */
	private void onSelectBackgroundBtn(BackgroundType type) {
		if (backgroundLayoutFolded) {
			// 백그라운드 버튼이 펴지는 경우, 펴지기만 할 뿐 선택되지 않게 한다.
			switchBackgroundBtnLayout();
		} else {
			// 버튼이 펴진 상태에서 클릭하는 경우만 레이아웃 변경 되게 한다.
			NStatHelper.sendEvent(getEditMode(), "cmr_drm", type.nstat);
			setBackgroundType(type);
		}
	}
	
	/**
	 * Clears the selected mark on all four buttons, then applies the chosen type. Color types
	 * remove any image bitmap and set the view color.
	 */
	private void setBackgroundType(BackgroundType bgType) {
		selectedBackgroundType = bgType;
		bgBtnWhite.setSelected(false);
		bgBtnGray.setSelected(false);
		bgBtnBlack.setSelected(false);
		bgBtnPhoto.setSelected(false);
		switch (bgType) {
		case WHITE:
			brushView.setImageBitmap(null);
			brushView.setBackgroundColor(Color.WHITE);
			bgBtnWhite.setSelected(true);
			break;
		case GRAY:
			brushView.setImageBitmap(null);
			brushView.setBackgroundColor(Color.GRAY);
			bgBtnGray.setSelected(true);
			break;
		case BLACK:
			brushView.setImageBitmap(null);
			brushView.setBackgroundColor(Color.BLACK);
			bgBtnBlack.setSelected(true);
			break;
		case PHOTO:
			// PHOTO needs a readable bitmap. It is shown over a fixed background color, and the
			// photo button is marked selected.
			if (photoImg != null && SafeBitmap.getBitmapSafely(photoImg) != null) {
				brushView.setBackgroundColor(Color.parseColor("#4c23282f"));
				brushView.setImageBitmap(photoImg.getBitmap());
				bgBtnPhoto.setSelected(true);
			} else {
				// If the photo is unavailable, a warning is shown and the method returns early.
				// selectedBackgroundType is already PHOTO, no button is selected, and the
				// default-brush swap does not run.
				CustomToastHelper.showWarn(owner, owner.getString(R.string.exception_out_of_memory));
				return;
			}
			break;
		}
		
		setDefaultBrushOnBGChanged();
	}
	
	/**
	 * 배경 변경시 검정 브러시/하양 브러시 간 변경해준다.
	 */
	private void setDefaultBrushOnBGChanged() {
		if( isDefaultBrush ) {	// 스타일을 아직 변경하지 않았을 때만 적용
			if( selectedBackgroundType == BackgroundType.BLACK ) {
				changeOriginPaintBrushEffect(BrushEffectInfo.SIMPLE_WHITE);
				setStyleBtnImageResource(R.drawable.simple_01_01);
			} else {
				changeOriginPaintBrushEffect(BrushEffectInfo.SIMPLE_BLACK);
				setStyleBtnImageResource(R.drawable.simple_01_12);
			}
		}
	}

	@Override
	public EditMode getEditMode() {
		return editMode;
	}
}
