/*
 * Carries a shape item, three image URIs, a last-edit state, a live-mode flag and an edit mode
 * between Android components as a Parcelable. Instances are either filled field by field after the
 * public constructor or rebuilt by the platform through CREATOR, which calls the private Parcel
 * constructor. That constructor must read the fields in exactly the order writeToParcel writes
 * them, because the parcel holds no field names.
 */
package jp.quatenex.linecamera.android.activity.param;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.common.android.utils.model.BaseModel;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.crop.model.BorderLastEdit;
import jp.quatenex.linecamera.android.crop.resource.ShapeItem;

public class BorderParam extends BaseModel implements Parcelable {
    
    public static final Parcelable.Creator<BorderParam> CREATOR = new Parcelable.Creator<BorderParam>() {  
                public BorderParam createFromParcel(Parcel source) {  
                    return new BorderParam(source);  
                }  
          
                public BorderParam[] newArray(int size) {  
                    return new BorderParam[size];   
                }  
            };  
    
    public static final String PARAM_BORDER = "border";
    
    public ShapeItem shapeItem;
    public Uri originImageUri;
    public Uri imageUri;
    public Uri outImageUri;
    /**
     * Starts as a non-null instance; a parcel round trip replaces it with whatever was written,
     * including null.
     */
    public BorderLastEdit borderLastEdit = new BorderLastEdit();
    public boolean fromLiveMode;
    public EditMode editMode = EditMode.EDIT; 
    
    public BorderParam() {
    }
    
    /**
     * Reads in the same order as writeToParcel: shape, three URIs, last edit, flag, edit mode.
     * Swapping any two reads would hand values to the wrong fields.
     */
    private BorderParam(Parcel source) {  
        shapeItem = (ShapeItem) source.readSerializable();
        originImageUri = source.readParcelable(Uri.class.getClassLoader());
        imageUri = source.readParcelable(Uri.class.getClassLoader());
        outImageUri = source.readParcelable(Uri.class.getClassLoader());
        borderLastEdit = source.readParcelable(BorderLastEdit.class.getClassLoader());
        // Only the value 1 restores true, matching the 1/0 encoding used when writing.
        fromLiveMode = source.readInt() == 1;
        editMode = (EditMode) source.readSerializable();        
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(shapeItem);
        dest.writeParcelable(originImageUri, flags);
        dest.writeParcelable(imageUri, flags);
        dest.writeParcelable(outImageUri, flags);
        dest.writeParcelable(borderLastEdit, flags);
        dest.writeInt(fromLiveMode ? 1 : 0); 
        dest.writeSerializable(editMode);
    }
    
}
