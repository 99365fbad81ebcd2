/*
 * Holds the data for a stamp animation: the pixel size of a layout plus an array of targets, each
 * with an X, a Y and a rotation that default to zero.
 */
package jp.quatenex.linecamera.android.edit.collage.model;

public class CollageStampAnimationProperties {
    /**
     * Mutable value holder for one target; the no-argument constructor leaves all three values at
     * 0.
     */
    public static class TargetProperties {
        public float targetX = 0;
        public float targetY = 0;
        public float targetRotation = 0;

        public TargetProperties() {
        }

        public TargetProperties(float targetX, float targetY, float targetRotation) {
            this.targetX = targetX;
            this.targetY = targetY;
            this.targetRotation = targetRotation;
        }
    }

    public int layoutWidth;
    public int layoutHeight;
    /**
     * The only constructor replaces this three-slot array with the caller's array, so the length
     * and contents actually used come from the caller.
     */
    public TargetProperties[] targetProperties = new TargetProperties[3];

    public CollageStampAnimationProperties(int layoutWidth, int layoutHeight,
                                           TargetProperties[] targetProperties) {
        super();
        this.layoutWidth = layoutWidth;
        this.layoutHeight = layoutHeight;
        this.targetProperties = targetProperties;
    }
}
