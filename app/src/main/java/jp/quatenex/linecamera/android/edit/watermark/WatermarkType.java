/*
 * Lists the selectable watermarks, each with a numeric id, a string tag and drawable ids for
 * thumbnail, preview, save and tiny-save variants in white and black. OFF carries only a thumbnail
 * and a tag; its other resource ids and its version code are zero. findById turns a stored id back
 * into a constant, falling back to OFF. The VersionAwareType methods expose the id and the version
 * code.
 */
package jp.quatenex.linecamera.android.edit.watermark;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.VersionAwareType;

public enum WatermarkType implements VersionAwareType {
	/**
	 * Uses the short constructor, so every preview and save resource id and the version code are
	 * 0, and only the thumbnail and tag are usable.
	 */
	OFF(0, R.drawable.share_watermark_off_skin_flat, "0"),

	/**
	 * Arguments follow the long constructor's order: id, list thumbnail, preview white, preview
	 * black, save white, save black, tiny-save white, tiny-save black, tag, version code. So a
	 * name like share_watermark_white_01 becomes a preview resource, not a save one.
	 */
	LOGO_01(1,
			R.drawable.share_watermark_list_01,
			R.drawable.share_watermark_white_01,
			R.drawable.share_watermark_black_01,
			R.drawable.share_watermark_save_white_01,
			R.drawable.share_watermark_save_black_01,
			R.drawable.share_watermark_tiny_save_white_01,
			R.drawable.share_watermark_tiny_save_black_01,
			"wm_001", 1),

	LOGO_02(2,
			R.drawable.share_watermark_list_02,
			R.drawable.share_watermark_white_02,
			R.drawable.share_watermark_black_02,
			R.drawable.share_watermark_save_white_02,
			R.drawable.share_watermark_save_black_02,
			R.drawable.share_watermark_tiny_save_white_02,
			R.drawable.share_watermark_tiny_save_black_02,
			"wm_002", 1),

	LOGO_03(3,
			R.drawable.share_watermark_list_03,
			R.drawable.share_watermark_white_03,
			R.drawable.share_watermark_black_03,
			R.drawable.share_watermark_save_white_03,
			R.drawable.share_watermark_save_black_03,
			R.drawable.share_watermark_tiny_save_white_03,
			R.drawable.share_watermark_tiny_save_black_03,
			"wm_003", 1),

	LOGO_04(4,
			R.drawable.share_watermark_list_04,
			R.drawable.share_watermark_white_04,
			R.drawable.share_watermark_black_04,
			R.drawable.share_watermark_save_white_04,
			R.drawable.share_watermark_save_black_04,
			R.drawable.share_watermark_tiny_save_white_04,
			R.drawable.share_watermark_tiny_save_black_04,
			"wm_004", 1),

	LOGO_05(5,
			R.drawable.share_watermark_list_05,
			R.drawable.share_watermark_white_05,
			R.drawable.share_watermark_black_05,
			R.drawable.share_watermark_save_white_05,
			R.drawable.share_watermark_save_black_05,
			R.drawable.share_watermark_tiny_save_white_05,
			R.drawable.share_watermark_tiny_save_black_05,
			"wm_005", 1),

	LOGO_06(6,
			R.drawable.share_watermark_list_06,
			R.drawable.share_watermark_white_06,
			R.drawable.share_watermark_black_06,
			R.drawable.share_watermark_save_white_06,
			R.drawable.share_watermark_save_black_06,
			R.drawable.share_watermark_tiny_save_white_06,
			R.drawable.share_watermark_tiny_save_black_06,
			"wm_006", 1),

	LOGO_07(7,
			R.drawable.share_watermark_list_07,
			R.drawable.share_watermark_white_07,
			R.drawable.share_watermark_black_07,
			R.drawable.share_watermark_save_white_07,
			R.drawable.share_watermark_save_black_07,
			R.drawable.share_watermark_tiny_save_white_07,
			R.drawable.share_watermark_tiny_save_black_07,
			"wm_007", 1),

	LOGO_08(8,
			R.drawable.share_watermark_list_08,
			R.drawable.share_watermark_white_08,
			R.drawable.share_watermark_black_08,
			R.drawable.share_watermark_save_white_08,
			R.drawable.share_watermark_save_black_08,
			R.drawable.share_watermark_tiny_save_white_08,
			R.drawable.share_watermark_tiny_save_black_08,
			"wm_008", 1),

	LOGO_09(9,
			R.drawable.share_watermark_list_09,
			R.drawable.share_watermark_white_09,
			R.drawable.share_watermark_black_09,
			R.drawable.share_watermark_save_white_09,
			R.drawable.share_watermark_save_black_09,
			R.drawable.share_watermark_tiny_save_white_09,
			R.drawable.share_watermark_tiny_save_black_09,
			"wm_009", 1),

	LOGO_10(10,
			R.drawable.share_watermark_list_10,
			R.drawable.share_watermark_white_10,
			R.drawable.share_watermark_black_10,
			R.drawable.share_watermark_save_white_10,
			R.drawable.share_watermark_save_black_10,
			R.drawable.share_watermark_tiny_save_white_10,
			R.drawable.share_watermark_tiny_save_black_10,
			"wm_010", 1),

	LOGO_11(11,
			R.drawable.share_watermark_list_11,
			R.drawable.share_watermark_white_11,
			R.drawable.share_watermark_black_11,
			R.drawable.share_watermark_save_white_11,
			R.drawable.share_watermark_save_black_11,
			R.drawable.share_watermark_tiny_save_white_11,
			R.drawable.share_watermark_tiny_save_black_11,
			"wm_011", 1),

	/**
	 * Each logo's id equals its declaration position, so LOGO_12 is 12. findById does not depend
	 * on that, but if two entries shared an id it would return the earlier one.
	 */
	LOGO_12(12,
			R.drawable.share_watermark_list_12,
			R.drawable.share_watermark_white_12,
			R.drawable.share_watermark_black_12,
			R.drawable.share_watermark_save_white_12,
			R.drawable.share_watermark_save_black_12,
			R.drawable.share_watermark_tiny_save_white_12,
			R.drawable.share_watermark_tiny_save_black_12,
			"wm_012", 1);



	/**
	 * Linear scan over values() that returns the first constant whose id matches.
	 */
	public static WatermarkType findById(int id) {
		for (WatermarkType type : values()) {
			if(type.getId() == id){
				return type;
			}
		}

		// Unknown ids never yield null: findById(13) or findById(-1) returns OFF, the same as
		// findById(0).
		return OFF;
	}

	/**
	 * Serves both getId and getTypeId.
	 */
	private final int id;
	private final int thumbDrawableId;
	/**
	 * Fields are declared in a different order from the constructor's parameters, so new entries
	 * must follow the parameter order.
	 */
	private final int saveWhiteResId;
	private final int saveBlackResId;
	private final int previewWhiteResId;
	private final int previewBlackResId;
	private final int tinySaveWhiteResId;
	private final int tinySaveBlackResId;
	/**
	 * Per-entry tag string: the wm_ code for logos and "0" for OFF.
	 */
	private final String nstat;
	/**
	 * 1 for every logo and 0 for OFF; exposed through getVersionCode.
	 */
	private int versionCode;


	WatermarkType(int id,
				  int thumbDrawableId,
				  int previewWhiteDrawable,
				  int previewBlackDrawable,
				  int saveWhiteDrawable,
				  int saveBlackDrawable,
				  int tinySaveWhiteDrawable,
				  int tinySaveBlackDrawable,
				  String nstat,
				  int versionCode){
		this.id = id;
		this.thumbDrawableId = thumbDrawableId;
		this.nstat = nstat;
		this.saveWhiteResId = saveWhiteDrawable;
		this.saveBlackResId = saveBlackDrawable;
		this.previewBlackResId = previewBlackDrawable;
		this.previewWhiteResId = previewWhiteDrawable;
		this.tinySaveWhiteResId = tinySaveWhiteDrawable;
		this.tinySaveBlackResId = tinySaveBlackDrawable;
		this.versionCode = versionCode;
	}

	/**
	 * Zero-fills every resource id and the version code; only OFF uses this constructor.
	 */
	WatermarkType(int id, int thumbDrawableId, String nstat) {
		this(id, thumbDrawableId, 0, 0, 0, 0, 0, 0, nstat, 0);
	}

	public int getId() {
    	return id;
    }

	public int getThumbDrawableId() {
		return thumbDrawableId;
	}

	public int getSaveWhiteResId() {
		return saveWhiteResId;
	}

	public int getPreviewWhiteResId() {
		return previewWhiteResId;
	}

	public int getPreviewBlackResId() {
		return previewBlackResId;
	}

	public int getSaveBlackResId() {
		return saveBlackResId;
	}

    /**
     * Like the other resource getters, returns 0 for OFF, which Android treats as no resource.
     */
    public int getTinySaveWhiteResId() {
        return tinySaveWhiteResId;
    }

    public int getTinySaveBlackResId() {
        return tinySaveBlackResId;
    }

	public String getNstat() {
		return nstat;
	}

	@Override
	public int getVersionCode() {
		return versionCode;
	}

	/**
	 * Reports the same value as getId, so a type id obtained through VersionAwareType can be
	 * passed straight to findById.
	 */
	@Override
	public int getTypeId() {
		return id;
	}
}
