/*
 * Names the screens that open the collage color palette, giving each one a HistoryType, a
 * click-area code and a flag for showing a border button. updatePaletteDataList trims a caller's
 * palette list for that screen. By default it drops the no-border entry, while the two border
 * types with the flag set drop the gallery entry instead.
 */
package jp.quatenex.linecamera.android.edit.collage.model;

import java.util.List;

import jp.quatenex.linecamera.android.edit.model.HistoryType;

/**
 * UI를 설정하기 위한 특정 지점을 나타내는 enum
 */
public enum ColorPaletteUiType {
	/**
	 * The string argument is stored as nClickAreaCode, and the one-argument constructor sets
	 * needToShowBorderBtn to false.
	 */
	FREE_BG_COLOR("clg_fbg") {
		@Override
		public HistoryType getHistoryType() {
			return HistoryType.COLLAGE_FREE_BG_COLOR;
		}
	},
	/**
	 * This type overrides the default, so the no-border entry stays in the list and GALLERY is
	 * removed instead.
	 */
	FREE_BORDER_COLOR(true, "clg_fbd") {
		@Override
		public void updatePaletteDataList(List<ColorPaletteType> paletteDataList) {
			paletteDataList.remove(ColorPaletteType.GALLERY);
		}

		@Override
		public HistoryType getHistoryType() {
			return HistoryType.COLLAGE_FREE_BORDER_COLOR;
		}
	},
	FREE_SHADOW_COLOR("clg_fsw") {
		@Override
		public HistoryType getHistoryType() {
			return HistoryType.COLLAGE_FREE_SHADOW_COLOR;
		}
	},
	/**
	 * GRID_OUTTER_BORDER_COLOR and GRID_INNER_BORDER_COLOR share the same click-area code. Only
	 * their HistoryType and border-button flag differ.
	 */
	GRID_OUTTER_BORDER_COLOR("clg_fcc") {
		@Override
		public HistoryType getHistoryType() {
			return HistoryType.COLLAGE_GRID_BORDER_COLOR;
		}
	},
	GRID_INNER_BORDER_COLOR(true, "clg_fcc") {
		@Override
		public void updatePaletteDataList(List<ColorPaletteType> paletteDataList) {
			paletteDataList.remove(ColorPaletteType.GALLERY);
		}

		@Override
		public HistoryType getHistoryType() {
			return HistoryType.COLLAGE_GRID_INNER_BORDER_COLOR;
		}
	},
	;

	public final boolean needToShowBorderBtn;
	public final String nClickAreaCode;

	private ColorPaletteUiType(String nClickAreaCode) {
		this(false, nClickAreaCode);
	}

	private ColorPaletteUiType(boolean needToShowBorderBtn, String nClickAreaCode) {
		this.needToShowBorderBtn = needToShowBorderBtn;
		this.nClickAreaCode = nClickAreaCode;
	}

	public abstract HistoryType getHistoryType();

	/**
	 * List.remove(Object) removes only the first match and returns without error if the entry is
	 * absent. The list must be modifiable, because a fixed-size list such as one from
	 * Arrays.asList throws UnsupportedOperationException.
	 */
	public void updatePaletteDataList(List<ColorPaletteType> paletteDataList) {
		paletteDataList.remove(ColorPaletteType.NO_BRODER);
	}
}
