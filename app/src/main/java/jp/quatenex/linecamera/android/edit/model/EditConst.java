/*
 * Gathers string keys and integer request codes shared across the edit screens. The strings are
 * the keys themselves, not the data stored under them, so a writer and a reader match only when
 * both use the same constant. The two request codes, 6 and 1337, differ, so a shared result
 * handler can tell their results apart.
 */
package jp.quatenex.linecamera.android.edit.model;

public class EditConst {

	public static final String HOME_BG_MYPHOTO_URI = "homeBgMyPhotoURI";
	public static final String HOME_BG_CROP_PHOTO_URI= "homeBgCropPhotoURI";
	public static final String HOME_BG_MYPHOTO_THUMB_URI = "homeBgMyPhotoThumbURI";
	/**
	 * Unlike its neighbours, this value starts with "skin", so the text cannot be inferred from
	 * the constant's name.
	 */
	public static final String HOME_BG_SAVED_BITMAP_URI = "skinHomeBgSavedBitmapURI";
	public static final String COLLAGE_GRID_BORDER_PHOTO_URI = "collageGridBorderPhotoURI";
	public static final String COLLAGE_GRID_BORDER_PHOTO_THUMB_URI = "collageGridBorderPhotoThumbURI";
	public static final String COLLAGE_FREE_BACKGROUND_PHOTO_URI = "collageFreeBackgroundPhotoURI";
	public static final String COLLAGE_FREE_BACKGROUND_PHOTO_THUMB_URI = "collageFreeBackgroundPhotoThumbURI";
	/**
	 * Compare with REQ_CODE_SELECT_STAMP_FRAME, which must keep a different number so the two
	 * results are not confused.
	 */
	public static final int REQ_CODE_STAMP_DRAW = 6;
	public static final String COMBINED_PHOTO_URI_FOR_STAMP_DRAW = "combinedPhotoURIForStampDraw";
	public static final String PARAM_LAST_SELECTED_STAMP_CATEGORY_ID = "lastSelectedStampCategoryId";
	public static final String PARAM_LAST_SELECTED_FRAME_CATEGORY_ID = "lastSelectedFrameCategoryId";
	public static final String PARAM_SHOP_TYPE = "shopType";
	
	public static final int REQ_CODE_SELECT_STAMP_FRAME = 1337;
	
	/**
	 * The PARAM_ keys below come in frame and stamp pairs: selection, category, thumbnail path and
	 * original path.
	 */
	public static final String PARAM_SELECTED_HISTORY = "selectedHistory";
	public static final String PARAM_SELECTED_FRAME = "selectedFrame";
	public static final String PARAM_SELECTED_FRAME_CATEGORY = "selectedFrameCategory";
	public static final String PARAM_SELECTED_FRAME_THUMB_PATH = "selectedFrameThumbPath";
	public static final String PARAM_SELECTED_FRAME_ORIGINAL_PATH = "selectedFrameOriginalPath";
	public static final String PARAM_SELECTED_STAMP = "selectedStamp";
	public static final String PARAM_SELECTED_STAMP_CATEGORY = "selectedStampCategory";
	public static final String PARAM_SELECTED_STAMP_THUMB_PATH = "selectedStampThumbPath";
	public static final String PARAM_SELECTED_STAMP_ORIGINAL_PATH = "selectedStampOriginalPath";
	public static final String PARAM_SELECTED_PHOTO_STAMP = "selectedPhotoStamp";
	
}
