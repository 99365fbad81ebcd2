package jp.quatenex.linecamera.android.edit.stamp;

/**
 * Snapshot of a collage stamp: the stamp state plus its border size and the original photo path.
 */
public class CollageStampSaveInstance extends StampSaveInstance {
    private static final long serialVersionUID = 1L;

    public int borderSize;
    public String path;

    public CollageStampSaveInstance() {
    }

    public CollageStampSaveInstance(CollageStampObject stampObj) {
        super(stampObj);
        borderSize = stampObj.getBorderSize();
        path = stampObj.getOriginalImagePath();
    }
}
