/*
 * Locks a dragged image's edge onto a reference box edge once the two come within 13 units, and
 * releases it when the unsnapped drag position drifts 13 or more away. Each public trySnap builds
 * the fixed box and the moving image rectangle. It then runs a horizontal pass and a vertical pass
 * through the private trySnap, and both passes translate the same matrix in place. Per-axis state
 * persists across calls until reset clears it: the side currently held, plus a ghost matrix that
 * keeps following the raw drag while snapped. A snapping axis also applies the drag on the other
 * axis if that axis is free, and a pass that returns false leaves the matrix untouched.
 */
package jp.quatenex.linecamera.android.edit.helper;

import android.graphics.Matrix;
import android.graphics.RectF;

import jp.quatenex.linecamera.android.edit.model.Size;

public class SnapHelper {

    /**
     * Used as the catch radius for starting a snap (strictly less than) and as the release
     * distance in continueSnap (at or beyond), so entry and exit share one boundary.
     */
    private static final float SNAP_DISTANCE = 13f;

    /**
     * Size of the moving image before transformation, refreshed by every public trySnap;
     * continueSnap rebuilds the ghost rectangle from it.
     */
    private Size bitmapSize = new Size();
    /**
     * Edge currently held on each axis; NONE means that axis is free and may start a snap.
     */
    private SnapSide currentSnapSideH = SnapSide.NONE;
    private SnapSide currentSnapSideV = SnapSide.NONE;
    /**
     * Ghost matrices: while an axis is snapped, each collects the raw drag so continueSnap can
     * tell where the image would be without the snap.
     */
    private Matrix snapMatrixH = new Matrix();
    private Matrix snapMatrixV = new Matrix();
    /** True when the horizontal pass of the current call already added the vertical drag. */
    private boolean dragAppliedByH = false;

    /**
     * Rectangle variant: v1 is the fixed box and v2 the moving rectangle in the same coordinates.
     * On return v2 holds the snapped position, and its int-truncated size becomes bitmapSize.
     */
    public boolean trySnap(final float x, final float y, final RectF v1, final RectF v2) {
        bitmapSize.set((int)v2.width(), (int)v2.height());

        // The moving rectangle becomes a 0-based rectangle of v2's size placed by a translation,
        // so the passes can shift it through this matrix.
        Matrix matrix = new Matrix();
        matrix.setTranslate(v2.left, v2.top);
        RectForSnap rfsh1 = new RectForSnap(v1.left, v1.top, v1.right, v1.bottom, new Matrix());
        RectForSnap rfsh2 = new RectForSnap(0, 0, v2.width(), v2.height(), matrix);
        boolean h = trySnap(matrix, x, y, rfsh1, rfsh2, true);

        // Rebuilt after the horizontal pass because RectForSnap maps its rectangle only at
        // construction, so rfsv2 sees any shift the horizontal pass just applied.
        RectForSnap rfsv1 = new RectForSnap(v1.left, v1.top, v1.right, v1.bottom, new Matrix());
        RectForSnap rfsv2 = new RectForSnap(0, 0, v2.width(), v2.height(), matrix);
        boolean v = trySnap(matrix, x, y, rfsv1, rfsv2, false);

        // Writes the result back while keeping the size. For example, a 50x40 rectangle at (92,
        // 10) snapped onto a box whose left is 100 ends with its left at 100, plus any vertical
        // movement.
        v2.offsetTo(0, 0);
        matrix.mapRect(v2);

        return h || v;
    }

    /**
     * Snap 관련 계산 시작
     * @param cropRect crop 영역 사각형(좌표: view), 스냅 기준 박스
     * @param imageMtx image range -> view 좌표 계산을 위한 매트릭스
     */
    public boolean trySnap(final float x, final float y, final RectF cropRect, final Matrix imageMtx, final Size range) {
        // Crop variant: cropRect is the box, and the image of size range mapped by imageMtx is the
        // moving rectangle. Only imageMtx is translated; cropRect is read, not changed.
        bitmapSize.set(range);

        // for Horizontal

        RectForSnap boxRect = new RectForSnap(cropRect);
        RectForSnap imageRectWithTransMtx = new RectForSnap(0, 0, range.width, range.height, imageMtx);
        boolean isSnappedH = trySnap(imageMtx, x, y, boxRect, imageRectWithTransMtx, true);

        // for Vertical

        imageRectWithTransMtx = new RectForSnap(0, 0, range.width, range.height, imageMtx);
        boolean isSnappedV = trySnap(imageMtx, x, y, boxRect, imageRectWithTransMtx, false);

        return isSnappedH || isSnappedV;
    }

    /**
     * Matrix variant: the image under originalTransformMatrix is the box, so the image under
     * transformMatrix snaps back onto its original placement. Only transformMatrix is moved.
     */
    public boolean trySnap(final float x, final float y, final Matrix originalTransformMatrix, final Matrix transformMatrix, final Size range) {
        bitmapSize.set(range);

        // for Horizontal

        RectForSnap imageRectWithOriginalTransformMtx = new RectForSnap(0, 0, range.width, range.height, originalTransformMatrix);
        RectForSnap imageRectWithTransMtx = new RectForSnap(0, 0, range.width, range.height, transformMatrix);
        boolean isSnappedH = trySnap(transformMatrix, x, y, imageRectWithOriginalTransformMtx, imageRectWithTransMtx, true);

        // for Vertical

        imageRectWithTransMtx = new RectForSnap(0, 0, range.width, range.height, transformMatrix);
        boolean isSnappedV = trySnap(transformMatrix, x, y, imageRectWithOriginalTransformMtx, imageRectWithTransMtx, false);

        return isSnappedH || isSnappedV;
    }

    /**
     * One axis pass. It picks the nearer of the two edges on this axis, then starts a snap when
     * the axis is free and the gap is under SNAP_DISTANCE, or continues when the held edge is
     * still the nearer one. In every other case it returns false without moving anything.
     */
    private boolean trySnap(Matrix transformMatrix, final float x, final float y, final RectForSnap boxRect, final RectForSnap imageRect, final boolean isHorizontal) {
        Matrix snapMatrix;
        SnapSide currentSnapSide;

        if (isHorizontal) {
            snapMatrix = snapMatrixH;
            currentSnapSide = currentSnapSideH;
        } else {
            snapMatrix = snapMatrixV;
            currentSnapSide = currentSnapSideV;
        }

        SnapSide closestSnapSide = determineSnapSide(boxRect, imageRect, isHorizontal);
        // Signed gap the image edge must travel to meet the box edge, e.g. box left 100 and image
        // left 92 gives +8.
        float distance = boxRect.get(closestSnapSide) - imageRect.get(closestSnapSide);

        boolean isSnapped = false;
        if (currentSnapSide == SnapSide.NONE && Math.abs(distance) < SNAP_DISTANCE) {
            // start snap
            startSnap(transformMatrix, snapMatrix, x, y, isHorizontal, closestSnapSide, distance);
            isSnapped = true;
        } else if (currentSnapSide == closestSnapSide) {
            // continue snapped
            continueSnap(transformMatrix, snapMatrix, x, y, isHorizontal, closestSnapSide, boxRect);
            isSnapped = true;
        }

        // Read by the vertical startSnap so its ghost matrix does not count y twice.
        if (isHorizontal) {
            dragAppliedByH = isSnapped;
        }
        return isSnapped;
    }


    /**
     * Seeds the ghost from the current matrix plus this call's drag. It then jumps the real matrix
     * by distance on this axis so the edges coincide, replacing this axis's drag.
     */
    private void startSnap(Matrix matrix, Matrix snapMatrixForCurrentOffsetDp, float x, float y, boolean isHorizontal, SnapSide closestSnapSide, float distance) {
        setCurrentSnapSide(isHorizontal, closestSnapSide);
        snapMatrixForCurrentOffsetDp.set(matrix);
        // In the vertical pass the matrix may already contain y from the horizontal pass, so y is
        // not added again.
        snapMatrixForCurrentOffsetDp.postTranslate(x, !isHorizontal && dragAppliedByH ? 0 : y);

        moveViewMatrix(matrix, x, y, isHorizontal, distance);
    }

    /**
     * The ghost keeps taking the drag. Once its edge is SNAP_DISTANCE or more from the box edge,
     * the real matrix moves by that gap so the image lands where the drag would have put it. For
     * example, with the edge held at 100 and the ghost at 114, the matrix moves +14 and the axis
     * is freed.
     */
    private void continueSnap(final Matrix matrix, Matrix snapMatrix, final float x, final float y, final boolean isHorizontal, final SnapSide closestSnapSide, final RectForSnap boxRect) {
        snapMatrix.postTranslate(x, y);
        RectForSnap snapImageRect = new RectForSnap(0, 0, bitmapSize.width, bitmapSize.height, snapMatrix);
        float distance = snapImageRect.get(closestSnapSide) - boxRect.get(closestSnapSide);
        if (Math.abs(distance) >= SNAP_DISTANCE) {
            // snap out
            moveViewMatrix(matrix, x, y, isHorizontal, distance);
            snapMatrix.reset();
            setCurrentSnapSide(isHorizontal, SnapSide.NONE);
        } else {
            // Still held: this axis stays put, and only the other axis's drag is applied, and only
            // if that axis is free, since a snapped axis handles its own movement.
            if (isHorizontal && currentSnapSideV == SnapSide.NONE) {
                matrix.postTranslate(0, y);
            } else if (!isHorizontal && currentSnapSideH == SnapSide.NONE) {
                matrix.postTranslate(x, 0);
            }
        }
    }


    /**
     * Frees both axes and clears the ghosts, so the next call can only start snaps. dragAppliedByH
     * is left alone because each horizontal pass overwrites it.
     */
    public void reset() {
        snapMatrixH.reset();
        snapMatrixV.reset();

        currentSnapSideH = SnapSide.NONE;
        currentSnapSideV = SnapSide.NONE;
    }

    /**
     * Holds one rectangle and reads an edge by SnapSide. The matrix constructor maps a new RectF
     * once, so later matrix changes are not seen; the RectF constructor keeps the caller's object.
     * NONE reads as 0.
     */
    private class RectForSnap {
        private RectF rect;

        public RectForSnap(RectF rect) {
            this.rect = rect;
        }

        public RectForSnap(float left, float top, float right, float bottom, Matrix matrix) {
            rect = new RectF(left, top, right, bottom);
            matrix.mapRect(rect);
        }

        public float get(SnapSide side) {
            return (side == SnapSide.LEFT ? rect.left : (side == SnapSide.TOP ? rect.top : (side == SnapSide.RIGHT ? rect.right : (side == SnapSide.BOTTOM ? rect.bottom : 0))));
        }
    }

    private enum SnapSide {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        NONE,
    }

    private void setCurrentSnapSide(boolean isHorizontal, SnapSide side) {
        if (isHorizontal) {
            currentSnapSideH = side;
        } else {
            currentSnapSideV = side;
        }
    }

    /**
     * Moves the snapping axis by distance and carries the drag on the other axis only if that axis
     * is free; a snapped other axis gets 0 so its held edge stays put.
     */
    private void moveViewMatrix(final Matrix matrix, final float x, final float y, final boolean isHorizontal, final float distance) {
        if (isHorizontal) {
            if (currentSnapSideV == SnapSide.NONE) {
                matrix.postTranslate(distance, y);
            } else {
                matrix.postTranslate(distance, 0);
            }
        } else {
            if (currentSnapSideH == SnapSide.NONE) {
                matrix.postTranslate(x, distance);
            } else {
                matrix.postTranslate(0, distance);
            }
        }
    }

    /**
     * Ties go to LEFT or TOP. For example, box 100..500 and image 95..520 give gaps 5 and 20, so
     * LEFT wins.
     */
    private SnapSide determineSnapSide(final RectForSnap boxRect, final RectForSnap imageRect, final boolean isHorizontal) {
        SnapSide snapSide1;
        SnapSide snapSide2;

        if (isHorizontal) {
            snapSide1 = SnapSide.LEFT;
            snapSide2 = SnapSide.RIGHT;
        } else {
            snapSide1 = SnapSide.TOP;
            snapSide2 = SnapSide.BOTTOM;
        }

        float diff1 = Math.abs(boxRect.get(snapSide1) - imageRect.get(snapSide1));
        float diff2 = Math.abs(boxRect.get(snapSide2) - imageRect.get(snapSide2));

        return diff1 <= diff2 ? snapSide1 : snapSide2;
    }

    /**
     * True only while both axes hold an edge, i.e. the image sits on a corner of the box.
     */
    public boolean isFitToCorner() {
        return currentSnapSideH != SnapSide.NONE && currentSnapSideV != SnapSide.NONE;
    }
}
