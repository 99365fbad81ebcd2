/*
 * Holds one brush stamp as six public ints that can be changed after construction, and moves it
 * through a Parcel. The parcel constructor reads the fields back in the same order that
 * writeToParcel wrote them.
 */
package com.nhn.android.common.image.filter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One brush stamp of a touch beauty operation: centre and radius in image pixels, strength of
 * the stroke, and the undo position it belongs to.
 */
public class TouchParams implements Parcelable {
    public int X;
    public int Y;
    public int radius;
    public int strength;
    public int type;
    public int historyPosition;

    /**
     * The short form sets type and historyPosition to 0.
     */
    public TouchParams(int x, int y, int radius, int strength) {
        this(x, y, radius, strength, 0, 0);
    }

    public TouchParams(int x, int y, int radius, int strength, int type, int historyPosition) {
        this.X = x;
        this.Y = y;
        this.radius = radius;
        this.strength = strength;
        this.type = type;
        this.historyPosition = historyPosition;
    }

    /**
     * Copies all six values, so changing the copy leaves the other stamp unchanged.
     */
    public TouchParams(TouchParams other) {
        this(other.X, other.Y, other.radius, other.strength, other.type, other.historyPosition);
    }

    protected TouchParams(Parcel in) {
        // Java evaluates arguments left to right, so the six reads follow the write order: X, Y,
        // radius, strength, type, historyPosition.
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(X);
        dest.writeInt(Y);
        dest.writeInt(radius);
        dest.writeInt(strength);
        dest.writeInt(type);
        dest.writeInt(historyPosition);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    public static final Creator<TouchParams> CREATOR = new Creator<TouchParams>() {
        @Override
        public TouchParams createFromParcel(Parcel in) {
            return new TouchParams(in);
        }

        @Override
        public TouchParams[] newArray(int size) {
            return new TouchParams[size];
        }
    };
}
