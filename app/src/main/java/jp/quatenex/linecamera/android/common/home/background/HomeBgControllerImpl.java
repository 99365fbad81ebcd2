/*
 * Keeps one HomeBackground and the item to draw (currentItem) as shared state. prepareBgBitmap
 * fills them from saved properties, and the seek bar, grid and crop callbacks change them and then
 * redraw through HomeBgBitmapMaker. Each finished draw shows the maker's preview in the layout
 * holder's background view before the caller's listener runs. A cropped photo is held until save
 * writes it and clears it, so isPhotoBgChanged is true only in between.
 */
package jp.quatenex.linecamera.android.common.home.background;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.common.home.model.HomeBackground;
import jp.quatenex.linecamera.android.common.home.model.HomeBgProperties;
import jp.quatenex.linecamera.android.edit.helper.EditImageCacheHelper;
import jp.quatenex.linecamera.android.edit.model.EditConst;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.settings.SkinSettingsLayoutHolder;

/**
 * Draws the chosen home background (item, blur and brightness from the settings seek bars) into
 * the settings preview, and on save stores the drawn bitmap where the home screen reads it.
 * The brightness seek bar runs from 0 with BRIGHTNESS_OFFSET added to give the brightness.
 */
public class HomeBgControllerImpl implements HomeBgController {

	public interface OnBgDrawnListener {
		void onBgDrawn();
	}

	/**
	 * Bean names of the cachers that EditImageCacheHelper writes through, and the keys the cropped
	 * photo and the drawn background are stored under.
	 */
	static final String MEMORY_CACHER = "bigImageMemoryCacher";
	static final String FILE_CACHER = "genericResourceImageFileCacher";
	static final String SAVED_BG_KEY = "skinHomeBgSavedBitmapURI";
	static final String MY_PHOTO_KEY = "homeBgMyPhotoURI";

	private final SkinSettingsLayoutHolder layoutHolder;
	private final HomeBgBitmapMaker bitmapMaker;
	private final HomeBackground background = new HomeBackground();
	/**
	 * Null when the selected value matches no grid item, which makes draw do nothing.
	 */
	private HomeBgGridItem currentItem;
	private Bitmap croppedPhoto;

	public HomeBgControllerImpl(Activity activity, SkinSettingsLayoutHolder layoutHolder, Size rootViewSize,
			OnBgDrawnListener onBgDrawnListener) {
		this.layoutHolder = layoutHolder;
		this.bitmapMaker = new HomeBgBitmapMaker(activity, layoutHolder.getBgImageView(), rootViewSize, onBgDrawnListener);
	}

	/**
	 * The gallery cell's value, and -10 (the settings screen's value for a freshly cropped photo), stand for
	 * the user's own photo, drawn from the cropped photo.
	 */
	static final HomeBgGridItem USER_PHOTO_ITEM = new HomeBgGridItem(0, HomeBgGridItem.BgItemType.USER_PHOTO, 0, 0, -2);

	/**
	 * Example: -10 gives USER_PHOTO_ITEM at once; a value found on a GALLERY item also maps to
	 * USER_PHOTO_ITEM; any other match is returned as is, and an unknown value gives null.
	 */
	static HomeBgGridItem findItem(int value) {
		if (value == -10) {
			return USER_PHOTO_ITEM;
		}
		for (HomeBgGridItem item : HomeBgProperties.BACKGROUD_ITEMS) {
			if (item.value == value) {
				return item.type == HomeBgGridItem.BgItemType.GALLERY ? USER_PHOTO_ITEM : item;
			}
		}
		return null;
	}

	@Override
	public boolean prepareBgBitmap(HomeBackground bg) {
		background.set(bg);
		// The bars are set from the saved values, but the maker gets bg's values directly rather
		// than reading them back from the bars.
		updateSeekbar(bg.blur, bg.brightness);
		currentItem = findItem(bg.getSelectedValue());
		updateGridSelection();
		return bitmapMaker.init(currentItem, bg.blur, bg.brightness);
	}

	@Override
	public void drawSkinBackground(int viewId) {
		// -1 is the skin's own background; it is drawn with zero blur and brightness, and neither
		// background nor currentItem changes.
		HomeBgGridItem skinItem = findItem(-1);
		if (skinItem != null) {
			bitmapMaker.init(skinItem, 0, 0);
		}
	}

	@Override
	public boolean isPhotoBgChanged() {
		return croppedPhoto != null;
	}

	@Override
	public void onSeekbarChanged(final OnBgDrawnListener onBgDrawnListener) {
		readSeekbars();
		draw(onBgDrawnListener);
	}

	@Override
	public void onPhotoCropped(SafeBitmap croppedPhotoBitmap, OnBgDrawnListener onBgDrawnListener) {
		Bitmap bitmap = SafeBitmap.getBitmapSafely(croppedPhotoBitmap);
		// A crop with no usable bitmap leaves the selection and preview as they were.
		if (bitmap == null) {
			return;
		}
		croppedPhoto = bitmap;
		// The maker draws a cropped photo from the memory cache: the new crop replaces the one before.
		EditImageCacheHelper.add(MEMORY_CACHER, null, bitmap, EditConst.HOME_BG_CROP_PHOTO_URI);
		bitmapMaker.setCroppedPhotoBitmap(bitmap);
		currentItem = USER_PHOTO_ITEM;
		background.setSelectedValue(USER_PHOTO_ITEM.value);
		updateGridSelection();
		draw(onBgDrawnListener);
	}

	/**
	 * MORE keeps the current background; any other item becomes the selected one.
	 */
	@Override
	public void onBgSelected(HomeBgGridItem selectedItem, OnBgDrawnListener onBgDrawnListener) {
		// The gallery cell draws the cropped photo but keeps its own value as selected, so that
		// cell stays framed in the grid.
		if (selectedItem.type == HomeBgGridItem.BgItemType.GALLERY) {
			currentItem = USER_PHOTO_ITEM;
			background.setSelectedValue(selectedItem.value);
		} else if (selectedItem.type != HomeBgGridItem.BgItemType.MORE) {
			currentItem = selectedItem;
			background.setSelectedValue(selectedItem.value);
		}
		// Runs for MORE too: the item stays, but the current bar values are applied and the
		// preview is redrawn.
		readSeekbars();
		updateGridSelection();
		draw(onBgDrawnListener);
	}

	private void draw(final OnBgDrawnListener listener) {
		// No item means no draw, and the listener is not called.
		if (currentItem == null) {
			return;
		}
		bitmapMaker.draw(currentItem, background.blur, background.brightness, new HomeBgBitmapMaker.BitmapDrawListener() {
			@Override
			public void onDrawBitmapFinished() {
				layoutHolder.getBgImageView().setImageBitmap(bitmapMaker.getPreviewBitmap());
				layoutHolder.getBgImageView().invalidate();
				if (listener != null) {
					listener.onBgDrawn();
				}
			}
		});
	}

	@Override
	public void resetSeekbar() {
		// The defaults go to the bars and are read back, so background holds what the bars show.
		updateSeekbar(BLUR_DEFAULT_PROGRESS, BRIGHTNESS_DEFAULT_PROGRESS);
		readSeekbars();
	}

	@Override
	public void updateSeekbar(int blur, int brightness) {
		SeekBar blurBar = layoutHolder.getBlurSeekBar();
		SeekBar brightnessBar = layoutHolder.getBrightnessSeekBar();
		if (blurBar != null) {
			blurBar.setProgress(blur);
		}
		if (brightnessBar != null) {
			// Example: a brightness of BRIGHTNESS_OFFSET + 5 sets progress 5, and readSeekbars
			// adds the offset back, so the value survives the round trip.
			brightnessBar.setProgress(brightness - BRIGHTNESS_OFFSET);
		}
	}

	private void readSeekbars() {
		SeekBar blurBar = layoutHolder.getBlurSeekBar();
		SeekBar brightnessBar = layoutHolder.getBrightnessSeekBar();
		if (blurBar != null) {
			background.blur = blurBar.getProgress();
		}
		if (brightnessBar != null) {
			background.brightness = brightnessBar.getProgress() + BRIGHTNESS_OFFSET;
		}
	}

	private void updateGridSelection() {
		// Without the grid view, or with an adapter of another type, the frame does not move.
		if (layoutHolder.getBgGridView() == null) {
			return;
		}
		ListAdapter adapter = layoutHolder.getBgGridView().getAdapter();
		if (adapter instanceof HomeBgGridAdapter) {
			((HomeBgGridAdapter) adapter).setSelectedValue(background.getSelectedValue());
		}
	}

	@Override
	public void releaseBgBitmap() {
		bitmapMaker.release();
	}

	/**
	 * Stores the drawn background (and a newly cropped photo) where the home screen reads them.
	 */
	@Override
	public void save() {
		if (croppedPhoto != null) {
			// Cleared after writing so a second save does not write it again and isPhotoBgChanged
			// turns false.
			EditImageCacheHelper.add(MEMORY_CACHER, FILE_CACHER, croppedPhoto, MY_PHOTO_KEY);
			croppedPhoto = null;
		}
		Bitmap preview = bitmapMaker.getPreviewBitmap();
		// Nothing is stored while the skin's own background (-1) is selected; otherwise an
		// immutable ARGB_8888 copy is cached, separate from the maker's preview.
		if (preview != null && background.getSelectedValue() != -1) {
			EditImageCacheHelper.add(MEMORY_CACHER, FILE_CACHER, preview.copy(Bitmap.Config.ARGB_8888, false), SAVED_BG_KEY);
		}
	}

	@Override
	public void setBackgroundProperties(HomeBackground background) {
		this.background.set(background);
	}

	@Override
	public HomeBackground getBackgroundProperties() {
		// Returns the live object, so a caller's changes affect later draws and saves.
		return background;
	}
}
