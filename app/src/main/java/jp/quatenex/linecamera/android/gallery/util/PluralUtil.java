/*
 * Enum singleton that builds one PluralResources from the app's resources the first time INSTANCE
 * is used. Both getQuantityString overloads delegate to it.
 */
package jp.quatenex.linecamera.android.gallery.util;

import android.support.annotation.PluralsRes;

import com.seppius.i18n.plurals.PluralResources;

import jp.quatenex.linecamera.android.gallery.GalleryInitializer;
import jp.quatenex.linecamera.android.gallery.helper.Logger;

public enum PluralUtil {
	INSTANCE;

	private PluralResources pluralResources;

	/**
	 * If construction throws either caught exception, the error is logged and pluralResources
	 * stays null. Every later call then returns an empty string instead of throwing.
	 */
	PluralUtil() {
		try {
			pluralResources = new PluralResources(GalleryInitializer.getAppContext().getResources());
		} catch (SecurityException e) {
			Logger.error(e);
		} catch (NoSuchMethodException e) {
			Logger.error(e);
		}
	}

	public String getQuantityString(@PluralsRes int resId, int quantity) {
		return (pluralResources != null) ? pluralResources.getQuantityString(resId, quantity) : "";
	}

	public String getQuantityString(@PluralsRes int resId, int quantity, Object... formatArgs) {
		return (pluralResources != null) ? pluralResources.getQuantityString(resId, quantity, formatArgs) : "";
	}
}
