package jp.quatenex.linecamera.android.activity.param;

import android.os.Parcel;
import android.os.Parcelable;

import com.nhn.android.common.image.filter.CosmeticFilter;

import jp.quatenex.linecamera.android.edit.filter.FilterTypeHolder;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;

/**
 * What the editor keeps for the beauty screen across it and a restart: the face region found (or
 * set by hand), the filter and effect in force when beauty opened, and whether beauty changed the
 * photo.
 */
public class BeautyModel implements Parcelable {
    public CosmeticFilter.FaceRegion faceRegion;
    public FilterTypeHolder filterTypeHolder;
    public Fx2Model fx2Model;
    public boolean isEdited;

    public BeautyModel() {
    }

    private BeautyModel(Parcel in) {
        faceRegion = in.readParcelable(CosmeticFilter.FaceRegion.class.getClassLoader());
        filterTypeHolder = (FilterTypeHolder) in.readSerializable();
        fx2Model = in.readParcelable(Fx2Model.class.getClassLoader());
        isEdited = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(faceRegion, flags);
        dest.writeSerializable(filterTypeHolder);
        dest.writeParcelable(fx2Model, flags);
        dest.writeInt(isEdited ? 1 : 0);
    }

    public static final Parcelable.Creator<BeautyModel> CREATOR = new Parcelable.Creator<BeautyModel>() {
        public BeautyModel createFromParcel(Parcel source) {
            return new BeautyModel(source);
        }

        public BeautyModel[] newArray(int size) {
            return new BeautyModel[size];
        }
    };
}
