/*
 * Enumerates the three shooting aspect ratios. Each one carries a button state index, two tag
 * strings, a short-side-over-long-side ratio, button and tooltip parameters, and a nested
 * VideoSize. Callers step through the ratios with next() and convert to a ratio from a constant
 * name, a numeric long-over-short ratio, or an edit-side AspectRatio; every one of these lookups
 * falls back to THREE_TO_FOUR. VideoSize keeps a recording-size table per device level, filled
 * once when each constant is built, and picks an entry using the device level read from app
 * preferences.
 */
package jp.quatenex.linecamera.android.shooting.model;

import com.linecorp.b612.android.filter.oasis.utils.Size;
import com.linecorp.b612.android.utils.DeviceLevel;

import java.util.EnumMap;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl.BaseParam;
import jp.quatenex.linecamera.android.edit.model.AspectRatio;
import jp.quatenex.linecamera.android.shooting.record.model.Const;

public enum AspectRatioType {
	/**
	 * THREE_TO_FOUR uses state index 0 while the other two use attribute ids; isDefault and every
	 * fallback lookup resolve to this constant.
	 */
	THREE_TO_FOUR(0, "ratio34button", 3f/4f, new BaseParam(R.drawable.take_ratio_34_skin_flat, R.string.tooltip_ratio_34, StyleGuide.CM02_01), "34", VideoSize.THREE_TO_FOUR),
	ONE_TO_ONE			 (R.attr.state_idx2, "ratio11button", 1f, new BaseParam(R.drawable.take_ratio_11_skin_flat, R.string.tooltip_ratio_11, StyleGuide.CM02_01), "11", VideoSize.ONE_TO_ONE),
	NINE_TO_SIXTEEN(R.attr.state_idx1, "ratiofullbutton", 9f/16f,  new BaseParam(R.drawable.take_ratio_916_skin_flat, R.string.tooltip_ratio_full, StyleGuide.CM02_01), "full", VideoSize.NINE_TO_SIXTEEN);
	
	public final int stateIdx;
	public final String nstat;
	public final String nstatShot;
	public final BaseParam param;
	public final VideoSize videoSize;

	private final float ratioValue;
	private AspectRatioType(int stateIdx, String nstat, float ratioValue, BaseParam param, String nstatShot, VideoSize videoSize) {
		this.stateIdx = stateIdx;
		this.nstat = nstat;
		this.nstatShot = nstatShot;
		this.ratioValue = ratioValue;
		this.param = param;
		this.videoSize = videoSize;
	}
	
	/**
	 * Cycles in declaration order, 3:4 to 1:1 to 9:16 and back to 3:4; the modulus 3 equals the
	 * constant count, so it must change if constants are added.
	 */
	public AspectRatioType next() {
		return AspectRatioType.values()[(ordinal() + 1) % 3];
	}

	public boolean isFull() {
		return this.equals(NINE_TO_SIXTEEN);
	}

	public boolean isOneToOne() {
		return this.equals(ONE_TO_ONE);
	}

	public float getRatioValue() {
		return ratioValue;
	}

	/**
	 * The product is truncated toward zero by the int cast; for THREE_TO_FOUR it is three quarters
	 * of VIDEO_MAX_RESOLUTION.
	 */
	public int getVideoMaxWidth() {
		return (int) (Const.VIDEO_MAX_RESOLUTION * ratioValue);
	}

	/**
	 * Matches the constant name case-insensitively, so "one_to_one" gives ONE_TO_ONE; a null or
	 * unknown name gives THREE_TO_FOUR, since equalsIgnoreCase(null) is false.
	 */
	public static AspectRatioType getType(String typeName) {
		for (AspectRatioType type : AspectRatioType.values()) {
			if (type.toString().equalsIgnoreCase(typeName)) {
				return type;
			}
		}

		return THREE_TO_FOUR;
	}

	/**
	 * Expects long side over short side and compares its reciprocal within 0.1, first declared
	 * match winning: 4/3 gives 0.75 (THREE_TO_FOUR), 16/9 gives 0.5625 (NINE_TO_SIXTEEN), and 0
	 * gives Infinity, which matches nothing and falls back to THREE_TO_FOUR.
	 */
	public static AspectRatioType valueOf(float aspectRatio) {
		for (AspectRatioType type : AspectRatioType.values()) {
			if (Math.abs(type.ratioValue - (1 / aspectRatio)) < 0.1) {
				return type;
			}
		}
		return THREE_TO_FOUR;
	}

	/**
	 * Switching on a null ratio throws NullPointerException; the default branch covers AspectRatio
	 * values with no counterpart here.
	 */
	public static AspectRatioType valueOf(AspectRatio ratio) {
		AspectRatioType type;
		switch (ratio) {
		case ONE_TO_ONE:
			type = ONE_TO_ONE;
			break;
		case THREE_TO_FOUR:
			type = THREE_TO_FOUR;
			break;
		case NINE_TO_SIXTEEN:
			type = NINE_TO_SIXTEEN;
			break;
		default:
			type = THREE_TO_FOUR;
			break;
		}
		return type;
	}

	public boolean isDefault() {
		return equals(THREE_TO_FOUR);
	}

	/**
	 * Each constant body fills the shared sizeMap in init(), which the constructor calls; field
	 * initializers run first, so sizeMap already exists when init() runs.
	 */
	public enum VideoSize {
		NINE_TO_SIXTEEN {
			@Override
			void init() {
				sizeMap.put(DeviceLevel.A_HIGH, new Size(720, 1280));
				sizeMap.put(DeviceLevel.B_MID, new Size(540, 960));
				sizeMap.put(DeviceLevel.C_LOW, new Size(360, 640));
				sizeMap.put(DeviceLevel.NA, new Size(360, 640));
			}
		},
		THREE_TO_FOUR {
			@Override
			void init() {
				sizeMap.put(DeviceLevel.A_HIGH, new Size(720, 960));
				sizeMap.put(DeviceLevel.B_MID, new Size(480, 640));
				sizeMap.put(DeviceLevel.C_LOW, new Size(480, 640));
				sizeMap.put(DeviceLevel.NA, new Size(480, 640));
			}
		},
		ONE_TO_ONE {
			@Override
			void init() {
				sizeMap.put(DeviceLevel.A_HIGH, new Size(960, 960));
				sizeMap.put(DeviceLevel.B_MID, new Size(640, 640));
				sizeMap.put(DeviceLevel.C_LOW, new Size(640, 640));
				sizeMap.put(DeviceLevel.NA, new Size(640, 640));
			}
		};

		/**
		 * All four device levels are filled for every constant, so lookups for those levels never
		 * return null.
		 */
		final EnumMap<DeviceLevel, Size> sizeMap = new EnumMap<DeviceLevel, Size>(DeviceLevel.class);

		private VideoSize() {
			init();
		}

		/**
		 * Reads the device level again on each call; for example, B_MID with NINE_TO_SIXTEEN gives
		 * 540 by 960.
		 */
		public Size getVideoSize() {
			return getVideoSize(AppPreferenceAsyncImpl.instance().getDeviceLevel());
		}

		private Size getVideoSize(DeviceLevel deviceLevel) {
			return sizeMap.get(deviceLevel);
		}

		abstract void init();
	}
}
