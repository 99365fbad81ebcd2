package jp.quatenex.common.android.utils.model;

import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base of the models that hold a screen part's state across a re-creation of the screen: the
 * model is kept in the saved-instance Bundle (serialized, under its class name) and build gives it
 * back, or a new model when none was kept or it can't be read.
 */
public class BaseStateModel extends BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;
    static final String TAG = "BaseStateModel";

    public static <T extends BaseStateModel> T build(Bundle savedState, Class<T> clazz) {
        byte[] data = savedState == null ? null : savedState.getByteArray(clazz.getName());
        if (data != null) {
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
                try {
                    return clazz.cast(in.readObject());
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "cannot restore " + clazz.getName(), e);
            }
        }
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot make " + clazz.getName(), e);
        }
    }

    /**
     * Keeps this model in outState. A model that can't be serialized is not kept (build then gives
     * a new one).
     */
    public void onSaveState(Bundle outState) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
            outState.putByteArray(getClass().getName(), bytes.toByteArray());
        } catch (Exception e) {
            Log.w(TAG, "cannot keep " + getClass().getName(), e);
        }
    }
}
