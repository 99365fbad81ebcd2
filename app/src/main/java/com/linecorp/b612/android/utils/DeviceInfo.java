package com.linecorp.b612.android.utils;

import android.os.Build;

/**
 * What the filters need to know about the device they run on.
 */
public class DeviceInfo {
    /** Texture size assumed before the GL limit has been read. */
    public static final int DEFAULT_TEXTURE_SIZE = 2048;

    public enum MediaCodecDecoderType {
        HW_DECODER, SW_DECODER
    }

    /**
     * GPUs with low-precision float in fragment shaders (Mali-400 class) show banding with a wide
     * blur; the hardware name tells them apart.
     */
    public static boolean hasGPUFloatingIssue() {
        String hw = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase();
        return hw.startsWith("mt65") || hw.contains("exynos4");
    }
}
