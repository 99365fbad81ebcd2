/*
 * Renders decorative photo frames as bitmaps and delivers them to image views through the shared
 * downloader and cache machinery. A frame's rendering type picks one of five builders: stretching
 * a base image, drawing a nine-patch, attaching extra strips to a base image, tiling a pattern and
 * clearing its centre, or a nine-patch with tiled border patterns. Each builder loads its source
 * images through a file cacher or the frame's local or remote file cache, resizes them to the
 * requested aspect ratio, and finishes by drawing the frame's stickers. Builders recycle
 * intermediate bitmaps as soon as they are drawn, so each source bitmap may be used only until the
 * step that consumes it.
 */
package jp.quatenex.linecamera.android.edit.frame;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.DirectDownloadSupportFileCacher;
import jp.quatenex.common.android.image.ImageBuildableFromList;
import jp.quatenex.common.android.image.ImageBuilder;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageDownloaderHelper;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.helper.ImageDownloaderListenerImpl;
import jp.quatenex.common.android.utils.model.BaseModel;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.edit.listener.EditListener;
import jp.quatenex.linecamera.android.edit.model.AspectRatio;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.resource.model.DownloadType;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.frame.FrameCombinedType;
import jp.quatenex.linecamera.android.resource.model.frame.FrameImageDirectionType;
import jp.quatenex.linecamera.android.resource.model.frame.FrameRectMaskMargin;
import jp.quatenex.linecamera.android.resource.model.frame.FrameRenderingType;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSticker;
import jp.quatenex.linecamera.android.resource.model.frame.FrameStickerPositionType;
import jp.quatenex.linecamera.android.resource.model.frame.FrameStretchMargin;
import jp.quatenex.linecamera.android.resource.model.frame.FrameType;

public class FrameMaker {

	public static final LogObject LOG = new LogObject("FrameMaker");

	/**
	 * Reference edge length. Pattern-and-masking output starts from a square of this size, and
	 * nine-patch-and-pattern margins are rescaled relative to it for thumbnails.
	 */
	public static final int IMAGE_SIZE = 640;
	/**
	 * Edge length of the square used in place of IMAGE_SIZE when a pattern-and-masking frame is
	 * built as a thumbnail.
	 */
	public static final int THUMB_IMAGE_SIZE = 130;

	/**
	 * Downloader looked up by bean name; it serves the thumbnail requests made by
	 * downloadThumbnail.
	 */
	ImageDownloader downloader = BeanContainerImpl.instance().getBean("noResourceSmallImageDownloader", ImageDownloader.class);

	private ImageView thumbFrame;
	/**
	 * Completion callback for the BHST-optimized thumbnail path: the result is shown in
	 * thumbFrame, which downloadThumbnail sets just before it starts the download.
	 */
	ImageDownloader.OnLoadListener listener = new ImageDownloaderListenerImpl(){
		@Override
		public void onLoadCompleted(ImageView imageView, boolean loadedSuccessfully, SafeBitmap bitmap) {
			if(bitmap != null && imageView != null)
				ImageCacheHelper.setSafeBtimapInImageView(bitmap, thumbFrame);
		}
	};

	/**
	 * Result of the attach builders. bitmap is the assembled or cropped image, and srcWidth and
	 * srcHeight record the size of the base image before any strips were attached.
	 */
	public class AttachOutput extends BaseModel {
		Bitmap bitmap;
		int srcWidth;
		int srcHeight;
	}

	/**
	 * Builds a thumbnail from the first URI of the list and applies the frame's BHST properties
	 * through editListener, so editListener must be set when this is used.
	 */
	class ImageBuildable implements ImageBuildableFromList {
		Frame frame;
		public ImageBuildable(Frame frame) {
			this.frame = frame;
		}

		@Override
		public SafeBitmap getNotNullSafeBitmapFromCache(String uri, CancelledAware cancelledAware, List<String> uriArray, DirectDownloadSupportFileCacher cacher) {
			// Only the first entry of uriArray is read; uri serves as the key of the returned
			// SafeBitmap.
			Bitmap bitmap = ImageDownloaderHelper.getBitmap(uriArray.get(0), cacher, cancelledAware);
			if(bitmap != null) {
				bitmap = editListener.onApplyBHSTForFrameThumbnail(bitmap, frame.getBhstProperties());
			}
			// A SafeBitmap is returned even when loading failed, wrapping a null bitmap.
			return new SafeBitmap(bitmap, uri);
		}
	}

	/**
	 * Origin and thumbnail downloaders for local and remote locations; make picks one of these
	 * four per request.
	 */
	private ImageDownloader remoteOriginImageDownloader = ResourceType.FRAME.getOrigImageDownloader(ResourceType.LocationType.REMOTE);
	private ImageDownloader localOriginImageDownloader = ResourceType.FRAME.getOrigImageDownloader(ResourceType.LocationType.LOCAL);

	private ImageDownloader remoteThumbImageDownloader = ResourceType.FRAME.getThumbImageDownloader(ResourceType.LocationType.REMOTE, false);
	private ImageDownloader localThumbImageDownloader = ResourceType.FRAME.getThumbImageDownloader(ResourceType.LocationType.LOCAL, false);
	public FrameMaker(){
	}

	private ImageFileCacher remoteImageFileCache;
	private ImageFileCacher localImageFileCache;

	{
		remoteImageFileCache = ResourceType.FRAME.getImageFileCacher(ResourceType.LocationType.REMOTE);
		localImageFileCache = ResourceType.FRAME.getImageFileCacher(ResourceType.LocationType.LOCAL);
	}

	public EditListener editListener;
	/**
	 * Only this constructor sets editListener, which ImageBuildable needs for BHST thumbnails.
	 */
	public FrameMaker(EditListener editListener){
		this();
		this.editListener = editListener;
	}

	/**
	 * Public entry point with no file cacher, so every source image comes from the frame's own
	 * local or remote file cache.
	 */
	public SafeBitmap makeFrame(Frame frame, float xRatio, float yRatio, boolean isThumbnail){
		return makeFrame(frame, xRatio, yRatio, isThumbnail, null, null);
	}

	/**
	 * Dispatches on the rendering type. A type with no builder here, or any builder failure,
	 * leaves bitmap null, and the null is still wrapped and returned.
	 */
	private SafeBitmap makeFrame(Frame frame, float xRatio, float yRatio, boolean isThumbnail, DirectDownloadSupportFileCacher fileCacher, CancelledAware cancelledAware){
		Bitmap bitmap = null;
		final FrameRenderingType type = frame.getRenderingType();
		if(type == FrameRenderingType.STRETCH) {
			bitmap = buildStretchImage(frame, xRatio, yRatio, isThumbnail, fileCacher, cancelledAware);
		} else if(type == FrameRenderingType.NINE_PATCH) {
			bitmap = buildNinePatchImage(frame, xRatio, yRatio, isThumbnail, fileCacher, cancelledAware);
		} else if(type == FrameRenderingType.ATTACH){
			bitmap = buildAttachedImage(frame, xRatio, yRatio, isThumbnail, fileCacher, cancelledAware);
		} else if(type == FrameRenderingType.PATTERN_AND_MASKING) {
			bitmap = buildPatternAndMaskingImage(frame, xRatio, yRatio, isThumbnail, fileCacher, cancelledAware);
		} else if(type == FrameRenderingType.NINE_PATCH_AND_PATTERN) {
			bitmap = buildNinePatchAndPatternImage(frame, xRatio, yRatio, isThumbnail, fileCacher, cancelledAware);
		}

		Date today = new Date();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",Locale.ENGLISH);
		// The wrapper key is "frame_" plus the current time to the second, so two frames made in
		// the same second get the same key.
		SafeBitmap safeBitmap = new SafeBitmap(bitmap, "frame_" + date.format(today));

		LOG.debug( "[makeFrame] frame.getName() = " + frame.getName() + ", Rendering:" + type + ", type:" + frame.type + ", xRatio = " + xRatio + ", yRatio = " + yRatio + ", isThumbnail = " + isThumbnail + ", width1 = " + safeBitmap.getWidth() + ", height1 = " + safeBitmap.getHeight() );

		return safeBitmap;
	}

	/**
	 * Starts an asynchronous full-size build; the view is filled when the downloader finishes.
	 */
	public void makeOriginal(ImageView imageView, Frame frame, int xRatio, int yRatio) {
		make(imageView, frame, xRatio, yRatio, false);
	}

	/**
	 * Three paths. Without BHST the combined small thumbnail is downloaded straight into
	 * viewForUpdate. With bhstOptimize, the cached entry for the effective thumb URL is evicted
	 * first so BHST is applied again, and the result is routed to viewForUpdate through listener.
	 * Otherwise the BHST-applied image goes into viewForDownload.
	 */
	public void downloadThumbnail(ImageView viewForDownload, Frame frame, boolean bhstOptimize, ImageView viewForUpdate){
		final String thumbUrl = frame.getCombinedUrl(FrameCombinedType.VERTICAL_SMALL);
		if(!frame.getBhstProperties().needToApplyBHST()) {
			downloader.download(thumbUrl, viewForUpdate);
		} else if(bhstOptimize){
			BeanContainerImpl.instance().getBean("smallImageMemoryCacher", ImageMemoryCacherImpl.class).remove(frame.getEffectiveThumbUrl());
			thumbFrame = viewForUpdate;
			downloader.download(frame.getEffectiveThumbUrl(), viewForDownload, listener, new ImageBuilder(new ImageBuildable(frame), thumbUrl));
		} else {
			downloader.download(frame.getEffectiveThumbUrl(), viewForDownload, new ImageBuilder(new ImageBuildable(frame), thumbUrl));
		}
    }

	/**
	 * Asynchronous path. The downloader keys the result by getImageUrl and, on a cache miss, calls
	 * ImageBuildableFromListImpl, which renders with makeFrame using the cacher it is handed.
	 */
	private void make(ImageView imageView, Frame frame, int xRatio, int yRatio, boolean isThumbnail){
		FrameRenderingType type = frame.getRenderingType();
		List<String> urlList = type.getFrameUrlList(frame, xRatio, yRatio, isThumbnail);

		ImageBuildableFromList buildableFromList = new ImageBuildableFromListImpl(frame, xRatio, yRatio, isThumbnail);
		SectionMeta meta  = frame.getSectionMeta();
		// A manually downloaded frame whose section is already on disk uses the local downloaders,
		// and every other frame uses the remote ones; isThumbnail then picks thumb or origin.
		ImageDownloader downloader = (frame.getDownloadType() == DownloadType.MANUAL && meta.isDownloaded()) ? isThumbnail ? localThumbImageDownloader : localOriginImageDownloader : isThumbnail ? remoteThumbImageDownloader : remoteOriginImageDownloader ;
		String originUrl = getImageUrl(frame, xRatio, yRatio, isThumbnail);
		downloader.download(originUrl, imageView, new ImageBuilder(buildableFromList, urlList));
	}

	/**
	 * Builds a cache key rather than a network address. For example, ratios 4.0 and 3.0 as a
	 * thumbnail give "<name>_<type>_4_3_thumb". The int casts truncate, so ratios 1.5 and 1.6 give
	 * the same key.
	 */
	public String getImageUrl(Frame frame, float xRatio, float yRatio, boolean isThumbnail) {
		StringBuilder sb = new StringBuilder();
		sb.append(frame.getName() + "_");
		sb.append(frame.getRenderingType().toString() + "_");
		sb.append((int)xRatio + "_");
		sb.append((int)yRatio);
		if(isThumbnail) {
			sb.append("_thumb");
		}
		return sb.toString();
	}

	/**
	 * Keeps the longer side of the requested ratio at the source length. For a 640x640 source:
	 * ratio 4:3 gives 640x480, 3:4 gives 480x640, and 1:1 takes the else branch and stays 640x640.
	 */
	private Size getTargetSize(int originWidth, int originHeight, float xRatio, float yRatio){
		int targetWidth = originWidth;
		int targetHeight = originHeight;
		if(xRatio > yRatio) {
			targetHeight = (int)(originWidth * (yRatio / xRatio));
		} else {
			targetWidth = (int)(originHeight * (xRatio / yRatio));
		}
		return new Size(targetWidth, targetHeight);
	}

	/**
	 * Scale that fits the source inside the target. For 640x640 into 640x480 it is min(1.0, 0.75)
	 * = 0.75; the builders use it for stickers and margins.
	 */
	private float getTargetScale(int originWidth, int originHeight, int targetWidth, int targetHeight) {
		float scaleWidth = (float) targetWidth / originWidth;
		float scaleHeight = (float) targetHeight / originHeight;
		return Math.min(scaleWidth, scaleHeight);
	}

	/**
	 * A null fileCacher means a synchronous call through makeFrame's public overload, which reads
	 * the frame's own file caches.
	 */
	private Bitmap getBitmap(Frame frame, String url, DirectDownloadSupportFileCacher fileCacher, CancelledAware cancelledAware){
		return fileCacher == null ? getBitmapFromInnerFileCache(frame, url) : ImageDownloaderHelper.getBitmap(url, fileCacher, cancelledAware);
	}

	/**
	 * A null frame is used for attach images, which fall back from the local cache to the remote
	 * one. With a frame, the same download rule as make picks exactly one cache.
	 */
	private Bitmap getBitmapFromInnerFileCache(Frame frame, String url) {
		SafeBitmap safeBitmap;
		if(frame == null){
			// without a frame, try the local cache first and fall back to the remote one
			safeBitmap = localImageFileCache.getNotNullSafeBitmapFromCache(url, null, null);
			if(safeBitmap.getBitmap() == null){
				safeBitmap =  remoteImageFileCache.getNotNullSafeBitmapFromCache(url, null, null);
			}
		} else {
			SectionMeta meta  = frame.getSectionMeta();
			if(frame.getDownloadType() == DownloadType.MANUAL && meta.isDownloaded()){
				safeBitmap = localImageFileCache.getNotNullSafeBitmapFromCache(url, null, null);
			} else {
				safeBitmap =  remoteImageFileCache.getNotNullSafeBitmapFromCache(url, null, null);
			}
		}

		Bitmap bitmap = safeBitmap.getBitmap();
		// The wrapper is cleared and only the raw bitmap is handed back; the caller takes over
		// recycling it.
		safeBitmap.clear();

		return bitmap;
	}


	/**
	 * Picks a source image prepared for the ratio family, scales it to the requested ratio, and
	 * then draws stickers at the matching scale.
	 */
	private Bitmap buildStretchImage(Frame frame, float xRatio, float yRatio, boolean isThumbnail, DirectDownloadSupportFileCacher fileCacher, CancelledAware cancelledAware){
		AspectRatio originRatio = FrameRenderingType.determineRatioForStretchRenderingType(xRatio, yRatio);
		final String url = isThumbnail ? frame.getThumbImageUrl(originRatio) : frame.getImageUrl(originRatio);
		Bitmap srcBitmap = getBitmap(frame, url, fileCacher, cancelledAware);
		if (srcBitmap == null) {
			LOG.warn("buildStretchImage: srcBitmap is null. url = " + url);
			return null;
		}
		Bitmap bitmap;
		int originWidth = srcBitmap.getWidth();
		int originHeight = srcBitmap.getHeight();
		Size targetSize = getTargetSize(originWidth, originHeight, xRatio, yRatio);
		// A frame of type BOTH in the 3:4 family is turned a quarter turn, so width and height
		// swap before the target size is computed again. For a 640x480 source asked for 9:16:
		// origin becomes 480x640, the target is 360x640, and sx = 0.75, sy = 1.0.
		if(frame.getFrameType() == FrameType.BOTH && originRatio == AspectRatio.THREE_TO_FOUR){
			originWidth = srcBitmap.getHeight();
			originHeight = srcBitmap.getWidth();
			targetSize = getTargetSize(originWidth, originHeight, xRatio, yRatio);

			Matrix matrix = new Matrix();
			float px = srcBitmap.getWidth() / 2.0f;
			float py = srcBitmap.getHeight() / 2.0f;
			float sx = (float) targetSize.width / originWidth;
			float sy = (float) targetSize.height / originHeight;
			// Rotation comes first and scaling second, both about the source centre; createBitmap
			// then sizes the output to the transformed bounds.
			matrix.postRotate(90, px, py);
			matrix.postScale(sx, sy, px, py);

			bitmap = BitmapEx.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
		} else {
			bitmap = BitmapEx.createScaledBitmap(srcBitmap, targetSize.width, targetSize.height, true);
		}
		// The source is recycled only when a new bitmap was produced, because scaling to an
		// unchanged size may hand back the same object.
		if(srcBitmap != bitmap) {
			srcBitmap.recycle();
		}
		float scale = getTargetScale(originWidth, originHeight, targetSize.width, targetSize.height);
		bitmap = addSticker(bitmap, frame, scale, isThumbnail, fileCacher, cancelledAware);
		return bitmap;
	}

	/**
	 * The nine-patch chunk of the source image decides which parts stretch; buildNinePatchBitmap
	 * recycles srcBitmap, so only its result is used from here on.
	 */
	private Bitmap buildNinePatchImage(Frame frame, float xRatio, float yRatio, boolean isThumbnail, DirectDownloadSupportFileCacher fileCacher, CancelledAware cancelledAware){
		final String url = isThumbnail ? frame.getThumbImageUrl() : frame.getImageUrl();
		Bitmap srcBitmap = getBitmap(frame, url, fileCacher, cancelledAware);
		if (srcBitmap == null) {
			LOG.warn("buildNinePatchImage: srcBitmap is null. url = " + url);
			return null;
		}
		int originWidth = srcBitmap.getWidth();
		int originHeight = srcBitmap.getHeight();
		Size targetSize = getTargetSize(originWidth, originHeight, xRatio, yRatio);

		Bitmap bitmap = buildNinePatchBitmap(srcBitmap, targetSize, false);
		if (bitmap == null) {
			LOG.warn("buildNinePatchImage: make fail nine patch bitmap. url = " + url);
			return null;
		}
		float scale = getTargetScale(originWidth, originHeight, targetSize.width, targetSize.height);
		bitmap = addSticker(bitmap, frame, scale, isThumbnail, fileCacher, cancelledAware);
		return bitmap;
	}

	/**
	 * SEPARATED frames in the 3:4 family always attach top and bottom strips, and in the 4:3
	 * family left and right ones. Other ratios and other frame types leave the direction to
	 * buildOriginalAttachedBitmap.
	 */
	private Bitmap buildAttachedImage(Frame frame, float xRatio, float yRatio, boolean isThumbnail, DirectDownloadSupportFileCacher fileCacher, CancelledAware cancelledAware){
		FrameType frameType = frame.getFrameType();
		AttachOutput ouput = null;
		AspectRatio originRatio = FrameRenderingType.determineRatioForAttachRenderingType(xRatio, yRatio);
		final String originUrl = isThumbnail ? frame.getThumbImageUrl(originRatio) : frame.getImageUrl(originRatio);
		if(frameType == FrameType.SEPARATED) {
			if(originRatio == AspectRatio.THREE_TO_FOUR) {
				ouput = buildAttachedBitmap(true, originUrl, frame.getAttachableImageUrl(originRatio, FrameImageDirectionType.TOP, isThumbnail), frame.getAttachableImageUrl(originRatio, FrameImageDirectionType.BOTTOM, isThumbnail), xRatio, yRatio, fileCacher, cancelledAware);
				if(ouput != null)
					ouput.bitmap = buildCroppedBitmap(true, ouput.bitmap, xRatio, yRatio);
			} else if(originRatio == AspectRatio.FOUR_TO_THREE) {
				ouput = buildAttachedBitmap(false, originUrl, frame.getAttachableImageUrl(originRatio, FrameImageDirectionType.LEFT, isThumbnail), frame.getAttachableImageUrl(originRatio, FrameImageDirectionType.RIGHT, isThumbnail), xRatio, yRatio, fileCacher, cancelledAware);
				if(ouput != null)
					ouput.bitmap = buildCroppedBitmap(false, ouput.bitmap, xRatio, yRatio);
			} else {
				ouput = buildOriginalAttachedBitmap(
														originUrl,
														frame.getAttachableImageUrl(originRatio, FrameImageDirectionType.LEFT, isThumbnail),
														frame.getAttachableImageUrl(originRatio, FrameImageDirectionType.RIGHT, isThumbnail),
														frame.getAttachableImageUrl(originRatio, FrameImageDirectionType.TOP, isThumbnail),
														frame.getAttachableImageUrl(originRatio, FrameImageDirectionType.BOTTOM, isThumbnail),
														xRatio, yRatio, fileCacher, cancelledAware);
			}
		} else {
			ouput = buildOriginalAttachedBitmap(
													originUrl,
													frame.getAttachableImageUrl(originRatio, FrameImageDirectionType.LEFT, isThumbnail),
													frame.getAttachableImageUrl(originRatio, FrameImageDirectionType.RIGHT, isThumbnail),
													frame.getAttachableImageUrl(originRatio, FrameImageDirectionType.TOP, isThumbnail),
													frame.getAttachableImageUrl(originRatio, FrameImageDirectionType.BOTTOM, isThumbnail),
													xRatio, yRatio, fileCacher, cancelledAware);
		}
		if(ouput == null || ouput.bitmap == null) {
			LOG.warn("buildAttachedImage: attachedBitmap is null.");
			return null;
		}
		// Attached images keep their pixel size, so stickers are drawn unscaled.
		return addSticker(ouput.bitmap, frame, 1.0f, isThumbnail, fileCacher, cancelledAware);
	}

	/**
	 * A square request returns the base image as it is. Otherwise the strips are taken from the
	 * longer axis, for example top and bottom for 9:16, attached, and the result is centre-cropped
	 * to the exact ratio.
	 */
	private AttachOutput buildOriginalAttachedBitmap(String originUrl, String leftAttachUrl, String rightAttachUrl, String topAttachUrl, String bottomAttachUrl,
																								float xRatio, float yRatio, DirectDownloadSupportFileCacher fileCacher, CancelledAware cancelledAware) {
		AttachOutput ouput = new AttachOutput();
		if(xRatio == yRatio) {
			ouput.bitmap = getBitmap(null, originUrl, fileCacher, cancelledAware);
			if(ouput.bitmap == null) {
				LOG.warn("buildOriginalAttachedBitmap: srcBitmap is null. url = " + originUrl);
				return null;
			}
			ouput.srcWidth = ouput.bitmap.getWidth();
			ouput.srcHeight = ouput.bitmap.getHeight();
		} else {
			boolean isVertical = yRatio > xRatio;
			String attatch1Url = isVertical ? topAttachUrl : leftAttachUrl;
			String attatch2Url = isVertical ? bottomAttachUrl : rightAttachUrl;
			ouput = buildAttachedBitmap(isVertical, originUrl, attatch1Url, attatch2Url, xRatio, yRatio, fileCacher, cancelledAware);
			if(ouput == null) {
				LOG.warn("buildOriginalAttachedBitmap: attachedBitmap is null.");
				return null;
			}
			ouput.bitmap = buildCroppedBitmap(isVertical, ouput.bitmap, xRatio, yRatio);
		}
		return ouput;
	}

	/**
	 * Crops only when the crop differs from the full bitmap. The source is recycled after a new
	 * bitmap is made, and null input gives null.
	 */
	private Bitmap buildCroppedBitmap(boolean isVertical, Bitmap srcBitmap, float xRatio, float yRatio) {
		if (srcBitmap == null) {
			LOG.warn("buildCroppedBitmap: srcBitmap is null.");
			return null;
		}
		Size cropSize = getCropSize(isVertical, srcBitmap, xRatio, yRatio);
		Point cropPoint = getCropPoint(isVertical, srcBitmap, cropSize);
		// A crop size larger than the bitmap, with the point clamped to 0, fails every test here,
		// so the bitmap is kept whole.
		if (cropPoint.x != 0 || cropPoint.y != 0 || cropSize.width < srcBitmap.getWidth() || cropSize.height < srcBitmap.getHeight()) {
			Bitmap bitmap = BitmapEx.createBitmap(srcBitmap, cropPoint.x, cropPoint.y, cropSize.width, cropSize.height);
			if(srcBitmap != bitmap) {
				srcBitmap.recycle();
			}
			srcBitmap = bitmap;
		}

		return srcBitmap;
	}

	/**
	 * Centres the crop on the long axis and clamps to 0. For a 640x1200 bitmap and a 640x1137
	 * crop, y = (1200 - 1137) / 2 = 31.
	 */
	private Point getCropPoint(boolean isVertical, Bitmap srcBitmap, Size cropSize){
		int cropPointX = isVertical ? 0 : (srcBitmap.getWidth() - cropSize.width) / 2;
		if(cropPointX < 0)
			cropPointX = 0;
		int cropPointY = isVertical ? (srcBitmap.getHeight() - cropSize.height) / 2 : 0;
		if(cropPointY < 0)
			cropPointY = 0;
		return new Point(cropPointX, cropPointY);
	}

	/**
	 * The short side is kept and the long side is derived from the ratio. For a vertical 640-wide
	 * bitmap at 9:16, height = 640 * 16 / 9 = 1137 after truncation.
	 */
	private Size getCropSize(boolean isVertical, Bitmap srcBitmap, float xRatio, float yRatio){
		int cropWidth = isVertical ? srcBitmap.getWidth() : (int) (srcBitmap.getHeight() * xRatio / yRatio);
		int cropHeight = isVertical ? (int) (srcBitmap.getWidth() * yRatio / xRatio) : srcBitmap.getHeight();
		return new Size(cropWidth, cropHeight);
	}

	/**
	 * Strips are attached only when the base image's orientation-free ratio differs from the
	 * requested one; otherwise the base image is returned as is.
	 */
	private AttachOutput buildAttachedBitmap(boolean isVertical, String srcUrl, String attatch1Url, String attatch2Url, float xRatio, float yRatio, DirectDownloadSupportFileCacher fileCacher, CancelledAware cancelledAware) {
		AttachOutput ouput = new AttachOutput();
		Bitmap srcBitmap = getBitmap(null, srcUrl, fileCacher, cancelledAware);
		if (srcBitmap == null) {
			LOG.warn("makeAttachedBitmap: srcBitmap is null. url = " + srcUrl);
			return null;
		}
		Bitmap bitmap = srcBitmap;
		ouput.bitmap = bitmap;
		ouput.srcWidth = bitmap.getWidth();
		ouput.srcHeight = bitmap.getHeight();

		// Both ratios are short side over long side, so 3:4 and 4:3 compare as equal. The
		// comparison is exact float equality, so any rounding difference leads to attaching
		// strips.
		float dstAspectRatio = Math.min(xRatio, yRatio) / Math.max(xRatio, yRatio);
		float srcAspectRatio = Math.min((float) ouput.srcWidth, (float) ouput.srcHeight) / Math.max((float) ouput.srcWidth, (float) ouput.srcHeight);
		if (dstAspectRatio != srcAspectRatio) {
			bitmap = buildFirstAttatchedBitmap(isVertical, srcBitmap, attatch1Url, fileCacher, cancelledAware);
			if (bitmap == null) {
				return null;
			}
			bitmap = buildSecondAttatchedBitmap(isVertical, bitmap, attatch2Url, fileCacher, cancelledAware);
			ouput.bitmap = bitmap;
		}
		return ouput;
	}

	/**
	 * Builds a new image with attach1 before the source, above it when vertical and left of it
	 * otherwise. Both inputs are recycled, and only the returned bitmap stays valid.
	 */
	private Bitmap buildFirstAttatchedBitmap(boolean isVertical, Bitmap srcBitmap, String attatch1Url, DirectDownloadSupportFileCacher fileCacher, CancelledAware cancelledAware) {
		Bitmap attach1Bitmap = getBitmap(null, attatch1Url, fileCacher, cancelledAware);
		if (attach1Bitmap == null) {
			LOG.warn("makeAttachedBitmap: attach1Bitmap is null. url = " + attatch1Url);
			return null;
		}
		final int srcWidth = srcBitmap.getWidth();
		final int srcHegiht = srcBitmap.getHeight();
		// The axis that is not extended keeps the source size, so the strip is expected to match
		// it on that axis.
		final int dstWidth = isVertical ? srcWidth : srcWidth + attach1Bitmap.getWidth();
		final int dstHeight = isVertical ? srcHegiht + attach1Bitmap.getHeight() : srcHegiht;
		Paint paint = newDefaultPaint();
		final Bitmap bitmap = BitmapEx.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(attach1Bitmap, 0, 0, paint);
		canvas.drawBitmap(srcBitmap, isVertical ? 0 : attach1Bitmap.getWidth(), isVertical ? attach1Bitmap.getHeight() : 0, paint);
		attach1Bitmap.recycle();
		srcBitmap.recycle();
		return bitmap;
	}

	/**
	 * Appends attach2 after the current image, below or to the right, so the final order is
	 * attach1, source, attach2. The incoming image is recycled on success and on failure alike.
	 */
	private Bitmap buildSecondAttatchedBitmap(boolean isVertical, Bitmap srcBitmap, String attatch2Url, DirectDownloadSupportFileCacher fileCacher, CancelledAware cancelledAware) {
		Bitmap attach2Bitmap = getBitmap(null, attatch2Url, fileCacher, cancelledAware);
		if (attach2Bitmap == null) {
			LOG.warn("makeAttachedBitmap: attach2Bitmap is null. url = " + attatch2Url);
			srcBitmap.recycle();
			return null;
		}
		final int srcWidth = srcBitmap.getWidth();
		final int srcHegiht = srcBitmap.getHeight();
		final int dstWidth = isVertical ? srcWidth : srcWidth + attach2Bitmap.getWidth();
		final int dstHeight = isVertical ? srcHegiht + attach2Bitmap.getHeight() : srcHegiht;
		Bitmap bitmap = BitmapEx.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = newDefaultPaint();
		canvas.drawBitmap(srcBitmap, 0, 0, paint);
		srcBitmap.recycle();
		canvas.drawBitmap(attach2Bitmap, isVertical ? 0 : srcWidth, isVertical ? srcHegiht : 0, paint);
		attach2Bitmap.recycle();
		return bitmap;
	}

	/**
	 * Tiles the source pattern over a target-sized canvas, then clears the rectangle inside the
	 * mask margins to transparent, so only a patterned border is left.
	 */
	private Bitmap buildPatternAndMaskingImage(Frame frame, float xRatio, float yRatio, boolean isThumbnail, DirectDownloadSupportFileCacher fileCacher, CancelledAware cancelledAware){
		final String url = isThumbnail ? frame.getThumbImageUrl() : frame.getImageUrl();
		Bitmap srcBitmap = getBitmap(frame, url, fileCacher, cancelledAware);
		if (srcBitmap == null) {
			LOG.warn("buildPatternAndMaskingImage: srcBitmap is null. url = " + url);
			return null;
		}

		// The canvas starts from a fixed square rather than the source size, so the output size
		// depends only on the ratio and the thumbnail flag.
		int originWidth = isThumbnail ? THUMB_IMAGE_SIZE : IMAGE_SIZE;
		int originHeight = isThumbnail ? THUMB_IMAGE_SIZE : IMAGE_SIZE;

		Size targetSize = getTargetSize(originWidth, originHeight, xRatio, yRatio);
		// The margins are given in IMAGE_SIZE units. For a 4:3 thumbnail the target is 130x97, so
		// scale = (130 / 640) * (97 / 130), about 0.152, and a 40-unit margin becomes about 6 px.
		float scale = isThumbnail ? THUMB_IMAGE_SIZE / (float) IMAGE_SIZE : 1;
		scale *= getTargetScale(originWidth, originHeight, targetSize.width, targetSize.height);

		float scaleWidth = (float) targetSize.width / originWidth;
		float scaleHeight = (float) targetSize.height / originHeight;
		// Equals getTargetScale for the same sizes; the pattern tile shrinks by as much as the
		// frame did.
		float patternScale = Math.min(scaleWidth, scaleHeight);
		Bitmap patternSrcBitmap = srcBitmap;
		srcBitmap = BitmapEx.createScaledBitmap(srcBitmap, (int)(srcBitmap.getWidth() * patternScale), (int)(srcBitmap.getHeight() * patternScale), true);
		if(patternSrcBitmap != srcBitmap) {
			patternSrcBitmap.recycle();
		}

		Paint paint = newDefaultPaint();
		Shader shader = new BitmapShader(srcBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		paint.setShader(shader);
		Bitmap bitmap = BitmapEx.createBitmap(targetSize.width, targetSize.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// drawPaint with a repeating BitmapShader fills the whole bitmap with tiles starting at
		// the top-left corner.
		canvas.drawPaint(paint);
		srcBitmap.recycle();

		FrameRectMaskMargin margin = frame.getRectMaskMargin();
		// The pattern has already been drawn, but a missing margin still fails the whole frame
		// with null.
		if(margin == null){
			LOG.warn("buildPatternAndMaskingImage: margin is null. frame name = " + frame.getName());
			return null;
		}
		RectF alphaRect = new RectF(margin.left * scale,
										margin.top * scale,
										targetSize.width - margin.right * scale,
										targetSize.height - margin.bottom * scale);
		paint.setShader(null);
		// CLEAR sets the covered pixels to fully transparent, which opens the photo area.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawRect(alphaRect, paint);
		// Stickers use the plain target scale, without the thumbnail factor applied to the
		// margins.
		scale = getTargetScale(originWidth, originHeight, targetSize.width, targetSize.height);
		bitmap = addSticker(bitmap, frame, scale, isThumbnail, fileCacher, cancelledAware);
		return bitmap;
	}

	/**
	 * Draws the nine-patch at the target size, then lays the four edge patterns over its border
	 * region, and finally adds stickers.
	 */
	private Bitmap buildNinePatchAndPatternImage(Frame frame, float xRatio, float yRatio, boolean isThumbnail, DirectDownloadSupportFileCacher fileCacher, CancelledAware cancelledAware){
		final String url = isThumbnail ? frame.getThumbImageUrl() : frame.getImageUrl();
		Bitmap srcBitmap = getBitmap(frame, url, fileCacher, cancelledAware);
		if (srcBitmap == null) {
			LOG.warn("buildNinePatchAndPatternImage: srcBitmap is null. url = " + url);
			return null;
		}
		int originWidth = srcBitmap.getWidth();
		int originHeight = srcBitmap.getHeight();
		FrameStretchMargin margin = frame.getStretchMargin();
		if(margin == null) {
			LOG.warn("buildNinePatchAndPatternImage: margin is null. frame name = " + frame.getName());
			return null;
		}

		float scale = 1;
		Size targetSize = getTargetSize(originWidth, originHeight, xRatio, yRatio);

		int marginLeft;
		int marginTop;
		boolean fromPatternImage = false;
		// For thumbnails the margins are rescaled from IMAGE_SIZE units to the thumbnail source
		// (for example 40 * 130 / 640 = 8), and scale stays 1, so patterns and stickers keep their
		// thumbnail pixel size.
		if(isThumbnail){
			marginLeft = margin.left * originWidth / IMAGE_SIZE;
			marginTop = margin.top * originHeight / IMAGE_SIZE;
			fromPatternImage = true;
		} else {
			// Full-size builds scale the margins, patterns and stickers by the fit scale; at 4:3
			// from a 640x640 source, 0.75 turns a 40 margin into 30.
			scale = getTargetScale(originWidth, originHeight, targetSize.width, targetSize.height);
			marginLeft = (int) (margin.left * scale);
			marginTop = (int) (margin.top * scale);
		}
		LOG.debug("buildNinePatchAndPatternImage-originWidth:"+originWidth+"/originHeight:"+originHeight+"/xRatio:"+xRatio+"/yRatio:"+yRatio+"/targetSize.width:"+targetSize.width+"/targetSize.height:"+targetSize.height+"/stickerScale:"+scale+ "/scaledMarginLeft:"+marginLeft+"/scaledMarginTop:"+marginTop);
		Bitmap bitmap = buildNinePatchBitmap(srcBitmap, targetSize, fromPatternImage);
		if (bitmap == null) {
			LOG.warn("buildNinePatchAndPatternImage: make fail nine patch bitmap. url = " + url);
			return null;
		}
		Canvas canvas = new Canvas(bitmap);
		boolean res = drawPatternImage(canvas, frame, targetSize, marginLeft, marginTop, isThumbnail, fileCacher, cancelledAware, scale);
		if (res == false) {
			LOG.warn("buildNinePatchAndPatternImage: pattern drawing failed.");
			return null;
		}
		bitmap = addSticker(bitmap, frame, scale, isThumbnail, fileCacher, cancelledAware);
		return bitmap;
	}
	/**
	 * patternSrc is recycled whenever scale is not 1, so callers must use only the returned
	 * bitmap.
	 */
	private Bitmap getScaledPatternImage(Bitmap patternSrc, float scale) {
		Bitmap scaledBitmap = patternSrc;
		if(scale != 1){
			scaledBitmap = BitmapEx.createScaledBitmap(patternSrc, (int) (patternSrc.getWidth() * scale), (int) (patternSrc.getHeight() * scale), true);
			patternSrc.recycle();
		}
		return scaledBitmap;
	}

	/**
	 * Draws four strips in the order left, top, right, bottom, each loaded, scaled, and repeated
	 * along its edge. Any missing pattern returns false, leaving the strips already drawn on the
	 * canvas.
	 */
	private boolean drawPatternImage(Canvas baseCanvas, Frame frame, Size targetSize, int marginLeft, int marginTop, boolean isThumbnail, DirectDownloadSupportFileCacher fileCacher, CancelledAware cancelledAware, float scale) {
		// The same margin is assumed on both sides. A 640x480 target with 40/40 margins leaves
		// 560x400 between them.
		int availableWidth = targetSize.width - (marginLeft * 2);
		int availableHeight = targetSize.height - (marginTop * 2);

		String patternImageUrl = frame.getPatternImageUrl(FrameImageDirectionType.LEFT, isThumbnail);
		Bitmap patternSrcBitmap = getBitmap(frame, patternImageUrl, fileCacher, cancelledAware);
		if (patternSrcBitmap == null) {
			LOG.warn("buildNinePatchAndPatternImage: left pattern bitmap is null. url = " + patternImageUrl);
			return false;
		}
		Bitmap scaledBitmap = getScaledPatternImage(patternSrcBitmap, scale);
		// The left strip lies at x from 0 to the tile width and runs 1 px past both margins. With
		// a top margin of 40 and an available height of 400, it covers y 39 to 441, so it overlaps
		// the corners.
		Rect dstRect = new Rect(0, marginTop - 1, scaledBitmap.getWidth(), marginTop + availableHeight + 1);
		int heighNum = getAdjustPatternCount(availableHeight, scaledBitmap.getHeight());
		drawPatternWithNinePatch(baseCanvas, scaledBitmap, dstRect, 1, heighNum);

		patternImageUrl = frame.getPatternImageUrl(FrameImageDirectionType.TOP, isThumbnail);
		patternSrcBitmap = getBitmap(frame, patternImageUrl, fileCacher, cancelledAware);
		if (patternSrcBitmap == null) {
			LOG.warn("buildNinePatchAndPatternImage: top pattern bitmap is null. url = " + patternImageUrl);
			return false;
		}
		scaledBitmap = getScaledPatternImage(patternSrcBitmap, scale);
		dstRect = new Rect(marginLeft - 1, 0, marginLeft + availableWidth + 1, scaledBitmap.getHeight());
		int widthNum = getAdjustPatternCount(availableWidth, scaledBitmap.getWidth());
		drawPatternWithNinePatch(baseCanvas, scaledBitmap, dstRect, widthNum, 1);

		patternImageUrl = frame.getPatternImageUrl(FrameImageDirectionType.RIGHT, isThumbnail);
		patternSrcBitmap = getBitmap(frame, patternImageUrl, fileCacher, cancelledAware);
		if (patternSrcBitmap == null) {
			LOG.warn("buildNinePatchAndPatternImage: right pattern bitmap is null. url = " + patternImageUrl);
			return false;
		}
		scaledBitmap = getScaledPatternImage(patternSrcBitmap, scale);
		// The right strip's left edge is marginLeft * 2 + availableWidth - tile width, which
		// equals the target width minus the tile width.
		dstRect = new Rect(marginLeft * 2 + availableWidth - scaledBitmap.getWidth(), marginTop - 1, marginLeft * 2 + availableWidth, marginTop + availableHeight + 1);
		heighNum = getAdjustPatternCount(availableHeight, scaledBitmap.getHeight());
		drawPatternWithNinePatch(baseCanvas, scaledBitmap, dstRect, 1, heighNum);

		patternImageUrl = frame.getPatternImageUrl(FrameImageDirectionType.BOTTOM, isThumbnail);
		patternSrcBitmap = getBitmap(frame, patternImageUrl, fileCacher, cancelledAware);
		if (patternSrcBitmap == null) {
			LOG.warn("buildNinePatchAndPatternImage: bottom pattern bitmap is null. url = " + patternImageUrl);
			return false;
		}
		scaledBitmap = getScaledPatternImage(patternSrcBitmap, scale);
		// The bottom strip ends at marginTop * 2 + availableHeight, which is the target height.
		dstRect = new Rect(marginLeft - 1, marginTop * 2 + availableHeight - scaledBitmap.getHeight(), marginLeft + availableWidth + 1, marginTop * 2 + availableHeight);
		widthNum = getAdjustPatternCount(availableWidth, scaledBitmap.getWidth());
		drawPatternWithNinePatch(baseCanvas, scaledBitmap, dstRect, widthNum, 1);

		return true;
	}

	/**
	 * Counts the tiles needed to cover the length, rounding up. For 400 px and a 30 px tile,
	 * ceil(13.33) = 14, and a count of 0 tells drawPatternWithNinePatch to skip the strip.
	 */
	private int getAdjustPatternCount(int availableLength, int patternLength) {
		if(availableLength == 0 || patternLength < 2) return 0;// patterns need at least 2px because of the PorterDuff CLEAR step

		return (int) Math.ceil((float) availableLength / (float) patternLength);
	}

	/**
	 * Tiles the pattern widthNum by heightNum times into a temporary bitmap, clears the strip on
	 * the base canvas, and draws the tiles stretched into the strip. Fourteen 30 px tiles (420 px)
	 * go into a 402 px strip, so they are squeezed slightly and no partial tile shows.
	 */
	private void drawPatternWithNinePatch(Canvas canvas, Bitmap patternSrcBitmap, Rect dstRect, int widthNum, int heightNum) {
		if(widthNum == 0 || heightNum == 0) {
			return;
		}

		Bitmap patternDstBitmap = BitmapEx.createBitmap(patternSrcBitmap.getWidth() * widthNum, patternSrcBitmap.getHeight() * heightNum, Bitmap.Config.ARGB_8888);
		Canvas patternCanvas = new Canvas(patternDstBitmap);
		Paint paint = newDefaultPaint();
		Shader shader = new BitmapShader(patternSrcBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		paint.setShader(shader);
		patternCanvas.drawPaint(paint);
		patternSrcBitmap.recycle();

		paint = newDefaultPaint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// Clearing first keeps the nine-patch pixels under the strip from showing through
		// transparent parts of the pattern.
		canvas.drawRect(dstRect, paint);
		paint.setXfermode(null);
		Rect rect = new Rect(0, 0, patternDstBitmap.getWidth(), patternDstBitmap.getHeight());
		canvas.drawBitmap(patternDstBitmap, rect, dstRect, paint);
		patternDstBitmap.recycle();
	}

	/**
	 * Returns null when the source carries no valid nine-patch chunk. The source is recycled on
	 * every other path, so callers must not use it after this call.
	 */
	private Bitmap buildNinePatchBitmap(Bitmap srcBitmap, Size targetSize, boolean fromPatternImage) {
		byte[] chunk = srcBitmap.getNinePatchChunk();
		if (!NinePatch.isNinePatchChunk(chunk)) {
			LOG.warn("makeNinePatchBitmap: nine patch chunk is null");
			return null;
		}
		Bitmap bitmap = null;

		NinePatch ninePatch = new NinePatch(srcBitmap, chunk, null);
		// When the target is smaller than the source on either axis, the nine-patch is drawn at a
		// size at least as large as the source and then scaled down whole, so borders shrink
		// evenly. For a 640x640 source and a 640x480 target, scale = max(1.0, 1.333), the patch is
		// drawn at 853x640 and scaled to 640x480.
		if(!fromPatternImage && (targetSize.width < srcBitmap.getWidth() || targetSize.height < srcBitmap.getHeight())) {
			float scaleW = (float) srcBitmap.getWidth() / targetSize.width ;
			float scaleH = (float) srcBitmap.getHeight() / targetSize.height ;
			float scale = Math.max(scaleW, scaleH );

			int width = (int) (targetSize.width * scale );
			int height = (int) (targetSize.height * scale );
			bitmap = BitmapEx.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			ninePatch.draw(canvas, new Rect(0, 0, width, height), newDefaultPaint());
			srcBitmap.recycle();

			Bitmap scaledBitmap = BitmapEx.createScaledBitmap(bitmap, targetSize.width, targetSize.height, true);
			if(bitmap != scaledBitmap) {
				bitmap.recycle();
			}
			bitmap = scaledBitmap;
		} else {
			// Thumbnail pattern frames, and targets at least as large as the source, are drawn
			// straight at the target size.
			bitmap = BitmapEx.createBitmap(targetSize.width, targetSize.height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			ninePatch.draw(canvas, new Rect(0, 0, targetSize.width, targetSize.height), newDefaultPaint());
			srcBitmap.recycle();
		}
		return bitmap;
	}

	/**
	 * Canvas needs a mutable bitmap, so an immutable source is copied into a new ARGB_8888 bitmap
	 * and recycled. An empty sticker list returns the base unchanged, but any sticker that fails
	 * to load makes the whole result null.
	 */
	private Bitmap addSticker(Bitmap srcBitmap, Frame frame, float scale, boolean isThumbnail, DirectDownloadSupportFileCacher fileCacher, CancelledAware cancelledAware) {
		LOG.debug(String.format("addSticker (%s, %.2f, %s)", BitmapEx.toString(srcBitmap), scale, frame));
		Bitmap bitmaps;
		if(srcBitmap.isMutable()) {
			bitmaps = srcBitmap;
		} else {
			bitmaps = BitmapEx.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		}
		Paint paint = newDefaultPaint();
		Canvas canvas = new Canvas(bitmaps);
		if(bitmaps != srcBitmap) {
			canvas.drawBitmap(srcBitmap, 0, 0, paint);
			srcBitmap.recycle();
		}

		List<FrameSticker> stickerList = frame.getStickerList();
		for (FrameSticker s : stickerList) {
			String url = frame.getSickerImageUrl(s.name, isThumbnail);
			Bitmap stickerSrcBitmaps = getBitmap(frame, url, fileCacher, cancelledAware);
			if(stickerSrcBitmaps ==  null) {
				LOG.warn("addSticker: stickerSrcBitmap is null. url = " + url);
				return null;
			}
			// Each sticker is scaled by the builder's scale. At 0.75, a 100x60 sticker becomes
			// 75x45 after truncation.
			int dstWidth = (int)(stickerSrcBitmaps.getWidth() * scale);
			int dstHeight = (int)(stickerSrcBitmaps.getHeight() * scale);
			Bitmap stickerDstBitmap = BitmapEx.createScaledBitmap(stickerSrcBitmaps, dstWidth, dstHeight, true);
			if(stickerSrcBitmaps != stickerDstBitmap) {
				stickerSrcBitmaps.recycle();
			}
			// One scaled sticker may be drawn at several positions; each position type computes
			// its own placement from the frame size.
			for(FrameStickerPositionType type : s.positions) {
				type.drawSticker(bitmaps.getWidth(), bitmaps.getHeight(), canvas, stickerDstBitmap, paint);
			}
			stickerDstBitmap.recycle();

		}
		return bitmaps;
	}

	/**
	 * Bitmap filtering and anti-aliasing smooth the scaled and stretched draws.
	 */
	private Paint newDefaultPaint(){
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		return paint;
	}

	/**
	 * Bridges the downloader to makeFrame for the asynchronous path, carrying the frame, the
	 * ratios and the thumbnail flag captured in make.
	 */
	private class ImageBuildableFromListImpl implements ImageBuildableFromList {
		private Frame frame;
		private float xRatio;
		private float yRatio;
		private boolean isThumbnail;

		public ImageBuildableFromListImpl(Frame frame, float xRatio, float yRatio, boolean isThumbnail) {
			this.frame = frame;
			this.xRatio = xRatio;
			this.yRatio = yRatio;
			this.isThumbnail = isThumbnail;
		}

		public boolean canceled(CancelledAware cancelledAware) {
			return cancelledAware != null ? cancelledAware.cancelled() : false;
		}

		@Override
		public SafeBitmap getNotNullSafeBitmapFromCache(String uri, CancelledAware cancelledAware, List<String> uriArray, DirectDownloadSupportFileCacher cacher) {
			SafeBitmap safeBitmap = new SafeBitmap(uri);
			try {
				if (!canceled(cancelledAware)) {
					safeBitmap = makeFrame(frame, xRatio, yRatio, isThumbnail, cacher, cancelledAware);
					if (canceled(cancelledAware)) {
						safeBitmap.release();
					}
				}
			} catch(Exception e){
				LOG.warn(e);
			} catch (OutOfMemoryError outOfMemoryError) {
				CustomToastHelper.showWarn(R.string.exception_out_of_memory);
			}
			return safeBitmap;
		}
	}
}
