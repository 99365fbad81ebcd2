package jp.quatenex.linecamera.android.shooting.model;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The part of a camera frame (width x height) that fills the current section of a collage: the
 * largest centered rect with the section's aspect ratio in the finished picture.
 */
public class SectionPathBuilder {
    private final SectionGuideInfo info;
    private final int width;
    private final int height;
    private final Orientation orientation;

    public SectionPathBuilder(SectionGuideInfo info, int width, int height, Orientation orientation) {
        this.info = info;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    /**
     * Width over height of the current section in the finished picture (whose own ratio is
     * info.aspectRatio), turned with the orientation.
     */
    float getSectionAspectRatio() {
        RectF bounds = info.getCurrentSection().getBounds();
        float ratio = (bounds.width() * info.aspectRatio) / bounds.height();
        return orientation.isLandscaped ? 1 / ratio : ratio;
    }

    public RectF getCropRectF() {
        float sectionRatio = getSectionAspectRatio();
        float cropWidth = width;
        float cropHeight = height;
        if (width / (float) height > sectionRatio) {
            cropWidth = height * sectionRatio;
        } else {
            cropHeight = width / sectionRatio;
        }
        float left = (width - cropWidth) / 2;
        float top = (height - cropHeight) / 2;
        return new RectF(left, top, left + cropWidth, top + cropHeight);
    }

    public Rect getCropRect() {
        RectF r = getCropRectF();
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }
}
