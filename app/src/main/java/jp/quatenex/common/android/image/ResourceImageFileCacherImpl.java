package jp.quatenex.common.android.image;

/**
 * A file cacher whose keys are already file names (the app's own images), kept as they are.
 */
public class ResourceImageFileCacherImpl extends ImageFileCacherImpl {
    @Override
    protected String getFileName(String key) {
        return key.replace('/', '_');
    }
}
