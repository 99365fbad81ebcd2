package jp.quatenex.linecamera.android.common.attribute;

/**
 * A parameter that knows whether its screen was started by another app's request.
 */
public interface ExternalRequestAware {
    boolean isExternalRequest();
}
