/*
 * Supplies fixed texture-coordinate tables for the four quarter turns and builds copies with
 * horizontal and vertical flips applied. getCurrentRotatedTextureCoordinate combines the screen
 * orientation, set through setScreenRotation, with a requested rotation before it looks up the
 * table.
 */
package com.linecorp.b612.android.filter.gpuimage.util;

import com.linecorp.b612.android.filter.gpuimage.Rotation;

/**
 * Texture coordinates for the four corners of the quad (same order as OpenGlUtils.CUBE) under each
 * rotation, optionally flipped.
 */
public class TextureRotationUtil {

    public static final float TEXTURE_NO_ROTATION[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    public static final float TEXTURE_ROTATED_90[] = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };
    public static final float TEXTURE_ROTATED_180[] = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };
    public static final float TEXTURE_ROTATED_270[] = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    /** Orientation of the screen, kept current by FilterOasisParam.setScreenOrientation. */
    private static volatile Rotation screenRotation = Rotation.NORMAL;

    private TextureRotationUtil() {
    }

    public static void setScreenRotation(Rotation rotation) {
        screenRotation = rotation;
    }

    public static float[] getRotation(final Rotation rotation, final boolean flipHorizontal,
                                      final boolean flipVertical) {
        float[] rotatedTex;
        switch (rotation) {
            case ROTATION_90:
            case ROTATION_90_FLIP:
                rotatedTex = TEXTURE_ROTATED_90;
                break;
            case ROTATION_180:
            case ROTATION_180_FLIP:
                rotatedTex = TEXTURE_ROTATED_180;
                break;
            case ROTATION_270:
            case ROTATION_270_FLIP:
                rotatedTex = TEXTURE_ROTATED_270;
                break;
            case NORMAL:
            case NORMAL_FLIP:
            default:
                rotatedTex = TEXTURE_NO_ROTATION;
                break;
        }
        // A *_FLIP rotation flips horizontally by itself. Asking for flipHorizontal as well
        // cancels that flip, because the two are XORed.
        boolean flipH = flipHorizontal ^ rotation.isFlipped();
        if (flipH) {
            rotatedTex = new float[]{
                    flip(rotatedTex[0]), rotatedTex[1],
                    flip(rotatedTex[2]), rotatedTex[3],
                    flip(rotatedTex[4]), rotatedTex[5],
                    flip(rotatedTex[6]), rotatedTex[7],
            };
        }
        // The vertical flip works on the copy that may already be flipped horizontally, e.g.
        // TEXTURE_NO_ROTATION becomes {0,0, 1,0, 0,1, 1,1}.
        if (flipVertical) {
            rotatedTex = new float[]{
                    rotatedTex[0], flip(rotatedTex[1]),
                    rotatedTex[2], flip(rotatedTex[3]),
                    rotatedTex[4], flip(rotatedTex[5]),
                    rotatedTex[6], flip(rotatedTex[7]),
            };
        }
        // Returning a copy keeps callers from changing the shared static tables, which rotatedTex
        // still points at when no flip was applied.
        return rotatedTex.clone();
    }

    /** Coordinates of the rotation combined with the current screen orientation. */
    public static float[] getCurrentRotatedTextureCoordinate(Rotation rotation, boolean flipVertical) {
        // screenRotation is volatile, so a change made on another thread is seen here.
        Rotation screen = screenRotation;
        // Each ordinal is reduced modulo 4 and the sum is wrapped, e.g. ordinals 3 and 2 give 1.
        int turns = (rotation.ordinal() % 4 + screen.ordinal() % 4) % 4;
        // Only the requested rotation's flip moves the index 4 further into Rotation.values(). The
        // screen's flip is dropped.
        Rotation combined = Rotation.values()[turns + (rotation.isFlipped() ? 4 : 0)];
        return getRotation(combined, false, flipVertical);
    }

    private static float flip(final float i) {
        // Table values are only 0 or 1, so this swaps them. Any other value becomes 0.
        return i == 0.0f ? 1.0f : 0.0f;
    }
}
