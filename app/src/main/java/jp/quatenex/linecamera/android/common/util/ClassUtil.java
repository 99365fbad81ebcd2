/*
 * Creates model objects either fresh through the no-arg constructor or restored with Gson from a
 * JSON string stored in a Bundle under the class's full name.
 */
package jp.quatenex.linecamera.android.common.util;

import android.os.Bundle;

import com.google.gson.Gson;

import jp.quatenex.android.common.exception.AssertException;

public class ClassUtil {
    public static <T> T newInstance(Class<T> modelClass) {
        try {
            // Needs an accessible no-arg constructor; any reflection failure is rethrown as an
            // AssertException.
            return modelClass.newInstance();
        } catch(Exception ex) {
            throw new AssertException(ex);
        }
    }
    
    public static <T> T build(Bundle instanceState, Class<T> modelClass) {
        if (instanceState != null) {
            return new Gson().fromJson(instanceState.getString(modelClass.getName()), modelClass);
             
        } else {
            return newInstance(modelClass);
        }
    }
}
