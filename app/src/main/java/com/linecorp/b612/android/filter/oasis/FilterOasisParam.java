package com.linecorp.b612.android.filter.oasis;

import android.graphics.RectF;

import com.linecorp.b612.android.filter.gpuimage.Rotation;
import com.linecorp.b612.android.filter.gpuimage.util.TextureRotationUtil;
import com.linecorp.b612.android.filter.oasis.utils.Size;
import com.nhn.android.common.image.filter.FilterParam;

import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.shooting.controller.FaceModel;

/**
 * Process-wide settings that the filters read while they are built and drawn (on the GL thread).
 */
public class FilterOasisParam {
    /** The whole frame, in 0..1 coordinates. */
    public static final RectF DEFAULT_RECT = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

    /** Posted on BusHolder.threadBus when the collage rect changes. */
    public static class CollageRectChanged {
    }

    /** 0 for a slow device: the filters leave out their bilateral smoothing pass. */
    public static int devicePerformanceType = 1;

    public static float bilateralTexelSpacing = 4.0f;
    public static float bilateralTexelSpacingAdjustFactor = 1.0f;
    public static float bilateralDistanceNormalize = 8.0f;
    public static float bilateralDistanceNormalizeAdjustFactor = 1.0f;

    /** Variant of a random filter (pattern, colour table or rotation), chosen per picture. */
    public static int patternId = 0;
    public static Size patternSize = new Size(0, 0);

    public static boolean debug = false;

    private static Rotation screenOrientation = Rotation.NORMAL;
    private static boolean collageMode = false;
    private static RectF collageRect = new RectF(DEFAULT_RECT);
    private static final FaceModel faceModel = new FaceModel();
    private static FilterParam filterParam;

    public static void setDebug(boolean debug) {
        FilterOasisParam.debug = debug;
    }

    public static Rotation getScreenOrientation() {
        return screenOrientation;
    }

    public static void setScreenOrientation(Rotation rotation) {
        screenOrientation = rotation;
        TextureRotationUtil.setScreenRotation(rotation);
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static FaceModel getFaceModel() {
        return faceModel;
    }

    public static void setCollageMode(boolean collageMode) {
        FilterOasisParam.collageMode = collageMode;
    }

    public static void setCollageRect(RectF rect) {
        collageRect = rect;
        BusHolder.threadBus.post(new CollageRectChanged());
    }

    /** Stickers fill the collage cell in collage mode, else the whole frame. */
    public static RectF getStickerCollageRect() {
        return collageMode ? collageRect : DEFAULT_RECT;
    }

    public static void setFilterParam(FilterParam param) {
        filterParam = param;
    }

    public static FilterParam getFilterParam() {
        return filterParam;
    }

    /**
     * How many variants a random filter has (patternId runs over 0..count-1). Pattern filters
     * pick a batch with patternId / 8 and one of the eight rotations with patternId % 8.
     */
    public static int getFilterRandomCount(FilterOasisList.FilterType type) {
        switch (type) {
            case _FILTER_Apple:
            case _FILTER_Rainbow:
                return 3;
            case _FILTER_Sapphire:
            case _FILTER_Peridot:
            case _FILTER_Ruby:
            case _FILTER_BW:
                return 2;
            case _FILTER_Dreamy:
                return 4;
            case _FILTER_Party:
                return 3 * 8;
            case _FILTER_Lovely:
            case _FILTER_Flower:
            case _FILTER_Beam:
            case _FILTER_Snow:
            case _FILTER_Grunge:
            case _FILTER_Paper:
            case _FILTER_MANGA:
                return 8;
            default:
                return 1;
        }
    }
}
