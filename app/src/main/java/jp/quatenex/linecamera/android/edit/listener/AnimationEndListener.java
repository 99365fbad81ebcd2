package jp.quatenex.linecamera.android.edit.listener;

/**
 * Told when an edit animation ends, or fails to run.
 */
public interface AnimationEndListener {
	void onAnimationEnd();

	void onAnimationError();
}
