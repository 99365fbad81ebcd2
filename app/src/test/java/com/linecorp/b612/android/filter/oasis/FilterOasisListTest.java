/*
 * Checks FilterOasisList.createFilterForType across the whole FilterType enum. The test expects
 * each type to return a non-null filter unless it throws IllegalStateException, and exactly the
 * three named types to throw. The static FilterOasisParam.patternId picks the variant chain that
 * Ruby and Rainbow build. Table-based types such as Pure get a leading bilateral smoothing pass,
 * while Young's group holds one filter. Since patternId is static and outlives a test,
 * resetVariant sets it back to zero after every test.
 */
package com.linecorp.b612.android.filter.oasis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageHueFilter;
import com.linecorp.b612.android.filter.oasis.FilterOasisList.FilterType;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisBilateralFilter;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisHSBCTFilter;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisScreenBlendFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.EnumSet;
import java.util.List;

/** Filter choice builds each type's chain with the parameters the type names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterOasisListTest {
    /**
     * Robolectric's application context; every createFilterForType call in this class builds
     * against it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetVariant() {
        // patternId is read when a chain is built, so without this reset the value 1 set in
        // theRandomVariantPicksTheChain would change what later tests build.
        FilterOasisParam.patternId = 0;
    }

    @Test
    public void everyTypeBuildsAChainAndTheThreeUnlistedOnesRefuse() {
        // Collects the types whose build throws IllegalStateException; any other exception, or a
        // null result, fails the test at once.
        EnumSet<FilterType> refused = EnumSet.noneOf(FilterType.class);
        for (FilterType type : FilterType.values()) {
            try {
                // The type name is the assertion message, so a null result names the type that
                // produced it.
                assertNotNull(type.name(), FilterOasisList.createFilterForType(context, type));
            } catch (IllegalStateException e) {
                refused.add(type);
            }
        }
        // A set comparison ignores order but fails on both an extra refusal and a missing one.
        assertEquals(EnumSet.of(FilterType._FILTER_NewZealand, FilterType._FILTER_Siberia,
                FilterType._FILTER_Glitter), refused);
    }

    @Test
    public void theRandomVariantPicksTheChain() {
        FilterOasisParam.patternId = 1;
        // With variant 1, Ruby's group must start with an HSBCT pass whose hue is exactly 30; the
        // delta of 0 allows no rounding.
        assertEquals(30f, hueOf(FilterOasisList.createFilterForType(context, FilterType._FILTER_Ruby)), 0f);
        // Rainbow turns the variant into its blend layer 1..3: 0 gives 3.
        FilterOasisParam.patternId = 0;
        // Rainbow's group is cast to FilterOasisGroup to reach its list of passes; its blend layer
        // is the last entry.
        List<GPUImageFilter> rainbow = ((FilterOasisGroup) FilterOasisList.createFilterForType(context,
                FilterType._FILTER_Rainbow)).getFilters();
        // The screen blend is the group's last pass, and its texture id is the layer number, which
        // is 3 for variant 0.
        assertEquals(3, ((FilterOasisScreenBlendFilter) rainbow.get(rainbow.size() - 1)).getTexId());
    }

    @Test
    public void colourTablesSmoothUnlessTheTypeTurnsSmoothingOff() {
        List<GPUImageFilter> pure = ((FilterOasisGroup) FilterOasisList.createFilterForType(context,
                FilterType._FILTER_Pure)).getFilters();
        // Pure's colour table is smoothed, so the bilateral filter comes first in its group.
        assertTrue(pure.get(0) instanceof FilterOasisBilateralFilter);
        List<GPUImageFilter> young = ((FilterOasisGroup) FilterOasisList.createFilterForType(context,
                FilterType._FILTER_Young)).getFilters();
        // Young turns smoothing off, so its group keeps only the table pass.
        assertEquals(1, young.size());
    }

    /**
     * Unwraps group, then first pass as HSBCT, then its first pass as hue; if the chain has
     * another shape, a cast throws ClassCastException and the test fails.
     */
    private static float hueOf(GPUImageFilter filter) {
        FilterOasisHSBCTFilter adjust = (FilterOasisHSBCTFilter) ((FilterOasisGroup) filter).getFilters().get(0);
        return ((GPUImageHueFilter) adjust.getFilters().get(0)).getHue();
    }
}
