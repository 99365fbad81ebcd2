package jp.quatenex.linecamera.android.common.strategy;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Size and memory limits chosen once from the heap the VM gives the app: a small heap gets
 * smaller photos, fewer undo steps and smaller caches.
 */
public enum DeviceStrategy {
    LOW(2048, 1280, 1280, 5, 20),
    MIDDLE(3264, 1600, 1600, 10, 40),
    HIGH(4096, 2048, 2048, 15, 60);

    public static final DeviceStrategy strategy = select(Runtime.getRuntime().maxMemory());

    private final int maxTakeSize;
    private final int mediumSize;
    private final int maxEditSize;
    private final int beautyUndoSize;
    private final int imageCacheSize;

    DeviceStrategy(int maxTakeSize, int mediumSize, int maxEditSize, int beautyUndoSize, int imageCacheSize) {
        this.maxTakeSize = maxTakeSize;
        this.mediumSize = mediumSize;
        this.maxEditSize = maxEditSize;
        this.beautyUndoSize = beautyUndoSize;
        this.imageCacheSize = imageCacheSize;
    }

    static DeviceStrategy select(long maxHeapBytes) {
        long mb = maxHeapBytes / (1024 * 1024);
        if (mb < 96) {
            return LOW;
        } else if (mb < 256) {
            return MIDDLE;
        }
        return HIGH;
    }

    public int getMaxTakeSize() {
        return maxTakeSize;
    }

    public int getMaxSize(ResolutionType type) {
        return type.isHigh() ? maxTakeSize : mediumSize;
    }

    public int getMaxEditSize() {
        return maxEditSize;
    }

    public int getBeautyUndoSize() {
        return beautyUndoSize;
    }

    /** Entries of the small-image memory cache: half while editing, when the photo needs memory. */
    public int getDefaultImageMemoryCacheSize(boolean editing) {
        return editing ? imageCacheSize / 2 : imageCacheSize;
    }

    /** The longest side an image is loaded with for cropping: twice the screen, within the edit limit. */
    public static int getCropSourceMax(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screen = Math.max(metrics.widthPixels, metrics.heightPixels);
        return Math.min(screen * 2, strategy.maxTakeSize);
    }
}
