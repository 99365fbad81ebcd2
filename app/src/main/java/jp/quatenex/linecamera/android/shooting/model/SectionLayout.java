package jp.quatenex.linecamera.android.shooting.model;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A collage layout: the sections shot one after another, each a polygon in normalized
 * coordinates (0..1 of the picture's width and height, portrait).
 */
public class SectionLayout {

    public static class Section {
        public final PointF[] points;

        public Section(PointF... points) {
            this.points = points;
        }

        /** A rectangular section. */
        public static Section rect(float left, float top, float right, float bottom) {
            return new Section(new PointF(left, top), new PointF(right, top),
                    new PointF(right, bottom), new PointF(left, bottom));
        }

        /** The section's outline on a width x height canvas. */
        public Path buildPath(int width, int height) {
            return buildPath(width, height, Orientation.PORTRAIT_0);
        }

        /**
         * The outline on a width x height canvas, with the layout turned by the orientation (the
         * normalized points are turned around the canvas center).
         */
        public Path buildPath(int width, int height, Orientation orientation) {
            Path path = new Path();
            for (int i = 0; i < points.length; i++) {
                PointF p = rotate(points[i], orientation);
                float x = p.x * width;
                float y = p.y * height;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            path.close();
            return path;
        }

        /** The normalized bounds of the section. */
        public RectF getBounds() {
            RectF r = new RectF(points[0].x, points[0].y, points[0].x, points[0].y);
            for (PointF p : points) {
                r.union(p.x, p.y);
            }
            return r;
        }

        static PointF rotate(PointF p, Orientation orientation) {
            switch (orientation) {
                case LANDSCAPE_90:
                    return new PointF(1 - p.y, p.x);
                case PORTRAIT_180:
                    return new PointF(1 - p.x, 1 - p.y);
                case LANDSCAPE_270:
                    return new PointF(p.y, 1 - p.x);
                default:
                    return new PointF(p.x, p.y);
            }
        }
    }

    /** The sections in shooting order. */
    public final Section[] sections;
    /** The outlines drawn for the layout's guide. */
    public final Section[] mergedSections;

    public SectionLayout(Section... sections) {
        this.sections = sections;
        this.mergedSections = sections;
    }
}
