/*
 * Turns a filter-type constant into a new GPU image filter object, and holds one shared static
 * object of per-filter lists. FilterType lists the selectable filters, and each constant carries
 * an unsharpen flag set through a small builder. createFilterForType switches on a constant and
 * builds a fresh GPUImageFilter on every call. Most filter constructors receive the Android
 * Context, and a few also receive a pattern number read from the static FilterOasisParam.patternId
 * at call time. FilterList's lists start empty and are reached through the single FILTERS
 * instance. A constant with no case in the switch makes the factory throw IllegalStateException.
 */
package com.linecorp.b612.android.filter.oasis;

import android.content.Context;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisCopyFilter;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisOriginal;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisApple;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisBetter;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisBroken;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisCeremony;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisFairyTale;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisInvisible;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisLazy;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisLut;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisMaple;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisOcean;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisOnce;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisPlanet;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisRed;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisRose;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisStar;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisStrange;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisThursday;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisUniverse;
import com.linecorp.b612.android.filter.oasis.filter.b612.FilterOasisWildbird;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisAntique;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisBW;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisBaby;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisBeam;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisBeauty;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisBlackcat;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisCalm;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisCartoon;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisClear;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisCool;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisDeliciousFilter;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisEmerald;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisEvergreen;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisFlower;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisGrunge;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisHealthy;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisLateNightFilter;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisLatte;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisLovely;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisMangaFilter;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisMemory;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisMono;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisNegative;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisNostalgia;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisOutline;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisPaper;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisParty;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisPeridot;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisRainbow;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisRomance;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisRuby;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisSakura;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisSapphier;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisSepia;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisSnow;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisSunrise2;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisSunset2;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisSweet;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisTender;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisToy;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisVintage;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisWarm;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisWhitecat;

import java.util.LinkedList;
import java.util.List;

import jp.quatenex.linecamera.android.R;

public class FilterOasisList {

    /**
     * The order of the constants fixes each ordinal() value, so inserting a constant in the middle
     * shifts the ordinals of every constant after it. Constant names do not always match the class
     * that createFilterForType builds for them, so read the switch to find a filter's
     * implementation.
     */
    public static enum FilterType {
        _FILTER_Null,
        _FILTER_None,
        _FILTER_Original,
        _FILTER_Natural,
        _FILTER_Star,
        _FILTER_Daylight,
        _FILTER_Lazy,
        _FILTER_Ice,
        _FILTER_Vintage,
        _FILTER_Rose,
        _FILTER_FairyTale,
        _FILTER_Aqua,
        _FILTER_Fluffy,
        _FILTER_Dry,
        _FILTER_Apple,
        _FILTER_Red,
        _FILTER_Broken,
        _FILTER_Dreamy,
        _FILTER_Grey,
        _FILTER_Universe,
        _FILTER_Clear,
        _FILTER_Baby,
        _FILTER_Beauty,
        _FILTER_Delicious,
        _FILTER_Healthy,
        _FILTER_Sunrise,
        _FILTER_Sunset,
        _FILTER_Sweet,
        _FILTER_Whitecat,
        _FILTER_Blackcat,
        _FILTER_Evergreen,
        _FILTER_Nostalgia,
        _FILTER_Calm,
        _FILTER_RETRO,
        _FILTER_Antique,
        _FILTER_Emerald,
        _FILTER_Latte,
        _FILTER_Toy,
        _FILTER_Tender,
        _FILTER_Romance,
        _FILTER_Memory,
        _FILTER_Warm,
        _FILTER_Cool,
        _FILTER_Sepia,
        _FILTER_Mono,
        _FILTER_Party,
        _FILTER_Lovely,
        _FILTER_Flower,
        _FILTER_Beam,
        _FILTER_Snow,
        _FILTER_Grunge,
        _FILTER_Paper,
        _FILTER_Cartoon,
        _FILTER_Negative,
        _FILTER_Outline,
        _FILTER_BW,
        _FILTER_Sakura,
        _FILTER_MANGA,
        /**
         * Only three constants pass a Builder, and each sets unsharpen(true): _FILTER_Maple,
         * _FILTER_Pure and _FILTER_Kitchen. Every other constant uses the no-argument constructor
         * and keeps unsharpen false.
         */
        _FILTER_Maple(new Builder().unsharpen(true)),
        _FILTER_Ruby,
        _FILTER_Peridot,
        _FILTER_Sapphire,
        _FILTER_Rainbow,
        _FILTER_Dinner,
        _FILTER_NewZealand,
        _FILTER_Siberia,
        _FILTER_Glitter,
        _FILTER_Pure(new Builder().unsharpen(true)),

        _FILTER_Goodbye,
        _FILTER_Young,

        _FILTER_Kitchen(new Builder().unsharpen(true));


        /**
         * Public and not final, so any caller can read the per-constant flag and also change it. A
         * change is seen everywhere, because each enum constant exists only once.
         */
        public boolean unsharpen;

        /**
         * Leaves unsharpen at the default false for a boolean field.
         */
        FilterType() { }
        /**
         * Copies the builder's flag into the constant once, when the enum class initializes. The
         * Builder is not kept afterwards.
         */
        FilterType(Builder builder) {
            this.unsharpen = builder.unsharpen;
        }

        /**
         * A fluent holder for per-constant options. It currently carries only unsharpen, which
         * starts false until the setter is called.
         */
        static class Builder {
            private boolean unsharpen;
            /**
             * Returns this so that calls can be chained inside an enum constant's argument list.
             */
            public Builder unsharpen(boolean unsharpen) {
                this.unsharpen = unsharpen;
                return this;
            }
        }
    }


    /**
     * One shared FilterList for the whole process, created when FilterOasisList is first
     * initialized. The field is final, but its lists stay mutable.
     */
    public static final FilterList FILTERS = new FilterList();

    /**
     * Groups nine public lists of filter attributes. Each list starts empty, and nothing in this
     * class adds to them.
     */
    public static class FilterList {
        /**
         * LinkedList makes get(index) walk the list node by node, so indexed reads cost time in
         * proportion to the position.
         */
        public List<Integer> ids = new LinkedList<Integer>();
        public List<String> names = new LinkedList<String>();
        public List<String> keys = new LinkedList<String>();
        public List<FilterType> filters = new LinkedList<FilterType>();
        public List<Integer> images = new LinkedList<Integer>();
        public List<Integer> weights = new LinkedList<Integer>();
        public List<Integer> vignettingWeights = new LinkedList<Integer>();
        public List<Integer> selectedImageTypes = new LinkedList<Integer>();

        public List<Integer> blendNums = new LinkedList<Integer>();
    }

    /**
     * Builds a new filter object on every call and never caches one, so two calls with the same
     * type return two distinct instances. A null type makes the switch throw NullPointerException
     * before any case is reached.
     */
    public static GPUImageFilter createFilterForType(final Context context, final FilterType type) {
        switch (type) {
            // _FILTER_Null and _FILTER_None share one branch and both get a FilterOasisCopyFilter,
            // which is built without a Context.
            case _FILTER_Null:
            case _FILTER_None:
                return new FilterOasisCopyFilter();
            case _FILTER_Original:
                return new FilterOasisOriginal(context);
            case _FILTER_Clear:
                return new FilterOasisClear(context);
            case _FILTER_Baby:
                return new FilterOasisBaby(context);
            case _FILTER_Beauty:
                return new FilterOasisBeauty(context);
            case _FILTER_Healthy:
                return new FilterOasisHealthy(context);
            case _FILTER_Sweet:
                return new FilterOasisSweet(context);
            // FilterOasisDeliciousFilter and FilterOasisMangaFilter are the only filter classes
            // here, other than the copy filter, whose constructors take no Context.
            case _FILTER_Delicious:
                return new FilterOasisDeliciousFilter();
            case _FILTER_Sunrise:
                return new FilterOasisSunrise2(context);
            case _FILTER_Sunset:
                return new FilterOasisSunset2(context);
            case _FILTER_Whitecat:
                return new FilterOasisWhitecat(context);
            case _FILTER_Blackcat:
                return new FilterOasisBlackcat(context);
            case _FILTER_Evergreen:
                return new FilterOasisEvergreen(context);
            case _FILTER_Nostalgia:
                return new FilterOasisNostalgia(context);
            case _FILTER_Calm:
                return new FilterOasisCalm(context);
            // _FILTER_RETRO builds FilterOasisVintage, while _FILTER_Vintage further down builds
            // FilterOasisOcean. Changing one of these branches does not affect the other.
            case _FILTER_RETRO:
                return new FilterOasisVintage(context);
            case _FILTER_Antique:
                return new FilterOasisAntique(context);
            case _FILTER_Emerald:
                return new FilterOasisEmerald(context);
            case _FILTER_Latte:
                return new FilterOasisLatte(context);
            case _FILTER_Toy:
                return new FilterOasisToy(context);
            case _FILTER_Tender:
                return new FilterOasisTender(context);
            case _FILTER_Romance:
                return new FilterOasisRomance(context);
            case _FILTER_Memory:
                return new FilterOasisMemory(context);
            case _FILTER_Warm:
                return new FilterOasisWarm(context);
            case _FILTER_Cool:
                return new FilterOasisCool(context);
            case _FILTER_Party:
                return new FilterOasisParty(context);
            case _FILTER_Lovely:
                return new FilterOasisLovely(context);
            case _FILTER_Flower:
                return new FilterOasisFlower(context);
            case _FILTER_Beam:
                return new FilterOasisBeam(context);
            case _FILTER_Snow:
                return new FilterOasisSnow(context);
            case _FILTER_Grunge:
                return new FilterOasisGrunge(context);
            case _FILTER_Paper:
                return new FilterOasisPaper(context);
            case _FILTER_Cartoon:
                return new FilterOasisCartoon(context);
            case _FILTER_Negative:
                return new FilterOasisNegative(context);
            case _FILTER_Outline:
                return new FilterOasisOutline(context);
            case _FILTER_Sepia:
                return new FilterOasisSepia(context);
            case _FILTER_Mono:
                return new FilterOasisMono(context);
            case _FILTER_BW:
                return new FilterOasisBW(context);
            case _FILTER_Sakura:
                return new FilterOasisSakura(context);
            case _FILTER_MANGA:
                return new FilterOasisMangaFilter();
            case _FILTER_Star:
                return new FilterOasisStar(context);
            // From here the b612 filters are mapped, several of them to classes whose names differ
            // from the constant's name: Daylight builds Planet, Ice builds Ceremony, Aqua builds
            // Thursday and Fluffy builds Wildbird.
            case _FILTER_Daylight:
                return new FilterOasisPlanet(context);
            case _FILTER_Ice:
                return new FilterOasisCeremony(context);
            case _FILTER_Rose:
                return new FilterOasisRose(context);
            case _FILTER_FairyTale:
                return new FilterOasisFairyTale(context);
            case _FILTER_Aqua:
                return new FilterOasisThursday(context);
            case _FILTER_Fluffy:
                return new FilterOasisWildbird(context);
            case _FILTER_Red:
                return new FilterOasisRed(context);
            // The rotation ((patternId + 2) % 3) + 1 maps patternId values 0, 1, 2 and 3 to 3, 1,
            // 2 and 3, so any non-negative patternId gives a value from 1 to 3. Java's % keeps the
            // sign of the dividend, so patternId -3 would give 0.
            case _FILTER_Rainbow:
                return new FilterOasisRainbow(context, ((FilterOasisParam.patternId + 2) % 3) + 1);
            // The rotation ((patternId + 3) % 4) + 9 maps patternId values 0, 1, 2 and 3 to 12, 9,
            // 10 and 11, so any non-negative patternId gives a value from 9 to 12.
            case _FILTER_Dreamy:
                return new FilterOasisStrange(context, ((FilterOasisParam.patternId + 3) % 4) + 9);
            case _FILTER_Universe:
                return new FilterOasisUniverse(context);
            case _FILTER_Natural:
                return new FilterOasisBetter(context);
            case _FILTER_Lazy:
                return new FilterOasisLazy(context);
            case _FILTER_Vintage:
                return new FilterOasisOcean(context);
            case _FILTER_Dry:
                return new FilterOasisInvisible(context);
            case _FILTER_Grey:
                return new FilterOasisOnce(context);
            // Unlike Rainbow and Dreamy, this passes patternId through unchanged, as do Ruby,
            // Peridot and Sapphire below. The value is read at the moment this call runs.
            case _FILTER_Apple:
                return new FilterOasisApple(context, FilterOasisParam.patternId);
            case _FILTER_Broken:
                return new FilterOasisBroken(context);
            case _FILTER_Maple:
                return new FilterOasisMaple(context);
            // Pure, Young, Goodbye and Kitchen all use the same FilterOasisLut class and differ
            // only in the raw resource they load. Pure and Kitchen set just a context and a
            // resource.
            case _FILTER_Pure:
                return new FilterOasisLut(new FilterOasisLut.Builder()
                        .context(context)
                        .rawResId(R.raw.pure));
            // Young and Goodbye differ from Pure and Kitchen by the extra bilateral(0) call on the
            // builder.
            case _FILTER_Young:
                return new FilterOasisLut(new FilterOasisLut.Builder()
                        .context(context)
                        .rawResId(R.raw.young)
                        .bilateral(0));
            case _FILTER_Goodbye:
                return new FilterOasisLut(new FilterOasisLut.Builder()
                        .context(context)
                        .rawResId(R.raw.goodbye)
                        .bilateral(0));
            // Ruby, Peridot and Sapphire each take the current patternId unchanged. The Sapphire
            // branch builds the class spelled FilterOasisSapphier.
            case _FILTER_Ruby:
                return new FilterOasisRuby(context, FilterOasisParam.patternId);
            case _FILTER_Peridot:
                return new FilterOasisPeridot(context, FilterOasisParam.patternId);
            case _FILTER_Sapphire:
                return new FilterOasisSapphier(context, FilterOasisParam.patternId);
            case _FILTER_Dinner:
                return new FilterOasisLateNightFilter(context);
            // _FILTER_Kitchen is one of the three constants with unsharpen set to true, and it is
            // built from a lookup resource like Pure.
            case _FILTER_Kitchen:
                return new FilterOasisLut(new FilterOasisLut.Builder()
                        .context(context)
                        .rawResId(R.raw.kitchen));
            // Every constant with no case above arrives here, among them _FILTER_NewZealand,
            // _FILTER_Siberia and _FILTER_Glitter. The message joins the text directly to the
            // constant's name with no space between them.
            default:
                throw new IllegalStateException("No lookup file of that type!" + type);
        }
    }
}
