package jp.quatenex.common.android.utils.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of plain data objects: toString lists the instance fields and their values.
 */
public class BaseModel {

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
        boolean first = true;
        for (Class<?> c = getClass(); c != null && c != BaseModel.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                try {
                    sb.append(f.getName()).append('=').append(f.get(this));
                } catch (IllegalAccessException e) {
                    sb.append(f.getName()).append("=?");
                }
            }
        }
        return sb.append(']').toString();
    }
}
