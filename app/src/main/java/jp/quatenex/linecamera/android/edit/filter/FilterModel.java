/*
 * Defines the photo filters the editor offers as a fixed set of enum constants, each pairing a
 * rendering filter type with its label, thumbnail, numeric id, stat name, category, default
 * opacity, version code and random-weight settings. Each constant is assembled through a private
 * fluent Builder whose fields the constructor copies. Filters marked random also carry a
 * per-constant random parameter that is rolled once when the enum is initialised and can be
 * re-rolled or overwritten later. The static build method turns a stored id and random parameter
 * back into a constant, falling back to ORIGINAL when the id is unknown.
 */
package jp.quatenex.linecamera.android.edit.filter;

import com.linecorp.b612.android.filter.oasis.FilterOasisList.FilterType;
import com.linecorp.b612.android.filter.oasis.FilterOasisParam;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.VersionAwareType;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.util.RandomUtil;

/**
 * Each constant sets only the Builder calls it needs and keeps the Builder defaults for the rest.
 * Declaration order fixes the order of values(), which build scans, and it is independent of the
 * ids: they are not sequential, and the fourteenth category sits between the tenth and the
 * eleventh.
 */
public enum FilterModel implements VersionAwareType {
    // first category
    ORIGINAL(new Builder(FilterType._FILTER_None, R.string.filter_original, R.drawable.filter_thumb_original)
            .id(0).nStatName("original").defaultRandomWeight(10).category(FilterCategory.CATEGORY01)),
    /**
     * Setting id and category explicitly here matches the Builder defaults (id 0 would clash with
     * ORIGINAL, and CATEGORY01 is the default anyway), so any constant that drops its id(...) call
     * would collide with ORIGINAL's id of 0.
     */
    CLEAR(new Builder(FilterType._FILTER_Clear, R.string.filter_clear, R.drawable.filter_thumb_clear)
            .id(18).nStatName("clear").defaultRandomWeight(4).category(FilterCategory.CATEGORY01)),
    // second category
    FAIRY_TALE(new Builder(FilterType._FILTER_FairyTale, R.string.filter_fairyTale, R.drawable.filter_thumb_fairytale)
            .id(8).nStatName("fairytale").defaultRandomWeight(10).isB612Filter(true).category(FilterCategory.CATEGORY02)),
    NATURAL(new Builder(FilterType._FILTER_Natural, R.string.filter_natural, R.drawable.filter_thumb_natural)
            .id(1).nStatName("natural").defaultRandomWeight(4).category(FilterCategory.CATEGORY02)),
    STAR(new Builder(FilterType._FILTER_Star, R.string.filter_star, R.drawable.filter_thumb_stars)
            .id(2).nStatName("stars").defaultRandomWeight(4).category(FilterCategory.CATEGORY02)),
    // third category
    BABY(new Builder(FilterType._FILTER_Baby, R.string.filter_baby, R.drawable.filter_thumb_baby)
            .id(51).nStatName("baby").defaultRandomWeight(4).category(FilterCategory.CATEGORY03)),
    BEAUTY(new Builder(FilterType._FILTER_Beauty, R.string.filter_beauty, R.drawable.filter_thumb_beauty)
            .id(19).nStatName("beauty").defaultRandomWeight(4).category(FilterCategory.CATEGORY03)),
    HEALTHY(new Builder(FilterType._FILTER_Healthy, R.string.filter_healthy, R.drawable.filter_thumb_healthy)
            .id(21).nStatName("healthy").defaultRandomWeight(4).category(FilterCategory.CATEGORY03)),
    AQUA(new Builder(FilterType._FILTER_Aqua, R.string.filter_aqua, R.drawable.filter_thumb_aqua)
            .id(9).nStatName("aqua").defaultRandomWeight(4).category(FilterCategory.CATEGORY03)),
    /**
     * First constant with isRandom(true). Its maxRandom comes from
     * FilterOasisParam.getFilterRandomCount while the enum is being initialised, and the
     * constructor asserts it is greater than 1. Any constant marked random must therefore also
     * call maxRandom with a count of at least 2.
     */
    APPLE(new Builder(FilterType._FILTER_Apple, R.string.filter_apple, R.drawable.filter_thumb_apple)
            .id(12).nStatName("apple").defaultRandomWeight(4).isRandom(true).maxRandom(FilterOasisParam.getFilterRandomCount(FilterType._FILTER_Apple)).isB612Filter(true).category(FilterCategory.CATEGORY03)),
    /**
     * versionCode(102) is what getVersionCode reports for this constant; a constant without a
     * versionCode call reports the Builder default of 0.
     */
    PURE(new Builder(FilterType._FILTER_Pure, R.string.filter_pure, R.drawable.filter_thumb_pure)
            .id(61).nStatName("pure").versionCode(102).defaultRandomWeight(4).category(FilterCategory.CATEGORY03)),
    GOODBYE(new Builder(FilterType._FILTER_Goodbye, R.string.filter_goodbye, R.drawable.filter_thumb_goodbye)
            .id(62).nStatName("goodbye").versionCode(102).defaultRandomWeight(4).isB612Filter(true).category(FilterCategory.CATEGORY03)),
    YOUNG(new Builder(FilterType._FILTER_Young, R.string.filter_young, R.drawable.filter_thumb_young)
            .id(63).nStatName("young").versionCode(102).defaultRandomWeight(4).category(FilterCategory.CATEGORY03)),
    // fourth category
    DELICIOUS(new Builder(FilterType._FILTER_Delicious, R.string.filter_delicious, R.drawable.filter_thumb_delicious)
            .id(20).nStatName("delicious").defaultOpacity(FilterOpacity.PERCENT_80).defaultRandomWeight(4).category(FilterCategory.CATEGORY04)),
    /**
     * PERCENT_80 becomes both defaultOpacity and the starting value of the mutable opacity field;
     * constants without defaultOpacity start at PERCENT_100.
     */
    SWEETS(new Builder(FilterType._FILTER_Sweet, R.string.filter_sweets, R.drawable.filter_thumb_sweets)
            .id(23).nStatName("sweets").defaultOpacity(FilterOpacity.PERCENT_80).defaultRandomWeight(4).category(FilterCategory.CATEGORY04)),
    /**
     * DINNER is the only constant that sets secondaryThumbDrawableRes, and getThumbDrawableRes
     * compares against DINNER by identity. Giving another constant a secondary thumbnail therefore
     * has no effect unless that method is changed too.
     */
    DINNER(new Builder(FilterType._FILTER_Dinner, R.string.filter_dinner, R.drawable.filter_thumb_dinner)
            .id(60).versionCode(99).nStatName("dinner").defaultOpacity(FilterOpacity.PERCENT_80).defaultRandomWeight(4).category(FilterCategory.CATEGORY04)
            .secondaryThumbDrawableRes(R.drawable.filter_thumb_dinner2)),
    KITCHEN(new Builder(FilterType._FILTER_Kitchen, R.string.filter_kitchen, R.drawable.filter_thumb_kitchen)
            .id(64).nStatName("kitchen").versionCode(107).defaultRandomWeight(4).category(FilterCategory.CATEGORY04)),
    // fifth category
    SUNRISE(new Builder(FilterType._FILTER_Sunrise, R.string.filter_sunrise, R.drawable.filter_thumb_sunrise)
            .id(24).nStatName("sunrise").defaultRandomWeight(4).category(FilterCategory.CATEGORY05)),
    SUNSET(new Builder(FilterType._FILTER_Sunset, R.string.filter_sunset, R.drawable.filter_thumb_sunset)
            .id(25).nStatName("sunset").defaultRandomWeight(4).category(FilterCategory.CATEGORY05)),
    DAYLIGHT(new Builder(FilterType._FILTER_Daylight, R.string.filter_daylight, R.drawable.filter_thumb_daylight)
            .id(3).nStatName("daylight").defaultRandomWeight(4).category(FilterCategory.CATEGORY05)),
    WHITE_CAT(new Builder(FilterType._FILTER_Whitecat, R.string.filter_white_cat, R.drawable.filter_thumb_whitecat)
            .id(26).nStatName("whitecat").defaultOpacity(FilterOpacity.PERCENT_80).defaultRandomWeight(4).category(FilterCategory.CATEGORY05)),
    BLACK_CAT(new Builder(FilterType._FILTER_Blackcat, R.string.filter_black_cat, R.drawable.filter_thumb_blackcat)
            .id(52).nStatName("blackcat").defaultOpacity(FilterOpacity.PERCENT_80).defaultRandomWeight(4).category(FilterCategory.CATEGORY05)),
    // sixth category
    SAKURA(new Builder(FilterType._FILTER_Sakura, R.string.filter_sakura, R.drawable.filter_thumb_sakura)
            .id(22).nStatName("sakura").defaultOpacity(FilterOpacity.PERCENT_80).defaultRandomWeight(3).category(FilterCategory.CATEGORY06)),
    ROSE(new Builder(FilterType._FILTER_Rose, R.string.filter_rose, R.drawable.filter_thumb_rose)
            .id(7).nStatName("rose").defaultRandomWeight(3).category(FilterCategory.CATEGORY06)),
    ROMANCE(new Builder(FilterType._FILTER_Romance, R.string.filter_romance, R.drawable.filter_thumb_romance)
            .id(35).nStatName("romance").defaultOpacity(FilterOpacity.PERCENT_80).defaultRandomWeight(3).category(FilterCategory.CATEGORY06)),
    WARM(new Builder(FilterType._FILTER_Warm, R.string.filter_warm, R.drawable.filter_thumb_warm)
            .id(37).nStatName("warm").defaultOpacity(FilterOpacity.PERCENT_80).defaultRandomWeight(3).category(FilterCategory.CATEGORY06)),
    // seventh category
    TENDER(new Builder(FilterType._FILTER_Tender, R.string.filter_tender, R.drawable.filter_thumb_tender)
            .id(34).nStatName("tender").defaultRandomWeight(3).category(FilterCategory.CATEGORY07)),
    LATTE(new Builder(FilterType._FILTER_Latte, R.string.filter_latte, R.drawable.filter_thumb_latte)
            .id(32).nStatName("latte").defaultOpacity(FilterOpacity.PERCENT_80).defaultRandomWeight(3).category(FilterCategory.CATEGORY07)),
    MEMORY(new Builder(FilterType._FILTER_Memory, R.string.filter_memory, R.drawable.filter_thumb_memory)
            .id(36).nStatName("memory").defaultRandomWeight(3).category(FilterCategory.CATEGORY07)),
    CALM(new Builder(FilterType._FILTER_Calm, R.string.filter_calm, R.drawable.filter_thumb_calm)
            .id(28).nStatName("calm").defaultRandomWeight(3).category(FilterCategory.CATEGORY07)),
    // eighth category
    EVERGREEN(new Builder(FilterType._FILTER_Evergreen, R.string.filter_evergreen, R.drawable.filter_thumb_evergreen)
            .id(53).nStatName("evergreen").defaultOpacity(FilterOpacity.PERCENT_80).defaultRandomWeight(3).category(FilterCategory.CATEGORY08)),
    EMERALD(new Builder(FilterType._FILTER_Emerald, R.string.filter_emerald, R.drawable.filter_thumb_emerald)
            .id(31).nStatName("emerald").defaultOpacity(FilterOpacity.PERCENT_80).defaultRandomWeight(3).category(FilterCategory.CATEGORY08)),
    TOY(new Builder(FilterType._FILTER_Toy, R.string.filter_toy, R.drawable.filter_thumb_toy)
            .id(33).nStatName("toy").defaultOpacity(FilterOpacity.PERCENT_80).defaultRandomWeight(3).category(FilterCategory.CATEGORY08)),
    // ninth category
    MAPLE(new Builder(FilterType._FILTER_Maple, R.string.filter_maple, R.drawable.filter_thumb_maple)
            .id(55).nStatName("maple").defaultRandomWeight(4).versionCode(94).category(FilterCategory.CATEGORY09)),
    LAZY(new Builder(FilterType._FILTER_Lazy, R.string.filter_lazy, R.drawable.filter_thumb_lazy)
            .id(4).nStatName("lazy").defaultRandomWeight(4).category(FilterCategory.CATEGORY09)),
    NOSTALGIA(new Builder(FilterType._FILTER_Nostalgia, R.string.filter_ny, R.drawable.filter_thumb_nostalgia)
            .id(27).nStatName("nostalgia").defaultOpacity(FilterOpacity.PERCENT_80).defaultRandomWeight(3).category(FilterCategory.CATEGORY09)),
    DRY(new Builder(FilterType._FILTER_Dry, R.string.filter_dry, R.drawable.filter_thumb_dry)
            .id(11).nStatName("dry").defaultRandomWeight(4).category(FilterCategory.CATEGORY09)),
    ANTIQUE(new Builder(FilterType._FILTER_Antique, R.string.filter_antique, R.drawable.filter_thumb_antique)
            .id(30).nStatName("antique").defaultRandomWeight(3).category(FilterCategory.CATEGORY09)),
    VINTAGE(new Builder(FilterType._FILTER_Vintage, R.string.filter_vintage2, R.drawable.filter_thumb_vintage)
            .id(6).nStatName("vintage2").defaultRandomWeight(4).category(FilterCategory.CATEGORY09)),
    // tenth category
    ICE(new Builder(FilterType._FILTER_Ice, R.string.filter_ice, R.drawable.filter_thumb_ice)
            .id(5).nStatName("ice").defaultRandomWeight(4).category(FilterCategory.CATEGORY10)),
    FLUFFY(new Builder(FilterType._FILTER_Fluffy, R.string.filter_fluffy, R.drawable.filter_thumb_fluffy)
            .id(10).nStatName("fluffy").defaultRandomWeight(4).category(FilterCategory.CATEGORY10)),
    COOL(new Builder(FilterType._FILTER_Cool, R.string.filter_cool, R.drawable.filter_thumb_cool)
            .id(38).nStatName("cool").defaultOpacity(FilterOpacity.PERCENT_80).defaultRandomWeight(3).category(FilterCategory.CATEGORY10)),
    RETRO(new Builder(FilterType._FILTER_RETRO, R.string.filter_vintage, R.drawable.filter_thumb_retro)
            .id(29).nStatName("vintage").defaultOpacity(FilterOpacity.PERCENT_80).defaultRandomWeight(3).category(FilterCategory.CATEGORY10)),
    // fourteenth category
    RUBY(new Builder(FilterType._FILTER_Ruby, R.string.filter_ruby, R.drawable.filter_thumb_ruby)
            .id(58).nStatName("redcolor").defaultRandomWeight(3).versionCode(97).category(FilterCategory.CATEGORY14)),
    SAPPHIRE(new Builder(FilterType._FILTER_Sapphire, R.string.filter_sapphire, R.drawable.filter_thumb_sapphire)
            .id(56).nStatName("bluecolor").defaultRandomWeight(3).isRandom(true).maxRandom(FilterOasisParam.getFilterRandomCount(FilterType._FILTER_Sapphire)).versionCode(97).category(FilterCategory.CATEGORY14)),
    PERIDOT(new Builder(FilterType._FILTER_Peridot, R.string.filter_peridot, R.drawable.filter_thumb_peridot)
            .id(57).nStatName("greencolor").defaultRandomWeight(3).isRandom(true).maxRandom(FilterOasisParam.getFilterRandomCount(FilterType._FILTER_Peridot)).versionCode(97).category(FilterCategory.CATEGORY14)),
    // eleventh category
    DREAMY(new Builder(FilterType._FILTER_Dreamy, R.string.filter_dreamy, R.drawable.filter_thumb_dreamy)
            .id(15).nStatName("dreamy").defaultRandomWeight(4).isRandom(true).maxRandom(FilterOasisParam.getFilterRandomCount(FilterType._FILTER_Dreamy)).category(FilterCategory.CATEGORY11)),
    GREY(new Builder(FilterType._FILTER_Grey, R.string.filter_grey, R.drawable.filter_thumb_grey)
            .id(16).nStatName("grey").defaultRandomWeight(2).category(FilterCategory.CATEGORY11)),
    MONO(new Builder(FilterType._FILTER_Mono, R.string.filter_bw, R.drawable.filter_thumb_mono)
            .id(50).nStatName("bandw").defaultRandomWeight(2).category(FilterCategory.CATEGORY11)),
    BW(new Builder(FilterType._FILTER_BW, R.string.filter_bw2, R.drawable.filter_thumb_bw2)
            .id(17).nStatName("bandw2").defaultRandomWeight(2).isRandom(true).maxRandom(FilterOasisParam.getFilterRandomCount(FilterType._FILTER_BW)).category(FilterCategory.CATEGORY11)),
    SEPIA(new Builder(FilterType._FILTER_Sepia, R.string.filter_Sepia, R.drawable.filter_thumb_sepia)
            .id(39).nStatName("sepia").defaultRandomWeight(2).category(FilterCategory.CATEGORY11)),
    RED(new Builder(FilterType._FILTER_Red, R.string.filter_red, R.drawable.filter_thumb_red)
            .id(13).nStatName("red").defaultRandomWeight(2).category(FilterCategory.CATEGORY11)),
    // twelfth category
    RAINBOW(new Builder(FilterType._FILTER_Rainbow, R.string.filter_rainbow, R.drawable.filter_thumb_rainbow)
            .id(59).versionCode(99).nStatName("rainbow").defaultRandomWeight(3).isRandom(true).maxRandom(FilterOasisParam.getFilterRandomCount(FilterType._FILTER_Rainbow)).category(FilterCategory.CATEGORY12)),
    BROKEN(new Builder(FilterType._FILTER_Broken, R.string.filter_broken, R.drawable.filter_thumb_broken)
            .id(14).nStatName("broken").defaultRandomWeight(3).isB612Filter(true).category(FilterCategory.CATEGORY12)),
    PARTY(new Builder(FilterType._FILTER_Party, R.string.filter_party, R.drawable.filter_thumb_party)
            .id(40).nStatName("party").defaultRandomWeight(2).isRandom(true).maxRandom(FilterOasisParam.getFilterRandomCount(FilterType._FILTER_Party)).category(FilterCategory.CATEGORY12)),
    LOVELY(new Builder(FilterType._FILTER_Lovely, R.string.filter_lovely, R.drawable.filter_thumb_lovely)
            .id(41).nStatName("lovely").defaultRandomWeight(2).isRandom(true).maxRandom(FilterOasisParam.getFilterRandomCount(FilterType._FILTER_Lovely)).category(FilterCategory.CATEGORY12)),
    FLOWER(new Builder(FilterType._FILTER_Flower, R.string.filter_flower, R.drawable.filter_thumb_flower)
            .id(42).nStatName("flower").defaultRandomWeight(2).isRandom(true).maxRandom(FilterOasisParam.getFilterRandomCount(FilterType._FILTER_Flower)).category(FilterCategory.CATEGORY12)),
    BEAM(new Builder(FilterType._FILTER_Beam, R.string.filter_beam, R.drawable.filter_thumb_beam)
            .id(43).nStatName("beam").defaultRandomWeight(2).isRandom(true).maxRandom(FilterOasisParam.getFilterRandomCount(FilterType._FILTER_Beam)).category(FilterCategory.CATEGORY12)),
    SNOW(new Builder(FilterType._FILTER_Snow, R.string.filter_snow, R.drawable.filter_thumb_snow)
            .id(44).nStatName("snow").defaultRandomWeight(1).isRandom(true).maxRandom(FilterOasisParam.getFilterRandomCount(FilterType._FILTER_Snow)).category(FilterCategory.CATEGORY12)),
    // thirteenth category
    GRUNGE(new Builder(FilterType._FILTER_Grunge, R.string.filter_grunge, R.drawable.filter_thumb_grunge)
            .id(45).nStatName("grunge").defaultRandomWeight(1).defaultOpacity(FilterOpacity.PERCENT_80).isRandom(true).maxRandom(FilterOasisParam.getFilterRandomCount(FilterType._FILTER_Grunge)).category(FilterCategory.CATEGORY13)),
    PAPER(new Builder(FilterType._FILTER_Paper, R.string.filter_paper, R.drawable.filter_thumb_paper)
            .id(46).nStatName("paper").defaultRandomWeight(1).defaultOpacity(FilterOpacity.PERCENT_80).isRandom(true).maxRandom(FilterOasisParam.getFilterRandomCount(FilterType._FILTER_Paper)).category(FilterCategory.CATEGORY13)),
    CARTOON(new Builder(FilterType._FILTER_Cartoon, R.string.filter_cartoon, R.drawable.filter_thumb_cartoon)
            .id(47).nStatName("cartoon").defaultRandomWeight(1).category(FilterCategory.CATEGORY13)),
    MANGA(new Builder(FilterType._FILTER_MANGA, R.string.filter_manga, R.drawable.filter_thumb_manga)
            .id(54).nStatName("manga").defaultRandomWeight(3).isRandom(true).maxRandom(FilterOasisParam.getFilterRandomCount(FilterType._FILTER_MANGA)).versionCode(92).category(FilterCategory.CATEGORY13)),
    NEGATIVE(new Builder(FilterType._FILTER_Negative, R.string.filter_negative, R.drawable.filter_thumb_negative)
            .id(48).nStatName("negative").defaultRandomWeight(1).category(FilterCategory.CATEGORY13)),
    OUTLINE(new Builder(FilterType._FILTER_Outline, R.string.filter_outline, R.drawable.filter_thumb_outline)
            .id(49).nStatName("outline").defaultRandomWeight(1).category(FilterCategory.CATEGORY13)),
    /**
     * Terminates the constant list. A new constant's id must not duplicate an existing one,
     * because build returns the first constant in declaration order whose id matches.
     */
    ;

    /**
     * Numeric key exposed through getTypeId and matched by build. The listed values run from 0 to
     * 64, and each constant uses a different one.
     */
    public final int id;

    final FilterType filterType;
    public final int filterNameResId;
    final String nStatName;
    final int defaultOpacity;
    /**
     * Public and mutable, while every other setting is fixed after construction. Because an enum
     * constant is a single shared instance, a change made through one reference is seen everywhere
     * that filter is used, until something assigns it again.
     */
    public int opacity;
    final int versionCode;
    final boolean isRandom;

    /**
     * Meaningful only for random filters. For the others it stays at the Builder default of 0, and
     * updateRandomParam skips them, so the assertion on it is never reached.
     */
    public final int maxRandom;
    /**
     * Shared, mutable state of the constant, declared volatile so that a write on one thread is
     * visible to reads on others. For non-random filters it stays 0 unless setCurRandomParam or
     * build writes to it.
     */
    volatile int curRandomParam = 0;

    public final boolean isB612Filter;
    /**
     * Not final, but the shown code assigns it only in the constructor.
     */
    private int thumbDrawableRes;

    /**
     * Numbers in the range 1 to 10 in this list; ORIGINAL and FAIRY_TALE carry the largest value,
     * 10. It is a float only because the Builder setter takes a float.
     */
    float defaultRandomWeight;
    final FilterCategory category;

    /**
     * 0 for every constant except DINNER, since the Builder field is never given another default.
     */
    private final int secondaryThumbDrawableRes;

    /**
     * Runs once per constant while the enum class initialises. It copies the Builder fields,
     * unwraps FilterOpacity into an int through getValue, and seeds opacity from the default.
     */
    private FilterModel(Builder builder) {
        this.id = builder.id;
        this.filterType = builder.filterType;
        this.filterNameResId = builder.filterNameResId;
        this.nStatName = builder.nStatName;
        this.defaultOpacity = builder.defaultOpacity.getValue();
        this.opacity = this.defaultOpacity;
        this.versionCode = builder.versionCode;
        this.isRandom = builder.isRandom;
        this.maxRandom = builder.maxRandom;
        this.isB612Filter = builder.isB612Filter;
        this.thumbDrawableRes = builder.thumbDrawableRes;
        this.defaultRandomWeight = builder.defaultRandomWeight;
        this.category = builder.category;
        this.secondaryThumbDrawableRes = builder.secondaryThumbDrawableRes;
        // Passes -1 as the previous value because no random parameter exists yet. For random
        // filters this means the first roll happens during enum initialisation, before any caller
        // can read curRandomParam.
        updateRandomParam(-1);
    }
    
    /**
     * Re-rolls using the current value as the previous one, so RandomUtil receives the last
     * parameter alongside maxRandom. For non-random filters the call does nothing.
     */
    public void updateRandomParam() {
        updateRandomParam(curRandomParam);
    }

    /**
     * Guarded by isRandom, so filters with maxRandom 0 never reach the assertion. For random ones
     * the new value comes from RandomUtil.getNextZeroBasedRandom given the previous value and the
     * count.
     */
    private void updateRandomParam(int curParam) {
        if (isRandom()) {
            // Random filters need at least two variants; with a count of 1 or 0 this assertion
            // fails before RandomUtil is called.
            AssertException.assertTrue(maxRandom > 1);
            curRandomParam = RandomUtil.getNextZeroBasedRandom(curParam, maxRandom);
        }
    }

    /**
     * Implements VersionAwareType by exposing the enum's own numeric id rather than ordinal(), so
     * reordering constants does not change what build resolves.
     */
    @Override
    public int getTypeId() {
        return id;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    /**
     * Stores the value as given, with no check against maxRandom or isRandom, and overwrites the
     * shared state for every holder of this constant.
     */
    public void setCurRandomParam(int curRandomParam) {
        this.curRandomParam = curRandomParam;
    }

    public int getCurRandomParam() {
        return this.curRandomParam;
    }

    public float getDefaultRandomWeight() {
        return this.defaultRandomWeight;
    }

    public int getDefaultOpacity() {
        return defaultOpacity;
    }

    public int getFilterNameResourceId() {
        return filterNameResId;
    }

    public boolean isRandom() {
        return isRandom;
    }

    /**
     * Compares with equals, which for enum constants amounts to identity, so only the ORIGINAL
     * constant itself yields false here.
     */
    public boolean isNotOriginal() {
        return !ORIGINAL.equals(this);
    }

    public boolean isOriginal() {
        return ORIGINAL.equals(this);
    }

    public boolean isB612Filter() {
        return isB612Filter;
    }

    public String getNStatName() {
        return nStatName;
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Only DINNER, and only when the preference locale reports isOriental(), returns the secondary
     * drawable; every other case returns thumbDrawableRes. The preference is read on each call, so
     * the result follows locale changes without rebuilding the enum.
     */
    public int getThumbDrawableRes() {
        return equals(DINNER) && BasicPreferenceAsyncImpl.instance().getLocale().isOriental() ? secondaryThumbDrawableRes
                : thumbDrawableRes;
    }

    public FilterCategory getCategory() {
        return category;
    }

    /**
     * Collects one constant's settings before the enum constructor copies them. The filter type,
     * name resource and thumbnail are constructor arguments, and everything else is optional with
     * the defaults declared below.
     */
    private static class Builder {
        private final FilterType filterType;
        private final int filterNameResId;
        private int thumbDrawableRes;

        /**
         * Left at 0 if id is never called, which equals ORIGINAL's id, so a constant that omits it
         * would be shadowed by ORIGINAL in build.
         */
        private int id;
        private String nStatName;
        /**
         * Defaults applied to any constant that does not override them: full opacity, the first
         * category, version 0 and not random.
         */
        private FilterOpacity defaultOpacity = FilterOpacity.PERCENT_100;
        private FilterCategory category = FilterCategory.CATEGORY01;
        private int versionCode = 0;
        private boolean isRandom = false;
        /**
         * Defaults to 0, so a constant that sets isRandom(true) without maxRandom fails the
         * constructor's assertion.
         */
        private int maxRandom;
        private boolean isB612Filter;
        private float defaultRandomWeight;
        private int secondaryThumbDrawableRes;

        /**
         * Required values for every constant; thumbDrawableRes is not final here, but nothing in
         * the Builder changes it after this assignment.
         */
        public Builder(FilterType filterType, int filterNameResId, int thumbDrawableRes) {
            this.filterType = filterType;
            this.filterNameResId = filterNameResId;
            this.thumbDrawableRes = thumbDrawableRes;
        }

        public Builder id(int value) {
            this.id = value;
            return this;
        }

        public Builder nStatName(String value) {
            this.nStatName = value;
            return this;
        }

        public Builder defaultOpacity(FilterOpacity value) {
            this.defaultOpacity = value;
            return this;
        }

        public Builder versionCode(int value) {
            this.versionCode = value;
            return this;
        }

        public Builder isRandom(boolean value) {
            this.isRandom = value;
            return this;
        }

        public Builder maxRandom(int value) {
            this.maxRandom = value;
            return this;
        }

        public Builder isB612Filter(boolean value) {
            this.isB612Filter = value;
            return this;
        }

        public Builder defaultRandomWeight(float value) {
            this.defaultRandomWeight = value;
            return this;
        }

        public Builder category(FilterCategory value) {
            this.category = value;
            return this;
        }

        public Builder secondaryThumbDrawableRes(int value) {
            this.secondaryThumbDrawableRes = value;
            return this;
        }
    }

    /**
     * Restores a filter from a stored id and random parameter by scanning values() linearly. On a
     * match it writes randomParam into that constant's shared curRandomParam and returns it. For
     * example, build(12, 3) finds APPLE and sets its parameter to 3, while build(99, 3) matches
     * nothing and returns ORIGINAL, leaving ORIGINAL's parameter unchanged.
     */
    public static FilterModel build(int typeId, int randomParam) {
        for (FilterModel filterModel : FilterModel.values()) {
            if (filterModel.getTypeId() == typeId) {
                // Applied even to non-random filters, so a non-zero randomParam can be stored on a
                // constant whose isRandom is false.
                filterModel.setCurRandomParam(randomParam);
                return filterModel;
            }
        }
        // Fallback for an unknown id; the randomParam argument is discarded in this case.
        return FilterModel.ORIGINAL;
    }
}
