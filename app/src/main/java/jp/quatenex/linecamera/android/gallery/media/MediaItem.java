/*
 * Holds one gallery image or video record as public fields and moves it between components through
 * Parcel, with writeToParcel and the Parcel constructor using one fixed field order. The media
 * type starts as UNDEFINE and is resolved from the MIME type on first read, and the parsed Uri is
 * kept after first use. equals and hashCode cover every field except that cached Uri, so changing
 * a field of an item held in a hash-based collection breaks lookup. A zero mId is what isEmpty
 * reports as empty.
 */
package jp.quatenex.linecamera.android.gallery.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.linecamera.android.gallery.enums.MediaType;

/**
 * An object that holds info of Image and Video
 *
 */
final public class MediaItem implements Parcelable {
	public static final int IMAGE_TYPE_SMALL = 0;
	public static final int IMAGE_TYPE_BIG = 2;
	public static final String MEDIA_DELIMITER = "~/.";
	private static final String VIDEO = "video/";

	public long mId = 0;
	public String mGuid;
	public String mThumbnailUri;
	public String mCaption = "";
	public String mEditUri;
	public String mContentUri;
	public String mMimeType;
	/**
	 * UNDEFINE is the unresolved state that getMediaType replaces; a parcel can also leave null
	 * here.
	 */
	private MediaType mMediaType = MediaType.UNDEFINE;
	public long mBucketId = 0;

	/**
	 * Both coordinates zero means no location, as isLatLongValid checks.
	 */
	public double mLatitude;
	public double mLongitude;

	/**
	 * Units differ by field: the two taken times are milliseconds, while modified and added are
	 * seconds, so scale before comparing across them.
	 */
	public long mDateTakenInMs = 0;
	public long mDateModifiedInSec = 0;
	public long mDateAddedInSec = 0; 
	public long mDateTakenInMsFromExif = 0;  

	public long mDuration;
	public float mRotation;
	public String mFilePath;

	public boolean mIsExternalEntryImageItem = false;  

	/**
	 * Cache filled by getUri; it is not copied by set, not written to a parcel and not part of
	 * equals.
	 */
	private Uri uri;

	/**
	 * Exclusive bounds used by the isDate*Valid checks; the millisecond pair is the same window
	 * scaled by 1000, so both units share one range.
	 */
	public static final long MAX_VALID_DATE_IN_SEC = 2049840000L;  
	public static final long MIN_VALID_DATE_IN_SEC = 157680000L;  
	public static final long MAX_VALID_DATE_IN_MS = MAX_VALID_DATE_IN_SEC * 1000L; 
	public static final long MIN_VALID_DATE_IN_MS = MIN_VALID_DATE_IN_SEC * 1000L; 

	public MediaItem() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or moving a field needs
	 * the same change in both places or every later value shifts. The media type arrives as an
	 * enum ordinal, with -1 restoring null, so reordering MediaType constants changes what parcels
	 * decode to.
	 */
	protected MediaItem(Parcel in) {
		this.mId = in.readLong();
		this.mGuid = in.readString();
		this.mThumbnailUri = in.readString();
		this.mCaption = in.readString();
		this.mEditUri = in.readString();
		this.mContentUri = in.readString();
		this.mMimeType = in.readString();
		int tmpMMediaType = in.readInt();
		this.mMediaType = tmpMMediaType == -1 ? null : MediaType.values()[tmpMMediaType];
		this.mBucketId = in.readLong();
		this.mLatitude = in.readDouble();
		this.mLongitude = in.readDouble();
		this.mDateTakenInMs = in.readLong();
		this.mDateModifiedInSec = in.readLong();
		this.mDateAddedInSec = in.readLong();
		this.mDuration = in.readLong();
		this.mRotation = in.readFloat();
		this.mFilePath = in.readString();
		this.mDateTakenInMsFromExif = in.readLong();
		this.mIsExternalEntryImageItem = in.readByte() != 0;
	}

	public MediaItem(String caption, String contentUri, String filePath, float rotation) {
		this.mCaption = caption;
		this.mContentUri = contentUri;
		this.mFilePath = filePath;
		this.mRotation = rotation;
	}

	/**
	 * Parses mContentUri once and keeps the result, so setting mContentUri after the first call
	 * does not change what this returns.
	 */
	public Uri getUri() {
		if (uri == null) {
			uri = Uri.parse(this.mContentUri);
		}
		return uri;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MediaItem mediaItem = (MediaItem) o;

		// mMediaType is compared as stored, so an item still at UNDEFINE is not equal to a copy on
		// which getMediaType has already resolved the type.
		return (mediaItem.mId == this.mId)
			&& (mediaItem.mBucketId == this.mBucketId)
			&& (Double.compare(mediaItem.mLatitude, this.mLatitude) == 0)
			&& (Double.compare(mediaItem.mLongitude, this.mLongitude) == 0)
			&& (mediaItem.mDateTakenInMs == this.mDateTakenInMs)
			&& (mediaItem.mDateModifiedInSec == this.mDateModifiedInSec)
			&& (mediaItem.mDateAddedInSec == this.mDateAddedInSec)
			&& (mediaItem.mDuration == this.mDuration)
			&& (Float.compare(mediaItem.mRotation, this.mRotation) == 0)
			&& (mediaItem.mDateTakenInMsFromExif == this.mDateTakenInMsFromExif)
			&& (mediaItem.mIsExternalEntryImageItem == this.mIsExternalEntryImageItem)
			&&	((this.mGuid != null ? this.mGuid.equals(mediaItem.mGuid) : mediaItem.mGuid == null))
			&& 	((this.mThumbnailUri != null ? this.mThumbnailUri.equals(mediaItem.mThumbnailUri) : mediaItem.mThumbnailUri == null))
			&&	((this.mCaption != null ? this.mCaption.equals(mediaItem.mCaption) : mediaItem.mCaption == null))
			&&	((this.mEditUri != null ? this.mEditUri.equals(mediaItem.mEditUri) : mediaItem.mEditUri == null))
			&&	((this.mContentUri != null ? this.mContentUri.equals(mediaItem.mContentUri) : mediaItem.mContentUri == null))
			&&	((this.mMimeType != null ? this.mMimeType.equals(mediaItem.mMimeType) : mediaItem.mMimeType == null))
			&&	(this.mMediaType == mediaItem.mMediaType)
			&&	((this.mFilePath != null ? this.mFilePath.equals(mediaItem.mFilePath) : mediaItem.mFilePath == null));
	}

	@Override
	public int hashCode() {
		int result = (int) (this.mId ^ (this.mId >>> 32));
		result = 31 * result + (this.mGuid != null ? this.mGuid.hashCode() : 0);
		result = 31 * result + (this.mThumbnailUri != null ? this.mThumbnailUri.hashCode() : 0);
		result = 31 * result + (this.mCaption != null ? this.mCaption.hashCode() : 0);
		result = 31 * result + (this.mEditUri != null ? this.mEditUri.hashCode() : 0);
		result = 31 * result + (this.mContentUri != null ? this.mContentUri.hashCode() : 0);
		result = 31 * result + (this.mMimeType != null ? this.mMimeType.hashCode() : 0);
		result = 31 * result + (this.mMediaType != null ? this.mMediaType.hashCode() : 0);
		result = 31 * result + (int) (this.mBucketId ^ (this.mBucketId >>> 32));  
		long temp = Double.doubleToLongBits(this.mLatitude);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(this.mLongitude);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (int) (this.mDateTakenInMs ^ (this.mDateTakenInMs >>> 32));
		result = 31 * result + (int) (this.mDateModifiedInSec ^ (this.mDateModifiedInSec >>> 32));
		result = 31 * result + (int) (this.mDateAddedInSec ^ (this.mDateAddedInSec >>> 32));
		result = 31 * result + (int) (this.mDuration ^ (this.mDuration >>> 32));
		// The != test treats -0.0f as equal to +0.0f, so both hash to 0; equals still tells them
		// apart through Float.compare, which is allowed since unequal objects may share a hash.
		result = 31 * result + (this.mRotation != +0.0f ? Float.floatToIntBits(this.mRotation) : 0);
		result = 31 * result + (this.mFilePath != null ? this.mFilePath.hashCode() : 0);
		result = 31 * result + (int) (this.mDateTakenInMsFromExif ^ (this.mDateTakenInMsFromExif >>> 32));
		result = 31 * result + (this.mIsExternalEntryImageItem ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return mCaption;
	}

	public boolean isLatLongValid() {
		// Only exactly (0, 0) counts as missing; a single non-zero coordinate is enough to be
		// valid.
		return mLatitude != 0 || mLongitude != 0;
	}

	public boolean isDateTakenValid() {
		// Strict comparison, so a value equal to either bound is invalid, as is the default 0.
		return mDateTakenInMs > MIN_VALID_DATE_IN_MS && mDateTakenInMs < MAX_VALID_DATE_IN_MS;
	}

	public boolean isDateTakenFromExifValid() {
		return mDateTakenInMsFromExif > MIN_VALID_DATE_IN_MS && mDateTakenInMsFromExif < MAX_VALID_DATE_IN_MS;
	}

	public boolean isDateModifiedValid() {
		// Same window as the millisecond checks, applied to second values.
		return mDateModifiedInSec > MIN_VALID_DATE_IN_SEC && mDateModifiedInSec < MAX_VALID_DATE_IN_SEC; 
	}

	public boolean isDateAddedValid() {
		return mDateAddedInSec > MIN_VALID_DATE_IN_SEC && mDateAddedInSec < MAX_VALID_DATE_IN_SEC; 
	}

	public MediaType getMediaType() {
		// Resolved once and stored: a MIME type starting with "video/" gives VIDEO, anything else
		// including null gives IMAGE. A later change to mMimeType is not picked up, and a null
		// mMediaType from a parcel stays null, so isVideo returns false.
		if (mMediaType == MediaType.UNDEFINE) {
			mMediaType = mMimeType != null && mMimeType.startsWith(VIDEO) ? MediaType.VIDEO : MediaType.IMAGE;
		}
		return mMediaType;
	}
	
	public boolean isVideo() {
		return getMediaType() == MediaType.VIDEO;
	}

	public void setMediaType(MediaType mediaType) {
		this.mMediaType = mediaType;
	}

	public boolean isEmpty() {
		// A default-constructed item has mId 0; MediaSet uses this to find items still to be
		// filled from its cursor.
		return mId == 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.mId);
		dest.writeString(this.mGuid);
		dest.writeString(this.mThumbnailUri);
		dest.writeString(this.mCaption);
		dest.writeString(this.mEditUri);
		dest.writeString(this.mContentUri);
		dest.writeString(this.mMimeType);
		// Stores the ordinal, or -1 for null, matching the reading constructor.
		dest.writeInt(this.mMediaType == null ? -1 : this.mMediaType.ordinal()); 
		dest.writeLong(this.mBucketId);
		dest.writeDouble(this.mLatitude);
		dest.writeDouble(this.mLongitude);
		dest.writeLong(this.mDateTakenInMs);
		dest.writeLong(this.mDateModifiedInSec);
		dest.writeLong(this.mDateAddedInSec);
		dest.writeLong(this.mDuration);
		dest.writeFloat(this.mRotation);
		dest.writeString(this.mFilePath);
		dest.writeLong(this.mDateTakenInMsFromExif);
		// Boolean as one byte, read back as non-zero meaning true.
		dest.writeByte((byte) (mIsExternalEntryImageItem ? 1 : 0));
	}

	/**
	 * Copies every field by reference; a null argument leaves this item unchanged, and the cached
	 * Uri is kept rather than replaced.
	 */
	public void set(MediaItem m) {
		if (m != null) {
			mId = m.mId;
			mGuid = m.mGuid;
			mThumbnailUri = m.mThumbnailUri;
			mCaption = m.mCaption;
			mEditUri = m.mEditUri;
			mContentUri = m.mContentUri;
			mMimeType = m.mMimeType;
			mMediaType = m.mMediaType;
			mBucketId = m.mBucketId;
			mLatitude = m.mLatitude;
			mLongitude = m.mLongitude;
			mDateTakenInMs = m.mDateTakenInMs;
			mDateModifiedInSec = m.mDateModifiedInSec;
			mDateAddedInSec = m.mDateAddedInSec;
			mDuration = m.mDuration;
			mRotation = m.mRotation;
			mFilePath = m.mFilePath;
			mDateTakenInMsFromExif = m.mDateTakenInMsFromExif;
			mIsExternalEntryImageItem = m.mIsExternalEntryImageItem;
		}
	}

	/**
	 * Lets Parcel rebuild items through the reading constructor.
	 */
	public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
		@Override
		public MediaItem createFromParcel(Parcel source) {
			return new MediaItem(source);
		}

		@Override
		public MediaItem[] newArray(int size) {
			return new MediaItem[size];
		}
	};
}
