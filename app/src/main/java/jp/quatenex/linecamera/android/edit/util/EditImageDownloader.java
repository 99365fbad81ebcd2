/*
 * Static helpers that fetch ImageDownloader beans by id from one shared bean container and work
 * out local file paths for stamp and frame images. Each path method returns a two-element array
 * with the original image path first and the thumbnail path second.
 */
package jp.quatenex.linecamera.android.edit.util;

import android.widget.ImageView;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;

public class EditImageDownloader {

	/**
	 * One container instance serves every call, and each lookup asks it again for the bean under
	 * the given id.
	 */
	static BeanContainer container = BeanContainerImpl.instance();

	public static ImageDownloader getDownloader(String id) {
		return container.getBean(id, ImageDownloader.class);
	}

	public static void download(String downloaderId, String url, ImageView view) {
		getDownloader(downloaderId).download(url, view);
	}

	public static void download(String downloaderId, String url, ImageView view, ImageDownloader.OnLoadListener onLoadListener) {
		getDownloader(downloaderId).download(url, view, onLoadListener);

	}

	public static String[] getStampImageFilePath(Stamp stamp) {

		String originalImagePath = null;
		String thumbImagePath = null;
		ResourceType type = ResourceType.STAMP;
		// Downloadable stamps map both URLs through the cacher chosen by the stamp's download
		// type.
		if (stamp.isDownloadableItem) {

			ImageFileCacher fileCacher = type.getImageFileCacher(stamp.getDownloadType());
			originalImagePath = fileCacher.getFilePathFromUrl(stamp.getImageUrl());
			thumbImagePath = fileCacher.getFilePathFromUrl(stamp.getThumbImageUrl());

		} else if (stamp.isDateTimeStamp()) {

			originalImagePath = MyStampHelper.getImageFilePath(stamp.imageUri, false);
			ImageFileCacher fileCacher = type.getImageFileCacher(ResourceType.LocationType.REMOTE);
			thumbImagePath = fileCacher.getFilePathFromUrl(stamp.getThumbImageUrl());
		} else {
			originalImagePath = MyStampHelper.getImageFilePath(stamp.id, false);
			thumbImagePath = MyStampHelper.getImageFilePath(stamp.id, true);
		}

		return new String[] { originalImagePath, thumbImagePath };

	}

	public static String[] getFrameImageFilePath(Frame entity) {
		ResourceType type = ResourceType.FRAME;
		// Frames always use the cacher for their download type for both paths.
		ImageFileCacher fileCacher = type.getImageFileCacher(entity.getDownloadType());
		String originalImagePath = fileCacher.getFilePathFromUrl(entity.getImageUrl());
		String thumbImagePath = fileCacher.getFilePathFromUrl(entity.getThumbImageUrl());

		return new String[] { originalImagePath, thumbImagePath };

	}

}
