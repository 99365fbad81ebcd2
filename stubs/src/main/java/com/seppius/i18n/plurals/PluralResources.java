// Stands in for the com.seppius.i18n.plurals library's PluralResources (not served here).
package com.seppius.i18n.plurals;

import android.content.res.Resources;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Picks the plurals entry for a quantity through Android's Resources, using the plural rules of the
 * resources' locale, and formats it.
 */
public class PluralResources {
    private final Resources resources;
    private final Method getQuantityText;

    /** Looks up Resources.getQuantityText, which does the picking. */
    public PluralResources(Resources resources) throws SecurityException, NoSuchMethodException {
        this.resources = resources;
        this.getQuantityText = Resources.class.getMethod("getQuantityText", int.class, int.class);
    }

    public String getQuantityString(int id, int quantity) {
        return quantityText(id, quantity).toString();
    }

    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        return String.format(resources.getConfiguration().locale, getQuantityString(id, quantity), formatArgs);
    }

    private CharSequence quantityText(int id, int quantity) {
        try {
            return (CharSequence) getQuantityText.invoke(resources, id, quantity);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
