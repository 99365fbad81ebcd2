/*
 * Holds every setting of the collage editor in one object that the editor reads and writes through
 * getters and setters. A copy constructor takes a snapshot with copied layouts, and equals
 * compares a chosen subset of fields, so an edited model can be checked against a snapshot. State
 * goes into a Bundle in two ways: the whole model under one prefix, or only the slider, colour and
 * free-layout values under a separate "simple." prefix. Restoring writes into the layouts already
 * in layoutList, so the list must be filled before onRestoreState is called.
 */
package jp.quatenex.linecamera.android.edit.collage.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;

/**
 * State of the collage editor: the layouts and the current one, the ratio, the photos picked
 * from the album, the grid sliders and colours, the free layout's background, border and shadow,
 * and which palette and tab are open.
 */
public class CollageModel {
	/**
	 * Default slider positions, in the same units as the value setters, turned into pixels by
	 * toPixel.
	 */
	public static final int DEFAULT_GRID_FULLLINE_MARGIN = 6;
	public static final int DEFAULT_GRID_OUTLINE_MARGIN = 6;
	public static final int DEFAULT_GRID_INLINE_MARGIN = 0;
	public static final int DEFAULT_GRID_CORNER_ROUND = 0;

	/**
	 * Prefix for every Bundle key written by this model.
	 */
	private static final String PARAM_PREFIX = "collageModel.";

	public ArrayList<CollageLayoutModel> layoutList = new ArrayList<CollageLayoutModel>();
	public CollageLayoutRatioType layoutRatio = CollageLayoutRatioType.ONE_TO_ONE;
	public ArrayList<MediaItem> albumMediaList = new ArrayList<MediaItem>();
	public String bottomLayoutListIndicatedId;
	public boolean bottomMenuVisible;
	public boolean showShadowUI;

	private CollageLayoutModel currentLayoutModel;
	private int gridFulllineMarginValue = DEFAULT_GRID_FULLLINE_MARGIN;
	private int gridOutlineMarginValue = DEFAULT_GRID_OUTLINE_MARGIN;
	private int gridInlineMarginValue = DEFAULT_GRID_INLINE_MARGIN;
	private int gridCornerRoundValue = DEFAULT_GRID_CORNER_ROUND;
	/**
	 * Defaults point at the shared palette constants' properties.
	 */
	private ColorPaletteProperties gridOutterBorderProperties = ColorPaletteType.COLOR01.properties;
	private ColorPaletteProperties gridInnerBorderProperties = ColorPaletteType.NO_BRODER.properties;
	private ColorPaletteProperties freeBorderProperties = ColorPaletteType.COLOR01.properties;
	private ColorPaletteProperties freeBgProperties = ColorPaletteType.COLOR01.properties;
	private FreeTypeModel freeTypeModel = new FreeTypeModel();
	private SafeBitmap gridBorderBitmap;
	private SafeBitmap freeBGBitmap;
	/** The palette opens on the grid outer border until another target is chosen. */
	private ColorPaletteUiType colorPaletteUiType = ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR;
	private ColorPaletteUiType lastSelectedGridColorPaletteUiType = ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR;
	private CollageGnbType gnbType = CollageGnbType.NO_COLLAGE;
	private boolean customMode;
	private boolean ignoreGlobalTouchEventFlag;
	private boolean firstCreated;
	private boolean testMode;
	/**
	 * -1 until an index is set.
	 */
	private int reservedLayoutListSelectionIndex = -1;

	public CollageModel() {
	}

	/**
	 * A snapshot for change detection: layouts are copied, bitmaps are shared.
	 */
	public CollageModel(CollageModel other) {
		// The copy's current layout is the copy of the other's current one; if that one is not in
		// the list, it stays null and getCurrentLayoutModel picks a default later.
		for (CollageLayoutModel model : other.layoutList) {
			CollageLayoutModel copy = new CollageLayoutModel(model);
			layoutList.add(copy);
			if (model == other.currentLayoutModel) {
				currentLayoutModel = copy;
			}
		}
		layoutRatio = other.layoutRatio;
		// A new list holding the same MediaItem objects.
		albumMediaList = new ArrayList<MediaItem>(other.albumMediaList);
		bottomLayoutListIndicatedId = other.bottomLayoutListIndicatedId;
		copySimpleValues(other);
		// Bitmaps are shared, so the identity checks in equals still hold between a model and its
		// copy.
		gridBorderBitmap = other.gridBorderBitmap;
		freeBGBitmap = other.freeBGBitmap;
		// Fields not set here (last grid palette choice, touch flag, first-created, test mode,
		// reserved index, bottom menu and shadow UI flags) keep their defaults in the copy.
		colorPaletteUiType = other.colorPaletteUiType;
		gnbType = other.gnbType;
		customMode = other.customMode;
	}

	/**
	 * Palette properties are shared references; the free-layout settings are copied through
	 * FreeTypeModel's copy constructor.
	 */
	private void copySimpleValues(CollageModel other) {
		gridFulllineMarginValue = other.gridFulllineMarginValue;
		gridOutlineMarginValue = other.gridOutlineMarginValue;
		gridInlineMarginValue = other.gridInlineMarginValue;
		gridCornerRoundValue = other.gridCornerRoundValue;
		gridOutterBorderProperties = other.gridOutterBorderProperties;
		gridInnerBorderProperties = other.gridInnerBorderProperties;
		freeBorderProperties = other.freeBorderProperties;
		freeBgProperties = other.freeBgProperties;
		freeTypeModel = new FreeTypeModel(other.freeTypeModel);
	}

	/**
	 * Back to a new collage: default sliders and colours, no photos, 1:1.
	 */
	public void reset() {
		// Reads the defaults from a fresh model, so they are declared in only one place. The
		// current layout, the tab and the palette choice are not reset.
		copySimpleValues(new CollageModel());
		layoutRatio = CollageLayoutRatioType.ONE_TO_ONE;
		albumMediaList.clear();
		gridBorderBitmap = null;
		freeBGBitmap = null;
		customMode = false;
		for (CollageLayoutModel model : layoutList) {
			model.clearPaths();
		}
	}

	public CollageLayoutModel getCurrentLayoutModel() {
		if (currentLayoutModel == null && !layoutList.isEmpty()) {
			// Defaults to the second layout when there are at least two, otherwise the first.
			// Example: 5 layouts pick index 1; 1 layout picks index 0.
			currentLayoutModel = layoutList.get(Math.min(1, layoutList.size() - 1));
		}
		return currentLayoutModel;
	}

	public void setCurrentLayoutModel(CollageLayoutModel model) {
		this.currentLayoutModel = model;
	}

	public CollageLayoutModel findLayoutModel(String id) {
		for (CollageLayoutModel model : layoutList) {
			// A null id matches nothing and gives null.
			if (model.id.equals(id)) {
				return model;
			}
		}
		return null;
	}

	public boolean isGridLayoutType() {
		CollageLayoutModel model = getCurrentLayoutModel();
		// With no layout at all, the model counts as grid.
		return model == null || model.isGridLayoutType();
	}

	public void addAlbumMediaItem(MediaItem item) {
		albumMediaList.add(item);
	}

	public void deleteAlbumMediaItem(String filePath) {
		if (filePath == null) {
			return;
		}
		// Walks backwards so that removing an item does not skip the next one; every item with
		// that path is removed.
		for (int i = albumMediaList.size() - 1; i >= 0; i--) {
			MediaItem item = albumMediaList.get(i);
			if (item != null && filePath.equals(item.mFilePath)) {
				albumMediaList.remove(i);
			}
		}
	}

	public void setAlbumMediaItems(List<MediaItem> items) {
		// Builds a new list instead of clearing the current one, so passing the model's own list
		// still works and any list handed out earlier is left as it was.
		albumMediaList = new ArrayList<MediaItem>();
		if (items != null) {
			albumMediaList.addAll(items);
		}
	}

	/**
	 * Slider values for both layout types share the conversion in FreeTypeModel.
	 */
	static int toPixel(int value, boolean forThumb) {
		return FreeTypeModel.toPixel(value, forThumb);
	}

	public int getGridFulllineMarginValue() {
		return gridFulllineMarginValue;
	}

	public void setGridFulllineMarginValue(int value) {
		gridFulllineMarginValue = value;
	}

	public int getGridFulllineMarginPixel(boolean forThumb) {
		return toPixel(gridFulllineMarginValue, forThumb);
	}

	public int getGridOutlineMarginValue() {
		return gridOutlineMarginValue;
	}

	public void setGridOutlineMarginValue(int value) {
		gridOutlineMarginValue = value;
	}

	public int getGridOutlineMarginPixel(boolean forThumb) {
		return toPixel(gridOutlineMarginValue, forThumb);
	}

	public int getGridInlineMarginValue() {
		return gridInlineMarginValue;
	}

	public void setGridInlineMarginValue(int value) {
		gridInlineMarginValue = value;
	}

	public int getGridInlineMarginPixel(boolean forThumb) {
		return toPixel(gridInlineMarginValue, forThumb);
	}

	public int getGridCornerRoundValue() {
		return gridCornerRoundValue;
	}

	public void setGridCornerRoundValue(int value) {
		gridCornerRoundValue = value;
	}

	public int getGridCornerRoundPixel(boolean forThumb) {
		return toPixel(gridCornerRoundValue, forThumb);
	}

	public int getFreeBorderMarginValue() {
		return freeTypeModel.freeBorderMarginValue;
	}

	public void setFreeBorderMarginValue(int value) {
		freeTypeModel.freeBorderMarginValue = value;
	}

	public int getFreeBorderMarginPixel(boolean forThumb) {
		return freeTypeModel.getFreeBorderMarginPixel(forThumb);
	}

	public int getFreeCornerRoundValue() {
		return freeTypeModel.freeCornerRoundValue;
	}

	public void setFreeCornerRoundValue(int value) {
		freeTypeModel.freeCornerRoundValue = value;
	}

	public int getFreeCornerRoundPixel(boolean forThumb) {
		return freeTypeModel.getFreeCornerRoundPixel(forThumb);
	}

	public FreeTypeModel getFreeTypeModel() {
		return freeTypeModel;
	}

	/**
	 * With forDrawing, a user photo border whose bitmap is not loaded yet reads as plain white.
	 */
	public ColorPaletteProperties getGridOutterBorderProperties(boolean forDrawing) {
		// Falls back to the first palette colour so drawing never needs a bitmap that is missing.
		if (forDrawing && gridOutterBorderProperties.type == ColorPaletteType.Type.USER_PHOTO
				&& SafeBitmap.getBitmapSafely(gridBorderBitmap) == null) {
			return ColorPaletteType.COLOR01.properties;
		}
		return gridOutterBorderProperties;
	}

	public void setGridOutterBoarderProperties(ColorPaletteProperties properties) {
		gridOutterBorderProperties = properties;
	}

	public ColorPaletteProperties getGridInnerBorderProperties() {
		return gridInnerBorderProperties;
	}

	public void setGridInnerBorderProperties(ColorPaletteProperties properties) {
		gridInnerBorderProperties = properties;
	}

	public boolean isGridInnerBorderEnabled() {
		return gridInnerBorderProperties.type != ColorPaletteType.Type.NO_BORDER;
	}

	public ColorPaletteProperties getFreeBorderProperties() {
		return freeBorderProperties;
	}

	public void setFreeBorderProperties(ColorPaletteProperties properties) {
		freeBorderProperties = properties;
	}

	public boolean isFreeBorderEnabled() {
		return freeBorderProperties.type != ColorPaletteType.Type.NO_BORDER;
	}

	public ColorPaletteProperties getFreeBgProperties() {
		return freeBgProperties;
	}

	public void setFreeBgProperties(ColorPaletteProperties properties) {
		freeBgProperties = properties;
	}

	public SafeBitmap getGridBorderBitmap() {
		return gridBorderBitmap;
	}

	public void setGridBorderBitmap(SafeBitmap bitmap) {
		gridBorderBitmap = bitmap;
	}

	public SafeBitmap getFreeBGBitmap() {
		return freeBGBitmap;
	}

	public void setFreeBGBitmap(SafeBitmap bitmap) {
		freeBGBitmap = bitmap;
	}

	public ColorPaletteUiType getColorPaletteUiType() {
		return colorPaletteUiType;
	}

	public void setColorPaletteUiType(ColorPaletteUiType type) {
		colorPaletteUiType = type;
	}

	public ColorPaletteUiType getLastSelectedGridColorPaletteUiType() {
		return lastSelectedGridColorPaletteUiType;
	}

	public void setLastSelectedGridColorPaletteUiType(ColorPaletteUiType type) {
		lastSelectedGridColorPaletteUiType = type;
	}

	public CollageGnbType getGnbType() {
		return gnbType;
	}

	public void setGnbType(CollageGnbType gnbType) {
		this.gnbType = gnbType;
	}

	public boolean isCustomMode() {
		return customMode;
	}

	public void setCustomMode(boolean customMode) {
		this.customMode = customMode;
	}

	public boolean getIgnoreGlobalTouchEventFlag() {
		return ignoreGlobalTouchEventFlag;
	}

	public void setIgnoreGlobalTouchEventFlag(boolean flag) {
		ignoreGlobalTouchEventFlag = flag;
	}

	public boolean isFirstCreated() {
		return firstCreated;
	}

	public void setFirstCreated(boolean firstCreated) {
		this.firstCreated = firstCreated;
	}

	public boolean isTestMode() {
		return testMode;
	}

	/**
	 * There is no way to clear test mode once it is set.
	 */
	public void setTestMode() {
		testMode = true;
	}

	public int getReservedLayoutListSelectionIndex() {
		return reservedLayoutListSelectionIndex;
	}

	public void setReservedLayoutListSelectionIndex(int index) {
		reservedLayoutListSelectionIndex = index;
	}

	/**
	 * Only the values that change detection compares: sliders, colours and free settings.
	 */
	public void onSaveSimpleState(Bundle outState) {
		saveSimple(PARAM_PREFIX + "simple.", outState);
	}

	public void onRestoreSimpleState(Bundle savedState) {
		restoreSimple(PARAM_PREFIX + "simple.", savedState);
	}

	/**
	 * Used with two prefixes, so the simple snapshot and the full state can sit in the same Bundle
	 * without overwriting each other.
	 */
	private void saveSimple(String p, Bundle outState) {
		outState.putInt(p + "gridFullline", gridFulllineMarginValue);
		outState.putInt(p + "gridOutline", gridOutlineMarginValue);
		outState.putInt(p + "gridInline", gridInlineMarginValue);
		outState.putInt(p + "gridCornerRound", gridCornerRoundValue);
		outState.putParcelable(p + "gridOutterBorder", gridOutterBorderProperties);
		outState.putParcelable(p + "gridInnerBorder", gridInnerBorderProperties);
		outState.putParcelable(p + "freeBorder", freeBorderProperties);
		outState.putParcelable(p + "freeBg", freeBgProperties);
		outState.putInt(p + "freeBorderMargin", freeTypeModel.freeBorderMarginValue);
		outState.putInt(p + "freeCornerRound", freeTypeModel.freeCornerRoundValue);
		outState.putInt(p + "freeShadowColor", freeTypeModel.freeShadowColor);
		outState.putFloat(p + "freeShadowBlur", freeTypeModel.freeShadowBlurValue);
		outState.putParcelable(p + "freeShadowDistance", freeTypeModel.freeShadowDistance);
	}

	private void restoreSimple(String p, Bundle savedState) {
		// The grid full-line key serves as a marker: without it, none of the simple values are
		// touched.
		if (!savedState.containsKey(p + "gridFullline")) {
			return;
		}
		gridFulllineMarginValue = savedState.getInt(p + "gridFullline");
		gridOutlineMarginValue = savedState.getInt(p + "gridOutline");
		gridInlineMarginValue = savedState.getInt(p + "gridInline");
		gridCornerRoundValue = savedState.getInt(p + "gridCornerRound");
		gridOutterBorderProperties = savedState.getParcelable(p + "gridOutterBorder");
		gridInnerBorderProperties = savedState.getParcelable(p + "gridInnerBorder");
		freeBorderProperties = savedState.getParcelable(p + "freeBorder");
		freeBgProperties = savedState.getParcelable(p + "freeBg");
		freeTypeModel.freeBorderMarginValue = savedState.getInt(p + "freeBorderMargin");
		freeTypeModel.freeCornerRoundValue = savedState.getInt(p + "freeCornerRound");
		freeTypeModel.freeShadowColor = savedState.getInt(p + "freeShadowColor");
		freeTypeModel.freeShadowBlurValue = savedState.getFloat(p + "freeShadowBlur");
		freeTypeModel.freeShadowDistance = savedState.getParcelable(p + "freeShadowDistance");
	}

	public void onSaveState(Bundle outState) {
		saveSimple(PARAM_PREFIX, outState);
		// Saved by constant name; valueOf on restore throws if the name no longer exists.
		outState.putString(PARAM_PREFIX + "ratio", layoutRatio.name());
		outState.putParcelableArrayList(PARAM_PREFIX + "album", albumMediaList);
		outState.putString(PARAM_PREFIX + "indicatedId", bottomLayoutListIndicatedId);
		// Only the id is stored; restore looks the layout up again in layoutList.
		outState.putString(PARAM_PREFIX + "current", currentLayoutModel == null ? null : currentLayoutModel.id);
		outState.putBoolean(PARAM_PREFIX + "showShadowUI", showShadowUI);
		outState.putString(PARAM_PREFIX + "gnb", gnbType.name());
		// Skipped when null, and on restore the current palette choice then stays.
		if (colorPaletteUiType != null) {
			outState.putString(PARAM_PREFIX + "paletteUi", colorPaletteUiType.name());
		}
		for (CollageLayoutModel model : layoutList) {
			model.onSaveState(PARAM_PREFIX, outState);
		}
	}

	public void onRestoreState(Bundle savedState) {
		restoreSimple(PARAM_PREFIX, savedState);
		String ratio = savedState.getString(PARAM_PREFIX + "ratio");
		if (ratio != null) {
			layoutRatio = CollageLayoutRatioType.valueOf(ratio);
		}
		ArrayList<MediaItem> album = savedState.getParcelableArrayList(PARAM_PREFIX + "album");
		// Handles a missing list by leaving the album empty.
		setAlbumMediaItems(album);
		bottomLayoutListIndicatedId = savedState.getString(PARAM_PREFIX + "indicatedId");
		showShadowUI = savedState.getBoolean(PARAM_PREFIX + "showShadowUI");
		String gnb = savedState.getString(PARAM_PREFIX + "gnb");
		if (gnb != null) {
			gnbType = CollageGnbType.valueOf(gnb);
		}
		String paletteUi = savedState.getString(PARAM_PREFIX + "paletteUi");
		if (paletteUi != null) {
			colorPaletteUiType = ColorPaletteUiType.valueOf(paletteUi);
		}
		for (CollageLayoutModel model : layoutList) {
			model.onRestoreState(PARAM_PREFIX, savedState);
		}
		// Looked up after the layouts are restored; an unknown id keeps the current layout.
		CollageLayoutModel current = findLayoutModel(savedState.getString(PARAM_PREFIX + "current"));
		if (current != null) {
			currentLayoutModel = current;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CollageModel)) {
			return false;
		}
		CollageModel m = (CollageModel) o;
		// getCurrentLayoutModel may select a default layout as a side effect, on both models.
		CollageLayoutModel current = getCurrentLayoutModel();
		CollageLayoutModel otherCurrent = m.getCurrentLayoutModel();
		// Only the current layout is compared, not the other layouts. Album items are compared by
		// file path, bitmaps by identity. Tab, custom mode and palette choice are not compared.
		return layoutRatio == m.layoutRatio
				&& (current == null ? otherCurrent == null : current.equals(otherCurrent))
				&& albumPaths().equals(m.albumPaths())
				&& gridFulllineMarginValue == m.gridFulllineMarginValue
				&& gridOutlineMarginValue == m.gridOutlineMarginValue
				&& gridInlineMarginValue == m.gridInlineMarginValue
				&& gridCornerRoundValue == m.gridCornerRoundValue
				&& gridOutterBorderProperties.equals(m.gridOutterBorderProperties)
				&& gridInnerBorderProperties.equals(m.gridInnerBorderProperties)
				&& freeBorderProperties.equals(m.freeBorderProperties)
				&& freeBgProperties.equals(m.freeBgProperties)
				&& freeTypeModel.equals(m.freeTypeModel)
				&& gridBorderBitmap == m.gridBorderBitmap
				&& freeBGBitmap == m.freeBGBitmap;
	}

	private List<String> albumPaths() {
		List<String> paths = new ArrayList<String>();
		for (MediaItem item : albumMediaList) {
			paths.add(item == null ? null : item.mFilePath);
		}
		return paths;
	}

	@Override
	public int hashCode() {
		// Equal models have album lists of the same length, so this agrees with equals.
		return albumMediaList.size();
	}
}
