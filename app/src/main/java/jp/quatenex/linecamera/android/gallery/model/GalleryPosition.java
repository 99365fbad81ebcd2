/*
 * Records where the user is in the gallery's three-level navigation: the folder list, one bucket's
 * item list, or a single photo. The constructor used sets the depth: no arguments gives FOLDER, a
 * bucket gives LIST, and a bucket with a photo id gives END. The KEY_ strings give one key per
 * field.
 */
package jp.quatenex.linecamera.android.gallery.model;

public class GalleryPosition {

    public static final String KEY_DEPTH = "gp.key.depth ";
    public static final String KEY_BUCKET_NAME = "gp.key.bucketName";
    public static final String KEY_BUCKET_ID = "gp.key.bucketId";
    public static final String KEY_PHOTO_ID = "gp.key.photoId";

    private Depth depth = Depth.FOLDER;
    /**
     * bucketId and photoId stay 0 and bucketName stays null unless a constructor or setter gives
     * them a value.
     */
    private long bucketId;
    private String bucketName;
    private long photoId;


    public enum Depth {
        FOLDER,
        LIST,
        END
    }

    public GalleryPosition() {

    }

    public GalleryPosition(long bucketId, String bucketName) {
        this.depth = Depth.LIST;
        this.bucketId = bucketId;
        this.bucketName = bucketName;
    }


    public GalleryPosition(long bucketId, String bucketName, long photoId) {
        this.depth = Depth.END;
        this.bucketId = bucketId;
        this.bucketName = bucketName;
        this.photoId = photoId;
    }

    public Depth getDepth() {
        return depth;
    }

    /**
     * Setters change depth independently of the id fields, so a caller that lowers the depth keeps
     * the old ids.
     */
    public void setDepth(Depth depth) {
        this.depth = depth;
    }


    public long getBucketId() {
        return bucketId;
    }

    public void setBucketId(long bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }
}
