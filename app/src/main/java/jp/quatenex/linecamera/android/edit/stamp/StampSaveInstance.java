package jp.quatenex.linecamera.android.edit.stamp;

import android.graphics.PointF;

import java.io.Serializable;

import jp.quatenex.linecamera.android.edit.model.DetailProperties;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;

/**
 * Serializable snapshot of a stamp: item, position, zoom, angle, detail properties and text.
 * Used for the selected stamp, for undo entries and for saving the stamp list across restarts.
 */
public class StampSaveInstance implements Serializable {
    private static final long serialVersionUID = 1L;

    public Stamp stampItem;
    public EditType type;
    public String imageUri;
    public boolean isManualEditStamp;
    public DetailProperties detailProperties = new DetailProperties();
    public TextInfo textInfo = new TextInfo();
    public float centerX;
    public float centerY;
    public float zoomLevelX;
    public float zoomLevelY;
    public float tickZoomLevelX;
    public float tickZoomLevelY;
    public float screenScale = 1f;
    public float degree;
    public long generatedTime;
    /** Size and scale of the stamp item when taken; a text change replaces them. */
    public int itemWidth;
    public int itemHeight;
    public float itemScale;
    /** The stamp the snapshot was taken from, for undo; not saved. */
    public transient StampObject stampObj;

    public StampSaveInstance() {
    }

    /** The state of a stamp chosen in a list, before it is placed. */
    public StampSaveInstance(Stamp stamp) {
        stampItem = stamp;
        imageUri = stamp.getImageUrl();
        itemWidth = stamp.getEffectiveWidth();
        itemHeight = stamp.getEffectiveHeight();
        itemScale = stamp.getEffectiveScale();
    }

    public StampSaveInstance(StampObject stampObj) {
        stampItem = stampObj.stampItem;
        type = stampObj.type;
        imageUri = stampObj.imgUrl;
        isManualEditStamp = stampObj.isManualEditStamp;
        if (stampObj.decoImageProperties != null) {
            detailProperties = new DetailProperties(stampObj.decoImageProperties);
        }
        if (stampObj.textInfo != null) {
            textInfo = new TextInfo(stampObj.textInfo);
        }
        centerX = stampObj.getCenterX();
        centerY = stampObj.getCenterY();
        PointF zoom = stampObj.getZoomLevel();
        zoomLevelX = zoom.x;
        zoomLevelY = zoom.y;
        PointF tick = stampObj.getTickZoomLevel();
        if (tick != null) {
            tickZoomLevelX = tick.x;
            tickZoomLevelY = tick.y;
        }
        screenScale = stampObj.getScreenScale();
        degree = stampObj.getAngle();
        generatedTime = stampObj.generatedTime;
        if (stampItem != null) {
            itemWidth = stampItem.getEffectiveWidth();
            itemHeight = stampItem.getEffectiveHeight();
            itemScale = stampItem.getEffectiveScale();
        }
        this.stampObj = stampObj;
    }

    /** Same stamp state: type, image, place, zoom, angle, detail properties and text. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StampSaveInstance)) {
            return false;
        }
        StampSaveInstance other = (StampSaveInstance) o;
        return type == other.type
                && eq(imageUri, other.imageUri)
                && centerX == other.centerX && centerY == other.centerY
                && zoomLevelX == other.zoomLevelX && zoomLevelY == other.zoomLevelY
                && degree == other.degree
                && isManualEditStamp == other.isManualEditStamp
                && eq(detailProperties, other.detailProperties)
                && eq(textInfo, other.textInfo);
    }

    @Override
    public int hashCode() {
        int h = type == null ? 0 : type.hashCode();
        h = 31 * h + (imageUri == null ? 0 : imageUri.hashCode());
        h = 31 * h + Float.floatToIntBits(centerX);
        h = 31 * h + Float.floatToIntBits(centerY);
        return h;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
