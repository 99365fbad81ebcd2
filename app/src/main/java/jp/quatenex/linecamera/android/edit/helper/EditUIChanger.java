/*
 * Switches the photo editor's bottom panels and menu bar (GNB) between edit modes such as filter,
 * frame, stamp, brush, text, collage, transform, effects and watermark. Each EditType maps, by
 * ordinal, to an EditUIStrategy that prepares its controllers and views when the mode is activated
 * and tidies up when it is left. A menu-bar tap enters through changeUIByGnb, which may first wait
 * for the manual edit menu to close. It then deactivates the old mode, stores the new type in
 * EditModel and activates the new mode's panel, inflating its ViewStub on first use. Static
 * helpers and per-strategy methods also show or hide each mode's new-mark badge and blink the deco
 * select button, and an animation listener records the stamp delete button's centre once its
 * layout exists.
 */
package jp.quatenex.linecamera.android.edit.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.helper.EditListHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.TextInputActivity;
import jp.quatenex.linecamera.android.activity.fragment.EditFragment;
import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.common.attribute.EditCtrlHolder;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.helper.AnimationHelper;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.widget.TouchInterceptableLayout;
import jp.quatenex.linecamera.android.edit.brush.BrushTabType;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrl;
import jp.quatenex.linecamera.android.edit.collage.model.CollageGnbType;
import jp.quatenex.linecamera.android.edit.controller.BrushCtrl;
import jp.quatenex.linecamera.android.edit.controller.DetailEditor;
import jp.quatenex.linecamera.android.edit.controller.EditZoomBtnCtrl;
import jp.quatenex.linecamera.android.edit.controller.FilterCtrl;
import jp.quatenex.linecamera.android.edit.controller.TransformCtrl;
import jp.quatenex.linecamera.android.edit.frame.FrameCtrl;
import jp.quatenex.linecamera.android.edit.fx.Fx2Ctrl;
import jp.quatenex.linecamera.android.edit.listener.AnimationEndListener;
import jp.quatenex.linecamera.android.edit.listener.EditListener;
import jp.quatenex.linecamera.android.edit.model.EditConst;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.edit.model.TextTabType;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;
import jp.quatenex.linecamera.android.edit.stamp.ControlDefaultStrategy;
import jp.quatenex.linecamera.android.edit.stamp.StampCtrl;
import jp.quatenex.linecamera.android.edit.text.TextColorCtrl;
import jp.quatenex.linecamera.android.edit.watermark.Watermark;
import jp.quatenex.linecamera.android.gallery.widget.AutoFitButton;
import jp.quatenex.linecamera.android.resource.dao.FontHistoryDao;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;

/**
 * Holds references to the edit controllers taken from an EditCtrlHolder and uses that holder to
 * find every view it touches, so one instance belongs to one edit screen.
 */
public class EditUIChanger {

	protected static final LogObject LOG = new LogObject("njapp");
	
	/**
	 * Starts as FONT and is switched to HISTORY by initLastSelectedTab when font history rows
	 * exist; TextUIStrategy passes it to the text input screen.
	 */
	public TextTabType lastSelectedTextTab = TextTabType.FONT;
	private View gnbLayout;
	

	/**
	 * 상세 메뉴를 전부 모아둔 그룹
	 * */
	private View decoDetailMenuLayout;
	private View decoOverlayBtnLayout;

	/**
	 * Tracks which next-button image is shown, so setNextBtnImgToSave reapplies the drawable only
	 * when the value really changes.
	 */
	private boolean isSaveBtnImg;
	private TouchInterceptableLayout gestureListenerView;
	private BeanContainer container = BeanContainerImpl.instance();
	private Activity owner;
	private Fragment fragment;
	private EditCtrlHolder editCtrlHolder;
	private FilterCtrl filterCtl;
	private DetailEditor detailEditor;
	private StampCtrl stampCtl;
	private FrameCtrl frameCtl;
	private BrushCtrl brushCtl;
	private TextColorCtrl textColorCtl;
	private CollageCtrl collageCtl;
	private EditModel editModel;
	private ScreenScaleUtil scaleUtil;
	private EditZoomBtnCtrl decoZoomBtnCtl;
	private EditListener editListener;
	/**
	 * True while changeUIByGnb is switching modes; when the manual edit menu must close first, it
	 * stays true until that close animation ends.
	 */
	private boolean isChangingUIByGnb = false;
	/**
	 * Remembers whether the manual edit menu was open when the frame mode was left;
	 * FrameUIStrategy reopens the detail edit layout when this is true.
	 */
	private boolean lastManualModeLayoutVisibility = false;
	/**
	 * Owned by this instance; created by the constructor.
	 */
	public SwitchAnimationListener aniListener;
	/**
	 * Indexed by EditType.ordinal(); types with no strategy assigned in initUIStrategy, such as
	 * NONE, hold null.
	 */
	private EditUIStrategy[] uiStrategyArray;
	private final TransformCtrl transformCtrl;
	private final Fx2Ctrl fx2Ctrl;
	private Watermark.Ctrl watermarkCtrl;

	/**
	 * Per-mode behaviour: onActivateUI and onDeactivateUI bracket a mode's time on screen,
	 * onClickSelectDecoBtn handles the mode's select button, and the two newmark methods drive the
	 * badge and the blink.
	 */
	public interface EditUIStrategy {
		public void onActivateUI();
		public void onDeactivateUI();
		public void onClickSelectDecoBtn();
		public void setNewmark(boolean isNewmark);
		public void blinkSelectDecoBtn(boolean isNewmark);
	}

	/**
	 * Copies each controller out of the holder, finds the shared layouts, starts the history
	 * lookup for the default tabs and builds the strategy table, so the object is ready for
	 * changeUIByGnb once this returns.
	 */
	public EditUIChanger(Fragment fragment, EditCtrlHolder editCtrlHolder, EditListener editListener) {

		this.owner = fragment.getActivity();
		this.fragment = fragment;
		this.editCtrlHolder = editCtrlHolder;
		this.filterCtl = editCtrlHolder.getFilterCtrl();
		this.detailEditor = editCtrlHolder.getDetailEditor();
		this.stampCtl = editCtrlHolder.getStampCtrl();
		this.frameCtl = editCtrlHolder.getFrameCtrl();
		this.brushCtl = editCtrlHolder.getBrushController();
		this.textColorCtl = editCtrlHolder.getTextColorController();
		this.collageCtl = editCtrlHolder.getCollageController();
		this.editModel = editCtrlHolder.getEditModel();
		this.scaleUtil = editCtrlHolder.getScaleUtil();
		this.decoZoomBtnCtl = editCtrlHolder.getEditZoomBtnCtrl();
		this.editListener = editListener;
		this.transformCtrl = editCtrlHolder.getTransformCtrl();
		this.fx2Ctrl = editCtrlHolder.getFx2Ctrl();
		this.watermarkCtrl = editCtrlHolder.getWatermarkCtrl();

		initViews();
		initLastSelectedTab();
		// Each instance owns its listener, and its callbacks act on that instance's controllers.
		aniListener = new SwitchAnimationListener(editCtrlHolder);
		initUIStrategy();
	}

	private void initViews() {
		gestureListenerView = (TouchInterceptableLayout) editCtrlHolder.findViewById(R.id.deco_main_layout);
		gnbLayout = editCtrlHolder.findViewById(R.id.gnb_menubar_layout);
		decoDetailMenuLayout = editCtrlHolder.findViewById(R.id.deco_detail_menu_layout);
		decoOverlayBtnLayout = editCtrlHolder.findViewById(R.id.deco_overlay_btn_layout);
	}

	/**
	 * Example: isSaveBtnImg starts false, so a first call with false changes nothing, while a call
	 * with true swaps in the OK drawable; a second call with true is again a no-op.
	 */
	public void setNextBtnImgToSave(boolean isSaveBtnImg) {
		if (this.isSaveBtnImg != isSaveBtnImg) {
			this.isSaveBtnImg = isSaveBtnImg;
			
			int drawableId = isSaveBtnImg ? R.drawable.gnb_btn_06ok_skin_flat : R.drawable.gnb_btn_06done_skin_flat;
			
			ResType.IMAGE.apply(editCtrlHolder.findViewById(R.id.next_btn), drawableId,
					Option.RIPPLE_DEEPCOPY, StyleGuide.P2_01);
		}
	}

	/**
	 * Reads brush and font history inside a DatabaseAsyncTask; until that work finishes, the brush
	 * tab and lastSelectedTextTab keep their defaults.
	 */
	private void initLastSelectedTab() {
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

			@Override
			protected boolean executeDbWork() {
				DBContainer cameraDB = DBContainer.instance();
				HistoryDao historyDBUtil = cameraDB.historyDao;

				// Either the brush history or the my-stamp brush history being non-empty is enough
				// to open the brush picker on its history tab.
				if (historyDBUtil.getBrushList().size() > 0 || historyDBUtil.getMyStampBrushList().size() > 0) {
					brushCtl.setLastSelectedBrushTab(BrushTabType.HISTORY);
				}

				FontHistoryDao fontHistoryDB = cameraDB.fontHistoryDao;

				if (fontHistoryDB.getList().size() > 0) {
					lastSelectedTextTab = TextTabType.HISTORY;
				}

				return true;
			}

			// Success and failure need no handling because the DB work writes its results straight
			// into the tab fields.
			@Override
			protected void onSucceeded() {
			}

			@Override
			protected void onFailed() {
			}
		};
		dbTask.execute();
	}

	public boolean isChangingUIByGnb() {
		return isChangingUIByGnb;
	}

	/**
	 * GNB 관련
	 * */
	public void changeUIByGnb(final EditType type) {
		// Raised before any early return so callers polling isChangingUIByGnb see the switch in
		// progress; each synchronous exit path lowers it again.
		isChangingUIByGnb = true;
		// Builds the strategy table only when it is still null, so repeated taps reuse the same
		// strategy objects.
		initUIStrategy();

		gnbLayout.setVisibility(View.VISIBLE);

		// 애니메이션 중엔 처리 하지 않음
		if (stampCtl.isManualModeAnimating()) {
			isChangingUIByGnb = false;
			return;
		}

		EditType currentType = editModel.getEditType();

		// Tapping the current mode's button re-runs its activation without the slide animation and
		// without deactivating anything first.
		if (currentType == type) {
			activateBottomUI(type, false);
			isChangingUIByGnb = false;
			return;
		}

		boolean isManualEditMenuVisible = detailEditor.isManualEditMenuVisible();
		// Must run before the manual menu is closed below, so the frame mode can restore the
		// menu's open state next time it is entered.
		saveFrameManualVisibility(isManualEditMenuVisible, currentType);

		if (isManualEditMenuVisible) {
			// The mode switch is deferred to the close animation's end so the old menu finishes
			// hiding before the new panel appears.
			detailEditor.closeManualEditMenu(true, false, new AnimationEndListener() {

				@Override
				public void onAnimationEnd() {
					changeDetailUIByGnb(type);
					isChangingUIByGnb = false;
				}

				@Override
				public void onAnimationError() {
				}
			});
		} else {
			changeDetailUIByGnb(type);
			isChangingUIByGnb = false;
		}
	}
	
	/**
	 * One CollageUIStrategy class serves both collage types, each instance bound to its own
	 * EditType.
	 */
	private void initUIStrategy() {
		if (uiStrategyArray == null) {
			uiStrategyArray = new EditUIStrategy[EditType.values().length];
			
			uiStrategyArray[EditType.FILTER.ordinal()] = new FilterUIStrategy();
			uiStrategyArray[EditType.FRAME.ordinal()] = new FrameUIStrategy();
			uiStrategyArray[EditType.STAMP.ordinal()] = new StampUIStrategy();
			uiStrategyArray[EditType.BRUSH.ordinal()] = new BrushUIStrategy();
			uiStrategyArray[EditType.TEXT.ordinal()] = new TextUIStrategy();
			uiStrategyArray[EditType.COLLAGE_LIST.ordinal()] = new CollageUIStrategy(EditType.COLLAGE_LIST);
			uiStrategyArray[EditType.COLLAGE_DETAIL.ordinal()] = new CollageUIStrategy(EditType.COLLAGE_DETAIL);
			uiStrategyArray[EditType.TRANSFORM.ordinal()] = new TransformUIStrategy();
			uiStrategyArray[EditType.FILTER_FX2.ordinal()] = new FilterFx2UIStrategy();
			uiStrategyArray[EditType.WATERMARK.ordinal()] = new WatermarkUIStrategy();
			uiStrategyArray[EditType.BEAUTY.ordinal()] = new BeautyUIStrategy();
		}
	}
	
	/**
	 * Returns null for any type that initUIStrategy left without a strategy.
	 */
	private EditUIStrategy getUIStrategy(EditType type) {
		return uiStrategyArray[type.ordinal()];
	}
	
	/**
	 * Lets badge code that knows only a NewMarkType reach the strategy of the matching EditType.
	 */
	public EditUIStrategy getUIStrategyByNewMarkType(NewMarkType newmarkType) {
		return getUIStrategy(EditType.getDecoTypeFromNewMarkType(newmarkType));
	}
	
	/**
	 * if inflated, return true, else return false
	 * 
	 * */
	public static boolean inflateBottomUI(ViewFindableById owner, EditType type) {
		boolean inflated = false;
		if (type.viewStubId != 0) {
			View view = owner.findViewById(type.viewId);
			if (view == null) {
				ViewStub stub = (ViewStub) owner.findViewById(type.viewStubId);
				stub.inflate();
				inflated = true;
			}
		}
		return inflated;
	}

	/**
	 * Same lookup and inflation as the ViewFindableById overload, for callers that hold only an
	 * Activity.
	 */
	public static boolean inflateBottomUI(Activity owner, EditType type) {
		boolean inflated = false;
		if (type.viewStubId != 0) {
			View view = owner.findViewById(type.viewId);
			if (view == null) {
				ViewStub stub = (ViewStub) owner.findViewById(type.viewStubId);
				stub.inflate();
				inflated = true;
			}
		}
		return inflated;
	}

	/**
	 * The panel is inflated before the strategy runs because strategies look up views inside it.
	 * The GNB controller is told of the tab change only on animated activations, that is, real
	 * mode switches rather than re-taps.
	 */
	private void activateBottomUI(EditType type, boolean withAnimation) {
		inflateBottomUI(editCtrlHolder, type);
		
		EditUIStrategy editUIStrategy = getUIStrategy(type);
		editUIStrategy.onActivateUI();
		
		if (withAnimation) {
			editCtrlHolder.getGNBCtrl().onTabChanged(type);
		}
		
		setBottomUIVisibility(type, withAnimation);

		editCtrlHolder.findViewById(type.btnId).setSelected(true);
		
		// Touch gestures on the main layout are intercepted only in the stamp, text and both
		// collage modes; all other modes deactivate it.
		if (type != EditType.STAMP && type != EditType.TEXT
				&& type != EditType.COLLAGE_DETAIL && type != EditType.COLLAGE_LIST) {
			gestureListenerView.deactivate();
		} else {
			gestureListenerView.activate();
		}
	}
	
	/**
	 * A disabled panel is left untouched: it is neither shown nor animated.
	 */
	private void setBottomUIVisibility(EditType type, boolean withAnimation) {
		View view = editCtrlHolder.findViewById(type.viewId);
		if (view.isEnabled()) {
			if (withAnimation) {
				// The slide-in reports to aniListener, whose end callback positions the stamp
				// delete button and notifies the frame controller.
				AnimationHelper.switchVerticalityAnimation(view, true, aniListener);
			}
			view.setVisibility(View.VISIBLE);
			view.bringToFront();
			view.invalidate();
		}
	}
	
	/**
	 * A panel that was never inflated has no view, so its button is not deselected and its
	 * strategy's onDeactivateUI is not called.
	 */
	private void deactivateBottomUI(EditType type) {
		if (type != EditType.NONE) {
			View view = editCtrlHolder.findViewById(type.viewId);
			if (view != null) {
				view.setVisibility(View.GONE);
				
				editCtrlHolder.findViewById(type.btnId).setSelected(false);
				
				EditUIStrategy editUIStrategy = getUIStrategy(type);
				editUIStrategy.onDeactivateUI();
			}
		}
	}

	/**
	 * Only leaving the frame mode updates the flag; leaving any other mode keeps the value last
	 * saved by the frame mode.
	 */
	private void saveFrameManualVisibility(boolean isManualEditMenuVisible, EditType currentType) {
		if (currentType == EditType.FRAME) {
			lastManualModeLayoutVisibility = isManualEditMenuVisible;
		}
	}

	/**
	 * Order matters: the old mode is deactivated while EditModel still reports it, and the new
	 * type is stored before activation because the stamp, brush and text strategies blink their
	 * button only when EditModel already reports their own type.
	 */
	private void changeDetailUIByGnb(final EditType type) {
		stampCtl.setFocusStamp(null);

		// 현재 선택된 타입의 UI 제거
		EditType editType = editModel.getEditType();
		deactivateBottomUI(editType);

		editModel.setEditType(type);
		decoZoomBtnCtl.hideZommDisplayViewWithOutAnimation();
		activateBottomUI(type, true);
	}

	public void setGnbBtnEnabled(boolean isEnable) {
		setGnbBtnEnabled(gnbLayout, isEnable);
	}

	/**
	 * Walks EditType values in declaration order and stops at the first type whose btnId is 0, so
	 * types declared after it are not visited; types whose button is missing from gnbLayout are
	 * skipped.
	 */
	public static void setGnbBtnEnabled(View gnbLayout, boolean isEnable) {

		for (EditType editType : EditType.values()) {
			if (editType.btnId == 0) {
				return;
			}

			View view = gnbLayout.findViewById(editType.btnId);
			if (view != null) {
				view.setEnabled(isEnable);
			}
		}
		
		View view = gnbLayout.findViewById(R.id.next_btn);
		view.setEnabled(isEnable);
	}

	/**
	 * The tapped view ignores further clicks while the current mode's strategy handles this one,
	 * and is made clickable again on both the null-strategy path and the normal path.
	 */
	public void onClickDecoSelectBtn(View v) {
		v.setClickable(false);
		
		EditUIStrategy editUIStrategy = getUIStrategy(editModel.getEditType());
		if (editUIStrategy == null) {
			v.setClickable(true);
			return;
		}
		
		editUIStrategy.onClickSelectDecoBtn();
		v.setClickable(true);
		return;
	}	
	
	// 설정에 따른 블링크 표시 여부 결정
	public void checkBrushStyleBtnBlinkable() {
		setBtnBlinkEnable(R.id.brush_style_btn, getGnbNewMarkEnabled(owner, EditType.BRUSH));
	}

	/**
	 * The stamp list button is shared by the stamp, brush and text modes, so all three blink the
	 * same view.
	 */
	private void setDecoBtnBlinkEnable(boolean isEnable) {
		setBtnBlinkEnable(R.id.stamp_list_btn, isEnable);
	}

	/**
	 * Disabling removes the view's animation; enabling first clears any running animation so a
	 * fresh blink starts from the beginning.
	 */
	private void setBtnBlinkEnable(int btnId, boolean isEnable) {
		View btn = editCtrlHolder.findViewById(btnId);
		if (btn != null) {
			if (!isEnable) {
				btn.setAnimation(null);
			} else {
				btn.clearAnimation();

				Animation blinkAni = AnimationUtils.loadAnimation(owner, R.anim.blink_deco_btn);
				btn.startAnimation(blinkAni);
			}
		}
	}

	/**
	 * Casts the owner to EditActivity; if that activity has no EditUIChanger yet, the call does
	 * nothing. Otherwise the badge and the select-button blink are set together from one flag.
	 */
	public static void setGnbNewMarkEnable(Activity owner, NewMarkType newmarkType, boolean isEnable) {
		EditActivity edit = (EditActivity) owner;
		EditUIChanger decoUIChanger = edit.getEditUIChanger();
		if (decoUIChanger != null) {

			EditUIStrategy editUIStrategy = decoUIChanger.getUIStrategyByNewMarkType(newmarkType);
			if (editUIStrategy != null) {
				editUIStrategy.setNewmark(isEnable);
				editUIStrategy.blinkSelectDecoBtn(isEnable);
			}
		}
	}

	/**
	 * The badge is looked up inside the parent of the menu-bar button, so each button's own
	 * sibling badge is found rather than the first view with that id on the screen.
	 */
	private static View getGnbNewMarkView(Activity owner, EditType type) {
		View btn = owner.findViewById(type.btnId);
		return ((ViewGroup) btn.getParent()).findViewById(R.id.newmark);
	}

	/**
	 * A badge counts as enabled only when it is VISIBLE; INVISIBLE and GONE both read as false.
	 */
	private static boolean getGnbNewMarkEnabled(Activity owner, EditType type) {
		return getGnbNewMarkView(owner, type).getVisibility() == View.VISIBLE;
	}

	public TextTabType getLastSelectedTextTab() {
		return lastSelectedTextTab;
	}

	/**
	 * Example: the filter mode calls this with (false, true), which hides the detail menu layout
	 * and raises the overlay button layout, while the stamp mode calls it with (true, false),
	 * which shows the detail menu and brings it to the front.
	 */
	private void onChangeUI(boolean isStampMode, boolean isShowDecoBtnLayout) {
		stampCtl.setStampMode(isStampMode);

		filterCtl.activateManualMode(isShowDecoBtnLayout);
		decoDetailMenuLayout.setVisibility(isShowDecoBtnLayout ? View.GONE : View.VISIBLE);
		
		if (isStampMode == false) {
			decoOverlayBtnLayout.bringToFront();
		} else {
			decoDetailMenuLayout.bringToFront();
		}
	}

	private void onChangeStampPhotoBtn(boolean isVisible) {
		editCtrlHolder.findViewById(R.id.stamp_photo_btn).setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
	
	private void onChangeTextFontAndColorBtn(boolean isVisible) {
		editCtrlHolder.findViewById(R.id.text_color_btn).setVisibility(isVisible ? View.VISIBLE : View.GONE);
		editCtrlHolder.findViewById(R.id.text_font_btn).setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
	
	private void onChangeStampDrawBtn(boolean isVisible) {
		editCtrlHolder.findViewById(R.id.stamp_draw_btn).setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only the two filter modes are re-activated here; for any other current type this does
	 * nothing.
	 */
	public void activateUiIfNecessary() {
		
		EditType currentType = editModel.getEditType();

		if ((EditType.FILTER_FX2.equals(currentType) == true) || (EditType.FILTER.equals(currentType) == true)) {
			EditUIStrategy uiStrategy = getUIStrategy(currentType);
			uiStrategy.onActivateUI();
		}
	}

	/**
	 * UI 전략 패턴 클래스.
	 * strategy를 변경하여 UI를 구성.<br>
	 * 추가적인 UI를 더 구성해야한다면 신규로 작성해서 처리
	 *
	 */
	private class FrameUIStrategy implements EditUIStrategy {

		@Override
		public void onClickSelectDecoBtn() {
		}

		@Override
		public void onActivateUI() {
			// The filter panel and thumbnail are prepared first because the frame controller takes
			// its thumbnail from the filter controller's selected thumbnail.
			inflateBottomUI(editCtrlHolder, EditType.FILTER);
			filterCtl.lazyInitListView();
			filterCtl.updateThumbnailIfNecessary();

			frameCtl.lazyInit();
			frameCtl.updateThumbnail(filterCtl.getSelectedThumbnail());
			frameCtl.activateByGNB();
			
			onChangeUI(false, false);
			
			// Pass false to showDecoZoomLayout as the filter, watermark and effects modes do; the
			// stamp, brush and text modes call its no-argument form.
			if (editModel.isScalable()) {
				decoZoomBtnCtl.showDecoZoomLayout(false);
			} else {
				decoZoomBtnCtl.hideDecoZoomLayout();
			}

			// Restores the manual edit menu that was open when the frame mode was last left, as
			// recorded by saveFrameManualVisibility.
			if (lastManualModeLayoutVisibility) {
				detailEditor.showDetailEditLayout(false, null);
			}
		}

		@Override
		public void onDeactivateUI() {
			frameCtl.deactivatedByGNB();
		}

		@Override
		public void blinkSelectDecoBtn(boolean isNewmark) {
		}

		@Override
		public void setNewmark(boolean isNewmark) {
			EditUIChanger.getGnbNewMarkView(owner, EditType.FRAME).setVisibility(isNewmark ? View.VISIBLE : View.GONE);
		}
	}
	
	private class FilterUIStrategy implements EditUIStrategy {

		@Override
		public void onClickSelectDecoBtn() {
		}

		@Override
		public void onActivateUI() {
			filterCtl.lazyInitListView();
			filterCtl.onActivated();
			filterCtl.updateThumbnailIfNecessary();
			onChangeUI(false, true);

			if (editModel.isScalable()) {
				decoZoomBtnCtl.showDecoZoomLayout(false);
			} else {
				decoZoomBtnCtl.hideDecoZoomLayout();
			}
			// Opacity is refreshed on both activation and deactivation, after the controller's
			// state has changed.
			filterCtl.updateOpacity();
		}
		
		@Override
		public void onDeactivateUI() {
			filterCtl.onDeactivated();
			filterCtl.updateOpacity();
		}
		
		@Override
		public void blinkSelectDecoBtn(boolean isNewmark) {
		}
		
		@Override
		public void setNewmark(boolean isNewmark) {
			EditUIChanger.getGnbNewMarkView(owner, EditType.FILTER).setVisibility(isNewmark ? View.VISIBLE : View.GONE);
		}
	}
	
	private class WatermarkUIStrategy implements EditUIStrategy {

		@Override
		public void onClickSelectDecoBtn() {
		}

		@Override
		public void onActivateUI() {
			// Enters stamp mode with the detail menu shown.
			onChangeUI(true, false);
			watermarkCtrl.onActivated();

			if (editModel.isScalable()) {
				decoZoomBtnCtl.showDecoZoomLayout(false);
			} else {
				decoZoomBtnCtl.hideDecoZoomLayout();
			}
		}

		@Override
		public void onDeactivateUI() {
			watermarkCtrl.onDeactivated();
		}

		@Override
		public void blinkSelectDecoBtn(boolean isNewmark) {
		}
		
		@Override
		public void setNewmark(boolean isNewmark) {
			EditUIChanger.getGnbNewMarkView(owner, EditType.WATERMARK).setVisibility(isNewmark ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * The effects mode keeps no new-mark badge, so both newmark methods do nothing.
	 */
	private class FilterFx2UIStrategy implements EditUIStrategy {

		@Override
		public void onClickSelectDecoBtn() {
		}

		@Override
		public void onActivateUI() {
			onChangeUI(false, false);
			fx2Ctrl.onActivated();

			if (editModel.isScalable()) {
				decoZoomBtnCtl.showDecoZoomLayout(false);
			} else {
				decoZoomBtnCtl.hideDecoZoomLayout();
			}
		}

		@Override
		public void onDeactivateUI() {
			fx2Ctrl.onDeactivated();
		}

		@Override
		public void blinkSelectDecoBtn(boolean isNewmark) {
		}
		
		@Override
		public void setNewmark(boolean isNewmark) {
		}
	}
	
	/**
	 * Crop mode stays on exactly while this mode is active, and the zoom controls are always
	 * hidden here.
	 */
	private class TransformUIStrategy implements EditUIStrategy {

		@Override
		public void onClickSelectDecoBtn() {
		}

		@Override
		public void onActivateUI() {
			frameCtl.lazyInit();
			transformCtrl.lazyInitTransformView();
			onChangeUI(false, false);
			transformCtrl.setCropMode(true);
			decoZoomBtnCtl.hideDecoZoomLayout();
		}

		@Override
		public void onDeactivateUI() {
			transformCtrl.setCropMode(false);
		}

		@Override
		public void blinkSelectDecoBtn(boolean isNewmark) {
		}
		
		@Override
		public void setNewmark(boolean isNewmark) {
		}
	}
	
	/**
	 * The beauty mode only manages its badge; activation, deactivation and the select button do
	 * nothing.
	 */
	private class BeautyUIStrategy implements EditUIStrategy {

		@Override
		public void onClickSelectDecoBtn() {
		}

		@Override
		public void onActivateUI() {
		}

		@Override
		public void onDeactivateUI() {
		}

		@Override
		public void blinkSelectDecoBtn(boolean isNewmark) {
		}
		
		@Override
		public void setNewmark(boolean isNewmark) {
			EditUIChanger.getGnbNewMarkView(owner, EditType.BEAUTY).setVisibility(isNewmark ? View.VISIBLE : View.GONE);
		}
	}
	
	private class StampUIStrategy implements EditUIStrategy  {

		/**
		 * Menu-bar buttons are disabled before the shop screen is started; the shop request
		 * carries the last selected stamp and frame tabs so the shop can reopen at those
		 * positions.
		 */
		@Override
		public void onClickSelectDecoBtn() {
			setGnbBtnEnabled(false);
			NStatHelper.sendEvent(editModel.getEditMode(), EditType.STAMP.nStatAreaCode, "stickerbutton");

			TabScrollPosition tabSrcollPosition = new TabScrollPosition(editModel.getLastSelectedStampTab(), editModel.getLastSelectedFrameTab());
			ShopTabParam param = new ShopTabParam(ShopType.STAMP, tabSrcollPosition, editModel.getEditMode());

			editListener.onStartShopTabActivity(EditConst.REQ_CODE_SELECT_STAMP_FRAME, param);
		}

		@Override
		public void onActivateUI() {
			stampCtl.lazyInit();
			// The stamp list button is relabelled on each activation because the text mode reuses
			// the same button with its own label and icon.
			AutoFitButton gridBtn = (AutoFitButton) editCtrlHolder.findViewById(R.id.stamp_list_btn);
			gridBtn.setText(R.string.btn_stamp);
			ResType.TOP_DRAWABLE.apply(gridBtn, R.drawable.stamp_btn_01stamp_skin_flat, StyleGuide.SIMPLE_FG);
			
			onChangeUI(true, false);
			onChangeStampPhotoBtn(true);
			onChangeTextFontAndColorBtn(false);
			onChangeStampDrawBtn(true);

			// Blinks the select button when the stamp badge is visible; this works only because
			// changeDetailUIByGnb stores STAMP in EditModel before activating.
			blinkSelectDecoBtn(getGnbNewMarkEnabled(owner, EditType.STAMP));

			if (editModel.isScalable()) {
				decoZoomBtnCtl.showDecoZoomLayout();
			} else {
				decoZoomBtnCtl.hideDecoZoomLayout();
			}
		}

		@Override
		public void onDeactivateUI() {
		}
		
		@Override
		public void blinkSelectDecoBtn(boolean isNewmark) {
			if (editModel.getEditType() == EditType.STAMP) {
				setDecoBtnBlinkEnable(isNewmark);
			}
		}
		
		@Override
		public void setNewmark(boolean isNewmark) {
			EditUIChanger.getGnbNewMarkView(owner, EditType.STAMP).setVisibility(isNewmark ? View.VISIBLE : View.GONE);
		}
	}

	private class BrushUIStrategy implements EditUIStrategy {
		
		@Override
		public void onClickSelectDecoBtn() {
			NStatHelper.sendEvent(editModel.getEditMode(), EditType.BRUSH.nStatAreaCode, "brushbutton");
		}

		@Override
		public void onActivateUI() {
			// Clearing the stamp focus before showing the brush keeps a selected stamp from
			// staying focused while drawing.
			brushCtl.lazyInit();
			brushCtl.showBrushView();
			stampCtl.setFocusStamp(null);
			
			checkBrushStyleBtnBlinkable();
			onChangeUI(true, false);

			blinkSelectDecoBtn(getGnbNewMarkEnabled(owner, EditType.BRUSH));

			// The zoom controls are shown only outside brush detail mode and only for a scalable
			// image, and are then raised above the brush view.
			if (!brushCtl.isDetailMode()) {
				if (editModel.isScalable()) {
					decoZoomBtnCtl.showDecoZoomLayout();
					decoZoomBtnCtl.bringToFront();
				} else {
					decoZoomBtnCtl.hideDecoZoomLayout();
				}
			} else {
				decoZoomBtnCtl.hideDecoZoomLayout();
			}
		}
		
		@Override
		public void onDeactivateUI() {
			brushCtl.setToolLayoutVisibility(false);
		}
		
		@Override
		public void blinkSelectDecoBtn(boolean isNewmark) {
			if (editModel.getEditType() == EditType.BRUSH) {
				setDecoBtnBlinkEnable(isNewmark);
			}
		}
		
		@Override
		public void setNewmark(boolean isNewmark) {
			EditUIChanger.getGnbNewMarkView(owner, EditType.BRUSH).setVisibility(isNewmark ? View.VISIBLE : View.GONE);
		}
	}
	
	private class TextUIStrategy implements EditUIStrategy {

		@Override
		public void onClickSelectDecoBtn() {
			// The scale is reset and the menu-bar buttons disabled before the text input screen
			// opens.
			NStatHelper.sendEvent(editModel.getEditMode(), EditType.TEXT.nStatAreaCode, "textbutton");

			scaleUtil.reset();

			setGnbBtnEnabled(false);
			stampCtl.setFocusStamp(null);
			// Builds a Rect used only to carry margins, with right equal to left and bottom equal
			// to top. Example: left 20 and top 40 give Rect(20, 40, 20, 40).
			int left = editModel.getLeftMargin();
			int top = editModel.getTopMargin();
			int right = left;
			int bottom = top;
			Rect marginRect = new Rect(left, top, right, bottom);

			TextInputActivity.startActivityForResult(fragment, EditFragment.REQ_CODE_WRITE_TEXT, lastSelectedTextTab,
					EditListHelper.getComputedListHeight(owner),
					editModel.getOriginalImgPixelSize(), marginRect, editModel.getEditMode());
		}

		@Override
		public void onActivateUI() {
			stampCtl.lazyInit();
			textColorCtl.lazyInit();

			AutoFitButton gridBtn = (AutoFitButton) editCtrlHolder.findViewById(R.id.stamp_list_btn);
			gridBtn.setText(R.string.btn_text);
			ResType.TOP_DRAWABLE.apply(gridBtn,
					R.drawable.text_btn_01text_skin_flat, StyleGuide.SIMPLE_FG);
			
			onChangeUI(true, false);
			onChangeTextFontAndColorBtn(true);
			onChangeStampPhotoBtn(false);
			onChangeStampDrawBtn(false);	

			blinkSelectDecoBtn(getGnbNewMarkEnabled(owner, EditType.TEXT));

			// An open color picker always hides the zoom controls, whatever the image's
			// scalability.
			if (textColorCtl.isColorPickerShowing()) {
				decoZoomBtnCtl.hideDecoZoomLayout();
			} else {
				if (editModel.isScalable()) {
					decoZoomBtnCtl.showDecoZoomLayout();
				} else {
					decoZoomBtnCtl.hideDecoZoomLayout();
				}
			}
		}

		@Override
		public void onDeactivateUI() {
			onChangeTextFontAndColorBtn(false);
		}
		
		@Override
		public void blinkSelectDecoBtn(boolean isNewmark) {
			if (editModel.getEditType() == EditType.TEXT) {
				setDecoBtnBlinkEnable(isNewmark);
			}
		}
		
		@Override
		public void setNewmark(boolean isNewmark) {
			EditUIChanger.getGnbNewMarkView(owner, EditType.TEXT).setVisibility(isNewmark ? View.VISIBLE : View.GONE);
		}
	}
	
	private class CollageUIStrategy implements EditUIStrategy {
		private final EditType editType;
		private final CollageGnbType collageGnbType;
		
		/**
		 * Derives the collage menu-bar type once from the given EditType, so activation and
		 * deactivation pass the same value to the collage controller.
		 */
		public CollageUIStrategy(EditType collageEditType) {
			this.editType = collageEditType;
			this.collageGnbType = CollageGnbType.getCollageGnbType(editType);
		}

		@Override
		public void onClickSelectDecoBtn() {
		}

		@Override
		public void onActivateUI() {
			stampCtl.lazyInit();
			stampCtl.setStampMode(true);
			// The collage control strategy is installed on activation and the default one restored
			// on deactivation, so stamp touches behave differently only while a collage mode is
			// active.
			stampCtl.setControlStrategy(ControlDefaultStrategy.ControlStrategyType.COLLAGE);
			decoZoomBtnCtl.showDecoZoomLayout();
			decoZoomBtnCtl.hideZoomBtn();
			collageCtl.onActivated(collageGnbType);
		}

		@Override
		public void onDeactivateUI() {
			stampCtl.setControlStrategy(ControlDefaultStrategy.ControlStrategyType.DEFAULT);
			collageCtl.onDeactivated(collageGnbType);
			decoZoomBtnCtl.showZoomBtn();
		}
		
		@Override
		public void blinkSelectDecoBtn(boolean isNewmark) {
		}
		
		@Override
		public void setNewmark(boolean isNewmark) {
			EditUIChanger.getGnbNewMarkView(owner, editType).setVisibility(isNewmark ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * The owner field here is the holder passed in, which hides the outer class's Activity field
	 * of the same name.
	 */
	public class SwitchAnimationListener implements Animation.AnimationListener {

		private ViewFindableById owner;

		public SwitchAnimationListener(ViewFindableById owner) {
			this.owner = owner;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The delete button's centre is computed once. Example: left 300 and width 80 give x =
			// 340; photo height 1000, bottom layout top 20 and button height 80 give y = 1060. If
			// the button or its layout is not inflated yet, the flag stays false and a later
			// animation end retries.
			if (initDelBtnPosition == false) {
				View photoView = owner.findViewById(R.id.picture_image);
				View stampDeleteBtn = owner.findViewById(R.id.stamp_delete_btn);
				View bottomLayout = owner.findViewById(R.id.deco_stamp_bottom_btn_layout_inflated_id);
				if (stampDeleteBtn != null && bottomLayout != null) {
					stampCtl.setDelBtnPosition(stampDeleteBtn.getLeft() + stampDeleteBtn.getWidth() / 2
							, photoView.getHeight() + bottomLayout.getTop() + stampDeleteBtn.getHeight() / 2);
					initDelBtnPosition = true;
				}
			}
			
			// The frame controller is told that its activation animation has finished only when
			// the frame mode is current.
			if (editModel.getEditType() == EditType.FRAME) {
				frameCtl.onActivateAnimationEnd();
			}
		}
	}

	/**
	 * Starts false and is set once the stamp delete button position has been handed to the stamp
	 * controller.
	 */
	private boolean initDelBtnPosition;

	
}
