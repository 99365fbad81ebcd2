/*
 * Writes EXIF attributes into a saved image file from an ExifInfo, and builds ExifInfo or
 * ExifLocation values by reading metadata from raw image bytes, a file path or a content URI.
 * getExifInfoFromImageData walks the metadata-extractor directories and sends IFD0 and SubIFD tags
 * to two switch-based updaters, which parse tag description text into ExifInfo fields. setEXIFInfo
 * later writes those fields back through ExifInterface, buffering every attribute and writing the
 * file once with saveAttributes. Integer.MAX_VALUE in the flash, white balance and focal length
 * fields means "not read" and skips that tag. Orientation always passes through
 * getExifOrientationFromDegree, which reads and write share.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.content.ContentResolver;
import android.database.Cursor;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.cpu.CpuUtil;
import jp.quatenex.linecamera.android.common.preference.SavePreference;
import jp.quatenex.linecamera.android.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.shooting.model.ExifInfo;
import jp.quatenex.linecamera.android.shooting.model.ExifLocation;

import junit.framework.Assert;

public class ExifHelper {

	private static final LogObject LOG = new LogObject("ExifHelper");
	
	/**
	 * Compared with Directory.getName() to choose the updater for each tag; tags from directories
	 * with any other name are ignored.
	 */
	private static final String EXIF_IFD0_DIR_NAME = "Exif IFD0";
	private static final String EXIF_SUB_IFD_DIR_NAME = "Exif SubIFD";
	
	/**
	 * Whether GPS is written depends on the saving preference for the given photo type. Any
	 * failure while opening, setting or saving is logged and swallowed, so the caller gets no
	 * signal and the file keeps its old attributes.
	 */
	public static void setEXIFInfo(String filePath, SavePreference.PhotoType photoType, ExifInfo exifInfo) {
		Assert.assertNotNull(exifInfo);
		
		LOG.debug("exifInfo:" + exifInfo.toString());
		
		SavePreference preference = SavePreferenceAsyncImpl.instance();
		boolean saveGPSInfo = false;
		if (photoType == SavePreference.PhotoType.ORIGINAL) {
			saveGPSInfo = preference.isTakenPhotoGPSInfoSaving(); 
		} else {
			saveGPSInfo = preference.isEditedPhotoGPSInfoSaving();
		}
		
		LOG.debug("saveGPSInfo = " + saveGPSInfo + ", photoType = " + photoType);
		
		try {
			ExifInterface exif = new ExifInterface(filePath);
			
			if (saveGPSInfo) {
				ExifLocation location = exifInfo.location; 
				setLocationAttribute(exif, location);
			}
			
			// Integer.MAX_VALUE marks a field that was never filled, so no tag is written and any
			// value already in the file stays.
			if (exifInfo.flash != Integer.MAX_VALUE) {
				exif.setAttribute(ExifInterface.TAG_FLASH, Integer.toString(exifInfo.flash));
			}
			if (exifInfo.whiteBalance != Integer.MAX_VALUE) {
				exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, Integer.toString(exifInfo.whiteBalance));
			}
			if (exifInfo.focalLength != Integer.MAX_VALUE) {
				exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, Float.toString(exifInfo.focalLength));
			}

			// Width, length and orientation are written unconditionally, so zero sizes from an
			// empty ExifInfo overwrite the file's values.
			exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, Integer.toString(exifInfo.imageLength));
			exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, Integer.toString(exifInfo.imageWidth));
			// Only 90, 180 and 270 (after normalising) give a rotate code; every other value is
			// written as ORIENTATION_NORMAL.
			exif.setAttribute(ExifInterface.TAG_ORIENTATION,
					Integer.toString(getExifOrientationFromDegree(exifInfo.getOrientation())));
			
			exif.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
			exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);

			setDateTimeAttribute(exif, exifInfo, photoType);
			setHighVersionAttribute(exif, exifInfo);
			
			HandyProfiler profiler = new HandyProfiler(LOG);
			profiler.tick();
			
			// The setAttribute calls above change only the in-memory attributes; nothing reaches
			// the file until this call, whose duration the profiler logs.
			exif.saveAttributes();
			
			profiler.tockWithInfo("Exif info save completed!!");
		} catch (Exception e) {
			LOG.warn(e);
		}
	}

	/**
	 * Original photos get the current time in the EXIF "yyyy:MM:dd HH:mm:ss" form; Locale.ENGLISH
	 * keeps the digits ASCII. Edited photos keep the captured dateTime. When that is blank, x86
	 * devices leave the tag as it is and other devices write an empty string.
	 */
	private static void setDateTimeAttribute(ExifInterface exif, ExifInfo exifInfo, SavePreference.PhotoType photoType) {
		if (photoType == SavePreference.PhotoType.ORIGINAL) {
			Date today = new Date();
			exif.setAttribute(ExifInterface.TAG_DATETIME,
					(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH)).format(today));
		} else {
			if (StringUtils.isBlank(exifInfo.dateTime)) {
				if (CpuUtil.isX86()) {
					return;
				} else {
					exif.setAttribute(ExifInterface.TAG_DATETIME, "");
				}
			} else {
				exif.setAttribute(ExifInterface.TAG_DATETIME, exifInfo.dateTime);
			}
		}
	}

	/**
	 * The F-number, exposure time and ISO tag constants arrived in API level 11, so older devices
	 * write none of them; blank values are skipped too.
	 */
	private static void setHighVersionAttribute(ExifInterface exif, ExifInfo exifInfo) {
		
		if (Build.VERSION.SDK_INT < 11) {
			return;
		}
		if (StringUtils.isNotBlank(exifInfo.aperture)) {
			exif.setAttribute(ExifInterface.TAG_F_NUMBER, exifInfo.aperture);
		}
		
		if (StringUtils.isNotBlank(exifInfo.exposureTime)) {
			exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, exifInfo.exposureTime);
		}

		if (StringUtils.isNotBlank(exifInfo.iso)) {
			exif.setAttribute(ExifInterface.TAG_ISO, exifInfo.iso);
		}

	}

	/**
	 * A null location writes no GPS tags. Each field is written only when non-blank, so a partial
	 * location leaves the other GPS tags in the file as they were.
	 */
	private static void setLocationAttribute(ExifInterface exif, ExifLocation location) {
		if (location == null) {
			return;
		}
		
		if (StringUtils.isNotBlank(location.processingMethod)) {
			exif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, location.processingMethod);
		}
		
		setLatitude(exif, location);
		setLongitude(exif, location);
		setAltitude(exif, location);
		
		if (AppConfig.isDebug()) {
			LOG.info("=== setLocationAttribute " + location);
		}
	}

	private static void setLatitude(ExifInterface exif, ExifLocation location) {
		
		if (StringUtils.isNotBlank(location.latitude)) {
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, location.latitude);
		}

		if (StringUtils.isNotBlank(location.latitudeRef)) {
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.latitudeRef);
		}
	}

	private static void setLongitude(ExifInterface exif, ExifLocation location) {
		if (StringUtils.isNotBlank(location.longitude)) {
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, location.longitude);
		}

		if (StringUtils.isNotBlank(location.longitudeRef)) {
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.longitudeRef);
		}
	}

	/**
	 * The altitude tag constants exist from API level 9; below that, altitude is skipped while
	 * latitude and longitude are still written.
	 */
	private static void setAltitude(ExifInterface exif, ExifLocation location) {
		if (Build.VERSION.SDK_INT < 9) {
			return;
		}
		
		if (StringUtils.isNotBlank(location.altitude)) {
			exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, location.altitude);
		}

		if (StringUtils.isNotBlank(location.altitudeRef)) {
			exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, location.altitudeRef);
		}
	}
	
	/**
	 * Maps any degree value, including negative and over-360 ones, to an EXIF orientation code.
	 * For -90: -90 % 360 = -90, plus 360 = 270, giving ROTATE_270. 450 becomes 90, giving
	 * ROTATE_90. 45 matches no case and gives NORMAL.
	 */
	static int getExifOrientationFromDegree(int degree) {
		int result = ExifInterface.ORIENTATION_NORMAL;
		int newDegree = degree % 360;
		newDegree = (newDegree >= 0) ? newDegree : newDegree + 360;
		
		switch (newDegree) {
			case 90:
				result = ExifInterface.ORIENTATION_ROTATE_90;
				break;
			case 180:
				result = ExifInterface.ORIENTATION_ROTATE_180;
				break;
			case 270:
				result = ExifInterface.ORIENTATION_ROTATE_270;
				break;
			default:
				break;
		}
		
		return result;
	}
	
	/**
	 * A "file" URI is read directly from its path. Any other URI is queried, and a null or empty
	 * cursor gives a null result.
	 */
	public static ExifLocation getExifLocationFromUri(ContentResolver contentResolver, Uri uri) {
		ExifLocation exifLocation = null;
		if (uri.getScheme().equals("file")) {
			exifLocation = getExifLocationFromFile(uri.getPath());
		} else {
			Cursor cursor = contentResolver.query(uri, null, null, null, null);
			if (cursor == null) {
				exifLocation = null;
			} else if (!cursor.moveToNext()) {
				cursor.close();
			} else {
				// The "_data" column holds a file path; the cursor is closed before that file is
				// opened for EXIF reading.
				int columnIndex = cursor.getColumnIndex("_data");
				
				if (columnIndex > 0) {	// file path column available
					String filePath = cursor.getString(columnIndex);
					cursor.close();
					exifLocation = getExifLocationFromFile(filePath);
				} else {				// only latitude / longitude columns
					// Without a path column, the row's latitude and longitude columns are read; an
					// absent column leaves its value at 0.
					String[] columns = cursor.getColumnNames();
					double latitude = 0;
					double longitude = 0;
					for (int i = 0; i < columns.length; i++) {
						if (columns[i].equals("latitude")) {
							latitude = cursor.getDouble(i);
						} else if (columns[i].equals("longitude")) {
							longitude = cursor.getDouble(i);
						}
	
					}
	
					cursor.close();
	
					// If either coordinate is exactly 0, the result is null. For example, latitude
					// 35.6 with longitude 0 returns null.
					if (latitude != 0 && longitude != 0) {
						Location location = new Location("google");
						location.setLatitude(latitude);
						location.setLongitude(longitude);
	
						exifLocation = new ExifLocation(location);
					}
				}
			}
		}
		
		return exifLocation;
	}

	/**
	 * Returns null for a null path, and also when ExifInterface or ExifLocation construction
	 * throws; that failure is logged.
	 */
	public static ExifLocation getExifLocationFromFile(String filePath) {
		ExifLocation exifLocation = null;
		
		if (filePath != null) {
			try {
				ExifInterface exif = new ExifInterface(filePath);
				exifLocation = new ExifLocation(exif);
			} catch (Exception e) {
				LOG.warn(e);
			}
		}
		
		return exifLocation;
	}

	/**
	 * Null input returns a default ExifInfo, so callers never receive null. A tag that throws is
	 * skipped silently, so one bad tag does not stop the rest; a failure of the whole read leaves
	 * whatever fields were already filled.
	 */
	public static ExifInfo getExifInfoFromImageData(byte[] imageData) {
		ExifInfo exifInfo = new ExifInfo();
		
		if (imageData == null) {
			return exifInfo;
		}
		
		HandyProfiler profiler = new HandyProfiler(LOG);
		
		ByteArrayInputStream byteIn = new ByteArrayInputStream(imageData);
		BufferedInputStream bufIn = new BufferedInputStream(byteIn);
		
		try {
			Metadata metadata = ImageMetadataReader.readMetadata(bufIn, true);

			byteIn.close();
			bufIn.close();
			
			for (Directory dir : metadata.getDirectories()) {
				for (Tag tag : dir.getTags()) {
					try {
						if (EXIF_IFD0_DIR_NAME.equals(dir.getName())) {
							updateEXIFIFD0Info(tag, exifInfo);
						} else if (EXIF_SUB_IFD_DIR_NAME.equals(dir.getName())) {
							updateEXIFSubIFDInfo(tag, exifInfo);
						}						
					} catch (Exception e) {
					}
				}
			}
			
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			profiler.tockWithDebug("getExifInfoFromImageData");
			
			try {
				byteIn.close();				
			} catch (IOException e) {
				LOG.warn(e);
			}
			
			try {
				bufIn.close();
			} catch (IOException e) {
				LOG.warn(e);
			}
		}
		
		return exifInfo;
	}

	/**
	 * Tag 0x112 is orientation; its description is parsed as an int. Non-numeric text throws
	 * NumberFormatException, which the caller's per-tag catch ignores.
	 */
	private static void updateEXIFIFD0Info(Tag tag, ExifInfo exifInfo) throws Exception {
		
		int tagType = tag.getTagType();
		
		switch (tagType) {
		case 0x10f: // 271
			exifInfo.make = tag.getDescription();
			break;
		case 0x110: // 272
			exifInfo.model = tag.getDescription();
			break;
		case 0x112: // 274
			int degree = Integer.valueOf(tag.getDescription());
			exifInfo.setOrientation(getExifOrientationFromDegree(degree));
			break;
		default:
			break;
		}
	}

	/**
	 * Tags not matched here fall through to the image-size handler. For aperture, every "F"
	 * character is removed, so "F2.8" becomes "2.8".
	 */
	private static void updateEXIFSubIFDInfo(Tag tag, ExifInfo exifInfo) throws Exception {
		int tagType = tag.getTagType();
		
		switch (tagType) {
		case 0x829a: // 33434
			exifInfo.exposureTime = tag.getDescription();
			break;
		case 0x8827: // 34855
			exifInfo.iso = tag.getDescription();
			break;
		case 0x9003: // 36867
			exifInfo.dateTime = tag.getDescription();
			break;
		case 0x9202: // 37378
			exifInfo.aperture = tag.getDescription().replace("F", "");
			break;
		case 0x9209: // 37385
			exifInfo.flash = getFlashType(tag);
			break;
		case 0x920a: // 37386
			exifInfo.focalLength = getFocalLength(tag);
			break;
		case 0xa403: // 41987
			exifInfo.whiteBalance = getWhiteBalanceType(tag);
			break;
		default:
			updateEXIFSubIFDImageSizeInfo(tag, exifInfo);
			break;
		}
	}

	private static void updateEXIFSubIFDImageSizeInfo(Tag tag, ExifInfo exifInfo) {
		
		int tagType = tag.getTagType();
		
		switch (tagType) {
		case 0xa002: // 40962
			exifInfo.imageWidth = getImageSize(tag);
			break;

		case 0xa003: // 40963
			exifInfo.imageLength = getImageSize(tag);
			break;
		}
	}
	
	/**
	 * Returns 0 only for the exact text "Flash did not fire"; any other description, including
	 * null, gives 1.
	 */
	private static int getFlashType(Tag tag) {
		String flashDesc = tag.getDescription();
		return ("Flash did not fire".equals(flashDesc)) ? 0 : 1;
	}

	/**
	 * " mm" is replaced with a space, and Float.parseFloat trims whitespace, so "4.2 mm" becomes
	 * 4.2. Unparseable text is logged and gives 0.
	 */
	private static float getFocalLength(Tag tag) {
		String focalLengthDesc = tag.getDescription();
		focalLengthDesc = focalLengthDesc.replace(" mm", " ");
		float result = 0.0f;
		
		try {
			result = Float.parseFloat(focalLengthDesc);
		} catch (Exception e) {
			LOG.warn(e);
		}
		
		return result;
	}

	/**
	 * "3264 pixels" becomes 3264. Unparseable text is logged and gives 0, which setEXIFInfo then
	 * writes as the size.
	 */
	private static int getImageSize(Tag tag) {
		String sizeDesc = tag.getDescription();
		sizeDesc = sizeDesc.replace(" pixels", "");
		int result = 0;
		
		try {
			result = Integer.parseInt(sizeDesc);
		} catch (Exception e) {
			LOG.warn(e);
		}
		
		return result;
	}
	
	/**
	 * Returns 0 only for the exact text "Auto white balance"; every other description gives 1.
	 */
	private static int getWhiteBalanceType(Tag tag) {
		String whiteBalancedesc = tag.getDescription();
		return ("Auto white balance".equals(whiteBalancedesc)) ? 0 : 1;
	}

}
