/*
 * Describes each adjustable photo effect in the edit screen: its Fx2Type, a string key returned by
 * getNStat, an icon and title resource, and an optional slider range. Entries built with the
 * four-argument constructor have no detail and a 0/0/0 range. The others carry min, max and a base
 * value. isStartCenter and hasOff are derived from the sign of min and are not stored.
 */
package jp.quatenex.linecamera.android.edit.fx.model;

import jp.quatenex.linecamera.android.R;

public enum Fx2EditType {
    AUTO_LEVEL          (Fx2Type.AUTO_LEVEL,    "autolevel",        R.drawable.fx2_btn_01autolevel_skin_flat, R.string.auto_level),
    AUTO_WB             (Fx2Type.AUTO_WB,       "autowb",           R.drawable.fx2_btn_02autowb_skin_flat, R.string.auto_white_balance),
	/**
	 * Entries with a -100..+100 range and base 0 report isStartCenter true and hasOff false, so
	 * the slider's neutral point is its middle.
	 */
	EXPOSURE		    (Fx2Type.EXPOSURE,	    "expose",           R.drawable.fx2_btn_08exposer_skin_flat, R.string.exposure, true, -100, +100, 0),
	BRIGHTNESS_CONTRAST (Fx2Type.BRIGHTNESS,    "brightcontrast",   R.drawable.fx2_btn_03brightness_skin_flat, R.string.brightness_contrast,  true, -100, +100, 0),
	SATURATION		    (Fx2Type.SATURATION,    "saturation",       R.drawable.selector_fx2_saturation, R.string.saturation,     true, -100, +100, 0),
    /**
     * Entries whose range starts at 0 report hasOff true. VIGNETTE and BLUR start at 80, while
     * SHARPEN starts at 0.
     */
    VIGNETTE		    (Fx2Type.VIGNETTE,      "vignetting",       R.drawable.fx2_btn_06vignette_skin_flat, R.string.btn_vignett, true, 0, 100, 80),
    BLUR		        (Fx2Type.BLUR,	        "outfocus",         R.drawable.fx2_btn_07blur_skin_flat, R.string.btn_outfocus, true, 0, 100, 80),
    SHARPEN             (Fx2Type.SHARPENESS,    "sharpness",        R.drawable.fx2_btn_05sharpen_skin_flat, R.string.sharpness,         true, 0, 100, 0),
    ;

    private final Fx2Type type;
    private final String nStat;
    private final int iconRes;
    private final int titleRes;
    private final boolean hasDetail;
    private final int min;
    private final int max;
    private final int base;

    /**
     * Used by AUTO_LEVEL and AUTO_WB. Because min is 0, hasOff returns true and isStartCenter
     * returns false for them as well.
     */
    private Fx2EditType(Fx2Type type, String nStat, int iconRes, int titleRes) {
        this(type, nStat, iconRes, titleRes, false, 0, 0, 0);
    }

    private Fx2EditType(
            Fx2Type type,
            String nStat,
    		int iconRes,
    		int titleRes,
    		boolean hasDetail,
    		int min,
    		int max,
    		int base
    		) {
        this.type = type;
        this.nStat = nStat;
    	this.iconRes = iconRes;
    	this.titleRes = titleRes;
    	this.hasDetail = hasDetail;
    	this.min = min;
    	this.max = max;
    	this.base = base;
    }

	public int getIconRes() {
		return iconRes;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public boolean hasDetail() {
		return hasDetail;
	}

	/**
	 * For example, EXPOSURE with min -100 gives true, while VIGNETTE with min 0 gives false.
	 */
	public boolean isStartCenter() {
		return min < 0;
	}

	public int getMin() {
		return min;
	}

	public boolean hasOff() {
		return min == 0;
	}

	public int getMax() {
		return max;
	}

	public int getBase() {
		return base;
	}

    public Fx2Type getFx2Type() {
        return type;
    }

    public String getNStat() {
        return nStat;
    }

    /**
     * Only SATURATION returns false; every other entry returns true.
     */
    public boolean needToSkinApply() {
    	return this != SATURATION;
    }
}
