package jp.quatenex.linecamera.android.crop.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.Display;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.utils.exception.OutOfMemoryException;
import jp.quatenex.common.android.utils.helper.BitmapHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.BitmapFactoryEx;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.ExifHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.shooting.model.ExifLocation;

/**
 * Loads the image to crop and cuts the final region from the file. Loading fills originBitmapSize
 * and displayBitmapSize, which later checks read, so a load must finish first.
 */
public class CropHelper {

	private static final LogObject LOG = new LogObject(CropHelper.class.getSimpleName());

	/**
	 * 이미지 로드과정에서 최대 width, height(사각형)
	 */
	public static final int IMAGE_MAX_SIZE = 1280;

	/**
	 * 이미지 crop 시 최소 width, height(사각형)
	 */
	public static final int IMAGE_MIN_SIZE = 200;

	/**
	 * OOM 등에 대응하면서 출력할 때 최대 width, height(사각형)
	 */
	public static final int HIGH_OUTPUT_SIZE = 1280;

	/**
	 * 중간 크기 출력 시 최대너비
	 */
	public static final int MEDIUM_OUTPUT_SIZE = 640;

	private static final String IMAGE_MIME_TYPE_PNG = "image/png";
	private static final String IMAGE_MIME_TYPE_JPEG = "image/jpeg";
	private static final String HTTP = "/http:/"; // uri path가 웹 주소로 시작하는 경우
	private static final String HTTPS = "/https:/"; // uri path가 웹 주소로 시작하는 경우

	private Activity owner;
	private Size originBitmapSize = new Size();
	private Size displayBitmapSize = new Size();

	private int bottomLayoutHeight = 0;
	
	/**
	 * load Bitmap 수행이 완료되었을 때의 listener
	 */
	public interface OnBitmapLoadListener {
		void onLoadCompleted(Bitmap bitmap, ExifLocation location, boolean isRegionDecodableFormat);
	}

	public CropHelper(Activity owner) {
		this.owner = owner;
	}

	public CropHelper(Activity owner, int bottomLayoutHeight) {
		this(owner);
		this.bottomLayoutHeight = bottomLayoutHeight;
	}

	/**
	 * crop하려는 bitmap을 uri로부터 로드
	 * @param uri
	 * @param listener
	 * @param isFitToScreen
	 */
	public void loadBitmap(final Uri uri, final OnBitmapLoadListener listener, final boolean isFitToScreen) {

		// A null uri finishes the activity at once, without starting the task.
		if (uri == null) {
			showErrorToastAndFinishActivity(R.string.photo_load_error);
			return;
		}

		final ContentResolver contentResolver = owner.getContentResolver();

		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(owner, new HandyAsyncCommandEx() {

			RegionDecodableBitmap regionDecodableBitmap = null;
			ExifLocation location = null;

			@Override
			public boolean executeExceptionSafely() throws Exception {
				regionDecodableBitmap = getBitmap(contentResolver, uri, isFitToScreen);
				location = ExifHelper.getExifLocationFromFile(uri.getPath());
				return true;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				onEndBitmapLoading(uri, listener, exception, regionDecodableBitmap, location);
			}

		});
		
		task.setCancelable(false);
		task.executeOnMultiThreaded();
	}

	private void onEndBitmapLoading(final Uri uri, final OnBitmapLoadListener listener, final Exception exception, RegionDecodableBitmap regionDecodableBitmap, ExifLocation location) {

		int messageId = R.string.photo_load_error;

		Bitmap bitmap = null;
		boolean isRegionDecodableFormat = false;

		if(regionDecodableBitmap != null) {
			bitmap = regionDecodableBitmap.bitmap;
			isRegionDecodableFormat = regionDecodableBitmap.isRegionDecodableFormat;
		}

		// FileNotFoundException and OutOfMemoryException are tested first, because the generic
		// branch below would also catch them.
		if (exception instanceof FileNotFoundException) {
			LOG.error("File " + uri + " not found", exception);

			String path = uri.getPath();
			// A path that starts with a web address gets its own message.
			if (path.startsWith(HTTP) || path.startsWith(HTTPS)) {
				messageId = R.string.crop_not_support_web_uri;
			}

			showErrorToastAndFinishActivity(messageId);
		} else if (exception instanceof OutOfMemoryException) {
			LOG.error("OOM:" + exception);

			BitmapHelper.releaseBitmapSafely(bitmap);

			showErrorToastAndFinishActivity(R.string.exception_out_of_memory);
		} else if (exception instanceof Exception || bitmap == null) {
			LOG.error("error while geting bitmap from " + uri, exception);

			BitmapHelper.releaseBitmapSafely(bitmap);

			showErrorToastAndFinishActivity(R.string.photo_load_error);
		} else {

			// The listener is called only on success. Every failure finishes the owning activity
			// instead.
			listener.onLoadCompleted(bitmap, location, isRegionDecodableFormat);
		}
	}

	private void showErrorToastAndFinishActivity(int messageId) {
		CustomToastHelper.showWarn(owner, messageId);
		owner.finish();
	}

	/**
	 * Bitmap 로딩 결과
	 */
	class RegionDecodableBitmap {
		public Bitmap bitmap = null;
		public boolean isRegionDecodableFormat = false;

		RegionDecodableBitmap(Bitmap bitmap, boolean isRegionDecodableFormat) {
			this.bitmap = bitmap;
			this.isRegionDecodableFormat = isRegionDecodableFormat;
		}
	}

	/**
	 * inSampleSize로 먼저 줄여서 decode한 후, 기준 변의 길이가 shortDimension이 되도록 scale (확대는 하지 않음)
	 * 
	 * @param inputStream
	 * @param originImageWidth
	 * @param originImageHeight
	 * @param shortDimension
	 *            기준 변의 목표 길이
	 * @param isShort
	 *            true면 짧은 변, false면 긴 변을 기준으로 함
	 * @return
	 * @throws Exception
	 */
	public Bitmap scaleGracefully(InputStream inputStream, final int originImageWidth, final int originImageHeight, final int shortDimension, boolean isShort) throws Exception {

		// With isShort false, the longer side is the reference.
		int unloadablePixelLimit = 0;
		if (isShort) {
			unloadablePixelLimit = Math.min(originImageHeight, originImageWidth);
		} else {
			unloadablePixelLimit = Math.max(originImageHeight, originImageWidth);
		}

		// Integer division picks the coarse decode step. A result of 0 or 1 decodes at full size,
		// and BitmapFactory rounds other values down to a power of two. Example: a 4000 pixel side
		// and a 720 target give 5, which decodes as 4. A target of 0 throws.
		int inSampleSize = unloadablePixelLimit / shortDimension;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = inSampleSize;
		opts.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactoryEx.decodeStream(inputStream, null, opts);

		inputStream.close();

		if (bitmap != null) {
			if (ImageLogger.canDebug()) {
				ImageLogger.debug("step2@scaleGracefully bitmap " + BitmapEx.toString(bitmap));
			}
		} else {
			return null;
		}

		int shortSide = 0;
		if (isShort) {
			shortSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
		} else {
			shortSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
		}
		// The remaining scale reaches the target exactly but is capped at 1, so small images are
		// never enlarged.
		float scale = (float) shortDimension / shortSide;
		scale = Math.min(1, scale);

		return BitmapEx.scaleGracefully(bitmap, scale, true);
	}

	/**
	 * uri로부터 bitmap 가져옴. fitToScreen에 관계없이 OOM에 대비하기 위해 inSampleSize를 적절하게 사용
	 * @param contentResolver
	 * @param uri
	 * @param isFitToScreen
	 * @return
	 * @throws Exception
	 */
	private RegionDecodableBitmap getBitmap(final ContentResolver contentResolver, final Uri uri, boolean isFitToScreen) throws Exception {

		InputStream is = contentResolver.openInputStream(uri);
		Bitmap bitmap;

		// 1. 사진 규격 셋팅 및 현재 fit to screen에서 region decode가 가능한 형태인지 판단
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the header. That stream is then used up, so each later decode
		// opens a new one.
		options.inJustDecodeBounds = true;

		BitmapFactoryEx.decodeStream(is, null, options);
		is.close();

		final int outWidth = options.outWidth;
		final int outHeight = options.outHeight;
		// originBitmapSize keeps the raw file size before orientation is applied.
		// displayBitmapSize is set only after rotation.
		originBitmapSize.set(outWidth, outHeight);

		final String mimeType = options.outMimeType;

		// 현재 로직에서는 jpg 이미지만 region decode 가능
		boolean isRegionDecodableFormat = IMAGE_MIME_TYPE_JPEG.equalsIgnoreCase(mimeType);

		// 현재의 fit to screen시에만 디스플레이 리전 크기로 디코딩
		boolean isRegionDecoding = isFitToScreen && isRegionDecodableFormat;

		float orientation = getImageOrientation(uri);

		try {

			// 2. 적절하게 inSampleSize 명시하면서 bitmap을 decode
			if (isRegionDecoding) {

				// 2-1. 화면 크기를 기준으로 한 타겟 길이
				Display display = owner.getWindowManager().getDefaultDisplay();
				final int avalScreenWidth;

				avalScreenWidth = Math.min(display.getWidth(), display.getHeight());

				final int avalScreenHeight;
				// The usable height leaves out the bottom layout, and the target is the smaller of
				// the two screen lengths.
				avalScreenHeight = Math.max(display.getWidth(), display.getHeight()) - bottomLayoutHeight;	// 화면사이즈에서 crop layout 사이즈 빼야함
				final int targetLength = Math.min(avalScreenWidth, avalScreenHeight);

				Size effectiveOutSize = getImageSizeWithOrientation(outWidth, outHeight, orientation);

				// When the image is square or landscape after orientation, the longer side is the
				// reference.
				boolean isTargetShortest = effectiveOutSize.width < effectiveOutSize.height;

				is = contentResolver.openInputStream(uri);
				bitmap = scaleGracefully(is, outWidth, outHeight, targetLength, isTargetShortest);
			} else {

				// OOM에 대응하기 위해 crop 하지 않는 경우 동적으로 inSampleSize를 조정해줌
				options = new BitmapFactory.Options();
				// Without region decoding, the sample size depends only on the pixel count and the
				// heap limit.
				int inSampleSize = getAdaptiveSampleSize(outWidth * outHeight);
				options.inSampleSize = inSampleSize;

				is = contentResolver.openInputStream(uri);
				bitmap = BitmapFactoryEx.decodeStream(is, null, options);
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}

		if (bitmap == null) {
			return null;
		}

		// 3. orientation에 적절하게 bitmap rotate, 각 크기 및 orientation 정보 set
		LOG.info("outWidth = " + options.outWidth + ", outHeight = " + options.outHeight + ", orientation = " + orientation + ", mimeType = " + mimeType);
		LOG.info("bitmapWidth = " + bitmap.getWidth() + ", bitmapHeight = " + bitmap.getHeight());

		bitmap = getOrientationBitmap(bitmap, orientation);
		displayBitmapSize.set(bitmap.getWidth(), bitmap.getHeight());

		return new RegionDecodableBitmap(bitmap, isRegionDecodableFormat);
	}

	/**
	 * orientation에 따라 width, height를 바꾼 크기
	 * @param width
	 * @param height
	 * @param orientation
	 * @return
	 */
	private Size getImageSizeWithOrientation(int width, int height, float orientation) {

		int effectiveOutWidth = width;
		int effectiveOutHiehgt = height;

		// Only 90 and 270, or those plus multiples of 180, swap the sides. A negative angle such
		// as -90 keeps its sign under % and does not swap.
		if (orientation % 180 == 90) {
			effectiveOutWidth = height;
			effectiveOutHiehgt = width;
		}

		return new Size(effectiveOutWidth, effectiveOutHiehgt);
	}

	/**
	 * 주어진 orientation 만큼 이미지 rotate
	 * @param srcBitmap
	 * @param orientation
	 * @return
	 */
	private Bitmap getOrientationBitmap(Bitmap srcBitmap, float orientation) {

		// rotateImage may return the same bitmap, so the old one is recycled only when a new one
		// came back.
		if (orientation != 0) {
			Bitmap oldBitmap = srcBitmap;
			srcBitmap = Util.rotateImage(srcBitmap, orientation);
			if (oldBitmap != srcBitmap) {
				if (!oldBitmap.isRecycled()) {
					oldBitmap.recycle();
				}
			}
		}

		return srcBitmap;
	}

	/**
	 * 해당 사진을 crop했을 때 OOM이 발생하지 않도록 적절한 sampleSize 구함
	 * @param originImgArea
	 * @param cropArea
	 * @param usedImgArea
	 * @return
	 */
	public int getCropableSampleSize(int originImgArea, int cropArea, int usedImgArea) {

		long maxMemory = Runtime.getRuntime().maxMemory();
		return getCropableSampleSize(maxMemory, originImgArea, cropArea, usedImgArea);
	}

	/**
	 * 해당 사진을 crop했을 때 OOM이 발생하지 않도록 적절한 sampleSize 구함
	 * @param maxMemory
	 * @param originImgArea
	 * @param cropArea
	 * @param usedImgArea
	 * @return
	 */
	public static int getCropableSampleSize(long maxMemory, int originImgArea, int cropArea, int usedImgArea) {

		// If memory, origin area or crop area is not positive, the estimate is skipped and 1 is
		// returned.
		if (maxMemory > 0 && originImgArea > 0 && cropArea > 0) {

			long newMaxMemory = maxMemory - Math.abs(usedImgArea) * 4; // 사용중인 픽셀
			long cropImageMemory = cropArea * 4L;
			int sampleSize = 1;

			while (true) {

				long avalMemory = newMaxMemory - cropImageMemory;

				// Each pass halves the crop's sides, which quarters its byte estimate at 4 bytes
				// per pixel, until at least 1638400 bytes stay free. Example: maxMemory 67108864,
				// usedImgArea 1000000 and cropArea 12000000 give newMaxMemory 63108864 and
				// cropImageMemory 48000000. That leaves 15108864 free, so the loop stops with
				// sampleSize 1.
				if (avalMemory > 0 && 1638400 <= avalMemory) { // 가용 메모리가 1638400 이상이 될 때까지 crop 메모리를 줄임

					break;
				}

				cropImageMemory /= 4;
				sampleSize *= 2;
			}

			// The remaining memory is budgeted at 8 bytes per source pixel. Continuing the
			// example, 15108864 / 8 = 1888608 pixels, and a 12000000 pixel original needs
			// getSampleSize 4, so the result is 1 * 4 = 4.
			long avalPixels = Math.max(0, (newMaxMemory - cropImageMemory) / 8);

			sampleSize *= getSampleSize(originImgArea, avalPixels);

			if (AppConfig.isDebug()) {
				LOG.info(String.format("getCropableSampleSize (%d, %d, %d, %d, %d) = %d", maxMemory, newMaxMemory, originImgArea, cropArea, avalPixels, sampleSize));
			}

			return sampleSize;
		}

		return 1;
	}

	/**
	 * 이미지 로딩 시 OOM이 발생하지 않도록 적절한 sampleSize 구함
	 * @param inputImageArea
	 * @return
	 */
	public int getAdaptiveSampleSize(int inputImageArea) {
		long maxMemory = Runtime.getRuntime().maxMemory();
		return getAdaptiveSampleSize(maxMemory, inputImageArea);
	}

	/**
	 * 이미지 로딩 시 OOM이 발생하지 않도록 적절한 sampleSize 구함
	 * @param maxMemory
	 * @param inputImageArea
	 * @return
	 */
	public static int getAdaptiveSampleSize(long maxMemory, int inputImageArea) {
		long GUARD_AREA = 2 * 8 * 1024 * 1024; // 16M

		// 16M bytes are held back and the rest is budgeted at 16 bytes per pixel. A budget at or
		// below zero becomes 0 pixels. Example: maxMemory 67108864 leaves 50331648 / 16 = 3145728
		// pixels, so a 12000000 pixel image loads at sampleSize 2.
		long avalPixels = Math.max(0, (maxMemory - GUARD_AREA) / 16);
		int sampleSize = getSampleSize(inputImageArea, avalPixels);

		if (AppConfig.isDebug()) {
			LOG.info(String.format("getAdaptiveSampleSize (%d, %d) = %d", maxMemory, inputImageArea, sampleSize));
		}

		return sampleSize;
	}

	/**
	 * @param imgArea 이미지 면적
	 * @param availableArea 로딩 가능한 최대 크기 
	 * @return 샘플사이즈(1, 2, 4, 8 ...)
	 */
	public static int getSampleSize(int imgArea, long availableArea) {

		int tmpImgArea = Math.max(0, imgArea);
		int sampleSize = 1;

		// Quartering the area on each step matches halving each side, so the result is always a
		// power of two. A negative area counts as 0 and gives 1. A budget of 0 still ends the
		// loop, because the area falls to 0.
		while (tmpImgArea > availableArea) {
			tmpImgArea /= 4;
			sampleSize *= 2;
		}

		return sampleSize;
	}

	public Size getOriginBitmapSize() {
		return originBitmapSize;
	}

	private File getImageFile(Uri uri) {

		File file = null;

		String scheme = uri.getScheme();

		if (scheme != null) {
			scheme = scheme.toLowerCase();

			if ("file".equals(scheme)) {
				file = new File(uri.getPath());
			} else {
				file = contentToFile(uri);
			}
		}

		return file;
	}

	/**
	 * @param uri
	 * @return image의 orientation (degree)
	 */
	private int getImageOrientation(Uri uri) {

		int orientation = 0;
		final String SCHEME_FILE = "file";

		String scheme = uri.getScheme();

		// Uris that are not files read the media store orientation column. No row gives 0.
		if (SCHEME_FILE.equalsIgnoreCase(scheme)) {
			File file = new File(uri.getPath());
			orientation = getImageOrientation(file);
		} else {
			Cursor cursor = owner.getContentResolver().query(uri, new String[] { "orientation" }, null, null, null);

			try {
				if (cursor != null && cursor.getCount() >= 1) {
					cursor.moveToFirst();
					orientation = cursor.getInt(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return orientation;
	}

	private int getImageOrientation(File sourceFile) {

		int degree = 0;

		try {

			ExifInterface exif = new ExifInterface(sourceFile.getAbsolutePath());
										
			int orientaion = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);

			// Only the three plain rotations map to degrees. Mirrored or unknown values, and any
			// read error, give 0.
			switch (orientaion) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
			}
		} catch (Throwable t) {
			LOG.error("getImagOrientation", t);
		}

		return degree;
	}

	private File contentToFile(Uri uri) {

		Cursor cursor = null;
		File file = null;

		try {
			ContentResolver cpr = owner.getContentResolver();
			cursor = cpr.query(uri, null, null, null, null);
			// A null cursor or a missing _data column is caught below, and the method then returns
			// null.
			if (cursor.moveToFirst()) {
				final int dataIndex = cursor.getColumnIndexOrThrow("_data");
				String path = cursor.getString(dataIndex);
				file = new File(path);
			}
		} catch (Exception e) {
			LOG.error("getImageOrientation", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return file;
	}

	/**
	 * rect를 degrees만큼 회전시켰을 때 변환된 사각형 정보 get
	 * @param src
	 * @param degrees
	 * @return
	 */
	public RectF mapRectByDegrees(RectF src, float degrees) {

		Matrix matrix = new Matrix();
		// The result is the axis-aligned box around the turned rect, so at 45 degrees a 100x100
		// square becomes about 141x141.
		matrix.postRotate(degrees, src.centerX(), src.centerY());

		RectF dst = new RectF(src);
		matrix.mapRect(dst);

		return dst;
	}

	/**
	 * bitmap에서 cropRect 부분만을 dstWidth, dstHeight 크기로 resize 함
	 * @param srcBitmap
	 * @param cropRect
	 * @param dstWidth
	 * @param dstHeight
	 * @return
	 */
	public Bitmap getBaseCropBitmap(Bitmap srcBitmap, Rect cropRect, int dstWidth, int dstHeight) {

		// rotation이 더해지기 전 resultBitmap
		Bitmap baseCropBitmap = BitmapEx.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(baseCropBitmap);

		Rect dstRect = new Rect(0, 0, dstWidth, dstHeight);

		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);

		// cropRect is stretched to the destination size, so a different aspect ratio distorts the
		// image.
		canvas.drawBitmap(srcBitmap, cropRect, dstRect, paint);

		return baseCropBitmap;
	}

	/**
	 * originCropRect를 degrees만큼 회전시킨 영역을 region decode한 후, origin 사이즈 기준의 크기로 rotate된
	 * bitmap을 만듬
	 * @param inputImageUri
	 * @param displayBitmap
	 * @param originCropRect
	 * @param degrees
	 * @return
	 * @throws Exception
	 */
	public Bitmap getRotatedRegionCropBitmap(final Uri inputImageUri, final Bitmap displayBitmap, final RectF originCropRect, float degrees) throws Exception {

		// For angles that are not multiples of 90, the mapped rect is the larger bounding box of
		// the turned crop. The region decode therefore covers every pixel the rotated result
		// needs.
		RectF cropRect = mapRectByDegrees(originCropRect, degrees);

		RegionDecodedBitmap regionDecodedBitmap = getRegionDecodedBitmap(inputImageUri, displayBitmap, cropRect);
		Bitmap bitmap = null;

		// region decoding 이후 rotate된 각도가 없다면 바로 bitmap return
		if (degrees == 0) {
			bitmap = regionDecodedBitmap.bitmap;
		}
		// 각도가 있다면 preview bitmap 기준으로 origin bitmap사이즈를 추정해서 rotate 수행
		else {

			int sampleSize = regionDecodedBitmap.sampleSize;
			int originWidth = regionDecodedBitmap.originWidth;
			int originHeight = regionDecodedBitmap.originHeight;
			float orientation = regionDecodedBitmap.orientation;

			// For 90 and 270 the display size is swapped back, so it lines up with the file's
			// unrotated width and height.
			Size displayBitmapSize = getImageSizeWithOrientation(displayBitmap.getWidth(), displayBitmap.getHeight(), orientation);

			// The output size is the crop in display pixels, scaled to file pixels and reduced by
			// the decode sample size. Example: a 4000 pixel wide file shown 1000 wide gives wPer
			// 4, so a 300 wide crop at sampleSize 2 becomes 600.
			float wPer = (float) originWidth / displayBitmapSize.width;
			float hPer = (float) originHeight / displayBitmapSize.height;

			int bitmapWidth = Math.round(originCropRect.width() * wPer / sampleSize);
			int bitmapHeight = Math.round(originCropRect.height() * hPer / sampleSize);

			Size dstBitmapSize = new Size(bitmapWidth, bitmapHeight);

			// 돌리기
			bitmap = getRotatedBitmap(regionDecodedBitmap.bitmap, dstBitmapSize, degrees);
		}

		return bitmap;
	}

	/**
	 * bitmap을 dstBitmapSize, degress를 적용하여 rotate
	 * @param srcBitmap
	 * @param dstBitmapSize
	 * @param degrees
	 * @return
	 */
	public Bitmap getRotatedBitmap(Bitmap srcBitmap, Size dstBitmapSize, float degrees) {

		Bitmap resultBitmap = BitmapEx.createBitmap(dstBitmapSize.width, dstBitmapSize.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBitmap);

		// rotation
		canvas.save();
		// The canvas is rotated by -degrees about the result center and the source is centered on
		// it. This cuts the straight crop out of the larger bounding-box bitmap.
		canvas.rotate(-degrees, resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2);

		// draw bitmap
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);

		int cropLeft = -((srcBitmap.getWidth() - resultBitmap.getWidth()) / 2);
		int cropTop = -((srcBitmap.getHeight() - resultBitmap.getHeight()) / 2);

		canvas.drawBitmap(srcBitmap, cropLeft, cropTop, paint);
		canvas.restore();
		// srcBitmap is recycled here, so callers must not use it after this returns.
		srcBitmap.recycle();

		return resultBitmap;
	}

	/**
	 * displayBitmap 기준의 cropRect에 해당하는 inputImageUri 이미지 영역을 region decode해서 가능한 최대
	 * 해상도의 bitmap 얻음
	 * @param inputImageUri
	 * @param displayBitmap
	 * @param cropRect
	 * @return
	 * @throws Exception
	 */
	public Bitmap getRegionCropBitmap(final Uri inputImageUri, final Bitmap displayBitmap, final RectF cropRect) throws Exception {

		RegionDecodedBitmap regionDecodedBitmap = getRegionDecodedBitmap(inputImageUri, displayBitmap, cropRect);
		return regionDecodedBitmap.bitmap;
	}
	
	/**
	 * Region Decode한 결과
	 */
	public class RegionDecodedBitmap {
		public Bitmap bitmap = null;
		public int sampleSize = 1;			
		public int originWidth = 0;
		public int originHeight = 0;
		public float orientation = 0;

		public RegionDecodedBitmap(Bitmap bitmap, int sampleSize, int originWidth, int originHeight, float orientation) {
			this.bitmap = bitmap;
			this.sampleSize = sampleSize;
			this.originWidth = originWidth;
			this.originHeight = originHeight;
			this.orientation = orientation;
		}
	}
	
	/**
	 * Region Decode	
	 * @param srcUri
	 * @param dispBitmap
	 * @param cropRectF
	 * @return
	 * @throws Exception
	 */
	private RegionDecodedBitmap getRegionDecodedBitmap(final Uri srcUri, final Bitmap dispBitmap, final RectF cropRectF) throws Exception {
		
		// 1. original nBitmap의 사이즈 측정
		InputStream is = owner.getContentResolver().openInputStream(srcUri);		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactoryEx.decodeStream(is, null, options);
		is.close();
		
		final int originWidth = options.outWidth; 
		final int originHeight = options.outHeight; 
		
		// 2. original bitmap에 cropRect 위치 설정
		is = owner.getContentResolver().openInputStream(srcUri);
		BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);

		float orientation = getImageOrientation(srcUri);
		Size dispBitmapSize = new Size(dispBitmap.getWidth(), dispBitmap.getHeight());
		RectF srcCropRect = new RectF(cropRectF);
		
		// The display bitmap was rotated by the file orientation, so the crop rect is turned back
		// by 360 - orientation and then shifted into positive coordinates. Example: orientation 90
		// with a 600x800 display swaps the size to 800x600. The rotation by 270 puts y in -600..0,
		// and the translate by 600 brings it back to 0..600.
		if (orientation % 360 != 0) {

			float dispOrientation = (360-orientation);
			dispBitmapSize = getImageSizeWithOrientation(dispBitmapSize.width, dispBitmapSize.height, dispOrientation);
			Matrix matrix = new Matrix();
			matrix.postRotate(dispOrientation);
			
			if (dispOrientation == 90) {
				matrix.postTranslate(dispBitmapSize.width, 0);
			}
			else if (dispOrientation == 180) {
				matrix.postTranslate(dispBitmapSize.width, dispBitmapSize.height);
			}
			else if (dispOrientation == 270) {
				matrix.postTranslate(0, dispBitmapSize.height);
			}
			
			matrix.mapRect(srcCropRect);
		}

		
		// 3. region decoding rect 구함
		Rect regionDecodingRect = getRegionDecodingRect(srcCropRect, originWidth, originHeight, dispBitmapSize.width, dispBitmapSize.height);
		Rect effectiveRegionDecodingRect = getEffectiveRegionDecodingRect(regionDecodingRect, originWidth, originHeight);
		
		// 4. regionDecodingRect중 비트맵 너비보다 넘지 않는 부분만 bitmap decode
		int sampleSize = getCropableSampleSize(originWidth * originHeight, regionDecodingRect.width() * regionDecodingRect.height(), dispBitmapSize.width * dispBitmapSize.height);
		
		BitmapFactory.Options regionDecoOptions = new BitmapFactory.Options();
		regionDecoOptions.inSampleSize = sampleSize;
		Bitmap regionBitmap = decoder.decodeRegion(effectiveRegionDecodingRect, regionDecoOptions);
		decoder.recycle();
		is.close();
		
		// 5. regionDecodingRect와 effectiveRegionDecodingRect가 차이 날 경우(region decoding 이미지가 실제 이미자 보다 클 때)
		//    invalidate되는 부분은 엄한 값으로 계산하니까 거른다.
		regionBitmap = getFilledBitmap(regionBitmap, regionDecodingRect, effectiveRegionDecodingRect, sampleSize);
		regionBitmap = getOrientationBitmap(regionBitmap, orientation);
		return new RegionDecodedBitmap(regionBitmap, sampleSize, originWidth, originHeight, orientation);
	}

	/**
	 * region Decoding의 결과를 regionDecodingRect 크기의 bitmap에 채우고 원본 bitmap은 recycle
	 * @param srcBitmap
	 * @param regionDecodingRect
	 * @param effectiveRegionDecodingRect
	 * @param sampleSize
	 */
	private Bitmap getFilledBitmap(Bitmap srcBitmap, Rect regionDecodingRect, Rect effectiveRegionDecodingRect,
			int sampleSize) {

		// A padded copy is made, and the decoded bitmap recycled, only when clamping changed the
		// rect. Otherwise the same bitmap is returned.
		if (!regionDecodingRect.equals(effectiveRegionDecodingRect)) {
			Bitmap extendedBitmap = BitmapEx.createBitmap(regionDecodingRect.width() / sampleSize, regionDecodingRect.height() / sampleSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(extendedBitmap);

			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			paint.setAntiAlias(true);
			
			int left = 0;
			int top = 0;

			if (regionDecodingRect.left < 0) {
				left = Math.abs(regionDecodingRect.left) / sampleSize;
			}
			if (regionDecodingRect.top < 0) {
				top = Math.abs(regionDecodingRect.top) / sampleSize;
			}
			
			canvas.drawBitmap(srcBitmap, left, top, paint);

			srcBitmap.recycle();
			srcBitmap = extendedBitmap;
		}

		return srcBitmap;
	}

	/**
	 * 유효한 region decoding 크기 세팅
	 * @param regionDecodingRect
	 * @param originWidth
	 * @param originHeight
	 * @return
	 */
	private Rect getEffectiveRegionDecodingRect(Rect regionDecodingRect, int originWidth, int originHeight) {
		Rect effectiveRegionDecodingRect = new Rect(regionDecodingRect);

		if (effectiveRegionDecodingRect.left < 0) {
			effectiveRegionDecodingRect.left = 0;
		}

		if (effectiveRegionDecodingRect.top < 0) {
			effectiveRegionDecodingRect.top = 0;
		}

		if (effectiveRegionDecodingRect.right > originWidth) {
			effectiveRegionDecodingRect.right = originWidth;
		}

		if (effectiveRegionDecodingRect.bottom > originHeight) {
			effectiveRegionDecodingRect.bottom = originHeight;
		}
		
		return effectiveRegionDecodingRect;
	}

	/**
	 * disp bitmap을 기준으로 crop된 영역은 origin bitmap 어디에 놓이는 지 계산
	 * @param srcCropRect
	 * @param originWidth
	 * @param originHeight
	 * @param dispBitmapWidth
	 * @param dispBitmapHeight
	 * @return
	 */
	private Rect getRegionDecodingRect(RectF srcCropRect, int originWidth, int originHeight, int dispBitmapWidth, int dispBitmapHeight) {

		// displayBitmap과 orgin bitmap의 크기가 달라서 srcRect 조정해줌
		float wPer = (float) originWidth / dispBitmapWidth;
		float hPer = (float) originHeight / dispBitmapHeight;

		Matrix matrix = new Matrix();
		matrix.postScale(wPer, hPer);

		RectF regionDecodingRect = new RectF(srcCropRect);
		matrix.mapRect(regionDecodingRect);

		// The casts truncate toward zero, so negative edges move inward.
		Rect roundDecodingRect = new Rect((int)regionDecodingRect.left, (int)regionDecodingRect.top, (int)regionDecodingRect.right, (int)regionDecodingRect.bottom);

		return roundDecodingRect;
	}

	public void checkBitmapSize(boolean isFitToScreen, DialogInterface.OnDismissListener dialogDismissListener) {

		// With fit-to-screen the raw file size is checked, otherwise the rotated display size. The
		// dialog appears only when either side is under IMAGE_MIN_SIZE.
		Size originBitmapSize = isFitToScreen ? this.originBitmapSize : displayBitmapSize;

		if (originBitmapSize.width < IMAGE_MIN_SIZE || originBitmapSize.height < IMAGE_MIN_SIZE) {

			String msg = String.format(owner.getResources().getString(R.string.crop_limited_px), IMAGE_MIN_SIZE);

			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(owner);
			builder.contentText(msg).positiveText(R.string.button_confirm).onDismissListener(dialogDismissListener).show();
		}
	}

	/**
	 * 유효체크
	 */
	public boolean checkAvailableBitmap(Bitmap srcBitmap) {
		if (srcBitmap == null || srcBitmap.getWidth() <=0 || srcBitmap.getHeight() <= 0) {
			return false;
		}
		return true;
	}
}
