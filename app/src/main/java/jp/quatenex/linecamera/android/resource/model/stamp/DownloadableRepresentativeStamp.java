package jp.quatenex.linecamera.android.resource.model.stamp;

/**
 * A stamp that stands for its section in the shop, downloadable before the section is.
 */
public class DownloadableRepresentativeStamp extends Stamp {
	private static final long serialVersionUID = 1L;
}
