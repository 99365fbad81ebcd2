package jp.quatenex.linecamera.android.common.receiver;

/**
 * The base name that the app's own broadcast actions start with (the manifest's package).
 */
public class ConfigurableReceiverHelper {
    static final String PACKAGE_BASE_NAME = "jp.quatenex.linecamera.android";

    public static String getPackageBaseName() {
        return PACKAGE_BASE_NAME;
    }
}
