/*
 * Builds the Intent that opens LineGalleryActivity. Callers set options on a Builder through
 * chained setters and call build(), which passes the Builder to createIntentWithBuilder. That
 * method copies the stored options into string-keyed extras. The Builder only holds values:
 * nothing is checked or converted before the copy.
 */
package jp.quatenex.linecamera.android.gallery.util;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import jp.quatenex.linecamera.android.activity.LineGalleryActivity;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.gallery.enums.GalleryType;
import jp.quatenex.linecamera.android.gallery.enums.StartMode;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;

/**
 *
 * You should use this class to make a intent GalleryActivity.
 */
public class GalleryIntentBuilder {

	/**
	 * Copies each option into an extra under a fixed string key, and the receiving activity has to
	 * read the same keys. Boolean options that were never set go in as false, collageCount as 0,
	 * and startMode as NONE.
	 */
	public static Intent createIntentWithBuilder(Builder builder) {
		Intent intent = new Intent(builder.context, LineGalleryActivity.class);
		intent.putExtra("gallaryType", builder.galleryType);
		intent.putExtra("isStartWithAnimation", builder.isStartWithAnimation);
		intent.putExtra("gallery.const.isPhotoStamp", builder.isPhotoStamp);
		intent.putExtra("gallery.const.direct_open", builder.isDirectOpen);
		intent.putExtra("gallery.const.isFromCamera", builder.isFromCamera);
		intent.putExtra("gallery.const.startMode", builder.startMode);
		intent.putExtra("gallery.const.KEY_COLLAGE_SELECTABLE_COUNT", builder.collageCount);
		intent.putExtra("gallery.const.hideExtraButton", builder.isHideExtraButton);
		// The previously selected items are only added when a list was supplied, so with no list
		// the extra is absent rather than present and empty.
		if (builder.prevItem != null) {
			intent.putParcelableArrayListExtra("gallery.const.KEY_COLLAGE_BEFORE_SELECTED_ITEMS", builder.prevItem);
		}
		intent.putExtra("camera", builder.cameraParam);

		return intent;
	}

	/**
	 * Each setter assigns one field and returns this so calls can chain. Nothing reaches an Intent
	 * until build() runs.
	 */
	public static class Builder {
		private Context context;
		private GalleryType galleryType;
		private boolean isStartWithAnimation;
		private boolean isPhotoStamp;
		private boolean isDirectOpen;
		private boolean isFromCamera;
		private StartMode startMode;
		private ArrayList<MediaItem> prevItem;
		private int collageCount;
		private boolean isHideExtraButton;
		private int requestCode;
		private CameraParam cameraParam;

		/**
		 * galleryType is first set to ALBUM and then overwritten by the argument, so the argument
		 * decides the type.
		 */
		public Builder(Context context, GalleryType type) {
			this.galleryType = GalleryType.ALBUM;
			this.startMode = StartMode.NONE;

			this.context = context;
			this.galleryType = type;
		}

		public Builder requestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}

		public Builder isFromCamera(boolean isFromCamera) {
			this.isFromCamera = isFromCamera;
			return this;
		}

		public Builder isStartWithAnimation(boolean isStartWithAnimation) {
			this.isStartWithAnimation = isStartWithAnimation;
			return this;
		}

		public Builder isPhotoStamp(boolean isPhotoStamp) {
			this.isPhotoStamp = isPhotoStamp;
			return this;
		}

		public Builder isDirectOpen(boolean isDirectOpen) {
			this.isDirectOpen = isDirectOpen;
			return this;
		}

		public Builder startMode(StartMode startMode) {
			this.startMode = startMode;
			return this;
		}

		/**
		 * Stores the caller's list reference, so changes made to that list before build() show up
		 * in the intent.
		 */
		public Builder prevCollageItem(ArrayList<MediaItem> items) {
			this.prevItem = items;
			return this;
		}

		public Builder collageCount(int count) {
			this.collageCount = count;
			return this;
		}

		public Builder isHideExtraButton(boolean isHideExtraButton) {
			this.isHideExtraButton = isHideExtraButton;
			return this;
		}

		public Builder cameraParam(CameraParam cameraParam) {
			this.cameraParam = cameraParam;
			return this;
		}

		/**
		 * Builds the gallery intent.
		 *
		 * @return Intent for LineGalleryActivity
		 */
		public Intent build() {
			return createIntentWithBuilder(this);
		}
	}
}
