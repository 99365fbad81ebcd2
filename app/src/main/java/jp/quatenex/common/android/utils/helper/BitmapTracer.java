package jp.quatenex.common.android.utils.helper;

/**
 * Marks an object that holds bitmaps for a memory trace (debug builds); it carries no state.
 */
public class BitmapTracer {
}
