package jp.quatenex.linecamera.android.common.widget.crop;

/**
 * The aspect ratios of the editor's transform crop. FREE follows the photo or the user's rect.
 */
public enum CropRatio {
	FREE(0, 0),
	ONE_TO_ONE(1, 1),
	THREE_TO_FOUR(3, 4),
	FOUR_TO_THREE(4, 3);

	private final int width;
	private final int height;

	CropRatio(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Width over height; 0 for FREE. */
	public float getAspect() {
		return height == 0 ? 0 : (float) width / height;
	}

	/** Short side over long side, e.g. 0.75 for 3:4 and 4:3; 0 for FREE. */
	public float shortRatio() {
		if (width == 0 || height == 0) {
			return 0;
		}
		return (float) Math.min(width, height) / Math.max(width, height);
	}
}
