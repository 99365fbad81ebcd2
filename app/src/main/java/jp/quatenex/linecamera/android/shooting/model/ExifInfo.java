/*
 * Holds the Exif values of a captured image as public mutable fields plus an optional
 * ExifLocation, renders them as text, and moves them between components as a Parcelable.
 * writeToParcel and readFromParcel must keep the same field order, because Parcel values are read
 * back by position. Orientation is the only field behind a setter, which normalizes it through
 * OrientationUtil.
 */
package jp.quatenex.linecamera.android.shooting.model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.common.android.utils.model.BaseModel;
import jp.quatenex.linecamera.android.common.util.OrientationUtil;

/**
 * 카메라로 찍은 이미지의 Exif정보
 */
public class ExifInfo extends BaseModel implements Parcelable {
    /**
     * Exif 내부 데이터의 Default를 나타내는 값 (Integer 형)
     */
    public static final int UNDEFINED_VALUE = Integer.MAX_VALUE;

    public String aperture = "";
    public String dateTime = "";
    public String exposureTime = "";
    /**
     * Starting at UNDEFINED_VALUE marks a value as not read; focalLength, a float, holds it as
     * 2147483648.0f, and comparing it to UNDEFINED_VALUE still matches because the int is promoted
     * to float.
     */
    public int flash = UNDEFINED_VALUE;
    public float focalLength = UNDEFINED_VALUE;
    /**
     * Image dimensions start at 0 rather than UNDEFINED_VALUE.
     */
    public int imageLength = 0;
    public int imageWidth = 0;
    public String iso = "";
    public String make = "";
    public String model = "";
    /**
     * Private so that every assignment through setOrientation is normalized; readFromParcel
     * assigns it directly, taking the value that was normalized before it was written.
     */
    private int orientation = 0;
    public int whiteBalance = UNDEFINED_VALUE;

    public ExifLocation location;

    public void setOrientation(int orientation) {
        this.orientation = OrientationUtil.getNormalizedOrientation(orientation);
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        // When location is null the output ends with a trailing ", ".
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("aperture = " + this.aperture + ", ");
        strBuilder.append("dateTime = " + this.dateTime + ", ");
        strBuilder.append("exposureTime = " + this.exposureTime + ", ");
        strBuilder.append("flash = " + this.flash + ", ");
        strBuilder.append("focalLength = " + this.focalLength + ", ");
        strBuilder.append("imageLength = " + this.imageLength + ", ");
        strBuilder.append("imageWidth = " + this.imageWidth + ", ");
        strBuilder.append("iso = " + this.iso + ", ");
        strBuilder.append("make = " + this.make + ", ");
        strBuilder.append("model = " + this.model + ", ");
        strBuilder.append("orientation = " + this.orientation + ", ");
        strBuilder.append("whiteBalance = " + this.whiteBalance + ", ");
        if (this.location != null) {
            strBuilder.append(this.location.toString());
        }

        return strBuilder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel field for field; location goes last as a nested
        // Parcelable and may be null.
        dest.writeString(aperture);
        dest.writeString(dateTime);
        dest.writeString(exposureTime);
        dest.writeInt(flash);
        dest.writeFloat(focalLength);
        dest.writeInt(imageLength);
        dest.writeInt(imageWidth);
        dest.writeString(iso);
        dest.writeString(make);
        dest.writeString(model);
        dest.writeInt(orientation);
        dest.writeInt(whiteBalance);
        dest.writeParcelable(location, flags);
    }

    /**
     * Needed because declaring the Parcel constructor removes the implicit no-argument one.
     */
    public ExifInfo() {
    }

    public ExifInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads in exactly the order writeToParcel wrote; ExifLocation's class loader lets the Parcel
     * find that class's CREATOR.
     */
    private void readFromParcel(Parcel in) {
        aperture = in.readString();
        dateTime = in.readString();
        exposureTime = in.readString();
        flash = in.readInt();
        focalLength = in.readFloat();
        imageLength = in.readInt();
        imageWidth = in.readInt();
        iso = in.readString();
        make = in.readString();
        model = in.readString();
        orientation = in.readInt();
        whiteBalance = in.readInt();
        location = in.readParcelable(ExifLocation.class.getClassLoader());
    }

    /**
     * Android looks up this static field to rebuild instances, which it does through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ExifInfo> CREATOR = new Parcelable.Creator<ExifInfo>() {
        @Override
        public ExifInfo createFromParcel(Parcel source) {
            return new ExifInfo(source);
        }

        @Override
        public ExifInfo[] newArray(int size) {
            return new ExifInfo[size];
        }
    };
}
