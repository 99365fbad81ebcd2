/*
 * Keeps an ordered copy-on-write list of MediaItem objects that may be backed by a database
 * Cursor, filling items that still have mId 0 from the matching cursor row when getItem or
 * indexOfItemByUri reaches them. setCursor loads one item per row, sort orders items newest first,
 * and makeHeaderInfo counts items per calendar day into an insertion-ordered map that follows the
 * current item order. Only the item list crosses a Parcel; the cursor and header map stay behind.
 */
package jp.quatenex.linecamera.android.gallery.media;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.quatenex.linecamera.android.gallery.enums.SortType;

public class MediaSet implements Parcelable {

	private List<MediaItem> mItems;  
	public LinkedHashMap<String, Counter> mHeaderInfo;
	private Cursor mCursor = null;

	public MediaSet() {  
		mHeaderInfo = new LinkedHashMap<String, Counter>();
		mItems = new CopyOnWriteArrayList<MediaItem>();
	}

	/**
	 * The header map stays null here because it is never parceled; set and
	 * makeHeaderInfo(SortType) create it on demand.
	 */
	public MediaSet(Parcel in) {
		mItems = new CopyOnWriteArrayList<MediaItem>();
		in.readTypedList(mItems, MediaItem.CREATOR);  
	}

	/**
	 * Uses the caller's list itself as the backing list, so later changes through either side show
	 * in both.
	 */
	public MediaSet(List<MediaItem> items){
		mHeaderInfo = new LinkedHashMap<String, Counter>();
		mItems = items;
	}

	/**
	 * Replaces header entries and items with the other set's, sharing the same Counter and
	 * MediaItem objects. Passing this same set empties it, since both collections are cleared
	 * before the copy.
	 */
	public void set(MediaSet mediaSet) {
		if (mediaSet != null) {
			if (this.mHeaderInfo == null) {
				this.mHeaderInfo = new LinkedHashMap<String, Counter>();
			}
			this.mHeaderInfo.clear();
			this.mItems.clear();
			if (mediaSet.mHeaderInfo != null) {
				this.mHeaderInfo.putAll(mediaSet.mHeaderInfo);
			}
			this.mItems.addAll(mediaSet.mItems);
		}
	}  

	public void sort(final SortType type) {
		// Sorts a snapshot array and then refills the list, rather than sorting the copy-on-write
		// list in place.
		List<MediaItem> sorted = Arrays.asList(this.mItems.toArray(new MediaItem[0]));
		Collections.sort(sorted, new MediaItemComparator(type));
		this.mItems.clear();
		this.mItems.addAll(sorted);
	}

	static private class MediaItemComparator implements Comparator<MediaItem> {
		private final SortType type;

		public MediaItemComparator(SortType type) {
			this.type = type;
		}

		@Override
		public int compare(MediaItem left, MediaItem right) {
			long t1 = 0, t2 = 0;
			switch (this.type) {
			case NONE:
			case TAKEN:
				t1 = left.mDateTakenInMs;
				t2 = right.mDateTakenInMs;
				break;
			case ADDED:
				t1 = left.mDateAddedInSec;
				t2 = right.mDateAddedInSec;
				break;
			}
			// Descending order: left 2000 against right 1000 gives -1, so the newer item comes
			// first. NONE sorts like TAKEN, ADDED compares second values, and equal times return 0
			// so the stable sort keeps their earlier order.
			return t1 == t2 ? 0 : (t1 > t2) ? -1 : 1;
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {  
		try {
			// Only items are written; header info and cursor are not.
			out.writeTypedList(mItems);
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
	}

	public static final Creator<MediaSet> CREATOR = new Creator<MediaSet>() {
		@Override
		public MediaSet createFromParcel(Parcel in) {
			return new MediaSet(in);
		}

		@Override
		public MediaSet[] newArray(int size) {
			return new MediaSet[size];
		}
	};

	public List<MediaItem> getItems() {
		return mItems;
	}

	public MediaItem getItem(int index) {
		MediaItem item = null;
		// An empty set yields null; on a non-empty set an out-of-range index throws from List.get.
		if (isEmpty()) {
		} else {
			item = mItems.get(index);
			// An item still at mId 0 is filled in place from the cursor row with the same index,
			// which relies on items and rows sharing positions as setCursor builds them; with no
			// open cursor the item is returned unfilled.
			if (item.isEmpty()) {
				if (mCursor != null && !mCursor.isClosed()) {
					mCursor.moveToPosition(index);
					populateMediaItemFromCursor(item);
				} else {
					Log.e("", String.format("MediaSet.getItem(%d): You requested %dth index, but is is empty and cursor is invalidate.", index, index));
				}
			}
		}
		return item;
	}

	public boolean isEmpty() {
		return this.mItems.isEmpty();
	}

	public int size() {
		return this.mItems.size();
	}

	public void clear() {
		mItems.clear();
	}

	private void makeHeaderInfo(long d) {
		Date date = new Date(d);
		// Builds a local-time key as year.month.day with a 1-based month and no zero padding.
		String dateStr = date.getYear() + 1900 + "." + (date.getMonth() + 1) + "." + date.getDate(); 
		Counter counter = mHeaderInfo.get(dateStr);
		// A new Counter already counts 1 for this item, so only later items of the same day call
		// add.
		if (counter == null) {
			counter = new Counter();
			mHeaderInfo.put(dateStr, counter); 
		} else {
			counter.add();
		}
	}

	public MediaSet getMediaSetByBucketId(final long bucketId, boolean isImageOnly) {
		// The all-photos id skips filtering; the new set holds the same item objects, not copies.
		List<MediaItem> sorted = (bucketId == ImageFacade.ENTIRE_PHOTOS_BUCKET_ID ? this.mItems : filterByBucketId(bucketId));
		MediaSet mediaSet = new MediaSet();

		if (isImageOnly) {
			for (MediaItem item : sorted) {
				// isVideo resolves each item's type from its MIME type if it is still undefined.
				if (!item.isVideo()) {
					mediaSet.addItem(item);
				}
			}
		} else {
			mediaSet.addAllItem(sorted);
		}

		return mediaSet;
	}

	private List<MediaItem> filterByBucketId(final long bucketId) {
		List<MediaItem> bucket = new CopyOnWriteArrayList<MediaItem>();

		for (MediaItem item : this.mItems){
			if (item.mBucketId == bucketId) {
				bucket.add(item);
			}
		}

		return bucket;
	}

	public boolean containsAll(List<MediaItem> list) {  
		return this.mItems.containsAll(list);
	}

	/**
	 * Rebuilds the per-day counts from scratch; NONE leaves the map empty, TAKEN uses taken
	 * milliseconds, and any other type uses added seconds scaled to milliseconds.
	 */
	public synchronized void makeHeaderInfo(final SortType sortType) {
		if (mHeaderInfo == null) {
			mHeaderInfo = new LinkedHashMap<String, Counter>();
		}
		mHeaderInfo.clear();

		if (sortType != SortType.NONE) {  
			for (MediaItem item : this.mItems) {
				if (sortType == SortType.TAKEN) {
					makeHeaderInfo(item.mDateTakenInMs); 
				} else {
					makeHeaderInfo(item.mDateAddedInSec * 1000L);
				}
			}
		}
	}

	public void addItem(MediaItem itemToAdd) {
		if (itemToAdd != null ) {
			this.mItems.add(itemToAdd);
		}
	}

	public void addAllItem(List<MediaItem> itemsToAdd) {
		// Null or empty input is ignored.
		if (itemsToAdd !=null && itemsToAdd.size() != 0 ){
			this.mItems.addAll(itemsToAdd);
		}
	}

	public void addItemToFirst(MediaItem itemToAdd) {
		if (itemToAdd != null ) {
			this.mItems.add(0, itemToAdd);
		}
	}

	public boolean removeItem(MediaItem itemToRemove) {
		return this.mItems.remove(itemToRemove);
	}

	public MediaItem getItem(final Uri uri) {
		MediaItem result = null;
		for(MediaItem item : this.mItems){
			if(item != null){
				// Matches the string form of uri against mContentUri and returns the first hit;
				// uri must not be null.
				if(uri.toString().equals(item.mContentUri)){
					result = item;
					break;
				}
			}
		}
		return result;
	}

	public boolean lookupContainsItem(MediaItem target) {
		boolean result = false;
		for(MediaItem item : this.mItems){
			if(item != null){
				// Matches by file path, so every non-null item must have a non-null mFilePath and
				// target must be non-null.
				if(item.mFilePath.equals(target.mFilePath)){
					result = true;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static class Counter {
		/**
		 * Starts at 1 because a Counter is created for the first item of its day.
		 */
		private int count = 1;

		public void add() {
			this.count++;
		}

		public int getCount() {
			return this.count;
		}
	}

	public void setCursor(Cursor cursor, SortType sortType) {
		// The previous cursor is closed before the new one is stored; cursor must be non-null.
		if (mCursor != null) mCursor.close();

		mCursor = cursor;
		mCursor.moveToFirst();
		// Existing items are dropped and one item per row is built in row order; the header map is
		// not rebuilt here.
		mItems.clear();

		for (int i = 0, limit = mCursor.getCount(); i < limit; ++i) {
			MediaItem item = new MediaItem();
			populateMediaItemFromCursor(item);
			addItem(item);
			mCursor.moveToNext();
		}
	}

	public int indexOfItemByUri(String contentUri) {
		if (mCursor == null) {
			// Without a cursor this is a plain linear search on mContentUri.
			for(int i = 0, limit = mItems.size(); i < limit; ++i){	
				if (mItems.get(i).mContentUri != null) {
					if (mItems.get(i).mContentUri.equals(contentUri)) return i;
				}
			}
		} else {
			if (mCursor.moveToFirst()) {
				int i = 0;
				// Walks cursor rows and items in step by index, which needs at least as many items
				// as rows. Unfilled items are matched by joining the image base string with the
				// row's _id and are filled on a hit; filled items need a non-null mContentUri. The
				// cursor is left on the matching row.
				int idColumn = mCursor.getColumnIndex("_id");

				do {
					if (mItems.get(i).isEmpty()) {
						String uri = ImageFacade.BASE_CONTENT_STRING_IMAGES + mCursor.getLong(idColumn);
						if (uri.equals(contentUri)) {
							populateMediaItemFromCursor(mItems.get(i));
							return i;
						}
					} else {
						if (mItems.get(i).mContentUri.equals(contentUri)) return i;
					}
					i++;
				} while (mCursor.moveToNext());
			}
		} 
		Log.d("", "MediaSet.indexOfItemByUri: NOT found " + contentUri);
		// -1 when nothing matches.
		return -1;
	}
	
	private final void populateMediaItemFromCursor(MediaItem mediaItem) {
		ImageFacade.populateMediaItemFromCursor(mediaItem, mCursor);
	}
	
	/**
	 * After closing, getItem no longer fills empty items and indexOfItemByUri falls back to the
	 * list search.
	 */
	public void closeCursor() {
		if (mCursor != null){
			mCursor.close();
			mCursor = null;
		}
	}
}
