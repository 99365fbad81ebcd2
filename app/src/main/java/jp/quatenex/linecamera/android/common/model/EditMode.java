package jp.quatenex.linecamera.android.common.model;

/**
 * The screen a decoration flow belongs to. Passed between screens as a Serializable extra.
 */
public enum EditMode {
	EDIT(true),
	COLLAGE(true),
	BEAUTY(false),
	SHARE(false);

	private final boolean transferPreview;

	EditMode(boolean transferPreview) {
		this.transferPreview = transferPreview;
	}

	/**
	 * Whether the shop is opened with the current photo preview, so decorations can be tried on
	 * it.
	 */
	public boolean needToTransferPreview() {
		return transferPreview;
	}
}
