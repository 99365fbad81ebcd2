package jp.quatenex.linecamera.android.resource.model.attribute;

/**
 * A resource whose content is downloaded as one zip package.
 */
public interface ZipDownloadable {
	long getSectionId();
}
