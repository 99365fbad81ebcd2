/*
 * Runs the photo stamp crop screen. It loads the chosen image through CropHelper and lets the user
 * cut it out in one of two ways: a preset shape picked from a horizontal thumbnail list, or a
 * free-drawn path. The cut-out is written to the output URI given in the launch intent. The bitmap
 * load callback starts the crop view, and only after that does a background task parse the shape
 * resource into paths. Until that task finishes, shape selections, restores and a Next press are
 * parked in pending fields behind a progress dialog, and the task's result handler replays them.
 * Saving crops, scales and stores the bitmap inside a progress task. It then either returns a
 * BorderParam and the edit state to the caller, or hands the BorderParam to CropBorderActivity and
 * relays that activity's result.
 */
package jp.quatenex.linecamera.android.crop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.utils.exception.OutOfMemoryException;
import jp.quatenex.common.android.utils.helper.BitmapHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.OnDefaultSeekBarChangeListener;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.bitmap.loader.BitmapLoader;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.activity.param.BorderParam;
import jp.quatenex.linecamera.android.activity.param.PhotoStampEditParam;
import jp.quatenex.linecamera.android.activity.param.PhotoStampParam;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.helper.AnimationHelper;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.PreviewLayoutHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressDialog;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.util.StorageUtil;
import jp.quatenex.linecamera.android.common.widget.SeekBarCompat;
import jp.quatenex.linecamera.android.common.widget.horizontallist.HorizontalListView;
import jp.quatenex.linecamera.android.crop.adapter.ShapeCropThumbAdapter;
import jp.quatenex.linecamera.android.crop.helper.CropHelper;
import jp.quatenex.linecamera.android.crop.helper.Util;
import jp.quatenex.linecamera.android.crop.model.BorderResult;
import jp.quatenex.linecamera.android.crop.model.CropRatio;
import jp.quatenex.linecamera.android.crop.model.ShapeCropPathItem;
import jp.quatenex.linecamera.android.crop.model.ShapeCropThumbItem;
import jp.quatenex.linecamera.android.crop.model.ShapeCropThumbProperties;
import jp.quatenex.linecamera.android.crop.resource.PathItem;
import jp.quatenex.linecamera.android.crop.resource.ShapeItem;
import jp.quatenex.linecamera.android.crop.resource.ShapeResourceParser;
import jp.quatenex.linecamera.android.crop.resource.ShapeResourceParserImpl;
import jp.quatenex.linecamera.android.crop.view.CropImageView;
import jp.quatenex.linecamera.android.crop.view.CropImageView.CropMode;
import jp.quatenex.linecamera.android.crop.view.FreeDrawPreviewMinimap;
import jp.quatenex.linecamera.android.crop.view.FreeDrawView;
import jp.quatenex.linecamera.android.crop.view.FreeDrawView.FreeDrawMode;
import jp.quatenex.linecamera.android.crop.view.HighlightView;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.shooting.model.ExifLocation;

/**
 * Screen that crops a photo stamp in two crop modes, PHOTO_STAMP_NORMAL for preset shapes and
 * PHOTO_STAMP_FREE for free drawing, both driven through the shared CropImageView. Free drawing
 * has three sub-modes: DOT, DRAWING and CURVE, and CURVE has its own smoothing seekbar panel.
 */
@SuppressLint("ClickableViewAccessibility")
public class CropPhotoStampActivity extends BaseActivity implements EditModeAware{
	
	
	/**
	 * NStat area code used for every event when the screen is not opened from live mode;
	 * getBorderParam also compares against AREA_CODE_LPC to set fromLiveMode.
	 */
	public static final String AREA_CODE_PSC = "cmr_psc";
	public static final String AREA_CODE_LPC = "cmr_lpc";
	
	/**
	 * Request code for CropBorderActivity; onActivityResult only handles this code.
	 */
	private static final int REQ_CODE_SHAPE_CROP = 0;

	/**
	 * Name of the boolean intent extra that onCreate reads to choose between the two area codes.
	 */
	public static final String PARAM_FROM_LIVE_MODE = "fromLiveMode";
	
	/**
	 * Bundle keys for the thumbnail list scroll offset and selected index, written in
	 * onSaveInstanceState and read in onRestoreInstanceState.
	 */
	private static final String PARAM_FIRST_VISIBLE_SCROLL_POS= "paramFirstVisibleScrollPos";
	private static final String PARAM_SELECTED_POSITION= "paramSelectedPosition";
	
	/**
	 * Event names indexed by thumbnail position; the click listener sends one only when the
	 * position is inside these 16 entries.
	 */
	private static final String[] SHAPE_ITEM_NCLICK_NAME = {"square", "squareround", "circle", "triangle", "diamond",
		"diamondcut", "star", "star16", "heart", "brokenheart", "postage", "trapezium", "balloon1", "balloon2",
		"cloud", "flower"};
	
	/**
	 * Seekbar midpoint, treated as the unmodified curve setting; any other progress marks the
	 * curve buttons as selected.
	 */
	public static final int DEFAULT_PROGRESS = 50;
	private static final int MAX_PROGRESS = 100;
	/**
	 * Scale factor in the curve divide-value formula in initCurveEditViews.
	 */
	private static final float DIVIDE_NUM_PER_PROGRESS = 0.05f;
	
	private CropImageView cropImageView;
	/**
	 * Launch options; onCreate replaces a missing one with a default instance, so later reads of
	 * it need no null check.
	 */
	private PhotoStampParam photoStampParam;
	/**
	 * Previous edit state used to reopen the screen where the user left off; onCreate ignores it
	 * when restoring from a saved instance state.
	 */
	private PhotoStampEditParam photoStampEditParam; 
	/**
	 * Created by the shape load task; it is null until that task runs, so shape lookups by name
	 * depend on the load having started.
	 */
	private ShapeResourceParser shapeResourceParser;

	private CropHelper cropHelper;
	private HorizontalListView shapeCropListView;
	private ShapeCropThumbAdapter shapeCropThumbAdapter;
	private Button nextBtn;
	private ImageButton shapeCropBtn;
	private ImageButton freeDrawCropBtn;
	private Button dotBtn;
	private Button drawingBtn;
	private Button curveBtn;
	private Button undoBtn;
	private Button clearAllBtn;
	private View curveEditBtnLayout;
	private ImageButton curveEditCloseBtn;
	private SeekBarCompat curveSeekbar;
	private View curveSeekbarLayout;
	
	private Uri imageUri;
	/**
	 * Output location for the cropped bitmap; saveOutput finishes the screen when it is null.
	 */
	private Uri saveUri = null;
	/**
	 * NStat area code chosen in onCreate from the live-mode flag.
	 */
	private String nClickAreaCode;

	/**
	 * Set while a save is in progress; onSaveClicked returns early when it is true, so repeated
	 * Next presses start only one save.
	 */
	public boolean saving;
	
	/**
	 * Position of the thumbnail currently held by a long press, or -1 for none; the touch listener
	 * uses it on ACTION_UP to end the preview.
	 */
	private int longClickedPosition = -1;
	/**
	 * Shape paths keyed by shape name, filled when the shape load task finishes; before that,
	 * updateShapePath finds nothing and does nothing.
	 */
	private HashMap<String, ShapeCropPathItem> shapePathItemHashMap = new HashMap<String, ShapeCropPathItem>();	
	
	/**
	 * Decoded preview of the source image; cropping uses it directly, or alongside region decoding
	 * of imageUri, and onDestroy releases it.
	 */
	public Bitmap previewBitmap;
	
	/**
	 * Shape selection requested while the shape load task was still running (-1 and null when
	 * none); applied later by the task's result handler or by the shape crop button.
	 */
	private int remainedShapePathPosition = -1;
	private String remainedShapePathName = null;
	/**
	 * Set when Next is pressed during the shape load so that the load's result handler starts the
	 * save.
	 */
	private boolean reserveSaving = false;
	/**
	 * Lets restore code know whether the crop view already has the bitmap before it asks the view
	 * to display a crop.
	 */
	private boolean bitmapLoadCompleted = false;
	/**
	 * Remembers that the curve seekbar panel was open before leaving CURVE mode, so it can reopen
	 * when CURVE is chosen again; the value is consumed and reset by the curve button and by the
	 * free draw crop button.
	 */
	private boolean prevCurveLayoutVisible = false;
	/**
	 * Chooses between decoding the crop region from imageUri and cropping from previewBitmap;
	 * starts from the platform level and is narrowed at load time by the image format.
	 */
	private boolean ableToRegionDecoding = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.photo_stamp_crop);
		
		// True only on Honeycomb or later; the load callback can still turn it off but never back
		// on.
		ableToRegionDecoding = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		cropImageView = (CropImageView) findViewById(R.id.photo_stamp_image);
		cropImageView.setPreviewMinimap((FreeDrawPreviewMinimap)findViewById(R.id.free_draw_preview_minimap));
		// Touch stays ignored until the bitmap load succeeds, because the load callback is what
		// re-enables it.
		cropImageView.setIgnoreTouchStatus(true);
			
		// Space taken by the bottom menu plus the thumbnail list, passed to CropHelper as a height
		// reserved below the preview.
		int bottomMenuLayoutHeight = ((RelativeLayout.LayoutParams)findViewById(R.id.photo_stamp_crop_bottom_btn_layout).getLayoutParams()).height;
		int bottomListHeight = getResources().getDimensionPixelSize(R.dimen.bottom_list_minimum_height);
		cropHelper = new CropHelper(this, bottomMenuLayoutHeight + bottomListHeight);
		StorageUtil.checkStorage(this);
		
		Intent intent = getIntent();
        
        boolean fromLiveMode = intent.getBooleanExtra("fromLiveMode", false);
        // Live-mode launches report under AREA_CODE_LPC, all others under AREA_CODE_PSC.
        nClickAreaCode = fromLiveMode? AREA_CODE_LPC:AREA_CODE_PSC;
        
        if (StringUtils.isBlank(nClickAreaCode)) {
        	nClickAreaCode = AREA_CODE_PSC;
        }
        
        // Intent data is the source image, EXTRA_OUTPUT is where the cut-out is written, and the
        // two parcelables carry launch options and an optional previous edit state.
        Bundle extra = intent.getExtras();
        if (extra != null) {
        	imageUri 		= intent.getData();
        	saveUri 		= extra.getParcelable(MediaStore.EXTRA_OUTPUT);
        	photoStampParam = extra.getParcelable("photoStampParam");
        	photoStampEditParam = extra.getParcelable("paramPhotoStampEdit");
        }
        
        if(photoStampParam == null){
        	photoStampParam = new PhotoStampParam();
        }
        
        // Initial modes default to shape crop with CURVE drawing; a saved instance state takes
        // priority over the edit param, which in turn overrides the defaults.
        CropMode cropMode = CropMode.PHOTO_STAMP_NORMAL;
        FreeDrawMode freeDrawMode = FreeDrawMode.CURVE;
         
        if(savedInstanceState != null) {
        	cropMode = (CropMode)savedInstanceState.getSerializable("paramCropMode");
        	freeDrawMode = (FreeDrawMode) savedInstanceState.getSerializable("paramFreeDrawMode");
        	// Dropping the edit param here keeps restoreInstanceStateWithEditParam from
        	// overwriting what onRestoreInstanceState brings back from the bundle.
        	photoStampEditParam = null;
        }else if(photoStampEditParam != null){
        	cropMode = photoStampEditParam.cropMode;
        	freeDrawMode = photoStampEditParam.freeDrawMode;
        }
   
        // The mode is set on the view before the buttons are initialised, because
        // initCommonButtons and initCurveEditViews read it to choose their initial selection and
        // visibility.
        cropImageView.setCropMode(cropMode);
        
        LOG.info("CropPhotoStampActivity.onCreate " + photoStampParam);
        
        // The load is started before the views are wired; code that needs the bitmap checks
        // bitmapLoadCompleted, so it works whether the callback arrives before or after the rest
        // of onCreate.
        loadBitmap();
        
        initCropImageLayout();
        initCommonButtons();
        initFreeDrawCropButtons(freeDrawMode);
        initCurveEditViews(freeDrawMode);
        setCropMenuLayout();
        
        // Applies the previous edit state last, after the list, adapter and seekbar it writes to
        // exist.
        restoreInstanceStateWithEditParam(photoStampEditParam);
	}
	
	private void loadBitmap() {
		bitmapLoadCompleted = false;
		// Loads the source image; the last argument asks CropHelper to allow region decoding.
		cropHelper.loadBitmap(imageUri, new CropHelper.OnBitmapLoadListener() {

			@Override
			public void onLoadCompleted(Bitmap bitmap, ExifLocation location, boolean isRegionDecodableFormat) {
				// Region decoding stays on only when both the platform and the decoded image
				// format allow it.
				ableToRegionDecoding = ableToRegionDecoding && isRegionDecodableFormat;
				bitmapLoadCompleted = true;
				previewBitmap = bitmap;
				LOG.debug("ableToRegionDecoding = " + ableToRegionDecoding + ", isRegionDecodableFormat = " + isRegionDecodableFormat);
				// An unusable bitmap ends the screen with a warning before the crop view or shape
				// loading is started.
				if (!cropHelper.checkAvailableBitmap(previewBitmap)) {
					CustomToastHelper.showWarn(CropPhotoStampActivity.this, R.string.photo_load_error);
					finish();
					return;
				} 
				
				// Order matters: the 1:1 ratio is set, the view receives the bitmap, and only then
				// does the shape parse start, so isRunningShapePathLoadTask is false (task still
				// null) until this point.
				setDefaultRatio();
				startCrop();
				loadShapePath();
				cropImageView.setIgnoreTouchStatus(false);
			}
		}, ableToRegionDecoding);
	}
	
	private void initCropImageLayout() {
		PreviewLayoutHelper.adjustPreviewLayoutHeight(cropImageView, this);
		Resources resources = getResources();
		shapeCropListView = (HorizontalListView) findViewById(R.id.photo_stamp_crop_thumb_list);
		shapeCropListView.setItemGap(resources.getDimensionPixelSize(R.dimen.shape_crop_thumb_item_gap));
		shapeCropListView.setLastItemPaddingRight((resources.getDimensionPixelSize(R.dimen.shape_crop_thumb_last_item_padding)));
		shapeCropListView.setOuterPadding(resources.getDimensionPixelSize(R.dimen.horizontal_listview_outer_padding));
		
		shapeCropThumbAdapter = new ShapeCropThumbAdapter(this);
		shapeCropListView.setAdapter(shapeCropThumbAdapter);
		shapeCropListView.setOnItemClickListener(listViewItemClickListener);
		shapeCropListView.setOnTouchListener(listViewItemTouchListener);
		shapeCropListView.setOnItemLongClickListener(listViewItemLongClickListener);
	}
	
	/**
	 * Shows exactly one of the two bottom menus for the current crop mode; the slide-in animation
	 * runs only when the menu was not already visible, so repeated calls do not replay it.
	 */
	private void setCropMenuLayout() {
		View normalLayout = findViewById(R.id.photo_stamp_crop_thumb_list); 
		View freeDrawLayout = findViewById(R.id.photo_stamp_crop_free_draw_layout);
		CropMode cropMode = cropImageView.getCropMode();
				
		if(cropMode == CropMode.PHOTO_STAMP_FREE)	{
			normalLayout.setVisibility(View.GONE);			
			if(freeDrawLayout.getVisibility() != View.VISIBLE){
				AnimationHelper.switchVerticalityAnimation(freeDrawLayout, true);
				freeDrawLayout.setVisibility(View.VISIBLE);
			}
 		}else{
 			freeDrawLayout.setVisibility(View.GONE);
 			if(normalLayout.getVisibility() != View.VISIBLE){
 				AnimationHelper.switchVerticalityAnimation(normalLayout, true);
 				normalLayout.setVisibility(View.VISIBLE);
 			}
		}
	}
	
	private void initCommonButtons() {
		nextBtn = (Button) findViewById(R.id.photo_stamp_next);
		ResType.BG.apply(nextBtn,Option.RIPPLE_DEEPCOPY,StyleGuide.NEXT_BTN);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(getEditMode(), nClickAreaCode, "nextbutton");
				CropMode cropMode =  cropImageView.getCropMode();
				if(cropMode == CropMode.PHOTO_STAMP_FREE){
					cropImageView.saveFreeDrawCropDisplayInfo();
				}else{
					cropImageView.saveShapeCropDisplayInfo(shapeCropThumbAdapter.getSelectedItemName());
				}
				
				// When shapes are still loading, the save is deferred: the dialog blocks the UI
				// and the load's result handler calls onSaveClicked.
				if(isRunningShapePathLoadTask()){
					showShapePathLoadDialog();
					reserveSaving = true;
				}else{
					onSaveClicked();
				}
				
			}
		});
		
		View cancelBtn = findViewById(R.id.photo_stamp_cancel);
		ResType.BG.apply(cancelBtn,Option.RIPPLE_DEEPCOPY,StyleGuide.CANCEL_BTN);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(getEditMode(), nClickAreaCode, "cancelbutton");
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// Any mode other than PHOTO_STAMP_NORMAL selects the free draw button instead.
		boolean isShapeCropMode = cropImageView.getCropMode() == CropMode.PHOTO_STAMP_NORMAL;
		
		shapeCropBtn = (ImageButton) findViewById(R.id.photo_stamp_normal_crop);
		shapeCropBtn.setSelected(isShapeCropMode);
		shapeCropBtn.setOnClickListener(shapeCropBtnClickListener);
		
		freeDrawCropBtn = (ImageButton) findViewById(R.id.photo_stamp_free_draw_crop);
		freeDrawCropBtn.setSelected(!isShapeCropMode);
		freeDrawCropBtn.setOnClickListener(freeDrawCropBtnClickListener);
		
		ResType.IMAGE.apply(StyleGuide.SELECTABLE_FG2, shapeCropBtn, freeDrawCropBtn);
		ResType.IMAGE.apply(StyleGuide.FG02_05, this, R.id.min_slider_iv, R.id.max_slider_iv );
    }
	
	
	/**
	 * Wires the free draw sub-mode buttons and the undo and clear buttons. Exactly one of DOT,
	 * DRAWING and CURVE is selected at a time, and the view reports through the menu listener
	 * whether undo, clear all and Next are enabled.
	 */
	private void initFreeDrawCropButtons(FreeDrawMode freeDrawMode){

		cropImageView.setFreeDrawMode(freeDrawMode);
		cropImageView.setOnFreeDrawMenuStatusChangeListener(freeDrawMenuStautsCahngeListener);
		
		dotBtn = (Button) findViewById(R.id.free_draw_dot_btn);
		dotBtn.setSelected(freeDrawMode == FreeDrawMode.DOT);
		dotBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Records whether the curve panel is open before it is hidden, so returning to
				// CURVE can reopen it.
				setPrevCurveLayoutVisibility();
				
				dotBtn.setSelected(true);
				drawingBtn.setSelected(false);
				curveBtn.setSelected(false);
				setCurveEditLayoutAndBtnVisibility(false, false, false);
				cropImageView.setFreeDrawMode(FreeDrawMode.DOT);
			}
		});
		
		drawingBtn = (Button) findViewById(R.id.free_draw_drawing_btn);
		drawingBtn.setSelected(freeDrawMode == FreeDrawMode.DRAWING);
		drawingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				setPrevCurveLayoutVisibility();
				
				dotBtn.setSelected(false);
				drawingBtn.setSelected(true);
				curveBtn.setSelected(false);
				setCurveEditLayoutAndBtnVisibility(false, false, false);
				cropImageView.setFreeDrawMode(FreeDrawMode.DRAWING);
			}
		});
		
		curveBtn = (Button) findViewById(R.id.free_draw_curve_btn);
		curveBtn.setSelected(freeDrawMode == FreeDrawMode.CURVE);
		curveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				dotBtn.setSelected(false);
				drawingBtn.setSelected(false);
				curveBtn.setSelected(true);
				// Reopens the panel if it was open when CURVE was left; otherwise shows only the
				// button that opens it. The remembered flag is then cleared.
				setCurveEditLayoutAndBtnVisibility(prevCurveLayoutVisible, !prevCurveLayoutVisible, false);
				prevCurveLayoutVisible = false;
				cropImageView.setFreeDrawMode(FreeDrawMode.CURVE);
			}
		});
		
		undoBtn = (Button) findViewById(R.id.free_draw_undo_btn);
		undoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cropImageView.undoForFreeDraw();
			}
		});
		
		clearAllBtn = (Button) findViewById(R.id.free_draw_clear_all_btn);
		clearAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cropImageView.clearAllForFreeDraw();
			}
		});
		
		ResType.TOP_DRAWABLE.apply(StyleGuide.SELECTABLE_FG, dotBtn,drawingBtn, curveBtn, undoBtn, clearAllBtn);	
	}

	
	/**
	 * Sets up the curve smoothing controls: a panel with the seekbar, a close button and a reset
	 * button, plus a small button that opens the panel. The crop view can also open the panel
	 * through OnCurveEditorOpenListener.
	 */
	private void initCurveEditViews(FreeDrawMode freeDrawMode) {
		
		cropImageView.setOnCurveEditorOpenListener(new OnCurveEditorOpenListener() {
			
			@Override
			public void open() {
				setCurveEditLayoutAndBtnVisibility(true, false, true);
			}
		});
		
		curveSeekbarLayout = findViewById(R.id.curve_seekbar_layout);
		curveEditCloseBtn = (ImageButton) findViewById(R.id.curve_close_btn);
		curveEditCloseBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing hides the panel and shows the opener button again, with animation.
				setCurveEditLayoutAndBtnVisibility(false, true, true);
			}
		});
		ResType.IMAGE.apply(curveEditCloseBtn, StyleGuide.SELECTABLE_FG);
		ResType.BG.apply(curveEditCloseBtn, Option.DEEPCOPY, StyleGuide.BG01_01_95, StyleGuide.LINE01_01);
		ResType.BG.apply(findViewById(R.id.curve_seekbar_bottom_layout), Option.DEEPCOPY, StyleGuide.BG01_01_95, StyleGuide.LINE01_01);
		
		curveSeekbar = (SeekBarCompat) findViewById(R.id.curve_seekbar);
		SkinStyleHelper.updateProgressHighligtedSeekBar(getResources(), curveSeekbar);
		curveSeekbar.setMax(MAX_PROGRESS);
		curveSeekbar.setOnSeekBarChangeListener(new OnDefaultSeekBarChangeListener(){
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				curveEditCloseBtn.setSelected(progress != DEFAULT_PROGRESS);
				
				// Progress 0 would divide by zero in the formula below, so it passes 0 as the
				// divide value directly.
				if(progress == 0){
					cropImageView.setFreeDrawCurveDivideVal(progress);
				}else{
					// Worked values: progress 50 gives tolerance 1 and 0.05*1*50+2 = 4.5, progress
					// 25 gives 0.05*2*75+2 = 9.5, progress 10 gives 0.05*5*90+2 = 24.5, and
					// progress 100 gives 0.05*0.5*0+2 = 2. Lower progress therefore gives larger
					// values, and every nonzero progress stays at or above 2.
					float tolerance = (float)DEFAULT_PROGRESS / (float)progress;
					float val = DIVIDE_NUM_PER_PROGRESS * tolerance *(MAX_PROGRESS - progress) + 2;
					cropImageView.setFreeDrawCurveDivideVal(val); 
				}
				
			}
		});
		
		// Setting the default progress runs onProgressChanged, which pushes the matching divide
		// value (4.5) to the view before the user touches the bar.
		curveSeekbar.setProgress(DEFAULT_PROGRESS);
		
		curveEditBtnLayout = findViewById(R.id.curve_edit_btn_layout);
		// The opener button starts visible only in free draw mode with CURVE selected; the panel
		// itself starts hidden.
		setCurveEditLayoutAndBtnVisibility(false, cropImageView.getCropMode() == CropMode.PHOTO_STAMP_FREE && freeDrawMode== FreeDrawMode.CURVE, false);
		
		curveEditBtnLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setCurveEditLayoutAndBtnVisibility(true, false, true);
			}
		});
		ResType.IMAGE.apply(StyleGuide.SELECTABLE_FG, this, R.id.curve_edit_btn);
		ResType.BG.apply(findViewById(R.id.curve_edit_btn), Option.DEEPCOPY, StyleGuide.BG01_01_95, StyleGuide.LINE01_01);
		
		Button curveResetBtn = (Button) findViewById(R.id.curve_reset_btn);
		curveResetBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				curveSeekbar.setProgress(DEFAULT_PROGRESS);
			}
		});
		ResType.TEXT.apply(StyleGuide.SIMPLE_FG, curveResetBtn);
		ResType.BG.apply(curveResetBtn, Option.DEEPCOPY, StyleGuide.BG01_01_95, StyleGuide.LINE01_01);
	}
	
	/**
	 * Sticky OR: once the panel has been seen open, the flag stays true until a CURVE selection or
	 * a switch into free draw consumes it.
	 */
	private void setPrevCurveLayoutVisibility(){
		prevCurveLayoutVisible = prevCurveLayoutVisible || curveSeekbarLayout.getVisibility() == View.VISIBLE;
	}
		
	/**
	 * Sets the panel (visible) and the opener button (btnVisible) independently, changing each
	 * only when its state actually differs. The opener's selected state then shows whether the
	 * curve setting is away from the default.
	 */
	private void setCurveEditLayoutAndBtnVisibility(boolean visible, boolean btnVisible,  boolean withAnimation){
		
		if(btnVisible){
			if(curveEditBtnLayout.getVisibility() != View.VISIBLE){
				curveEditBtnLayout.setVisibility(View.VISIBLE);
			}
		}else{
			if(curveEditBtnLayout.getVisibility() == View.VISIBLE){
				curveEditBtnLayout.setVisibility(View.GONE);
			}	
		}
		
		if(visible){
			if(curveSeekbarLayout.getVisibility() != View.VISIBLE){
				setCurveEidtLayoutVisibility(visible, withAnimation);
			}
		}else{
			if(curveSeekbarLayout.getVisibility() == View.VISIBLE){
				setCurveEidtLayoutVisibility(visible, withAnimation);
			}	
		}
		
		curveEditBtnLayout.setSelected(curveSeekbar.getProgress() != DEFAULT_PROGRESS);
				
	}
	
	/**
	 * Hides with INVISIBLE rather than GONE, so the panel stays laid out and its top and bottom
	 * still give its height as the animation distance next time.
	 */
	private void setCurveEidtLayoutVisibility(boolean visible, boolean withAnimation){
		if(withAnimation){
			AnimationHelper.switchVerticalityAnimationWithDelta(curveSeekbarLayout,
					curveSeekbarLayout.getBottom() - curveSeekbarLayout.getTop(), visible, null);
		}
		curveSeekbarLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Shows the named shape only when its path is already in the map; before the shape load
	 * finishes, the call has no effect.
	 */
	private void updateShapePath(String displayName) {
		ShapeCropPathItem item = shapePathItemHashMap.get(displayName);
		if(item != null){
			HighlightView hv = cropImageView.getHighlightView();
			hv.setShapePathItem(item);
			cropImageView.displayShapeCrop(displayName);
		}
	}
	
	/**
	 * Moves the adapter selection and the displayed shape together.
	 */
	private void updateShapeInfo(int position, String displayName) {
		shapeCropThumbAdapter.setSelectedIndex(position);
		updateShapePath(displayName);
	}
	
	private HandyAsyncTaskEx shapePathLoadTask;
	
	private void loadShapePath() {
		// Parses R.raw.shapes in the background and gathers one ShapeItem per thumbnail, in
		// THUMB_ITEMS order. The list is filled in executeExceptionSafely and read in onResult.
		shapePathLoadTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			
			ArrayList<ShapeItem> shapeItemList = new ArrayList<ShapeItem>();
			
			@Override
			public boolean executeExceptionSafely() {
				shapeResourceParser = new ShapeResourceParserImpl(CropPhotoStampActivity.this, R.raw.shapes);
				shapeResourceParser.run();

				for(ShapeCropThumbItem item : ShapeCropThumbProperties.THUMB_ITEMS){
					ShapeItem shapeItem = shapeResourceParser.getShapeItemByName(item.name);
					shapeItemList.add(shapeItem);
				}
				
				return true;
			}
			
			@Override
			public void onResult(boolean res, Exception e) {
				// Builds the paths first, so the pending selection or the deferred save below can
				// use them.
				setShapePathHashMap(shapeItemList);
				// A pending shape selection is applied here, except in free draw mode, where it
				// stays for the shape crop button to apply. Only when there is no pending
				// selection does a reserved save start. All pending fields are cleared afterwards
				// and the progress dialog is closed.
				if(remainedShapePathPosition != -1 && !StringUtils.isBlank(remainedShapePathName)){
					CropMode cropMode = cropImageView.getCropMode();
					if(cropMode != CropMode.PHOTO_STAMP_FREE){
						updateShapeInfo(remainedShapePathPosition, remainedShapePathName);
					}
				}else if(reserveSaving){
					onSaveClicked();
				}
				
				remainedShapePathPosition = -1;
				remainedShapePathName = null;
				reserveSaving = false;
				dismissShapePathLoadDialog();
			}
		});
		
		shapePathLoadTask.executeOnMultiThreaded();
	}
	
	/**
	 * The first thumbnail item gets an empty path with zero width and height. Every other item
	 * appends each PathItem's points to a single Path using that item's path type, together with
	 * the shape's declared size.
	 */
	private void setShapePathHashMap(ArrayList<ShapeItem> shapeItemList) {	
		for(ShapeItem shapeItem : shapeItemList){
			Path path = new Path();
			if(TextUtils.equals(shapeItem.name, ShapeCropThumbProperties.THUMB_ITEMS[0].name)){
				shapePathItemHashMap.put(shapeItem.name, new ShapeCropPathItem(path,0,0));
			}else{
				for(PathItem item : shapeItem.pathList){
					item.pathType.buildPath(path, item.pointList);
				}
				shapePathItemHashMap.put(shapeItem.name, new ShapeCropPathItem(path, shapeItem.width, shapeItem.height));
			}
		}
	}
	
	/**
	 * False before the task is created and after it finishes, so callers treat "not started" like
	 * "done".
	 */
	private boolean isRunningShapePathLoadTask(){
		return shapePathLoadTask != null && shapePathLoadTask.getStatus() != AsyncTask.Status.FINISHED;
	}
	
	private SimpleProgressDialog shapePathLoadDialog;
	private void showShapePathLoadDialog(){
		shapePathLoadDialog = SimpleProgressDialog.show(this);
	}
	
	private void dismissShapePathLoadDialog(){
		// Clears the reference, so a second dismiss does nothing.
		if(shapePathLoadDialog != null){
			shapePathLoadDialog.dismiss();
			shapePathLoadDialog = null;
		}
	}
	
	private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(SHAPE_ITEM_NCLICK_NAME.length > position){
				NStatHelper.sendEvent(getEditMode(), nClickAreaCode, SHAPE_ITEM_NCLICK_NAME[position]);
			}
			
			// The shape name travels as the tag on the thumbnail image view.
			View imgView = view.findViewById(R.id.shape_crop_thumb_image);
			String displayName = (String)imgView.getTag();
			// While shapes load, the click is parked in the pending fields and replayed by the
			// load's result handler.
			if(isRunningShapePathLoadTask()) {
				remainedShapePathPosition = position;
				remainedShapePathName = displayName;
				showShapePathLoadDialog();
			}else{
				// Stores the outgoing shape's display state before switching, so it can be shown
				// again when that shape is reselected.
				cropImageView.saveShapeCropDisplayInfo(shapeCropThumbAdapter.getSelectedItemName());
				updateShapeInfo(position, displayName);
			}
		}
	};
	
	/**
	 * A long press previews a shape without changing the selection: on the selected item it starts
	 * the highlight view's preview mode, and on another item it shows that item's path. Returning
	 * false while shapes load leaves the event unconsumed.
	 */
	private AdapterView.OnItemLongClickListener listViewItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean consumed = true;
			
			if(isRunningShapePathLoadTask()) {
				showShapePathLoadDialog();
				consumed = false;
			}else{
				longClickedPosition = position;
				
				int selectedIndex = shapeCropThumbAdapter.getSelectedIndex();
				if(position == selectedIndex){
					HighlightView hv = cropImageView.getHighlightView();
					hv.startPreviewMode();
				}else{
					cropImageView.saveShapeCropDisplayInfo(shapeCropThumbAdapter.getSelectedItemName());

					String displayName = shapeCropThumbAdapter.getItemName(position);
					updateShapePath(displayName);
				}
			}
			
			return consumed;
		}
	};
	
	/**
	 * Ends a long-press preview on finger release and returns false, so the list still receives
	 * the events for scrolling and clicks. For the selected item it leaves preview mode; for any
	 * other item it restores the selected shape's path and clears the long-press position.
	 */
	private View.OnTouchListener listViewItemTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Masking the action lets pointer-indexed actions compare correctly against ACTION_UP.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				if(longClickedPosition != -1) {
					int selectedIndex = shapeCropThumbAdapter.getSelectedIndex();
					if(selectedIndex == longClickedPosition){
						HighlightView hv = cropImageView.getHighlightView();
						hv.endPreviewMode();
					}else{
						String displayName = shapeCropThumbAdapter.getSelectedItemName();
						updateShapePath(displayName);
						longClickedPosition = -1;
					}
				}
				break;
			}
			
			return false;
		}
	};
	
	/**
	 * Switches from free draw to shape crop; it does nothing if shape crop is already active.
	 */
	private View.OnClickListener shapeCropBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(cropImageView.getCropMode() != CropMode.PHOTO_STAMP_NORMAL) {
				// Saves the free draw state and remembers the curve panel state before hiding the
				// curve controls.
				cropImageView.saveFreeDrawCropDisplayInfo();
				setPrevCurveLayoutVisibility();
				
				shapeCropBtn.setSelected(true);
				freeDrawCropBtn.setSelected(false);
				setCurveEditLayoutAndBtnVisibility(false, false, false);
				// Re-enables Next, since the free draw view may have disabled it through the menu
				// listener.
				freeDrawMenuStautsCahngeListener.onChangeNextMenu(true);
				cropImageView.setCropMode(CropMode.PHOTO_STAMP_NORMAL);
				setCropMenuLayout();

				// Applies a shape chosen during the shape load, which the load's result handler
				// skipped while free draw was active.
				if(remainedShapePathPosition != -1 && !StringUtils.isBlank(remainedShapePathName)){
					updateShapeInfo(remainedShapePathPosition, remainedShapePathName);
				}

				cropImageView.displayShapeCrop(shapeCropThumbAdapter.getSelectedItemName());
			}
		}
	};
	
	
	/**
	 * Switches from shape crop to free draw, saving the shape state first; it does nothing if free
	 * draw is already active.
	 */
	private View.OnClickListener freeDrawCropBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(cropImageView.getCropMode() != CropMode.PHOTO_STAMP_FREE) {
				cropImageView.saveShapeCropDisplayInfo(shapeCropThumbAdapter.getSelectedItemName());

				shapeCropBtn.setSelected(false);
				freeDrawCropBtn.setSelected(true);
				cropImageView.setCropMode(CropMode.PHOTO_STAMP_FREE);
				setCropMenuLayout();
				
				FreeDrawMode mode = cropImageView.getFreeDrawMode();
				// In CURVE mode, restores either the panel or its opener as remembered; other
				// sub-modes hide both.
				if(mode == FreeDrawMode.CURVE){
					setCurveEditLayoutAndBtnVisibility(prevCurveLayoutVisible, !prevCurveLayoutVisible, false);
					prevCurveLayoutVisible = false;
				}else{
					setCurveEditLayoutAndBtnVisibility(false, false, false);
				}

				cropImageView.displayFreeDrawCrop();
			}
		}
	};
	
	/**
	 * Receives enable states from the free draw view for the undo, clear all and Next buttons.
	 */
	private FreeDrawView.OnMenuStatusChangeListener freeDrawMenuStautsCahngeListener = new FreeDrawView.OnMenuStatusChangeListener() {
		
		@Override
		public void onChangeUndoMenu(boolean enable) {
			undoBtn.setEnabled(enable);
		}
		
		@Override
		public void onChangeClearAllMenu(boolean enable) {
			clearAllBtn.setEnabled(enable);
		}
		
		@Override
		public void onChangeNextMenu(boolean enable) {
			nextBtn.setEnabled(enable);
		}
	};
	

	/**
	 * Callback through which the crop view asks the activity to open the curve seekbar panel.
	 */
	public interface OnCurveEditorOpenListener {
		void open();
	}

	@Override
	public void onBackPressed() {
        // Uses the overload without an edit mode, unlike the button events.
        NStatHelper.sendEvent(nClickAreaCode, "backbutton");
		super.onBackPressed();
	}
	
	/**
	 * Every load starts at a 1:1 aspect ratio.
	 */
	private void setDefaultRatio() {
		CropRatio cropRatio = CropRatio.ONE_TO_ONE;
		cropImageView.setAspectRatio(cropRatio.aspectX, cropRatio.aspectY, false);
	}

	private void startCrop() {
		// The view must hold the bitmap before computeDefaultRatio runs; free draw mode then also
		// needs its display refreshed.
		cropImageView.setImageBitmapResetBase(previewBitmap, true);
		cropImageView.computeDefaultRatio();
		
		if(cropImageView.getCropMode() == CropMode.PHOTO_STAMP_FREE){
			cropImageView.displayFreeDrawCrop();
		}
	}

	/**
	 * Turns the image 180 degrees about its centre, which mirrors it both vertically and
	 * horizontally at once.
	 */
	private Bitmap getVerticalFlipBitmap(Bitmap croppedImage) {
		Matrix matrix = new Matrix();
		matrix.postRotate(180, croppedImage.getWidth() / 2, croppedImage.getHeight() / 2);
		croppedImage = BitmapEx.createBitmap(croppedImage, 0, 0, croppedImage.getWidth(), croppedImage.getHeight(), matrix, true);
		return croppedImage;
	}
	
	/**
	 * Starts the save unless one is already running. The progress task crops, scales, checks and
	 * writes the bitmap, then shows an error toast or continues to processShapeCropAction.
	 */
	private void onSaveClicked() {
		if (saving) {
			return;
		}
		
		// Marks saving and blocks crop view touches until the task finishes.
		setSavingStatus(true);
		
		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {
			Bitmap croppedImage;
			@Override
			public boolean executeExceptionSafely() throws Exception {
				boolean success = false;
				croppedImage = getCroppedImage();
				Bitmap resultImage = getResultImage(croppedImage);
				// Releases the intermediate bitmap when scaling produced a new one, leaving only
				// one bitmap alive.
				if(croppedImage != resultImage){
					BitmapHelper.releaseBitmapSafely(croppedImage);
					croppedImage = resultImage;
				}
				
				// saveOutput runs only after the bitmap passes the availability check, so the
				// result is true only when both succeed.
				return cropHelper.checkAvailableBitmap(croppedImage) && saveOutput(croppedImage) ? true : success;
			}
			
			@Override
			public void onResult(boolean result, Exception e) {
				if(!result){
					setSavingStatus(false);
					int resId = R.string.failed_to_save_photo_for_editing;
					// Out-of-memory failures get their own message; every other failure uses the
					// generic save error.
					if(e instanceof OutOfMemoryException){
						resId = R.string.exception_out_of_memory;
					}
					CustomToastHelper.showWarn(CropPhotoStampActivity.this, resId);
				}else {
					processShapeCropAction();
				}
			}
		});
		
		task.executeOnMultiThreaded();
	}
	
	/**
	 * Free draw crops along the drawn path; shape crop crops the highlighted rectangle with its
	 * rotation and flip.
	 */
	private Bitmap getCroppedImage() throws Exception {
		Bitmap croppedImage;
		CropMode cropMode = cropImageView.getCropMode();
		
		if(cropMode == CropMode.PHOTO_STAMP_FREE){
			croppedImage = getPathCropImage();
		}else{
			 croppedImage = getTransformationImage();
		}
		
		return croppedImage;
	}
	
	/**
	 * Takes ownership of the bitmap and releases it on both branches. finish is posted with
	 * runOnUiThread, so it runs on the UI thread whichever thread calls this.
	 */
	private boolean saveOutput(Bitmap croppedImage) {
		if (saveUri == null) {
			LOG.error("saveOutput:not defined image url");
			BitmapHelper.releaseBitmapSafely(croppedImage);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					finish();
				}
			});
			return false;
		} else {
			boolean save = BitmapLoader.saveBitmap(croppedImage, saveUri.getPath());
			BitmapHelper.releaseBitmapSafely(croppedImage);
			return save;
		}
	}
	
	/**
	 * Stops with a warning when no shape could be resolved. Otherwise it either returns the
	 * BorderParam and edit state to the caller in crop-only mode, or opens CropBorderActivity,
	 * whose result arrives in onActivityResult.
	 */
	private void processShapeCropAction() {

		BorderParam param = getBorderParam();
		
		if(param.shapeItem == null){
			CustomToastHelper.showWarn(this, R.string.failed_to_load_internal_shape_crop_resource_file);
			setSavingStatus(false);
			return;
		}
		setSavingStatus(false);
		
		if(photoStampParam.isCropOnlyMode){
			Intent intent = new Intent();
			intent.putExtra("border", param);
			intent.putExtra("paramPhotoStampEdit", getEditParam());
			setResult(RESULT_OK, intent);
			finish();
		}else{
			CropBorderActivity.startActivityForResult(this, param, REQ_CODE_SHAPE_CROP);
		}
  	}
	
	/**
	 * Captures the view state for the selected shape, plus the list scroll and selection in shape
	 * mode, or the seekbar progress in free draw CURVE mode, so onCreate can restore the same
	 * screen later.
	 */
	private PhotoStampEditParam getEditParam(){
		PhotoStampEditParam editParam = new PhotoStampEditParam();
		
		cropImageView.makeEditParam(editParam, shapeCropThumbAdapter.getSelectedItemName());
		
		editParam.collageGeneratedTime = photoStampParam.collageStampGeneratedTime;
		
		if(editParam.cropMode == CropMode.PHOTO_STAMP_NORMAL){
			editParam.cropListScrollXPosition = shapeCropListView.getScrollXPosition();
			editParam.cropListSelectedPosition = shapeCropThumbAdapter.getSelectedIndex();
		}else if(editParam.freeDrawMode == FreeDrawMode.CURVE){
			editParam.freeDrawCurveSeekbarProgress = curveSeekbar.getProgress();
		}
		
		return editParam;
	}
	
	/**
	 * Describes the crop for the next step. Both image URIs point at the saved output, the
	 * original URI keeps the source, and the shape comes from either the drawn path or the
	 * selected preset.
	 */
	private BorderParam getBorderParam() {
		BorderParam param = new BorderParam();
		param.originImageUri = imageUri;
		param.imageUri		 = saveUri;
		param.outImageUri	 = saveUri;
		param.borderLastEdit = photoStampParam.borderLastEdit;
		param.fromLiveMode = AREA_CODE_LPC.equals(nClickAreaCode);
		param.editMode = photoStampParam.editMode;
		
		CropMode cropMode = cropImageView.getCropMode();
		
		if(cropMode == CropMode.PHOTO_STAMP_FREE){
			Path path = cropImageView.getCropPath();
			RectF pathRect = new RectF();
			// The path bounds are rounded to integers and used as the clip for a Region, whose
			// bounds give the integer size of the free-drawn shape.
			path.computeBounds(pathRect, true);
			
			Region regionRect = new Region(); 
			regionRect.setPath(path, new Region(Math.round(pathRect.left), Math.round(pathRect.top),
					Math.round(pathRect.right), Math.round(pathRect.bottom))); 
			Rect sizeBounds = regionRect.getBounds();
			
			// Shifts the path points by minus the bounds' left and top, so the shape starts at the
			// origin and fits the width and height above.
			List<PathItem> pathItemList = cropImageView.getCropPathItem(-pathRect.left, -pathRect.top);
			param.shapeItem = new ShapeItem("freeDrawPath", sizeBounds.width(), sizeBounds.height(), pathItemList, false);
		}else{
			param.shapeItem = shapeResourceParser.getShapeItemByName(shapeCropThumbAdapter.getSelectedItemName());
			HighlightView hv = cropImageView.getHighlightView();
			if(param.shapeItem != null){
				// Marks the shape as flipped only for a horizontal flip alone; a vertical flip is
				// applied as a 180-degree turn of the pixels in getTransformationImage.
				param.shapeItem.flipFlag = hv.isHorizontalFlip() && !hv.isVerticalFlip();
			}
		}
		
		return param;
	}
	
	/**
	 * Crops the drawn path's bounding box, either region-decoded from imageUri or cut from
	 * previewBitmap at the box's own size.
	 */
	private Bitmap getPathCropImage() throws Exception{
		Bitmap croppedImage;
		Path path = cropImageView.getCropPath();
		RectF pathRect = new RectF();
		path.computeBounds(pathRect, true);
			
		Region regionRect = new Region(); 
		regionRect.setPath(path, new Region(Math.round(pathRect.left), Math.round(pathRect.top),
				Math.round(pathRect.right), Math.round(pathRect.bottom))); 
		Rect cropRect = regionRect.getBounds();
		
		if(ableToRegionDecoding){
			croppedImage = cropHelper.getRegionCropBitmap(imageUri, previewBitmap, GraphicUtils.rectToRectF(cropRect));
		} else {
			croppedImage = cropHelper.getBaseCropBitmap(previewBitmap, cropRect, cropRect.width(), cropRect.height());
		}
			
		return croppedImage;
	}
	
	private Bitmap getTransformationImage() throws Exception {
		Bitmap croppedImage;
		HighlightView hv = cropImageView.getHighlightView();
		RectF cropRect = hv.getCropRect(); // original photo rect (actual photo size)
		float degrees  = hv.getRotateDegrees(); // rotate degrees
		
		// Region decoding handles the rotation inside CropHelper; the other branch crops from the
		// preview and rotates the result separately.
		if(ableToRegionDecoding){
			croppedImage = cropHelper.getRotatedRegionCropBitmap(imageUri, previewBitmap, cropRect, degrees);
		} else {
			float originalCropWidth = cropRect.width();
			float originalCropHeight = cropRect.height();
			
			// The rectangle is first mapped through the rotation, so the crop taken from the
			// preview covers the whole turned area.
			cropRect = cropHelper.mapRectByDegrees(cropRect, degrees);
			float maxSize = Math.max(cropRect.width(), cropRect.height());
			float limitedScale = 1.0f;
			// Caps the longer side at 1536 pixels: a mapped 3072x2048 area gives scale 0.5 and a
			// 1536x1024 crop, while 1200x800 stays at scale 1.
			if (maxSize > 1536.0f) {
				limitedScale = 1536.0f / maxSize; 
			}
			
			int dstWidth = (int)(cropRect.width() * limitedScale);
			int dstHeight = (int)(cropRect.height() * limitedScale);
			croppedImage = cropHelper.getBaseCropBitmap(previewBitmap, GraphicUtils.roundRect(cropRect), dstWidth, dstHeight);
			if(degrees != 0){
				// After rotation, the result is sized to the unrotated crop at the same scale; for
				// example, an 800x600 crop at scale 0.5 gives 400x300.
				Size dstBitmapSize = new Size(Math.round(originalCropWidth*limitedScale), Math.round(originalCropHeight*limitedScale));
				croppedImage = cropHelper.getRotatedBitmap(croppedImage, dstBitmapSize, degrees);
			} 
		}
	
		if(hv.isVerticalFlip()){
			Bitmap flip = getVerticalFlipBitmap(croppedImage);
			// Releases the unflipped bitmap only when flipping produced a new one.
			if(flip != croppedImage){
				BitmapHelper.releaseBitmapSafely(croppedImage);
			}
			croppedImage = flip;
		}
		
		return croppedImage;

	}

	/**
	 * Scales the crop so its area is at most half the effective target area, and never upscales.
	 * For example, a 2000x1000 crop (area 2,000,000) with a target of 1,000,000 gives sqrt(0.25) =
	 * 0.5, so 1000x500. A target of 0 keeps scale 1.
	 */
	private Bitmap getResultImage(Bitmap croppedImage) {
		float targetScale = 1.0f;
		if (photoStampParam.getEffectiveTargetImageArea() != 0) {
			float area = croppedImage.getWidth()*croppedImage.getHeight();
			targetScale = (float)Math.sqrt(Math.min(1, photoStampParam.getEffectiveTargetImageArea()/area/2)); 
		}
		
		int outputX = (int)(croppedImage.getWidth() * targetScale);  
		int outputY = (int)(croppedImage.getHeight() * targetScale); 

		Bitmap oldCroppedBitmap = croppedImage;
		croppedImage = Util.transform(croppedImage, outputX, outputY, true);
		// Releases the input only when transform returned a different bitmap.
		if(croppedImage != oldCroppedBitmap){
			BitmapHelper.releaseBitmapSafely(oldCroppedBitmap);
		}
		
		return croppedImage;
	}
	
	/**
	 * Keeps the saving flag and crop view touch blocking in step.
	 */
	private void setSavingStatus(boolean savingStatus){
		saving = savingStatus;
		cropImageView.setIgnoreTouchStatus(savingStatus);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The preview bitmap is owned by this screen, and the shape paths are dropped along with
		// it.
		BitmapHelper.releaseBitmapSafely(previewBitmap);
		shapePathItemHashMap.clear();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_CODE_SHAPE_CROP:
			if(resultCode == RESULT_OK){
				// Relays the border result under the same key, in an intent whose action is the
				// output URI string. Any still-running shape load is cancelled before finishing.
				Bundle bundle = new Bundle();
				BorderResult borderResult = data.getParcelableExtra("resultBorder"); 
				bundle.putParcelable("resultBorder", borderResult);
				setResult(RESULT_OK, new Intent(saveUri.toString()).putExtras(bundle));
				dismissShapePathLoadDialog();
				if(isRunningShapePathLoadTask()){
					shapePathLoadTask.cancel();
				}
				finish();
			}
			break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the active mode's display state in the view before the view writes its own state
		// to the bundle.
		CropMode cropMode = cropImageView.getCropMode();
		if(cropMode == CropMode.PHOTO_STAMP_NORMAL){
			cropImageView.saveShapeCropDisplayInfo(shapeCropThumbAdapter.getSelectedItemName());
		}else if(cropMode == CropMode.PHOTO_STAMP_FREE){
			cropImageView.saveFreeDrawCropDisplayInfo();
		}

		cropImageView.onSaveInstanceState(outState);
		outState.putInt(PARAM_FIRST_VISIBLE_SCROLL_POS, shapeCropListView.getScrollXPosition());
		outState.putInt(PARAM_SELECTED_POSITION, shapeCropThumbAdapter.getSelectedIndex());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the view, then the list scroll and selection from the keys written in
		// onSaveInstanceState.
		cropImageView.onRestoreInstanceState(savedInstanceState);
		shapeCropListView.setScrollXPosition(savedInstanceState.getInt(PARAM_FIRST_VISIBLE_SCROLL_POS, 0));
		
		int selectedPosition = savedInstanceState.getInt(PARAM_SELECTED_POSITION);
		shapeCropThumbAdapter.setSelectedIndex(selectedPosition);
		
		String shapeName = shapeCropThumbAdapter.getSelectedItemName();
		
		CropMode cropMode = cropImageView.getCropMode();
		// Free draw can be redisplayed only once the bitmap is in the view.
		if(cropMode == CropMode.PHOTO_STAMP_FREE && bitmapLoadCompleted) {
			cropImageView.displayFreeDrawCrop();
		}
		
		// When the bitmap or shapes are not ready, the selection is parked in the pending fields
		// behind a progress dialog, and the shape load's result handler applies it.
		if(!isRunningShapePathLoadTask() && bitmapLoadCompleted){
			if(cropMode == CropMode.PHOTO_STAMP_NORMAL){
				cropImageView.displayShapeCrop(shapeName);
			}
		}else{
			remainedShapePathPosition = selectedPosition;
			remainedShapePathName = shapeName;
			showShapePathLoadDialog();
		}
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Called only from onCreate, with null whenever a saved instance state exists. It follows the
	 * same display-now-or-defer rule as onRestoreInstanceState, but takes its values from the edit
	 * param.
	 */
	private void restoreInstanceStateWithEditParam(PhotoStampEditParam photoStampEditParam){
		if(photoStampEditParam != null){
			cropImageView.restoreInstanceStateWithEditParam(photoStampEditParam);
			
			if(photoStampEditParam.cropMode == CropMode.PHOTO_STAMP_NORMAL){
				shapeCropListView.setScrollXPosition(photoStampEditParam.cropListScrollXPosition);
				shapeCropThumbAdapter.setSelectedIndex(photoStampEditParam.cropListSelectedPosition);
				
				String shapeName = shapeCropThumbAdapter.getSelectedItemName();
				
				if(!isRunningShapePathLoadTask() && bitmapLoadCompleted){
					if(photoStampEditParam.cropMode == CropMode.PHOTO_STAMP_NORMAL){
						cropImageView.displayShapeCrop(shapeName);
					}
				}else{
					remainedShapePathPosition = photoStampEditParam.cropListSelectedPosition;
					remainedShapePathName = shapeName;
					showShapePathLoadDialog();
				}
			}else{
				CropMode cropMode = cropImageView.getCropMode();
				// Setting the progress runs onProgressChanged, which sends the matching divide
				// value to the view.
				curveSeekbar.setProgress(photoStampEditParam.freeDrawCurveSeekbarProgress);
				if(cropMode == CropMode.PHOTO_STAMP_FREE && bitmapLoadCompleted) {
					cropImageView.displayFreeDrawCrop();
				}
			}
		}
	}

	@Override
	public EditMode getEditMode() {
		return photoStampParam.editMode;
	}
	
}
