package com.linecorp.b612.android.filter.oasis;

/**
 * Settings of the out-focus blur passes.
 */
public class BlurParam {
    /** 1 makes the mask shaders tint the kept region so it can be seen; 0 for normal output. */
    public static int debug = 0;
}
