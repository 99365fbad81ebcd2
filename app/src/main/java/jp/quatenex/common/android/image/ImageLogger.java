/*
 * Gates all log output for the image code behind one shared static threshold. Each helper checks
 * isLoggable against level before passing the message to the shared LogObject, and the can*
 * methods let callers skip building costly messages. level starts at Level.OFF, so nothing is
 * logged until setLevel lowers it.
 */
package jp.quatenex.common.android.image;

import java.util.logging.Level;

import jp.quatenex.android.commons.lang.LogObject;

public abstract class ImageLogger
{
    private static final String LOG_TAG = "ImageDownloader";
    
    public static final LogObject LOG = new LogObject(LOG_TAG);
    
    static Level level = Level.OFF;
    
    public static boolean canDebug() {
        return isLoggable(Level.FINE);
    }
    
    public static boolean canWarn() {
        return isLoggable(Level.WARNING);
    }
    
    public static boolean canInfo() {
        return isLoggable(Level.INFO);
    }
    
    public static void setLevel(Level lev) {
        level = lev;
    }
    
    public static void debug(Object message) {
        if (isLoggable(Level.FINE)) {
            LOG.debug(message);
        }
    }

    public static boolean isLoggable(Level lev) {
        // Compares the standard java.util.logging numeric values. With level INFO (800), FINE
        // (500) fails and WARNING (900) passes; OFF is Integer.MAX_VALUE, so at the default no
        // standard level passes.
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

    public static void warn(Object message, Throwable t) {
        if (isLoggable(Level.WARNING)) {
            LOG.warn(message, t);
        }
    }

    public static void error(Object message, Throwable t) {
        if (isLoggable(Level.SEVERE)) {
            LOG.error(message, t);
        }
    }
}
