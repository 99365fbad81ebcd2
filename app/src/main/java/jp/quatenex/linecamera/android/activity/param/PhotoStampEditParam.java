/*
 * Saves the state of a photo stamp's crop screen so it can be restored. It also carries that state
 * across a Parcel. The constructor and writeToParcel must keep the same field order, because a
 * Parcel holds only the values, one after another. When nothing is filled in, the default
 * constructor gives empty point lists and zero positions.
 */
package jp.quatenex.linecamera.android.activity.param;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.linecamera.android.crop.view.CropImageView;
import jp.quatenex.linecamera.android.crop.view.FreeDrawView;

/**
 * How a photo stamp was cropped, so a collage cell can be cropped again from where it was left:
 * shape crop (list scroll and selected shape) or free drawing (its mode, points and curve
 * setting), and the collage stamp it belongs to.
 */
public class PhotoStampEditParam implements Parcelable {

    public CropImageView.CropMode cropMode;
    public FreeDrawView.FreeDrawMode freeDrawMode;
    public int cropListScrollXPosition;
    public int cropListSelectedPosition;
    public int freeDrawCurveSeekbarProgress;
    /**
     * The time the collage stamp was made, which ties this crop state to its cell.
     */
    public long collageGeneratedTime;
    /** Drawn strokes, one point list each. */
    public ArrayList<ArrayList<PointF>> freeDrawPathInfoList = new ArrayList<ArrayList<PointF>>();
    /**
     * The points of the free drawing, kept apart from the strokes.
     */
    public ArrayList<PointF> freeDrawPointInfoList = new ArrayList<PointF>();
    /**
     * The midpoints that go with freeDrawPointInfoList.
     */
    public ArrayList<PointF> freeDrawMidPointInfoList = new ArrayList<PointF>();

    public PhotoStampEditParam() {
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them. Any reordering on either
     * side makes every later read wrong.
     */
    private PhotoStampEditParam(Parcel in) {
        // The values from writeSerializable come back here, and a mode that was null comes back as
        // null.
        cropMode = (CropImageView.CropMode) in.readSerializable();
        freeDrawMode = (FreeDrawView.FreeDrawMode) in.readSerializable();
        cropListScrollXPosition = in.readInt();
        cropListSelectedPosition = in.readInt();
        freeDrawCurveSeekbarProgress = in.readInt();
        collageGeneratedTime = in.readLong();
        // The stroke count written ahead of the strokes says how many typed lists follow. For
        // example, strokes of 3 and 5 points arrive as 2, then a list of 3, then a list of 5.
        int pathCount = in.readInt();
        for (int i = 0; i < pathCount; i++) {
            ArrayList<PointF> path = new ArrayList<PointF>();
            in.readTypedList(path, PointF.CREATOR);
            freeDrawPathInfoList.add(path);
        }
        in.readTypedList(freeDrawPointInfoList, PointF.CREATOR);
        in.readTypedList(freeDrawMidPointInfoList, PointF.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(cropMode);
        dest.writeSerializable(freeDrawMode);
        dest.writeInt(cropListScrollXPosition);
        dest.writeInt(cropListSelectedPosition);
        dest.writeInt(freeDrawCurveSeekbarProgress);
        dest.writeLong(collageGeneratedTime);
        // A nested list cannot be written in one call, so the count goes first and each stroke
        // follows as its own typed list.
        dest.writeInt(freeDrawPathInfoList.size());
        for (ArrayList<PointF> path : freeDrawPathInfoList) {
            dest.writeTypedList(path);
        }
        dest.writeTypedList(freeDrawPointInfoList);
        dest.writeTypedList(freeDrawMidPointInfoList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PhotoStampEditParam> CREATOR = new Parcelable.Creator<PhotoStampEditParam>() {
        @Override
        public PhotoStampEditParam createFromParcel(Parcel source) {
            return new PhotoStampEditParam(source);
        }

        @Override
        public PhotoStampEditParam[] newArray(int size) {
            return new PhotoStampEditParam[size];
        }
    };
}
