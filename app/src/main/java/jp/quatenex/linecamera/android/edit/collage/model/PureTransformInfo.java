/*
 * Stores a rotation angle and a flip flag, can copy them from another instance, and writes them to
 * and reads them from a Parcel. The setter and applyDeltaAngle pass every new angle through
 * TickHelper.getNormalizedAngle. The constructors and reset assign fields directly and skip that
 * step.
 */
package jp.quatenex.linecamera.android.edit.collage.model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.common.android.utils.model.BaseModel;
import jp.quatenex.linecamera.android.edit.helper.TickHelper;

/**
 * 회전각, 반전 여부를 나타낸다.
 */
public class PureTransformInfo extends BaseModel implements Parcelable {

    /**
     * Normalized only when set through setAbsRotateAngle or applyDeltaAngle. The copy and Parcel
     * constructors take the stored value as it is.
     */
    private float absRotateAngle = 0;
    private boolean flipFlag = false;

    public static final Parcelable.Creator<PureTransformInfo> CREATOR = new Parcelable.Creator<PureTransformInfo>() {
        @Override
        public PureTransformInfo createFromParcel(Parcel in) {
            return new PureTransformInfo(in);
        }

        @Override
        public PureTransformInfo[] newArray(int size) {
            return new PureTransformInfo[size];
        }
    };

    public PureTransformInfo() {

    }

    /**
     * Fields must be read in the same order writeToParcel writes them, a float and then an int, or
     * the values are misread.
     */
    private PureTransformInfo(Parcel src) {
        this.absRotateAngle = src.readFloat();
        // Only an int of 1 restores true. Any other value reads as false.
        this.flipFlag = src.readInt() == 1;
    }

    public PureTransformInfo(PureTransformInfo pureTransformInfo) {
        this.absRotateAngle = pureTransformInfo.absRotateAngle;
        this.flipFlag = pureTransformInfo.flipFlag;
    }

    public float getAbsRotateAngle() {
        return absRotateAngle;
    }

    public void setAbsRotateAngle(float absRotateAngle) {
        this.absRotateAngle = TickHelper.getNormalizedAngle(absRotateAngle);
    }

    public boolean isFlipFlag() {
        return flipFlag;
    }

    public void setFlipFlag(boolean flipFlag) {
        this.flipFlag = flipFlag;
    }

    /**
     * The delta is added to the current angle before normalizing, so repeated calls build up the
     * rotation.
     */
    public void applyDeltaAngle(float deltaAngle) {
        setAbsRotateAngle(absRotateAngle + deltaAngle);
    }

    public void reset() {
        this.absRotateAngle = 0;
        this.flipFlag = false;
    }

    public void toggleFlipFlag() {
        setFlipFlag(!flipFlag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(absRotateAngle);
        dest.writeInt(flipFlag ? 1 : 0);
    }
}
