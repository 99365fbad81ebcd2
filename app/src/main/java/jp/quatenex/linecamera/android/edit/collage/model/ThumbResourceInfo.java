/*
 * Resolves four dimension resource ids into pixel sizes for a thumbnail image and its background.
 * The public pixel fields stay 0 until compute is called with a Context. getDimensionPixelSize
 * turns each dimension into whole pixels for the current display.
 */
package jp.quatenex.linecamera.android.edit.collage.model;

import android.content.Context;

public class ThumbResourceInfo {
    public int thumbImageWidth;
    public int thumbImageHeight;
    public int thumbBgWidth;
    public int thumbBgHeight;

    private final int thumbImageWidthId;
    private final int thumbImageHeightId;
    private final int thumbBgWidthId;
    private final int thumbBgHeightId;

    public ThumbResourceInfo(int thumbImageWidthId, int thumbImageHeightId, int thumbBgWidthId, int thumbBgHeightId) {
        this.thumbImageWidthId = thumbImageWidthId;
        this.thumbImageHeightId = thumbImageHeightId;
        this.thumbBgWidthId = thumbBgWidthId;
        this.thumbBgHeightId = thumbBgHeightId;
    }

    /**
     * Can be called again, for example with a different Context, and each call overwrites all four
     * pixel fields.
     */
    public void compute(Context context) {
        this.thumbImageWidth = context.getResources().getDimensionPixelSize(thumbImageWidthId);
        this.thumbImageHeight = context.getResources().getDimensionPixelSize(thumbImageHeightId);
        this.thumbBgWidth = context.getResources().getDimensionPixelSize(thumbBgWidthId);
        this.thumbBgHeight = context.getResources().getDimensionPixelSize(thumbBgHeightId);
    }
}
