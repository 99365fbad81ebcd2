/*
 * Records one stamp of a rolling brush: its image resource id, the unscaled top-left position, the
 * rotation and the scale, as PaintBrush drew it. It is Parcelable so stroke histories can travel
 * through a Parcel.
 */
package jp.quatenex.linecamera.android.edit.brush;

import android.os.Parcel;
import android.os.Parcelable;

public class RollingBrush implements Parcelable {
    public float posX = 0;
    public float posY = 0;
    public int bitmapId = 0;
    public float degrees = 0;
    public float scale = 1;
    
    public RollingBrush() {
        
    }
    
    public RollingBrush(int bitmapId, float posX, float posY, float degrees, float scale) {
        this.posX = posX;
        this.posY = posY;
        this.bitmapId = bitmapId;
        this.degrees = degrees;
        this.scale = scale;
    }
    
    public RollingBrush(Parcel in) {
        readFromParcel(in);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written in the order posX, posY, bitmapId, degrees, scale.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(posX);
        out.writeFloat(posY);
        out.writeInt(bitmapId);
        out.writeFloat(degrees);
        out.writeFloat(scale);
    }

    public static final Parcelable.Creator<RollingBrush> CREATOR = new Creator<RollingBrush>() {
        
        @Override
        public RollingBrush[] newArray(int size) {
            return new RollingBrush[size];
        }
        
        @Override
        public RollingBrush createFromParcel(Parcel source) {
            return new RollingBrush(source);
        }
    };
    
    /**
     * Must match writeToParcel's order and types exactly, or values land in the wrong fields.
     */
    private void readFromParcel(Parcel in) {
        posX = in.readFloat();
        posY = in.readFloat();
        bitmapId = in.readInt();
        degrees = in.readFloat();
        scale = in.readFloat();
    }
}
