package jp.quatenex.linecamera.android.resource.model.frame;

/**
 * A frame that stands for its section in the shop, downloadable before the section is.
 */
public class DownloadableRepresentativeFrame extends Frame {
	private static final long serialVersionUID = 1L;
}
