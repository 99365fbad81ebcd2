/*
 * Shows a picture in a crop frame, lets the user pick an aspect ratio, then crops it and sends it
 * to the caller or the editor. onCreate reads the CropParam, sets up the buttons and asks
 * CropHelper to load a preview. The load callback builds the ratio state in cropRatioUtil, which
 * fixes outputWidth/outputHeight, and starts the crop view. A save runs onSaveClicked on a
 * background task, then decideSaveAction either returns inline data, opens the editor through
 * startImageDeco, or writes the output file in saveOutput. Ratio state saved in the instance
 * bundle is held in the restore fields until the util exists.
 */
package jp.quatenex.linecamera.android.crop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.MemoryProfileHelper;
import jp.quatenex.common.android.utils.exception.OutOfMemoryException;
import jp.quatenex.common.android.utils.helper.BitmapHelper;
import jp.quatenex.common.android.utils.helper.ErrorCodeHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.jpegturbo.JpegTurbo;
import jp.quatenex.linecamera.android.CommonEventDispatcher;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.activity.param.CropParam;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.NStatExecHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressDialog;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.util.StorageUtil;
import jp.quatenex.linecamera.android.crop.helper.CropHelper;
import jp.quatenex.linecamera.android.crop.helper.CropImageHelper;
import jp.quatenex.linecamera.android.crop.helper.CropRatioUtil;
import jp.quatenex.linecamera.android.crop.helper.Util;
import jp.quatenex.linecamera.android.crop.model.CropRatio;
import jp.quatenex.linecamera.android.crop.view.CropImageView;
import jp.quatenex.linecamera.android.crop.view.HighlightView;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.edit.util.EditImageCache;
import jp.quatenex.linecamera.android.gallery.widget.AutoFitButton;
import jp.quatenex.linecamera.android.shooting.model.ExifLocation;

public class CropImageActivity extends BaseActivity implements EditModeAware {
	
	//CROP
	private static final String PARAM_CROP_RATIO = "paramCropRatio";
	/**
	 * Bundle keys under which onSaveInstanceState stores the ratio, aspect ratio and effective
	 * aspect ratio for onRestoreInstanceState.
	 */
	private static final String PARAM_ASPECT_RATIO = "paramAspectRatio";
	private static final String PARAM_EFFECTIVE_ASPECT_RATIO = "paramEffectiveAspectRatio";
	public static final float RATIO_THRESHOLD = 0.01f; // 오차 범위 
	
	// What to do after the cropped image is ready
	enum SaveAfter{
		/**
		 * DECO_ACTION opens the editor when cropParam.ableToGoToEdit, otherwise writes the output
		 * file; SHARE_ACTION writes the output file and then calls processShareAction.
		 */
		DECO_ACTION, SHARE_ACTION
	}
	
	// Request code for the share screen
	private final static int REQ_CODE_SHARE = 100;
	// Request code for the deco screen
	private final static int REQ_CODE_DECO_WITH_LINECAMERA = 200;
	
	public static final String SEND_EXTERNAL_APP = "sendExternalApp";
	
	/**
	 * NStat Area Code
	 */
	public static final String AREA_CODE_CRP = "cmr_crp";
	
	/**
	 * Created in onCreate with the bottom bar's layout height; loads the preview and produces the
	 * cropped bitmap either from the source URI or from the preview.
	 */
	private CropHelper cropHelper;
	
	private SimpleProgressDialog progressDialog;
	
	private CropImageView cropImageView;
	
	private CropRatioUtil cropRatioUtil = null;
	
	/**
	 * Taken from the "crop" parcel extra, or built from the raw intent when that extra is absent.
	 */
	CropParam cropParam;
	
	/**
	 * Starts from the SDK check in onCreate and is ANDed with the format flag from the load
	 * callback; when true, the crop is decoded from the source file instead of being cut from
	 * previewBitmap.
	 */
	private boolean ableToRegionDecoding = false;
	private boolean autoCropFlag = false;
	
	/**
	 * Released in onDestroy, and also when the size-check dialog from checkBitmapSize is
	 * dismissed.
	 */
	public Bitmap previewBitmap;
	/**
	 * Set from cropRatioUtil on every ratio change; getResultImage scales the crop only when both
	 * are non-zero.
	 */
	private int outputWidth, outputHeight;
	
	private View ratioBtnLayout;
	private ImageView ratioIV;
	private LinearLayout ratioPopupLayout;
	
	private SimpleProgressDialog saveDialog;
	
	/**
	 * Set while a save is running so a second tap returns early; setSavingStatus also blocks
	 * touches on the crop view meanwhile.
	 */
	public boolean saving;
	
	/**
	 * Toggles the ratio popup between GONE and VISIBLE; picking a ratio in setCropRatio hides it
	 * again.
	 */
	private View.OnClickListener rationBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(ratioPopupLayout.getVisibility() ==View.GONE) {
				ratioPopupLayout.setVisibility(View.VISIBLE);
			} else {
				ratioPopupLayout.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Filled from the share screen's result extras in onActivityResult.
	 */
	private boolean reentry = false;
	private String prevCaption;
	
	/**
	 * Ratio state read back by onRestoreInstanceState; if cropRatioUtil does not exist yet,
	 * setDefaultRatio applies these and clears them so they are used once.
	 */
	private CropRatio restoreCropRatio = null;
	private Size restoreAspectRatio = null;
	private Size restoreEffectiveAspectRatio = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.crop_layout);
		
		ableToRegionDecoding = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		
		// A missing "crop" parcel means a fresh start: a stat event is sent and the param is built
		// from the plain intent.
		cropParam = (CropParam) getIntent().getParcelableExtra("crop");
		if (cropParam == null) {
			NStatExecHelper.sendEvent(this, savedInstanceState, NStatExecHelper.ExecType.CROP);
			// 시작 param으로 
			cropParam = new CropParam.Builder(this, getIntent()).build();
		}
		if (AppConfig.isDebug()) {
			LOG.info("cropParam:" + cropParam);
		}

		cropImageView = (CropImageView) findViewById(R.id.image);
		cropImageView.setIgnoreTouchStatus(true);
		
		// The bottom bar's height is handed to CropHelper, presumably to leave room for it when
		// sizing the image.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.crop_bottom_layout)
				.getLayoutParams();
		cropHelper = new CropHelper(this, params.height);
		
		// check available storage
		StorageUtil.checkStorage(this);
		
		// auto edit
		if (cropParam.autoCropFlag && canAutoCrop()) {
			autoCropFlag = true;
			cropParam.ableToGoToShare = true;
			progressDialog = SimpleProgressDialog.show(this);
			findViewById(R.id.root).setVisibility(View.INVISIBLE);
		}
		
		initButtons();
		loadBitmap();
		
		// The entry-ready event is skipped for auto crop, since the screen is never shown to the
		// user.
		if (!autoCropFlag) {
			CommonEventDispatcher.instance().onEntryActivityReady(this);
		}
	}
	
	/**
	 * Reads only the image bounds, without decoding pixels, and accepts a short-to-long side ratio
	 * of at least 0.5525. For example 1080x1920 gives 0.5625 and passes, while 1080x2160 gives 0.5
	 * and fails.
	 */
	private boolean canAutoCrop() {
		Uri uri = cropParam.inputImageUri;
		if (uri == null || uri.getPath() == null) {
			return false;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uri.getPath(), options);
		float width = options.outWidth;
		float height = options.outHeight;
		float minRatio = 0.5525f;
		if (Math.min(width, height) / Math.max(width, height) >= minRatio) {
			return true;
		}
		return false;
	}
	
	/**
	 * The callback's order matters: setDefaultRatio must build cropRatioUtil before initRatioPopup
	 * reads it, and the display scale is set before startCrop lays out the frame.
	 */
	private void loadBitmap() {
		cropHelper.loadBitmap(cropParam.inputImageUri, new CropHelper.OnBitmapLoadListener() {
			
			@Override
			public void onLoadCompleted(Bitmap bitmap, ExifLocation location, boolean isRegionDecodableFormat) {
				ableToRegionDecoding = ableToRegionDecoding && isRegionDecodableFormat;
				
				previewBitmap = bitmap;
				
				LOG.debug("srcBitmap "+ BitmapEx.toString(previewBitmap) + ", ableToRegionDecoding = " + ableToRegionDecoding + ", isRegionDecodableFormat = " + isRegionDecodableFormat);
				
				if (!cropHelper.checkAvailableBitmap(previewBitmap)) {
					CustomToastHelper.showWarn(CropImageActivity.this, R.string.photo_load_error);
					finish();
				} else {
					setDefaultRatio();
					
					initRatioPopup();
					
					// If CropHelper shows a size dialog, dismissing it frees the preview and ends
					// the screen with RESULT_CANCELED.
					cropHelper.checkBitmapSize(ableToRegionDecoding, new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							BitmapHelper.releaseBitmapSafely(previewBitmap);
							setResult(RESULT_CANCELED);
							finish();
						}
					});
					
					setDisplayScale();
					
					startCrop();
					
					// Touches have been ignored since onCreate; they are enabled only once the
					// image and frame are in place.
					cropImageView.setIgnoreTouchStatus(false);
					
					// progressDialog exists only in the auto-crop case, where it was created in
					// onCreate.
					if (autoCropFlag) {
						progressDialog.dismiss();
						onSaveClicked(SaveAfter.DECO_ACTION);
					}
				}
			}
		}, ableToRegionDecoding);
	}

	private void initButtons() {
		
		initOptionalButtons();
		
		final AutoFitButton saveBtn = (AutoFitButton)findViewById(R.id.save_btn);
		saveBtn.setText(cropParam.ableToGoToEdit ? R.string.crop_save_text : R.string.crop_select_text);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NStatHelper.sendEvent(getEditMode(), AREA_CODE_CRP, "designbutton");
				
				onSaveClicked(SaveAfter.DECO_ACTION);
			}
		});
		
		View beautyBtn = findViewById(R.id.beauty_btn);
		
		ResType.BG.apply(StyleGuide.OK_BTN, Option.RIPPLE_DEEPCOPY,
				saveBtn, beautyBtn);
		
		// Only one of the two action buttons stays visible when cropping alone or in beauty mode;
		// the padding view is shown and the remaining button is set to wrap its content.
		if (cropParam.onlyCropImage) {
			findViewById(R.id.padding_view_if_only_one_btn_visible).setVisibility(View.VISIBLE);
			beautyBtn.setVisibility(View.GONE);
			saveBtn.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
		} else {
			if (cropParam.editMode == EditMode.BEAUTY) {
				findViewById(R.id.padding_view_if_only_one_btn_visible).setVisibility(View.VISIBLE);
				saveBtn.setVisibility(View.GONE);
				beautyBtn.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
			}
		}

		beautyBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBeautyClicked();
			}
		});
	}
	
	/**
	 * Switches editMode to BEAUTY before saving, because startImageDeco copies cropParam.editMode
	 * into the editor's param.
	 */
	protected void onBeautyClicked() {
		NStatHelper.sendEvent(getEditMode(), AREA_CODE_CRP, "beautybutton");
		cropParam.editMode = EditMode.BEAUTY;
		onSaveClicked(SaveAfter.DECO_ACTION);
	}

	private void initOptionalButtons() {
		
		ratioPopupLayout = (LinearLayout)findViewById(R.id.crop_ratio_tooltip_layout);
		ratioPopupLayout.setVisibility(View.GONE);
		
		ratioBtnLayout = findViewById(R.id.ratio_btn_layout);
		ratioIV = (ImageView)findViewById(R.id.ratio_iv);
		ResType.IMAGE.apply(StyleGuide.FG02_01, Option.DEFAULT,
				ratioIV);
		
		// A caller-supplied ratio fixes the crop shape, so the ratio picker is hidden.
		if (cropParam.cropRatioWrapper != null) {
			ratioBtnLayout.setVisibility(View.GONE);
		} else {
			ratioBtnLayout.setVisibility(View.VISIBLE);
			ratioBtnLayout.setOnClickListener(rationBtnClickListener);
		}
		
		View shareBtn = findViewById(R.id.share_btn);
		
		ResType.IMAGE.apply(StyleGuide.FG02_01, Option.DEFAULT,
				shareBtn);
		
		if (cropParam.ableToGoToShareDirectly()) {
			shareBtn.setVisibility(View.VISIBLE);

			shareBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					NStatHelper.sendEvent(AREA_CODE_CRP, "sharebutton");
					
					onSaveClicked(SaveAfter.SHARE_ACTION);						
					
				}
			});
		} else {
			shareBtn.setVisibility(View.GONE);
		}
		
	}
	
	private void initRatioPopup() {
		
		// Each enum value carries the id of its button in the popup layout; all six get the same
		// styling and a click handler that calls setCropRatio.
		CropRatio[] displayCropRatios = new CropRatio[] {
				CropRatio.ONE_TO_ONE
				, CropRatio.THREE_TO_FOUR
				, CropRatio.FOUR_TO_THREE
				, CropRatio.FREE
				, CropRatio.FULL
				, CropRatio.LINE};
		
		for (final CropRatio cropRatio : displayCropRatios) {
			ImageButton ratioBtn = (ImageButton) ratioPopupLayout.findViewById(cropRatio.btnId);
			ResType.IMAGE.apply(ratioBtn, StyleGuide.SIMPLE_FG);
			
			ResType.BG.apply(ratioBtn, Option.DEFAULT, StyleGuide.BG01_01_100, StyleGuide.LINE01_01);
			
			ratioBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setCropRatio(cropRatio);
				}
			});
		}
		
		// The FULL button stays in the loop above but is hidden when cropRatioUtil reports that
		// full mode is not supported.
		if (!cropRatioUtil.isSupportFullModeDisplay()) {
			View fullRatioBtn = ratioPopupLayout.findViewById(CropRatio.FULL.btnId);
			fullRatioBtn.setVisibility(View.GONE);
		}
		
		ImageView ratioBackground = (ImageView) ratioPopupLayout.findViewById(R.id.crop_button_background);
		ResType.BG.apply(ratioBackground, Option.DEFAULT, StyleGuide.BG01_01_100, StyleGuide.LINE01_01);
	}
	
	/**
	 * Recomputes the effective aspect ratio and output size for the chosen ratio. The frame's
	 * aspect is fixed for every ratio except FREE, and startCrop re-seats the image so the frame
	 * is laid out again.
	 */
	private void setCropRatio(CropRatio ratio) {
		ratioPopupLayout.setVisibility(View.GONE);
		
		cropRatioUtil.setCropRatio(ratio, previewBitmap.getWidth(), previewBitmap.getHeight(), getEditMode());
		
		Size effectiveAspectRatio = cropRatioUtil.getEffectiveAspectRatio();
		cropImageView.setAspectRatio(effectiveAspectRatio.width,
				effectiveAspectRatio.height, ratio != CropRatio.FREE);
		
		Size outputSize = cropRatioUtil.getOutputSize();
		outputWidth = outputSize.width;
		outputHeight = outputSize.height;
		
		updateRatioView();
		
		startCrop();
	}

	@Override
	public void onBackPressed() {
		NStatHelper.sendEvent(getEditMode(), AREA_CODE_CRP, "backbutton");
		super.onBackPressed();
	}
	
	/**
	 * Restored ratio state wins over cropParam.cropRatioWrapper; it needs all three values and is
	 * cleared after use.
	 */
	private void setDefaultRatio() {
		cropRatioUtil = new CropRatioUtil();
		
		if (restoreCropRatio != null && restoreAspectRatio != null && restoreEffectiveAspectRatio != null) {
			cropRatioUtil.restoreCropRatio(restoreCropRatio, restoreAspectRatio, restoreEffectiveAspectRatio);
			
			restoreCropRatio = null;
			restoreAspectRatio = null;
			restoreEffectiveAspectRatio = null;
		} else {
			cropRatioUtil.init(this, cropParam.cropRatioWrapper, previewBitmap.getWidth(), previewBitmap.getHeight());
		}
		
		Size effectiveAspectRatio = cropRatioUtil.getEffectiveAspectRatio();
		cropImageView.setAspectRatio(effectiveAspectRatio.width,
				effectiveAspectRatio.height, !cropRatioUtil.isFreeRatio());
		
		Size outputSize = cropRatioUtil.getOutputSize();
		outputWidth = outputSize.width;
		outputHeight = outputSize.height;

		updateRatioView();
	}
	
	private void updateRatioView() {
		// The icon is refreshed only while the ratio button is shown, meaning no fixed ratio came
		// from the caller.
		if (ratioBtnLayout.getVisibility() == View.VISIBLE) {
			ratioIV.setImageResource(cropRatioUtil.getCropRatioIconId());
			ResType.IMAGE.apply(StyleGuide.FG02_01, Option.DEFAULT,
					ratioIV);
		}
	}

	/**
	 * Resets the view's base matrix for the preview and then lays out the default frame for the
	 * current aspect ratio.
	 */
	private void startCrop() {
		cropImageView.setImageBitmapResetBase(previewBitmap, true);
		cropImageView.computeDefaultRatio();
	}
	
	/**
	 * Ratio of preview size to original size, taking the smaller axis. For example a 4000x3000
	 * original with a 2000x1500 preview gives 0.5.
	 */
	private void setDisplayScale() {
		Size size = cropHelper.getOriginBitmapSize();
		float scaleX = (float)previewBitmap.getWidth() / size.width;
		float scaleY = (float)previewBitmap.getHeight() / size.height;
		float scale = Math.min(scaleX, scaleY);
		cropImageView.setDisplayScale(scale);
	}
	
	private void showSaveProgressDialog() {
		saveDialog = SimpleProgressDialog.show(this);
	}
	
	private void dismissSaveProgressDialog() {
		if (saveDialog != null) {
			saveDialog.dismiss();
			saveDialog = null;
		}
	}
	
	/**
	 * Runs at most one save at a time. The background step reads the frame, crops and scales;
	 * onResult then either shows an error and re-enables input, or passes the bitmap to
	 * decideSaveAction.
	 */
	private void onSaveClicked(final SaveAfter saveAfter) {

		if (saving) {
			return;
		}
		
		setSavingStatus(true);
		
		showSaveProgressDialog();
		
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			
			Bitmap croppedImage;

			@Override
			public boolean executeExceptionSafely() throws Exception {

				HighlightView hv = cropImageView.getHighlightView();
				RectF cropRect = hv.getCropRect();
				
				// The frame rectangle is fractional, so its size is rounded to whole pixels for
				// the base crop and for the output size.
				int width = Math.round(cropRect.width());
				int height = Math.round(cropRect.height());
				
				// With FREE the final shape is only known now, so the output size is worked out
				// again from the frame's width and height.
				if (cropRatioUtil.isFreeRatio()) {
					cropRatioUtil.setAspectRatio(width, height);
					Size outputSize = cropRatioUtil.getOutputSize();
					outputWidth = outputSize.width;
					outputHeight = outputSize.height;
				}

				if (ableToRegionDecoding) {
					croppedImage = cropHelper.getRegionCropBitmap(cropParam.inputImageUri, previewBitmap, cropRect);
					// The region decoder may return a bitmap of a different size than the
					// rectangle, so its real size is used for scaling.
					width = croppedImage.getWidth();
					height = croppedImage.getHeight();
				} else {
					croppedImage = cropHelper.getBaseCropBitmap(previewBitmap, GraphicUtils.roundRect(cropRect), width, height);
				}
				
				Bitmap resultImage = getResultImage(croppedImage, width, height);
				// Frees the unscaled crop only when scaling produced a new bitmap.
				if (croppedImage != resultImage) {
					BitmapHelper.releaseBitmapSafely(croppedImage);
					croppedImage = resultImage;
				}
				return cropHelper.checkAvailableBitmap(croppedImage);
			}
			
			@Override
			public void onResult(boolean result, Exception e) {
				if (!result) {
					dismissSaveProgressDialog();
					setSavingStatus(false);
					int resId = R.string.failed_to_save_photo_for_editing;
					// An OutOfMemoryException gets its own message; any other failure uses the
					// generic save message, both with an error-code suffix.
					if (e instanceof OutOfMemoryException) {
						resId = R.string.exception_out_of_memory;
					}
					CustomToastHelper.showWarn(CropImageActivity.this, resId, ErrorCodeHelper.getErrorCodeSuffix(e));
				} else {
					decideSaveAction(croppedImage, saveAfter);
				}
			}
		});
		task.executeOnMultiThreaded();
	}
	
	/**
	 * When the caller passed a "data" parcelable or set "return-data", the bitmap goes back in the
	 * result under action "inline-data" and nothing is written to disk.
	 */
	private void decideSaveAction(Bitmap croppedImage, SaveAfter saveAfter) {
		Intent intent = this.getIntent();
		
		Bundle myExtras = intent.getExtras();

		if (myExtras != null && (myExtras.getParcelable("data") != null || myExtras.getBoolean("return-data"))) {
			dismissSaveProgressDialog();
			Bundle extras = new Bundle();
			extras.putParcelable("data", croppedImage);
			setResult(RESULT_OK, (new Intent()).setAction("inline-data").putExtras(extras));
			finish();
		} else {
			if (cropParam.ableToGoToEdit && SaveAfter.DECO_ACTION == saveAfter) {
				startImageDeco(croppedImage);
			} else {
				saveOutput(croppedImage, saveAfter);
			}
		}
	}
	
	/**
	 * Scales the crop to getComputedOutputSize and recycles the input if Util.transform returned a
	 * new bitmap.
	 */
	private Bitmap getResultImage(Bitmap croppedImage, int width, int height) {
		if (outputWidth != 0 && outputHeight != 0) {
			// Scale output size for cropped image
			int outputX = 0;
			int outputY = 0;
			Size size = getComputedOutputSize(width, height);
			outputX = size.width;
			outputY = size.height;
			Bitmap old = croppedImage;
			croppedImage = Util.transform(croppedImage, outputX, outputY, true);
			if (old != croppedImage) {
				old.recycle();
			}
		}
		return croppedImage;
	}
	
	// Keeps small crops at their own size, or scales them up to fit 640px
	private Size getComputedOutputSize(int width, int height) {
		// Example with an output of 1080x1080: a 500x300 crop is under 640 on both sides, so it
		// becomes 640x(int)(300*1.28)=640x384. A 800x500 crop is smaller than the output but not
		// under 640 on both sides, so it stays 800x500. A 2000x2000 crop becomes 1080x1080.
		int outputX = outputWidth;
		int outputY = outputHeight;
		boolean isSmallImageSize = width < outputX || height < outputY;
		if (isSmallImageSize) {
			if (width < 640 && height < 640) {
				outputX = 640;
				outputY = 640;
				if (width > height) {
					outputY = (int) (height * (640f / width));
				} else if (width < height) {
					outputX = (int) (width * (640f / height));
				}
			} else {
				outputX = width;
				outputY = height;
			}
		}
		LOG.debug("getComputedOutputSize:width = " + width + ", height = " + height + ", outputWidth = " + outputWidth + ", outputHeight = " + outputHeight + ", outputX = " + outputX + ", outputY = " + outputY);
		return new Size(outputX, outputY);
	}

	/**
	 * The crop is written to the output URI, which the editor copies as its original, and handed
	 * to the editor as the picture it opens with. A caller's output URI becomes the editor's, and
	 * the editor's result goes back to the caller (onActivityResult); the crop then goes to a file
	 * of the app's own, so that only the editor's save writes the caller's file.
	 */
	private void startImageDeco(final Bitmap croppedImage) {
		LOG.debug("startImageDeco = " + croppedImage.getWidth() + ", height = " + croppedImage.getHeight());
		final Uri decoImageUri = cropParam.captureRequested ? CropImageHelper.prepareOutputUri(this) : cropParam.outputImageUri;
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			public boolean executeExceptionSafely() throws Exception {
				// Writes a JPEG at quality 100 to the chosen URI's path on a background thread.
				return JpegTurbo.compressSafely(croppedImage, 100, decoImageUri.getPath());
			}

			public void onResult(boolean result, Exception e) {
				dismissSaveProgressDialog();
				if (!result) {
					setSavingStatus(false);
					CustomToastHelper.showWarn(CropImageActivity.this, R.string.failed_to_save_photo_for_editing, ErrorCodeHelper.getErrorCodeSuffix(e));
					return;
				}
				// The bitmap is pushed into EditImageCache for the editor rather than released
				// here.
				EditImageCache.push(croppedImage);
				EditParam editParam = new EditParam(new CameraParam.Builder()
						.cameraLaunchType(cropParam.getCameraLaunchType())
						.isExternalRequest(cropParam.isExternalRequest())
						.captureRequestedFromExternalApp(cropParam.captureRequested)
						.captureUriFromExternalApp(cropParam.captureRequested ? cropParam.outputImageUri : null)
						.build());
				editParam.editMode = cropParam.editMode;
				editParam.inputImageUri = decoImageUri;
				editParam.ableToGoToShare = cropParam.ableToGoToShare;
				editParam.ableToGoToHome = cropParam.ableToGoToHome;
				// The editor's result comes back under REQ_CODE_DECO_WITH_LINECAMERA and is
				// forwarded to this screen's caller.
				startActivityForResult(new Intent(CropImageActivity.this, EditActivity.class).putExtra(EditParam.PARAM_EDIT, editParam),
						REQ_CODE_DECO_WITH_LINECAMERA);
			}
		});
		task.executeOnMultiThreaded();
	}
	
	private void saveOutput(final Bitmap croppedImage, final SaveAfter saveAfter) {
		// With no output URI there is nowhere to write, so the bitmap is freed and the screen
		// finishes with a warning and no result set.
		if (cropParam.outputImageUri == null) {
			dismissSaveProgressDialog();
			LOG.error("saveOutput:not defined image url");
			CustomToastHelper.showWarn(this, R.string.exception_temporal_toast);
			BitmapHelper.releaseBitmapSafely(croppedImage);
			finish();
		} else {
			HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
				public boolean executeExceptionSafely() {
					try {
						String outPath = cropParam.outputImageUri.getPath();
						if (!JpegTurbo.compressSafely(croppedImage, 100, outPath)) {
							return false;
						}
					} catch (Exception ex) {
						LOG.error("saveOutput:Can not open file: "
								+ cropParam.outputImageUri, ex);
						return false;
					} finally {
						// The bitmap is released whether the write succeeded, failed or threw.
						BitmapHelper.releaseBitmapSafely(croppedImage);
					}
					
					return true;
				}
				
				public void onResult(boolean result, Exception e) {
					if (!result) {
						dismissSaveProgressDialog();
						setSavingStatus(false);
						CustomToastHelper.showWarn(CropImageActivity.this, R.string.failed_to_save_photo_for_editing, ErrorCodeHelper.getErrorCodeSuffix(e));
						return;
					}
					if (saveAfter == SaveAfter.SHARE_ACTION) {
						processShareAction(croppedImage.getWidth(), croppedImage.getHeight());
					} else {
						dismissSaveProgressDialog();
						Bundle extras = new Bundle();
						// The result intent uses the output URI string as its action and carries
						// an empty extras bundle.
						setResult(RESULT_OK, new Intent(cropParam.outputImageUri.toString()).putExtras(extras));
						finish();
					}
				}
			});
			task.executeOnMultiThreaded();
		}
	}
	
	/**
	 * Only logs the cropped size and whether the frame differs from the full image.
	 */
	private void processShareAction(int width, int height) {
		LOG.debug("gotoshare > Bitmap:"+(previewBitmap != null ? previewBitmap.toString() : "null")+"/isCropped:"+ isCropped() +"width:"+width+"/height:"+height);
	}
	
	private boolean isCropped() {
		return cropImageView.getHighlightView().isImageCropped();
	}
	
	/**
	 * Keeps the flag and the view's touch blocking in step, so input is locked exactly while a
	 * save runs.
	 */
	private void setSavingStatus(boolean saving) {
		this.saving = saving;
		
		cropImageView.setIgnoreTouchStatus(saving);
	}
	
	protected void onDestroy() {
		BitmapHelper.releaseBitmapSafely(previewBitmap);
		
		MemoryProfileHelper.infoHeapMemoryInfo("CropImageActivity.onDestroy");
		super.onDestroy();
	}
	
	/**
	 * A successful share ends this screen with that code; otherwise the share screen's extras are
	 * kept. The editor's result and data are passed straight through to the caller.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == REQ_CODE_SHARE) {
			if (resultCode == RESULT_OK) {
				LOG.debug("== share completed ==");
				setResult(resultCode);
				finish();
				return;
			}
			
			if (data != null) {
				reentry = data.getBooleanExtra("reentryImageDeco", false);
				prevCaption = data.getStringExtra("caption");
			}
			
		} else if (requestCode == REQ_CODE_DECO_WITH_LINECAMERA) {
			setResult(resultCode, data);
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// cropRatioUtil exists only after the image has loaded, so earlier saves store no ratio
		// state.
		if (cropRatioUtil != null) {
			outState.putSerializable(PARAM_CROP_RATIO, cropRatioUtil.getCropRatio());
			outState.putSerializable(PARAM_ASPECT_RATIO, cropRatioUtil.getAspectRatio());
			outState.putSerializable(PARAM_EFFECTIVE_ASPECT_RATIO, cropRatioUtil.getEffectiveAspectRatio());
		}
		
		cropImageView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The ratio is applied right away when cropRatioUtil already exists; otherwise the values wait
	 * in the restore fields for setDefaultRatio. The crop view's own state is restored only when
	 * all three values were found.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		restoreCropRatio = (CropRatio) savedInstanceState.getSerializable(PARAM_CROP_RATIO);
		restoreAspectRatio = (Size) savedInstanceState.getSerializable(PARAM_ASPECT_RATIO);
		restoreEffectiveAspectRatio = (Size) savedInstanceState.getSerializable(PARAM_EFFECTIVE_ASPECT_RATIO);
		
		if (restoreCropRatio != null && restoreAspectRatio != null && restoreEffectiveAspectRatio != null) {
			if (cropRatioUtil != null) {
				cropRatioUtil.restoreCropRatio(restoreCropRatio, restoreAspectRatio, restoreEffectiveAspectRatio);
				
				restoreCropRatio = null;
				restoreAspectRatio = null;
				restoreEffectiveAspectRatio = null;
			}
			cropImageView.onRestoreInstanceState(savedInstanceState);
		}
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * The mode comes from cropParam, so onBeautyClicked's change to BEAUTY shows up in later stat
	 * events.
	 */
	@Override
	public EditMode getEditMode() {
		return cropParam.getEditMode();
	}
}
