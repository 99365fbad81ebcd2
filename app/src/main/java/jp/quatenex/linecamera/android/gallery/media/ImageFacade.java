package jp.quatenex.linecamera.android.gallery.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.cafe.android.lang.NaverCafeStringUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.gallery.enums.SortType;
import jp.quatenex.linecamera.android.gallery.helper.Logger;
import jp.quatenex.linecamera.android.gallery.media.SimpleMediaSet.LoadingPhase;
import jp.quatenex.linecamera.android.gallery.util.ExternalStorageChecker;
import jp.quatenex.linecamera.android.gallery.util.LocaleUtils;
import jp.quatenex.linecamera.android.shooting.record.video.VideoCtrl;

public class ImageFacade {

	// 전체사진 폴더
	public static final long ENTIRE_PHOTOS_BUCKET_ID = 0;
	
	/**
	 * These indexes follow the column order of BUCKET_PROJECTION.
	 */
	public static final int BUCKET_ID_INDEX = 0;
	public static final int BUCKET_NAME_INDEX = 1;
	
	// Sd카드 경로
	public static final String INTERNAL_SD_PATH = Environment.getExternalStorageDirectory().toString()+"/";

	public static final String CAMERA_DCIM_PATH = INTERNAL_SD_PATH+"DCIM/";
	
	public static final String CAMERA_STRING = "Camera";
	public static final String CAMERA_100ANDRO_STRING = "100ANDRO";
	public static final String LINECAMERA_DIR = "LINECamera";

	/**
	 * These are computed once at class load from the primary storage path.
	 */
	public static final long INTERNAL_CAMERA_BUCKET_ID = getBucketId(CAMERA_DCIM_PATH+CAMERA_STRING);
	public static final long INTERNAL_100ANDRO_BUCKET_ID = getBucketId(CAMERA_DCIM_PATH+CAMERA_100ANDRO_STRING);
	
	//내부SD카드
	public static long INTERNAL_LINECAMERA_BUCKET_ID = getBucketId(INTERNAL_SD_PATH+LINECAMERA_DIR);
	
	//외부 SD카드
	public static boolean isExternalSdCard = false;
	public static String externalSdCardPath = "";	
	public static long EXTERNAL_LINECAMERA_BUCKET_ID = 0;	
	
	public static final String[] BUCKET_PROJECTION =
			new String[] {
				ImageColumns.BUCKET_ID,
	    		ImageColumns.BUCKET_DISPLAY_NAME
 		};
	
	/**
	 * upper() makes the folder-name sort case-insensitive.
	 */
	public static final String DEFAULT_BUCKET_SORT_ORDER = "upper(" +
            ImageColumns.BUCKET_DISPLAY_NAME + ") ASC";
	//촬영순으로 정렬
	public static final String TAKEN_DATE_SORT_ORDER =
			  String.format("%s DESC, %s DESC", Images.Media.DATE_TAKEN, Images.Media.DATE_ADDED);
	
	//저장순으로 정렬
	public static final String ADDED_DATE_SORT_ORDER =
			  String.format("%s DESC, %s DESC", Images.Media.DATE_ADDED, Images.Media.DATE_TAKEN);
	
	public final static String BASE_CONTENT_STRING_IMAGES = Images.Media.EXTERNAL_CONTENT_URI.toString() + "/";
	public final static String BASE_CONTENT_STRING_VIDEOS = Video.Media.EXTERNAL_CONTENT_URI.toString()+ "/";

	public static final List<SimpleMediaSet> loadAllPhotosByFolder(Context context, SortType sortType) {
		
		// 1. 폴더 정보 만들기
		List<SimpleMediaSet> requireLoadingSets = new CopyOnWriteArrayList<SimpleMediaSet>();
		// The resulting order is: entire photos, then external LINECamera, then internal
		// LINECamera, then the Camera and 100ANDRO folders, then the rest by name.
		createFolderInfo(context, requireLoadingSets);
		
		// 2. 폴더별 커버 이미지 로딩 
		loadFoldersCoverImage(context, requireLoadingSets, sortType);
		
		// 3. 폴더별 이미지 수 로딩
		loadFoldersImageCount(context, requireLoadingSets);
		
		return requireLoadingSets;
	}
	
	/**
	 * 폴더 정보 만들기(임시로 저장된 이미지 개수의 정보는 제외하고)
	 */
	private static final void createFolderInfo(Context context, List<SimpleMediaSet> retFolders) {

		Logger.info("Building albums.");
		Cursor cursor = null;

		// The distinct parameter asks the provider for one row per bucket id and name pair instead
		// of one row per file.
		Uri imagesUri = getContentUri().buildUpon()
						.appendQueryParameter("distinct", "true")
						.build();
		
		final ContentResolver cr = context.getContentResolver();
		
		try {
			cursor = cr.query(imagesUri, BUCKET_PROJECTION, getMediaSelection(), null, DEFAULT_BUCKET_SORT_ORDER);

			if (cursor != null && cursor.moveToFirst()) {
				
				do {
					if (Thread.interrupted()) { retFolders.clear(); Thread.currentThread().interrupt(); return; }		// 타스크를 중지한다. 나중에 다시 불러도 상관 없다.
					
					final long bucketId = cursor.getLong(BUCKET_ID_INDEX);
					SimpleMediaSet mediaSet = new SimpleMediaSet();
					// 위치를 기준으로 강제로 폴더 이름을 설정한다.
					if (bucketId == INTERNAL_CAMERA_BUCKET_ID) {
						
						mediaSet.mId = INTERNAL_CAMERA_BUCKET_ID;
						mediaSet.mName = context.getResources().getString(R.string.gallery_camera);
					} else {
						
						mediaSet.mId = bucketId;
						mediaSet.mName = cursor.getString(BUCKET_NAME_INDEX);
					}
					mediaSet.mLoadingPhase = LoadingPhase.FIRST;

					retFolders.add(mediaSet);
				} while (cursor.moveToNext());
				
				// 앨범을 다 로딩하면 닫는다.
				cursor.close();
			}
			Logger.info("Done building albums.");
			
			// LineCamera Folder와 카메라 폴더의 상위 노출 처리 
			makeCameraFolderToTopOrder(retFolders);
			
			// 전체사진 폴더 추가
			makeEntirePhotosFolder(context, retFolders);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
	
	/***
	 * 내부, 외부 sd카드의 경로를 확인해서 LineCamera 폴더를 찾기위한 작업을 수행한다.
	 */
	private static void makeCameraFolderToTopOrder(List<SimpleMediaSet> retFolders){
		
		// 외부 SD카드 경로 확인
		checkAndSetExternalSdCard(retFolders);		
		
		// 카메라 폴더 순서 정하기
		if(isExternalSdCard){
			orderingExternaSdCardFolder(retFolders);
		} else{
			orderingInternalSdCardFolder(retFolders);
		}
		
		// LINE CAmera 폴더 순서 정리
		orderingFolderForLineCamera(retFolders, isExternalSdCard);
	}
	
	/***
	 * 추가적으로 전체사진 폴더를 추가한다.
	 */
	private static void makeEntirePhotosFolder(Context context, List<SimpleMediaSet> mediaSets){
		//전체사진 폴더 추가
		SimpleMediaSet entirePhotos = new SimpleMediaSet();
		entirePhotos.mId = ENTIRE_PHOTOS_BUCKET_ID;
		entirePhotos.mName = context.getResources().getString(R.string.gallery_entire_photos);
		entirePhotos.mLoadingPhase = LoadingPhase.FIRST;
		mediaSets.add(0,entirePhotos);
	}
	
	/**
	 * Line 카메라 폴더의 위치를 상위로 변경
	 * bucket의 id를 비교해서 폴더 위치를 변경한다.
	 * @param mediaSets
	 * @param isExSdCard : 외부 sd 카드 여부
	 */
	private static void orderingFolderForLineCamera(List<SimpleMediaSet> mediaSets, boolean isExSdCard){
		
		/***
		 * 내부 Line Camera 경로 다시 정의
		 */
		long lo_lineCameraId = findBucketId(LINECAMERA_DIR, mediaSets);
		
		// -1 means no folder is named LINECamera, and the first one found may be the external
		// card's. In either case the path-hash id computed at class load is kept.
		if(lo_lineCameraId != -1 && lo_lineCameraId != EXTERNAL_LINECAMERA_BUCKET_ID)
		{
			INTERNAL_LINECAMERA_BUCKET_ID = lo_lineCameraId;
		}
		orderingFolderList(mediaSets, INTERNAL_LINECAMERA_BUCKET_ID);

		
		if(isExSdCard){

			// This is moved after the internal folder, so the external LINECamera folder ends up
			// above it.
			orderingFolderList(mediaSets, EXTERNAL_LINECAMERA_BUCKET_ID);
		}
	}
	
	/**
	 * 해당 폴더를 상위로 위치 시킨다.
	 * @param mediaSets
	 */
	private static void orderingInternalSdCardFolder(List<SimpleMediaSet> mediaSets){	
		// 내부 카메라 폴더 
		orderingFolderList(mediaSets, INTERNAL_100ANDRO_BUCKET_ID);
		orderingFolderList(mediaSets, INTERNAL_CAMERA_BUCKET_ID);
	}
	
	/**
	 * 외부 sd카드가 있을 경우 카메라 폴더를 찾아서 상위로 위치시킨다.
	 * 내부 , 외부 모두 체크
	 * @param mediaSets
	 */
	private static void orderingExternaSdCardFolder(List<SimpleMediaSet> mediaSets){

		long external100androId = getBucketId(externalSdCardPath + "/DCIM/100ANDRO");
		long externalCameraId = getBucketId(externalSdCardPath + "/DCIM/Camera");
		
		//100ANDRO 폴더
		orderingFolderList(mediaSets, INTERNAL_100ANDRO_BUCKET_ID);
		orderingFolderList(mediaSets, external100androId);
		
		//Camera 폴더
		orderingFolderList(mediaSets, INTERNAL_CAMERA_BUCKET_ID);
		orderingFolderList(mediaSets, externalCameraId);
	}
	
	/**
	 * 외부 sd 카드 존재 여부 체크
	 */
	private static void checkAndSetExternalSdCard(List<SimpleMediaSet> mediaSets){
		
		String[] am_sdcardPath = new ExternalStorageChecker().determineStorageOptions();
		String lo_internalSdCardPath = Environment.getExternalStorageDirectory().toString();		
		
		// Index 0 is taken as primary storage, and index 1 is the first candidate for the external
		// card.
		if(am_sdcardPath != null && am_sdcardPath.length > 1 && StringUtils.isNotBlank(am_sdcardPath[1]) ){
			
			externalSdCardPath = am_sdcardPath[1]; //경로
			isExternalSdCard = true;
			// The id is computed from the external card path, not matched by display name.
			EXTERNAL_LINECAMERA_BUCKET_ID = getBucketId(externalSdCardPath + "/" + LINECAMERA_DIR);
		}
		
		// 찾은 경로가 내부 sd카드이면 나머지 경로에서 다시 찾는다.
		if(lo_internalSdCardPath.equals(externalSdCardPath) && am_sdcardPath.length > 2){
			// If index 1 turned out to be the primary storage path, the first other path from
			// index 2 on is used instead.
			isExternalSdCard = false;
		
			for(int i = 2; i<am_sdcardPath.length; i++){
				
				if(!lo_internalSdCardPath.equals(am_sdcardPath[i])){
					externalSdCardPath = am_sdcardPath[i];
					isExternalSdCard = true;
					EXTERNAL_LINECAMERA_BUCKET_ID = getBucketId(externalSdCardPath + "/" + LINECAMERA_DIR);
					break;
				}
			}
		}
	}
	
	
	
	/**
	 * Moves the first set with this id to index 0 and stops. Each call lands above every folder
	 * moved before it, so callers list folders from lowest to highest priority. Removing inside
	 * the for-each works because the list is a CopyOnWriteArrayList, whose iterator walks a
	 * snapshot.
	 */
	private static void orderingFolderList(List<SimpleMediaSet> mediaSets, long folderBucketId){
		for(SimpleMediaSet media : mediaSets){
			
			if(media.mId == folderBucketId){
				mediaSets.remove(media);
				mediaSets.add(0, media);
				break;
			}
		}
	}
	
	/**
	 * 폴더별 이미지개수 로딩
	 */
	public static void loadFoldersImageCount(Context context, List<SimpleMediaSet> requireLoadingSets) {
		
		if (requireLoadingSets == null || requireLoadingSets.size() == 0) return;		// 로드할 타스크가 없으면 끝
		if (Thread.interrupted()) return;		// 타스크를 중지한다. 나중에 다시 불러도 상관 없다.
		
		Logger.info("Loading Image Count.");
		
		int allItemCount = 0;
		int allImageCount = 0;
		int tempItemCount = 0;
		int tempImageCount = 0;
		// 1. 앨범별 아이템 개수 
		for (SimpleMediaSet mediaSet : requireLoadingSets) {
			// Marks the set as being in the counting phase. FIRST is folder info and SECOND is
			// cover loaded.
			mediaSet.mLoadingPhase = LoadingPhase.THIRD;
			
			// Id 0 is the entire-photos set; it gets no per-folder query here.
			if(mediaSet.mId != ENTIRE_PHOTOS_BUCKET_ID){	// 전체사진 폴더가 아닌 경우만
				
				tempItemCount = getFolderItemCount(context, mediaSet.mId);
				mediaSet.mCount = tempItemCount;
				
				tempImageCount = getFolderImageCount(context, mediaSet.mId);
				mediaSet.mImageCount = tempImageCount;
				
				allItemCount = allItemCount + tempItemCount;
				allImageCount = allImageCount + tempImageCount;
			}
		}
		
		if (requireLoadingSets.size() > 0) Logger.info("Done Loading Image Count.");
		
		// 1-1. 전체 사진 앨범 처리
		requireLoadingSets.get(0).mCount = allItemCount;
		requireLoadingSets.get(0).mImageCount = allImageCount;
	}
	
	/**
	 * 폴더별 사진 1장의 정보 로딩
	 */
	public static final void loadFoldersCoverImage(Context context, List<SimpleMediaSet> requireLoadingSets, SortType sortType) {
		
		if (requireLoadingSets == null || requireLoadingSets.size() == 0) return;		// 로드할 타스크가 없으면 끝
		if (Thread.interrupted()) return;		// 타스크를 중지한다. 나중에 다시 불러도 상관 없다.
		
		Logger.info("Loading Cover Image.");
		
		Cursor cursor = null;
		Uri uri = getContentUri();
		
		final ContentResolver cr = context.getContentResolver();
		String sortOrder = null;
		
		// NONE sorts the same way as TAKEN.
		switch(sortType) {
		case NONE: 
		case TAKEN:
			sortOrder = TAKEN_DATE_SORT_ORDER;
			break;
		case ADDED:
			sortOrder = ADDED_DATE_SORT_ORDER;
			break;
		}
		
		// 폴더별로 첫번째 사진 1장을 가져온다.
		for (SimpleMediaSet mediaSet : requireLoadingSets) {
			String bucketSelection = null;
			if(mediaSet.mId != ENTIRE_PHOTOS_BUCKET_ID){
				bucketSelection = ImageColumns.BUCKET_ID + " = " + mediaSet.mId;
			}

			try {
				// " LIMIT 1" is appended to the sort order because this query call takes no limit
				// argument. The cover is the first row in the chosen date order.
				cursor = cr.query(uri, null, getMediaSelection(bucketSelection), null, sortOrder + " LIMIT 1");
								
				if (Thread.interrupted()) {		// 타스크를 중지한다. 나중에 다시 불러도 상관 없다.
					cursor.close();
					return;
				}
				
				if (cursor != null && cursor.moveToFirst()) {
					
					do {
						if (Thread.interrupted()) return;		// 타스크를 중지한다. 나중에 다시 불러도 상관 없다.
						
						MediaItem cursorItem = new MediaItem();
						ImageFacade.populateMediaItemFromCursor(cursorItem, cursor);
						
						// The cover is set only for a row with a nonzero id and a non-empty path;
						// otherwise mItem is left unchanged.
						if (cursorItem.mId != 0 && !NaverCafeStringUtils.isEmpty(cursorItem.mFilePath)) {
							mediaSet.mItem = cursorItem;
						}
					} while (cursor.moveToNext());
				}
				
				
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
				// Runs in finally, so every set reaches SECOND even when its query fails or
				// returns no rows.
				mediaSet.mLoadingPhase = LoadingPhase.SECOND;
			}
		}
		
		if (requireLoadingSets.size() > 0) Logger.info("Done Loading Cover Image.");
	}
	
	public static MediaItem getItem(Context context, Uri uri) {

		Cursor cursor;
		final ContentResolver cr = context.getContentResolver();
		cursor = cr.query(uri, null, null, null, null);
		
		MediaItem resultItem = null;
		// Returns null when the provider gives no cursor.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				resultItem = new MediaItem();
				ImageFacade.populateMediaItemFromCursor(resultItem, cursor);
			}
			cursor.close();
		}
		return resultItem;
	}
	
	public static int getCountAllItemByQuery(Context context) {
		
		Uri uri = getContentUri();
		final ContentResolver cr = context.getContentResolver();

		// The count comes back as a single row. -1 is returned when the provider gives no cursor.
		Cursor cursor = cr.query(uri, new String[] {"count(*) AS count"}, getMediaSelection(), null, null);
		
		int countValue = -1;
		if (cursor != null) {
			cursor.moveToFirst();
			countValue = cursor.getInt(0);
			cursor.close();
		}
		
		return countValue;
	}
	
	private static final Cursor loadFolderImages(Context context, long bucketId, SortType sortType) {
		
		Uri imagesUri = getContentUri();
		final ContentResolver cr = context.getContentResolver();
		
		String sortOrder = null;
		switch(sortType) {
		case NONE: 
		case TAKEN:
			sortOrder = TAKEN_DATE_SORT_ORDER;
			break;
		case ADDED:
			sortOrder = ADDED_DATE_SORT_ORDER;
			break;
		}
		
		String bucketSelection = getBucketSelection(bucketId);
		Logger.info("Updating dirty albums where " + bucketSelection);
		
		Cursor cursor = null;
		try {
			cursor = cr.query(imagesUri, null, getMediaSelection(bucketSelection), null, sortOrder);
			
			if (Thread.interrupted()) {		// 타스크를 중지한다. 나중에 다시 불러도 상관 없다.
				if (cursor != null) {
					cursor.close();
					cursor = null;
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			return null;
		}
		
		Logger.info("Done querying items.");
		
		return cursor;
	}
	
	public static final MediaSet loadFolderImagesWithCursor(Context context, long bucketId, SortType sortType) {
		
		MediaSet mediaSet = new MediaSet();
		
		Cursor cursor = loadFolderImages(context, bucketId, sortType);
		if (cursor == null) {
			// A null cursor here means the query threw or the thread was interrupted.
			throw new RuntimeException("Cursor open fail");
		}
		
		mediaSet.setCursor(cursor, sortType);
		cursor.close();
		
		return mediaSet;
	}
	
	public static final int getFolderItemCount(Context context, long bucketId) {
		
		Uri imagesUri = getContentUri();
		final ContentResolver cr = context.getContentResolver();
		
		String[] fetchColumns = new String[] {"count(*) AS count" };
		String bucketSelection = getBucketSelection(bucketId);
		
		Cursor cursor = null;
		try {
			cursor = cr.query(imagesUri, fetchColumns, getMediaSelection(bucketSelection), null, null);
			
			if (Thread.interrupted()) {		// 타스크를 중지한다. 나중에 다시 불러도 상관 없다.
				cursor.close();
				return 0;
			}
			
			cursor.moveToFirst();
			return cursor.getInt(0);
			
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		return 0;
	}
	
	/**
	 * This queries the Images table, so it counts images only. getFolderItemCount also counts
	 * videos when video recording is supported.
	 */
	public static final int getFolderImageCount(Context context, long bucketId) {
		
		final ContentResolver cr = context.getContentResolver();
		
		Cursor cursor = null;
		try {
			cursor = cr.query(
					Images.Media.EXTERNAL_CONTENT_URI, 
					new String[] { "count(*) AS count" }, 
					getBucketSelection(bucketId), 
					null, 
					null);
			
			if (cursor == null) {
				return 0;
			}
			
			if (Thread.interrupted()) {		// 타스크를 중지한다. 나중에 다시 불러도 상관 없다.
				cursor.close();
				return 0;
			}
			
			cursor.moveToFirst();
			return cursor.getInt(0);
			
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		return 0;
	}
	
	public static final void populateMediaItemFromCursor(MediaItem item, Cursor cursor) {
		
		item.mId = cursor.getLong(cursor.getColumnIndex("_id"));
		item.mCaption = cursor.getString(cursor.getColumnIndex("title"));
		item.mMimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
		item.mLatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
		item.mLongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
		item.mDateTakenInMs = cursor.getLong(cursor.getColumnIndex("datetaken"));
		item.mDateAddedInSec = cursor.getLong(cursor.getColumnIndex("date_added"));
		item.mDateModifiedInSec = cursor.getLong(cursor.getColumnIndex("date_modified"));
		item.mFilePath = cursor.getString(cursor.getColumnIndex("_data"));
		item.mBucketId = cursor.getLong(cursor.getColumnIndex("bucket_id"));

		if(item.isVideo()) {
			item.mContentUri = BASE_CONTENT_STRING_VIDEOS + item.mId;
			item.mDuration = cursor.getInt(cursor.getColumnIndex("duration"));
		} else {
			item.mContentUri = BASE_CONTENT_STRING_IMAGES + item.mId;
			item.mRotation = cursor.getInt(cursor.getColumnIndex("orientation"));
		}
		
		// dateTaken 값이 date_modified(초 단위)와 같으면 밀리초 단위로 보정한다.
		if(item.mDateTakenInMs == item.mDateModifiedInSec) {
			item.mDateTakenInMs = item.mDateModifiedInSec * 1000;
		}
	}

	/**
	 * The bucket id is the int hashCode of the path lowercased in the app locale, widened to long,
	 * so it can be negative. It is compared with the bucket_id column the media provider returns,
	 * so the path is a folder path without a trailing slash, e.g. CAMERA_DCIM_PATH + "Camera".
	 */
	public static long getBucketId(String path) {

		// 앱 Locale 기준으로 소문자로 바꾼 경로의 해시값이 bucket id가 된다.
		return path.toLowerCase(LocaleUtils.getAppLocale()).hashCode();
	}

	public static long findBucketId(String folderName, List<SimpleMediaSet> mediaSetList){

		for(SimpleMediaSet media : mediaSetList){
			if(folderName.equals(media.mName)){

				return media.mId;
			}
		}
		return -1;
	}
	
	/**
	 * The Files table holds every file type, so queries on it are combined with getMediaSelection
	 * to keep only images and videos.
	 */
	public static Uri getContentUri(){
		return VideoCtrl.isVideoRecordSupported() ?  Files.getContentUri("external") : Images.Media.EXTERNAL_CONTENT_URI;
	}
	
	/**
	 * A null selection means no bucket filter, i.e. every item.
	 */
	private static String getBucketSelection(long bucketId){
		if (bucketId == ENTIRE_PHOTOS_BUCKET_ID) {  // 전체아이템
			return null;
		} else {
			return String.format("(%s = %d)", Images.ImageColumns.BUCKET_ID, bucketId);
		}
	}
	
	/**
	 * Select mediatype of image or video when support VideoRecord
	 */
	public static String getMediaSelection() {
		return VideoCtrl.isVideoRecordSupported() ? String.format("(%s = %s OR %s = %s)",
				FileColumns.MEDIA_TYPE, String.valueOf(FileColumns.MEDIA_TYPE_IMAGE),
				FileColumns.MEDIA_TYPE, String.valueOf(FileColumns.MEDIA_TYPE_VIDEO)) : null;
	}
	
	/**
	 * Select mediatype of image or video condition with the others query condition.
	 * When VideoRecord is supported, set media type's select condition.
	 * When VideoRecord is not supported, no change for query condition.
	 */
	public static String getMediaSelection(String query) {
		// A null query yields only the media type filter. Without video support the query is
		// returned as is, and null means no filter.
		if (VideoCtrl.isVideoRecordSupported()) {
			query = query == null ? getMediaSelection() : String.format("%s AND %s", query, getMediaSelection());
		}
		return query;
	}
}
