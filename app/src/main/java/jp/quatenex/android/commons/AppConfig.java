package jp.quatenex.android.commons;

/**
 * Application-wide flags set once at start: debug build, and the server phase.
 */
public class AppConfig {
    private static volatile boolean debug = false;
    private static volatile String phase;
    private static volatile String nstatPhase;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean value) {
        debug = value;
    }

    public static void setPhase(String value) {
        phase = value;
    }

    public static void setNstatPhase(String value) {
        nstatPhase = value;
    }
}
