package jp.quatenex.linecamera.android.resource.helper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import jp.quatenex.linecamera.android.R;

public class DownloadProgressHelper {

	private static final int PROGRESS_MAX_NUM = 100;
	private static final int PROGRESS_MIN_WIDTH = 18;

	/**
	 * プログレスバーを再描画します
	 * @param owner
	 * @param progress
	 * @param progressBaseView
	 * @param progressView
	 */
	public static void updateProgressUI(Activity owner, int progress, View progressBaseView, View progressView) {
		// Nothing is drawn for zero or negative progress, or once the activity is finishing.
		if (owner.isFinishing() || progress <= 0) {
			return;
		}
		int baseWidth = progressBaseView.getWidth() - owner.getResources().getDimensionPixelSize(R.dimen.section_download_progress_padding) * 2;
		// The width is 0 or less before the base view is laid out, so the update is skipped.
		if (baseWidth <= 0) {
			return;
		}
		ViewGroup.LayoutParams lp = progressView.getLayoutParams();
		// Example: baseWidth 300, progress 50 gives 150. Progress 1 gives 3, which is raised to
		// 18. Progress 150 gives 450, which is capped at 300.
		lp.width = Math.min(baseWidth, Math.max(PROGRESS_MIN_WIDTH, progress * baseWidth / PROGRESS_MAX_NUM));
		progressView.setLayoutParams(lp);
	}

}
