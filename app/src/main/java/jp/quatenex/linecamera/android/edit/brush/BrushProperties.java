/*
 * Static tables of brush grid items, one public array per brush group, built once when the class
 * loads and with no methods or state of their own. Every group has the same form: a header item
 * made from a section id, a display name and VERSION, then one or more brush items that repeat
 * that id as their first argument. Brush items come in two constructor shapes: the colour shape
 * (effect type, code, thumbnail, three 0xAARRGGBB values, 0, a second code) and the image shape
 * (effect type, code, thumbnail, further drawable ids and zeros, two booleans, a second code).
 */
package jp.quatenex.linecamera.android.edit.brush;

import jp.quatenex.linecamera.android.R;

/**
 * The built-in brushes, one array per group. Entry 0 of each array is the group's section header
 * (separator); the brushes follow. Section ids are those of GenericSectionType's BRUSH_ entries. Thumbnails and pattern images are the app's drawables.
 */
public class BrushProperties {

    /**
     * Passed to every header item, so each group carries the same version, and changing it touches
     * all groups at once.
     */
    static final int VERSION = 1;

    /**
     * The first two entries use their own thumbnail drawables. The rest share brush_thumb_effect
     * and differ only in the first colour value, so the colour, not the image, tells them apart.
     */
    public static final BrushGridItem[] DEFAULT_BRUSH_TYPE = {
            new BrushGridItem(2, "Basic", VERSION),
            new BrushGridItem(2, BrushEffectType.DEFAULT, "simple_01_01", R.drawable.simple_01_01, 0xFFFFFFFF, 0x00000000, 0x00000000, 0, "simple_01_01"),
            new BrushGridItem(2, BrushEffectType.DEFAULT, "simple_01_12", R.drawable.simple_01_12, 0xFF000000, 0x00000000, 0x00000000, 0, "simple_01_12"),
            new BrushGridItem(2, BrushEffectType.DEFAULT, "simple_01_02", R.drawable.brush_thumb_effect, 0xFFFF4040, 0x00000000, 0x00000000, 0, "simple_01_02"),
            new BrushGridItem(2, BrushEffectType.DEFAULT, "simple_01_03", R.drawable.brush_thumb_effect, 0xFF3070FF, 0x00000000, 0x00000000, 0, "simple_01_03")
    };

    /**
     * From this group on, the third colour value is set for most colour-shape brushes, while the
     * basic, see-through and dashed-line entries leave it as 0x00000000.
     */
    public static final BrushGridItem[] BORDER_BRUSH_TYPE = {
            new BrushGridItem(3, "Border", VERSION),
            new BrushGridItem(3, BrushEffectType.BORDER, "border_01", R.drawable.brush_thumb_effect, 0xFFFFFFFF, 0x00000000, 0xFF000000, 0, "border_01"),
            new BrushGridItem(3, BrushEffectType.BORDER, "border_02", R.drawable.brush_thumb_effect, 0xFFFFE040, 0x00000000, 0xFFFF4040, 0, "border_02")
    };

    public static final BrushGridItem[] SHADOW_BRUSH_TYPE = {
            new BrushGridItem(4, "Shadow", VERSION),
            new BrushGridItem(4, BrushEffectType.SHADOW, "shadow_01", R.drawable.brush_thumb_effect, 0xFFFFFFFF, 0x00000000, 0x80000000, 0, "shadow_01")
    };

    /**
     * Unlike the other colour-shape brushes here, this one's first colour has an alpha byte of
     * 0x80 rather than 0xFF.
     */
    public static final BrushGridItem[] SEE_THROUGH_BRUSH_TYPE = {
            new BrushGridItem(5, "See-through", VERSION),
            new BrushGridItem(5, BrushEffectType.SEE_THROUGH, "see_through_01", R.drawable.brush_thumb_effect, 0x80FFFFFF, 0x00000000, 0x00000000, 0, "see_through_01")
    };

    /**
     * Section ids don't follow array order: this group uses 17, placed between 5 and 6, so code
     * that looks groups up must go by id rather than by position.
     */
    public static final BrushGridItem[] BEAM_BRUSH_TYPE = {
            new BrushGridItem(17, "Beam", VERSION),
            new BrushGridItem(17, BrushEffectType.BEAM, "beam_01", R.drawable.brush_thumb_effect, 0xFFFFFFFF, 0x00000000, 0xFF40C0FF, 0, "beam_01")
    };

    public static final BrushGridItem[] NEON_BRUSH_TYPE = {
            new BrushGridItem(6, "Neon", VERSION),
            new BrushGridItem(6, BrushEffectType.NEON, "neon_01", R.drawable.brush_thumb_effect, 0xFFFFFFFF, 0x00000000, 0xFFFF40C0, 0, "neon_01")
    };

    public static final BrushGridItem[] INNER_BRUSH_TYPE = {
            new BrushGridItem(7, "Inner", VERSION),
            new BrushGridItem(7, BrushEffectType.INNER, "inner_01", R.drawable.brush_thumb_effect, 0xFFFFFFFF, 0x00000000, 0xFF30A030, 0, "inner_01")
    };

    /**
     * The only colour-shape brush whose second colour value is not 0x00000000.
     */
    public static final BrushGridItem[] IN_OUT_BRUSH_TYPE = {
            new BrushGridItem(8, "In-out", VERSION),
            new BrushGridItem(8, BrushEffectType.IN_OUT, "in_out_01", R.drawable.brush_thumb_effect, 0xFFFFFFFF, 0xFF000000, 0xFFFFE040, 0, "in_out_01")
    };

    /**
     * The first image-shape brush. Pattern, pin dot, polka dot, leopard, zebra and giraffe repeat
     * these arguments exactly, thumbnail brush_thumb_pattern and brush_pattern_01 with both
     * booleans false, so only the section id, effect type and code strings set them apart.
     */
    public static final BrushGridItem[] GLITTER_BRUSH_TYPE = {
            new BrushGridItem(12, "Glitter", VERSION),
            new BrushGridItem(12, BrushEffectType.GLITTER, "glitter_01", R.drawable.brush_thumb_pattern, 0, R.drawable.brush_pattern_01, 0, 0, 0, false, false, "glitter_01")
    };

    public static final BrushGridItem[] DASHED_LINE_BRUSH_TYPE = {
            new BrushGridItem(13, "Dashed line", VERSION),
            new BrushGridItem(13, BrushEffectType.DASHED_LINE, "dashed_line_01", R.drawable.brush_thumb_effect, 0xFFFFFFFF, 0x00000000, 0x00000000, 0, "dashed_line_01")
    };

    public static final BrushGridItem[] DASH_BRUSH_TYPE = {
            new BrushGridItem(14, "Dash", VERSION),
            new BrushGridItem(14, BrushEffectType.DASH, "dash_01", R.drawable.brush_thumb_effect, 0xFFFFFFFF, 0x00000000, 0xFF000000, 0, "dash_01")
    };

    public static final BrushGridItem[] PATTERN_BRUSH_TYPE = {
            new BrushGridItem(9, "Pattern", VERSION),
            new BrushGridItem(9, BrushEffectType.PATTERN, "pattern_01", R.drawable.brush_thumb_pattern, 0, R.drawable.brush_pattern_01, 0, 0, 0, false, false, "pattern_01")
    };

    public static final BrushGridItem[] PIN_DOT_BRUSH_TYPE = {
            new BrushGridItem(10, "Pin dot", VERSION),
            new BrushGridItem(10, BrushEffectType.PIN_DOT, "pin_dot_01", R.drawable.brush_thumb_pattern, 0, R.drawable.brush_pattern_01, 0, 0, 0, false, false, "pin_dot_01")
    };

    /**
     * The code string keeps the spelling "polk_dot_01" for both codes even though the effect type
     * is POLKA_DOT; any lookup by code must use that exact text.
     */
    public static final BrushGridItem[] POLK_DOT_BRUSH_TYPE = {
            new BrushGridItem(11, "Polka dot", VERSION),
            new BrushGridItem(11, BrushEffectType.POLKA_DOT, "polk_dot_01", R.drawable.brush_thumb_pattern, 0, R.drawable.brush_pattern_01, 0, 0, 0, false, false, "polk_dot_01")
    };

    public static final BrushGridItem[] LEOPARD_BRUSH_TYPE = {
            new BrushGridItem(20, "Leopard", VERSION),
            new BrushGridItem(20, BrushEffectType.LEOPARD, "leopard_01", R.drawable.brush_thumb_pattern, 0, R.drawable.brush_pattern_01, 0, 0, 0, false, false, "leopard_01")
    };

    /**
     * Zebra is listed before giraffe here but has the higher section id, 22 against 21.
     */
    public static final BrushGridItem[] ZEBRA_BRUSH_TYPE = {
            new BrushGridItem(22, "Zebra", VERSION),
            new BrushGridItem(22, BrushEffectType.ZEBRA, "zebra_01", R.drawable.brush_thumb_pattern, 0, R.drawable.brush_pattern_01, 0, 0, 0, false, false, "zebra_01")
    };

    public static final BrushGridItem[] GIRAFFE_BRUSH_TYPE = {
            new BrushGridItem(21, "Giraffe", VERSION),
            new BrushGridItem(21, BrushEffectType.GIRAFFE, "giraffe_01", R.drawable.brush_thumb_pattern, 0, R.drawable.brush_pattern_01, 0, 0, 0, false, false, "giraffe_01")
    };

    /**
     * The rolling groups pass brush_thumb_pattern twice, add the two roll drawables brush_roll_01
     * and brush_roll_02, and set the second boolean to true, unlike every other image-shape brush.
     * Their ids are 23, 15, 16, 18 and 19 in array order.
     */
    public static final BrushGridItem[] ROLLING_LINE_BRUSH_TYPE = {
            new BrushGridItem(23, "Line", VERSION),
            new BrushGridItem(23, BrushEffectType.ROLLING_LINE, "rolling_line_01", R.drawable.brush_thumb_pattern, R.drawable.brush_thumb_pattern, R.drawable.brush_roll_01, R.drawable.brush_roll_02, 0, 0, false, true, "rolling_line_01")
    };

    public static final BrushGridItem[] ROLLING_HEART_BRUSH_TYPE = {
            new BrushGridItem(15, "Heart", VERSION),
            new BrushGridItem(15, BrushEffectType.ROLLING_HEART, "rolling_heart_01", R.drawable.brush_thumb_pattern, R.drawable.brush_thumb_pattern, R.drawable.brush_roll_01, R.drawable.brush_roll_02, 0, 0, false, true, "rolling_heart_01")
    };

    /**
     * The effect type constant is spelled ROLLING_START while the code strings say "star". Use
     * both exactly as written.
     */
    public static final BrushGridItem[] ROLLING_STAR_BRUSH_TYPE = {
            new BrushGridItem(16, "Star", VERSION),
            new BrushGridItem(16, BrushEffectType.ROLLING_START, "rolling_star_01", R.drawable.brush_thumb_pattern, R.drawable.brush_thumb_pattern, R.drawable.brush_roll_01, R.drawable.brush_roll_02, 0, 0, false, true, "rolling_star_01")
    };

    public static final BrushGridItem[] ROLLING_NOTE_BRUSH_TYPE = {
            new BrushGridItem(18, "Note", VERSION),
            new BrushGridItem(18, BrushEffectType.ROLLING_NOTE, "rolling_note_01", R.drawable.brush_thumb_pattern, R.drawable.brush_thumb_pattern, R.drawable.brush_roll_01, R.drawable.brush_roll_02, 0, 0, false, true, "rolling_note_01")
    };

    public static final BrushGridItem[] ROLLING_STEP_BRUSH_TYPE = {
            new BrushGridItem(19, "Step", VERSION),
            new BrushGridItem(19, BrushEffectType.ROLLING_STEP, "rolling_step_01", R.drawable.brush_thumb_pattern, R.drawable.brush_thumb_pattern, R.drawable.brush_roll_01, R.drawable.brush_roll_02, 0, 0, false, true, "rolling_step_01")
    };
}
