/*
 * Defines the fixed set of palette entries offered for collage colors, each bundling a Type, an
 * optional color int and up to two drawable resource ids in a ColorPaletteProperties. The nested
 * Type enum decides how an entry's thumbnail View is painted. Plain color types paint their color.
 * USER_PHOTO paints a caller-supplied bitmap. Every other type sets its thumbnail drawable as the
 * background, and GALLERY also gets a skin style applied. Declaration order sets each constant's
 * ordinal() and the order of values(), so moving a line changes both.
 */
package jp.quatenex.linecamera.android.edit.collage.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;

/**
 * 색상이 저장된 enum
 */
public enum ColorPaletteType {
    /**
     * GALLERY has no color and no second resource. Its thumbnail is drawn through the default
     * Type.updateThumbnail, which also applies the skin style for this type.
     */
    GALLERY(new ColorPaletteProperties(Type.GALLERY, null, R.drawable.collage_photography_img_skin_flat_skin_flat, 0)),
    /**
     * The constant keeps the spelling NO_BRODER while its Type is NO_BORDER. ColorPaletteUiType's
     * default updatePaletteDataList removes this entry, so only the two border UI types keep it.
     */
    NO_BRODER(new ColorPaletteProperties(Type.NO_BORDER, 0, R.drawable.text_color_effect_none_skin_flat, 0)),
    /**
     * Both resource ids are 0 because USER_PHOTO's Type override paints the bitmap passed to
     * updateThumbnail and never reads a resource id.
     */
    USER_PHOTO(new ColorPaletteProperties(Type.USER_PHOTO, null, 0, 0)),
    /**
     * SELECT_COLOR has no override, so its thumbnail is just the picker drawable set as the
     * background.
     */
    COLOR_PICKER(new ColorPaletteProperties(Type.SELECT_COLOR, null, R.drawable.camera_text_color_pickerbtn, 0)),

    /**
     * Each RESERVED_COLOR entry supplies an ARGB int and 0 for both resource ids, because
     * RESERVED_COLOR's updateThumbnail paints property.color and ignores resources. A new color
     * entry must pass a non-null color here.
     */
    COLOR01(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFFFFFFFF, 0, 0)),
    COLOR02(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFF888888, 0, 0)),
    COLOR03(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFF000000, 0, 0)),
    COLOR04(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFF412D12, 0, 0)),

    COLOR05(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFF9A816B, 0, 0)),
    COLOR06(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFFE72E44, 0, 0)),
    COLOR07(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFFFF6C00, 0, 0)),
    COLOR08(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFF009E25, 0, 0)),

    COLOR09(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFF098F94, 0, 0)),
    COLOR10(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFF0047D1, 0, 0)),
    COLOR11(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFF7820B9, 0, 0)),
    COLOR12(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFFAC4271, 0, 0)),

    COLOR13(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFFFB6593, 0, 0)),
    COLOR14(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFFFF2F00, 0, 0)),
    COLOR15(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFF53DA3F, 0, 0)),
    COLOR16(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFF0CF3C5, 0, 0)),

    COLOR17(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFF05ADD7, 0, 0)),
    COLOR18(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFFBC43BA, 0, 0)),
    COLOR19(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFFB15892, 0, 0)),
    COLOR20(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFFF9C5C7, 0, 0)),

    COLOR21(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFFFFFF91, 0, 0)),
    COLOR22(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFFC1FF44, 0, 0)),
    COLOR23(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFFABFFCF, 0, 0)),
    COLOR24(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFF50F5EF, 0, 0)),

    COLOR25(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFFE5CDFF, 0, 0)),
    COLOR26(new ColorPaletteProperties(Type.RESERVED_COLOR, 0xFFC590B2, 0, 0)),

    /**
     * Each pattern entry has no color; the third argument is the thumbnail drawable used by the
     * default updateThumbnail, and the fourth is a second drawable not read in this enum. The
     * numbers in the names are not in order; only the line order decides ordinal and values()
     * order.
     */
    PATTERN15(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb15, R.drawable.camera_draw_pattern15)),
    PATTERN16(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb16, R.drawable.camera_draw_pattern16)),
    PATTERN17(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb17, R.drawable.camera_draw_pattern17)),

    PATTERN12(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb12, R.drawable.camera_draw_pattern12)),
    PATTERN13(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb13, R.drawable.camera_draw_pattern13)),
    PATTERN14(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb14, R.drawable.camera_draw_pattern14)),

    PATTERN25(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb25, R.drawable.camera_draw_pattern25)),
    PATTERN24(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb24, R.drawable.camera_draw_pattern24)),

    PATTERN18(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb18, R.drawable.camera_draw_pattern18)),
    PATTERN19(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb19, R.drawable.camera_draw_pattern19)),

    PATTERN11(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb11, R.drawable.camera_draw_pattern11)),
    PATTERN20(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb20, R.drawable.camera_draw_pattern20)),

    PATTERN26(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb26, R.drawable.camera_draw_pattern26)),
    PATTERN27(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb27, R.drawable.camera_draw_pattern27)),

    PATTERN31(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb31, R.drawable.camera_draw_pattern31)),
    PATTERN30(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb30, R.drawable.camera_draw_pattern30)),

    PATTERN28(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb28, R.drawable.camera_draw_pattern28)),
    PATTERN29(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb29, R.drawable.camera_draw_pattern29)),

    PATTERN33(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb33, R.drawable.camera_draw_pattern33)),
    PATTERN35(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb35, R.drawable.camera_draw_pattern35)),

    PATTERN32(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb32, R.drawable.camera_draw_pattern32)),
    PATTERN34(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb34, R.drawable.camera_draw_pattern34)),

    PATTERN03(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb03, R.drawable.camera_draw_pattern03)),
    PATTERN04(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb04, R.drawable.camera_draw_pattern04)),
    PATTERN05(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb05, R.drawable.camera_draw_pattern05)),

    PATTERN06(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb06, R.drawable.camera_draw_pattern06)),
    PATTERN07(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb07, R.drawable.camera_draw_pattern07)),
    PATTERN08(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb08, R.drawable.camera_draw_pattern08)),

    PATTERN09(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb09, R.drawable.camera_draw_pattern09)),
    PATTERN10(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb10, R.drawable.camera_draw_pattern10)),

    PATTERN46(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb46, R.drawable.camera_draw_pattern46)),
    PATTERN47(new ColorPaletteProperties(Type.RESERVED_PATTERN, null, R.drawable.camera_draw_thumb47, R.drawable.camera_draw_pattern47)),
    /**
     * This lone semicolon ends the constant list so the nested enum, field and constructor can
     * follow.
     */
    ;


    /**
     * Each constant with a body overrides updateThumbnail for its own case. Constants without a
     * body fall back to the shared method below.
     */
    public enum Type {
        RESERVED_COLOR {
            @Override
            public void updateThumbnail(View iv, Bitmap userBitmap, Resources resource, ColorPaletteProperties property) {
                // The whole view background becomes the single color. No drawable resource is
                // involved.
                iv.setBackgroundColor(property.color);
            }
        },
        /**
         * No body, so a pattern thumbnail is drawn from thumbResourceId by the default method.
         */
        RESERVED_PATTERN,
        /**
         * It paints its thumbnail the same way as RESERVED_COLOR, and isColorType treats the two
         * types alike.
         */
        RESERVED_HSV_COLOR {
            @Override
            public void updateThumbnail(View iv, Bitmap userBitmap, Resources resource, ColorPaletteProperties property) {
                iv.setBackgroundColor(property.color);
            }
        },
        SELECT_COLOR,
        GALLERY,
        USER_PHOTO {
            // View.setBackgroundDrawable is deprecated, which is why the warning is suppressed
            // here.
            @SuppressWarnings("deprecation")
            @Override
            public void updateThumbnail(View iv, Bitmap userBitmap, Resources resource, ColorPaletteProperties property) {
                // Wrapping the bitmap with the given Resources lets BitmapDrawable use that
                // display's density. userBitmap and resource are only read in this override.
                iv.setBackgroundDrawable(new BitmapDrawable(resource, userBitmap));
            }
        },
        NO_BORDER;

        /**
         * This is the default for RESERVED_PATTERN, SELECT_COLOR, GALLERY and NO_BORDER. On
         * Android, a resource id of 0 passed to setBackgroundResource clears the background.
         */
        public void updateThumbnail(View iv, Bitmap userBitmap, Resources resource, ColorPaletteProperties property) {
            iv.setBackgroundResource(property.thumbResourceId);

            // Only GALLERY runs this extra skin step, and it runs after the background resource
            // has been set on the same view.
            if (this == GALLERY) {
                ResType.BG.apply(StyleGuide.FG02_09, iv);
            }
        }

        /**
         * Returns true for exactly the two types whose thumbnails are a flat color, RESERVED_COLOR
         * and RESERVED_HSV_COLOR.
         */
        public boolean isColorType() {
            return this == Type.RESERVED_COLOR || this == Type.RESERVED_HSV_COLOR;
        }
    }

    /**
     * Each enum constant is a single shared instance, so reassigning this public field, or
     * mutating the object it holds, is seen by every user of that constant.
     */
    public ColorPaletteProperties properties;

    private ColorPaletteType(ColorPaletteProperties property) {
        this.properties = property;
    }
}
