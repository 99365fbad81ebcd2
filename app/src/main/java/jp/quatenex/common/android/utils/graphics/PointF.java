/*
 * A mutable pair of floats with value equality that goes through a Parcel as two floats, x then y,
 * and CREATOR reads them back in that order.
 */
package jp.quatenex.common.android.utils.graphics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point of two floats that can be put in a Parcel or an Intent.
 */
public class PointF implements Parcelable {

    public float xPos;
    public float yPos;

    public PointF() {
    }

    public PointF(float x, float y) {
        this.xPos = x;
        this.yPos = y;
    }

    public void set(float x, float y) {
        this.xPos = x;
        this.yPos = y;
    }

    public void set(PointF p) {
        set(p.xPos, p.yPos);
    }

    public void offset(float dx, float dy) {
        xPos += dx;
        yPos += dy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PointF)) {
            return false;
        }
        PointF p = (PointF) o;
        // Float.compare, unlike ==, counts NaN as equal to NaN and tells 0.0f from -0.0f, which
        // keeps equals in line with the floatToIntBits in hashCode.
        return Float.compare(p.xPos, xPos) == 0 && Float.compare(p.yPos, yPos) == 0;
    }

    @Override
    public int hashCode() {
        // Example: (1, 2) gives 31 * 1065353216 + 1073741824, which overflows int and wraps, as a
        // hash may.
        return 31 * Float.floatToIntBits(xPos) + Float.floatToIntBits(yPos);
    }

    @Override
    public String toString() {
        return "PointF(" + xPos + ", " + yPos + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(xPos);
        dest.writeFloat(yPos);
    }

    public static final Parcelable.Creator<PointF> CREATOR = new Parcelable.Creator<PointF>() {
        @Override
        public PointF createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first float read becomes x, matching
            // the order in writeToParcel.
            return new PointF(in.readFloat(), in.readFloat());
        }

        @Override
        public PointF[] newArray(int size) {
            return new PointF[size];
        }
    };
}
