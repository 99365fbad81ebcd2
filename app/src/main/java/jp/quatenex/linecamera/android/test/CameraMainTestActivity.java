/*
 * A developer test screen whose public handlers, each taking a View (the signature Android uses
 * for layout-declared click handlers), open app screens with fixed test parameters, flip
 * process-wide debug switches, or seed and clear stored data. The gallery-to-crop flow keeps
 * shared state in channel, cropStrategyType and supportCropRatio: a button builds the channel,
 * onSaveInstanceState and onRestoreInstanceState carry the strategy and ratio across recreation,
 * and onActivityResult offers every result to the rebuilt channel before the superclass.
 * Background work runs through SimpleProgressAsyncTask, which calls executeExceptionSafely first
 * and then onResult. The camera field is opened by one button and released in onDestroy.
 */
package jp.quatenex.linecamera.android.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.CameraImageCacheHelper;
import jp.quatenex.common.android.utils.helper.EditListHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.BitmapFactoryEx;
import jp.quatenex.common.bitmap.loader.BitmapLoader;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.activity.BrushTabActivity;
import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.CustomWebviewActivity;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.FrameShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.HomeActivity;
import jp.quatenex.linecamera.android.activity.ProxyActivity;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.activity.StampDrawActivity;
import jp.quatenex.linecamera.android.activity.StampHistoryActivity;
import jp.quatenex.linecamera.android.activity.StampShopListActivity;
import jp.quatenex.linecamera.android.activity.StampShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.StampShopSectionOrderActivity;
import jp.quatenex.linecamera.android.activity.TextFontDownloadDetailActivity;
import jp.quatenex.linecamera.android.activity.TextTabActivity;
import jp.quatenex.linecamera.android.activity.param.BorderParam;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.activity.param.CropParam;
import jp.quatenex.linecamera.android.activity.param.CropRatioWrapper;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.activity.param.SectionDetailParam;
import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.activity.param.StampShopListParam;
import jp.quatenex.linecamera.android.common.billing.BillingFacade;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.helper.AlbumToCropChannel;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.GalleryStarter;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.SkinController;
import jp.quatenex.linecamera.android.common.skin.SkinType;
import jp.quatenex.linecamera.android.crop.CropBorderActivity;
import jp.quatenex.linecamera.android.crop.CropImageActivity;
import jp.quatenex.linecamera.android.crop.CropPhotoStampActivity;
import jp.quatenex.linecamera.android.crop.model.CropRatio;
import jp.quatenex.linecamera.android.crop.resource.ShapeResourceParser;
import jp.quatenex.linecamera.android.crop.resource.ShapeResourceParserImpl;
import jp.quatenex.linecamera.android.edit.brush.BrushTabType;
import jp.quatenex.linecamera.android.edit.controller.FilterCtrlImpl;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.model.PhotoInputType;
import jp.quatenex.linecamera.android.edit.model.ShopTabGroupStrategy;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.model.TextTabType;
import jp.quatenex.linecamera.android.edit.text.TextColorCtrl;
import jp.quatenex.linecamera.android.gallery.enums.GalleryType;
import jp.quatenex.linecamera.android.gallery.enums.StartMode;
import jp.quatenex.linecamera.android.gallery.util.GalleryIntentBuilder;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionSummary;
import jp.quatenex.linecamera.android.resource.model.SimpleListContainer;
import jp.quatenex.linecamera.android.resource.model.stamp.StampCategory;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionSummary;
import jp.quatenex.linecamera.android.settings.activity.SettingsSkinAndHomeActivity;
import jp.quatenex.linecamera.android.shooting.controller.CameraCtrl;
import jp.quatenex.linecamera.android.shooting.controller.LiveFilter;
import jp.quatenex.linecamera.android.shooting.controller.StickerOverviewBo;

public class CameraMainTestActivity extends BaseActivity {

	/**
	 * Request code for the crop-and-edit launch; the switch in onActivityResult does not match it,
	 * so its result reaches only the channel or the superclass.
	 */
	static final int EDIT_REQ = 10001;

	/**
	 * Request code for CropBorderActivity; onActivityResult logs the returned "resultBorder" extra
	 * when the result is RESULT_OK.
	 */
	static final int BORDER_REQUEST = 1;

	/**
	 * Custom intent action used by onClickTestExternalBtn to start an image capture with an
	 * explicit output file.
	 */
	static final String IMAGE_CAPTURE = "jp.quatenex.linecamera.android.IMAGE_CAPTURE";
	
	/**
	 * Resolved once, when the class is initialised, from the external storage root; the crop,
	 * external-capture and direct photo-stamp launches all write to this one file.
	 */
	static final String TEST_FILE_OUT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/test_out.jpg";
	
	static final LogObject LOG = new LogObject("njapp");
	
	/**
	 * The gallery-to-crop channel for the last channel button pressed; null until one is pressed,
	 * and while null onActivityResult passes results straight to the superclass.
	 */
	AlbumToCropChannel channel;
	/**
	 * Strategy of the current channel, saved across recreation so the channel can be rebuilt in
	 * onRestoreInstanceState.
	 */
	AlbumToCropChannel.StrategyType cropStrategyType;
	/**
	 * Crop ratio of the current channel; on restore it is used only when the strategy is
	 * CROP_ONLY.
	 */
	CropRatioWrapper supportCropRatio;
    
    /**
     * Bundle keys for the two saved fields; the channel object itself is never stored, only the
     * values needed to rebuild it.
     */
    private static final String PARAM_CROP_STRATEGY_TYPE = "paramCropStrategyType";
    private static final String PARAM_SUPPORT_CROP_RATIO = "paramSupportCropRatio";
	
	/**
	 * Supplies test image paths by index; TestImageBuilder.testList.length bounds every index
	 * drawn at random.
	 */
	TestImageBuilder testImgBuilder = new TestImageBuilder();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_test_main_layout);
	}
	
	/**
	 * Only the stored preference changes; nothing is shown from here.
	 */
	public void onClickClearSkinIntro(View v) {
		AppPreferenceAsyncImpl.instance().setWelcomeShown(false);
	}
	
	/**
	 * Asks the gallery for a collage pick of 5 images under request code 1001, which the switch
	 * does not handle.
	 */
	public void onClickMultiSelectAlbumBtn(View v) {
		Intent data = new GalleryIntentBuilder.Builder(this, GalleryType.COLLAGE)
		.isStartWithAnimation(true)
		.startMode(StartMode.NONE)
		.collageCount(5)
		.build();
		
		startActivityForResult(data, 1001);
	}
	
	/**
	 * Wraps GalleryStarter with a failure listener that shows the load-failed error message with
	 * the exception instead of letting it escape.
	 */
	private void startChannel(AlbumToCropChannel channel) {
		GalleryStarter.GalleryStartFailListener failListener = new GalleryStarter.GalleryStartFailListener() {

			@Override
			public void onFailed(Exception ex) {
				CustomToastHelper.showErrorMessage(CameraMainTestActivity.this, R.string.failed_to_load_galley, ex);
			}

		};
		GalleryStarter starter = new GalleryStarter(this, channel, failListener, null);
		starter.start(false);
	}
	
	public void onClickCropOnlyChannelBtn(View v) {
		// Both fields are set before the channel is built so that a state save right after matches
		// the running channel; the ratio is a user-defined 10 by 16.
		cropStrategyType = AlbumToCropChannel.StrategyType.CROP_ONLY;
		supportCropRatio = new CropRatioWrapper(CropRatio.USER_DEFINE, 10, 16);
		channel = new AlbumToCropChannel(this, cropStrategyType, supportCropRatio, null);
		startChannel(channel);
	}
	
	public void onClickThemeBackgroundChannelBtn(View v) {
		// Same 10 by 16 ratio as the crop-only button; the constructor receives the constant,
		// which equals the field just set.
		cropStrategyType = AlbumToCropChannel.StrategyType.THEME_BACKGROUND;
		supportCropRatio = new CropRatioWrapper(CropRatio.USER_DEFINE, 10, 16);
		channel = new AlbumToCropChannel(this, AlbumToCropChannel.StrategyType.THEME_BACKGROUND, supportCropRatio, null);
		startChannel(channel);
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Either value can still be null when no channel button was pressed; Bundle accepts null
    	// for both put calls.
    	outState.putSerializable(PARAM_CROP_STRATEGY_TYPE, cropStrategyType);
    	outState.putParcelable(PARAM_SUPPORT_CROP_RATIO, supportCropRatio);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Android calls this after onStart and delivers onActivityResult just before onResume, so
    	// the channel rebuilt here exists when a pending gallery or crop result arrives.
    	cropStrategyType = (AlbumToCropChannel.StrategyType)savedInstanceState.getSerializable(PARAM_CROP_STRATEGY_TYPE);
    	supportCropRatio = savedInstanceState.getParcelable(PARAM_SUPPORT_CROP_RATIO);
    	// rebuild the channel that was active before the activity was recreated
    	if(cropStrategyType != null) {
	    	// CROP_ONLY is rebuilt with its ratio; every other strategy, or CROP_ONLY without a
	    	// saved ratio, uses the strategy-only constructor, so for THEME_BACKGROUND the 10 by
	    	// 16 ratio passed at first launch is not passed again.
	    	if(cropStrategyType == AlbumToCropChannel.StrategyType.CROP_ONLY && supportCropRatio != null) {
	    		channel = new AlbumToCropChannel(this, supportCropRatio);
	    	}else {
	    		channel = new AlbumToCropChannel(this, cropStrategyType);
	    	}
    	}
    	
        super.onRestoreInstanceState(savedInstanceState);
    }
    
	/**
	 * Plain launches with no extras and no result expected; the next two handlers follow the same
	 * pattern.
	 */
	public void onClickHomeBtn(View v) {
    	Intent intent = new Intent(this, HomeActivity.class);
    	startActivity(intent);
	}
	
	public void onClickHomeThemeSettingBtn(View v) {
    	Intent intent = new Intent(this, SettingsSkinAndHomeActivity.class);
    	startActivity(intent);
	}
	
	public void onClickProxyBtn(View v) {
		Intent intent = new Intent(this, ProxyActivity.class);
    	startActivity(intent);
	}
	
	/**
	 * Crops the first test image into TEST_FILE_OUT_PATH with home, share and save disabled and
	 * capture requested; the CropParam travels in the "crop" extra.
	 */
	public void onClickCropAndEditRequestBtn(View v) {
		Intent intent = new Intent(this, CropImageActivity.class);
		CropParam.Builder builder = new CropParam.Builder(this, intent);

		builder.setInputImageUri(Uri.fromFile(new File(testImgBuilder.getFilePath(0))));

		builder.setOutputImageUri(Uri.fromFile(new File(TEST_FILE_OUT_PATH)));

		CropParam param = new CropParam(builder);
		
		param.ableToGoToHome = false;
		param.ableToGoToShare = false;
		param.captureRequested = true;
		param.ableToSaveImage = false;
		
		intent.putExtra("crop", param);

		startActivityForResult(intent, EDIT_REQ);
		
	}
	
	public void onClickOnAutoShotBtn(View v) {
		// Static switch on CameraCtrl, so it stays in effect for every later camera screen until
		// the process ends or the off button is pressed.
		CameraCtrl.setAutoShotMode(true);
	}
	
	public void onClickOffAutoShotBtn(View v) {
		CameraCtrl.setAutoShotMode(false);
	}
	
	public void onClickOnAutoChageFilterBtn(View v) {
		// Sets both the edit-time and the live-preview filter controllers, keeping the two modes
		// in step; the off handler below clears both.
		FilterCtrlImpl.autoChangeMode = true;
		LiveFilter.Ctrl.autoChangeMode = true;
	}
	
	public void onClickOffAutoChageFilterBtn(View v) {
		FilterCtrlImpl.autoChangeMode = false;
		LiveFilter.Ctrl.autoChangeMode = false;
	}
	
	public void onClickOnAutoSwitchBtn(View v) {
	}
	
	public void onClickOffAutoSwitchBtn(View v) {
	}
	
	public void onClickVirtualPurcahseTestBtn(View v) {
		// Sets the virtual-purchase flag on the shared billing singleton, affecting every later
		// purchase flow in the process.
		BillingFacade.instance().setVirtualPurchase(true);
	}
	
	public void onClickEmulateCameraTopTransparentBtn(View v) {
	}
	
	public void onClickOpenGallery(View v) {
	}
	
	/**
	 * Builds one text entry whose string holds line breaks, so multi-line layout is exercised,
	 * with size 48 and a fill-palette color picker, then opens the font tab with these fixed
	 * arguments and insets.
	 */
	public void onClickTextTabBtn(View v) {
		ArrayList<String> textList = new ArrayList<String>();
		textList.add("test1~\n\n text2");
		TextInfo textInfo = new TextInfo(textList, "", 48, 0x777777, TextColorCtrl.ColorPickerType.FILL_PALETTE);
		TextTabActivity.startActivityForResult(this,
				3,
				EditMode.EDIT,
				TextTabType.FONT,
				1000,
				480 * 480,
				textInfo,
				new Rect(90, 0, 90, 0));
	}
	
	public void onClickBorderBtn(View v) {
		// The raw path is the destination the background step writes before the border screen
		// opens.
		Uri uri = Uri.fromFile(new File("/mnt/sdcard/test.raw"));
		saveBitmapAndRun(uri);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Logged both before and after the switch so the pair brackets the request-specific logs.
		LOG.info(String.format("== onActivityResult (%d, %d)" , requestCode, resultCode));
		
		// The switch only logs: BORDER_REQUEST and 9000, the code shared by the camera and
		// external-capture launches; other codes pass through silently.
		switch(requestCode){
        case BORDER_REQUEST:
        	if (resultCode == RESULT_OK) {
        		LOG.debug("BORDER_REQUEST ok, RESULT_BORDER "+ String.valueOf(data.getParcelableExtra("resultBorder")));
        	} else {
        		LOG.debug("BORDER_REQUEST canceled");
        	}
            break;
        
        case 9000:
        	if (resultCode == RESULT_OK) {
        		LOG.info("CAMERA_REQUEST ok, "+ String.valueOf(data.getParcelableExtra("savedImage")));
        		
        	} else {
        		LOG.info("CAMERA_REQUEST canceled");
        	}
        	break;
		}
		LOG.info(String.format("== onActivityResult (%d, %d)" , requestCode, resultCode));
		// Every result, including the ones logged above, is offered to the channel; the superclass
		// sees it only when there is no channel or the channel returns false.
		if (channel == null || channel.onActivityResult(requestCode, resultCode, data) == false) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * The background step parses the shape resource, decodes the test JPEG, converts it to 32-bit
	 * and saves it to uri's path; on success onResult opens CropBorderActivity on that file with a
	 * named shape and a PNG output path, reporting back under BORDER_REQUEST.
	 */
	void saveBitmapAndRun(final Uri uri) {
		final SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {
			
			// Assigned in the background step and read in onResult, so it depends on
			// executeExceptionSafely running first; the failure branch never touches it, so a null
			// parser after a failed parse is not read.
			ShapeResourceParser parser;

			@Override
			public void onResult(boolean res, Exception ex) {
				if (res == false) {
					CustomToastHelper.showWarn(CameraMainTestActivity.this, "failed to save bitmap");
				} else {
			        BorderParam param = new BorderParam();
			        param.shapeItem = parser.getShapeItemByName("camera_crop_shape11_01");
			        
			        param.imageUri = uri;
			        param.outImageUri = Uri.fromFile(new File("/mnt/sdcard/test_out.png"));
			        
					CropBorderActivity.startActivityForResult(CameraMainTestActivity.this, param, BORDER_REQUEST);
				}
			}

			@Override
			public boolean executeExceptionSafely() {
				parser = new ShapeResourceParserImpl(CameraMainTestActivity.this, R.raw.shapes);
		        parser.run();
				Bitmap bitmap = BitmapFactoryEx.decodeFile("/mnt/sdcard/test.jpg");
				bitmap = BitmapEx.to32bitBitmap(bitmap);
				BitmapLoader.saveBitmap(bitmap, uri.getPath());
				return true;
			}
		});
		task.executeOnMultiThreaded();
	}
	
	public void onClickBorderTestBtn(View v) {
		// Opens the border screen with no parameters, unlike onClickBorderBtn, which supplies an
		// image, shape and output.
		Intent data = new Intent(this, CropBorderActivity.class);
		startActivity(data);		
	}
	
    /**
     * The background step does no work and always returns true; onResult ignores the result and
     * exception and opens the editor on the given file as LC_GALLERY input, after a non-cancelable
     * progress on the file I/O executor.
     */
    private void openImageAsync(final Uri data) {
    	SimpleProgressAsyncTask simpleProgressAsyncTask = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {

			@Override
			public boolean executeExceptionSafely() throws Exception {
				return true;
			}

			@Override
			public void onResult(boolean result, Exception ex) {
    			EditActivity.startActivity(CameraMainTestActivity.this, data, PhotoInputType.LC_GALLERY);
			}
		});
        simpleProgressAsyncTask.setCancelable(false);
        simpleProgressAsyncTask.executeOnExecutor(ThreadingPolicy.FILE_IO_EXECUTOR);
    }
    	

	
	public void onClickTestEditBtn(View v) {
		Uri data = getRandomTestPhotoUri();
    	openImageAsync(data);
	}
	
	public void onClickTestEdit1To1Btn(View v) {
		// Fixed indices let a specific image be chosen: 2 here, 1 for the 3-to-4 button and 0 for
		// the beauty button; each must be below testList.length.
		Uri data = getRandomTestPhotoUri(2);
		openImageAsync(data);
	}
	
	public void onClickTestEdit3To4Btn(View v) {
		Uri data = getRandomTestPhotoUri(1);
		openImageAsync(data);
	}
	
	public void onClickTestBeautyBtn(View v) {
		Uri data = getRandomTestPhotoUri(0);
		openImageAsync(data);
	}
	
	public void onClickTestCameraFromHomeBtn(View v) {
    	// Popup camera under request code 9000, so a successful result is logged with its
    	// "savedImage" extra.
    	CameraParam param = new CameraParam();
    	param.setCameraLaunchType(CameraLaunchType.POPUP);
    	CameraActivity.startActivityForResult(this, param, 9000);
	}
	
	public void onClickClearSticker(View v) {
        // Deletes the stored stickers and marks the in-memory sticker overview as not loaded,
        // matching the now empty table.
        DBContainer.instance().stickerDao.delete();
        StickerOverviewBo.INSTANCE.dbLoaded = false;
	}
	
	public void onClickTestCollageCameraBtn(View v) {
    	CameraParam param = new CameraParam();
    	param.setCameraLaunchType(CameraLaunchType.COLLAGE);
    	// Collage camera under request code 7, which the switch does not handle.
    	CameraActivity.startActivityForResult(this, param, 7);
	}
	
	public void onClickTestExternalBtn(View v) {
		Intent intentCamera = new Intent(IMAGE_CAPTURE); 
		// The capture writes to TEST_FILE_OUT_PATH; using 9000 routes the result through the same
		// log branch as the in-app camera.
		intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(TEST_FILE_OUT_PATH)));
		startActivityForResult(intentCamera, 9000);
	}
	
	public void onClickTestStampHistoryBtn(View v) {
		StampHistoryActivity.startActivityForResult(this, HistoryType.MYSTAMP_PHOTO);
	}
	
	public void onClickTestBeautyProfileBtn(View v) {
    	CameraParam param = new CameraParam();
    	// Beauty entry mode with 1:1 preferred, returning under 9000 like the other camera
    	// launches.
    	param.setEntryModeType(CameraParam.EntryModeType.BEAUTY);
    	param.setRatioOneToOnePrefered(true);
    	CameraActivity.startActivityForResult(this, param, 9000);
	}
	
	public void onClickCollage(View v) {
		// Uses the default EditParam constructor and assumes it provides a non-null cameraParam;
		// the next handler passes a fresh CameraParam and also enables collage test mode.
		EditParam editParam = new EditParam();
		editParam.cameraParam.setCameraLaunchType(CameraLaunchType.NULL);
		editParam.editMode = EditMode.COLLAGE;
		editParam.photoInputType = PhotoInputType.COLLAGE;
		EditActivity.startActivity(this, editParam);
	}

	public void onClickTestCollage(View v) {
		EditParam editParam = new EditParam(new CameraParam());
		editParam.cameraParam.setCameraLaunchType(CameraLaunchType.NULL);
		editParam.editMode = EditMode.COLLAGE;
		editParam.photoInputType = PhotoInputType.COLLAGE;
		editParam.isCollageTestMode = true;
		EditActivity.startActivity(this, editParam);
	}
	
	/**
	 * A new Random each call; nextInt returns 0 up to testList.length - 1, so with 5 images the
	 * index is 0 to 4.
	 */
	private Uri getRandomTestPhotoUri() {
		     Random random = new Random();
		     int randomNum = random.nextInt(TestImageBuilder.testList.length);
		     return Uri.parse("file://" + testImgBuilder.getFilePath(randomNum));
		 }

	private Uri getRandomTestPhotoUri(int index) {
	    return Uri.parse("file://" + testImgBuilder.getFilePath(index));
	}
	
	private SafeBitmap getRandomTestPhotoBitmap() {
	     Random random = new Random();
	     int randomNum = random.nextInt(TestImageBuilder.testList.length);
	     return loadTestPhotoBitmap(randomNum);
	}
	
	/**
	 * Decodes the file, converts it to a 32-bit bitmap and wraps it in a SafeBitmap tagged
	 * "testMainPhoto".
	 */
	private SafeBitmap loadTestPhotoBitmap(int index) {
		Bitmap bitmap = BitmapFactoryEx.decodeFile(testImgBuilder.getFilePath(index));
		bitmap = BitmapEx.to32bitBitmap(bitmap);
		SafeBitmap safeBitmap = new SafeBitmap(bitmap, "testMainPhoto");
		return safeBitmap;
	}
	
	public void onClickTestStampShopBtn(View v) {
		// Opens the stamp shop at the paid tab in edit mode with request code 0.
		ShopTabParam param = new ShopTabParam(ShopType.STAMP, 
				new TabScrollPosition(StampTabType.PAID, null), 
				EditMode.EDIT);
		ShopTabActivity.startActivityForResult(this, 0, param);
	}
	
	public void onClickTestStampShop2Btn(View v) {
		// Scrolls to the sponsor category; the third TabScrollPosition argument is passed as the
		// fixed value 2130.
		ShopTabParam param = new ShopTabParam(ShopType.STAMP, 
				new TabScrollPosition(StampTabType.SPONSOR.getCategoryId(), null, 2130L), 
				EditMode.EDIT);
		ShopTabActivity.startActivityForResult(this, 0, param);
	}
	
	/**
	 * When the character category is already in the overview container the order screen opens at
	 * once with request code 3000; otherwise the overview is loaded in the background first.
	 */
	public void onClickTestStampEditBtn(View v) {
		BeanContainer container = BeanContainerImpl.instance();
		final StampOverviewBo overViewBo = container.getBean(StampOverviewBo.class);
		final StampCategory category = overViewBo.getContainer().getCategoryById(StampTabType.CHARACTER.getCategoryId());
		if (category != null) {
			StampShopSectionOrderActivity.startActivityForResult(CameraMainTestActivity.this, 3000, getSimpleListContainer(category), StampShopSectionOrderActivity.class);
		} else {
			SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {

				@Override
				public boolean executeExceptionSafely() throws Exception {
					// The listener does nothing; onResult re-reads the container and does not rely
					// on these callbacks.
					overViewBo.load(new OnLoadListener(){

						@Override
						public void onException(Exception ex) {
						}

						@Override
						public void onDataLoaded() {
						}
					});
					return true;
				}

				@Override
				public void onResult(boolean result, Exception ex) {
					StampCategory category = overViewBo.getContainer().getCategoryById(StampTabType.CHARACTER.getCategoryId());
					// Still missing after the load means the overview is unavailable, so a warning
					// replaces the launch.
					if (category == null) {
						CustomToastHelper.showWarn(CameraMainTestActivity.this, "failed to load stamp overview");
						return;
					}
					StampShopSectionOrderActivity.startActivityForResult(CameraMainTestActivity.this, 3000, getSimpleListContainer(category), StampShopSectionOrderActivity.class);
				}});
			task.executeOnMultiThreaded();
		}
	}
	
	public void onClickTestFrameShopBtn(View v) {
		// Frame shop at the paid tab; the stamp tab slot of TabScrollPosition is null.
		ShopTabParam param = new ShopTabParam(ShopType.FRAME, 
				new TabScrollPosition(null, FrameTabType.PAID), 
				EditMode.EDIT);
		ShopTabActivity.startActivityForResult(this, 0, param);
	}
	
	public void onClickTestFrameShop2Btn(View v) {
		// Frame sponsor category with the fixed third argument 214.
		ShopTabParam param = new ShopTabParam(ShopType.FRAME, 
				new TabScrollPosition(null, FrameTabType.SPONSOR.getCategoryId(), 214L), 
				EditMode.EDIT);
		ShopTabActivity.startActivityForResult(this, 0, param);
	}
	
	/**
	 * Runs the same steps as onClickTestStampEditBtn: the character stamp category from
	 * StampOverviewBo is ordered in StampShopSectionOrderActivity with request code 3000.
	 */
	public void onClickTestFrameOrderEditBtn(View v) {
		BeanContainer container = BeanContainerImpl.instance();
		final StampOverviewBo overViewBo = container.getBean(StampOverviewBo.class);
		final StampCategory category = overViewBo.getContainer().getCategoryById(StampTabType.CHARACTER.getCategoryId());
		if (category != null) {
			StampShopSectionOrderActivity.startActivityForResult(CameraMainTestActivity.this, 3000, getSimpleListContainer(category), StampShopSectionOrderActivity.class);
		} else {
			SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {

				@Override
				public boolean executeExceptionSafely() throws Exception {
					overViewBo.load(new OnLoadListener(){

						@Override
						public void onException(Exception ex) {
						}

						@Override
						public void onDataLoaded() {
						}
					});
					return true;
				}

				@Override
				public void onResult(boolean result, Exception ex) {
					StampCategory category = overViewBo.getContainer().getCategoryById(StampTabType.CHARACTER.getCategoryId());
					if (category == null) {
						CustomToastHelper.showWarn(CameraMainTestActivity.this, "failed to load stamp overview");
						return;
					}
					StampShopSectionOrderActivity.startActivityForResult(CameraMainTestActivity.this, 3000, getSimpleListContainer(category), StampShopSectionOrderActivity.class);
				}});
			task.executeOnMultiThreaded();
		}
	}
	
	/**
	 * Copies each stamp summary, in order, into a list typed by the base class so the container's
	 * element type is AbstractSectionSummary; a category with no sections yields an empty
	 * container.
	 */
	private SimpleListContainer<? extends AbstractSectionSummary> getSimpleListContainer(StampCategory category) {
		List<AbstractSectionSummary> list = new ArrayList<AbstractSectionSummary>();
		for (StampSectionSummary sectionSummary : category.getSectionSummaries()) {
			list.add(sectionSummary);
		}
		return new SimpleListContainer<AbstractSectionSummary>(list);
	}
	
	public void onClickSelectThemeBtn(View v) {
		// Items are placed by ordinal, so a dialog position maps straight back through
		// SkinType.values()[which].
		CharSequence[] items = new CharSequence[SkinType.values().length];
		for (SkinType type : SkinType.values()) {
			// the currently selected skin is marked with "*"
			items[type.ordinal()] =  (type.equals(BasicPreferenceAsyncImpl.instance().getSkinType()) ? "*" : "") + type.toString();
		}

		AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Default_Dialog))
				.setTitle("select theme type").setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SkinType type = SkinType.values()[which];
						SkinController.INSTANCE.setSkin(type);
					}
				}).create();

			dialog.show();
	}
	
	public void onClickSelectProcessPolicyBtn(View v) {
	}
	
	public void onClickTestBrushBtn(View v) {
		TestBrushActivity.startActivity(this);
	}
	
	public void onClickBrushBtn(View v) {
		// Opens the simple brush tab with the list height computed for this screen.
		BrushTabActivity.startActivity(this, 2,
				EditMode.EDIT,
				BrushTabType.SIMPLE,
				EditListHelper.getComputedListHeight(this));
	}

	public void onClickStampDrawTestBtn(View v) {
		// Opens stamp drawing on a 640 by 640 canvas in edit mode.
		StampDrawActivity.startActivityForResult(this, 640, 640, false, EditMode.EDIT);
	}
	
	public void onClickTestClearImageMemoryCacheBtn(View view) {
		// Clears the camera image memory cache with the flag false.
		CameraImageCacheHelper.clearMemoryCache(false);
	}
	
	public void onClickStampSectionDetailBtn(View view) {
		// Default section id; it is replaced by the number typed in the field when it parses.
		long sectionId = 1964;
		// Any exception keeps the default: an empty or non-numeric field throws
		// NumberFormatException, so typing "abc" opens section 1964.
		try {
			EditText sectionIdEt = (EditText) findViewById(R.id.stamp_section_id_et);
			sectionId = Long.parseLong(sectionIdEt.getText().toString());
		} catch (Exception e) {
		}
		SectionDetailParam param = new SectionDetailParam(ResourceType.STAMP, sectionId);
		StampShopSectionDetailActivity.startActivity(this, param,StampShopSectionDetailActivity.class);
	}
	
	public void onClickFrameSectionDetailBtn(View view) {
		// Same fallback pattern as the stamp detail: 191 unless the field holds a valid long.
		long sectionId = 191;
		try {
			EditText sectionIdEt = (EditText) findViewById(R.id.frame_section_id_et);
			sectionId = Long.parseLong(sectionIdEt.getText().toString());
		} catch (Exception e) {
			
		}
		SectionDetailParam param = new SectionDetailParam(ResourceType.FRAME, sectionId);
		FrameShopSectionDetailActivity.startActivity(this, param, FrameShopSectionDetailActivity.class);
	}
	
	public void onClickStoreDetailBtn(View view) {
		int id = 19;
		// Integer.parseInt also rejects values outside the int range, so a number above 2147483647
		// falls back to 19.
		try {
			EditText idEt = (EditText) findViewById(R.id.store_id_et);
			id = Integer.parseInt(idEt.getText().toString());
		} catch (Exception e) {
			
		}
		Intent intent = new Intent(this, StampShopListActivity.class);
		// The store list carries a stamp shop tab parameter at the paid tab with the HOME grouping
		// strategy, passed in the "shopListParam" extra.
		StampShopListParam storeParam = StampShopListParam.buildStoreParam(id, 
				new ShopTabParam(ShopType.STAMP, new TabScrollPosition(StampTabType.PAID, null), ShopTabGroupStrategy.HOME, EditMode.EDIT, false));
		intent.putExtra("shopListParam", storeParam);
		startActivity(intent);
	}

	public void onClickTextFontDownloadDetail(View view) {
		// Opens the font download detail for the fixed id 120 in edit mode.
		TextFontDownloadDetailActivity.startActivity(this, 120L, EditMode.EDIT);
	}

	
	
	/**
	 * Held between onClickOpenCameraBtn and onDestroy; at most one open camera is kept here.
	 */
	Camera camera = null;
	
	public void onClickOpenCameraBtn(View v) {
		// Releasing first means repeated presses do not keep an earlier camera open; Camera.open()
		// opens the first back-facing camera and returns null when the device has none.
		releaseCameraSafely();
		camera = Camera.open();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the camera before the activity is torn down, whether or not the button was ever
		// pressed.
		releaseCameraSafely();
		super.onDestroy();
		
	}
	
	/**
	 * Calling it twice is harmless because the field is nulled after release.
	 */
	void releaseCameraSafely() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}
	
	public void onClickCreateMyPhotoStampHistory(View v) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// inSampleSize 4 decodes at a quarter of each dimension, so a 512 by 512 icon becomes 128
		// by 128.
		o.inSampleSize = 4;
		Bitmap b = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.icon,o);
		// Saves 100 stamps tagged test_0 to test_99, all built from the same decoded bitmap, each
		// with a thumbnail at scale 1.0.
		for (int i = 0; i < 100; i++) {
			SafeBitmap bitmap = new SafeBitmap(b, "test_" + String.valueOf(i));			
			MyStampHelper.MyStampParam param = new MyStampHelper.MyStampParam.Builder(HistoryType.MYSTAMP_PHOTO, bitmap.uri)
			.setSafeBitmap(bitmap).setMakeThumb(true).setScale(1.0f).build();
			MyStampHelper.save(param);
		}
		
		SystemClock.sleep(3000);
		
		BeanContainerImpl.instance();
		DBContainer cameraDB = DBContainer.instance();
		
		// wait until all saved stamps show up in the history
		while (cameraDB.historyDao.getMyStampList(HistoryType.MYSTAMP_PHOTO).size() < 100) {
			SystemClock.sleep(1000);
		}
		
		// Shown only after the history holds at least 100 photo stamps.
		Toast.makeText(this, "end", Toast.LENGTH_LONG).show();
	}
	public void onClickLinkageBtn(View v) {
		Intent intent = new Intent(this, TestLinkageDecoActivity.class);
		startActivity(intent);
	}
	
	public void onClickPhotoStampCrop(View v) {
		cropStrategyType = AlbumToCropChannel.StrategyType.PHOTO_STAMP;
		// Keeps the channel in the field so onActivityResult hands the album and crop results back
		// to it; supportCropRatio is left as before, and restore ignores it for this strategy.
		channel = new AlbumToCropChannel(this, cropStrategyType);
		channel.startSystemAlbumActivity();
	}
	
	public void onClickPhotoStampCropDirectly(View v) {
		Intent intent = new Intent(this, CropPhotoStampActivity.class);
		intent.setDataAndType(Uri.fromFile(new File(testImgBuilder.getFilePath(0))), "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(TEST_FILE_OUT_PATH)));
		startActivity(intent);
	}
	
	public void onClickWebviewTestBtn(View v) {
		// Both web view handlers load a fixed address, the second a local HTML file on external
		// storage.
		CustomWebviewActivity.loadUrl(this, "http://camera-app.example/app/ja/");
	}
	
	public void onClickWebviewTest2Btn(View v) {
		CustomWebviewActivity.loadUrl(this, "file://mnt/sdcard/linecamera_android.html");
	}
}
