package jp.quatenex.common.android.utils.widget;

import android.view.View;

import java.util.List;

/**
 * Keeps the degree a view is drawn at and moves it to the target orientation, a step per frame
 * when animated. The view calls updateCurrentDegreeAndView while drawing and rotates its canvas by
 * the degree it returns.
 */
public class RotatableHelper {

    static final int DEGREE_PER_FRAME = 15;

    private final View view;
    private int currentDegree;
    private int targetDegree;
    private boolean clockwise;

    public RotatableHelper(View view) {
        this.view = view;
    }

    public static void setOrientation(List<? extends Rotatable> rotatables, int degree, boolean animation) {
        for (Rotatable rotatable : rotatables) {
            if (rotatable != null) {
                rotatable.setOrientation(degree, animation);
            }
        }
    }

    public void setOrientation(int degree, boolean animation) {
        int target = ((degree % 360) + 360) % 360;
        if (target == targetDegree) {
            return;
        }
        targetDegree = target;
        if (animation) {
            int diff = (targetDegree - currentDegree + 360) % 360;
            clockwise = diff <= 180;
        } else {
            currentDegree = targetDegree;
        }
        view.invalidate();
    }

    /**
     * Moves the drawn degree one step toward the target and asks for another frame until it is
     * reached.
     * @return the degree to draw at now
     */
    public int updateCurrentDegreeAndView() {
        if (currentDegree != targetDegree) {
            int remaining = clockwise ? (targetDegree - currentDegree + 360) % 360 : (currentDegree - targetDegree + 360) % 360;
            int step = Math.min(DEGREE_PER_FRAME, remaining);
            currentDegree = ((clockwise ? currentDegree + step : currentDegree - step) + 360) % 360;
            view.invalidate();
        }
        return currentDegree;
    }
}
