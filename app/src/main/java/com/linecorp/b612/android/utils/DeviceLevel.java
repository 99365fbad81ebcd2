package com.linecorp.b612.android.utils;

/**
 * 단말 LEVEL
 * B612의 단말 LEVEL 정책
 * NA(0) : 어떤 그룹에 속하지 못한 레벨
 * C(1) : LOW
 * B(2) : MID
 * A(3) : HIGH
 */
public enum DeviceLevel {
    /**
     * NA shares B_MID's 1.5 sticker scale.
     */
    NA(0, 1.5f),
    C_LOW(1, 1.0f),
    B_MID(2, 1.5f),
    A_HIGH(3, 2.0f);

    public final int level;
    public final float stickerScale;
    DeviceLevel(int value, float scale) {
        level = value;
        stickerScale = scale;
    }

    /**
     * Unknown ids fall back to NA, e.g. findLevelById(5) gives NA with scale 1.5.
     */
    public static DeviceLevel findLevelById(int targetLevel) {
        DeviceLevel result = NA;
        for(DeviceLevel level : DeviceLevel.values()) {
            if(level.level == targetLevel) {
                result = level;
            }
        }
        return result;
    }
}
