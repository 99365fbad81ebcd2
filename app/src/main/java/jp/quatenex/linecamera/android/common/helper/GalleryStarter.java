package jp.quatenex.linecamera.android.common.helper;

import android.app.Activity;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.PhotoStampParam;

/**
 * Opens the app's album through a crop channel (request code 1001, whose result leads on to the
 * crop screen). A failure to open it goes to the fail listener, or else to a warning toast.
 */
public class GalleryStarter {

	static final int REQ_CODE_ALBUM = 1001;

	public interface GalleryStartFailListener {
		void onFailed(Exception e);
	}

	private final Activity owner;
	private final AlbumToCropChannel channel;
	private final GalleryStartFailListener failListener;
	private final PhotoStampParam photoStampParam;

	public GalleryStarter(Activity owner, AlbumToCropChannel channel, PhotoStampParam photoStampParam) {
		this(owner, channel, null, photoStampParam);
	}

	public GalleryStarter(Activity owner, AlbumToCropChannel channel, GalleryStartFailListener failListener,
			PhotoStampParam photoStampParam) {
		this.owner = owner;
		this.channel = channel;
		this.failListener = failListener;
		this.photoStampParam = photoStampParam;
	}

	public void start(boolean withAnimation) {
		try {
			channel.startLineCameraAlbumActivity(photoStampParam, REQ_CODE_ALBUM, withAnimation);
		} catch (Exception e) {
			if (failListener != null) {
				failListener.onFailed(e);
			} else {
				CustomToastHelper.showErrorMessage(owner, R.string.failed_to_load_galley, e);
			}
		}
	}
}
