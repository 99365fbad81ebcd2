package jp.quatenex.linecamera.android.activity.param;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.crop.model.BorderLastEdit;

/**
 * Options of a photo stamp made from an album photo: the editor's picture size (the stamp is
 * scaled to fit it), the last border choice, the edit mode, and for a collage cell the crop-only
 * mode with the cell's stamp id.
 */
public class PhotoStampParam implements Parcelable {

    public int originalImgPixelSize;
    public BorderLastEdit borderLastEdit = new BorderLastEdit();
    public EditMode editMode = EditMode.EDIT;
    public boolean isCropOnlyMode;
    public long collageStampGeneratedTime;

    public PhotoStampParam() {
    }

    public PhotoStampParam(int originalImgPixelSize, BorderLastEdit borderLastEdit, EditMode editMode) {
        this.originalImgPixelSize = originalImgPixelSize;
        if (borderLastEdit != null) {
            this.borderLastEdit = borderLastEdit;
        }
        this.editMode = editMode;
    }

    public PhotoStampParam(EditMode editMode, boolean isCropOnlyMode, long collageStampGeneratedTime) {
        this.editMode = editMode;
        this.isCropOnlyMode = isCropOnlyMode;
        this.collageStampGeneratedTime = collageStampGeneratedTime;
    }

    /** The pixel area the cropped photo is sized to; 0 keeps the crop at full size. */
    public int getEffectiveTargetImageArea() {
        return Math.max(0, originalImgPixelSize);
    }

    private PhotoStampParam(Parcel in) {
        originalImgPixelSize = in.readInt();
        borderLastEdit = in.readParcelable(BorderLastEdit.class.getClassLoader());
        editMode = (EditMode) in.readSerializable();
        isCropOnlyMode = in.readInt() != 0;
        collageStampGeneratedTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(originalImgPixelSize);
        dest.writeParcelable(borderLastEdit, flags);
        dest.writeSerializable(editMode);
        dest.writeInt(isCropOnlyMode ? 1 : 0);
        dest.writeLong(collageStampGeneratedTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PhotoStampParam> CREATOR = new Parcelable.Creator<PhotoStampParam>() {
        @Override
        public PhotoStampParam createFromParcel(Parcel source) {
            return new PhotoStampParam(source);
        }

        @Override
        public PhotoStampParam[] newArray(int size) {
            return new PhotoStampParam[size];
        }
    };
}
