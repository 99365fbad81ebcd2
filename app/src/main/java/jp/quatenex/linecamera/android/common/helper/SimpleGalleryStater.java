package jp.quatenex.linecamera.android.common.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.gallery.enums.GalleryType;
import jp.quatenex.linecamera.android.gallery.enums.StartMode;
import jp.quatenex.linecamera.android.gallery.util.GalleryIntentBuilder;

/**
 * Opens the album from home, by the album button (Normal) or by a swipe (Gesture, which keeps the
 * swipe's own transition). The photo chosen there opens in the editor (direct open). While a start is
 * under way a second start is ignored.
 */
public class SimpleGalleryStater {

	static final String STATE_STARTING = "simpleGalleryStarting";

	public enum AnimationType {
		Normal, Gesture
	}

	public interface SimpleGalleryListener {
		void onError(Exception e);

		void onCancel();
	}

	private final Activity owner;
	private SimpleGalleryListener listener;
	private boolean starting;

	public SimpleGalleryStater(Activity owner) {
		this.owner = owner;
	}

	public void setListener(SimpleGalleryListener listener) {
		this.listener = listener;
	}

	public void start(AnimationType type) {
		if (starting) {
			return;
		}
		starting = true;
		try {
			Intent intent = new GalleryIntentBuilder.Builder(owner, GalleryType.ALBUM)
					.startMode(StartMode.NONE)
					.isDirectOpen(true)
					.isStartWithAnimation(type == AnimationType.Normal)
					.build();
			owner.startActivity(intent);
			if (type == AnimationType.Normal) {
				owner.overridePendingTransition(R.anim.gallery_start_enter, R.anim.gallery_start_exit);
			} else {
				owner.overridePendingTransition(0, 0);
			}
		} catch (Exception e) {
			starting = false;
			if (listener != null) {
				listener.onError(e);
				listener.onCancel();
			}
		}
	}

	public void onResume() {
		starting = false;
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(STATE_STARTING, starting);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		starting = savedInstanceState != null && savedInstanceState.getBoolean(STATE_STARTING);
	}
}
