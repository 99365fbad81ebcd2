/*
 * Static logging gate over one shared LogObject: each call passes only when its level's intValue
 * is at least that of the global threshold set by setLevel.
 */
package jp.quatenex.linecamera.android.gallery.helper;

import java.util.logging.Level;

import jp.quatenex.android.commons.lang.LogObject;

public abstract class Logger {
	
	private static final String LOG_TAG = "NaverGallery";
	public static final LogObject LOG = new LogObject(LOG_TAG);
	/**
	 * Defaults to WARNING (900), so debug (FINE, 500) and info (INFO, 800) are dropped while warn
	 * and error (SEVERE, 1000) pass; Level.ALL enables everything and Level.OFF silences even
	 * error.
	 */
	static Level level = Level.WARNING;

	public static boolean canDebug() {
		return isLoggable(Level.FINE);
	}
	
	public static boolean canInfo() {
		return isLoggable(Level.INFO);
	}
	
	public static void setLevel(Level level) {
		Logger.level = level;
	}
	
	public static void debug(Object message) {
		if (isLoggable(Level.FINE)) {
			LOG.debug(message);
		}
	}
	
	public static boolean isLoggable(Level lev) {
		return (lev.intValue() >= level.intValue());
	}

	public static void info(Object message) {
		if (isLoggable(Level.INFO)) {
			LOG.info(message);
		}
	}
	
	public static void warn(Object message) {
		if (isLoggable(Level.WARNING)) {
			LOG.warn(message);
		}
	}
	
	public static void error(Object message) {
		if (isLoggable(Level.SEVERE)) {
			LOG.error(message);
		}
	}
	
	public static void warn(Object message, Throwable e) {
		if (isLoggable(Level.WARNING)) {
			LOG.warn(message, e);
		}
	}
	
	public static void error(Object message, Throwable e) {
		if (isLoggable(Level.SEVERE)) {
			LOG.error(message, e);
		}
	}
}
