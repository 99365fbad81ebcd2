/*
 * Runs the beauty-editing screen of the photo editor. It inflates and wires the beauty views,
 * turns slider and touch input into CosmeticFilter operations, and queues each operation as a
 * BeautyFilterRunnable on the shared FilterHandler. Each job reports back through the handler
 * field, and handleProcessResult updates the UI there. Slider edits are kept as cumulative
 * Snapshot entries in an auto-type history. A touch session keeps its own TouchParams history, and
 * saving the session writes the result to a numbered base file that later snapshots build on. The
 * field currentHistoryList switches undo and redo between the two histories. init must run once
 * with the source bitmap before any filter job, and applyFilter later replays the auto-type
 * history onto a full-size bitmap.
 */
package jp.quatenex.linecamera.android.edit.beauty;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nhn.android.common.image.filter.CosmeticFilter;
import com.nhn.android.common.image.filter.TouchParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.EndAnimationListener;
import jp.quatenex.common.android.utils.helper.EndAnimatorListener;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.ArraysUtil;
import jp.quatenex.common.android.utils.util.BitmapUtil;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.common.android.utils.widget.StatusChangeDialog;
import jp.quatenex.common.bitmap.loader.BitmapLoader;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.param.BeautyModel;
import jp.quatenex.linecamera.android.common.attribute.BeautyCtrlHolder;
import jp.quatenex.linecamera.android.common.helper.AlphaAnimationHelper;
import jp.quatenex.linecamera.android.common.helper.AnimationHelper;
import jp.quatenex.linecamera.android.common.helper.PopupSeekBarHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressDialog;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.preference.BeautyTooltipPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.strategy.DeviceStrategy;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl;
import jp.quatenex.linecamera.android.common.widget.AdapterLinearLayout;
import jp.quatenex.linecamera.android.common.widget.CheckableLinearLayout;
import jp.quatenex.linecamera.android.common.widget.LevelSeekBar;
import jp.quatenex.linecamera.android.common.widget.PopupSeekBar;
import jp.quatenex.linecamera.android.common.widget.TolerantOnPopupSeekBarChangeListener;
import jp.quatenex.linecamera.android.common.widget.TouchInterceptableLayout;
import jp.quatenex.linecamera.android.edit.controller.EditZoomBtnCtrl;
import jp.quatenex.linecamera.android.edit.filter.FilterHandler;
import jp.quatenex.linecamera.android.edit.filter.FilterHandlerImpl;
import jp.quatenex.linecamera.android.edit.helper.EditUIChanger;
import jp.quatenex.linecamera.android.edit.listener.EditListener;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;
import jp.quatenex.linecamera.android.edit.stamp.BeautyStampController;
import jp.quatenex.linecamera.android.edit.stamp.EditGestureListener;
import jp.quatenex.linecamera.android.gallery.widget.AutoFitTextView;

public class BeautyCtrlImpl implements BeautyCtrl {
	public static final LogObject LOG = new LogObject("beauty"); 
	/**
	 * Counts live controllers that share the filter library. Each constructor adds one and each
	 * filter-thread exit subtracts one, so only the last exit releases the library.
	 */
	private static AtomicInteger refCountForExitListener = new AtomicInteger();
	
	private static boolean debug = false;
	
	/**
	 * Area codes passed to sendNStat for undo-related events and for the face-recognition result
	 * event.
	 */
	private static final String AREA_CODE_MAIN_UNDO  = "bty_und";
	private static final String AREA_CODE_TOUCH_UNDO = "bty_tsu";
	private static final String AREA_CODE_UNDO_RESET = "bty_rst";
	private static final String AREA_CODE_FACE_RECOGNITION_RESULT = "bty_frr";
	
	/**
	 * Bundle keys used by onSaveState and onRestoreState. They must stay stable so that restored
	 * state can be read back.
	 */
	private static final String BUNDLE_KEY_IS_FACE_RECOGNITION_SUCCEED = "beauty_key_face_recognition_succeed";
	private static final String BUNDLE_KEY_HAS_FACE_AREA_SETTING_STARTED = "beauty_key_face_setting_started";
	private static final String BUNDLE_KEY_HISTORY_FOR_AUTO  = "beauty_key_history_auto";
	private static final String BUNDLE_KEY_TOUCH_STRENGTH_ARRAY  = "beauty_key_touch_strength_array";
	private static final String BUNDLE_KEY_TOUCH_OPERATION_TYPE  = "beauty_key_touch_operation_type";
	private static final String BUNDLE_KEY_HISTORY_FOR_TOUCH = "beauty_key_history_touch";
	private static final String BUNDLE_KEY_IS_MODIFIED = "beauty_key_modified";
	
	/**
	 * Command codes carried by BeautyFilterRunnable and echoed back in Message.what, so that
	 * handleProcessResult can switch on the same value.
	 */
	private static final int COMMAND_INITIALIZE_AND_FACE_DETECTION = 1;
	private static final int COMMAND_PROCESS_AUTO_OPERATION = 2;
	private static final int COMMAND_PROCESS_TOUCH_OPERATION = 3;
	private static final int COMMAND_END_TOUCH_OPERATION_WITHOUT_SAVE = 4;
	private static final int COMMAND_END_TOUCH_OPERATION_WITH_SAVE = 5;
	private static final int COMMAND_EXIT = 6;
	
	/**
	 * Midpoint of the 0..100 balance slider. A progress of 50 means no left/right difference, and
	 * any offset from it is added to one side's level.
	 */
	private static final int AUTO_TYPE_BALANCE_MID = 50;
	
	/**
	 * Number of non-forced undo taps needed before the undo-all button appears; see
	 * showUndoAllButton.
	 */
	private static final int UNDO_ALL_SHOW_COUNT_START = 5;

	/**
	 * One holder per AutoOperationUIType, filled by initAutoType. It is used to read slider levels
	 * when building operations and to write them back on undo.
	 */
	private final HashMap<AutoOperationUIType, AutoOperationTypeHolder> autoOperationTypeHolders 
			= new HashMap<>();
	private final CosmeticFilterHelper cosmeticFilter;
	private final BeautyModel beautyModel;
	private final EditModel editModel;
	private final FaceAreaStampManager faceStampManager;
	private final ColorEffectController colorEffectController;
	private final FilterHandler filterHandler;
	
	/**
	 * Matrix reused for every getCurrentImageViewMatrix call to avoid allocating one per touch
	 * event. Callers must not keep it across calls.
	 */
	private Matrix currentImageViewMatrix = new Matrix();
	private ScreenScaleUtil scaleUtil;
	private EditGestureListener gestureListener;
	private EditZoomBtnCtrl zoomBtnController;
	/**
	 * Cumulative auto operation for the current base image. Each slider change copies it and sets
	 * one filter type, so every snapshot holds the full state of all sliders.
	 */
	private CosmeticFilter.Operation currentOperation;
	private boolean inited;
	private boolean isModified;
	/**
	 * Index of the base image the auto operations apply to. Zero means originalBitmap; a positive
	 * value names a file written when a touch session is saved.
	 */
	private int currentBaseFileNum;
	/**
	 * Running total used by blinkOriginalToggleButtonIfNecessary. Each saved touch session adds
	 * the current applied-slider count plus one.
	 */
	private int totalFilterAppliedCount;
	/**
	 * Number of TouchParams the filter has already applied in this touch session. Only entries
	 * beyond it are sent with the touch cache on; see BeautyFilterRunnable.processFilter.
	 */
	private int processedTouchParamsLength;

	private BeautyType selectedBeautyType;
	
	private boolean isFaceRecognitionSucceed;
	private boolean hasFaceAreaSettingStarted;
	
	private Dialog progressDialog;
	private View progressLayout;
	private View undoRedoLayout;
	private ImageView photoView;
	private TouchBeautyPreviewMinimap previewMinimap;
	private ImageView setFaceAreaButton;
	private Bitmap originalBitmap;
	private Bitmap resultBitmap;
	private ImageView originalImageView;
	private View originalToggleBtn;
	
	private TouchOperationView touchOperationView;

	private View overlayLayout;
	private EditActivity owner;
	private Context context;
	private TouchInterceptableLayout gestureListenerView;
	private View decoMenuLayout;
	private Animation originalToggleBtnContentAnimation;
	
	private View undoRedoProgressLayout;
	/**
	 * True while the history has only been changed by automatic defaults. reserveFilter clears it
	 * for any command except initialize, and isModifiedByUser returns its negation.
	 */
	private boolean isAutoChange = false;
	
	/**
	 * Points at historyListForAutoType normally and at historyListForTouchType during a touch
	 * session. Undo, redo and the save-button state all read this list.
	 */
	private HistoryList<?> currentHistoryList;
	
	private BeautyCtrlHolder beautyCtrlHolder;
	private OnStateChangedListener onStateChangedListener;
	private OnBeautyStatusChangeListener onBeautyStatusChangeListener 
		= new NullOnBeautyStatusChangeListener();
	private Snapshot.SnapshotList historyListForAutoType;
	private TouchParamsList historyListForTouchType;
	
	private TouchOperationUIType currentTouchOperationUIType;
	private boolean hasTouchOperationStarted;
	/**
	 * Stored strength per radius level of the current touch type. Moving the radius slider
	 * restores the strength saved for that level, and releasing the strength slider stores it.
	 */
	private int currentTouchStrengthArray[];
	private int currentTouchRadiusArray[];

	private EditListener editListener;
	
	private View undoAllButton;

	private View undoButton;

	private View redoButton;
	
	private View bottomMenubarLayout;
	private View bottomMenuBarCancelButton;
	private View bottomMenuBarOkButton;
	private boolean isTouchOperationBottomMenuBarShown;
	private boolean isFaceAreaBottomMenuBarShown;

	private LevelSeekBar touchRadiusSeekBar;
	private PopupSeekBar  touchStrengthSeekBar;
	private View touchStrengthLayout;

	private View touchMoveButton;
	private View gnbLayout;
	
	private AutoFitTextView touchMenuBarNameText;
	private ImageView touchMenuBarNameTextIcon;
	private View touchMenuBarNameTextLayout;
	
	private View bottomMenubarTouchSeekBarLayout;
	private TouchButtonsList touchButtonsList;
	private BeautyTooltipCtrl tooltipCtrl;
	
	private View faceSlimmingDetailOverlay;
	private View faceSlimmingDetailOverlayClose;
	private CheckableLinearLayout faceSlimmingDetailSmall;
	private CheckableLinearLayout faceSlimmingDetailBig;
	private View[] tabViews;
	
	/**
	 * Countdown for showing the undo-all button. Zero means visible; see showUndoAllButton.
	 */
	private int undoAllShowCountLeft = UNDO_ALL_SHOW_COUNT_START;
	
	/**
	 * Builds the controller and its views. The exit listener is registered before the rest of the
	 * setup, and the reference count is raised before it, so the count already includes this
	 * instance when the filter thread exits.
	 */
	public BeautyCtrlImpl(EditActivity owner, BeautyCtrlHolder beautyCtrlHolder) {
		LOG.debug("Controller Init");
		this.owner = owner;
		this.context = owner;
		this.beautyCtrlHolder = beautyCtrlHolder;
		
		inflateViews();
		refCountForExitListener.incrementAndGet();
		
		filterHandler = beautyCtrlHolder.getFilterHandler();
		// Runs when the filter thread exits. Only when the shared count drops to zero does it
		// release the filter library and post COMMAND_EXIT with result 1, which makes
		// handleProcessResult drop the bitmaps.
		filterHandler.setExitListener(new Runnable() {
			@Override
			public void run() {
				if (AppConfig.isDebug()) {
					LOG.debug("Filter Thread exit1 " + originalBitmap + ", " + resultBitmap);
				}
				
				if (refCountForExitListener.decrementAndGet() > 0) {
					LOG.warn("=== can not release beauty library");
					return;
				} else {
					LOG.info("=== release beauty library");
				}
				
				cosmeticFilter.release();
				Message.obtain(handler, COMMAND_EXIT, 1, 0, null).sendToTarget();
			}
		});
		
		onStateChangedListener = beautyCtrlHolder.getOnStateChangedListener();
		editModel  = beautyCtrlHolder.getEditModel();
		beautyModel = owner.getBeautyModel();
		editListener = beautyCtrlHolder.getEditListener();
		colorEffectController = new ColorEffectController(beautyCtrlHolder,  filterHandler, editModel);
		tooltipCtrl = new BeautyTooltipCtrl(context, this);
		initViews();
		
		faceStampManager = new FaceAreaStampManager(context, 
				new BeautyStampController(
						beautyCtrlHolder.getStampController(), 
						editListener, beautyCtrlHolder.getEditLayoutHolder()));
		cosmeticFilter = new CosmeticFilterHelper();
		
		BeautyTooltipPreferenceAsyncImpl.instance().increaseDecoImageCount();
	}
	
	private View findViewById(int id) {
		return beautyCtrlHolder.findViewById(id);
	}
	
	/**
	 * Inflates the overlay, the original-image layer and the bottom menu bar from their stubs. The
	 * original-image layer copies the photo parent's layout params so that the before image lines
	 * up with the edited photo.
	 */
	private void inflateViews() {
		ViewStub overlayLayoutStub = (ViewStub) beautyCtrlHolder.findViewById(R.id.beauty_overlay_layout_stub);
		overlayLayoutStub.inflate();
		
		View imageParentView = findViewById(R.id.picture_image_parent);
		ViewStub originalImgLayoutStub = (ViewStub) beautyCtrlHolder.findViewById(R.id.beauty_original_img_layout_stub);
		originalImgLayoutStub.inflate();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageParentView.getLayoutParams();
		
		View originalImageLayout = findViewById(R.id.beauty_original_img_layout_inflated_id);
		originalImageLayout.setLayoutParams(lp);
		
		ViewStub menubarStub = (ViewStub) beautyCtrlHolder.findViewById(R.id.beauty_bottom_menubar_stub);
		menubarStub.inflate();
	}

	private void initViews() {
		gestureListenerView = (TouchInterceptableLayout) findViewById(R.id.deco_main_layout);
		photoView = (ImageView) findViewById(R.id.picture_image);
		overlayLayout = findViewById(R.id.beauty_overlay_layout_inflated_id);
		decoMenuLayout = findViewById(R.id.deco_detail_menu_layout);
		touchOperationView = (TouchOperationView) findViewById(R.id.beauty_drawable_view);
		previewMinimap = (TouchBeautyPreviewMinimap) findViewById(R.id.beauty_preview_minimap);
		
		// One tab view per BeautyType, indexed by ordinal. Each starts hidden and is shown by
		// onActivated.
		tabViews = new View[BeautyType.values().length];
		for(BeautyType type : BeautyType.values()) {
			EditUIChanger.inflateBottomUI(beautyCtrlHolder, type.editType);
			View v = findViewById(type.viewId);
			v.setVisibility(View.GONE);
			tabViews[type.ordinal()] = v;

			// Only tabs whose layout contains the face-detection fail button get the extra styling
			// and click handling. For the others findViewById returns null and the block is
			// skipped.
			View setFaceAreaButtonInFailLayout = v.findViewById(R.id.beauty_face_detection_set_face_area_fail_button);
			if (setFaceAreaButtonInFailLayout != null) {
				ResType.BG.apply(StyleGuide.FG02_01, Option.DEEPCOPY, setFaceAreaButtonInFailLayout);
				TextView tv = (TextView) v.findViewById(R.id.warning_icon_text);
				Drawable dr = tv.getCompoundDrawables()[0];
				tv.setCompoundDrawablesWithIntrinsicBounds(StyleGuide.FG02_09.build(dr, Option.DEFAULT), null, null, null);
				ResType.TOP_DRAWABLE.apply(StyleGuide.BG01_01, setFaceAreaButtonInFailLayout);
				setFaceAreaButtonInFailLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendNStat("facefailsetbutton");
						startFaceAreaSetting();
					}
				});
			}
		}
		
		originalImageView = (ImageView) findViewById(R.id.beauty_original_image_view);
		originalToggleBtn = findViewById(R.id.beauty_original_toggle_btn);
		ResType.BG.apply(originalToggleBtn, Option.DEEPCOPY,
				new StyleGuide[]{StyleGuide.BG01_01_95_AND_P1_01_90, StyleGuide.LINE01_01});
		ResType.TEXT.apply(originalToggleBtn, StyleGuide.SELECTABLE_TEXT);
		
		// Shows the original photo while the button is held and hides it on release or cancel.
		// Returning false lets the view keep its own touch handling.
		originalToggleBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					blinkOriginalToggleButtonIfNecessary(false);
					tooltipCtrl.showTooltipForOriginalPhotoView();
					showOriginalView(true, 200);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					showOriginalView(false, 200);
					break;
				}
				return false;
			}
		});
		originalToggleBtnContentAnimation = AnimationUtils.loadAnimation(context, R.anim.beauty_blink_btn);
		
		initBottomMenubarLayout();
		initUndoRedoProgressView();
		initAutoOperationView();
		initTouchOperationView();
		initFaceSlimmingDetailView();
	}
	
	private void initUndoRedoProgressView() {
		undoRedoProgressLayout = findViewById(R.id.beauty_undo_redo_progress_layout);
		ResType.BG.apply(undoRedoProgressLayout, Option.DEEPCOPY,
				new StyleGuide[]{StyleGuide.BG01_01_95, StyleGuide.LINE01_01});
		
		progressLayout = findViewById(R.id.beauty_progress);
		progressLayout.setVisibility(View.INVISIBLE);
		
		undoRedoLayout = findViewById(R.id.beauty_undo_redo_btn_layout);
		
		undoAllButton = findViewById(R.id.beauty_undo_all);
		ResType.BG.apply(undoAllButton, Option.DEEPCOPY,
				new StyleGuide[]{StyleGuide.BG01_01_95_AND_P1_01_90, StyleGuide.LINE01_01});
		
		undoButton = findViewById(R.id.beauty_undo);
		redoButton = findViewById(R.id.beauty_redo);
		ResType.IMAGE.apply(StyleGuide.SIMPLE_FG, Option.DEFAULT, undoAllButton, undoButton, redoButton);
		undoAllButton.setVisibility(View.GONE);
		
		// Reset asks for confirmation first. Only the positive button jumps the history back to
		// its first entry.
		undoAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendNStatForUndo("resetbutton");
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON1) {
							sendNStat(AREA_CODE_UNDO_RESET, "resetokbutton");
							moveHistoryPositionToFirst();
						} else {
							sendNStat(AREA_CODE_UNDO_RESET, "resetnobutton");
						}
					}
				};
				CustomAlertDialog.show(context, R.string.beauty_popup_message_undo_all, R.string.beauty_popup_button_undo_all, R.string.no, listener, null);
			}
		});
		// Each undo tap counts down toward showing the undo-all button. A long press shows it at
		// once, and redo hides it and restarts the count.
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendNStatForUndo("undobutton");
				moveHistoryPosition(-1);
				showUndoAllButton(true, false);
			}
		});
		undoButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				sendNStatForUndo("undolongpress");
				showUndoAllButton(true, true);
				return true;
			}
		});
		redoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendNStatForUndo("redobutton");
				moveHistoryPosition(1);
				showUndoAllButton(false, true);
			}
		});
	}

	private void initAutoOperationView() {
		for(AutoOperationUIType uiType : AutoOperationUIType.values()) {
			initAutoType(uiType);
		}
		
		setFaceAreaButton = (ImageView) findViewById(R.id.beauty_set_face_area_button);
		ResType.IMAGE.apply(StyleGuide.FG02_01, Option.DEEPCOPY, setFaceAreaButton);
		ResType.BG.apply(setFaceAreaButton, Option.DEEPCOPY,
				new StyleGuide[]{StyleGuide.BG01_01_95, StyleGuide.LINE01_01});
		
		setFaceAreaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendNStat("facesetbutton");
				startFaceAreaSetting();
			}
		});
	}

	private void updateLayerBtn(View btn) {
		ResType.IMAGE.apply(StyleGuide.FG02_01_AND_FG01_01, Option.DEEPCOPY, btn);
		ResType.BG.apply(btn, Option.DEEPCOPY,
				new StyleGuide[]{StyleGuide.BG01_01_95_AND_P1_01_90, StyleGuide.LINE01_01});
	}
	
	/**
	 * The name text is limited to the space left between the two menu bar buttons. That is the
	 * screen width minus two button widths, two bar paddings, two text paddings, the icon gap and
	 * the icon's own width.
	 */
	private void initTouchMenuBarName() {
		touchMenuBarNameText = (AutoFitTextView) findViewById(R.id.beauty_touch_menubar_name);	
		touchMenuBarNameTextIcon = (ImageView) findViewById(R.id.beauty_touch_menubar_name_icon);
		ResType.IMAGE.apply(StyleGuide.FG02_09, touchMenuBarNameTextIcon);
		touchMenuBarNameTextLayout = findViewById(R.id.beauty_touch_menubar_name_layout);
		
		int maxWidth = context.getResources().getDisplayMetrics().widthPixels 
			- context.getResources().getDimensionPixelSize(R.dimen.beauty_bottom_menubar_button_width) * 2
			- context.getResources().getDimensionPixelSize(R.dimen.beauty_bottom_menubar_padding) * 2
			- context.getResources().getDimensionPixelSize(R.dimen.beauty_bottom_menubar_text_padding) * 2
			- context.getResources().getDimensionPixelSize(R.dimen.beauty_bottom_menubar_text_icon_space)
			- touchMenuBarNameTextIcon.getDrawable().getIntrinsicWidth();
		
		touchMenuBarNameText.setAutoFitMaxWidth(maxWidth);
	}
	
	private void initTouchOperationView() {
		bottomMenubarTouchSeekBarLayout = findViewById(R.id.beauty_bottom_menubar_touch_seekbar_layout);
		touchButtonsList = (TouchButtonsList) findViewById(R.id.beauty_touch_layout); 
		// Adapter for the touch-tool buttons. A tap starts a fresh touch session (reset true).
		touchButtonsList.setAdapter(new AdapterLinearLayout.Adapter<TouchOperationUIType>() {
			boolean clickable = true;
			@Override
			public View getView(View convertView, TouchOperationUIType type, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from(parent.getContext());
					convertView = inflater.inflate(R.layout.camera_image_beauty_touch_button, parent, false);
				}
				Button btn = (Button) convertView;
				btn.setCompoundDrawablesWithIntrinsicBounds(0, type.buttonDrawableId, 0, 0);
				btn.setText(type.tooltipType.titleId);
				ResType.TOP_DRAWABLE.apply(StyleGuide.SIMPLE_FG, btn);
				
				return convertView;
			}
			
			@Override
			public void onClick(TouchOperationUIType type) {
				// Ignores further taps for 500 ms after one is accepted, so a double tap cannot
				// start the same session twice.
				if (clickable) {
					clickable = false;
					touchButtonsList.postDelayed(new Runnable() {
						@Override
						public void run() {
							clickable = true;
						}
					}, 500);
					LOG.debug("Touch " + type);
					sendNStat(type.nStatItemCode);
					startTouchOperation(type, true);
				}
			}
		});

		initTouchMenuBarName();
		
		touchRadiusSeekBar = (LevelSeekBar) findViewById(R.id.beauty_touch_radius_seekbar);
		SkinStyleHelper.updateLevelSeekBar(touchRadiusSeekBar, context.getResources());
		
		touchStrengthLayout = findViewById(R.id.beauty_touch_strength_layout);
		touchStrengthSeekBar = (PopupSeekBar) findViewById(R.id.beauty_touch_strength_seekbar);
		SkinStyleHelper.updateTouchStrengthSeekBar(touchStrengthSeekBar);
		touchStrengthSeekBar.setMax(100);
		
		touchMoveButton = findViewById(R.id.beauty_touch_move_btn);
		updateLayerBtn(touchMoveButton);
		touchMoveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendNStat("movebutton");
				setTouchMoveMode(! v.isSelected());
			}
		});
		touchMoveButton.setVisibility(View.GONE);
	}

	private void initFaceSlimmingDetailView() {
		faceSlimmingDetailOverlay = findViewById(R.id.beauty_face_slimming_detail_overlay);
		faceSlimmingDetailOverlay.setVisibility(View.GONE);
		faceSlimmingDetailOverlay.setClickable(true); // Not pass click event
		
		faceSlimmingDetailOverlayClose = findViewById(R.id.beauty_face_slimming_detail_overlay_close_btn);
		ResType.IMAGE.apply(StyleGuide.SIMPLE_FG, faceSlimmingDetailOverlayClose);
		ResType.BG.apply(faceSlimmingDetailOverlayClose, Option.DEFAULT,
				new StyleGuide[]{StyleGuide.BG01_01_95, StyleGuide.LINE01_01});
		ResType.BG.apply(findViewById(R.id.beauty_face_slimming_detail_bg), Option.DEFAULT,
				new StyleGuide[]{StyleGuide.BG01_01_95, StyleGuide.LINE01_01});
		faceSlimmingDetailOverlayClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendNStat("checkbutton");
				hideFaceSlimmingDetail(true);
			}
		});

		faceSlimmingDetailSmall = (CheckableLinearLayout) findViewById(R.id.beauty_face_slimming_detail_small);
		faceSlimmingDetailSmall.setCheckableFromUser(false);
		// The compact detail row starts with the face and chin parts checked. Children are
		// addressed by FaceSlimmingDetail ordinal, so the layout's child order must match the enum
		// order.
		faceSlimmingDetailSmall.setChecked(FaceSlimmingDetail.FACE.ordinal(), true);
		faceSlimmingDetailSmall.setChecked(FaceSlimmingDetail.CHIN.ordinal(), true);
		
		// Toggles the detail overlay. Before opening it, the big selector is loaded from the
		// compact one, so the user edits a copy until the choice is confirmed.
		faceSlimmingDetailSmall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendNStat("facialpartsbutton");
				if (faceSlimmingDetailOverlay.getVisibility() == View.VISIBLE) {
					showFaceSlimmingDetailOverlay(false, true);
				} else {
					faceSlimmingDetailBig.copyFrom(faceSlimmingDetailSmall);
					showFaceSlimmingDetailOverlay(true, true);
				}
			}
		});
		faceSlimmingDetailSmall.applyStyle();
		
		faceSlimmingDetailBig = (CheckableLinearLayout) findViewById(R.id.beauty_face_slimming_detail_big);
		// Tags each big-selector child with its FaceSlimmingDetail, so the checked-change listener
		// can tell which part changed.
		for(FaceSlimmingDetail fsd : FaceSlimmingDetail.values()) {
			View child = faceSlimmingDetailBig.getChildAt(fsd.ordinal());
			child.setTag(fsd);
		}
		faceSlimmingDetailBig.applyStyle();
		faceSlimmingDetailBig.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FaceSlimmingDetail fsd = (FaceSlimmingDetail)buttonView.getTag();
				LOG.debug("face slimming " + isChecked + " " + fsd);
				if (faceSlimmingDetailOverlay.getVisibility() == View.VISIBLE) {
					sendNStat(fsd.nStatItemCode);
				}
				// The close button is marked selected only while the big selector differs from the
				// compact one. hideFaceSlimmingDetail reads that mark to decide whether there is
				// anything to apply.
				faceSlimmingDetailOverlayClose.setSelected(! faceSlimmingDetailBig.isSame(faceSlimmingDetailSmall));
			}
		});
	}
	
	/**
	 * Closes the detail overlay and returns false only when changes exist but no part is checked.
	 * In that case an alert is shown and the overlay stays open. With reserveFilter true and face
	 * slimming active, the new part set is reapplied and recorded as an undo step.
	 */
	private boolean hideFaceSlimmingDetail(boolean reserveFilter) {
		if (AppConfig.isDebug()) {
			LOG.debug("face slimming detail changed " 
				+ faceSlimmingDetailOverlayClose.isSelected() + ", count=" 
				+ faceSlimmingDetailBig.getCheckedCount());
		}
		if (faceSlimmingDetailOverlayClose.isSelected()) {
			if (faceSlimmingDetailBig.getCheckedCount() == 0) {
				CustomAlertDialog.show(context, R.string.beauty_choose_areas_to_slim, R.string.button_confirm, null, null);
				return false;
			}
			
			showFaceSlimmingDetailOverlay(false, true);
			faceSlimmingDetailSmall.copyFrom(faceSlimmingDetailBig);
			if (reserveFilter) {
				if (autoOperationTypeHolders.get(AutoOperationUIType.FACE_SMALL).isApplied()) {
					Snapshot snapshot = applyAutoOperationLevelAndBalance(AutoOperationUIType.FACE_SMALL);
					addUndoForAutoType(snapshot);
				}
			}
		} else {
			showFaceSlimmingDetailOverlay(false, true);
		}
		return true;
	}

	private void initBottomMenubarLayout() {
		gnbLayout = findViewById(R.id.gnb_menubar_layout);
		bottomMenubarLayout = findViewById(R.id.beauty_bottom_menubar_inflated_id);
		bottomMenubarLayout.setVisibility(View.GONE);
		bottomMenuBarCancelButton = findViewById(R.id.beauty_bottom_menubar_cancel_btn);
		bottomMenuBarOkButton = findViewById(R.id.beauty_bottom_menubar_ok_btn);
		ResType.BG.apply(bottomMenuBarOkButton, Option.RIPPLE_DEEPCOPY, new StyleGuide[]{StyleGuide.NEXT_BTN});
		ResType.BG.apply(bottomMenuBarCancelButton, Option.RIPPLE_DEEPCOPY, new StyleGuide[]{StyleGuide.CANCEL_BTN});
	}
	
	/**
	 * Builds a new cumulative operation from one auto slider and queues it. Both sides start from
	 * the level slider, and a balance offset raises only one side. For example, level 40 with
	 * balance progress 30 gives balance -20, so lLevel becomes 60 and rLevel stays 40.
	 */
	private Snapshot applyAutoOperationLevelAndBalance(AutoOperationUIType uiType) {
		AutoOperationTypeHolder holder = autoOperationTypeHolders.get(uiType);
		
		int lLevel = holder.levelSeekBar.getProgress();
		int rLevel = holder.levelSeekBar.getProgress();
		
		int balance = 0;
		
		if (holder.balanceSeekBar != null) {
			balance = holder.balanceSeekBar.getProgress() - AUTO_TYPE_BALANCE_MID;
			if (balance < 0) {
				lLevel -= balance;
			} else {
				rLevel += balance;
			}
		}
		
		if (AppConfig.isDebug()) {
			LOG.debug("applyAutoOperationLevelAndBalance type=" + uiType + " level=" 
				+ holder.levelSeekBar.getProgress() + ", balance=" + balance 
				+ ", l=" + lLevel + ", r=" + rLevel);
		}
		
		
		// Copies currentOperation so that earlier snapshots keep their own operation objects.
		CosmeticFilter.Operation operation = new CosmeticFilter.Operation(currentOperation).set(uiType.filterType, lLevel, rLevel);
		Snapshot snapshot = new Snapshot(currentBaseFileNum, operation, null);
		// Face slimming is applied per part: checked parts get the slider's levels and unchecked
		// parts get zero. The checked array is stored with the snapshot so that undo can restore
		// the selection.
		if (uiType == AutoOperationUIType.FACE_SMALL) {
			for(FaceSlimmingDetail fsd : FaceSlimmingDetail.values()) {
				if (faceSlimmingDetailSmall.isChecked(fsd.ordinal())) {
					operation.set(fsd.type, lLevel, rLevel);
				} else {
					operation.set(fsd.type, 0, 0);
				}
			}
			snapshot.setFaceSlimmingDetail(faceSlimmingDetailSmall.getCheckedArray());
		}
		
		currentOperation = operation;
		reserveFilter(snapshot);
		return snapshot;
	}
	
	/**
	 * Returns the bitmap-to-screen mapping: the image view's matrix first, then the current screen
	 * zoom. The shared matrix passed in is reset and overwritten.
	 */
	private Matrix getCurrentImageViewMatrix(Matrix matrix) {
		matrix.reset();
		matrix.preConcat(scaleUtil.getCurrentScaleMatrix());
		matrix.preConcat(photoView.getImageMatrix());
		return matrix;
	}
	
	private void showOriginalView(boolean visible, int fadeDuration) {
		if (visible) {
			beautyCtrlHolder.getToolTipCtrl().simpleCtrl.show(new SimpleTooltipCtrl.Param.Builder()
				.icon(0).position(beautyCtrlHolder.findViewById(R.id.bottom_layout))
				.text(R.string.filter_original).offsetInDp(30f).build());
			originalImageView.setImageBitmap(originalBitmap);
			originalImageView.setImageMatrix(getCurrentImageViewMatrix(currentImageViewMatrix));
			AlphaAnimationHelper.show(originalImageView, true, true, fadeDuration);
			sendNStat("originalbutton");
		} else {
			beautyCtrlHolder.getToolTipCtrl().simpleCtrl.hide();
			AlphaAnimationHelper.show(originalImageView, false, true, fadeDuration);
		}
	}
	/**
	 * Counts the auto sliders whose level is above zero; balance alone is not counted.
	 */
	private int getCurrentFilterAppliedCount() {
		int appliedCount = 0;
		for(AutoOperationTypeHolder holder : autoOperationTypeHolders.values()) {
			SeekBar levelSeekBar = holder.levelSeekBar;
			if (levelSeekBar != null && levelSeekBar.getProgress() > 0) {
				appliedCount++;
			}
		}
		return appliedCount;
	}

	/**
	 * Starts the blink animation once, when saved touch work plus the active sliders reach 5.
	 * Clearing the animation field stops any later blink for this controller. For example, total 3
	 * with two sliders above zero gives 5 and blinks.
	 */
	private void blinkOriginalToggleButtonIfNecessary(boolean blink) {
		LOG.debug("appliedCount blink " + blink  + ", " + originalToggleBtnContentAnimation + " " + totalFilterAppliedCount);
		if (blink) {
			if (originalToggleBtnContentAnimation != null) {
				int appliedCount = getCurrentFilterAppliedCount();
				if ((totalFilterAppliedCount + appliedCount) >= 5) {
					originalToggleBtn.clearAnimation();
					originalToggleBtn.startAnimation(originalToggleBtnContentAnimation);
					originalToggleBtnContentAnimation = null;
				}
			}
		} else {
			originalToggleBtn.clearAnimation();
			originalToggleBtn.setAnimation(null);
		}
	}

	/**
	 * Registers one auto slider type: it records the seek bars for enabling and popup hiding, maps
	 * them by type, and attaches listeners that read the type back from the view tag.
	 */
	private void initAutoType(AutoOperationUIType uiType) {
		AutoUiHolder autoUiHolder = new AutoUiHolder();
		autoUiHolderList.add(autoUiHolder);
		PopupSeekBar levelSeekBar = (PopupSeekBar) findViewById(uiType.levelSeekBarViewId);
		autoUiHolder.levelSeekBar = levelSeekBar;
		SkinStyleHelper.updateProgressHighligtedSeekBar(context.getResources(), levelSeekBar);
		
		PopupSeekBar balanceSeekBar = null;
		// Only types with a positive balance view id have a balance slider; the rest keep it null.
		if (uiType.balanceSeekBarViewId > 0) {
			balanceSeekBar = (PopupSeekBar) findViewById(uiType.balanceSeekBarViewId);
		}
		autoUiHolder.balanceSeekBar = balanceSeekBar;
		
		autoOperationTypeHolders.put(uiType, 
				new AutoOperationTypeHolder(levelSeekBar, balanceSeekBar));
		
		levelSeekBar.setTag(uiType);
		levelSeekBar.setMax(uiType.filterType.max);
		
		TolerantOnPopupSeekBarChangeListener levelListener = new AutoTypeSeekBarChangeListener(uiType.levelNStatItemCode) {
			@Override
			public void onUpdateView(View v, PopupSeekBar seekBar) {
				AutoOperationUIType uiType = (AutoOperationUIType) seekBar.getTag();
				TextView tv = (TextView)v;
				String filterName = v.getResources().getString(uiType.stringId);
				
				// Shows the level as a percentage of the slider's maximum. For example, progress
				// 30 of max 60 shows 50%.
				int percent = seekBar.getProgress() * 100 / seekBar.getMax();
				tv.setText(filterName + " " + percent + "%");
			}
		};
		
		levelSeekBar.setOnSeekBarChangeListener(levelListener);
		
		if (balanceSeekBar != null) {
			SkinStyleHelper.updateBalanceSeekBar(balanceSeekBar);
			balanceSeekBar.setTag(uiType);
			balanceSeekBar.setMax(100);
			balanceSeekBar.setProgress(AUTO_TYPE_BALANCE_MID);
			
			// The balance label shows 0% at the midpoint, or the side label and the distance from
			// it. For example, progress 35 shows the left label with 15%.
			TolerantOnPopupSeekBarChangeListener balanceListener = new AutoTypeSeekBarChangeListener(uiType.balanceNStatItemCode) {
				@Override
				public void onUpdateView(View v, PopupSeekBar seekBar) {
					TextView tv = (TextView)v;
					
					int progress = seekBar.getProgress();
					String text;
					if (progress == AUTO_TYPE_BALANCE_MID) {
						text = "0%";
					} else {
						int labelId = progress < AUTO_TYPE_BALANCE_MID ? R.string.beauty_balance_left : R.string.beauty_balance_right;
						text = v.getResources().getString(labelId)
								+  " " + Math.abs(AUTO_TYPE_BALANCE_MID - progress) + "%";
					}
					tv.setText(text);
				}
			};
			balanceListener.setSnapping(AUTO_TYPE_BALANCE_MID, 5);
			
			balanceSeekBar.setOnSeekBarChangeListener(balanceListener);
		}
	}
	
	/**
	 * Writes an operation's levels back to the sliders, reversing
	 * applyAutoOperationLevelAndBalance. The level is the smaller side and the balance is rLevel -
	 * lLevel + 50. For example, l=60 and r=40 give level 40 and balance 30.
	 */
	private void updateSeekBars(CosmeticFilter.Operation operation) {
		for(AutoOperationUIType uiType : autoOperationTypeHolders.keySet()) {
			AutoOperationTypeHolder holder = autoOperationTypeHolders.get(uiType);
			SeekBar levelSeekBar = holder.levelSeekBar;
			if (levelSeekBar != null) {
				int lLevel = operation.getLLevels(uiType.filterType);
				int rLevel = operation.getRLevels(uiType.filterType);
				// Face slimming levels live in the per-part types. The highest part level is
				// taken, so one checked part is enough to restore the slider.
				if (uiType == AutoOperationUIType.FACE_SMALL) {
					for(FaceSlimmingDetail fsd : FaceSlimmingDetail.values()) {
						int lLevel2 = operation.getLLevels(fsd.type);
						int rLevel2 = operation.getRLevels(fsd.type);
						if (lLevel2 > lLevel) {
							lLevel = lLevel2;
						}
						if (rLevel2 > rLevel) {
							rLevel = rLevel2;
						}
					}
				}
				int level = Math.min(lLevel, rLevel);
				levelSeekBar.setProgress(level);
				
				SeekBar balanceSeekBar = holder.balanceSeekBar;
				if (balanceSeekBar != null) {
					int balance = rLevel - lLevel + AUTO_TYPE_BALANCE_MID;
					balanceSeekBar.setProgress(balance);
				}
			}
		}
	}
	
	/**
	 * Rebuilds the full touch operation from the touch history's current entries.
	 */
	private CosmeticFilter.Operation getOperationFromTouchHistory(TouchParamsList historyList) {
		List<TouchParams> tpList = historyList.getCurrentList();
		TouchParams tp[] = tpList.toArray(new TouchParams[tpList.size()]);
		
		return new CosmeticFilter.Operation().touchSlim(tp, currentTouchOperationUIType.filterType);
	}
	
	/**
	 * Moves the active history by diff and reapplies the resulting state. In touch mode the
	 * operation is rebuilt from the remaining touches. In auto mode the stored snapshot also
	 * restores currentOperation, the sliders and the face part selection.
	 */
	private void moveHistoryPosition(int diff) {
		currentHistoryList.move(diff);
		
		Snapshot snapshot;
		if (isInTouchOperation()) {
			snapshot = new Snapshot(currentBaseFileNum, 
					getOperationFromTouchHistory(historyListForTouchType), null);
		} else {
			snapshot = historyListForAutoType.getCurrentItem();
			currentOperation = snapshot.operation; 
			updateSeekBars(currentOperation);
			if (snapshot.faceSlimmingDetail != null) {
				faceSlimmingDetailSmall.setCheckedArray(snapshot.faceSlimmingDetail);
			}
		}
		if (AppConfig.isDebug()) {
			LOG.debug("move diff=" + diff + ", item=" + snapshot);
		}
		reserveFilter(snapshot);
		updateUndoRedoButtons();
	}

	/**
	 * Same steps as moveHistoryPosition, but jumps to the first entry and then hides the undo-all
	 * button and restarts its countdown.
	 */
	private void moveHistoryPositionToFirst() {
		currentHistoryList.moveToFirst();
		
		Snapshot snapshot;
		if (isInTouchOperation()) {
			snapshot = new Snapshot(currentBaseFileNum, 
					getOperationFromTouchHistory(historyListForTouchType), null);
		} else {
			snapshot = historyListForAutoType.getCurrentItem();
			currentOperation = snapshot.operation; 
			updateSeekBars(currentOperation);
			if (snapshot.faceSlimmingDetail != null) {
				faceSlimmingDetailSmall.setCheckedArray(snapshot.faceSlimmingDetail);
			}
		}
		if (AppConfig.isDebug()) {
			LOG.debug("move to first " + snapshot);
		}
		reserveFilter(snapshot);
		updateUndoRedoButtons();
		showUndoAllButton(false, true);
	}
	
	@Override
	public int getHistoryPosition() {
		return currentHistoryList.getCurrentPosition();
	}
	
	/**
	 * With show true and force false, each call counts down by one, and the button appears when
	 * the count reaches zero. For example, five undo taps from the start value 5 reveal it. Force
	 * shows it immediately, and show false resets the count to 5 and hides it.
	 */
	private void showUndoAllButton(boolean show, boolean force) {
		if (show) {
			if (force) {
				undoAllShowCountLeft = 0;
			} else {
				if (undoAllShowCountLeft > 0) {
					undoAllShowCountLeft--;
				}
			}
		} else {
			undoAllShowCountLeft = UNDO_ALL_SHOW_COUNT_START;
		}
		
		undoAllButton.setVisibility(undoAllShowCountLeft == 0 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The undo/redo bar is suppressed while the face-area stamp is showing, on the color tab, or
	 * in move mode, whatever the caller asks for.
	 */
	private void showUndoRedoProgressLayout(boolean show) {
		if (faceStampManager.isShowing()) {
			show = false;
		}
		if (show && selectedBeautyType != BeautyType.COLOR && ! touchMoveButton.isSelected()) {
			undoRedoProgressLayout.setVisibility(View.VISIBLE);
			undoAllButton.setVisibility(undoAllShowCountLeft == 0 ? View.VISIBLE : View.GONE);
		} else {
			undoRedoProgressLayout.setVisibility(View.GONE);
			undoAllButton.setVisibility(View.GONE);
		}
	}
	
	private void updateUndoRedoButtons() {
		if (AppConfig.isDebug()) {
			LOG.debug("history prev=" 
					+ currentHistoryList.getPrevSize() 
					+ ", next=" + currentHistoryList.getNextSize());
		}
		
		undoButton.setEnabled(currentHistoryList.getPrevSize() > 0);
		redoButton.setEnabled(currentHistoryList.getNextSize() > 0);
		updateSaveButton();
	}
	
	@Override
	public void updateSaveButton() {
		// Saving is allowed once the history has moved past its first entry or a color effect has
		// changed.
		boolean enabled = currentHistoryList.getCurrentPosition() > 0 || ! colorEffectController.isOriginal();
		findViewById(R.id.next_btn).setEnabled(enabled);
	}
	
	/**
	 * Starts a new auto history. The first entry is an empty operation on the original image. A
	 * photo not yet beauty-decorated also gets a second entry with default whitening and
	 * smoothing, which leaves the history at position 1 and the save button enabled.
	 */
	private void initUndoForAutoType() {
		isAutoChange = true;
		historyListForAutoType = new Snapshot.SnapshotList(DeviceStrategy.strategy.getBeautyUndoSize());
		currentHistoryList = historyListForAutoType;
		addUndoForAutoType(new Snapshot(0, new CosmeticFilter.Operation(), null));
		
		// apply default value only to new photo
		if (! owner.isBeautyDecorated()) {
			int whitenningValue = getWhitenningValue();
			addUndoForAutoType(new Snapshot(0, new CosmeticFilter.Operation()
				.set(CosmeticFilter.AutoOperationType.SKIN_WHITENING, whitenningValue, whitenningValue)
				.set(CosmeticFilter.AutoOperationType.SKIN_SMOOTHING, 40, 40)
				, null));
		}
	}

	/**
	 * Picks a whitening default from the brightness of the most used color: 10 for brightness 0.7
	 * or more, 20 from 0.3, otherwise 30. For example, brightness 0.5 gives 20.
	 */
	private int getWhitenningValue() {
		int mostColor = BitmapUtil.getMostUsedColor(originalBitmap);
		float brightness = BitmapUtil.getBrightness(mostColor);
		return brightness >= 0.7f ? 10 : brightness >= 0.3f ? 20 : 30;
	}
	
	private void addUndoForAutoType(Snapshot snapshot) {
		if (AppConfig.isDebug()) {
			LOG.debug("addUndo " + snapshot);
		}
		historyListForAutoType.add(snapshot);
		showUndoAllButton(false, true);
		updateUndoRedoButtons();
	}
	
	/**
	 * Starts a touch session history whose first entry is null, meaning no touches. The OK button
	 * stays disabled until the position moves past it.
	 */
	private Snapshot initUndoForTouchType() {
		historyListForTouchType = new TouchParamsList(DeviceStrategy.strategy.getBeautyUndoSize());
		currentHistoryList = historyListForTouchType;
		hasTouchOperationStarted = false;
		bottomMenuBarOkButton.setEnabled(false);
		return addUndoForTouchType(null);
	}

	/**
	 * Adds a touch batch to the history and returns a snapshot of the whole touch operation so
	 * far. Snapshots use the current base number, so the touches apply on top of it.
	 */
	private Snapshot addUndoForTouchType(List<TouchParams> touchParamsList) {
		historyListForTouchType.add(touchParamsList);
		CosmeticFilter.Operation operation = getOperationFromTouchHistory(historyListForTouchType);
		Snapshot snapshot = new Snapshot(currentBaseFileNum, operation, null);
		if (AppConfig.isDebug()) {
			LOG.debug("addUndoForTouch " + snapshot);
		}
		showUndoAllButton(false, true);
		updateUndoRedoButtons();
		return snapshot;
	}
	
	/**
	 * Enters manual face-area setting. The warning popup appears only the first time. The zoom is
	 * reset so the stamp manager gets a stable matrix, and touches are routed to the face-setting
	 * listener.
	 */
	private void startFaceAreaSetting() {
		LOG.debug("start face area " + isFaceRecognitionSucceed + ", hasStarted=" + hasFaceAreaSettingStarted);
		if (! hasFaceAreaSettingStarted) {  
			tooltipCtrl.showWarningPopup(BeautyTooltipType.BEAUTY_POPUP_FACE_DECTECT_FAILED);
			hasFaceAreaSettingStarted = true;
		}
		showOtherObjects(false, true);
		scaleUtil.reset();
		gestureListenerView.activate();
		faceStampManager.show(getCurrentImageViewMatrix(currentImageViewMatrix),
				originalBitmap.getWidth(), originalBitmap.getHeight());
		
		showFaceAreaBottomMenuBar(true, true);
		showSetFaceAreaButtonIfPossible(false);
		showUndoRedoProgressLayout(false);
		originalToggleBtn.setVisibility(View.GONE);
		gestureListener.setBeautyTouchListener(faceSettingListener);
		tooltipCtrl.showTooltip(BeautyTooltipType.BEAUTY_FACE_MANUAL_SETTING);
	}

	/**
	 * Leaves face-area setting. On save, the stamp position is written into the filter, the
	 * current operation is reprocessed with it, and the face region is read back into the model.
	 * An empty left eye is stored as null.
	 */
	private void endFaceAreaSetting(boolean save) {
		LOG.debug("end face area " + isFaceRecognitionSucceed + ", save=" + save);
		if (save) {
			isFaceRecognitionSucceed = true;
			faceStampManager.getFaceArea(cosmeticFilter);
			reserveFilter(new Snapshot(currentBaseFileNum, currentOperation, null));
			setFaceDetectionSuccessFailLayout(selectedBeautyType, isFaceRecognitionSucceed);
			setFaceAreaButton.setSelected(true);
		}
		
		gestureListenerView.deactivate();
		faceStampManager.hide(save);
		
		showFaceAreaBottomMenuBar(false, true);
		showSetFaceAreaButtonIfPossible(true);
		showOtherObjects(true, true);
		zoomAnimation(1.0f);
		showUndoRedoProgressLayout(true);
		originalToggleBtn.setVisibility(View.VISIBLE);
		hideProgressDialog();
		gestureListener.setBeautyTouchListener(defaultListener);
		
		if (save) {
			CosmeticFilter.FaceRegion faceRegion = new CosmeticFilter.FaceRegion();
			cosmeticFilter.getFaceRegion(faceRegion);
			beautyModel.faceRegion = faceRegion.leftEye.isEmpty() ? null : faceRegion;
			updateFaceInfo();	
		}
	}
	
	/**
	 * Chooses the zoom for a touch tool. Without a face region, or for the volumize tool, it fits
	 * the photo: 0.9 when the image is wider than the view, else 1.0. For example, a 4000x3000
	 * image in a 1080x1440 view gives 1.33 > 0.75, so 0.9. Otherwise it zooms to the eyes for dark
	 * circles and to the face for all other tools.
	 */
	public void zoomWithAnimation(TouchOperationUIType type) {
		if (beautyModel.faceRegion == null || type == TouchOperationUIType.TOUCH_VOLUMIZE) {
			float photoViewRatio = ((float) photoView.getWidth()) / photoView.getHeight();
			float imageRatio     = ((float) originalBitmap.getWidth()) / originalBitmap.getHeight();
			
			zoomAnimation(imageRatio > photoViewRatio ? 0.9f : 1.0f);
		} else {
			if (type == TouchOperationUIType.TOUCH_DARK_CIRCLE) {
				eyesScaleZoom();
			} else {
				faceScaleZoom();
			}
		}
	}
	
	/**
	 * The minimum scale is set to 0 during the animation so the zoom is not clamped. At the end it
	 * becomes the target scale capped at 1. For example, 0.9 leaves min 0.9 and 1.1 leaves min 1.
	 */
	@Override
	public void zoomAnimation(final float scale) {
		setDefaultScale(0.0f);
		scaleUtil.zoomWithAnimation(scale, new EndAnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setDefaultScale(scale < 1f ? scale : 1f);
			}
		});
	}

	@Override
	public void faceScaleZoom() {
		faceZoom(beautyModel.faceRegion.getFaceScale(originalBitmap.getWidth()));
	}
	
	@Override
	public void eyesScaleZoom() {
		faceZoom(beautyModel.faceRegion.getEyesScale(originalBitmap.getWidth()));
	}
	
	/**
	 * Zooms to the centre of the face. x is halfway between the left eye's left edge and the right
	 * eye's right edge. y is halfway between the larger of the two eye tops and the chin bottom.
	 * Nothing happens without a face region.
	 */
	@Override
	public void faceZoom(float scale) {
		CosmeticFilter.FaceRegion faceRegion = beautyModel.faceRegion;
		if (faceRegion != null) {
			Point point = new Point();
			point.x = (faceRegion.leftEye.left + faceRegion.rightEye.right) / 2;
			point.y = (Math.max(faceRegion.leftEye.top, faceRegion.rightEye.top) + faceRegion.chin.bottom) / 2;
			
			scaleUtil.zoomWithAnimation(point, scale, null);
		}
	}
	
	private void setDefaultScale(float scale) {
		scaleUtil.getScreenScaleCalculator().setPreservedMinScale(scale);
	}

	private void showOtherObjects(boolean show, boolean touchable) {
	}
	
	private void showFaceSlimmingDetailOverlay(boolean visible, boolean animation) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		if (animation) {
			AnimationHelper.runVeriticalTranslateAnim(faceSlimmingDetailOverlay, false, visibility, new EndAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (! visible) { // overlay hidden: restore the related buttons
						setFaceSlimmingRelativeButtonsVisibility(true);
					}
				}
			});
			if (visible) { // overlay shown: hide the related buttons
				setFaceSlimmingRelativeButtonsVisibility(false);
			}
		} else {
			faceSlimmingDetailOverlay.setVisibility(visibility);
			setFaceSlimmingRelativeButtonsVisibility(! visible);
		}
	}

	/**
	 * Hiding these buttons also clears the close button's changed mark.
	 */
	private void setFaceSlimmingRelativeButtonsVisibility(boolean visible) {
		if (! visible) {
			faceSlimmingDetailOverlayClose.setSelected(false);
		}
		setFaceAreaButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		showUndoRedoProgressLayout(visible);
		originalToggleBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Enters a touch tool. The radius array is converted from dip to pixels: for example, 20 dip
	 * at density 3 gives 60 px. With reset true, the radius level, per-level strengths and touch
	 * history start fresh. With reset false, a running session is resumed and the sliders keep
	 * their values.
	 */
	private void startTouchOperation(TouchOperationUIType type, boolean reset) {
		currentTouchOperationUIType = type;
		showTouchOperationBottomMenubar(true, true);
		gestureListenerView.setStampIntercept(false);
		gestureListener.setBeautyTouchListener(touchBeautyOperationListener);
		previewMinimap.setTouchOperationView(touchOperationView);
		touchOperationView.setTouchOperationUIType(context, currentTouchOperationUIType);
		touchOperationView.setVisibility(View.VISIBLE);
		touchMoveButton.setVisibility(View.VISIBLE);
		touchMoveButton.setSelected(false);
		
		touchMenuBarNameTextLayout.setVisibility(View.VISIBLE);
		touchMenuBarNameText.setText(type.tooltipType.titleId);
		touchMenuBarNameTextLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendNStat("helpbutton");
				tooltipCtrl.showSmartPopup(currentTouchOperationUIType.tooltipType, touchMenuBarNameTextIcon);
			}
		});
		
		touchStrengthLayout.setVisibility(currentTouchOperationUIType.useStrength ? View.VISIBLE : View.GONE);
		
		int[] radiusPxArray = new int[currentTouchOperationUIType.radiusDipArray.length];
		float density = context.getResources().getDisplayMetrics().density;
		for(int i=0; i<radiusPxArray.length; i++) {
			radiusPxArray[i] = (int) (currentTouchOperationUIType.radiusDipArray[i] * density);
		}
		currentTouchRadiusArray = radiusPxArray;
		
		int radiusLevel;
		int strengthLevel;
		if (reset) {
			radiusLevel = currentTouchOperationUIType.defaultRadiusLevel;
			touchRadiusSeekBar.setLevel(radiusLevel);
			currentTouchStrengthArray = ArraysUtil.copyOf(
					currentTouchOperationUIType.defaultStrengthArray, 
					currentTouchOperationUIType.defaultStrengthArray.length);
			strengthLevel = currentTouchStrengthArray[radiusLevel];
			touchStrengthSeekBar.setProgress(strengthLevel);
			initUndoForTouchType();
			tooltipCtrl.checkSmartPopup(currentTouchOperationUIType.tooltipType, touchMenuBarNameTextIcon);
		} else {
			radiusLevel = touchRadiusSeekBar.getLevel();
			strengthLevel = touchStrengthSeekBar.getProgress();
		}
		
		setTouchCircleRadiusAndStrength(radiusLevel, strengthLevel);
		touchRadiusSeekBar.setOnLevelChangeListener(touchRadiusSeekBarChangeListener);
		touchStrengthSeekBar.setOnSeekBarChangeListener(touchStrengthSeekBarChangeListener);
		
		showOtherObjects(false, false);
		zoomWithAnimation(type);
	}
	
	/**
	 * Passes the radius for the level and the strength as a 0..1 fraction to the drawing view. For
	 * example, strength 50 of max 100 gives 0.5.
	 */
	private void setTouchCircleRadiusAndStrength(int radiusLevel, int strength) {
		int radius = currentTouchRadiusArray[radiusLevel]; 
		
		touchOperationView.setCircleRadiusAndStrength(radius, 
				(float) strength / touchStrengthSeekBar.getMax());
	}

	/**
	 * Save queues a job that writes the result to base file currentBaseFileNum + 1. Cancel queues
	 * a job that restores the base image only if touches were already sent to the filter. If none
	 * were sent, it just tears down the UI right away.
	 */
	private void endTouchOperation(boolean save) {
		gestureListener.setBeautyTouchListener(null);
		if (save) {
			showProgressDialog();
			reserveFilter(COMMAND_END_TOUCH_OPERATION_WITH_SAVE, 
					new Snapshot(currentBaseFileNum + 1, null, null), 
					0);
		} else {
			if (hasTouchOperationStarted) {
				showProgressDialog();
				reserveFilter(COMMAND_END_TOUCH_OPERATION_WITHOUT_SAVE, null, 0);
			} else {
				endTouchOperationUI();
			}
		}
	}
	
	private void setTouchMoveMode(boolean enable) {
		touchMoveButton.setSelected(enable);
		showUndoRedoProgressLayout(! enable);
		scaleUtil.getScreenScaleCalculator().setPreventMoveOutside(! enable);
		if (enable) {
			originalToggleBtn.setVisibility(View.GONE);
			zoomBtnController.showZoomBtn();
			tooltipCtrl.showTooltip(BeautyTooltipType.BEAUTY_PHOTO_TRANSLATABLE);
			zoomBtnController.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendNStat(v.getId() == R.id.deco_zoom_in_btn ? "zoominbutton" : "zoomoutbutton");
				}
			});
		} else {
			originalToggleBtn.setVisibility(View.VISIBLE);
			zoomBtnController.hideZoomBtn();
			zoomBtnController.setOnClickListener(null);
		}
	}
	
	/**
	 * Returns from touch mode to the auto history and the default listeners.
	 * currentTouchOperationUIType is cleared last, which makes isInTouchOperation false again.
	 */
	private void endTouchOperationUI() {
		historyListForTouchType = null;
		currentHistoryList = historyListForAutoType;
		showUndoAllButton(false, true);
		updateUndoRedoButtons();
		
		showTouchOperationBottomMenubar(false, true);
		gestureListenerView.setStampIntercept(true);
		gestureListener.setBeautyTouchListener(defaultListener);
		previewMinimap.setTouchOperationView(null);
		touchOperationView.setVisibility(View.GONE);
		
		showOtherObjects(true, true);
		
		touchMoveButton.setVisibility(View.GONE);
		setTouchMoveMode(false);
		
		touchMenuBarNameTextLayout.setVisibility(View.GONE);
		touchMenuBarNameTextLayout.setOnClickListener(null);
		touchRadiusSeekBar.setOnLevelChangeListener(null);
		touchStrengthSeekBar.setOnSeekBarChangeListener(null);
		
		currentTouchOperationUIType = null;
		currentTouchRadiusArray =  null;
	}

	/**
	 * Asks before discarding a session that has moved past its first entry. The zoom-out happens
	 * only when the user confirms. With nothing to lose it ends at once.
	 */
	private void endTouchOperationWithPopup() {
		if (historyListForTouchType.getCurrentPosition() > 0) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON1) {
						if (beautyModel.faceRegion == null) {
							zoomAnimation(1.1f);
						} else {
							faceScaleZoom();
						}
						endTouchOperation(false);
					}
				}
			};
			CustomAlertDialog.show(context, R.string.popup_message_discard_change, R.string.close_section, R.string.cancel, listener, null);
		} else {
			endTouchOperation(false);
			if (beautyModel.faceRegion == null) {
				zoomAnimation(1.1f);
			} else {
				faceScaleZoom();
			}
		}
	}
	
	private boolean isProgressDialogShowing() {
		return progressDialog != null && progressDialog.isShowing();
	}
	
	/**
	 * Only one bottom menu bar mode is active at a time; its click listener is attached to both
	 * buttons, and the flag records the mode for onBackPressed.
	 */
	private void showTouchOperationBottomMenubar(boolean show, boolean withAnimation) {
		bottomMenubarTouchSeekBarLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		
		bottomMenuBarCancelButton.setOnClickListener(show ? bottomMenuBarButtonsListenerForTouchOperation : null);
		bottomMenuBarOkButton.setOnClickListener(show ? bottomMenuBarButtonsListenerForTouchOperation : null);
		
		if (show) {
			showBottomMenuBar(withAnimation);
		} else {
			hideBottomMenuBar(withAnimation);
		}
		isTouchOperationBottomMenuBarShown = show;
	}
	
	private void showFaceAreaBottomMenuBar(boolean show, boolean withAnimation) {
		// In face-area mode the touch slider row is hidden and OK is enabled. Leaving the mode
		// shows the row again.
		bottomMenubarTouchSeekBarLayout.setVisibility(show ? View.GONE : View.VISIBLE);
		
		bottomMenuBarOkButton.setEnabled(show);
		bottomMenuBarCancelButton.setOnClickListener(show ? bottomMenuBarButtonsListenerForFaceAreaSetting : null);
		bottomMenuBarOkButton.setOnClickListener(show ? bottomMenuBarButtonsListenerForFaceAreaSetting : null);
		
		if (show) {
			showBottomMenuBar(withAnimation);
		} else {
			hideBottomMenuBar(withAnimation);
		}
		isFaceAreaBottomMenuBarShown = show;
	}
	
	@Override
	public boolean isDetail() {
		return gnbLayout != null && gnbLayout.getVisibility() != View.VISIBLE;
	}

	/**
	 * Swaps the main menu for the beauty bottom bar and disables the current edit type's button.
	 * Both bars animate only when their visibility actually changes.
	 */
	private void showBottomMenuBar(boolean withAnimation) {
		
		selectedBeautyType.editType.deactivateUIWithHorizontalityAni(beautyCtrlHolder, withAnimation, false);
		EditUIChanger.setGnbBtnEnabled(gnbLayout, false);
		if (withAnimation) {
			AnimationHelper.switchHorizontalityAnimation(gnbLayout, false, false, null);
		}
		gnbLayout.setVisibility(View.INVISIBLE);
		
		if (withAnimation && bottomMenubarLayout.getVisibility() != View.VISIBLE) { 
			AnimationHelper.switchHorizontalityAnimation(bottomMenubarLayout, true, false, null);
		}
		bottomMenubarLayout.setVisibility(View.VISIBLE);
		bottomMenubarLayout.bringToFront();
		
		findViewById(selectedBeautyType.editType.viewId).setEnabled(false);
	}

	private void hideBottomMenuBar(boolean withAnimation) {
		findViewById(selectedBeautyType.editType.viewId).setEnabled(true);
		selectedBeautyType.editType.activateUIWithHorizontalityAni(beautyCtrlHolder, withAnimation, true);
		EditUIChanger.setGnbBtnEnabled(gnbLayout, true);
		
		if (withAnimation) {
			AnimationHelper.switchHorizontalityAnimation(gnbLayout, true, true, null);
		}
		gnbLayout.setVisibility(View.VISIBLE);
		
		if (withAnimation && bottomMenubarLayout.getVisibility() == View.VISIBLE) {
			AnimationHelper.switchHorizontalityAnimation(bottomMenubarLayout, false, true, null);
		}
		bottomMenubarLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Picks the touch or auto processing command from the current mode.
	 */
	private void reserveFilter(Snapshot snapshot) {
		reserveFilter(isInTouchOperation() ? COMMAND_PROCESS_TOUCH_OPERATION : COMMAND_PROCESS_AUTO_OPERATION, 
			snapshot, 0);
	}
	
	/**
	 * Marks state before queueing a job. Any command except initialize clears the auto-change
	 * flag. Process commands show the filter progress. Auto changes and saved touch sessions set
	 * isModified.
	 */
	private void reserveFilter(int command, Snapshot snapshot, int arg) {
		if (AppConfig.isDebug()) {
			LOG.debug("process reserve " + command + " " + snapshot + " " + arg);
		}
		if (command != COMMAND_INITIALIZE_AND_FACE_DETECTION) {
			isAutoChange = false;
		}
		if (command == COMMAND_PROCESS_AUTO_OPERATION || command == COMMAND_PROCESS_TOUCH_OPERATION) {
			showFilterProgress(true);
		}
		if (command == COMMAND_PROCESS_AUTO_OPERATION || command == COMMAND_END_TOUCH_OPERATION_WITH_SAVE) {
			isModified = true;
		}
		filterHandler.reserveFilter(new BeautyFilterRunnable(command, snapshot, arg));
	}
	
	/**
	 * Queues a touch job. A null list reapplies the existing history and does nothing when the
	 * history holds only its initial entry. The first job of a session passes arg 1, so the
	 * runnable resets its counters. The list is cleared after being recorded so that the gesture
	 * listener can reuse it.
	 */
	private void reserveTouchFilter(List<TouchParams> touchList) {
		Snapshot snapshot;
		if (touchList == null) {
			if (historyListForTouchType.size() <= 1) {
				return;
			}
			CosmeticFilter.Operation operation = getOperationFromTouchHistory(historyListForTouchType);
			snapshot = new Snapshot(currentBaseFileNum, operation, null);
			updateUndoRedoButtons();
		} else {
			snapshot = addUndoForTouchType(touchList);
			touchList.clear();
		}
		if (! hasTouchOperationStarted) {
			hasTouchOperationStarted = true;
			reserveFilter(COMMAND_PROCESS_TOUCH_OPERATION, snapshot, 1);
		} else {
			reserveFilter(COMMAND_PROCESS_TOUCH_OPERATION, snapshot, 0);
		}
	}
	
	/**
	 * One queued filter job. run executes on the FilterHandler's side and always posts the
	 * command, result, arg and snapshot back to the handler, even if processing throws.
	 */
	private class BeautyFilterRunnable extends FilterHandlerImpl.FilterRunnable {
		private final int command;
		private final Snapshot snapshot;
		private final int arg;
		
		public BeautyFilterRunnable(int command, Snapshot snapshot, int arg) {
			this.command = command;
			this.snapshot = snapshot;
			this.arg = arg;
		}

		/**
		 * Loads the base image only when the base number changes: file-based for positive numbers
		 * and originalBitmap for zero. Passing -1 as the old value forces a reload.
		 */
		private void changeBaseImageIfNecessary(int oldBaseFileNum, int newBaseFileNum) {
			if (oldBaseFileNum != newBaseFileNum) {
				if (newBaseFileNum > 0) {
					String filePath = Snapshot.getBaseFileName(newBaseFileNum);
					Bitmap srcBitmap = BitmapLoader.loadBitmap(filePath);
					cosmeticFilter.setBaseImage(srcBitmap);
				} else {
					cosmeticFilter.setBaseImage(originalBitmap);
				}
				LOG.debug("process loadBitmap " + newBaseFileNum + " <- " + oldBaseFileNum);
			}
		}
	
		/**
		 * Sends only the touches not yet applied, with the cache on. When the list is no longer
		 * longer than before, as after an undo, the full list is reprocessed without the cache.
		 * For example, 3 applied and 5 present sends entries 3..4, while 5 applied and 2 present
		 * reprocesses both.
		 */
		private void processFilter(CosmeticFilter.Operation operation, Bitmap resultSafeBitmap) {
			TouchParams tp[] = operation.getTouchParams();
			boolean useTouchCache = true;
			if (tp != null) {
				LOG.debug("process touch tp.length=" + tp.length + ", " + processedTouchParamsLength); 
				if (tp.length > processedTouchParamsLength) {
					operation.touchSlim(ArraysUtil.copyOfRange(tp, processedTouchParamsLength, tp.length));
				} else {
					useTouchCache = false;
				}
				processedTouchParamsLength = tp.length;
			}
			processFilter(operation, resultSafeBitmap, useTouchCache);
		}
		
		private void processFilter(CosmeticFilter.Operation operation, Bitmap resultSafeBitmap, boolean useTouchCache) {
			if (AppConfig.isDebug()) {
				LOG.debug("process " + operation + ", useCache=" + useTouchCache + ", " + resultSafeBitmap); 
			}
			
			cosmeticFilter.process(operation, resultSafeBitmap, useTouchCache);
			// The color effect is refreshed from the new beauty result after each filter pass.
			colorEffectController.changeBitmapSync(resultSafeBitmap);
		}
		
		/**
		 * Reports false only for the initialize-and-detect job, so the handler can tell it apart
		 * from ordinary jobs when clearing its queue.
		 */
		@Override
		public boolean ableToClear() {
			return command != COMMAND_INITIALIZE_AND_FACE_DETECTION;
		}
		
		@Override
		public void run(Bitmap origSafeBitmap) {
			int result = 0;
			long t1 = 0l, t2 = 0l;
			try {
				if (AppConfig.isDebug()) {
					LOG.debug("process command=" + command + " snapshot=" + snapshot + ", cur=" + currentBaseFileNum + " arg=" + arg);
				}
				t1 = SystemClock.elapsedRealtime();
				switch(command) {
				// Loads the base image for the restored snapshot and passes any known face region
				// before detection. The detection result code is returned to the UI, where 0 means
				// success.
				case COMMAND_INITIALIZE_AND_FACE_DETECTION:
					changeBaseImageIfNecessary(-1, snapshot.baseFileNum);
					cosmeticFilter.setCurrentFaceRegion(beautyModel.faceRegion);
					result = cosmeticFilter.startFaceDetection(context);
					processFilter(snapshot.operation, resultBitmap, true);
					break;
				case COMMAND_PROCESS_AUTO_OPERATION:
					changeBaseImageIfNecessary(currentBaseFileNum, snapshot.baseFileNum);
					processFilter(snapshot.operation, resultBitmap, true);
					break;
				case COMMAND_PROCESS_TOUCH_OPERATION:
					// A new touch session takes the current result as its base, so touches apply
					// on top of the auto filters.
					if (arg == 1) { // init touch parameter
						processedTouchParamsLength = 0;
						cosmeticFilter.setBaseImage(resultBitmap);
					}
					processFilter(snapshot.operation, resultBitmap);
					break;
				// Discarding touches renders an empty operation without the cache, drops the touch
				// cache, then reloads the base image the session started from.
				case COMMAND_END_TOUCH_OPERATION_WITHOUT_SAVE:
					processFilter(new CosmeticFilter.Operation(), resultBitmap, false);
					cosmeticFilter.releaseTouchCache();
					changeBaseImageIfNecessary(-1, currentBaseFileNum);
					break;
				// Saving makes the result the new base and writes it to the file for the
				// snapshot's base number. A failed write reports result 9.
				case COMMAND_END_TOUCH_OPERATION_WITH_SAVE:	
					cosmeticFilter.releaseTouchCache();
					cosmeticFilter.setBaseImage(resultBitmap);
					Bitmap bitmap = resultBitmap;
					String filePath = Snapshot.getBaseFileName(snapshot.baseFileNum);
					LOG.debug("saveBitmap " + resultBitmap + " filePath=" + filePath);
					if (! BitmapLoader.saveBitmap(bitmap, filePath)) {
						result = 9; // save error
					}
					break;
				case COMMAND_EXIT: // exit
					cosmeticFilter.release();
					break;
				}
				t2 = SystemClock.elapsedRealtime();
				LOG.debug("process end at " + (t2 - t1) + " resultBitmap=" + resultBitmap + ", origSafeBitmap=" + originalBitmap);
			} finally {
				Message.obtain(handler, command, result, arg, snapshot).sendToTarget();
			}
		}
	}
	
	/**
	 * Replays the auto history onto a full-size bitmap, scaling coordinates by the size ratio.
	 * Because each snapshot is cumulative, only the last entry of each run with the same base is
	 * processed, plus every entry carrying saved touches. For example, [base0 A, base0 B, base1
	 * touches T, base1 C] processes B, T and C. A history of one entry holds only the empty start
	 * and is skipped.
	 */
	@Override
	public void applyFilter(Canvas canvas, Bitmap bitmap, int orientation) {
		List<Snapshot> snapshotListForCombine = historyListForAutoType.getCurrentList();
		int historySize = snapshotListForCombine.size();
		LOG.debug("applyFilter historySize =" + historySize);
		if (historySize	> 1) {
			LOG.debug(String.format("applyFilter size=%sx%s->%sx%s", 
				originalBitmap.getWidth(), originalBitmap.getHeight(), 
				bitmap.getWidth(), bitmap.getHeight()));
			
			float scaleX = (float)bitmap.getWidth()  / (float)originalBitmap.getWidth(); 
			float scaleY = (float)bitmap.getHeight() / (float)originalBitmap.getHeight(); 
			cosmeticFilter.startBatchProcess(bitmap, scaleX, scaleY);
			for(int i=0; i<historySize; i++) {
				Snapshot curSnapshot = snapshotListForCombine.get(i);
				if (curSnapshot.operationForCombine == null 
						&& i < (historySize -1)) {
					Snapshot nextSnapshot = snapshotListForCombine.get(i + 1);
					if (curSnapshot.baseFileNum == nextSnapshot.baseFileNum) {
						continue;
					}
				}
				LOG.debug("applyFilter process " + i + ", snapshot=" + curSnapshot);
				CosmeticFilter.Operation operation = curSnapshot.operationForCombine != null 
						? curSnapshot.operationForCombine : curSnapshot.operation;
				cosmeticFilter.process(operation, bitmap, true);
			}
			cosmeticFilter.endBatchProcess();
		}
		colorEffectController.applyFilter(canvas, bitmap);
	}
	
	/**
	 * Receives job results on the thread that created the controller. Exceptions from result
	 * handling are logged instead of propagating.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int command   = msg.what;
			final Snapshot snapshot = (Snapshot)msg.obj;
			final int result = msg.arg1;
			
			if (AppConfig.isDebug()) {
				LOG.debug("process callback command=" + command + " result=" + result + " " + snapshot);
			}
			
			try {
				handleProcessResult(command, snapshot, result);
			} catch(Exception e) {
				LOG.warn(e);
			}
			if (AppConfig.isDebug()) {
				LOG.debug("process result handler command=" + command + " base=" + currentBaseFileNum);
			}
		}	
	};

	/**
	 * Result 0 means a face was found: the region goes to the stamp manager and the model, and the
	 * view zooms to the face. Any other code clears the region and zooms the whole photo to 1.1.
	 */
	private void handleFaceDetectionProcessResult(int result) {
		if (result == 0) {
			isFaceRecognitionSucceed = true;
			CosmeticFilter.FaceRegion faceRegion = new CosmeticFilter.FaceRegion();
			cosmeticFilter.getFaceRegion(faceRegion);
			faceStampManager.setFaceArea(faceRegion);
			beautyModel.faceRegion = faceRegion.leftEye.isEmpty() ? null : faceRegion;
			
			hasFaceAreaSettingStarted = true;
			setFaceAreaButton.setSelected(true);
			sendNStat(AREA_CODE_FACE_RECOGNITION_RESULT, "facesuccess");
			faceZoom(1.1f);
		} else {
			isFaceRecognitionSucceed = false;
			beautyModel.faceRegion = null;
			LOG.debug("getFaceRegion result fail");
			faceStampManager.reset();
			setFaceAreaButton.setSelected(false);
			sendNStat(AREA_CODE_FACE_RECOGNITION_RESULT, "facefailed");
			zoomAnimation(1.1f);
		}
		updateFaceInfo();
	}
	
	/**
	 * Writes face and zoom figures to a text view only when the static debug flag is set.
	 */
	private void updateFaceInfo() {
		if (debug) {
			TextView faceInfo = (TextView) beautyCtrlHolder.findViewById(R.id.beauty_face_info);
			CosmeticFilter.FaceRegion face = beautyModel.faceRegion;
			if (face == null) {
				faceInfo.setText("null");
			} else {
				String info = "";
				info += "Size : " + originalBitmap.getWidth() + " * " + originalBitmap.getHeight();
				info += "\nCanvasRatio : " + ((float) photoView.getWidth()) / photoView.getHeight();
				info += "\nImageRatio : " + ((float) originalBitmap.getWidth()) / originalBitmap.getHeight();
				info += "\nEyesDistance : " + face.eyesDistance();
				info += "\nFaceZoomScale : " + face.getFaceScale(originalBitmap.getWidth());
				info += "\nEyesZoomScale : " + face.getEyesScale(originalBitmap.getWidth());
				
				faceInfo.setText(info);
			}
		}
	}
	
	/**
	 * Applies a finished job on the UI side. Progress is hidden first but stays visible while more
	 * jobs are queued.
	 */
	private void handleProcessResult(int command, Snapshot snapshot, int result) {
		showFilterProgress(false);
		switch(command) {
		case COMMAND_INITIALIZE_AND_FACE_DETECTION:
			handleFaceDetectionProcessResult(result);
			currentBaseFileNum = snapshot.baseFileNum;
			updateSeekBars(snapshot.operation);
			hideProgressDialog();
			showUndoRedoProgressLayout(true);
			editListener.onProgressStatusChanged(false);
			// A touch session restored from saved state is replayed once initialization has
			// finished.
			if (isInTouchOperation()) {
				reserveTouchFilter(null);
				hideProgressDialog();
			}
			break;
		case COMMAND_PROCESS_AUTO_OPERATION:
			currentBaseFileNum = snapshot.baseFileNum;
			blinkOriginalToggleButtonIfNecessary(true);
			break;
		case COMMAND_PROCESS_TOUCH_OPERATION:
			// OK stays disabled until the touch history has moved past its start.
			bottomMenuBarOkButton.setEnabled(historyListForTouchType.getCurrentPosition() > 0);
			previewMinimap.hide();
			break;
		case COMMAND_END_TOUCH_OPERATION_WITHOUT_SAVE:
			endTouchOperationUI();
			hideProgressDialog();
			break;
		// A saved touch session becomes one auto-history entry on the new base. It has an empty
		// operation, so sliders reset to zero, and the touch operation is kept for applyFilter to
		// replay at full size.
		case COMMAND_END_TOUCH_OPERATION_WITH_SAVE: 
			currentBaseFileNum = snapshot.baseFileNum;
			totalFilterAppliedCount += getCurrentFilterAppliedCount() + 1;
			currentOperation = new CosmeticFilter.Operation();
			
			CosmeticFilter.Operation operationForCombine = getOperationFromTouchHistory(historyListForTouchType);
			addUndoForAutoType(new Snapshot(currentBaseFileNum, 
								currentOperation,
		                        operationForCombine));
			if (AppConfig.isDebug()) {
				LOG.debug("process save operationForCombine " + operationForCombine);
			}
			updateSeekBars(currentOperation);
			endTouchOperationUI();
			blinkOriginalToggleButtonIfNecessary(true);
			onStateChangedListener.onStateChanged();
			hideProgressDialog();
			
			// Result 9 is the save-error code set by the runnable.
			if (result == 9) {
			    StatusChangeDialog errorDialog = new StatusChangeDialog.Builder(context)
			            .setProgressBar(false)
			            .setIcon(R.drawable.alert_icon_exclam_skin_flat)
			            .setMessage(R.string.internal_storage_error)
				        .setDelayMillsBeforeDismiss(1000L)
			            .create();
			    errorDialog.show();
			    errorDialog.dismiss();
			}
			break;
		case COMMAND_EXIT:
			releaseBitmaps();
			break;
		}
	}
	
	private View getBeautyTypeView(BeautyType type) {
		return tabViews[type.ordinal()];
	}
	
	private void setWarning(BeautyType type, boolean show) {
		if (isRequiredFaceDetection(type)) {
			View warningView = findViewById(type.editType.btnLayoutId).findViewById(R.id.warning);
			ResType.IMAGE.apply(StyleGuide.FG02_09, warningView);
			warningView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	private static boolean isRequiredFaceDetection(BeautyType type) {
		return type == BeautyType.FACE || type == BeautyType.EYES;
	}
	
	private static boolean isShowFaceSettingButton(BeautyType type) {
		return type == BeautyType.SKIN || type == BeautyType.FACE || type == BeautyType.EYES;
	}
	
	/**
	 * Shows a beauty tab. Face and eye tabs need a face, so face setting starts on their first
	 * activation when no face is known yet. A touch session still active, such as one restored
	 * from saved state, is resumed without reset under a progress dialog.
	 */
	public void onActivated(BeautyType beautyType) {
		LOG.debug("onActivated " + beautyType + " " + currentTouchOperationUIType);
		if (beautyType == BeautyType.COLOR) {
			colorEffectController.onActivated();
		} else if (beautyType.touchOperationUITypes != null) {
			touchButtonsList.setData(beautyType.touchOperationUITypes);
		}
		selectedBeautyType = beautyType;
		getBeautyTypeView(beautyType).setVisibility(View.VISIBLE);
		overlayLayout.setVisibility(View.VISIBLE);
		showUndoRedoProgressLayout(true);
		
		showSetFaceAreaButtonIfPossible(true);
		gestureListener.setBeautyTouchListener(defaultListener);
		
		if (isRequiredFaceDetection(beautyType)) {
			setFaceDetectionSuccessFailLayout(beautyType, isFaceRecognitionSucceed);
			if (! hasFaceAreaSettingStarted) {
				startFaceAreaSetting();
			}
		}
		scaleUtil.getScaleCalculator().setMinScaleForMultiScroll(0.33f);
		if (currentTouchOperationUIType != null) {
			startTouchOperation(currentTouchOperationUIType, false);
			showProgressDialog();
		}
	}
	
	/**
	 * Hides a beauty tab and restores the shared state it changed: the face part overlay closes
	 * without animation, the multi-scroll minimum returns to 1, and touches are no longer routed
	 * here.
	 */
	public void onDeactivated(BeautyType beautyType) {
		LOG.debug("onDeactivated " + beautyType);
		if (beautyType == BeautyType.COLOR) {
			colorEffectController.onDeactivated();
		}
		getBeautyTypeView(beautyType).setVisibility(View.GONE);
		overlayLayout.setVisibility(View.GONE);
		showSetFaceAreaButtonIfPossible(false);
		
		switch(beautyType) {
		case FACE:
			showFaceSlimmingDetailOverlay(false, false);
			break;
		}
		blinkOriginalToggleButtonIfNecessary(false);
		setWarning(beautyType, false);
		scaleUtil.getScaleCalculator().setMinScaleForMultiScroll(1.f);
		gestureListener.setBeautyTouchListener(null);
	}

	/**
	 * Acts only on tabs that contain both the success and fail layouts. The warning badge follows
	 * the stored recognition flag.
	 */
	private void setFaceDetectionSuccessFailLayout(BeautyType type, boolean success) {
		View tabView = getBeautyTypeView(type);
		View successView = tabView.findViewById(R.id.beauty_face_detection_success_layout);
		View failView = tabView.findViewById(R.id.beauty_face_detection_fail_layout);
		if (successView != null && failView != null) {
			if (success) {
				successView.setVisibility(View.VISIBLE);
				failView.setVisibility(View.GONE);
			} else {
				successView.setVisibility(View.GONE);
				failView.setVisibility(View.VISIBLE);
			}
			setWarning(type, ! isFaceRecognitionSucceed);
		}
	}

	private void showSetFaceAreaButtonIfPossible(boolean show) {
		if (show && isShowFaceSettingButton(selectedBeautyType)) {
			setFaceAreaButton.setVisibility(View.VISIBLE);
		} else {
			setFaceAreaButton.setVisibility(View.GONE);
		}
	}
	
	public boolean isDecoChanged() {
		return isModified || colorEffectController.isDecoChanged();
	}
	
	public void saveState() {
		isModified = false;
		colorEffectController.saveState();
	}
	
	/**
	 * Returns a new mutable copy with the color effect drawn over it, leaving resultBitmap
	 * untouched.
	 */
	public Bitmap getResultBitmap() {
		Bitmap result = resultBitmap.copy(resultBitmap.getConfig(), true);
		Canvas canvas = new Canvas(result);
		colorEffectController.applyFilter(canvas, resultBitmap);
		return result;
	}
	
	/**
	 * The progress view is hidden and FINISH reported only once the filter queue is empty, so
	 * overlapping jobs keep showing RUNNING.
	 */
	@Override
	public void showFilterProgress(boolean show) {
		if (show) {
			undoRedoLayout.setVisibility(View.INVISIBLE);
			progressLayout.setVisibility(View.VISIBLE);
			onBeautyStatusChangeListener.onStatusChanged(OnBeautyStatusChangeListener.Status.RUNNING);
		} else if (filterHandler.getQueueSize() == 0) {
			undoRedoLayout.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.INVISIBLE);
			onBeautyStatusChangeListener.onStatusChanged(OnBeautyStatusChangeListener.Status.FINISH);
		}
	}
	
	/**
	 * The dialog is created once, cannot be cancelled, and is reused.
	 */
	private void showProgressDialog() {
		showUndoRedoProgressLayout(false);
		if (progressDialog == null) {
			progressDialog = new SimpleProgressDialog(context, owner);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}

	private void hideProgressDialog() {
		showUndoRedoProgressLayout(true);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Runs once per controller until releaseBitmaps clears the inited flag. A fresh start builds
	 * the history and shows progress. Saved state restored earlier skips that step, and a history
	 * whose current item cannot be read is rebuilt. Either way, the current snapshot seeds the
	 * base number and operation and queues initialize-and-detect.
	 */
	@Override
	public void init(Bitmap bitmap) {
		LOG.debug("init new=" + bitmap + ", old=" + originalBitmap + " inited=" + inited);
		if (! inited) {
			BeautyTooltipType.resetClickCloseButton();
			if (bitmap != null) {
				originalBitmap = bitmap;
				resultBitmap = Bitmap.createBitmap(
						bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
				if (historyListForAutoType == null) {
					initUndoForAutoType();
					editListener.onProgressStatusChanged(true);
					showProgressDialog();
					showUndoRedoProgressLayout(false);
					isModified = true;
				}
				// a restored history that cannot be read is replaced with a fresh one
				Snapshot snapshot;
				try {
					snapshot = historyListForAutoType.getCurrentItem();
				} catch(Exception e) {
					initUndoForAutoType();
					snapshot = historyListForAutoType.getCurrentItem();
				}
				currentBaseFileNum = snapshot.baseFileNum;
				currentOperation = snapshot.operation;
				reserveFilter(COMMAND_INITIALIZE_AND_FACE_DETECTION, snapshot, 0);
			}
			colorEffectController.setSourceBitmap(bitmap);
			
			if (beautyModel.faceRegion != null) {
				cosmeticFilter.setFaceRegion(beautyModel.faceRegion);
			}
			inited = true;
		}
	}
	
	/**
	 * Drops the bitmap references and clears inited, so a later init call sets everything up
	 * again.
	 */
	private void releaseBitmaps() {
		colorEffectController.setSourceBitmap(null);
		LOG.debug("release " + originalBitmap + " " + resultBitmap);
		originalBitmap = null;
		resultBitmap = null;
		inited = false;
	}
	
	private boolean isInTouchOperation() {
		return currentTouchOperationUIType != null;
	}
	
	public void onPause() {
		hideSeekBarPopup();
	}
	private void hideSeekBarPopup() {
		for(AutoUiHolder holder : autoUiHolderList) {
			holder.hide();
		}
	}
	public void onDestroy() {
		ImageCacheHelper.releaseImageView(originalImageView);
		colorEffectController.onDestory();
		tooltipCtrl.hideAll();
		hideProgressDialog();
		release();
		
		onStateChangedListener = null;
		gestureListener = null;
		editListener = null;
		zoomBtnController = null;
		owner = null;
		beautyCtrlHolder = null;
		context = null;
		tooltipCtrl.onDestory();
		tooltipCtrl = null;
	}

	/**
	 * Back closes the innermost open mode first: a touch session (with the discard prompt), then
	 * face-area setting, then the part overlay. It returns false when nothing was open.
	 */
	public boolean onBackPressed() {
		boolean handled = true;
		if (isTouchOperationBottomMenuBarShown) {
			endTouchOperationWithPopup();
		} else if (isFaceAreaBottomMenuBarShown) {
			endFaceAreaSetting(false);
		} else if (faceSlimmingDetailOverlay.getVisibility() == View.VISIBLE) {
			showFaceSlimmingDetailOverlay(false, true);
		} else {
			handled = false;
		}
		return handled;
	}
	
	/**
	 * The touch session and its strength array are saved only while a session is active. Restore
	 * uses the missing type name to tell that no session was running.
	 */
	public void onSaveState(Bundle outState) {
		cosmeticFilter.onSaveInstanceState(outState);
		outState.putBoolean(BUNDLE_KEY_IS_FACE_RECOGNITION_SUCCEED, isFaceRecognitionSucceed);
		outState.putBoolean(BUNDLE_KEY_HAS_FACE_AREA_SETTING_STARTED, hasFaceAreaSettingStarted);
		
		outState.putParcelable(BUNDLE_KEY_HISTORY_FOR_AUTO, historyListForAutoType);
		if (currentTouchOperationUIType != null) {
			outState.putIntArray(BUNDLE_KEY_TOUCH_STRENGTH_ARRAY, currentTouchStrengthArray);
			outState.putString(BUNDLE_KEY_TOUCH_OPERATION_TYPE, currentTouchOperationUIType.name());
			outState.putParcelable(BUNDLE_KEY_HISTORY_FOR_TOUCH, historyListForTouchType);
		}
		outState.putBoolean(BUNDLE_KEY_IS_MODIFIED, isModified);
		colorEffectController.onSaveInstanceState(outState);
	}
	
	/**
	 * Restores both histories. currentHistoryList points at the touch history when a session was
	 * active. init later sees the restored auto history and skips creating defaults.
	 */
	public void onRestoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			cosmeticFilter.onRestoreInstanceState(savedInstanceState);
			isFaceRecognitionSucceed = savedInstanceState.getBoolean(BUNDLE_KEY_IS_FACE_RECOGNITION_SUCCEED);
			hasFaceAreaSettingStarted = savedInstanceState.getBoolean(BUNDLE_KEY_HAS_FACE_AREA_SETTING_STARTED);
			historyListForAutoType = savedInstanceState.getParcelable(BUNDLE_KEY_HISTORY_FOR_AUTO);
			currentHistoryList = historyListForAutoType;
			
			String touchOperationName = savedInstanceState.getString(BUNDLE_KEY_TOUCH_OPERATION_TYPE);
			if (touchOperationName != null) {
				currentTouchOperationUIType = TouchOperationUIType.valueOf(touchOperationName);
				currentTouchStrengthArray = savedInstanceState.getIntArray(BUNDLE_KEY_TOUCH_STRENGTH_ARRAY);
				historyListForTouchType = savedInstanceState.getParcelable(BUNDLE_KEY_HISTORY_FOR_TOUCH);
				currentHistoryList = historyListForTouchType;
			}
			isModified = savedInstanceState.getBoolean(BUNDLE_KEY_IS_MODIFIED);
			colorEffectController.onRestoreInstanceState(savedInstanceState);
			updateUndoRedoButtons();
		}
	}
	
	@Override 
	public void setScaleUtil(ScreenScaleUtil scaleUtil) {
		this.scaleUtil = scaleUtil;
	}
	
	@Override
	public void setGestureListener(EditGestureListener gestureListener) {
		this.gestureListener = gestureListener;
	}
	
	@Override
	public void setZoomButtonController(
			EditZoomBtnCtrl zoomBtnController) {
		this.zoomBtnController = zoomBtnController;
	}
	
	/**
	 * Blocks slider input and stops the filter handler from accepting new jobs while the edit is
	 * saved. dismissSaveProgress undoes each step.
	 */
	@Override
	public void showSaveProgress() {
		setUiEnabled(false);
		filterHandler.setStopReserveFlag(true);
		showProgressDialog();
	}
	
	void setUiEnabled(boolean enabled) {
		for(AutoUiHolder holder : autoUiHolderList) {
			holder.setEnabled(enabled);
		}
	}
	
	@Override
	public void dismissSaveProgress() {
		setUiEnabled(true);
		filterHandler.setStopReserveFlag(false);
		hideProgressDialog();
	}
	
	@Override
	public void bringToFrontOriginalImageLayout() {
		View originalImageLayout = beautyCtrlHolder.findViewById(R.id.beauty_original_img_layout_inflated_id);
		originalImageLayout.bringToFront();
	}
	
	@Override
	public void setOriginalImageToggleBtnVisibility(boolean visible) {
		originalToggleBtn.setVisibility(visible && ! touchMoveButton.isSelected() 
				? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void setUndoRedoProgressLayoutVisibility(boolean visible) {
		if (editModel.getEditType().isBeautyType()) {
			showUndoRedoProgressLayout(visible);
		}
	}
	
	@Override
	public void onFlip() {
		if (isFaceRecognitionSucceed) {
			updateSeekBars(currentOperation);
		}
	}
	
	/**
	 * Picks the event area: face-setting, the touch tool's own area, or the current edit type's
	 * area.
	 */
	private void sendNStat(String itemCode) {
		if (isFaceAreaBottomMenuBarShown) {
			sendNStat("bty_fst", itemCode);
		} else if (isInTouchOperation()) {
			sendNStat(currentTouchOperationUIType.nStatAreaCode, itemCode);
		} else {
			sendNStat(editModel.getEditType().nStatAreaCode, itemCode);
		}
	}
	
	private void sendNStatForUndo(String itemCode) {
		sendNStat(isInTouchOperation() ? AREA_CODE_TOUCH_UNDO : AREA_CODE_MAIN_UNDO, itemCode);
	}
	
	private void sendNStat(String areaCode, String itemCode) {
		NStatHelper.sendEvent(EditMode.BEAUTY, areaCode, itemCode);
	}
	
	@Override
	public boolean isReal() {
		return true;
	}
	
	@Override
	public boolean isEdited() {
		return getHistoryPosition() > 0 || colorEffectController.isDecoChanged();
	}
	
	/**
	 * Clears the auto history and bitmaps. init must run again before any filter job.
	 */
	@Override
	public void release() {
		originalBitmap = null;
		historyListForAutoType.reset();
		historyListForAutoType = null;
		releaseBitmaps();
		hideProgressDialog();
	}
	
	/**
	 * Turns finger input into TouchParams in bitmap coordinates. When each point is recorded and
	 * sent depends on the tool's ApplyType. Nothing is recorded in move mode or after a second
	 * finger goes down.
	 */
	private final EditGestureListener.BeautyTouchListener touchBeautyOperationListener = new EditGestureListener.BeautyTouchListener() {
		private boolean multiDown = false;
		private List<TouchParams> touchList = new LinkedList<TouchParams>();
		private float[] tempXY = new float[2];
		private float matrixScale;
		private Matrix tempMatrix = new Matrix();
		private boolean hasMoved;
		private float[] tempVector = new float[4];
		
		private float getConvertedVectorLength(Matrix matrix, float[] v) {
			matrix.mapVectors(v);
			float dx = v[2] - v[0];
			float dy = v[3] - v[1];
			return (float) Math.sqrt(dx * dx + dy * dy);
		}
		
		// Inverts the bitmap-to-screen matrix and measures how long a unit screen vector becomes,
		// which gives bitmap pixels per screen pixel. For example, a photo shown at 2x gives 0.5.
		private void updateCurrentMatrixStatus() {
			getCurrentImageViewMatrix(currentImageViewMatrix);
			currentImageViewMatrix.invert(tempMatrix);
			
			tempVector[0] = 0;
			tempVector[1] = 0;
			tempVector[2] = 1;
			tempVector[3] = 0;
			matrixScale = getConvertedVectorLength(tempMatrix, tempVector);
		}
		
		private TouchParams getCurrentTouchParams(float x, float y) {
			updateCurrentMatrixStatus();
			tempXY[0] = x;
			tempXY[1] = y;
			tempMatrix.mapPoints(tempXY);
			
			int radiusLevel = touchRadiusSeekBar.getLevel();
			// The brush radius is converted to bitmap pixels. For example, 60 px on screen at
			// scale 0.5 gives 30.
			int currentTouchRadius = (int) (currentTouchRadiusArray[radiusLevel] * matrixScale);
			int currentTouchStrength = touchStrengthSeekBar.getProgress();
			
			return new TouchParams((int) tempXY[0], (int) tempXY[1], 
					currentTouchRadius, currentTouchStrength);
		}
		
		// Places stamps along the drawn path, one radius apart, starting one radius in because the
		// down point is already recorded. For example, a path of 250 with radius 60 adds stamps at
		// 60, 120, 180 and 240. Each stamp also carries the current touch-history position.
		private void addMovePathToTouchParamList() {
			updateCurrentMatrixStatus();
			int radiusLevel = touchRadiusSeekBar.getLevel();
			float touchRadius = currentTouchRadiusArray[radiusLevel] * matrixScale;
			int currentTouchStrength = touchStrengthSeekBar.getProgress();
			
			float totalDistance = touchOperationView.getPathLength();
			float curDistance = touchRadius; // we already added head (down touch stamp)
			while(curDistance < totalDistance) {
				touchOperationView.getPathPosition(curDistance, tempXY);
				tempMatrix.mapPoints(tempXY);
				
				TouchParams tp = new TouchParams((int) tempXY[0], (int) tempXY[1], 
						(int) touchRadius, currentTouchStrength, 0, historyListForTouchType.getCurrentPosition());
				touchList.add(tp);
				curDistance += touchRadius;
			}
		}
		
		@Override
		public void onDown(float x, float y) {
			if (AppConfig.isDebug()) {
				LOG.debug("touchEvent onDown " + x + ", " + y + ", move=" + touchMoveButton.isSelected());
			}
			
			touchList.clear();
			multiDown = false;
			hasMoved = false;
			
			if (! touchMoveButton.isSelected()) {
				touchOperationView.setForceVisibility(View.VISIBLE);
				touchOperationView.handleDown(x, y);
				
				previewMinimap.setMatrix(getCurrentImageViewMatrix(currentImageViewMatrix));
				previewMinimap.setSourceImageView(photoView);
				previewMinimap.setFingerPosition(x, y);
				previewMinimap.show(x, y, currentTouchOperationUIType.previewMinimapDelay);
				
				// These tools record the down point. DOWN_UP pairs it with the up point, and
				// DOWN_FIRST_MOVE with the first move point.
				if (currentTouchOperationUIType.applyType == TouchOperationUIType.ApplyType.DOWN_UP
						|| currentTouchOperationUIType.applyType == TouchOperationUIType.ApplyType.DOWN_FIRST_MOVE
						|| currentTouchOperationUIType.applyType == TouchOperationUIType.ApplyType.MOVE_PATH) {
					TouchParams tp = getCurrentTouchParams(x, y);
					LOG.debug("onDown touch=" + x + ", " + y + ", " + tp);
					touchList.add(tp);
				}
			}
		}

		@Override
		public boolean onMove(float x, float y) {
			if (AppConfig.isDebug()) {
				LOG.debug("touchEvent onMove " + x + ", " + y + ", move=" + hasMoved + ", " + touchMoveButton.isSelected());
			}
			if (! touchMoveButton.isSelected() && ! multiDown) {
				touchOperationView.handleMove(x, y);

				previewMinimap.setFingerPosition(x, y);
				previewMinimap.show(x, y, -1L);
				
				// DOWN_FIRST_MOVE sends as soon as the finger first moves. hasMoved stops later
				// moves from sending again.
				if (! hasMoved && currentTouchOperationUIType.applyType == TouchOperationUIType.ApplyType.DOWN_FIRST_MOVE) {
					TouchParams tp = getCurrentTouchParams(x, y);
					touchList.add(tp);
					reserveTouchFilter(touchList);
				}
				hasMoved = true;
				return true;
			}
			return false;
		}

		@Override
		public void onUp(float x, float y, boolean multiTouch) {
			if (AppConfig.isDebug()) {
				LOG.debug("touchEvent onUp " + x + ", " + y + ", multi=" + multiTouch + ", move=" + touchMoveButton.isSelected());
			}

			touchOperationView.handleUp(x, y);
			
			// A lift that ends a multi-finger gesture sends nothing.
			if (! multiTouch) {
				if (! touchMoveButton.isSelected()) {
					if (currentTouchOperationUIType.applyType == TouchOperationUIType.ApplyType.DOWN_UP
							|| currentTouchOperationUIType.applyType == TouchOperationUIType.ApplyType.UP) {
						TouchParams tp = getCurrentTouchParams(x, y);
						LOG.debug("onUp touch=" + x + ", " + y + ", " + tp);
						touchList.add(tp);
						reserveTouchFilter(touchList);
					} else if (currentTouchOperationUIType.applyType == TouchOperationUIType.ApplyType.MOVE_PATH) {
						addMovePathToTouchParamList();
						reserveTouchFilter(touchList);
					}
				}
			}
		}

		@Override
		public void onMultiDown(MotionEvent e) {
			multiDown = true;
			touchOperationView.handleUp(0, 0);
			previewMinimap.hideImmediately();
		}

		@Override
		public void onMoveAfterStampUpdate(float x, float y) {
		}

		@Override
		public void onMultiUp() {
			sendNStat("pinch");
		}
	};

	/**
	 * Used during face-area setting. It only drives the preview minimap, and onMove returns false
	 * so the stamp controller handles the drag.
	 */
	private final EditGestureListener.BeautyTouchListener faceSettingListener = new EditGestureListener.BeautyTouchListener() {
		@Override
		public void onDown(float x, float y) {
			previewMinimap.setMatrix(getCurrentImageViewMatrix(currentImageViewMatrix));
			previewMinimap.setSourceImageView(photoView);
			previewMinimap.setFingerPosition(x, y);
		}

		@Override
		public boolean onMove(float x, float y) {
			previewMinimap.setFingerPosition(x, y);
			return false; // stamp handle
		}

		@Override
		public void onUp(float x, float y, boolean multiTouch) {
			previewMinimap.hide();
		}

		@Override
		public void onMultiDown(MotionEvent e) {
			previewMinimap.hideImmediately();
		}

		@Override
		public void onMoveAfterStampUpdate(float x, float y) {
			previewMinimap.setStampObject(beautyCtrlHolder.getStampController().getFocusedStamp());
			decoMenuLayout.bringToFront();
		}

		@Override
		public void onMultiUp() {
		}
	};
	
	/**
	 * Listener used outside touch and face-area modes; it only reports pinch gestures.
	 */
	private final EditGestureListener.BeautyTouchListener defaultListener = new EditGestureListener.BeautyTouchListener() {
		@Override
		public void onDown(float x, float y) {
		}

		@Override
		public boolean onMove(float x, float y) {
			return false;
		}

		@Override
		public void onUp(float x, float y, boolean multiTouch) {
		}

		@Override
		public void onMultiDown(MotionEvent e) {
		}

		@Override
		public void onMoveAfterStampUpdate(float x, float y) {
		}

		@Override
		public void onMultiUp() {
			sendNStat("pinch");
		}	
	}; 

	/**
	 * Ignored while the progress dialog is up, so a second tap cannot queue another end-of-session
	 * job. The zoom after OK reads the tool type before the save job finishes, while it is still
	 * set.
	 */
	private final View.OnClickListener bottomMenuBarButtonsListenerForTouchOperation = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (! isProgressDialogShowing()) {
				if (v.getId() == R.id.beauty_bottom_menubar_ok_btn) {
					sendNStat("okbutton");
					endTouchOperation(true);
					
					if (beautyModel.faceRegion == null) {
						zoomAnimation(1.1f);
					} else {
						if (currentTouchOperationUIType == TouchOperationUIType.TOUCH_VOLUMIZE) {
							zoomAnimation(1.0f); 
						} else {
							faceScaleZoom();		
						}
					}
				} else {
					sendNStat("cancelbutton");
					endTouchOperationWithPopup();
				}
			}
		}
	};

	private final View.OnClickListener bottomMenuBarButtonsListenerForFaceAreaSetting = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.beauty_bottom_menubar_ok_btn) {
				sendNStat("setokbutton");
				endFaceAreaSetting(true);
			} else {
				sendNStat("setcancelbutton");
				endFaceAreaSetting(false);
			}
		}
	};
	
	public static void setDebug(boolean debug) {
		BeautyCtrlImpl.debug = debug;
	}

	/**
	 * A user change of radius restores the strength stored for that level and redraws the brush
	 * circle.
	 */
	private final SeekBar.OnSeekBarChangeListener touchRadiusSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			sendNStat("areaslider");
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int level, boolean fromUser) {
			LOG.debug("currentRadius=" + level + " fromUser=" + fromUser);
			if (fromUser) {
				int strength = currentTouchStrengthArray[level];
				touchStrengthSeekBar.setProgress(strength);
				setTouchCircleRadiusAndStrength(level, strength);
			}
		}
	};

	/**
	 * The stored strength for the current radius level is updated only when the user releases the
	 * slider.
	 */
	private final SeekBar.OnSeekBarChangeListener touchStrengthSeekBarChangeListener = new PopupSeekBar.OnPopupSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int level = touchRadiusSeekBar.getLevel();
			currentTouchStrengthArray[level] = seekBar.getProgress();
			sendNStat("strengthslider");
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			LOG.debug("currentStrength=" + progress + " fromUser=" + fromUser);
			
			if (fromUser) {
				setTouchCircleRadiusAndStrength(touchRadiusSeekBar.getLevel(), progress);
			}
		}
		
		@Override
		public View onCreateView(Context context) {
			return PopupSeekBarHelper.inflatePopupLayout(context);
		}
		
		@Override
		public void onUpdateView(View v, PopupSeekBar seekBar) {
			TextView tv = (TextView)v;
			String filterName = v.getResources().getString(R.string.beauty_touch_strength);
			int percent = seekBar.getProgress() * 100 / seekBar.getMax();
			tv.setText(filterName + " " + percent + "%");
		}
	};
	
	public void setOnBeautyStatusChangeListener(OnBeautyStatusChangeListener onBeautyStatusChangeListener) {
		this.onBeautyStatusChangeListener = onBeautyStatusChangeListener;
	}
	
	/**
	 * Pairs the level and balance seek bars of one auto type. isApplied is true when the level is
	 * above zero or the balance is off its midpoint.
	 */
	private static class AutoOperationTypeHolder {
		private final SeekBar levelSeekBar;
		private final SeekBar balanceSeekBar;
		
		public AutoOperationTypeHolder(SeekBar levelSeekBar,
				SeekBar balanceSeekBar) {
			this.levelSeekBar = levelSeekBar;
			this.balanceSeekBar = balanceSeekBar;
		}
		
		public boolean isApplied() {
			return (levelSeekBar != null && levelSeekBar.getProgress() > 0)
				|| (balanceSeekBar != null && balanceSeekBar.getProgress() != AUTO_TYPE_BALANCE_MID);
		}
	}
	
	@Override
	public void resetSeekBar() {
		colorEffectController.resetProgress();
	}
	
	@Override
	public void setIsAutoModified(boolean isAutoChange) {
		this.isAutoChange = isAutoChange;
	}

	@Override
	public boolean isModifiedByUser() {
		return ! isAutoChange;
	}
	
	/**
	 * Shared listener for auto sliders. A drag reapplies the filter on every user change, but only
	 * the last snapshot is added to the undo history when the drag ends.
	 */
	private abstract class AutoTypeSeekBarChangeListener extends TolerantOnPopupSeekBarChangeListener {
		public AutoTypeSeekBarChangeListener(final String nStatItemCode) {
			super(new SeekBar.OnSeekBarChangeListener() {
				private Snapshot snapshot;
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					snapshot = null;
					// Starting a drag closes the part overlay first. If the overlay refuses to
					// close because no part is checked, the drag is cancelled.
					if (faceSlimmingDetailOverlay.getVisibility() == View.VISIBLE) {
						if (! hideFaceSlimmingDetail(false)) {
							((PopupSeekBar)seekBar).cancelTracking();
						}
					}
				}
	
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser) {
						LOG.debug("onProgressChanged type=" + progress);
						snapshot = applyAutoOperationLevelAndBalance(AutoOperationUIType.class.cast(seekBar.getTag()));
					}
				}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (snapshot != null) {
						addUndoForAutoType(snapshot);
					}
					sendNStat(nStatItemCode);
				}
			});
		}
		
		@Override
		public View onCreateView(Context context) {
			return PopupSeekBarHelper.inflatePopupLayout(context);
		}
	}
	
	/**
	 * Default listener so status reports need no null check before a real listener is set.
	 */
	class NullOnBeautyStatusChangeListener implements OnBeautyStatusChangeListener {
		@Override
		public void onStatusChanged(Status status) {
		}
	}
	
	public interface OnBeautyStatusChangeListener {
		public static enum Status {
			RUNNING, FINISH
		}
		
		void onStatusChanged(Status status);
	}
	
	/**
	 * Maps each face part to its filter type and event item code. The order must match the
	 * children of both part selectors.
	 */
	enum FaceSlimmingDetail {
		HEAD(CosmeticFilter.AutoOperationType.HEAD_SMALL, "headpart"), 
		BONE(CosmeticFilter.AutoOperationType.BONE_SMALL, "cheekbonepart"), 
		FACE(CosmeticFilter.AutoOperationType.FACE_SMALL, "cheekpart"), 
		CHIN(CosmeticFilter.AutoOperationType.CHIN_SMALL, "chinpart");
		
		final CosmeticFilter.AutoOperationType type;
		final String nStatItemCode;
		
		private FaceSlimmingDetail(
				CosmeticFilter.AutoOperationType type, String nStatItemCode) {
			this.type = type;
			this.nStatItemCode = nStatItemCode;
		}
	}
	
	/**
	 * Holds an auto type's seek bars for bulk enabling and popup hiding. Either bar may be null.
	 */
	static class AutoUiHolder {
		public PopupSeekBar  levelSeekBar;
		public PopupSeekBar  balanceSeekBar;
		
		public void setEnabled(boolean enabled) {
			if (levelSeekBar != null) {
				levelSeekBar.setEnabled(enabled);
			}
			if (balanceSeekBar != null) {
				balanceSeekBar.setEnabled(enabled);
			}
		}
		
		public void hide() {
			if (levelSeekBar != null) {
				levelSeekBar.hidePopupImmediately();
			}
			if (balanceSeekBar != null) {
				balanceSeekBar.hidePopupImmediately();
			}
		}
	}
	
	/**
	 * Filled by initAutoType in the constructor; instance initializers run before the constructor
	 * body, so the list exists by then.
	 */
	private List<AutoUiHolder>  autoUiHolderList = new ArrayList<>();
}
