/*
 * Builds and runs the collage editor's bottom menu. It has three panels: a horizontal list of
 * layouts grouped into foldable sets, a grid-detail panel with three sliders and a colour button,
 * and a free-layout panel with background, border and shadow buttons. Views are looked up from the
 * owning Activity, and user actions go to CollageCtrlImpl. listContainer holds the visible list
 * state, which the adapter, the folding animation controller and the floating-header listener all
 * read. showMenuType picks the visible panel from the model's gnb type. Saving and restoring keep
 * the container state, the first visible scroll position and the last colour applied to the picker
 * button.
 */
package jp.quatenex.linecamera.android.edit.collage.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.utils.attribute.StateRestorable;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.PopupSeekBarHelper;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrl;
import jp.quatenex.linecamera.android.common.tooltip.TooltipType;
import jp.quatenex.linecamera.android.common.widget.PopupSeekBar;
import jp.quatenex.linecamera.android.common.widget.horizontallist.FoldingHeaderController;
import jp.quatenex.linecamera.android.common.widget.horizontallist.HorizontalListView;
import jp.quatenex.linecamera.android.edit.collage.adapter.CollageLayoutListAdapter;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrlImpl;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageFoldingAnimationCtrl;
import jp.quatenex.linecamera.android.edit.collage.controller.CollagePathListCtrl;
import jp.quatenex.linecamera.android.edit.collage.model.CollageGnbType;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutModel;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutRatioType;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutSet;
import jp.quatenex.linecamera.android.edit.collage.model.CollageListItem;
import jp.quatenex.linecamera.android.edit.collage.model.CollageListItemContainer;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteProperties;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteType;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteUiType;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;

@SuppressLint({"InflateParams", "TrulyRandom"})
public class CollageBottomMenuUI implements StateRestorable {
	protected static final LogObject LOG = CollageCtrlImpl.LOG;

	// Area codes passed to NStatHelper.sendEvent: CCM tags the free-layout button events and FCD
	// tags the grid-detail slider and colour events.
	public static final String AREA_CODE_CCM = "clg_ccm";
	public static final String AREA_CODE_FCC = "clg_fcc";
	public static final String AREA_CODE_FCD = "clg_fcd";

	// Bundle keys written by onSaveState and read back by onRestoreState.
	static final String PARAM_LIST_VIEW_POSITION = "listViewPosition";
	static final String PARAM_COLOR_PICKER_BTN_PROPER = "colorPickerBtnProper";
	
	private Activity owner;
	private CollageCtrlImpl controller;
	private TooltipCtrl tooltipCtrl;
	private ShadowUI shadowUI;
	private final CollagePathListCtrl pathListController;
	private OnStateChangedListener onStateChangedListener;
	private ColorPaletteScrollUI colorPaletteScrollUI;

	private View gridTypeMenuLayout;
	private View freeTypeMenuLayout;
	
	private HorizontalListView layoutListView;
	private CollageFoldingAnimationCtrl foldingAnimController;
	private FoldingHeaderController foldingHeaderController;

	// Shared list model; the adapter, the folding animation controller and the header listener all
	// index into its visible items, so they must see the same instance.
	private CollageListItemContainer listContainer = new CollageListItemContainer();

	private Button freeBgBtn;
	private Button freeBorderBtn;
	private Button freeShadowBtn;

	private PopupSeekBar fulllineMarginSeekBar;
	private PopupSeekBar outlineMarginSeekBar;
	private PopupSeekBar roundSeekBar;
	private View colorPickerBtn;
	private View colorPickerOutline;

	private int layoutListItemGap;

	private Button freeUndoBtn;
	private int layoutListOuterPadding;

	// Properties last applied to the colour picker button, recorded only when updateColorPickerBtn
	// gets through without an early return; they are saved into the state Bundle.
	private ColorPaletteProperties colorPickerBtnProper;

	public CollageBottomMenuUI(Activity owner, CollageCtrlImpl controller, 
			TooltipCtrl tooltipCtrl, final CollagePathListCtrl pathListController, OnStateChangedListener onStateChangedListener) {
		this.owner = owner;
		this.controller = controller;
		this.tooltipCtrl = tooltipCtrl;
		this.pathListController = pathListController;
		this.onStateChangedListener = onStateChangedListener;
		
		// Runs after all field initializers, so popupSeekBarChangeListener, foldingHeaderListener
		// and listContainer are already set when the views are wired.
		initialize();
	}

	public void init() {
		// A repeat call rebuilds the panels, palette UI and shadow UI, but the layout list is
		// created only once because initLayoutListView checks layoutListView for null.
		initialize();
		notifyDataSetChanged();
	}
	
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	// Both menu panels start INVISIBLE; showMenuType later chooses which one to show. The list is
	// set up before the palette and shadow UIs are created, and those two are used only from click
	// handlers.
	private void initialize() {
		gridTypeMenuLayout = owner.findViewById(R.id.collage_grid_type_menu_layout);
		gridTypeMenuLayout.setVisibility(View.INVISIBLE);
		
		freeTypeMenuLayout = owner.findViewById(R.id.collage_free_type_menu_layout);
		freeTypeMenuLayout.setVisibility(View.INVISIBLE);
		
		initFreeTypeMenuLayout();
		initGridTypeMenuLayout();
		initLayoutListView();
		
		colorPaletteScrollUI = new ColorPaletteScrollUI(owner, controller);
		shadowUI = new ShadowUI(owner, controller, tooltipCtrl, onStateChangedListener);
	}
	
	private void initFreeTypeMenuLayout() {
		freeBgBtn = (Button) owner.findViewById(R.id.free_layout_background_btn);
		freeBgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				controller.setBottomMenuUIVisible(true);
				colorPaletteScrollUI.showColorPaletteView( ColorPaletteUiType.FREE_BG_COLOR );
				NStatHelper.sendEvent(AREA_CODE_CCM, "backgroundbutton");
			}
		});
		
		freeBorderBtn = (Button) owner.findViewById(R.id.free_photo_border_btn);
		freeBorderBtn.setOnClickListener(new View.OnClickListener() {
			// A selected border button means updateFreeMenuBtn found no photos in the path list,
			// so the click shows a tooltip instead of opening the colour palette.
			public void onClick(View v) {
				if (v.isSelected()) {
					tooltipCtrl.checkTooltip(TooltipType.TOOLTIP_COLLAGE_FREE_BORDER_SHADOW, v);
				} else {
					controller.setBottomMenuUIVisible(true);
					colorPaletteScrollUI.showColorPaletteView( ColorPaletteUiType.FREE_BORDER_COLOR );
					NStatHelper.sendEvent(AREA_CODE_CCM, "outlinebutton");
				}
			}
		});
		
		freeShadowBtn = (Button) owner.findViewById(R.id.free_photo_shadow_btn);
		freeShadowBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same selected-state rule as the border button: with no photos, only the tooltip
				// is shown.
				if (v.isSelected()) {
					tooltipCtrl.checkTooltip(TooltipType.TOOLTIP_COLLAGE_FREE_BORDER_SHADOW, v);
				} else {
					controller.setBottomMenuUIVisible(true);
					// Qualified this is needed because the call sits inside the anonymous
					// listener; it reads the shadowUI field at click time, so it reaches the
					// instance created by the latest initialize.
					CollageBottomMenuUI.this.shadowUI.showShadowUI();
					NStatHelper.sendEvent(AREA_CODE_CCM, "shadowbutton");
				}
			}
		});
		
		ResType.TOP_DRAWABLE.apply( StyleGuide.SIMPLE_FG, freeBgBtn, freeBorderBtn, freeShadowBtn);
	}

	private void initGridTypeMenuLayout(){
		CollageModel model = controller.getCollageModel();

		ResType.IMAGE.apply( StyleGuide.FG02_05, 	
				owner.findViewById(R.id.collage_detail_icon1), 	
				owner.findViewById(R.id.collage_detail_icon2), 	
				owner.findViewById(R.id.collage_detail_icon3), 	
				owner.findViewById(R.id.collage_detail_icon4), 	
				owner.findViewById(R.id.collage_detail_icon5), 	
				owner.findViewById(R.id.collage_detail_icon6)
		);
		
		fulllineMarginSeekBar = (PopupSeekBar) owner.findViewById(R.id.collage_grid_fullline_margine_seekbar);
		// Each slider starts from the model's current value so that the panel matches the collage
		// when first shown.
		fulllineMarginSeekBar.setProgress(model.getGridFulllineMarginValue());
		fulllineMarginSeekBar.setOnSeekBarChangeListener( popupSeekBarChangeListener );
		
		outlineMarginSeekBar = (PopupSeekBar) owner.findViewById(R.id.collage_grid_outline_margine_seekbar);
		outlineMarginSeekBar.setProgress(model.getGridOutlineMarginValue());
		outlineMarginSeekBar.setOnSeekBarChangeListener( popupSeekBarChangeListener );
		
		roundSeekBar = (PopupSeekBar) owner.findViewById(R.id.collage_grid_round_margine_seekbar);
		roundSeekBar.setProgress(model.getGridCornerRoundValue());
		roundSeekBar.setOnSeekBarChangeListener( popupSeekBarChangeListener );

		Resources res = owner.getResources();
		SkinStyleHelper.updateProgressHighligtedSeekBar( res, fulllineMarginSeekBar );
		SkinStyleHelper.updateProgressHighligtedSeekBar( res, outlineMarginSeekBar );
		SkinStyleHelper.updateProgressHighligtedSeekBar( res, roundSeekBar );
		
		colorPickerBtn = owner.findViewById(R.id.collage_grid_type_menu_color_view);
		colorPickerBtn.setBackgroundResource(R.drawable.camera_text_color_pickerbtn);
		colorPickerOutline = colorPickerBtn.findViewById(R.id.collage_grid_type_menu_color_view_outline);
		// DEEPCOPY styling on the outline view; updateColorPickerBtn later swaps its background
		// depending on the picked colour.
		ResType.BG.apply(colorPickerOutline, Option.DEEPCOPY, StyleGuide.BG01_01);
		ResType.IMAGE.apply(colorPickerOutline, Option.DEEPCOPY, StyleGuide.COLOR_SELECTED);
		
		View colorPicker = owner.findViewById(R.id.collage_grid_type_menu_color_layout);
		colorPicker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NStatHelper.sendEvent(AREA_CODE_FCD, "colorselect");
				controller.setBottomMenuUIVisible(true);
				// Opens the palette in grid outer-border mode; updateBottomUI later refreshes the
				// picker button only for this palette type.
				colorPaletteScrollUI.showColorPaletteView(ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR);
			}
		});
		
	}
	
	
	// One listener shared by all three grid sliders; each callback tells them apart by view id. A
	// slider with any other id is ignored in the change and stop callbacks.
	PopupSeekBar.OnPopupSeekBarChangeListener popupSeekBarChangeListener = new PopupSeekBar.OnPopupSeekBarChangeListener() {

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int id = seekBar.getId();
			if( id == R.id.collage_grid_fullline_margine_seekbar ) {
				// Progress goes to the controller on every change, whether it comes from the user
				// or from code.
				controller.setGridFulllineMargin(progress);
			}else if( id == R.id.collage_grid_outline_margine_seekbar ){
				controller.setGridOutlineMargin(progress);
			}else if( id == R.id.collage_grid_round_margine_seekbar ) {
				controller.setGridCornerRound(progress);
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// Statistics are sent once when the drag ends, not on each progress step.
			int id = seekBar.getId();
			if( id == R.id.collage_grid_fullline_margine_seekbar ) {
				NStatHelper.sendEvent(AREA_CODE_FCD, "gridslider");
			}else if( id == R.id.collage_grid_outline_margine_seekbar ){
				NStatHelper.sendEvent(AREA_CODE_FCD, "outframeslider");
			}else if( id == R.id.collage_grid_round_margine_seekbar ) {
				NStatHelper.sendEvent(AREA_CODE_FCD, "angleslider");
			}
		}

		public View onCreateView(Context context) {
			return PopupSeekBarHelper.inflatePopupLayout(context);
		}

		// Builds the popup label as name, space, progress, percent. For example, the round slider
		// at progress 35 gives the round string followed by " 35%". An unknown id leaves name
		// empty, giving " 35%".
		public void onUpdateView(View v, PopupSeekBar seekBar) {
			String name = "";
			String space = " ";
			String percent = "%";
			TextView tv = (TextView)v;
			
			int progress = seekBar.getProgress();
			int id = seekBar.getId();
			if( id == R.id.collage_grid_fullline_margine_seekbar ) {
				name = v.getResources().getString(R.string.collage_color_palette_all_border);
			}else if( id == R.id.collage_grid_outline_margine_seekbar ){
				name = v.getResources().getString(R.string.collage_color_palette_out_border);
			}else if( id == R.id.collage_grid_round_margine_seekbar ) {
				name = v.getResources().getString(R.string.collage_color_palette_round);
			}
			
			StringBuilder builder = new StringBuilder();
			builder.append(name).append(space).append(Integer.toString(progress)).append(percent);
			tv.setText(builder.toString());
		}
	};
	
	

	private void initLayoutListView() {
		CollageModel model = controller.getCollageModel();
		
		// The list, adapter, folding controller and header controller are built only on the first
		// call; later calls to initialize reuse them and keep the scroll and fold state.
		if( layoutListView == null ){
			
			layoutListView = (HorizontalListView) owner.findViewById(R.id.collage_layout_list);
			layoutListItemGap = owner.getResources().getDimensionPixelSize(R.dimen.collage_layout_listview_item_gap);
			layoutListOuterPadding = owner.getResources().getDimensionPixelSize(R.dimen.horizontal_listview_outer_padding);
			layoutListView.setOuterPadding(layoutListOuterPadding);
			layoutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes the visible items of the container, which include set
					// headers and the layouts of unfolded sets.
					CollageListItem item = listContainer.getVisible(position);
					if (item.isLayoutSet()) {
						onClickLayoutSet((CollageLayoutSet) item, position, view);
					} else {
						CollageLayoutModel layoutItem = (CollageLayoutModel) item;
						onClickLayoutItem(layoutItem, position, true);
						// A layout picked by the user also asks the controller to leave custom
						// mode; forceSelectLayout uses onClickLayoutItem directly and skips this
						// step and the statistics event.
						controller.leaveCustomModeIfNessary();
						NStatHelper.sendEvent("clg_lmu", "select", layoutItem.id);
					}
				}
			});
			
			listContainer.init(model.layoutList);
			
			foldingAnimController = new CollageFoldingAnimationCtrl(owner, layoutListItemGap, layoutListView, listContainer);
			foldingAnimController.setAlphaEffectEnabled(true);
			
			// The adapter, animation controller and header controller all take the same
			// listContainer, so changes to fold state must be followed by
			// adapter.notifyDataSetChanged.
			adapter = new CollageLayoutListAdapter(listContainer, layoutListItemGap, model.layoutRatio, controller, foldingAnimController);
			foldingAnimController.setListView(layoutListView);
		    layoutListView.setAdapter(adapter);
		    layoutListView.setFlingSpeed(1.f);
		    
		    foldingHeaderController =  new FoldingHeaderController(owner, layoutListView, foldingAnimController, foldingHeaderListener);
		}
	}
	
	private void recoverScrollPosition(HorizontalListView.ScrollPosition lastScrollPosition) {
		// A null position means nothing was saved; the list keeps its current scroll.
		if(lastScrollPosition != null) {
			layoutListView.setScrollPosition(lastScrollPosition);
		}
	}

	private void onClickLayoutSet( CollageLayoutSet set, int position, View clickedItemView ) {
		// The folded flag is read before updateListForFold, so the branch below goes by the state
		// at click time.
		boolean isFolded = set.isFolded();
		listContainer.updateListForFold(position);
		int subListSize = listContainer.getSubListSize(set);
		
		// When the set was open and position plus its sub-list size equals the visible length
		// after the update, only a refresh happens. For example, position 4 with 3 sub-items and
		// visible length 7 takes this path. Otherwise an unfold animation runs, or a fold
		// animation is prepared, before the refresh.
		if (!isFolded && (position + subListSize) == listContainer.getVisibleLength()) {
			adapter.notifyDataSetChanged();
		} else {
			if (isFolded){
				foldingAnimController.runUnfoldAnimation( position, subListSize, clickedItemView );
			}else{
				foldingAnimController.prepareFoldAnimation( position, subListSize );
			}
			adapter.notifyDataSetChanged();
		}
	}

	private void onClickLayoutItem( CollageLayoutModel layoutModel, int position, boolean clickedByUser ) {
		controller.setCollageLayoutModel( layoutModel, clickedByUser );
		updateLayoutListViewIndicator();
	}
	
	// Walks only the child views currently laid out, reading each item through the holder's index.
	// An item's indicator is visible only when its id equals the model's
	// bottomLayoutListIndicatedId; a blank id hides every indicator.
	private void updateLayoutListViewIndicator() {
		int childCount = layoutListView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = layoutListView.getChildAt(i);
			CollageLayoutListAdapter.ViewHolder holder = (CollageLayoutListAdapter.ViewHolder)child.getTag();
			if (holder == null) continue;
			if (holder.indicatorView == null) continue;
			
			boolean isSelected = false;
			CollageModel model = controller.getCollageModel();
			if (StringUtils.isNotBlank(model.bottomLayoutListIndicatedId)) {
				// 인디케이터를 표시할 그리드 아이디가 있으면 해당 뷰만 표시
				CollageLayoutModel item = (CollageLayoutModel) listContainer.getVisible(holder.index);
				if (model.bottomLayoutListIndicatedId.equals(item.id)) {
					isSelected = true;
				}
			}
			
			holder.indicatorView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
		}
	}

	private CollageLayoutListAdapter adapter;

	// Hides every panel and the folding header first, then shows the one the gnb type calls for;
	// any other gnb type leaves everything hidden.
	public void showMenuType(CollageModel model) {
		gridTypeMenuLayout.setVisibility(View.GONE);
		freeTypeMenuLayout.setVisibility(View.GONE);
		layoutListView.setVisibility(View.GONE);
		foldingHeaderController.deactivate();
		
		if(model.getGnbType() == CollageGnbType.LIST){
			layoutListView.setVisibility(View.VISIBLE);
			foldingHeaderController.activate();
			// -1 means no selection is pending. A pending index was stored by setListViewSelection
			// while the grid-detail panel was showing; it is applied once and cleared here.
			int reservedLayoutListSelectionIndex = model.getReservedLayoutListSelectionIndex();
			if (reservedLayoutListSelectionIndex != -1) {
				setLayoutListSelection(reservedLayoutListSelectionIndex);
				model.setReservedLayoutListSelectionIndex(-1);
			}
		}else if( model.getGnbType() == CollageGnbType.DETAIL ){
			
			if( model.isGridLayoutType() ){
				//case Grid
				gridTypeMenuLayout.setVisibility(View.VISIBLE);
			}else{
				updateFreeMenuBtn();
				freeTypeMenuLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	public void hide() {
		colorPaletteScrollUI.hideColorPaletteView();
		foldingHeaderController.deactivate();
	}


	// Switching ratio turns on adapter animation. A change by the user also asks the list to
	// recover its scroll position on the next layout, and the list is then refreshed.
	public void setCollageLayoutRatio( CollageLayoutRatioType newRatio, boolean byUser ){
		adapter.setCollageLayoutRatio(newRatio);
		adapter.setAnimationEnabled(true);
		
		//사용자의 의해서 리셋되는 경우 스크롤을 리셋함
		if( byUser ){
			layoutListView.reserveRecoveringScrollPosition();
		}
		adapter.notifyDataSetChanged();
	}
	
	
	public void updateCollageLayoutList() {
		adapter.notifyDataSetChanged();
		updateFreeMenuBtn();
	}
	
	// Border and shadow buttons are marked selected exactly when the path list is empty; their
	// click handlers read this state to decide between tooltip and panel.
	public void updateFreeMenuBtn(){

		boolean noPhoto = pathListController.isEmpty();
		freeBorderBtn.setSelected(noPhoto);
		freeShadowBtn.setSelected(noPhoto);

	}
	
	public void updateBottomUI(){
		
		CollageModel model = controller.getCollageModel();
		
		updateFreeMenuBtn();
		
		ColorPaletteUiType uiType = model.getColorPaletteUiType();
		// Only the grid outer-border palette has a picker button to refresh; for a null or any
		// other type, only the palette UI itself is updated.
		if( uiType == null ){
			//Nothing to do
		}else if( uiType == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR ){
			updateColorPickerBtn( model.getGridOutterBorderProperties(false) );
		}
		colorPaletteScrollUI.updateUI();
	}

	// Null properties do nothing. Colour types paint the button and pick an outline layer by
	// similarity to the theme background. Reserved patterns use their thumbnail resource, and user
	// photos use the controller's palette thumbnail.
	public void updateColorPickerBtn(ColorPaletteProperties properties) {
		if( properties != null ){
			if( properties.type.isColorType() ){
				colorPickerBtn.setBackgroundColor(properties.color);

				//색상에 따른 컬러 피커 배경 설정
				int themeBgColor = SkinHelper.getColorFromAttr(R.attr.color_bg01_01);
				// A colour close to the theme background uses the white layer with an extra
				// BG01_04 tint so the button edge stays visible against the background.
				if( GraphicUtils.isSimilarColor(themeBgColor, properties.color) ){
					colorPickerOutline.setBackgroundResource( R.drawable.text_color_effect_white_layer );
					ResType.BG.apply(colorPickerOutline, Option.DEEPCOPY, StyleGuide.BG01_01,  StyleGuide.BG01_04);
				}else{
					colorPickerOutline.setBackgroundResource( R.drawable.text_color_effect_normal_skin_flat );
					ResType.BG.apply(colorPickerOutline, Option.DEEPCOPY, StyleGuide.BG01_01);
				}
			} else if (properties.type == ColorPaletteType.Type.RESERVED_PATTERN) {
				colorPickerBtn.setBackgroundResource(properties.thumbResourceId);
			} else if (properties.type == ColorPaletteType.Type.USER_PHOTO) {
				Bitmap b = controller.getPalettePhotoThumb();
				// With no thumbnail available the button is left as is, and colorPickerBtnProper
				// is not updated either.
				if (b == null) return;
				colorPickerBtn.setBackgroundDrawable(new BitmapDrawable(owner.getResources(), b));
			}
			
			colorPickerBtnProper = new ColorPaletteProperties( properties );
		}
	}

	public void resetGridSeekBar(CollageModel model) {
		fulllineMarginSeekBar.setProgress(model.getGridFulllineMarginValue());
		outlineMarginSeekBar.setProgress(model.getGridOutlineMarginValue());
		roundSeekBar.setProgress(model.getGridCornerRoundValue());
	}
	
	// Opens the first folded set in the visible list whose frame size equals frameNum, then
	// refreshes and stops. Open sets and other frame sizes are skipped, so at most one set is
	// unfolded per call.
	private void unfoldListIfNeeded(int frameNum) {
		int size = listContainer.getVisibleLength();
		for (int i = 0; i < size; i++) {
			CollageListItem item = listContainer.getVisible(i);
			if (item.getFrameSize() == frameNum && item.isLayoutSet()) {
				CollageLayoutSet layoutSet = (CollageLayoutSet) item;
				if (layoutSet.isFolded()) {
					listContainer.updateListForFold(i);
					adapter.notifyDataSetChanged();
					return;
				}
			}
		}
	}
	
	@SuppressLint("TrulyRandom")
	public void forceSelectLayout(int frameNum) {
		unfoldListIfNeeded(frameNum);
		
		int size = listContainer.getVisibleLength();
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < size; i++) {
			CollageListItem item = listContainer.getVisible(i);
			if (item.isLayoutSet() == false && frameNum == item.getFrameSize()) {
				list.add(i);
			}
		}
		
		if (list.isEmpty() == false) {
			Random random = new SecureRandom();
			int randomLocation = random.nextInt(list.size());
			int itemIndex = list.get(randomLocation);
			int selectionIndex = itemIndex;
			// The list is scrolled to the item before the chosen one when there is one: an item at
			// index 5 gives selection 4, and index 0 stays 0.
			if (selectionIndex > 0) {
				selectionIndex -= 1;
			}
			setListViewSelection(selectionIndex);
			
			CollageLayoutModel item = (CollageLayoutModel) listContainer.getVisible(itemIndex);
			onClickLayoutItem(item, itemIndex, false);
		}
		
	}
	
	// With the list showing, or in free layout, the selection is applied now. In grid-detail mode
	// it is stored in the model for showMenuType to apply when the list appears.
	private void setListViewSelection(int selectionIndex) {
		CollageModel model = controller.getCollageModel();
		if (model.getGnbType() == CollageGnbType.LIST || !model.isGridLayoutType()) {
			setLayoutListSelection(selectionIndex);
		} else {
			model.setReservedLayoutListSelectionIndex(selectionIndex);
		}
	}
	
	private void setLayoutListSelection(final int index) {
		// The Handler binds to the calling thread's looper, so setSelection runs after the work
		// already queued, such as the adapter refresh just requested.
		Handler h = new Handler();
		h.post(new Runnable() {
			public void run() {
				layoutListView.setSelection(index);
			}
		});
	}

	@Override
	public void onRestoreState(Bundle savedState) {
		// Views are looked up again before any state is applied; the list itself survives because
		// initLayoutListView builds it only once.
		initialize();
		if (listContainer.onRestoreInstanceState(savedState)) {
			adapter.notifyDataSetChanged();
		}
		
		// The saved value may be null, which recoverScrollPosition skips.
		recoverScrollPosition((HorizontalListView.ScrollPosition) savedState.getParcelable(PARAM_LIST_VIEW_POSITION));
		
		ColorPaletteProperties properties = savedState.getParcelable(PARAM_COLOR_PICKER_BTN_PROPER);
		// Goes through updateColorPickerBtn, so a null saved value leaves the button unchanged.
		updateColorPickerBtn(properties);
	}

	@Override
	public void onSaveState(Bundle outState) {
		// Keys written here must match those read in onRestoreState; the container writes its own
		// entries into the same Bundle.
		listContainer.onSaveInstanceState(outState);
		outState.putParcelable(PARAM_LIST_VIEW_POSITION, layoutListView.getFirstVisibleScrollPosition());
		outState.putParcelable( PARAM_COLOR_PICKER_BTN_PROPER, colorPickerBtnProper );
	}

	public void notifyPaletteDataSetChanged() {
		colorPaletteScrollUI.notifyDataSetChanged();
	}

	public void resetScrollPosition() {
		layoutListView.setSelection(0);
	}

	public void setChangedBorderBitmap(boolean changed) {
		colorPaletteScrollUI.setChangedBorderBitmap(changed);
	}

	public boolean onBackPressed() {
		// The shadow UI is asked only when the colour palette did not handle the back press.
		return colorPaletteScrollUI.onBackPressed() || shadowUI.onBackPressed();
	}
	// Drives the floating header of the layout list: it inflates the header view, reports set and
	// fold information from listContainer, and shows or hides a scroll-reset button depending on
	// scroll amount.
	private FoldingHeaderController.FoldingHeaderControllerListener foldingHeaderListener = new FoldingHeaderController.FoldingHeaderControllerListener() {
		// Found lazily in updateFloatingView from the header passed there; initFloatingView uses a
		// local variable of the same name and leaves this field unset.
		private View scrollResetButton;
		private Handler updateHandler = new Handler();
		// Visibility that both runnables apply; it is written by updateScrollResetBtn before
		// posting.
		private int reserveVisibility;

		private Runnable updateRunnable = new Runnable() {
			
			@Override
			public void run() {
				scrollResetButton.setVisibility(reserveVisibility);
			}
		};
		
		private Runnable updateDelayedRunnable = new Runnable() {
			
			@Override
			public void run() {
				scrollResetButton.setVisibility(reserveVisibility);
			}
		};
		
		@Override
		public View initFloatingView() {
			ViewGroup view = (ViewGroup) LayoutInflater.from(owner).inflate(R.layout.camera_image_collage_bottom_layout_listview_set, null);
			ResType.IMAGE.apply(view.findViewById(R.id.collage_category), Option.DEFAULT, StyleGuide.BG01_02, StyleGuide.LINE01_01);
			// The reset button scrolls the list back to its first item.
			View scrollResetButton = view.findViewById(R.id.reset_scroll_btn);
			scrollResetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					layoutListView.setSelection(0);
				}
			});
			ResType.BG.apply(StyleGuide.BG01_05, scrollResetButton );
			ResType.IMAGE.apply( StyleGuide.FG02_07, scrollResetButton );
			return view;
		}

		@Override
		public int updateListForFold(int index) {
			return listContainer.updateListForFold(index);
		}

		@Override
		public int getSubListSize(int index) {
			CollageListItem set = listContainer.getVisible(index);
			// Plain layouts have no sub-list, so they report 0.
			if (set.isLayoutSet() == false) {
				return 0;
			}
			return listContainer.getSubListSize((CollageLayoutSet)set);
		}

		@Override
		public boolean updateFloatingView(View firstVisibleItemView, ViewGroup floatingHeader, 
				int scrollAmount, boolean floatingHeaderClicked) {
			boolean shouldHeaderViewBeVisible = false;
			// Assumes every list child carries a CollageLayoutListAdapter.ViewHolder tag.
			CollageLayoutListAdapter.ViewHolder tag = (CollageLayoutListAdapter.ViewHolder) firstVisibleItemView.getTag();
			CollageListItem item = listContainer.getVisible(tag.index);

			// The header is shown only for items with frame size 2 or more; smaller items return
			// false and leave the header untouched.
			if (item.getFrameSize() >= 2) {
				final ImageView viewUp = (ImageView) floatingHeader.findViewById(R.id.folding_arrow);

				viewUp.setSelected(false);
				
				if (item.isLayoutSet()) {
					CollageLayoutSet set = (CollageLayoutSet) item;
					// The arrow is cleared first and selected only when the item is a folded set,
					// so plain layouts always show it unselected.
					viewUp.setSelected(set.isFolded());
				}
				
				int frameSize = item.getFrameSize();
				TextView textView = (TextView) floatingHeader.findViewById(R.id.folding_text);
				// The header text is the frame size in decimal; getFloatingViewOriginalIndex
				// parses it back.
				textView.setText(String.valueOf(frameSize));

				if (scrollResetButton == null) {
					scrollResetButton = floatingHeader.findViewById(R.id.reset_scroll_btn);
				}

				// A header click hides the reset button. A scroll amount above 50 shows it, and
				// one below -10 hides it. Values from -10 to 50 leave it as it is, so small
				// movements do not make it flicker.
				if (floatingHeaderClicked) {
					updateScrollResetBtn(View.GONE, false);
				} else if (scrollAmount > 50) {
					updateScrollResetBtn(View.VISIBLE, false);
				} else if (scrollAmount < -10) {
					updateScrollResetBtn(View.GONE, false);
				}
				shouldHeaderViewBeVisible = true;
			}
			return shouldHeaderViewBeVisible;
		}
		
		// Skips the work when the button is not found yet or already has the target visibility.
		// Any pending delayed change is cancelled first, so only the latest request takes effect.
		// The immediate path sets visibility now and again on the next looper pass; the delayed
		// path waits 2000 ms.
		private void updateScrollResetBtn(int targetVisibility, boolean invokeDelayed) {
			if (scrollResetButton == null) return;
			if (scrollResetButton.getVisibility() == targetVisibility) return;
			
			updateHandler.removeCallbacks(updateDelayedRunnable);
			reserveVisibility = targetVisibility;
			if (invokeDelayed) {
				updateHandler.postDelayed(updateDelayedRunnable, 2000);
			} else {
				scrollResetButton.setVisibility(targetVisibility);
				updateHandler.post(updateRunnable);
			}
		}

		@Override
		public boolean isFoldingHeaderView(View itemView) {
			// A null view is not a header; otherwise the view counts as a header when its visible
			// item is a layout set.
			if (itemView == null) return false;
			CollageLayoutListAdapter.ViewHolder tag = (CollageLayoutListAdapter.ViewHolder) itemView.getTag();
			CollageListItem nextItem = listContainer.getVisible(tag.index);
			if (nextItem != null && nextItem.isLayoutSet()) {
				return true;
			}
			return false;
		}

		@Override
		public HorizontalListView.ScrollPosition getFloatingViewOriginalIndex(ViewGroup floatingHeader) {
			TextView textView = (TextView) floatingHeader.findViewById(R.id.folding_text);
			// Relies on the header text holding only the digits written by updateFloatingView.
			int frameSize = Integer.parseInt((String) textView.getText());

			// Returns the first visible set with the header's frame size, offset left by the item
			// shadow width. For example, a set at index 3 gives position 3 with offset minus that
			// width. With no match it falls back to the list start.
			for (int i = 0; i < listContainer.getVisibleLength(); i++) {
				CollageListItem item = listContainer.getVisible(i);
				if (item.isLayoutSet()) {
					if (item.getFrameSize() == frameSize) {
						return new HorizontalListView.ScrollPosition(i,-owner.getResources().getDimensionPixelSize(R.dimen.collage_layout_lietview_item_shadow_width));
					}
				}
			}
			return new HorizontalListView.ScrollPosition(0, 0);
		}

		@Override
		public void onScrollFinished() {
			// When scrolling stops, the reset button is hidden after the 2000 ms delay, unless a
			// later call cancels that change first.
			updateScrollResetBtn(View.GONE, true);
		}
	};

}
