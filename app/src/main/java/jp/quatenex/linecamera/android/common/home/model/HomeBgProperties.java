/*
 * Defines a fixed catalogue of 50 HomeBgGridItem entries in array order. There is one SKIN entry,
 * one GALLERY entry, eight COLOR entries, two CROP entries and 38 PATTERN entries. Each entry
 * pairs a BgItemType with drawable resource ids and plain ints. The class has no methods, so
 * callers read the static array directly. The SKIN entry's leading value, -1, is the same number
 * that HomeBackground starts its selected value at and that MigrationHelper tests for.
 */
package jp.quatenex.linecamera.android.common.home.model;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.home.background.HomeBgGridItem;
import jp.quatenex.linecamera.android.common.home.background.HomeBgGridItem.BgItemType;
import jp.quatenex.linecamera.android.common.home.background.HomeBgGridItem.PatternType;

/**
 * The class declares no constructor, so Java supplies a public no-argument one. Instances would
 * carry no state, because the only member is the static array. Any change to the catalogue is made
 * by editing the array literal below, and that change reaches every reader of the field at once.
 */
public class HomeBgProperties {
    /**
     * Leading values run -1, then 0, then 5 through 52 with no gaps, so 1 to 4 never appear.
     * Trailing values run -3, -2, then 4 through 51. From the third entry on, each trailing value
     * is one less than its leading value; for example, leading 14 pairs with trailing 13. Also
     * from the third entry on, array index i holds leading value i+3: index 2 holds 5 and index 49
     * holds 52. Inserting or moving an entry therefore shifts every later index. Only the
     * leading-5 PATTERN entry uses six arguments; it adds a second drawable and
     * PatternType.VERTICAL_STRETCH.ordinal() before its trailing 4. COLOR entries pass a plain int
     * in the fourth position, where PATTERN and CROP entries pass a second drawable id and SKIN
     * and GALLERY pass 0.
     */
    public static final HomeBgGridItem BACKGROUD_ITEMS[] = {
        new HomeBgGridItem(-1, BgItemType.SKIN, R.drawable.camera_home_pattern_default_skin_flat, 0, -3),
        new HomeBgGridItem(0, BgItemType.GALLERY, R.drawable.camera_home_pattern_gallery, 0, -2),
        new HomeBgGridItem(5, BgItemType.PATTERN, R.drawable.camera_home_pattern_simple,R.drawable.camera_home_bg_simple, PatternType.VERTICAL_STRETCH.ordinal(), 4),
        new HomeBgGridItem(6, BgItemType.COLOR, R.drawable.camera_home_pattern01, -1, 5),
        new HomeBgGridItem(7, BgItemType.COLOR, R.drawable.camera_home_pattern02, -920843, 6),
        new HomeBgGridItem(8, BgItemType.COLOR, R.drawable.camera_home_pattern03, -396565, 7),
        new HomeBgGridItem(9, BgItemType.COLOR, R.drawable.camera_home_pattern04, -263440, 8),
        new HomeBgGridItem(10, BgItemType.COLOR, R.drawable.camera_home_pattern05, -985360, 9),
        new HomeBgGridItem(11, BgItemType.COLOR, R.drawable.camera_home_pattern06, -397579, 10),
        new HomeBgGridItem(12, BgItemType.COLOR, R.drawable.camera_home_pattern07, -332823, 11),
        new HomeBgGridItem(13, BgItemType.COLOR, R.drawable.camera_home_pattern08, -16777216, 12),
        new HomeBgGridItem(14, BgItemType.PATTERN, R.drawable.camera_home_pattern09, R.drawable.camera_draw_thumb36, 13),
        new HomeBgGridItem(15, BgItemType.PATTERN, R.drawable.camera_home_pattern10, R.drawable.camera_draw_thumb37, 14),
        new HomeBgGridItem(16, BgItemType.PATTERN, R.drawable.camera_home_pattern11, R.drawable.camera_draw_thumb38, 15),
        new HomeBgGridItem(17, BgItemType.PATTERN, R.drawable.camera_home_pattern12, R.drawable.camera_draw_thumb39, 16),
        new HomeBgGridItem(18, BgItemType.PATTERN, R.drawable.camera_home_pattern13, R.drawable.camera_draw_thumb40,17),
        new HomeBgGridItem(19, BgItemType.CROP, R.drawable.camera_home_pattern14, R.drawable.camera_draw_pattern22, 18),
        new HomeBgGridItem(20, BgItemType.PATTERN, R.drawable.camera_home_pattern15, R.drawable.camera_draw_pattern15,19),
        new HomeBgGridItem(21, BgItemType.PATTERN, R.drawable.camera_home_pattern16, R.drawable.camera_draw_pattern16,20),
        new HomeBgGridItem(22, BgItemType.PATTERN, R.drawable.camera_home_pattern17, R.drawable.camera_draw_pattern17,21),
        new HomeBgGridItem(23, BgItemType.CROP, R.drawable.camera_home_pattern18, R.drawable.camera_draw_pattern23,22),
        new HomeBgGridItem(24, BgItemType.PATTERN, R.drawable.camera_home_pattern19, R.drawable.camera_draw_pattern12,23),
        new HomeBgGridItem(25, BgItemType.PATTERN, R.drawable.camera_home_pattern20, R.drawable.camera_draw_pattern13,24),
        new HomeBgGridItem(26, BgItemType.PATTERN, R.drawable.camera_home_pattern21, R.drawable.camera_draw_pattern14,25),
        new HomeBgGridItem(27, BgItemType.PATTERN, R.drawable.camera_home_pattern22, R.drawable.camera_draw_pattern25,26),
        new HomeBgGridItem(28,BgItemType.PATTERN, R.drawable.camera_home_pattern23, R.drawable.camera_draw_pattern24,27),
        new HomeBgGridItem(29,BgItemType.PATTERN, R.drawable.camera_home_pattern24, R.drawable.camera_draw_pattern18,28),
        new HomeBgGridItem(30,BgItemType.PATTERN, R.drawable.camera_home_pattern25, R.drawable.camera_draw_pattern19,29),
        new HomeBgGridItem(31,BgItemType.PATTERN, R.drawable.camera_home_pattern26, R.drawable.camera_draw_pattern11,30),
        new HomeBgGridItem(32,BgItemType.PATTERN, R.drawable.camera_home_pattern27, R.drawable.camera_draw_pattern20,31),
        new HomeBgGridItem(33,BgItemType.PATTERN, R.drawable.camera_home_pattern28, R.drawable.camera_draw_pattern26,32),
        new HomeBgGridItem(34,BgItemType.PATTERN, R.drawable.camera_home_pattern29, R.drawable.camera_draw_pattern27,33),
        new HomeBgGridItem(35,BgItemType.PATTERN, R.drawable.camera_home_pattern30, R.drawable.camera_draw_pattern31,34),
        new HomeBgGridItem(36,BgItemType.PATTERN, R.drawable.camera_home_pattern31, R.drawable.camera_draw_pattern30,35),
        new HomeBgGridItem(37,BgItemType.PATTERN, R.drawable.camera_home_pattern32, R.drawable.camera_draw_pattern28, 36),
        new HomeBgGridItem(38,BgItemType.PATTERN, R.drawable.camera_home_pattern33, R.drawable.camera_draw_pattern29,37),
        new HomeBgGridItem(39,BgItemType.PATTERN, R.drawable.camera_home_pattern34, R.drawable.camera_draw_pattern33,38),
        new HomeBgGridItem(40,BgItemType.PATTERN, R.drawable.camera_home_pattern35, R.drawable.camera_draw_pattern35,39),
        new HomeBgGridItem(41,BgItemType.PATTERN, R.drawable.camera_home_pattern36, R.drawable.camera_draw_pattern32,40),
        new HomeBgGridItem(42,BgItemType.PATTERN, R.drawable.camera_home_pattern37, R.drawable.camera_draw_pattern34,41),
        new HomeBgGridItem(43,BgItemType.PATTERN, R.drawable.camera_home_pattern38, R.drawable.camera_draw_pattern03,42),
        new HomeBgGridItem(44,BgItemType.PATTERN, R.drawable.camera_home_pattern39, R.drawable.camera_draw_pattern04,43),
        new HomeBgGridItem(45,BgItemType.PATTERN, R.drawable.camera_home_pattern40, R.drawable.camera_draw_pattern05,44),
        new HomeBgGridItem(46,BgItemType.PATTERN, R.drawable.camera_home_pattern41, R.drawable.camera_draw_pattern06,45),
        new HomeBgGridItem(47,BgItemType.PATTERN, R.drawable.camera_home_pattern42, R.drawable.camera_draw_pattern07,46),
        new HomeBgGridItem(48,BgItemType.PATTERN, R.drawable.camera_home_pattern43, R.drawable.camera_draw_pattern08,47),
        new HomeBgGridItem(49,BgItemType.PATTERN, R.drawable.camera_home_pattern44, R.drawable.camera_draw_pattern09,48),
        new HomeBgGridItem(50,BgItemType.PATTERN, R.drawable.camera_home_pattern45, R.drawable.camera_draw_pattern10,49),
        new HomeBgGridItem(51,BgItemType.PATTERN, R.drawable.camera_home_pattern46, R.drawable.camera_draw_pattern46, 50),
        new HomeBgGridItem(52,BgItemType.PATTERN, R.drawable.camera_home_pattern47, R.drawable.camera_draw_pattern47, 51)
    };
}
