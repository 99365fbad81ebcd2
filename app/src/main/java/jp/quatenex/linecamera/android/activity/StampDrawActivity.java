/*
 * Runs the hand-drawn stamp screen. Callers start it through the static helpers, which pack the
 * photo size, a background-support flag and the edit mode into the intent. onCreate reads these
 * back, limits the height to the preview layout height, sizes the picture view and builds a
 * StampDrawController, which then receives back presses, saved state and brush results. On each
 * resume, if background support was requested and no photo is held yet, a cached combined photo is
 * loaded off the UI thread. The photo is handed to the controller and drawn as the background
 * view's drawable on the UI thread.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;

import com.nhn.android.common.image.filter.FilterOasisRenderer;
import com.squareup.otto.Bus;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.MemoryCacheHandler;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyExecutor;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.BusAware;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.helper.PreviewLayoutHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.otto.MainThreadBus;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrl;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrlImpl;
import jp.quatenex.linecamera.android.crop.resource.ShapeResourceParser;
import jp.quatenex.linecamera.android.crop.resource.ShapeResourceParserImpl;
import jp.quatenex.linecamera.android.edit.brush.BrushEffectInfo;
import jp.quatenex.linecamera.android.edit.brush.BrushTabType;
import jp.quatenex.linecamera.android.edit.filter.HandyFilterImpl;
import jp.quatenex.linecamera.android.edit.model.EditConst;
import jp.quatenex.linecamera.android.edit.stamp.draw.StampDrawController;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;

/**
 * 手書きスタンプ描画Activity
 */
public class StampDrawActivity extends BaseActivity implements BusAware {
	
    // parameter
    public static final String PARAM_PHOTO_WIDTH = "photoWidth";
    public static final String PARAM_PHOTO_HEIGHT = "photoHeight";
    public static final String PARAM_SUPPORT_PHOTO_BG = "supportPhotoBG";
    public static final String PARAM_DECO_EDIT_TYPE = "editMode";
    
    // result
    public static final String RESULT_PHOTO_URI = "resultPhotoUri";
    public static final String RESULT_STAMP_CENTER = "resultStampCenter";
    
    /**
     * Default width and height used when the launching intent lacks the size extras.
     */
    public static final int RESIZE_PHOTO_SIZE = 640;
    
    /**
     * Request code for the brush picker; onActivityResult uses it to tell brush results apart from
     * the history screen's results.
     */
    public static final int REQ_CODE_SELECT_BRUSH = 101;
    
    private int photoWidth;
    private int photoHeight;
    /**
     * Background photo; once it holds a live bitmap, preparePhotoImageAsync skips reloading on
     * later resumes. It is written on a worker thread in preparePhotoImage and read on the UI
     * thread.
     */
    private SafeBitmap photoImg;

    private StampDrawController stampDrawController;
    private TooltipCtrl tooltipCtrl;
    /**
     * Bus handed out through getBus to BusAware consumers.
     */
    Bus bus = new MainThreadBus();
    /**
     * Assigned on a worker thread by load().
     */
    ShapeResourceParser parser;
    
    public static void startActivityForResult(Fragment fragment, int photoWidth, int photoHeight, boolean supportPhotoBG, EditMode editMode) {
    	Intent intent = new Intent(fragment.getActivity(), StampDrawActivity.class);
    	setIntent(intent, photoWidth, photoHeight, supportPhotoBG, editMode);
    	fragment.startActivityForResult(intent, EditConst.REQ_CODE_STAMP_DRAW);
    }
    
    public static void startActivityForResult(Activity activity, int photoWidth, int photoHeight, boolean supportPhotoBG, EditMode editMode) {
    	Intent intent = new Intent(activity, StampDrawActivity.class);
    	setIntent(intent, photoWidth, photoHeight, supportPhotoBG, editMode);
    	activity.startActivityForResult(intent, EditConst.REQ_CODE_STAMP_DRAW);
    }
    
    /**
     * Writes the four launch extras under the PARAM_ keys that onCreate reads back; editMode
     * travels as a Serializable.
     */
    public static void setIntent(Intent intent, int photoWidth, int photoHeight, boolean supportPhotoBG, EditMode editMode) {
    	intent.putExtra(PARAM_PHOTO_WIDTH, photoWidth);
    	intent.putExtra(PARAM_PHOTO_HEIGHT, photoHeight);
    	intent.putExtra(PARAM_SUPPORT_PHOTO_BG, supportPhotoBG);
    	intent.putExtra(PARAM_DECO_EDIT_TYPE, editMode);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルバーを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Must follow requestWindowFeature, because Android requires window features to be
        // requested before content is set.
        setContentView(R.layout.camera_stamp_draw_layout);
        // パラメータ受け取り
        Intent intent = getIntent();
        // Missing extras fall back to RESIZE_PHOTO_SIZE, giving 640 by 640.
        photoWidth = intent.getIntExtra(PARAM_PHOTO_WIDTH, RESIZE_PHOTO_SIZE);
        photoHeight = intent.getIntExtra(PARAM_PHOTO_HEIGHT, RESIZE_PHOTO_SIZE);

        // HeightがPreviewLayout以上の場合はPreviewLayoutに合わせる
        int previewHeight = PreviewLayoutHelper.calcPreviewLayoutHeight(this);
        // Only the height is clamped and the width is kept, so a 640x900 photo with a preview
        // height of 800 becomes 640x800.
        if(photoHeight > previewHeight) {
        	photoHeight = previewHeight;
        }
        
        // Runs after clamping so that the view gets the final height.
        initView();
        
        tooltipCtrl = new TooltipCtrlImpl(this, getWindow().getDecorView());
        EditMode editMode = (EditMode)intent.getSerializableExtra(PARAM_DECO_EDIT_TYPE);
        
        FilterOasisRenderer renderer = (FilterOasisRenderer) findViewById(R.id.renderer);
        // tooltipCtrl must exist before this call, and the controller must exist before
        // initLastSelectedBrushTab, whose background task uses it.
        stampDrawController = new StampDrawController(this, tooltipCtrl, photoWidth, photoHeight, editMode, new HandyFilterImpl(renderer));
        
        initLastSelectedBrushTab();
    }
    /**
     * Sets the picture container to the photo size in pixels and asks for a new layout pass.
     */
    private void initView() {
    	View pictureImg = findViewById(R.id.picture_image_parent);
    	pictureImg.getLayoutParams().width = photoWidth;
    	pictureImg.getLayoutParams().height = photoHeight;
    	pictureImg.requestLayout();
    }
    
    private void initLastSelectedBrushTab() {
    	// Off the UI thread, switches the last selected brush tab to HISTORY if either brush
    	// history or my-stamp brush history has any entry; otherwise the controller keeps its own
    	// default. Both callbacks are empty, so a failure is silently ignored.
    	DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
    		@Override
    		protected boolean executeDbWork() {
    			DBContainer cameraDB = DBContainer.instance();
        		HistoryDao historyDBUtil = cameraDB.historyDao; 
                if (!historyDBUtil.getBrushList().isEmpty() || !historyDBUtil.getMyStampBrushList().isEmpty()) {
                	stampDrawController.setLastSelectedBrushTab(BrushTabType.HISTORY);
                }
                return true;
    		}

    		@Override
    		protected void onSucceeded() {
    		}

    		@Override
    		protected void onFailed() {
    		}
    	};
    	dbTask.execute();
    }
    
    @Override
    public void onUserInteraction() {
    	// Any touch or key hides every tooltip before the normal handling.
    	tooltipCtrl.hideAll();
    	super.onUserInteraction();
    }
    
    @Override
    public void onBackPressed() {
    	// Tooltips get the first chance to consume Back. The controller acts only when they don't,
    	// and super is never called here, so closing the screen is up to the controller.
    	if(!tooltipCtrl.onBackPressed()) {
    		stampDrawController.onBackPressed();
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The brush tab type is applied for any request and result code, including a cancel, as
		// long as data is present; it is null when that extra is absent.
		if (data != null) {
			BrushTabType tabType = (BrushTabType)data.getSerializableExtra("brushTapType");
			stampDrawController.setLastSelectedBrushTab(tabType);
			
			if (resultCode == RESULT_OK) {
				// The history screen's result intent is passed unchanged to this activity's own
				// caller, and then this screen closes.
				if (requestCode == StampHistoryActivity.REQ_CODE_STAMP_HISTORY) {
					setResult(resultCode, data);
					finish();
				} else if (requestCode == REQ_CODE_SELECT_BRUSH) {
					BrushEffectInfo brushEffect =(BrushEffectInfo)data.getSerializableExtra("brushEffect");
					stampDrawController.onSelectBrushEffect(brushEffect);
					// Zero means no image id was supplied, so the style button image stays as it
					// is.
					int imageId = data.getIntExtra("brushEffectImageId", 0);
					if (imageId != 0) {
						stampDrawController.setStyleBtnImageResource(imageId);
					}
				}
			}
		}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// The controller restores from the same bundle it filled in onSaveInstanceState.
    	stampDrawController.onRestoreInstanceState(savedInstanceState);
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Called on every resume; the guard inside makes repeated calls return at once after a
    	// successful load. Refreshing the history button here also covers returning from the
    	// history screen.
    	preparePhotoImageAsync();
    	stampDrawController.initHistoryBtn();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	stampDrawController.onSaveInstanceState(outState);
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onDestroy() {
    	// Tooltips are hidden before the controller is torn down.
    	tooltipCtrl.hideAll();
    	
    	stampDrawController.onDestory();
        super.onDestroy();
    }
    
    // 背景レイヤー用Bitmapの準備（非同期）
    private void preparePhotoImageAsync() {
    	if (SafeBitmap.getBitmapSafely(photoImg) != null) {
    		return;
    	}

    	// 背景レイヤをサポートしない場合は読み込まない
    	boolean supportPhotoBG = getIntent().getBooleanExtra(PARAM_SUPPORT_PHOTO_BG, false); 
    	// When the flag is false, nothing is loaded and the controller never receives a photo.
    	if (supportPhotoBG) {
	        // The cache lookups in preparePhotoImage run on HandyExecutor, off the UI thread.
	        HandyExecutor.execute(new Runnable() {
	            @Override
	            public void run() {
	            	preparePhotoImage();
	            }
	        });
    	}
    }
    
    // 背景レイヤー用Bitmapの準備（同期）
    private void preparePhotoImage() {
        BeanContainer beanContainer = BeanContainerImpl.instance();
        // 元画像取得(Cache)
        ImageMemoryCacherImpl memCache = (ImageMemoryCacherImpl) beanContainer.getBean("bigImageMemoryCacher", MemoryCacheHandler.class);
        // Tries the memory cache first. On a miss it tries the file cache with the same fixed key.
        photoImg = memCache.getSafeBitmapFromCache("combinedPhotoURIForStampDraw");

        if (SafeBitmap.getBitmapSafely(photoImg) == null) {
        	ImageFileCacherImpl noResouceCache = (ImageFileCacherImpl) beanContainer.getBean("noResourceImageFileCacher", ImageFileCacher.class);
        	photoImg = noResouceCache.getSafeBitmapFromCache("combinedPhotoURIForStampDraw");   
        }
        
        // If both caches miss, photoImg stays empty and the next onResume tries again.
        if (SafeBitmap.getBitmapSafely(photoImg) != null) {
        	stampDrawController.setPhotoImage(photoImg);

        	// 背景設定
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			View bgImageGLView = findViewById(R.id.stamp_draw_bg_photo);
        			// Checked again inside the posted Runnable, because it runs later on the UI
        			// thread.
        			if(bgImageGLView != null && SafeBitmap.getBitmapSafely(photoImg) != null) {
        				bgImageGLView.setBackgroundDrawable(new BitmapDrawable(getResources(), photoImg.getBitmap()));
        			}
        		}
        	});
        }
    }
    
	/**
	 * Parses the stamp brush preview shape resource on a worker thread behind a progress task; the
	 * parsed state stays in parser and the result callback ignores the outcome.
	 */
	public void load() {
		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() {
				parser = new ShapeResourceParserImpl(StampDrawActivity.this, R.raw.stamp_draw_brush_preview);
				parser.run();
				return true;
			}
			
			@Override
			public void onResult(boolean res, Exception e) {
			}
        });
        task.executeOnMultiThreaded();
	}
	
	@Override
	public Bus getBus() {
		return bus;
	}
}
