package jp.quatenex.linecamera.android.common.attribute;

/**
 * An item that appeared in a given app version; items newer than the old install get a new mark.
 */
public interface VersionAwareType {
    int getVersionCode();
    int getTypeId();
}
