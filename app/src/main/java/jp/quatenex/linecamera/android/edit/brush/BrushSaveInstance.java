/*
 * Captures one brush stroke as a Parcelable: the eraser flag, effect type, touch points, stroke
 * width, effect info, fill flag and rolling-brush entries. writeToParcel and readFromParcel must
 * walk the fields in exactly the same order, because a Parcel is read back positionally. The
 * constructors copy the incoming lists into this object's own lists and copy the effect info, so
 * later edits to the caller's lists do not change the snapshot.
 */
package jp.quatenex.linecamera.android.edit.brush;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import jp.quatenex.common.android.utils.graphics.PointF;

public class BrushSaveInstance implements Parcelable {
    public boolean isEraserMode;
    public BrushEffectType type;
    public ArrayList<PointF> pathList = new ArrayList<PointF>();
    public float strokeWidth;
    public BrushEffectInfo brushEffectInfo;
    public boolean enabledFillEffect;
    public ArrayList<RollingBrush> rollingProperList = new ArrayList<RollingBrush>();
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as 1 or 0 ints and read back as equal-to-1; the order here must
        // match readFromParcel field for field.
        dest.writeInt(this.isEraserMode == true ? 1 : 0);
        dest.writeSerializable(this.type);
        dest.writeTypedList(this.pathList);
        dest.writeFloat(this.strokeWidth);
        dest.writeInt(this.enabledFillEffect == true ? 1 : 0);
        dest.writeTypedList(this.rollingProperList);
        // Written last via Serializable, so BrushEffectInfo must stay Serializable; a null effect
        // info is written as null and read back as null.
        dest.writeSerializable(this.brushEffectInfo);
    }

    public static final Parcelable.Creator<BrushSaveInstance> CREATOR = new Creator<BrushSaveInstance>() {
        @Override
        public BrushSaveInstance createFromParcel(final Parcel source) {
            return new BrushSaveInstance(source);
        }

        @Override
        public BrushSaveInstance[] newArray(final int size) {
            return new BrushSaveInstance[size];
        }
    };
    
    /**
     * Used by CREATOR; the two list fields are already initialised to empty lists before
     * readFromParcel fills them.
     */
    public BrushSaveInstance(Parcel in) {
        readFromParcel(in);
    }
    
    /**
     * pathList must not be null, because addAll on null throws; rollingProperList and
     * brushEffectInfo may be null and then leave the list empty or the field null.
     */
    public BrushSaveInstance(boolean isEraserMode, BrushEffectType type, ArrayList<PointF> pathList,  
                    float strokeWidth, BrushEffectInfo brushEffectInfo, boolean enabledFillEffect, ArrayList<RollingBrush> rollingProperList) {
        this.isEraserMode = isEraserMode;
        this.type = type;
        // Shallow copy: the list is new, but the PointF elements are the caller's objects.
        this.pathList.addAll(pathList);
        this.strokeWidth = strokeWidth;
        if (brushEffectInfo != null) {
            this.brushEffectInfo = new BrushEffectInfo(brushEffectInfo);
        }
        this.enabledFillEffect = enabledFillEffect;
        if (rollingProperList != null) {
            this.rollingProperList.addAll(rollingProperList);
        }
    }
    
    public BrushSaveInstance(BrushEffectType type, ArrayList<PointF> pathList,  
            float strokeWidth, BrushEffectInfo brushEffectInfo, boolean enabledFillEffect, ArrayList<RollingBrush> rollingProperList) {
        // Convenience form for non-eraser strokes, with isEraserMode fixed to false.
        this(false, type, pathList, strokeWidth, brushEffectInfo, enabledFillEffect, rollingProperList);
    }
    
    private void readFromParcel(Parcel in) {
        this.isEraserMode = in.readInt() == 1;
        this.type = (BrushEffectType)in.readSerializable();
        // Fills the field-initialised list in place, which is why pathList and rollingProperList
        // are created at declaration rather than in the constructor.
        in.readTypedList(pathList, PointF.CREATOR);
        this.strokeWidth = in.readFloat();
        this.enabledFillEffect = in.readInt() == 1;
        in.readTypedList(rollingProperList, RollingBrush.CREATOR);
        this.brushEffectInfo = (BrushEffectInfo)in.readSerializable();
    }
}
